/*
 * Shows the privacy policy page at GlobInfo's privacy URL in a WebView with JavaScript turned on.
 */
package com.selvara.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.S2i.s2i.R;
import com.selvara.util.GlobInfo;

public class S2iProtocolActivity extends AbsBaseActivity {

    private WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s2i_protocol);
        setCustomTitle(getString(R.string.s2i_privacy));
        enableBackBtn();

        webView = findViewById(R.id.webview_protocol);
        webView.loadUrl(GlobInfo.getPrivacyUrl(this));
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroyed after super.onDestroy to release the WebView.
        webView.destroy();
    }
}

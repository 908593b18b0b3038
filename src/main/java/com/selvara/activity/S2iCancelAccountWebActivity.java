/*
 * Shows the account-cancellation web page in a WebView and tells the caller whether the account
 * was cancelled. The page gets the theme color without its leading '#', the user id, the token and
 * the login name as query parameters, and the host is chosen by server type. When page script
 * calls the bridge's onCancelSuccess, the stored login state is cleared and the cancelled flag is
 * set. Either back path then returns RESULT_OK; otherwise the default result is left.
 */
package com.selvara.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.S2i.s2i.R;
import com.selvara.util.GlobInfo;
import com.selvara.util.NetUtil;

public class S2iCancelAccountWebActivity extends AbsBaseActivity{

    /**
     * Set only by the JavaScript bridge; both back paths read it to decide the result.
     */
    private boolean cancelled;

    /**
     * setResult has to run before super.onBackPressed finishes the activity, or the result would
     * not reach the caller.
     */
    @Override
    public void onBackPressed() {
        if (cancelled) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s2i_web_view);
        enableBackBtn();
        findViewById(R.id.navigation_btn_back).setOnClickListener(this::onBackClick);
        setCustomTitle(getString(R.string.s2i_account_cancel));
        WebView webView = findViewById(R.id.wv_web);
        // Registered before loadUrl, so page script sees a global object named cancelResult;
        // JavaScript is enabled just below.
        webView.addJavascriptInterface(new CancelResultBridge(), "cancelResult");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        String colorString = GlobInfo.getThemeColor(this);
        // Strips one leading '#', e.g. "#1A2B3C" becomes "1A2B3C", so the page gets bare hex; an
        // empty value passes through as it is.
        if (!TextUtils.isEmpty(colorString) && colorString.startsWith("#")) {
            colorString = colorString.substring(1);
        }

        String webUrl;

        // The two branches differ only in host; the query string is built the same way.
        if (NetUtil.getServerType() == NetUtil.SERVER_TYPE.LIVE_SERVER ) {
            webUrl = "https://feedback.vendor.example/cancel_account/index.html?"
                        + "color=" + colorString
                        + "&id=" + GlobInfo.getConfigValue("userId", "")
                        + "&token=" + GlobInfo.getConfigValue(GlobInfo.USER_TOKEN, "")
                        + "&username=username:" + GlobInfo.setLoginNameByLoginType(true);
        } else {
            webUrl = "https://test.api.vendor.example/cancel_account/index.html?"
                        + "color=" + colorString
                        + "&id=" + GlobInfo.getConfigValue("userId", "")
                        + "&token=" + GlobInfo.getConfigValue(GlobInfo.USER_TOKEN, "")
                        + "&username=username:" + GlobInfo.setLoginNameByLoginType(true);
        }

        webView.loadUrl(webUrl);
    }

    private void onBackClick(View v) {
        if (cancelled) {
            setResult(RESULT_OK);
        }
        finish();
    }

    public class CancelResultBridge {
        @JavascriptInterface
        public void onCancelSuccess() {
            cancelled = true;
            GlobInfo.setConfigValue(GlobInfo.USER_AUTO_LOGIN, false);
            GlobInfo.setConfigValue(GlobInfo.USER_TOKEN, "");
            GlobInfo.setConfigValue(GlobInfo.USER_ROLE, 0);
            GlobInfo.setConfigValue("userId", "");
        }
    }
}

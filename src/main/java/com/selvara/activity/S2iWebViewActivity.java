/*
 * Shows a web page in a WebView, configured from intent extras for the URL, the title, title mode
 * and cache mode. init wires the back button, link handling, downloads and geolocation prompts and
 * sets the zoom and viewport options. It then normalizes the URL, picks the title, runs the
 * onSetup hook and loads the page. Links to WeChat mini programs go to the WeChat SDK, and tel:
 * links open the dialer. Other non-http schemes go to an external activity, and http or https
 * links load in this same WebView.
 */
package com.selvara.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.S2i.s2i.R;
import com.selvara.util.GlobInfo;
import com.selvara.util.NetUtil;
import com.selvara.util.RLog;
import com.selvara.util.StringUtils;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class S2iWebViewActivity extends AbsBaseActivity {
    /**
     * Both fields are protected so subclasses can use them in onSetup; webUrl holds the URL after
     * normalization, and that value is the one loaded.
     */
    protected WebView webView;
    protected String webUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s2i_web_view);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // webView is assigned in init, which onCreate always runs before the activity can be
        // destroyed.
        webView.destroy();
    }

    protected void init() {
        enableBackBtn();
        findViewById(R.id.navigation_btn_back).setOnClickListener(this::onBackClick);
        webView = findViewById(R.id.wv_web);

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                // weixin://wap/miniapp/<userName>/<miniprogramType>/<path> opens a WeChat mini program
                if (str.startsWith("weixin://wap/miniapp/")) {
                    // Without a configured WeChat app id the method returns false, which lets the
                    // WebView handle the URL itself.
                    String id = GlobInfo.getWechatId(S2iWebViewActivity.this);
                    if (TextUtils.isEmpty(id))
                        return false;
                    IWXAPI api = WXAPIFactory.createWXAPI(S2iWebViewActivity.this, id);
                    String[] parts = str.split("/");
                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                    req.userName = parts[4];
                    String[] pathParts = str.split("/" + parts[5]);
                    req.path = pathParts.length > 1 ? pathParts[1] : "";
                    req.miniprogramType = Integer.parseInt(parts[5]);
                    api.sendReq(req);
                    // Closes this screen once the launch request has been sent to WeChat.
                    finish();
                    return true;
                }
                if (!str.startsWith("http://") && !str.startsWith("https://")) {
                    // ACTION_DIAL only opens the dialer with the number filled in; it does not
                    // place the call.
                    if (str.startsWith("tel:")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse(str));
                            startActivity(intent);
                            return true;
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
                        // The BROWSABLE category, with no component or selector, lets any
                        // browsable activity that handles the scheme take the URI.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                // http and https links stay inside this WebView instead of going to an external
                // browser.
                webView.loadUrl(str);
                return true;

            }
        });
        // Downloads are not saved here; the URL goes to whichever activity handles ACTION_VIEW,
        // and a missing handler is only printed.
        webView.setDownloadListener(this::onDownload);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // The dialog shows the requesting origin. Confirm grants access without
                // remembering it, because the last argument is false, and cancel or dismissing the
                // dialog denies it.
                new AlertDialog.Builder(S2iWebViewActivity.this)
                        .setMessage(origin)
                        .setPositiveButton(R.string.s2i_btn_confirm, (dialog, which) -> callback.invoke(origin, true, false))
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.invoke(origin, false, false))
                        .setOnCancelListener(dialog -> callback.invoke(origin, false, false))
                        .show();
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

        });

        // A missing cacheMode extra gives -1, which is WebSettings.LOAD_DEFAULT.
        webView.getSettings().setCacheMode(this.getIntent().getIntExtra("cacheMode", -1));
        webView.getSettings().setSupportZoom(true);   //Setting support for zoom
        webView.getSettings().setBuiltInZoomControls(true); // setting,Set up zoom scaling controls
        webView.getSettings().setDisplayZoomControls(false); //Setting does not show the default zoom ( + and -) control
        webView.setVerticalScrollBarEnabled(false); // not using vertical scroll bar
        webView.setHorizontalScrollBarEnabled(false); // not using HOrizontal scroll bar
        webView.getSettings().setUseWideViewPort(true);//Use the page's viewport width
        webView.getSettings().setLoadWithOverviewMode(true);//Zoom out to fit the page to the screen

        // The webSiteTitle key is read here as an int resource id and again below as a String;
        // reading a String value as an int returns the default 0.
        int remoteIconId = this.getIntent().getIntExtra("webSiteTitle", 0);
        webUrl = this.getIntent().getStringExtra("webSiteUrl");
        String useTitle = this.getIntent().getStringExtra("usetitle");
        RLog.i("WST", "webviewURL11=" + webUrl);
        if (!StringUtils.isEmpty(webUrl) && webUrl.length() > 0 && !webUrl.contains("http")) {
            webUrl = "https://" + webUrl;
        }
        RLog.i("WST", "webviewURL=" + webUrl);
        // When no title resource is given, the product details string is used.
        if (remoteIconId == 0) {
            remoteIconId = R.string.s2i_product_details;
        }
        if ("yes".equals(useTitle)) {
            setCustomTitle(this.getIntent().getStringExtra("webSiteTitle"));
        } else {
            setCustomTitle(this.getString(remoteIconId));
        }
        // Runs after the other title choices, so for this domain the contact website title always
        // wins.
        if (webUrl != null && webUrl.contains("www.selvara.com")) {
            setCustomTitle(this.getString(R.string.s2i_contact_website));
        }
        // local asset URLs must not keep the https:// prefix added above
        if (webUrl != null && webUrl.contains("file:///android_asset/")) {
            webUrl = webUrl.replace("https://", "");
        }
        // Runs after webUrl and the title are final but before loading, so a subclass can still
        // change webUrl or the WebView settings.
        onSetup();

        webView.loadUrl(webUrl);

        // The offline check only shows a notice; the load above has already been started anyway.
        if (!NetUtil.checkNetworkState()) {
            new AlertDialog.Builder(this, R.style.dialog_uvc)
                    .setPositiveButton(R.string.s2i_btn_confirm, null)
                    .setMessage(R.string.s2i_login_net_disconnect)
                    .show();
        }

    }

    /**
     * An empty hook for subclasses; by default nothing changes before the load.
     */
    protected void onSetup(){

    }

    private void onDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * The back button closes this activity.
     */
    private void onBackClick(View v){
        closeActivity();
    }

    private void closeActivity() {
        S2iWebViewActivity.this.finish();
    }
}

/*
 * Shows one web page in a WebView under a themed title bar, using the "custom_title" and
 * "custom_url" intent extras. onCreate inflates the layout and runs init, which styles the back
 * button, configures the WebView and loads the start URL. That URL is kept in mStartUrl so
 * geolocation prompts can compare origins against it. Phone links open the dialer, certain app
 * schemes and downloads go to other apps, and every other link stays in the WebView, which is
 * destroyed with the activity.
 */
package com.selvara.abclove.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.selvara.abclove.R;
import com.selvara.activity.AbsBaseActivity;
import com.selvara.main.S2iClientManager;
import com.selvara.util.GlobInfo;
import com.selvara.util.RLog;

@SuppressLint("SetJavaScriptEnabled")
public class AbcWebViewActivity extends AbsBaseActivity {

	private static final String TAG = "AbcWebViewActivity";

	private WebView mWebView;

	/**
	 * Start URL from the intent, set once in init and read when a page asks for location.
	 */
	private String mStartUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s2i_activity_abc_web_view);
		init();
	}

	private void init() {
		enableBackBtn();
		// Replaces the listener that enableBackBtn set on the same button; both finish the
		// activity.
		findViewById(R.id.navigation_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		mWebView = (WebView) findViewById(R.id.wv_web);
		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		mWebView.setWebViewClient(new WebViewClient() {
			// Returns true in every branch, so the WebView never navigates on its own: ordinary
			// URLs are loaded explicitly by view.loadUrl, and handed-off URLs leave the current
			// page in place. If no app handles the dial or view intent, the exception is swallowed
			// and nothing happens.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				RLog.w(TAG, "shouldOverrideUrlLoading " + url);
				if (url.startsWith("tel:")) {
					try {
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
				} else if (url.startsWith("tmall://") || url.startsWith("tbopen://")|| url.startsWith("taobao://")) {
					//天猫tmall://或淘宝链接tbopen://，跳转到外部链接打开
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
				}else{
					view.loadUrl(url);
				}

				return true;
			}
		});

		// Downloads are not done in the WebView; the file URL goes to whatever app handles
		// ACTION_VIEW, and any failure is only printed.
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient() {
			// Location is granted, without being remembered (third argument false), only when the
			// requesting origin matches the start URL.
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				callback.invoke(origin, isSameOrigin(origin, mStartUrl), false);
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}

		});

		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);


		String custom_title = getIntent().getStringExtra("custom_title");
		String custom_url = getIntent().getStringExtra("custom_url");
		mStartUrl = custom_url;

		setCustomTitle(custom_title);

		mWebView.loadUrl(custom_url);

	}

	private void back() {
		finish();
	}

	/**
	 * Compares scheme and host case-insensitively and ports exactly. Uri.getPort returns -1 when
	 * no port is written, so an https origin with host h matches a start URL with the same scheme
	 * and host plus any path (-1 equals -1), but not one that writes port 443 (-1 vs 443). Null
	 * input or an origin without scheme or host gives false.
	 */
	private boolean isSameOrigin(String origin, String url) {
		if (origin == null || url == null) {
			return false;
		}
		Uri originUri = Uri.parse(origin);
		Uri urlUri = Uri.parse(url);
		return originUri.getScheme() != null && originUri.getScheme().equalsIgnoreCase(urlUri.getScheme())
				&& originUri.getHost() != null && originUri.getHost().equalsIgnoreCase(urlUri.getHost())
				&& originUri.getPort() == urlUri.getPort();
	}
	/**
	 * Tints the back icon with the configured title text color, which must be a string
	 * Color.parseColor accepts; on any exception the icon keeps its original look. mutate keeps
	 * the tint from spreading to other users of the same drawable.
	 */
	@Override
	protected void enableBackBtn() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.navigation_btn_back);
		if (btnBack == null) {
			return;
		}
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AbcWebViewActivity.this.finish();
			}
		});
		try {
			int nBTNTextColor = Color.parseColor(GlobInfo.getTitleTextColor(S2iClientManager.ThisApplication));
			Drawable drawable = ContextCompat.getDrawable(this, R.drawable.s2i_back);
			if (drawable != null) {
				Drawable mutateDrawable = DrawableCompat.wrap(drawable).mutate();
				DrawableCompat.setTint(mutateDrawable, nBTNTextColor);
				// 将 Drawable 设置给 ImageButton
				btnBack.setImageDrawable(mutateDrawable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills and styles the default title view from GlobInfo settings, with the size in dp; returns
	 * quietly if the layout has no such view.
	 */
	@Override
	protected void setCustomTitle(String title) {
		TextView textViewTitle = (TextView) findViewById(R.id.navigation_title_default);
		if (textViewTitle == null) {
			return;
		}
		textViewTitle.setBackgroundColor(Color.parseColor(GlobInfo.getTitleColor(S2iClientManager.ThisApplication)));
		textViewTitle.setTextColor(Color.parseColor(GlobInfo.getTitleTextColor(S2iClientManager.ThisApplication)));
		textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, GlobInfo.getTitleTextSize(S2iClientManager.ThisApplication));
		textViewTitle.setText(title);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWebView.destroy();
	}
}

package com.talsavex.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talsavex.R;
import com.talsavex.settings.Settings;

/**
 * The app's Facebook like page, opened from the side menu with extra "like".
 */
public class FBLikeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fb_like);

		WebView webView = (WebView) findViewById(R.id.fbWebView);
		// keeps the page's links in this view instead of a browser
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// Only when started with extra "like" set to true; otherwise the web view stays empty.
		if (getIntent().getBooleanExtra("like", false)) {
			log("load " + Settings.FB_LIKE_URL);
			webView.loadUrl(Settings.FB_LIKE_URL);
		}
	}
}

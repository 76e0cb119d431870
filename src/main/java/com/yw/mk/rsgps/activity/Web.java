/*
 * Opens a page in an in-app WebView with JavaScript on, under a title bar whose back button
 * finishes the screen. The title is fetched once in onCreate through the overridable getTitleText,
 * before the page loads.
 */
package com.yw.mk.rsgps.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.yw.mk.rsgps.R;

/**
 * A title bar with back and a WebView showing the "url" extra. The title comes from getTitleText(),
 * which CommandWeb and NavigationView override.
 */
public class Web extends BaseActivity {
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.textView_Title)).setText(getTitleText());

		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this WebView, not in the browser.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loadUrl keeps the system from also handling the link.
				view.loadUrl(url);
				return true;
			}
		});
		String url = getIntent().getStringExtra("url");
		// Without a url the WebView stays blank.
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	/**
	 * Called during onCreate, before the WebView is set up, so an override runs while the screen
	 * is still being built.
	 */
	protected String getTitleText() {
		return getIntent().getStringExtra("title");
	}
}

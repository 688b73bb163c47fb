/*
 * Loads one fixed web page into a WebView and shows a progress bar while it loads. The page
 * address is read from Config under the key "intf-product-ultrabook-page".
 */
package cn.com.fentara.android.browser.module.product;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;

public class UltrabookWebViewActivity extends BaseActivity {
	private WebView webview;
	private ProgressBar progressBar;
	/**
	 * Resolved when the activity object is constructed, before onCreate runs.
	 */
	private String url = Config.getInterface("intf-product-ultrabook-page");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_ultrabook_webview_activity);
		progressBar = (ProgressBar) findViewById(R.id.super_notebook_progress);
		webview = (WebView) findViewById(R.id.super_notebook_webview);

		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.setHorizontalFadingEdgeEnabled(false);
		webview.getSettings().setBuiltInZoomControls(false);
		webview.loadUrl(url);
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				// The bar stays visible for any progress below 100 and is hidden only at exactly
				// 100; for example, 40 shows it and 100 hides it.
				if (progress != 100) {
					progressBar.setVisibility(View.VISIBLE);
				} else {// 加载完成
					progressBar.setVisibility(View.GONE);
				}
			}
		});

	}
}

/*
 * Runs the Weibo authorization page in a WebView and stores the result. The page loads with
 * CALLBACK as redirect_uri; when the WebView is sent to a URL starting with CALLBACK, authorized
 * saves uid, screen name, token and secret for platform 1. The static fromTo, set by callers
 * before they start this activity, chooses the next step: 1 opens WeiboActivity with this intent's
 * extras, and other values just return RESULT_OK.
 */
package cn.com.fentara.android.common.oauth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.common.activity.WeiboActivity;
import cn.com.fentara.android.common.db.UserDBHelper;

import com.imofan.android.basic.Mofang;

/**
 * 新浪微博授权：授权页回调后保存 token，绑定模式下返回，分享模式(fromTo=1)下进入分享界面
 */
public class SinaOAuth extends Activity {
	public static final int AUTH_TYPE_BIND = 2;
	/**
	 * Static, so it keeps its value between launches until a caller sets it again.
	 */
	public static int fromTo = 0;

	/**
	 * Any URL starting with this is treated as the authorization result.
	 */
	private static final String CALLBACK = "fentara://oauth";

	private View progress;

	/**
	 * 分享到微博：已绑定时直接分享，否则先授权
	 */
	public static void showWeibo(String localFilePath, String content, Activity activity) {
		Intent intent;
		if (UserDBHelper.isWeiboLogin(1)) {
			intent = new Intent(activity, WeiboActivity.class);
		} else {
			intent = new Intent(activity, SinaOAuth.class);
			// Share mode: the extras below ride on this intent, and authorized passes them on to
			// WeiboActivity.
			fromTo = 1;
		}
		intent.putExtra("weiboContent", content);
		intent.putExtra("weiboFilePath", localFilePath);
		intent.putExtra("weiboFileType", "local");
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oauth_webview_layout);
		((TextView) findViewById(R.id.title_bar_text)).setText(R.string.hit_weibo_login_title);
		findViewById(R.id.title_bar_b1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		progress = findViewById(R.id.share_round_progress);
		WebView webView = (WebView) findViewById(R.id.oauth_webview);
		// Enabled for the authorization page's scripts.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from trying to load the custom scheme itself.
				if (url.startsWith(CALLBACK)) {
					authorized(Uri.parse(url));
					return true;
				}
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
			}
		});
		// The callback is URL-encoded so it survives as one query value.
		webView.loadUrl(Config.getInterface("intf-weibo-authorize") + "?redirect_uri=" + Uri.encode(CALLBACK));
	}

	private void authorized(Uri uri) {
		// A parameter missing from the callback URL is stored as null.
		UserDBHelper.loginPlat(1, uri.getQueryParameter("uid"), uri.getQueryParameter("screen_name"),
				uri.getQueryParameter("oauth_token"), uri.getQueryParameter("oauth_token_secret"));
		if (fromTo == 1) {
			Intent intent = new Intent(this, WeiboActivity.class);
			// Passes on weiboContent, weiboFilePath and weiboFileType from the intent that started
			// this activity.
			intent.putExtras(getIntent());
			startActivity(intent);
		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Mofang.onResume(this, "微博授权");
	}
}

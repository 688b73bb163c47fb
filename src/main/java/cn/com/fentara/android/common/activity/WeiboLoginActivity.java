/*
 * Keeps the Weibo login state, platform 1 in user_plat, behind static helpers and opens the
 * authorization screen in bind mode. isWeiboLogin and logoutWeibo keep weiboUserName in step with
 * the database; the activity only sets SinaOAuth's mode, starts it and finishes.
 */
package cn.com.fentara.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.com.fentara.android.common.db.UserDBHelper;
import cn.com.fentara.android.common.oauth.SinaOAuth;

/**
 * 微博账号登录：转到新浪微博授权（绑定模式）
 */
public class WeiboLoginActivity extends Activity {
	public static String weiboUserName = null;

	public static boolean isWeiboLogin() {
		boolean login = UserDBHelper.isWeiboLogin(1);
		// Refreshed on every check, and null when no account is bound.
		weiboUserName = login ? UserDBHelper.getPlatUserScreeName(1) : null;
		return login;
	}

	public static void logoutWeibo() {
		UserDBHelper.loginOutPlat(1);
		weiboUserName = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the start so that SinaOAuth, after saving the token, returns instead of
		// opening the share screen.
		SinaOAuth.fromTo = SinaOAuth.AUTH_TYPE_BIND;
		startActivity(new Intent(this, SinaOAuth.class));
		// Finished right away so that going back from authorization does not return to this empty
		// screen.
		finish();
	}
}

/*
 * Keeps one boolean per forum logo URL in the private preferences file "ultrabook", through a
 * single lazily created instance. Each write commits synchronously on the calling thread.
 */
package cn.com.fentara.android.browser.module.bbs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 记录版块图标是否为超极本图标
 */
public class SharePreferencesForUltrabook {
	/**
	 * Built on the first getInstance call, with that call's Context; any Context passed to later
	 * calls is ignored.
	 */
	private static SharePreferencesForUltrabook instance;
	private SharedPreferences preferences;

	private SharePreferencesForUltrabook(Context context) {
		preferences = context.getSharedPreferences("ultrabook", Context.MODE_PRIVATE);
	}

	public static synchronized SharePreferencesForUltrabook getInstance(Context context) {
		if (instance == null) {
			instance = new SharePreferencesForUltrabook(context);
		}
		return instance;
	}

	public void put(String forumLogoUrl, boolean isUltrabook) {
		// String.valueOf turns a null URL into the key "null" rather than failing.
		preferences.edit().putBoolean(String.valueOf(forumLogoUrl), isUltrabook).commit();
	}

	public void remove(String forumLogoUrl) {
		preferences.edit().remove(String.valueOf(forumLogoUrl)).commit();
	}
}

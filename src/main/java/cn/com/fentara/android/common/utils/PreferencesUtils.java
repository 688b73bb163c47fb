/*
 * Reads and writes single int, long or boolean values in a private SharedPreferences file, where
 * preferencesKey picks the file and name or key picks the entry. No state is kept in the class:
 * every call asks the Context for the file again. Each setter saves with commit before it returns,
 * so a getter called afterwards sees the new value.
 */
package cn.com.fentara.android.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences工具类
 */
public class PreferencesUtils {

	/**
	 * 获取配置信息int值
	 */
	public static int getPreference(Context context, String preferencesKey, String name, int defaultValue) {
		SharedPreferences preferences = context.getSharedPreferences(preferencesKey, Activity.MODE_PRIVATE);
		// If name has no entry, defaultValue is returned; if the entry was stored as another type,
		// such as a long, getInt throws ClassCastException.
		return preferences.getInt(name, defaultValue);
	}

	/**
	 * 获取配置信息long值
	 */
	public static long getPreference(Context context, String preferencesKey, String name, long defaultValue) {
		SharedPreferences preferences = context.getSharedPreferences(preferencesKey, Activity.MODE_PRIVATE);
		return preferences.getLong(name, defaultValue);
	}

	/**
	 * 获取配置信息boolean值
	 */
	public static boolean getPreference(Context context, String preferencesKey, String name, boolean defaultValue) {
		SharedPreferences preferences = context.getSharedPreferences(preferencesKey, Activity.MODE_PRIVATE);
		return preferences.getBoolean(name, defaultValue);
	}

	/**
	 * 写配置信息int值
	 */
	public static void setPreferences(Context context, String preferencesKey, String key, int value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(preferencesKey, Activity.MODE_PRIVATE).edit();
		editor.putInt(key, value);
		// commit writes synchronously on the calling thread, and its boolean result is not used.
		editor.commit();
	}

	/**
	 * 写配置信息long值
	 */
	public static void setPreferences(Context context, String preferencesKey, String key, long value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(preferencesKey, Activity.MODE_PRIVATE).edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * 写配置信息boolean值
	 */
	public static void setPreferences(Context context, String preferencesKey, String key, boolean value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(preferencesKey, Activity.MODE_PRIVATE).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
}

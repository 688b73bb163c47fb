package com.imofan.android.basic;

import android.content.Context;

/**
 * Stand-in for the Mofang analytics SDK: only the methods the app calls. They record nothing but the time of
 * the last pause, in the prefs "mofang_data_analysis" under "user_pause_time", which the news list reads.
 */
public class Mofang {

	public static void enableCrashCollector(Context context) {
	}

	public static void onResume(Context context, String page) {
	}

	public static void onPause(Context context) {
		context.getSharedPreferences("mofang_data_analysis", Context.MODE_PRIVATE).edit()
				.putLong("user_pause_time", System.currentTimeMillis()).commit();
	}

	public static void onEvent(Context context, String id, String label) {
	}
}

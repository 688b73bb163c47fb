package com.imofan.android.basic;

import android.content.Context;

/**
 * Stand-in for the Mofang analytics SDK: only the methods the app calls, and they record nothing.
 */
public class Mofang {

	public static void enableCrashCollector(Context context) {
	}

	public static void onResume(Context context, String page) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String id, String label) {
	}
}

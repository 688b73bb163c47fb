/*
 * Writes debug messages to the Android log under one fixed tag; String.valueOf turns a null
 * message into "null".
 */
package cn.com.fentara.android.common.utils;

import android.util.Log;

/**
 * 日志
 */
public class LogUtils {
	private static final String TAG = "Fentara";

	public static void writeLog(String message) {
		Log.d(TAG, String.valueOf(message));
	}
}

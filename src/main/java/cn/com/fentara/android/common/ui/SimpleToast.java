/*
 * Shows a Toast through Activity.runOnUiThread, so any thread may call show.
 */
package cn.com.fentara.android.common.ui;

import android.app.Activity;
import android.widget.Toast;

/**
 * 可在任意线程调用的 Toast
 */
public class SimpleToast {

	public static void show(final Activity activity, final String text, final int duration) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, text, duration).show();
			}
		});
	}
}

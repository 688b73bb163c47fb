/*
 * Converts between density-independent and screen pixels using the display density, rounding to
 * the nearest pixel.
 */
package cn.com.fentara.android.common.utils;

import android.content.Context;

/**
 * 尺寸换算
 */
public class DisplayUtils {

	public static int convertDIP2PX(Context context, int dip) {
		float scale = context.getResources().getDisplayMetrics().density;
		// For example, 3 dip at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
		return (int) (dip * scale + 0.5f);
	}

	public static int convertPX2DIP(Context context, int px) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (px / scale + 0.5f);
	}
}

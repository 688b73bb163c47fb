/*
 * Reads the active network from ConnectivityManager and reduces it to a three-way state;
 * isNetworkAvailable only asks whether that state is non-zero.
 */
package cn.com.fentara.android.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具类
 */
public class NetworkUtils {
	public static boolean isNetworkAvailable(Context context) {
		return getNetworkState(context) != 0;
	}

	/**
	 * @return 0 无网络，1 Wi-Fi，2 其他网络
	 */
	public static int getNetworkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that exists but is not connected counts as no network.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Any connected network type other than Wi-Fi gives 2.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}
}

/*
 * Starts OfflineService with type AUTO when NetworkUtils reports state 1 and the stored setting
 * from MoreSettingActivity.findNetworkStatus is "wifi"; otherwise the broadcast is ignored.
 */
package cn.com.fentara.android.browser.module.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.fentara.android.browser.module.more.MoreSettingActivity;
import cn.com.fentara.android.common.utils.NetworkUtils;

/**
 * 离线下载闹钟：设置为 Wi-Fi 自动下载且处于 Wi-Fi 网络时启动自动下载
 */
public class OfflineAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (NetworkUtils.getNetworkState(context) == 1 && "wifi".equals(MoreSettingActivity.findNetworkStatus())) {
			Intent service = new Intent(context, OfflineService.class);
			service.putExtra("type", OfflineService.AUTO);
			context.startService(service);
		}
	}
}

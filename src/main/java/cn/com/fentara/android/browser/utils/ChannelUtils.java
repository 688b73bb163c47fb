package cn.com.fentara.android.browser.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.fentara.android.browser.model.Channel;
import cn.com.fentara.android.common.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 频道工具类：频道表读自 assets/channel.config，组 0 为资讯频道，组 3 为行情城市
 */
public class ChannelUtils {
	private static final String configFileName = "channel.config";

	private static Context appContext;
	private static JSONObject channelTable;

	/**
	 * 读取频道表
	 */
	public static synchronized void initClinetChannel(Context context) {
		appContext = context.getApplicationContext();
		if (channelTable == null) {
			try {
				channelTable = new JSONObject(FileUtils.readTextInputStream(appContext.getAssets().open(configFileName)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 资讯频道（含频道栏和“更多”列表），按保存的顺序
	 */
	public static List<Channel> getNavAndEventChannel(Context context, int index) {
		return getClientChannelByIndex(context, index);
	}

	public static List<Channel> getClientChannelByIndex(Context context, int index) {
		initClinetChannel(context);
		List<Channel> channels = new ArrayList<Channel>();
		JSONArray array = channelTable == null ? null : channelTable.optJSONArray(String.valueOf(index));
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			Channel channel = new Channel();
			channel.setChannelId(item.optInt("id"));
			channel.setChannelName(item.optString("name"));
			channel.setChannelAdvert(item.optInt("advert"));
			channel.setChannelDisplay(item.optString("display"));
			channels.add(channel);
		}
		return channels;
	}

	/**
	 * 已选的行情城市，未选时为 null
	 */
	public static String getCacheCity() {
		if (appContext == null) {
			return null;
		}
		return getPreferences().getString("city", null);
	}

	public static void upateCacheCity(String city) {
		getPreferences().edit().putString("city", city).commit();
	}

	private static SharedPreferences getPreferences() {
		return appContext.getSharedPreferences("channel", Context.MODE_PRIVATE);
	}
}

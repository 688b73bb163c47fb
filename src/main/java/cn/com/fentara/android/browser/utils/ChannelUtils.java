/*
 * Supplies channel lists by group index. The default table is read once from assets/channel.config
 * into a static JSON object keyed by index, for example "0"; a customised list for an index is
 * stored as a JSON array in the "channel" preferences under "custom" plus the index.
 * getNavAndEventChannel prefers the saved list and falls back to the asset table. Public entry
 * points call initClinetChannel first to set appContext, which getPreferences needs; getCacheCity
 * returns null before that, while upateCacheCity expects it to have happened.
 */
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
		// The context is replaced on every call but the table loads only once; a failed load
		// leaves it null, so the next call tries again.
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
		initClinetChannel(context);
		// Index 0 uses the key "custom0".
		String saved = getPreferences().getString("custom" + index, null);
		if (saved != null) {
			try {
				// A saved value that does not parse falls through to the asset table.
				return toChannels(new JSONArray(saved));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return getClientChannelByIndex(context, index);
	}

	/**
	 * 保存定制后的资讯频道（顺序及显示位置）
	 */
	public static void saveNavAndEventChannel(Context context, int index, List<Channel> channels) {
		initClinetChannel(context);
		JSONArray array = new JSONArray();
		try {
			for (Channel channel : channels) {
				// Stores the same four keys that toChannels reads back, so a saved list loads as
				// it was saved.
				array.put(new JSONObject().put("id", channel.getChannelId()).put("name", channel.getChannelName())
						.put("advert", channel.getChannelAdvert()).put("display", channel.getChannelDisplay()));
			}
		} catch (Exception e) {
			// An exception ends the loop, and the items added before it are still saved.
			e.printStackTrace();
		}
		getPreferences().edit().putString("custom" + index, array.toString()).commit();
	}

	public static List<Channel> getClientChannelByIndex(Context context, int index) {
		initClinetChannel(context);
		// A missing table or group gives an empty list.
		return toChannels(channelTable == null ? null : channelTable.optJSONArray(String.valueOf(index)));
	}

	private static List<Channel> toChannels(JSONArray array) {
		List<Channel> channels = new ArrayList<Channel>();
		for (int i = 0; array != null && i < array.length(); i++) {
			// Missing fields become 0 or "" through the opt getters.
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
		// getPreferences needs appContext, which is set only by initClinetChannel.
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

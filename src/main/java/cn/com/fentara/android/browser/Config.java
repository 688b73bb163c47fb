/*
 * Loads key/value settings once from a JSON asset and serves them by key, alongside a few shared
 * static flags. initWithoutNetwork fills both a list of entries and a lookup map. getInterface and
 * getAdId read only the map, so they return nothing useful until it has run. getConfigSize reports
 * how many entries were loaded.
 */
package cn.com.fentara.android.browser;

import android.content.Context;

import cn.com.fentara.android.browser.model.CommentInfor;
import cn.com.fentara.android.common.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 系统配置：接口地址(intf-*)和广告参数(ad-*)，读自 assets/fentara.config
 */
public class Config {
	private static final String configFileName = "fentara.config";

	// 1 产品库，2 汽车
	public static int WEBSITE = 2;
	// 定制频道返回标记：1 或 2 时资讯首页重建频道栏
	public static int backFlag = 0;
	public static CommentInfor commentInfor;

	// 计数器编号
	public static int COUNTER_GALLERY = 1001;
	public static int COUNTER_ARTICLE_SEARCH = 1002;

	/**
	 * Kept in step with values: each parsed key goes into both, and a non-empty list is what marks
	 * loading as done.
	 */
	private static List<ConfigItem> items = new ArrayList<ConfigItem>();
	private static Map<String, String> values = new HashMap<String, String>();

	public static class ConfigItem {
		private String key;
		private String value;

		public ConfigItem(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * 读取本地配置（离线配置），已读过则不再读
	 */
	public static synchronized void initWithoutNetwork(Context context) {
		// A failed or empty read leaves the list empty, so a later call reads the asset again.
		if (!items.isEmpty()) {
			return;
		}
		try {
			JSONObject json = new JSONObject(FileUtils.readTextInputStream(context.getAssets().open(configFileName)));
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// getString returns the value as text, so numeric entries come back as strings.
				String value = json.getString(key);
				items.add(new ConfigItem(key, value));
				values.put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getInterface(String key) {
		return values.get(key);
	}

	public static String getAdId(String key) {
		// Unlike getInterface, a missing key gives an empty string rather than null, e.g. an
		// absent ad key yields an empty id.
		String value = values.get(key);
		return value == null ? "" : value;
	}

	public static int getConfigSize() {
		return items.size();
	}
}

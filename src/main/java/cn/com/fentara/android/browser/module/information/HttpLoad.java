/*
 * Turns JSON text into model objects: comment settings into a CommentInfor, and article and focus
 * feeds into lists of ItemInfor grouped under section keys in a map. Each getItemInforMap parses
 * the root object and passes its arrays to one of the two getItemInforList overloads. The
 * three-argument overload builds each item through getItemInfor and merges pinned top items into
 * the ordinary list by their seq. getStrByUrl and getJsonStrByFile supply the JSON text by reading
 * a file line by line. getInputStreamByUrl opens a plain HTTP stream, and none of the static
 * methods keep any state between calls.
 */
package cn.com.fentara.android.browser.module.information;

import android.util.Log;

import cn.com.fentara.android.browser.model.CommentInfor;
import cn.com.fentara.android.common.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpLoad {

	private final static String TAG = HttpLoad.class.getSimpleName();
	
	/**
	 * 解析评论权限
	 */
	public static CommentInfor getCommentInfor(String str) throws JSONException {

		CommentInfor commentInfor = null;
		// Each getString below throws JSONException when its key is missing, so a reply lacking
		// any of the five fields fails the whole parse instead of giving a partly filled object.
		JSONObject json = new JSONObject(str);
		if (json != null) {
			commentInfor = new CommentInfor();
			commentInfor.setInForbidTime(json.getString("inForbidTime"));
			commentInfor.setCommentAnonymous(json
					.getString("commentAnonymous"));
			commentInfor.setCommentLogin(json
					.getString("commentLogin"));
			commentInfor.setBriefLimit(json.getString("briefLimit"));
			commentInfor.setContentLimit(json
					.getString("contentLimit"));
		}

		return commentInfor;
	}

	/**
	 * Only an HTTP 200 reply yields a stream; any other status, or any exception while connecting,
	 * returns null, so callers must check for null and own closing the stream they get.
	 */
	public static InputStream getInputStreamByUrl(final String src) {
		InputStream inputStream = null;
		try {
			URL url = new URL(src);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = connection.getInputStream();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inputStream;

	}

	/**
	 * optString turns missing keys into empty strings instead of throwing, so one incomplete
	 * object never fails the list it belongs to. A blank id falls back to the item URL, so items
	 * without an id still get one.
	 */
	private static ItemInfor getItemInfor(JSONObject jsonObject) {
		ItemInfor itemInfor = new ItemInfor();
		itemInfor.setUrl(jsonObject.optString("to-uri"));
		String id = jsonObject.optString("id");
		if (id == null || id.trim().length() == 0) {
			id = itemInfor.getUrl();
		}
		itemInfor.setId(id);
		itemInfor.setTitle(jsonObject.optString("title"));
		itemInfor.setImage(jsonObject.optString("image"));
		// Keeps only the text before the first space, so a date followed by a time keeps just its
		// date part; a value without a space is kept whole.
		itemInfor
				.setPubDate(jsonObject.optString("pubDate").split(" ")[0]);
		itemInfor.setSummary(jsonObject.optString("preView"));
		itemInfor.setTags(jsonObject.optString("tags"));
		itemInfor.setCounter(jsonObject.optString("counter"));

		itemInfor.setViewCounter(jsonObject.optString("vc-uri"));
		itemInfor.setClickCounter(jsonObject.optString("cc-uri"));

		// seq is set only when the key exists; otherwise it stays at the -1 default, which the
		// merge in the three-argument getItemInforList treats as "put first".
		if (jsonObject.has("seq")) {
			itemInfor.setSeq(jsonObject.optInt("seq"));
		}
		return itemInfor;
	}
	
	/**
	 * Unlike the other overload, this one uses getString, so an element missing image, url,
	 * pubDate or a key its type needs is logged and skipped. The returned list can therefore be
	 * shorter than the array. Title and summary are read only for type "articleList", with the
	 * summary taken from preView on the "information" channel and from tags elsewhere. The "focus"
	 * type reads only the counter.
	 */
	public static List<ItemInfor> getItemInforList(JSONArray result,
			String type, String channel) {
		List<ItemInfor> itemInforList = new ArrayList<ItemInfor>();
		for (int i = 0; i < result.length(); i++) {
			ItemInfor itemInfor = new ItemInfor();
			try {
				JSONObject jsonObj = (JSONObject) result.opt(i);

				itemInfor.setImage(jsonObj.getString("image"));
				itemInfor.setUrl(jsonObj.getString("url"));
				itemInfor.setPubDate(jsonObj.getString("pubDate"));

				if ("articleList".equals(type)) {
					itemInfor.setTitle(jsonObj.getString("title"));
					if ("information".equals(channel)) {
						itemInfor.setSummary(jsonObj.getString("preView"));
					} else {
						itemInfor.setSummary(jsonObj.getString("tags"));
					}
				} else if ("focus".equals(type)) {
					itemInfor.setCounter(jsonObj.getString("counter"));
				}

				itemInforList.add(itemInfor);

			} catch (JSONException e) {
				Log.e(TAG, "prase  single article error ");
				e.printStackTrace();
			}

		}

		return itemInforList;
	}

	/**
	 * Ordinary items are added first, in array order, and then each top item is marked TYPE_TOP
	 * and inserted by its seq. A null or empty array adds nothing, so the result is never null.
	 */
	public static List<ItemInfor> getItemInforList(JSONArray listArray,
			JSONArray topArray, String listName) throws JSONException {
		List<ItemInfor> itemInforList = new ArrayList<ItemInfor>();
		// 列表
		if (listArray != null && listArray.length() > 0) {
			for (int i = 0; i < listArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) listArray.opt(i);
				itemInforList.add(getItemInfor(jsonObject));
			}
		}
		if (topArray != null && topArray.length() > 0) {
			for (int i = 0; i < topArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) topArray.opt(i);
				ItemInfor itemInfor = getItemInfor(jsonObject);
				itemInfor.setType(ItemInfor.TYPE_TOP);
				// Top items carry a 1-based seq. With 3 items in the list, seq 2 inserts at index
				// 1, so the item becomes second. A seq past the end appends: with 3 items, seq 5
				// goes to index 3. A missing seq (-1) or seq 0 puts the item first.
				if (itemInfor.getSeq() <= itemInforList.size()) {
					itemInforList.add(Math.max(itemInfor.getSeq() - 1, 0), itemInfor);
				} else {
					itemInforList.add(itemInfor);
				}

				// The five-item cap is re-applied after every top item, so a later top item with a
				// small seq can push an earlier entry off the end: with 5 items, a top item with
				// seq 1 makes 6, and the last one is dropped.
				if (("focus").equals(listName)) {
					if (itemInforList.size() > 5) {
						itemInforList = itemInforList.subList(0, 5);
					}
				}
			}
		}

		return itemInforList;
	}

	/**
	 * The text is trimmed before parsing. optJSONArray gives null for a missing key, which the
	 * merge treats as empty. "focus" is stored only when it has items, but "articleList" is always
	 * stored, even when empty.
	 */
	public static Map<String, List<ItemInfor>> getItemInforMap(String str)
			throws JSONException {
		Map<String, List<ItemInfor>> map = new HashMap<String, List<ItemInfor>>();
		JSONObject json = new JSONObject(str.trim());
		// 焦点图
		List<ItemInfor> focusItemInforList = getItemInforList(
				json.optJSONArray("focus"), json.optJSONArray("topFocus"),
				"focus");
		if (focusItemInforList != null && focusItemInforList.size() > 0) {
			map.put("focus", focusItemInforList);
		}

		map.put("articleList", getItemInforList(
				json.optJSONArray("articleList"),
				json.optJSONArray("topArticle"),
				"articleList"));
		return map;
	}

	/**
	 * The article list goes under the key "article", not "articleList" as in the one-argument
	 * version. getJSONArray throws JSONException when "articleList" is missing, or when "focus" is
	 * missing on the "information" channel.
	 */
	public static Map<String, List<ItemInfor>> getItemInforMap(String str,
			String channel) throws JSONException {
		Map<String, List<ItemInfor>> map = new HashMap<String, List<ItemInfor>>();
		JSONObject json = new JSONObject(str);
		if ("information".equals(channel)) {
			JSONArray focusJson = json.getJSONArray("focus");
			List<ItemInfor> focusList = getItemInforList(focusJson, "focus",
					channel);
			map.put("focus", focusList);
		}
		JSONArray articleJson = json.getJSONArray("articleList");
		map.put("article", getItemInforList(articleJson, "articleList", channel));

		return map;
	}

	/**
	 * 通过文件读取文件流
	 */
	public static String getJsonStrByFile(File file) {
		try {
			if (null != file && file.exists()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)), 1024);
				String jsonStr = "";
				StringBuffer builder = new StringBuffer();
				while ((jsonStr = in.readLine()) != null) {
					builder.append(jsonStr + "\r\n");
				}
				in.close();
				return builder.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return null;
	}

	/**
	 * 获得Json字符串
	 */
	public static String getStrByUrl(String url, int expiredTime, boolean isUpdate) {
		try {
			File file = HttpUtils.downloadWithCache(url, 1, expiredTime, isUpdate);
			if (file.exists()) {
				BufferedReader tBufferedReader = new BufferedReader(
						new InputStreamReader(new FileInputStream(file)), 1024);
				String tempStr = "";
				StringBuffer sb = new StringBuffer();
				while ((tempStr = tBufferedReader.readLine()) != null) {
					sb.append(tempStr + "\r\n");
				}
				tBufferedReader.close();
				return sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Holds one feed entry; every value stays as the string found in the JSON, with no conversion.
	 * type starts as TYPE_NORMAL and becomes TYPE_TOP only during the merge of pinned items.
	 */
	public static class ItemInfor {

		public final static int TYPE_NORMAL = 0;
		public final static int TYPE_TOP = 1;
		
		private String id;
		private String url;
		private String title;
		private String image;
		private String pubDate;
		private String summary;
		private String tags;
		private String counter;

		private String viewCounter; // 浏览数
		private String clickCounter; // 点击数

		private int type = TYPE_NORMAL;	// 0表示普通资讯，1表示置顶
		/**
		 * -1 means the JSON gave no seq; the merge clamps it to index 0.
		 */
		private int seq = -1;

		public String getClickCounter() {
			return clickCounter;
		}

		public String getCounter() {
			return counter;
		}

		public String getId() {
			return id;
		}

		public String getImage() {
			return image;
		}

		public String getPubDate() {
			return pubDate;
		}

		public int getSeq() {
			return seq;
		}

		public String getSummary() {
			return summary;
		}

		public String getTags() {
			return tags;
		}

		public String getTitle() {
			return title;
		}

		public int getType() {
			return type;
		}

		public String getUrl() {
			return url;
		}

		public String getViewCounter() {
			return viewCounter;
		}

		public void setClickCounter(String clickCounter) {
			this.clickCounter = clickCounter;
		}

		public void setCounter(String counter) {
			this.counter = counter;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setImage(String image) {
			this.image = image;
		}

		public void setPubDate(String pubDate) {
			this.pubDate = pubDate;
		}

		public void setSeq(int seq) {
			this.seq = seq;
		}

		public void setSummary(String summary) {
			this.summary = summary;
		}

		public void setTags(String tags) {
			this.tags = tags;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setType(int type) {
			this.type = type;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setViewCounter(String viewCounter) {
			this.viewCounter = viewCounter;
		}
	}
}

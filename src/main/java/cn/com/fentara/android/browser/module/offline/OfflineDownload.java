/*
 * Reads the first page of each channel's article list, merges the ids without duplicates, and
 * saves each article's pages and images under Env.offlineUnZip in a folder per id. downloading
 * runs on the caller's thread and shows progress in a notification. It checks the static cancel
 * flag between channels and between articles, so a cancel takes effect after the current item.
 * Each article is built in an "id.part" folder and renamed when complete; a folder that already
 * has meta.json is skipped, so a later run picks up where an interrupted one stopped. When not
 * cancelled, the "finish" flag is set in the "offline" preferences.
 */
package cn.com.fentara.android.browser.module.offline;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.Channel;
import cn.com.fentara.android.browser.utils.ChannelUtils;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.FileUtils;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.MetadataUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 离线下载：各频道第一页的文章（各分页及图片）保存到 Env.offlineUnZip/文章ID/
 */
public class OfflineDownload {
	private static final Pattern IMAGE = Pattern.compile("(<img[^>]+src=[\"'])http://([^\"']+)([\"'])", Pattern.CASE_INSENSITIVE);

	public static boolean switcher = false;
	/**
	 * Shared by all instances; this class sets it to true but never back to false.
	 */
	public static boolean cancel = false;
	public static NotificationManager downloadNotificationManager;
	public static Notification downloadNotification;

	// 0 自动，1 手动
	public int offlineType;
	private Context context;

	public OfflineDownload(Context context) {
		this.context = context;
	}

	public static void cancel() {
		cancel = true;
	}

	public static void clearOfflineCache() {
		FileUtils.delete(new File(Env.offlineUnZip));
	}

	public void downloading() throws Exception {
		downloadNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		downloadNotification = new Notification();
		downloadNotification.icon = R.drawable.icon;
		downloadNotification.tickerText = "离线下载";
		downloadNotification.contentView = new RemoteViews(context.getPackageName(), R.layout.offline_notification);
		downloadNotification.contentView.setTextViewText(R.id.offline_notification_title, "离线下载");
		Intent cancelIntent = new Intent(context, OfflineService.class);
		cancelIntent.putExtra("cancel", true);
		// Tapping the notification starts OfflineService with "cancel" set to true.
		downloadNotification.contentIntent = PendingIntent.getService(context, 1, cancelIntent, 0);
		switcher = true;

		List<String> ids = new ArrayList<String>();
		for (Channel channel : ChannelUtils.getNavAndEventChannel(context, 0)) {
			if (cancel) {
				break;
			}
			// A failing channel is printed and skipped, so the others are still read.
			try {
				String list = FileUtils.readTextFile(HttpUtils.downloadWithCache(
						Config.getInterface("intf-mrobot-article-list") + "/" + channel.getChannelId() + "?pageNo=1", 1, 0, true));
				ids.addAll(articleIds(new JSONObject(list)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Drops ids seen in more than one channel while keeping first-seen order, so each article
		// is saved once and counted once.
		Set<String> articles = new LinkedHashSet<String>(ids);
		int done = 0;
		for (String id : articles) {
			if (cancel) {
				break;
			}
			// Shown before each save, so the notification reads "3/20" while the fourth article is
			// being saved.
			showProgress(done, articles.size());
			try {
				saveArticle(id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Failed articles count as done too.
			done++;
		}
		showProgress(done, articles.size());
		// Notification 0 is removed even after a cancel.
		downloadNotificationManager.cancel(0);
		if (!cancel) {
			context.getSharedPreferences("offline", Context.MODE_PRIVATE).edit().putBoolean("finish", true).commit();
		}
	}

	/**
	 * Reads "focus", "topArticle" and "articleList" in that order, skipping missing arrays and
	 * empty ids.
	 */
	private static List<String> articleIds(JSONObject json) {
		List<String> ids = new ArrayList<String>();
		for (String key : new String[] { "focus", "topArticle", "articleList" }) {
			JSONArray array = json.optJSONArray(key);
			for (int i = 0; array != null && i < array.length(); i++) {
				String id = array.optJSONObject(i).optString("id");
				if (id.length() > 0) {
					ids.add(id);
				}
			}
		}
		return ids;
	}

	private void saveArticle(String id) throws Exception {
		File dir = new File(Env.offlineUnZip, id);
		// meta.json is written last, so its presence marks a finished article.
		if (new File(dir, "meta.json").exists()) {
			return;
		}
		File temp = new File(Env.offlineUnZip, id + ".part");
		// Clears what an interrupted run left in the .part folder, so old and new pages never mix.
		FileUtils.delete(temp);
		temp.mkdirs();
		String articleUrl = Config.getInterface("intf-mrobot-article") + "/" + id;
		String first = FileUtils.readTextFile(HttpUtils.downloadWithCache(articleUrl, 2, 3600, false));
		MetadataUtils.Metadata metadata = MetadataUtils.praseHtml(first);
		// Missing pageCount gives 1, and 0 or less is raised to 1.
		int pageCount = Math.max(1, metadata.getInt("pageCount", 1));
		JSONArray pages = new JSONArray();
		for (int page = 1; page <= pageCount; page++) {
			// The first page reuses the text already fetched for the metadata.
			String html = page == 1 ? first
					: FileUtils.readTextFile(HttpUtils.downloadWithCache(articleUrl + "?pageNo=" + page, 2, 3600, false));
			String name = "p" + page + ".html";
			writeText(new File(temp, name), saveImages(html, temp));
			pages.put(name);
		}
		// For two pages the file holds {"html":["p1.html","p2.html"]}.
		writeText(new File(temp, "meta.json"), new JSONObject().put("html", pages).toString());
		// Any old folder is replaced. A failed rename throws, and downloading catches it like any
		// other article failure.
		FileUtils.delete(dir);
		if (!temp.renameTo(dir)) {
			throw new IOException("cannot save " + dir);
		}
	}

	/**
	 * 下载页面中的图片，并把图片地址改为相对文章目录的缓存文件
	 */
	private static String saveImages(String html, File dir) {
		Matcher matcher = IMAGE.matcher(html);
		// appendReplacement copies the text before each rewritten match. A match skipped after a
		// failed download is copied unchanged by the next append, so its original src stays.
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String path = matcher.group(2);
			try {
				// The cache file mirrors the address: "a.com/x.jpg" is saved as
				// "a.com/x.jpg.cache" inside the article's .part folder. The "./" link still
				// resolves after that folder is renamed.
				HttpUtils.download("http://" + path, new File(dir, path + ".cache"), false);
				// quoteReplacement stops "$" or "\" in an address being read as group references.
				matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(1) + "./" + path + ".cache" + matcher.group(3)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		matcher.appendTail(result);
		return result.toString();
	}

	private static void writeText(File file, String text) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	private void showProgress(int done, int total) {
		RemoteViews views = downloadNotification.contentView;
		views.setTextViewText(R.id.offline_notification_progresstext, done + "/" + total);
		// The maximum is at least 1, so a run with no articles still gets a valid bar, shown empty
		// at 0/0.
		views.setProgressBar(R.id.offline_notification_progressbar, Math.max(total, 1), done, false);
		downloadNotificationManager.notify(0, downloadNotification);
	}
}

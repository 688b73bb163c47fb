/*
 * Builds request URLs for forum operations from Config interface keys and returns the raw JSON
 * text, leaving parsing to the callers. Reads go through HttpLoad.getStrByUrl, while posting
 * builds an HttpUtils message with form parameters. A single instance is created lazily and
 * shared, and the context argument is not stored.
 */
package cn.com.fentara.android.browser.module.bbs;

import android.content.Context;
import android.net.Uri;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.module.information.HttpLoad;
import cn.com.fentara.android.common.utils.HttpUtils;

/**
 * 论坛接口：各方法返回接口的 JSON 串，失败时返回 null，不抛出异常
 */
public class BbsApiService {
	private static BbsApiService instance = null;

	public static BbsApiService getInstance(Context context) {
		if (instance == null) {
			instance = new BbsApiService();
		}
		return instance;
	}

	/**
	 * 论坛版块树
	 */
	public String getRootForum() {
		// Unlike the topic calls, which pass 0 and true, the forum tree passes 24 * 3600 and false
		// to getStrByUrl.
		return HttpLoad.getStrByUrl(Config.getInterface("intf-bbs-forums"), 24 * 3600, false);
	}

	/**
	 * 版块的帖子列表，filter 为 "pick" 时只取精华帖
	 */
	public String getTopicFromSpecialForum(long forumId, String filter, int pageSize, int pageNo) {
		// Query assembled by concatenation: forumId 12, filter "pick", pageSize 20 and pageNo 1
		// give "?forumId=12&pageSize=20&pageNo=1&filter=pick"; a null filter leaves off the last
		// parameter.
		return HttpLoad.getStrByUrl(Config.getInterface("intf-bbs-topics") + "?forumId=" + forumId + "&pageSize=" + pageSize
				+ "&pageNo=" + pageNo + (filter == null ? "" : "&filter=" + filter), 0, true);
	}

	public String getTopicFromSpecialForum(long forumId, int pageSize, int pageNo) {
		return getTopicFromSpecialForum(forumId, null, pageSize, pageNo);
	}

	/**
	 * 在版块中按关键字搜索帖子
	 */
	public String searchTopic(long forumId, String keyword, int pageSize, int pageNo) {
		// The keyword is URL-encoded so spaces and non-ASCII text survive in the query, e.g. a
		// space becomes %20.
		return HttpLoad.getStrByUrl(Config.getInterface("intf-bbs-search") + "?forumId=" + forumId + "&keyword="
				+ Uri.encode(keyword) + "&pageSize=" + pageSize + "&pageNo=" + pageNo, 0, true);
	}

	/**
	 * 发帖（forumId）或回帖（topicId），返回接口的应答
	 */
	public String postTopic(String idName, String id, String title, String content, String sessionId) {
		HttpUtils.HttpMessage message = new HttpUtils.HttpMessage();
		message.setUrl(Config.getInterface("intf-bbs-post"));
		message.setRequestMethod(1);
		// idName decides whether id is sent as a forum or a topic identifier; BbsTopicNewActivity
		// passes "forumId" or "topicId".
		message.addRequestParameter(idName, id);
		message.addRequestParameter("title", title);
		message.addRequestParameter("content", content);
		// The login session id travels as an ordinary request parameter.
		message.addRequestParameter("common_session_Id", sessionId);
		try {
			return HttpUtils.invoke(message).getResponseString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 版块的热门帖子
	 */
	public String getTopicFromSpecialForum(long forumId) {
		// Same name as the paged overload but a different interface key, returning hot topics with
		// only forumId in the query.
		return HttpLoad.getStrByUrl(Config.getInterface("intf-bbs-hot-topics") + "?forumId=" + forumId, 0, true);
	}
}

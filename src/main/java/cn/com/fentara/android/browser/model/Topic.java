/*
 * Data holder for one forum topic. BbsSearchTopicActivity fills the title, topic id, author
 * nickname, view count and reply count from each search result, and its list rows read those back.
 */
package cn.com.fentara.android.browser.model;

/**
 * 论坛帖子
 */
public class Topic {
	private String name;
	private String nickname;
	/**
	 * Ids and counts are longs, matching getLong and optLong in the search parser, where a missing
	 * view or reply count becomes 0.
	 */
	private long userId;
	private String flag;
	private long replyCount;
	private String title;
	private long topicId;
	private String uri;
	private long view;
	/**
	 * Stored as a raw long; no unit is defined here.
	 */
	private long createAt;

	public void setName(String name) {
		this.name = name;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public long getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(long replyCount) {
		this.replyCount = replyCount;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getTopicId() {
		return topicId;
	}

	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public long getView() {
		return view;
	}

	public void setView(long view) {
		this.view = view;
	}

	public void setCreateAt(long createAt) {
		this.createAt = createAt;
	}
}

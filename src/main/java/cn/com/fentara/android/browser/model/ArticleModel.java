/*
 * Plain data holder for an article, with string fields set from outside and read back through
 * getters.
 */
package cn.com.fentara.android.browser.model;

import java.io.Serializable;

/**
 * 文章
 */
public class ArticleModel implements Serializable {
	/**
	 * Serializable with a fixed UID because CommentInfor, itself serializable, holds an
	 * ArticleModel. Changing this value breaks reading back instances written earlier.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String orgUrl;
	private String url;
	private String topicUrl;
	/**
	 * Page and item counts are kept as strings, so callers must parse them before doing
	 * arithmetic.
	 */
	private String pageTotal;
	private String title;
	private String total;
	private String url43g;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOrgUrl() {
		return orgUrl;
	}

	public void setOrgUrl(String orgUrl) {
		this.orgUrl = orgUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTopicUrl() {
		return topicUrl;
	}

	public void setTopicUrl(String topicUrl) {
		this.topicUrl = topicUrl;
	}

	public String getPageTotal() {
		return pageTotal;
	}

	public void setPageTotal(String pageTotal) {
		this.pageTotal = pageTotal;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public void setUrl43g(String url43g) {
		this.url43g = url43g;
	}
}

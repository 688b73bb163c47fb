/*
 * Data holder for one news search hit: a string id, a title and a url.
 */
package cn.com.fentara.android.browser.model;

/**
 * 资讯搜索结果
 */
public class SearchResult {
	private String id;
	private String title;
	private String url;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}

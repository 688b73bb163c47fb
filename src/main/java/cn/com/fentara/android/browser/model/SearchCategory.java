/*
 * Pairs a search category name with its hit count, for example a category name with 12 matches.
 */
package cn.com.fentara.android.browser.model;

/**
 * 资讯搜索分类及命中数
 */
public class SearchCategory {
	private String categoryName;
	private int count;

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}

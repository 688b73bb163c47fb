/*
 * One page of a model search: counts for the whole result and the CarModel entries of the current
 * page.
 */
package cn.com.fentara.android.browser.model;

import java.util.List;

/**
 * 车型搜索结果
 */
public class CarResult {
	/**
	 * total, pageCount, pageNo and pageSize are stored as given; nothing here checks that they
	 * agree, e.g. that 45 items at 20 per page give 3 pages.
	 */
	private int total;
	private int pageCount;
	private int pageNo;
	private int pageSize;
	/**
	 * The setter keeps the caller's list by reference.
	 */
	private List<CarModel> carModes;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public List<CarModel> getCarModes() {
		return carModes;
	}

	public void setCarModes(List<CarModel> carModes) {
		this.carModes = carModes;
	}
}

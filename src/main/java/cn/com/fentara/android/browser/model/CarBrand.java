/*
 * Data holder for a car brand: numeric id, display name, logo and an index string.
 */
package cn.com.fentara.android.browser.model;

/**
 * 汽车品牌
 */
public class CarBrand {
	private int id;
	private String name;
	private String logo;
	/**
	 * index holds text exactly as given; nothing here checks or normalises it.
	 */
	private String index;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}
}

/*
 * Data holder for one series entry in a brand's series list: numeric id, name, photo and a count.
 */
package cn.com.fentara.android.browser.model;

/**
 * 车系（品牌车系列表中的一项）
 */
public class AutoSerial {
	private int id;
	private String name;
	private String photo;
	private int count;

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

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public void setCount(int count) {
		this.count = count;
	}
}

/*
 * Data holder for one car model: an int id plus descriptive fields such as title, price, engine
 * and gearbox figures, photo, kind and size, all stored as the strings they are given.
 */
package cn.com.fentara.android.browser.model;

/**
 * 车型
 */
public class CarModel {
	/**
	 * Instances are collected in the model lists of CarResult and CarSerial.
	 */
	private int id;
	private String title;
	/**
	 * Price and the engine figures are strings, so values with units or ranges pass through
	 * unchanged, and any numeric sorting must parse them first.
	 */
	private String price;
	private String displacement;
	private String horsePower;
	private String gearBox;
	private String photo;
	private String kind;
	private String size;
	private String torquemoment;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getDisplacement() {
		return displacement;
	}

	public void setDisplacement(String displacement) {
		this.displacement = displacement;
	}

	public String getHorsePower() {
		return horsePower;
	}

	public void setHorsePower(String horsePower) {
		this.horsePower = horsePower;
	}

	public String getGearBox() {
		return gearBox;
	}

	public void setGearBox(String gearBox) {
		this.gearBox = gearBox;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setTorquemoment(String torquemoment) {
		this.torquemoment = torquemoment;
	}
}

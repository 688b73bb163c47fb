/*
 * Data holder for a car series together with its models, with summary data such as price range,
 * group name, photo, kind and forum id, plus model and photo counts.
 */
package cn.com.fentara.android.browser.model;

import java.util.List;

/**
 * 车系及其车型
 */
public class CarSerial {
	private String priceRange;
	private String serialGroupName;
	private String photo;
	private String kind;
	/**
	 * Kept as a string, whereas the forum calls in BbsApiService take a long forumId, so it must
	 * be parsed before use there.
	 */
	private String bbsId;
	/**
	 * A separate number that nothing here ties to models.size().
	 */
	private int modelTotal;
	private int photoTotal;
	/**
	 * setModels stores the caller's list itself, so later changes to that list show through
	 * getModels.
	 */
	private List<CarModel> models;

	public String getPriceRange() {
		return priceRange;
	}

	public void setPriceRange(String priceRange) {
		this.priceRange = priceRange;
	}

	public String getSerialGroupName() {
		return serialGroupName;
	}

	public void setSerialGroupName(String serialGroupName) {
		this.serialGroupName = serialGroupName;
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

	public String getBbsId() {
		return bbsId;
	}

	public void setBbsId(String bbsId) {
		this.bbsId = bbsId;
	}

	public int getModelTotal() {
		return modelTotal;
	}

	public void setModelTotal(int modelTotal) {
		this.modelTotal = modelTotal;
	}

	public int getPhotoTotal() {
		return photoTotal;
	}

	public void setPhotoTotal(int photoTotal) {
		this.photoTotal = photoTotal;
	}

	public List<CarModel> getModels() {
		return models;
	}

	public void setModels(List<CarModel> models) {
		this.models = models;
	}
}

/*
 * Plain data holder filled through setters, with no validation. One type serves both a gallery,
 * which uses cover and photoCount, and a single picture, which uses thumb and thumbUrl.
 */
package cn.com.fentara.android.browser.module.gallery;

/**
 * 图集或图片：图集有封面和图片数，图片有缩略图
 */
public class Image {
	/**
	 * id and photoCount stay 0 and the string fields null until set.
	 */
	private int id;
	private String cover;
	private String name;
	private int photoCount;
	private String url;
	private String desc;
	private String thumb;
	private String thumbUrl;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPhotoCount() {
		return photoCount;
	}

	public void setPhotoCount(int photoCount) {
		this.photoCount = photoCount;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}
}

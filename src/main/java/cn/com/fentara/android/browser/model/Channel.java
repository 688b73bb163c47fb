/*
 * Data holder for one news channel: id, name, counter number, display placement and the url it
 * loads.
 */
package cn.com.fentara.android.browser.model;

/**
 * 资讯频道
 */
public class Channel {
	private int channelId;
	private String channelName;
	// 计数器编号，0 表示不计数
	private int channelAdvert;
	// "nav" 显示在频道栏，其他显示在“更多”列表
	private String channelDisplay;
	/**
	 * The channel's address is stored verbatim; nothing here validates it.
	 */
	private String url;

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public int getChannelAdvert() {
		return channelAdvert;
	}

	public void setChannelAdvert(int channelAdvert) {
		this.channelAdvert = channelAdvert;
	}

	public String getChannelDisplay() {
		return channelDisplay;
	}

	public void setChannelDisplay(String channelDisplay) {
		this.channelDisplay = channelDisplay;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}

/*
 * A TextView that also carries a channel id, a title URL, a selected flag and a channel advert
 * string, each set and read through plain accessors.
 */
package cn.com.fentara.android.browser.module.information;

import android.content.Context;
import android.widget.TextView;

/**
 * @where 带有分类Id、地址和广告计数信息的导航文本控件
 */
public class NavigationTextView extends TextView{
	public NavigationTextView(Context context) {
		super(context);
	}
	private String channelId;
	private String titleUrl;
	private boolean isSelected;
	private String channelAdvert;
	public String getChannelId() {
		return channelId;
	}
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	public String getTitleUrl() {
		return titleUrl;
	}
	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}
	/**
	 * Overrides View.isSelected and View.setSelected with this field alone; since super is not
	 * called, the view's built-in selected state is left untouched.
	 */
	public boolean isSelected(){
		return isSelected;
	}
	public void setSelected(boolean isSelected){
		this.isSelected = isSelected;
	}
	public String getChannelAdvert() {
		return channelAdvert;
	}
	public void setChannelAdvert(String channelAdvert) {
		this.channelAdvert = channelAdvert;
	}
	
}

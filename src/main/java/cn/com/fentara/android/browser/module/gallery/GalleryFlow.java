/*
 * A Gallery with no added behaviour, exposing only the two-argument constructor that layout
 * inflation uses.
 */
package cn.com.fentara.android.browser.module.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 图集封面的 CoverFlow 控件，由布局 gallery_coverflow 创建
 */
public class GalleryFlow extends Gallery {

	public GalleryFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

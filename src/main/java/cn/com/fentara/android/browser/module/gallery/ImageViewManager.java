/*
 * Frees the pixel memory of a list of bitmaps and empties the list so none of them is drawn again.
 */
package cn.com.fentara.android.browser.module.gallery;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * 图片内存管理
 */
public class ImageViewManager {

	/**
	 * 回收列表中的图片并清空列表
	 */
	public static void clearBitmap(ArrayList<Bitmap> bitmaps) {
		// Null entries and bitmaps already recycled are skipped. Other holders, such as the
		// gallery loader's cache, check isRecycled before reuse.
		for (Bitmap bitmap : bitmaps) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		bitmaps.clear();
	}
}

/*
 * Gallery that moves at most one item per fling. onFling turns the fling into a D-pad key press
 * and hands the rest to Gallery with zero horizontal velocity. While dragging at either end of
 * ProductDetailGalleryActivity.productUrlData, onScroll calls show() on that activity's static
 * first or last.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class HeaderGallery extends Gallery {

	public HeaderGallery(Context context) {
		super(context);
	}

	public HeaderGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HeaderGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * True when the finger moved right, toward earlier items, which maps to DPAD_LEFT.
	 */
	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		return e2.getX() > e1.getX();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int keyCode;
		if (isScrollingLeft(e1, e2)) {
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		onKeyDown(keyCode, null);
		return super.onFling(e1, e2, 0, velocityY);// 将水平速度设为0
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// A drag to the right at position 0, or to the left at the last position, triggers the
		// matching show(); nothing happens when the list is null or empty.
		if (ProductDetailGalleryActivity.productUrlData != null
				&& ProductDetailGalleryActivity.productUrlData.size() > 0) {
			if (ProductDetailGalleryActivity.currentPosition == 0
					&& e2.getX() > e1.getX()) {
				ProductDetailGalleryActivity.first.show();
			} else if (ProductDetailGalleryActivity.currentPosition == ProductDetailGalleryActivity.productUrlData
					.size() - 1 && e2.getX() < e1.getX()) {
				ProductDetailGalleryActivity.last.show();
			}
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}
}

/*
 * A Gallery that turns each fling into a one-item step and warns at either end of the photo list.
 * onFling sends a left or right D-pad key and passes zero horizontal velocity to the base class.
 * onScroll reads GalleryPhotoShowActivity's static list, position and toasts to warn when dragging
 * past the first or last photo.
 */
package cn.com.fentara.android.browser.module.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class HeaderGallery extends Gallery {
	
	
	public HeaderGallery(Context context) {
		super(context);
	}
	
	public HeaderGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HeaderGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {  
	    // A drag from x=100 to x=125 gives 25 > 20 and moves left; a drag from 100 to 110, or any
	    // leftward drag, moves right.
	    return e2.getX()-e1.getX()>20;  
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
	    return super.onFling(e1, e2, 0, velocityY);  
	} 
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if(GalleryPhotoShowActivity.imagesInfo!=null&&GalleryPhotoShowActivity.imagesInfo.size() > 0){
			if(GalleryPhotoShowActivity.currentPosition == 0&& e2.getX() > e1.getX()){
				GalleryPhotoShowActivity.firstToast.show();
			}else if(GalleryPhotoShowActivity.currentPosition == GalleryPhotoShowActivity.imagesInfo.size() - 1&&e2.getX() < e1.getX()){
				GalleryPhotoShowActivity.lastToast.show();
			}
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}
}

package cn.com.fentara.android.browser.host;

import android.app.Activity;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host setting: as on a device, an activity embedded in an ActivityGroup knows its parent, and
 * hands its finish() to that parent (Robolectric's own shadow keeps a separate parent field and
 * only marks the child finished).
 */
@Implements(Activity.class)
public class ChildFinish extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected Activity getParent() {
		try {
			// Reads Activity's private mParent field. If that field cannot be read, the call fails
			// with IllegalStateException.
			Field parent = Activity.class.getDeclaredField("mParent");
			parent.setAccessible(true);
			return (Activity) parent.get(activity);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	@Override
	protected void finish() {
		// A child hands its finish to the parent's finishFromChild, and a top-level activity
		// finishes as usual.
		if (getParent() != null) {
			getParent().finishFromChild(activity);
		} else {
			super.finish();
		}
	}
}

package cn.com.fentara.android.browser.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting: replaces Robolectric's fake TabHost shadow, so that the real TabHost starts each
 * tab's activity through the LocalActivityManager as a device does.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** the real TabSpec, which the real TabHost needs */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}

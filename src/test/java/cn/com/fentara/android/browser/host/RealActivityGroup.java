package cn.com.fentara.android.browser.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/**
 * Host setting: replaces Robolectric's ActivityGroup shadow, whose getCurrentActivity ignores the
 * LocalActivityManager, so that the real ActivityGroup runs.
 */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends ChildFinish {
}

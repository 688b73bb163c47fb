package cn.com.fentara.android.browser.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host setting: no activity runs in an SDK sandbox here. ActivityThread asks this with its system
 * context, which Robolectric leaves unset, when a LocalActivityManager launches a tab's activity.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class NoSdkSandbox {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Always false, so every launch takes the ordinary path and never reads the unset system
		// context.
		return false;
	}
}

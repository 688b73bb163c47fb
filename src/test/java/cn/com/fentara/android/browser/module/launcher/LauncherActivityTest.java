/*
 * Covers the launcher. It passes its intent extras on to the main screen and finishes. Back on the
 * main screen asks before exiting, whether pressed on the news tab or the settings tab. A splash
 * that is paused and resumed opens the main screen only once. A skin patch is downloaded only when
 * it is newer than the date recorded in the skins preferences.
 */
package cn.com.fentara.android.browser.module.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TabHost;

import cn.com.fentara.android.browser.AppTestCase;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.more.MoreMainActivity;
import cn.com.fentara.android.browser.module.more.MoreSettingActivity;
import cn.com.fentara.android.common.utils.FileUtils;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LauncherActivityTest extends AppTestCase {

	@Test
	public void startShowsTheMainScreenAndBackAsksBeforeClosing() throws Exception {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
				new Intent().putExtra("refresh", true)).setup().get();
		MoreMainActivity main = startNext(launcher);
		assertTrue(launcher.isFinishing());
		// The refresh extra given to the launcher reaches the main screen.
		assertTrue(main.getIntent().getBooleanExtra("refresh", false));

		// Back on the news tab, the first one
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.hit_app_exit_text), shadowOf(ask).getMessage().toString());
		// The negative button dismisses the question and keeps the app open.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(main.isFinishing());

		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		tabs.setCurrentTabByTag("more");
		// With the "more" tab selected, the local activity manager's current activity is the
		// settings screen.
		MoreSettingActivity settings = (MoreSettingActivity) main.getLocalActivityManager().getCurrentActivity();

		// Back on the settings screen leads to the same exit question.
		settings.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.hit_app_exit_text), shadowOf(exit).getMessage().toString());
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(main.isFinishing());

		settings.onBackPressed();
		// The positive button exits; the looper is idled so the finish can happen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void aSplashPausedAndResumedOpensTheMainScreenOnce() throws Exception {
		// Pausing and resuming right after setup gives the splash a second chance to start the
		// main screen.
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().pause().resume().get();
		waitFor("the main screen", () -> shadowOf(launcher).getNextStartedActivity() != null);
		// as long as the splash stays
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing more is queued, so the main screen was started only once.
		assertNull(shadowOf(launcher).getNextStartedActivity());
	}

	/**
	 * Records the skin date before the launcher is built, since the launcher compares the patch
	 * against this recorded value.
	 */
	private static LauncherActivity startWithSkinDate(String date) {
		RuntimeEnvironment.getApplication().getSharedPreferences("Fentara_skins", 0).edit().putString("skinVersion", date).commit();
		return Robolectric.buildActivity(LauncherActivity.class).setup().get();
	}

	@Test
	public void aNewerSkinIsDownloadedForTheNextStartAndAnOlderOneIsNot() throws Exception {
		// the stand-in's patch is dated 2026-12-01 12:30:00, an hour and a half after the one recorded
		LauncherActivity launcher = startWithSkinDate("2026-12-01 11:00:00");
		File skin = launcher.getDir("skin", 0);
		// The wait needs both the patch file and the updated recorded version.
		waitFor("the skin patch", () -> new File(skin, "app_logo.png").exists()
				&& launcher.getSharedPreferences("Fentara_skins", 0).getString("skinVersion", "").equals("2026-12-01 12:30:00"));
		assertTrue(new File(skin, "launcher_background.jpg").exists());

		// The next start shows the downloaded background, as a BitmapDrawable.
		LauncherActivity next = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		assertTrue(next.findViewById(R.id.launcher_background).getBackground() instanceof android.graphics.drawable.BitmapDrawable);

		// Removing the logo means that, if it is absent after the next start, nothing was
		// downloaded.
		FileUtils.delete(new File(skin, "app_logo.png"));
		// The recorded date is later than the patch, so the patch counts as older and is skipped.
		startNext(startWithSkinDate("2026-12-02 00:00:00"));
		assertFalse(new File(skin, "app_logo.png").exists());
	}
}

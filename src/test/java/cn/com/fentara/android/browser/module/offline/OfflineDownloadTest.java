/*
 * Tests the offline download chain: the alarm receiver, OfflineService and OfflineDownload. The
 * receiver starts the service only in Wi-Fi mode while on a Wi-Fi connection. A service run
 * fetches only when intervalDownloadTime has passed since preDownloadTime, and tapping the
 * download notification stops a running download. Setup mounts external storage, restores the
 * default network setting and deletes the unzip directory, so its existence shows whether a run
 * fetched anything. Runs are awaited through the static wakeLock, and the static flags cancel and
 * switcher are read and reset directly.
 */
package cn.com.fentara.android.browser.module.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.fentara.android.browser.AppTestCase;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.more.MoreSettingActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.FileUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class OfflineDownloadTest extends AppTestCase {
	private Application app;

	@Before
	public void storageMountedAndSettingsAsTheLauncherLeavesThem() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MoreSettingActivity.defaultNetworkSetting();
		FileUtils.delete(new File(Env.offlineUnZip));
	}

	/**
	 * Makes the connectivity manager report a connected network of the given type.
	 */
	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	/** the ten-minute alarm goes off; the service it starts, if any */
	private Intent alarm() {
		// Calls the receiver directly, as the alarm would. It returns the service the receiver
		// started, or null if it started none.
		new OfflineAlarmReceiver().onReceive(app, new Intent());
		return shadowOf(app).getNextStartedService();
	}

	private static void run(ServiceController<OfflineService> service, Intent start) throws Exception {
		// Starts the service with flags 0 and start id 1. The wait relies on the service clearing
		// wakeLock when a run ends.
		service.withIntent(start).startCommand(0, 1);
		waitFor("the offline run", () -> OfflineService.wakeLock == null);
	}

	@Test
	public void theAlarmDownloadsOnWifiInWifiModeAtMostEveryFourHours() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		// With the default setting, even Wi-Fi starts nothing.
		assertNull(alarm());
		// Wi-Fi mode, as the settings store it
		Env.dbHelper.getWritableDatabase().execSQL("update app_info set value=? where name=?", new String[] { "wifi", "offline_status" });
		network(ConnectivityManager.TYPE_MOBILE);
		assertNull(alarm());
		network(ConnectivityManager.TYPE_WIFI);
		Intent start = alarm();
		assertEquals(OfflineService.AUTO, start.getIntExtra("type", 0));

		// within four hours of the service's start nothing is fetched
		ServiceController<OfflineService> service = Robolectric.buildService(OfflineService.class).create();
		run(service, start);
		assertFalse(new File(Env.offlineUnZip).exists());

		// an alarm a second before the four hours are up fetches nothing, and the next one does
		OfflineService.preDownloadTime = System.currentTimeMillis() - OfflineService.intervalDownloadTime + 1000;
		run(service, start);
		assertFalse(new File(Env.offlineUnZip).exists());
		Thread.sleep(1100);
		run(service, start);
		assertTrue(new File(Env.offlineUnZip, "1004/meta.json").exists());
		// Inflates the notification's RemoteViews to read its progress text. In a text like "4/4",
		// the done count before the slash must equal the total after it.
		View progress = OfflineDownload.downloadNotification.contentView.apply(app, new FrameLayout(app));
		String done = ((TextView) progress.findViewById(R.id.offline_notification_progresstext)).getText().toString();
		assertEquals(done.substring(done.indexOf('/') + 1), done.substring(0, done.indexOf('/')));
		// The notification's tap intent carries cancel=true back to the service.
		Intent cancel = shadowOf(OfflineDownload.downloadNotification.contentIntent).getSavedIntent();
		assertTrue(cancel.getBooleanExtra("cancel", false));

		// the next alarm, ten minutes on, finds the last download too recent
		FileUtils.delete(new File(Env.offlineUnZip));
		run(service, start);
		assertFalse(new File(Env.offlineUnZip).exists());
	}

	@Test
	public void aDownloadStopsWhenItsNotificationIsTapped() throws Exception {
		ServiceController<OfflineService> service = Robolectric.buildService(OfflineService.class).create();
		// A manual-type start begins a download without waiting for any interval.
		service.withIntent(new Intent().putExtra("type", OfflineService.HAND)).startCommand(0, 1);
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to ten seconds until the notification exists and switcher shows the
		// download is running.
		while (OfflineDownload.downloadNotification == null || !OfflineDownload.switcher) {
			assertTrue("the download did not start", System.currentTimeMillis() < end);
			Thread.sleep(1);
		}
		// Sends the notification's cancel intent to the service as a new start, as a tap would,
		// and waits for the run to end.
		run(service, shadowOf(OfflineDownload.downloadNotification.contentIntent).getSavedIntent());
		// A stopped download is not marked finished and leaves fewer than four entries in the
		// unzip directory. The cancel flag is cleared again once the stop is handled.
		assertFalse(app.getSharedPreferences("offline", 0).getBoolean("finish", false));
		File[] saved = new File(Env.offlineUnZip).listFiles();
		assertTrue(saved == null || saved.length < 4);
		assertFalse(OfflineDownload.cancel);
		// a cancel with no download running holds no wake lock
		service.withIntent(new Intent().putExtra("cancel", true)).startCommand(0, 2);
		assertNull(OfflineService.wakeLock);
		// Clears the static flag so later tests start without a pending cancel.
		OfflineDownload.cancel = false;
	}
}

/*
 * Robolectric tests for the hourly push check and the update download one of its messages can
 * start. The alarm helper plays one alarm: it stores latestTime, fires MessageAlarmReceiver, runs
 * any MessageService the receiver started until its wake lock is released, and returns
 * notification 100 or null. Setup fixes the local hour at 12 by moving the default time zone and
 * resets the push settings; restoreZone puts the zone back after each test, since that default is
 * JVM-wide.
 */
package cn.com.fentara.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.fentara.android.browser.AppTestCase;
import cn.com.fentara.android.browser.module.information.InformationArticleActivity;
import cn.com.fentara.android.browser.module.launcher.LauncherActivity;
import cn.com.fentara.android.browser.module.more.MoreSettingActivity;
import cn.com.fentara.android.common.activity.UpdateActivity;
import cn.com.fentara.android.common.service.MessageAlarmReceiver;
import cn.com.fentara.android.common.service.MessageService;
import cn.com.fentara.android.common.service.UpdateService;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.PreferencesUtils;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PushAndUpdateTest extends AppTestCase {
	/**
	 * Captured when the test instance is built, before localHour changes it.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private Application app;
	private NotificationManager notifications;

	/** a time zone in which it is now the given hour */
	private static void localHour(int hour) {
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The +36 keeps the sum positive and the offset falls in -12..+11; with UTC hour 3 and
		// hour 12, (12-3+36)%24-12 = 9, so GMT+9, where it is 12.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (hour - utcHour + 36) % 24 - 12)));
	}

	@Before
	public void daytimeWithPushSettingsAsTheLauncherLeavesThem() {
		// pushes are asked for from 08:00 to 22:59
		localHour(12);
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Resets the network and push settings so that push starts switched off.
		MoreSettingActivity.defaultNetworkSetting();
		MoreSettingActivity.initPushSetting();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** the hourly alarm goes off: the service it starts, run to its end, and the notification it posted */
	private Notification alarm(long latestTime) throws Exception {
		PreferencesUtils.setPreferences(app, "message", "latestTime", latestTime);
		new MessageAlarmReceiver().onReceive(app, new Intent());
		Intent start = shadowOf(app).getNextStartedService();
		// No service start means the receiver asked nothing, outside hours or with push off.
		if (start == null) {
			return null;
		}
		Robolectric.buildService(MessageService.class, start).create().startCommand(0, 1);
		// The service clears wakeLock when it ends, which marks the check as done.
		waitFor("the push check", () -> MessageService.wakeLock == null);
		return shadowOf(notifications).getNotification(100);
	}

	@Test
	public void pushIsAskedOnlyWhenSwitchedOnAndPostsTheNextNewerMessage() throws Exception {
		// With push off the receiver starts no service.
		assertNull(alarm(1764000000000L));

		MoreSettingActivity.updatePushStatus("yes");
		Notification message = alarm(1764000000000L);
		assertEquals("纷达浏览器\n新版资讯频道上线", message.tickerText.toString());
		Intent open = shadowOf(message.contentIntent).getSavedIntent();
		assertEquals(InformationArticleActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1001", open.getStringExtra("id"));
		// The stored time advances to that of the message just posted.
		assertEquals(1765000000000L, PreferencesUtils.getPreference(app, "message", "latestTime", 0L));

		// a message sent now, naming no in-app screen, opens the start
		HttpUtils.HttpMessage send = new HttpUtils.HttpMessage();
		send.setUrl("http://localhost:8780/push/messages");
		// Posts a message to the test server's push endpoint with only text and a web address.
		send.setRequestMethod(1);
		send.addRequestParameter("content", "年终特惠");
		send.addRequestParameter("url", "http://localhost:8780/files/ad-reopen.html");
		HttpUtils.invoke(send);
		// Clearing the earlier notifications ensures that notification 100 comes from the next
		// alarm.
		notifications.cancelAll();
		open = shadowOf(alarm(1766000000000L).contentIntent).getSavedIntent();
		assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("refresh", false));

		// nothing newer: the server says the client is up to date and nothing is fetched
		notifications.cancelAll();
		int fetches = server.counter("push/get");
		// With latestTime at the present time, the server reports nothing newer and no messages
		// are fetched.
		assertNull(alarm(System.currentTimeMillis()));
		assertEquals(fetches, server.counter("push/get"));

		localHour(23);
		// At 23:00 local time, outside the push hours, no check is made.
		assertNull(alarm(1764000000000L));

		// After boot the receiver schedules an alarm that fires back at itself.
		new MessageAlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(MessageAlarmReceiver.class.getName(),
				shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void anUpdatePushDownloadsTheNewVersionAndOffersToInstallIt() throws Exception {
		MoreSettingActivity.updatePushStatus("yes");
		Notification message = alarm(1765500000000L);
		Intent update = shadowOf(message.contentIntent).getSavedIntent();
		// The message posted for this time opens UpdateService instead of a screen.
		assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());

		Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
		final Intent[] install = new Intent[1];
		// The download runs in the background; a one-element array carries the result out of the
		// lambda, which can only capture effectively final variables.
		waitFor("the download", () -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(UpdateActivity.class.getName(), install[0].getComponent().getClassName());
		File apk = new File(install[0].getStringExtra("updateFilePath"));
		// The whole 20000-byte file was written.
		assertEquals(20000, apk.length());
		int iconID = install[0].getIntExtra("iconID", 0);
		// The progress notification's remote views are applied to real views so its text can be
		// read.
		View progress = shadowOf(notifications).getNotification(iconID).contentView.apply(app, new FrameLayout(app));
		assertEquals("100%", ((TextView) progress.findViewById(update.getIntExtra("textViewID", 0))).getText().toString());

		UpdateActivity prompt = Robolectric.buildActivity(UpdateActivity.class, install[0]).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(prompt).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		// Confirming the prompt starts the package installer view and removes the progress
		// notification.
		assertNull(shadowOf(notifications).getNotification(iconID));
	}
}

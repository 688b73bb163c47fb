/*
 * Tests the PconlineSetting screen built directly with Robolectric. The tests cover the passport
 * sign-in row, the offline download and push rows, checking for a newer version, feedback, the
 * about page and clearing the cache. Before each test, MoreSettingActivity's static methods reset
 * the offline and push settings, so each test starts from the same stored state. Dialogs are
 * answered through the latest AlertDialog's button followed by idling the main looper, and
 * scheduled alarms are read from the application's alarm manager. The inherited server field
 * counts requests and keeps what clients posted, and the tests use it to check what the screens
 * sent.
 */
package cn.com.fentara.android.browser.module.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.fentara.android.browser.AppTestCase;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.offline.OfflineAlarmReceiver;
import cn.com.fentara.android.browser.module.offline.OfflineService;
import cn.com.fentara.android.common.activity.LoginActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.service.MessageAlarmReceiver;
import cn.com.fentara.android.common.service.PassportService;
import cn.com.fentara.android.common.service.UpdateService;
import cn.com.fentara.android.common.utils.HttpUtils;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PconlineSettingTest extends AppTestCase {

	@Before
	public void settingsRowsAsTheLauncherLeavesThem() {
		MoreSettingActivity.defaultNetworkSetting();
		MoreSettingActivity.initPushSetting();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void confirm(int button) {
		// Only the most recently shown dialog is answered, so each call must follow the click that
		// opened it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String alarmedReceiver() {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// Returns null when no alarm is scheduled, where a missing alarm would otherwise throw.
		return alarm == null ? null : shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
	}

	@Test
	public void signInRowSignsInThroughThePassportAndOut() throws Exception {
		PconlineSetting settings = Robolectric.buildActivity(PconlineSetting.class).setup().get();
		assertEquals("登录通行证,方便发表评论", text(settings, R.id.loginPconlineText));
		settings.findViewById(R.id.loginPconline).performClick();
		LoginActivity login = startNext(settings);

		((EditText) login.findViewById(R.id.common_login_username)).setText("reader");
		((EditText) login.findViewById(R.id.common_login_password)).setText("secret1");
		login.findViewById(R.id.common_login_button).performClick();
		waitFor("the sign-in", () -> login.isFinishing());
		// A successful login finishes the login screen with result code 1.
		assertEquals(1, shadowOf(login).getResultCode());
		// Hands the login result back to the settings screen by hand, so its result handler shows
		// the signed-in nickname.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, 1, null);
		assertEquals("阅读者", text(settings, R.id.loginPconlineRightText));
		// Storing a new nickname through PassportService is read back at once and leaves the user
		// signed in.
		assertTrue(PassportService.insertPassportUserName("新昵称"));
		assertEquals("新昵称", PassportService.getPassportUserName());
		assertTrue(PassportService.isLogin());

		// While signed in, the same row asks for confirmation; the positive button signs out and
		// restores the prompt text.
		settings.findViewById(R.id.loginPconline).performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertEquals("登录通行证,方便发表评论", text(settings, R.id.loginPconlineText));
	}

	@Test
	public void offlineAndPushRowsStayAsSetAndStartTheirAlarms() throws Exception {
		PconlineSetting settings = Robolectric.buildActivity(PconlineSetting.class).setup().get();
		// Confirming the offline row stores Wi-Fi mode. The screen then schedules the offline
		// alarm and starts the offline service at once with type 1.
		settings.findViewById(R.id.offlineDownload).performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Wi-Fi下载", text(settings, R.id.offlineDownloadState));
		assertEquals(OfflineAlarmReceiver.class.getName(), alarmedReceiver());
		Intent run = shadowOf(settings).getNextStartedService();
		assertEquals(OfflineService.class.getName(), run.getComponent().getClassName());
		assertEquals(1, run.getIntExtra("type", 0));

		// The push row needs no dialog; after it, the next scheduled alarm is the message alarm.
		settings.findViewById(R.id.pushNotification).performClick();
		assertEquals(MessageAlarmReceiver.class.getName(), alarmedReceiver());

		// A second instance reads the stored settings back. There, one click on the offline row
		// switches straight to manual download with no dialog.
		PconlineSetting again = Robolectric.buildActivity(PconlineSetting.class).setup().get();
		assertEquals("Wi-Fi下载", text(again, R.id.offlineDownloadState));
		assertEquals(View.VISIBLE, again.findViewById(R.id.setting_pushstatus_open).getVisibility());
		again.findViewById(R.id.offlineDownload).performClick();
		assertEquals("手动下载", text(again, R.id.offlineDownloadState));
	}

	@Test
	public void checkUpdateOffersTheNewerVersionAndStartsItsDownload() throws Exception {
		// Waits until the app's startup version check has stored the server's latest version code,
		// 2.
		waitFor("the latest version", () -> Env.latestVersionCode == 2);
		PconlineSetting settings = Robolectric.buildActivity(PconlineSetting.class).setup().get();
		settings.findViewById(R.id.checkUpdate).performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		Intent update = shadowOf(settings).getNextStartedService();
		assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
		// Confirming the offer starts the update service with the apk address from the server's
		// reply.
		assertEquals("http://localhost:8780/files/fentara.apk", update.getStringExtra("downloadUrl"));
	}

	@Test
	public void checkUpdateWithTheServersVersionSaysItIsUpToDate() throws Exception {
		// the app runs the server's latest version (code 2) and starts again
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Makes the installed version code equal to the server's latest, then runs the
		// application's start-up again.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		int asked = server.counter("version");
		app.onCreate();
		// Clearing the stored latest version means only the fresh reply can fill it in.
		Env.latestVersionCode = 0;
		Env.latestVersionApk = "";
		waitFor("the latest version", () -> server.counter("version") > asked);
		// The server counts the request before its reply is handled, so a short pause lets the app
		// store the result before the button is pressed.
		Thread.sleep(300);
		PconlineSetting settings = Robolectric.buildActivity(PconlineSetting.class).setup().get();
		settings.findViewById(R.id.checkUpdate).performClick();
		assertEquals("当前已经最新版本,无需更新", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackIsSentAboutIsShownAndTheCacheIsCleared() throws Exception {
		PconlineSetting settings = Robolectric.buildActivity(PconlineSetting.class).setup().get();
		settings.findViewById(R.id.feedback).performClick();
		MoreSuggestionActivity feedback = startNext(settings);
		// With no content, submitting only raises a toast and sends nothing.
		feedback.findViewById(R.id.more_suggestion_activity_submit).performClick();
		assertEquals("提交内容为空,请填写内容！", ShadowToast.getTextOfLatestToast());
		((TextView) feedback.findViewById(R.id.more_suggestion_content)).setText("希望增加夜间模式");
		feedback.findViewById(R.id.more_suggestion_activity_submit).performClick();
		waitFor("the answer", () -> "提交成功，感谢您的宝贵意见！".equals(ShadowToast.getTextOfLatestToast()));
		// Takes the last suggestion the server stored, which is the one just submitted.
		Map<String, Object> sent = server.stored("suggestions").get(server.stored("suggestions").size() - 1);
		assertEquals("希望增加夜间模式", sent.get("content"));
		// Idles the looper for two seconds, after which the feedback screen has finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(feedback.isFinishing());

		settings.findViewById(R.id.aboutPconline).performClick();
		MoreAboutActivity about = startNext(settings);
		assertEquals("http://localhost:8780/cms/about-us", shadowOf((WebView) about.findViewById(R.id.more_about_web_view)).getLastLoadedUrl());

		// Fills the HTTP cache with the ad data and puts a file in the offline unzip directory, so
		// the cache clearing has something to remove.
		File cached = HttpUtils.downloadWithCache("http://localhost:8780/ad/cms", 1, 3600, false);
		File offline = new File(Env.offlineUnZip, "1001/meta.json");
		offline.getParentFile().mkdirs();
		offline.createNewFile();
		settings.findViewById(R.id.clean_cache).performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		MoreCacheActivity clean = startNext(settings);
		waitFor("the cache to be cleared", () -> clean.isFinishing());
		assertEquals("清除缓存成功!", ShadowToast.getTextOfLatestToast());
		assertFalse(offline.exists());
		// the ad data is fetched again right after
		waitFor("the ad data", () -> cached.exists());
	}
}

/*
 * Drives the settings tab of the main screen under Robolectric. Each test starts the launcher,
 * switches the tab host to "more" and works the embedded settings list by dispatching touches at
 * row positions. The tests cover signing in through the common account dialog, the offline and
 * push rows, a scrolled list on a short screen, the microblog row, and the result codes of
 * AccoutUtils.login against a local server. The offline and push rows each schedule an alarm, and
 * the test reads that alarm's receiver back from the shadow alarm manager. The inherited helpers
 * startNext and waitFor move the test to the next started activity and poll for asynchronous
 * results.
 */
package cn.com.fentara.android.browser.module.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.com.fentara.android.browser.AppTestCase;
import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.launcher.LauncherActivity;
import cn.com.fentara.android.common.activity.CommonLoginActivity;
import cn.com.fentara.android.common.activity.WeiboLoginActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.oauth.SinaOAuth;
import cn.com.fentara.android.common.utils.AccoutUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import android.app.Instrumentation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MoreSettingActivityTest extends AppTestCase {

	/**
	 * Builds the launcher, takes the activity it starts as the main screen and switches to the
	 * "more" tab. It returns the local activity manager's current child, which is the settings
	 * screen living inside the tab and not a top-level activity.
	 */
	private MoreSettingActivity settingsTab() throws Exception {
		MoreMainActivity main = startNext(Robolectric.buildActivity(LauncherActivity.class).setup().get());
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("more");
		// the next frame lays the tab out
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return (MoreSettingActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	/** a tap on a row of the settings list */
	private static void tapRow(MoreSettingActivity settings, int row) {
		ListView list = (ListView) settings.findViewById(R.id.more_setting_listview);
		// getChildAt counts only visible children, so the adapter position is shifted by the first
		// visible one: row 5 with position 3 at the top is child 2. The 5 pixels put the touch
		// just inside the row's top edge.
		float y = list.getChildAt(row - list.getFirstVisiblePosition()).getTop() + 5;
		// A single ACTION_UP is sent at x = 20. Idling the main looper afterwards runs whatever
		// the touch posted before the caller checks the outcome.
		list.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String row(MoreSettingActivity settings, int row) {
		ListView list = (ListView) settings.findViewById(R.id.more_setting_listview);
		// Asks the adapter for a fresh view of the position instead of reading an on-screen child,
		// so rows scrolled out of sight can be read too.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.more_setting_list_title)).getText().toString();
	}

	/** the receiver of the alarm the screen set (Robolectric keeps alarms per context) */
	private static String alarmedReceiver(Context context) {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Follows the next scheduled alarm to its PendingIntent's saved intent and returns the
		// component class name. With no alarm scheduled, the null alarm makes this throw.
		return shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName();
	}

	@Test
	public void theTabSignsInWithTheCommonAccountAndSetsOfflineAndPush() throws Exception {
		MoreSettingActivity settings = settingsTab();
		// Row 1 is the account row; tapping it starts the common login screen, which shows the
		// sign-in dialog.
		tapRow(settings, 1);
		CommonLoginActivity login = startNext(settings);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) dialog.findViewById(R.id.login_username_edit);
		EditText password = (EditText) dialog.findViewById(R.id.login_password_edit);

		// a wrong password as the first try leaves the dialog up, as an empty try does
		name.setText("reader");
		password.setText("nope");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the refusal", () -> "登录失败，用户名或密码不正确!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dialog.isShowing());

		// Clears the recorded toasts so the empty-password try can be shown to raise none.
		ShadowToast.reset();
		password.setText("");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
		assertNull(ShadowToast.getTextOfLatestToast());

		password.setText("secret1");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the sign-in", () -> "登录成功！".equals(ShadowToast.getTextOfLatestToast()));
		// back on the main screen, the tab resumes
		new Instrumentation().callActivityOnPause(settings.getParent());
		new Instrumentation().callActivityOnResume(settings.getParent());
		assertEquals("已绑定太平洋通行证:阅读者", row(settings, 1));

		// Row 4 asks for the offline mode; the positive button stores "wifi" and schedules the
		// offline alarm.
		tapRow(settings, 4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("wifi", MoreSettingActivity.findNetworkStatus());
		assertEquals("cn.com.fentara.android.browser.module.offline.OfflineAlarmReceiver", alarmedReceiver(settings));

		// Row 7 toggles push each time it is tapped: the first tap stores "yes" and schedules the
		// message alarm, the second stores "no".
		tapRow(settings, 7);
		assertEquals("yes", MoreSettingActivity.getPushStatus());
		assertEquals("cn.com.fentara.android.common.service.MessageAlarmReceiver", alarmedReceiver(settings));
		tapRow(settings, 7);
		assertEquals("no", MoreSettingActivity.getPushStatus());
	}

	/**
	 * The h300dp qualifier gives a screen too short for every row, so the list has to scroll.
	 */
	@Test
	@org.robolectric.annotation.Config(qualifiers = "h300dp")
	public void theManualRowWorksInAListScrolledDownOnASmallScreen() throws Exception {
		MoreSettingActivity settings = settingsTab();
		// Writes Wi-Fi mode straight into the app_info table, so the row's effect can be seen as a
		// change away from it.
		Env.dbHelper.getWritableDatabase().execSQL("update app_info set value='wifi' where name='offline_status'");
		ListView list = (ListView) settings.findViewById(R.id.more_setting_listview);
		// Scrolls so that row 7 is selected; the next assertion checks that the first visible
		// position is no longer 0, which makes tapRow's offset arithmetic matter.
		list.setSelection(7);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(list.getFirstVisiblePosition() > 0);
		// Tapping row 5 with the list scrolled must still reach that row, and it turns the stored
		// "wifi" into "close_offline".
		tapRow(settings, 5);
		assertEquals("close_offline", MoreSettingActivity.findNetworkStatus());
	}

	@Test
	public void theMicroblogRowOpensTheAuthorisationInBindMode() throws Exception {
		MoreSettingActivity settings = settingsTab();
		tapRow(settings, 2);
		// The microblog login screen finishes at once and starts SinaOAuth; the static fromTo left
		// on SinaOAuth tells it to bind instead of signing in.
		WeiboLoginActivity weibo = startNext(settings);
		assertTrue(weibo.isFinishing());
		assertEquals(SinaOAuth.class.getName(), shadowOf(weibo).getNextStartedActivity().getComponent().getClassName());
		assertEquals(SinaOAuth.AUTH_TYPE_BIND, SinaOAuth.fromTo);
	}

	@SuppressWarnings("unchecked")
	private static void setInterface(String key, String url) throws Exception {
		Field values = Config.class.getDeclaredField("values");
		values.setAccessible(true);
		((Map<String, String>) values.get(null)).put(key, url);
	}

	@Test
	public void signInReportsEmptyFieldsServerNetworkAndReplyFailures() throws Exception {
		// Config is initialised for the application before its address map is altered below.
		Config.initWithoutNetwork(RuntimeEnvironment.getApplication());
		// An empty password gives -3. The following steps map the other failures: an unknown path
		// on the server gives -2, a page that is not a login reply gives -5, and port 1, where no
		// server listens, gives -4.
		assertEquals(-3, AccoutUtils.login("reader", ""));
		setInterface("intf-passport-login", "http://localhost:8780/passport/none");
		assertEquals(-2, AccoutUtils.login("reader", "secret1"));
		setInterface("intf-passport-login", "http://localhost:8780/cms/about-us");
		assertEquals(-5, AccoutUtils.login("reader", "secret1"));
		setInterface("intf-passport-login", "http://localhost:1/passport/login");
		assertEquals(-4, AccoutUtils.login("reader", "secret1"));
		// After the failed tries no account is stored.
		assertNull(AccoutUtils.getAccout());
		// Puts the passport address back to the local server's login path.
		setInterface("intf-passport-login", "http://localhost:8780/passport/login");
	}
}

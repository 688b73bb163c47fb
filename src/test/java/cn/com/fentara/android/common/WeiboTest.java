/*
 * Drives binding a microblog account and sharing to it end to end, through Robolectric activities
 * and the local server on port 8780. authorize reads the address the sign-in screen's WebView
 * loaded, posts the sign-in form itself with redirects off, and hands the returned Location to the
 * WebView's client as if the page had navigated there. The first test binds from the settings
 * screen, checks that a wrong password leaves the sign-in screen open, then unbinds through the
 * confirmation dialog. The second test shares a five-byte picture and then text only, and checks
 * the service's refusals for repeated text, a banned word and a token the server never issued.
 * Both tests read and change the stored login of account slot 1 through UserDBHelper.
 */
package cn.com.fentara.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.fentara.android.browser.AppTestCase;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.more.PconlineSetting;
import cn.com.fentara.android.common.activity.WeiboActivity;
import cn.com.fentara.android.common.db.UserDBHelper;
import cn.com.fentara.android.common.oauth.SinaOAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WeiboTest extends AppTestCase {

	/** signs in on the authorisation page as its form does, and hands the page's redirect to the app */
	private static void authorize(SinaOAuth oauth, String password) throws Exception {
		WebView page = (WebView) oauth.findViewById(R.id.oauth_webview);
		String url = shadowOf(page).getLastLoadedUrl();
		assertTrue(url.startsWith("http://localhost:8780/weibo/authorize?redirect_uri="));
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:8780/weibo/authorize").openConnection();
		// With redirects off, the server's 302 stays in this connection, so its Location header
		// can be read rather than followed.
		con.setInstanceFollowRedirects(false);
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(("redirect_uri=fentara%3A%2F%2Foauth&username=weibo-reader&password=" + password).getBytes("UTF-8"));
		}
		String location = con.getHeaderField("Location");
		// A wrong password gets the form page back with no Location, so nothing reaches the app
		// and the sign-in screen stays open.
		if (location != null) {
			assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, location));
		}
	}

	@Test
	public void bindingStoresTheMicroblogTokenAndSigningOutUnbinds() throws Exception {
		PconlineSetting settings = Robolectric.buildActivity(PconlineSetting.class).setup().get();
		settings.findViewById(R.id.bindSina).performClick();
		SinaOAuth oauth = startNext(settings);
		authorize(oauth, "wrong");
		assertFalse(oauth.isFinishing());
		authorize(oauth, "wsecret");
		assertTrue(oauth.isFinishing());
		// Robolectric does not deliver activity results by itself, so the result of the activity
		// that settings started for a result is replayed here as RESULT_OK.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("纷达读者", ((TextView) settings.findViewById(R.id.bindSinaRightText)).getText().toString());

		settings.findViewById(R.id.bindSina).performClick();
		// Confirms the sign-out dialog; idling the main looper lets the work posted on it run, so
		// that its toast exists before it is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("注销成功!", ShadowToast.getTextOfLatestToast());
		assertFalse(UserDBHelper.isWeiboLogin(1));
	}

	private static void send(WeiboActivity share, String text) throws Exception {
		((EditText) share.findViewById(R.id.weibo_share_activity_content)).setText(text);
		// Clearing the last toast lets waitFor notice only the answer to this send.
		ShadowToast.reset();
		share.findViewById(R.id.weibo_share_activity_submit).performClick();
		// The post is answered asynchronously, so the test waits until any toast appears.
		waitFor("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void sharingSignsInFirstThenPostsTextAndPictureAndShowsTheServicesRefusals() throws Exception {
		Activity photo = Robolectric.buildActivity(Activity.class).setup().get();
		File picture = new File(photo.getFilesDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			out.write(new byte[] { 1, 2, 3, 4, 5 });
		}
		SinaOAuth.showWeibo(picture.getAbsolutePath(), "好图分享", photo);
		SinaOAuth oauth = startNext(photo);
		authorize(oauth, "wsecret");
		WeiboActivity share = startNext(oauth);
		assertEquals("还可以输入136字", ((TextView) share.findViewById(R.id.weibo_share_count)).getText().toString());

		send(share, "好图分享 第一张");
		assertEquals("分享成功.", ShadowToast.getTextOfLatestToast());
		assertTrue(share.isFinishing());
		List<Map<String, Object>> posts = server.stored("weibo-posts");
		Map<String, Object> post = posts.get(posts.size() - 1);
		assertEquals("好图分享 第一张", post.get("text"));
		// pic is the byte length of the uploaded picture part, 5 for the file written above.
		assertEquals(5, ((Number) post.get("pic")).intValue());

		// A null path shares text only; the account is already bound, so the share screen opens
		// straight from photo without a sign-in screen.
		SinaOAuth.showWeibo(null, "纯文字", photo);
		WeiboActivity text = startNext(photo);
		// The same text for the same uid as the first post is refused as repeated.
		send(text, "好图分享 第一张");
		assertEquals("发送失败，请不要重复发送！", ShadowToast.getTextOfLatestToast());
		send(text, "含有违禁词的内容");
		assertEquals("发送失败，内容中包含非法词汇！", ShadowToast.getTextOfLatestToast());
		send(text, "纯文字 一条");
		assertEquals("分享成功.", ShadowToast.getTextOfLatestToast());

		String[] token = UserDBHelper.getTokenAndSecret(1);
		// Replaces only the token with one the server never issued and keeps the secret, so the
		// next post is answered as an invalid token.
		UserDBHelper.loginPlat(1, "90001", "纷达读者", "expired", token[1]);
		SinaOAuth.showWeibo(null, "过期", photo);
		WeiboActivity expired = startNext(photo);
		send(expired, "令牌过期后");
		assertEquals("用户名或密码错误，请注销后重新登录！", ShadowToast.getTextOfLatestToast());
		expired.findViewById(R.id.weibo_share_activity_logout).performClick();
		assertFalse(UserDBHelper.isWeiboLogin(1));
	}
}

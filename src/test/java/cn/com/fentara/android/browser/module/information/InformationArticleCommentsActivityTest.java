package cn.com.fentara.android.browser.module.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.common.activity.LoginActivity;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The comment screen of 新款轻薄本评测: its order switch, votes, replies, length limits, forbidden times
 * and sign-in.
 */
public class InformationArticleCommentsActivityTest extends NewsTestCase {

	/** the comments of 新款轻薄本评测, opened from its article's comment button */
	InformationArticleCommentsActivity openComments(InformationBrowserActivity news) throws Exception {
		InformationArticleCommentsActivity comments = startComments(news);
		// The comment settings arrive apart from the list, and a send is refused without them, so
		// both must be there before a test goes on.
		Field setting = InformationArticleCommentsActivity.class.getDeclaredField("commentInfor");
		setting.setAccessible(true);
		waitFor("the comments and their settings", () -> list(comments) != null && setting.get(comments) != null);
		settle();
		return comments;
	}

	/** the comment screen that the comment button of 新款轻薄本评测 starts */
	static InformationArticleCommentsActivity startComments(InformationBrowserActivity news) throws Exception {
		InformationArticleActivity article = openArticle(news, "新款轻薄本评测：续航突破20小时");
		ViewGroup button = (ViewGroup) article.findViewById(R.id.information_article_comments_layout);
		// The button is tapped only once it shows a count, that is, once the article's comment
		// data has arrived.
		waitFor("the comment count", () -> InformationArticleActivityTest.countText(button).length() > 0);
		button.performClick();
		return startNext(article);
	}

	static String list(InformationArticleCommentsActivity comments) {
		WebView web = (WebView) comments.findViewById(R.id.information_article_comments_webview);
		// Null until the screen has put any list into its web view.
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** taps the link of the comment on the floor */
	static void tapComment(InformationArticleCommentsActivity comments, int floor) {
		// The floor is the third number of the link; the other three may be any digits.
		Matcher link = Pattern.compile("href='(pcaction://webview_comment/\\d+_\\d+_" + floor + "_\\d+)'").matcher(list(comments));
		assertTrue(link.find());
		WebView web = (WebView) comments.findViewById(R.id.information_article_comments_webview);
		// The web view renders no page here, so the link is handed to its client as a tap on it
		// would be.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
	}

	@Test
	public void commentsShowNewestFirstAndTheSwitchShowsThemOldestFirst() throws Exception {
		InformationArticleCommentsActivity comments = openComments(openNews());
		// Newest first means the higher floor comes earlier in the page.
		assertTrue(list(comments).indexOf("3楼 程序员") < list(comments).indexOf("1楼 学生党"));
		comments.findViewById(R.id.information_comments_sequence_layout).performClick();
		// The switch changes at once, but the list only reloads later, so the order is waited for.
		assertEquals(View.VISIBLE, comments.findViewById(R.id.information_comment_sequent_positive).getVisibility());
		waitFor("the oldest first", () -> list(comments).indexOf("1楼 学生党") < list(comments).indexOf("3楼 程序员"));
	}

	@Test
	public void aCommentIsSupportedOnlyOnce() throws Exception {
		InformationArticleCommentsActivity comments = openComments(openNews());
		WebView web = (WebView) comments.findViewById(R.id.information_article_comments_webview);
		TextView support = (TextView) comments.findViewById(R.id.information_article_comments_support);
		tapComment(comments, 2);
		assertEquals(View.VISIBLE, comments.findViewById(R.id.information_article_comments_reply_layout).getVisibility());
		// Floor 2 has no votes before the test.
		assertEquals("顶(0)", support.getText().toString());
		support.performClick();
		waitFor("the vote", () -> "投票成功".equals(ShadowToast.getTextOfLatestToast()));
		// A vote reaches the page as a javascript call; its third argument is the floor tapped.
		assertEquals("javascript:addSupport(Number(\"1004\"),Number(\"5004\"),Number(\"2\"),Number(\"1\"))", shadowOf(web).getLastLoadedUrl());

		tapComment(comments, 2);
		support.performClick();
		// A second vote on the same comment is refused with its own toast.
		waitFor("the refused vote", () -> "您已对该评论投过票，不可重复投票!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aReplyIsPostedAnonymouslyAndListedAfter() throws Exception {
		InformationArticleCommentsActivity comments = openComments(openNews());
		tapComment(comments, 1);
		comments.findViewById(R.id.information_article_comments_reply_button).performClick();
		InformationWriteArticleCommentsActivity write = startNext(comments);
		EditText text = (EditText) write.findViewById(R.id.information_write_comments_edittext);
		// The hint names the floor being replied to.
		assertEquals("回复1楼", text.getHint().toString());
		// Without a sign-in the anonymous name is shown.
		assertEquals("纷达网友", ((TextView) write.findViewById(R.id.information_comments_login_username_text)).getText().toString());
		text.setText("同意，续航确实重要。");
		// The text has 10 characters, so 140 − 10 = 130 remain.
		assertEquals("还可以输入130字", ((TextView) write.findViewById(R.id.information_write_comments_dynamic_display_available_num)).getText().toString());
		write.findViewById(R.id.information_send_comments_button).performClick();
		waitFor("the comment sent", () -> write.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());

		// The write screen's result is delivered to the comment screen by hand.
		shadowOf(comments).receiveResult(write.getIntent(), Activity.RESULT_OK, null);
		waitFor("the reply in the list", () -> list(comments).contains("纷达网友</a>") && list(comments).contains("回复1楼<p>同意，续航确实重要。</p>"));
	}

	@Test
	public void theWriteScreenAndTheInputRefuseAnEmptyAnOverlongAndATooShortText() throws Exception {
		InformationArticleCommentsActivity comments = openComments(openNews());
		comments.findViewById(R.id.information_article_comments_reply_button).performClick();
		InformationWriteArticleCommentsActivity write = startNext(comments);
		EditText text = (EditText) write.findViewById(R.id.information_write_comments_edittext);
		View send = write.findViewById(R.id.information_send_comments_button);
		// A text of only spaces counts as empty.
		text.setText("   ");
		send.performClick();
		assertEquals("评论内容不能为空,请填写内容！", ShadowToast.getTextOfLatestToast());
		// 141 characters, one over the limit of 140.
		String overlong = new String(new char[141]).replace('\0', '长');
		text.setText(overlong);
		send.performClick();
		assertEquals("评论内容长度不能超过140！", ShadowToast.getTextOfLatestToast());
		text.setText("好文");
		send.performClick();
		// Two characters pass the local checks; the minimum of 5 comes from the server's answer,
		// so it is waited for.
		waitFor("the server's answer", () -> "您输入的评论内容字数不能少于5！".equals(ShadowToast.getTextOfLatestToast()));
		// A refused text leaves the write screen open.
		assertFalse(write.isFinishing());

		// the comment screen's own input keeps the limit too
		ShadowToast.reset();
		((EditText) comments.findViewById(R.id.information_article_comment_input_edit)).setText(overlong);
		comments.findViewById(R.id.information_article_comment_send).performClick();
		assertEquals("评论内容长度不能超过140！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void atAForbiddenTimeTheArticleAndTheCommentInputRefuseAComment() throws Exception {
		// the comment settings are first read at a forbidden time
		Config.commentInfor = null;
		// The settings' address is swapped, and the finally block puts the old one back so later
		// tests read the usual settings.
		String given = setInterface("intf-comment-setting", "http://localhost:8780/files/news/comment-forbidden.json");
		try {
			InformationBrowserActivity news = openNews();
			InformationArticleActivity bare = openArticle(news, "新款平板上手：屏幕素质出色");
			ViewGroup button = (ViewGroup) bare.findViewById(R.id.information_article_comments_layout);
			// This article has no comments yet.
			waitFor("the comment count", () -> "0".equals(InformationArticleActivityTest.countText(button)));
			button.performClick();
			waitFor("the refusal", () -> "抱歉，该时间段不能发表评论！".equals(ShadowToast.getTextOfLatestToast()));
			// The refusal starts no screen.
			assertNull(shadowOf(bare).getNextStartedActivity());

			backFrom(bare);
			InformationArticleCommentsActivity comments = openComments(news);
			ShadowToast.reset();
			((EditText) comments.findViewById(R.id.information_article_comment_input_edit)).setText("这个时段也想说几句。");
			comments.findViewById(R.id.information_article_comment_send).performClick();
			// Checked at once: the refusal needs no answer from the server.
			assertEquals("抱歉，该时间段不能发表评论！", ShadowToast.getTextOfLatestToast());
		} finally {
			setInterface("intf-comment-setting", given);
		}
	}

	@Test
	public void withoutCommentSettingsTheCommentInputRefusesAComment() throws Exception {
		// The settings are kept in Config across screens; clearing them makes this screen read
		// them again.
		Config.commentInfor = null;
		String given = setInterface("intf-comment-setting", "http://localhost:8780/files/news/no-setting.json");
		try {
			InformationArticleCommentsActivity comments = startComments(openNews());
			// The screen's updateThread is joined so the send comes after the failed read of the
			// settings.
			Field settings = InformationArticleCommentsActivity.class.getDeclaredField("updateThread");
			settings.setAccessible(true);
			((Thread) settings.get(comments)).join();
			((EditText) comments.findViewById(R.id.information_article_comment_input_edit)).setText("设置没有读到。");
			comments.findViewById(R.id.information_article_comment_send).performClick();
			// Missing settings give the same refusal as a forbidden time.
			assertEquals("抱歉，该时间段不能发表评论！", ShadowToast.getTextOfLatestToast());
		} finally {
			setInterface("intf-comment-setting", given);
		}
	}

	/** points the app's interface at another address; returns the address it had */
	@SuppressWarnings("unchecked")
	static String setInterface(String key, String url) throws Exception {
		// Config.values is static, so a change lasts for every later test until it is put back.
		Field values = Config.class.getDeclaredField("values");
		values.setAccessible(true);
		// Map.put returns the address the key had before, which the caller restores in a finally.
		return ((Map<String, String>) values.get(null)).put(key, url);
	}

	@Test
	public void aReaderSignsInToCommentUnderTheirName() throws Exception {
		InformationArticleCommentsActivity comments = openComments(openNews());
		comments.findViewById(R.id.information_comments_login_layout).performClick();
		LoginActivity login = startNext(comments);
		((EditText) login.findViewById(R.id.common_login_username)).setText("reader");
		((EditText) login.findViewById(R.id.common_login_password)).setText("wrong");
		login.findViewById(R.id.common_login_button).performClick();
		waitFor("the refusal", () -> "登录失败，用户名或密码不正确!".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong password keeps the sign-in screen open.
		assertFalse(login.isFinishing());
		// Resumed before any sign-in, the comment screen still shows its not-signed-in state.
		new Instrumentation().callActivityOnResume(comments);
		assertEquals(View.VISIBLE, comments.findViewById(R.id.information_comment_sequent_nologin).getVisibility());
		((EditText) login.findViewById(R.id.common_login_password)).setText("secret1");
		login.findViewById(R.id.common_login_button).performClick();
		waitFor("the sign-in", () -> login.isFinishing());
		// A sign-in finishes with result code 1, not RESULT_OK (which is −1).
		assertEquals(1, shadowOf(login).getResultCode());

		// The code is handed to the comment screen by hand, as with the write screen.
		shadowOf(comments).receiveResult(login.getIntent(), 1, null);
		// The screen shows the account's display name, not the name typed in.
		assertEquals("阅读者", ((TextView) comments.findViewById(R.id.information_username)).getText().toString());
		((EditText) comments.findViewById(R.id.information_article_comment_input_edit)).setText("登录后发表的评论。");
		comments.findViewById(R.id.information_article_comment_send).performClick();
		waitFor("the signed-in comment in the list", () -> list(comments).contains("阅读者</a>") && list(comments).contains("登录后发表的评论。"));
	}
}

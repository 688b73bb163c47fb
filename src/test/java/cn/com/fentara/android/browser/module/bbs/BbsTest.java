/*
 * Drives the forum screens against the server the base class starts. The tests cover paging and
 * digest switching in a topic list, opening, sharing and favouriting a topic, search, posting and
 * replying after sign-in, and the forum tree. Each test builds activities through Robolectric and
 * uses waitFor to idle the main looper until the fetched data shows, since the screens load on
 * other threads. Two tests hold the server object's monitor to delay its answer, which pins down
 * when the list may change.
 */
package cn.com.fentara.android.browser.module.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fentara.android.browser.AppTestCase;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.AccoutUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class BbsTest extends AppTestCase {

	/**
	 * Opens a forum by its String id extra and returns once the loading spinner is no longer
	 * VISIBLE, which is how these tests tell that a page has arrived.
	 */
	private BbsTopicListActivity openForum(String id) throws Exception {
		BbsTopicListActivity list = Robolectric.buildActivity(BbsTopicListActivity.class, new Intent().putExtra("id", id)).setup().get();
		waitFor("the topic list", () -> list.findViewById(R.id.bbs_topic_list_loadprogress).getVisibility() != View.VISIBLE);
		return list;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(android.app.Activity a, int id) {
		a.findViewById(id).performClick();
	}

	@Test
	public void topicListPagesSwitchesToDigestAndFavouritesTheForum() throws Exception {
		// Forum 101 yields 20 topics on page one and 3 on page two, hence "1/2" and later "2/2".
		BbsTopicListActivity list = openForum("101");
		ListView topics = (ListView) list.findViewById(R.id.bbs_topic_list);
		assertEquals("轿车论坛", text(list, R.id.bbs_topic_list_title));
		assertEquals("1/2", text(list, R.id.bbs_topic_list_pagenumber));
		assertEquals(20, topics.getAdapter().getCount());

		// a digest topic's title carries its mark
		TextView first = (TextView) topics.getAdapter().getView(0, null, topics).findViewById(R.id.bbs_topic_title);
		// The mark is an ImageSpan inside the title text, so exactly one span is found.
		assertEquals(1, ((Spanned) first.getText()).getSpans(0, first.length(), ImageSpan.class).length);

		click(list, R.id.bbs_topic_page_next);
		waitFor("page 2", () -> topics.getAdapter().getCount() == 3);
		assertEquals("2/2", text(list, R.id.bbs_topic_list_pagenumber));
		// Pressing next on the last page starts no load: the number stays 2/2 and the spinner
		// stays INVISIBLE.
		click(list, R.id.bbs_topic_page_next);
		assertEquals("2/2", text(list, R.id.bbs_topic_list_pagenumber));
		assertEquals(View.INVISIBLE, list.findViewById(R.id.bbs_topic_list_loadprogress).getVisibility());

		// the digest list starts again at its first page
		click(list, R.id.bbs_topic_look_jinghua);
		// The digest list has 5 topics, which fit on one page.
		waitFor("the digest topics", () -> "1/1".equals(text(list, R.id.bbs_topic_list_pagenumber)));
		assertEquals(5, topics.getAdapter().getCount());

		// Each tap toggles the forum's row in bbs_favorite_data, which favouriteForums checks
		// directly in the database.
		click(list, R.id.bbs_favorite);
		assertEquals(1, favouriteForums(101));
		click(list, R.id.bbs_favorite);
		assertEquals(0, favouriteForums(101));
	}

	@Test
	public void nextPressedBeforeTheFirstPageArrivesKeepsThatPage() throws Exception {
		// The activity is built but not set up yet, so its first load starts inside the
		// synchronized block below.
		ActivityController<BbsTopicListActivity> list = Robolectric.buildActivity(BbsTopicListActivity.class, new Intent().putExtra("id", "101"));
		// the stand-in lists a forum's topics under its lock: holding it holds back the first page
		synchronized (server) {
			list.setup();
			// Next is pressed while the first page is still held back; the checks below show the
			// press leaves the list on page 1.
			click(list.get(), R.id.bbs_topic_page_next);
		}
		// Once the monitor is released, the first page arrives as page 1 of 2 with 20 rows.
		waitFor("the first page", () -> "1/2".equals(text(list.get(), R.id.bbs_topic_list_pagenumber)));
		assertEquals(20, ((ListView) list.get().findViewById(R.id.bbs_topic_list)).getAdapter().getCount());
	}

	@Test
	public void theListKeepsItsPageAndCountUntilTheNextPageIsHandedToIt() throws Exception {
		BbsTopicListActivity list = openForum("101");
		ListView topics = (ListView) list.findViewById(R.id.bbs_topic_list);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// While the monitor is held, page 2 cannot be answered, so the click and one idle only
		// start the load.
		synchronized (server) {
			click(list, R.id.bbs_topic_page_next);
			main.idle();
		}
		// Waits up to 10 seconds (200 × 50 ms) for the loader thread to post its message, which
		// leaves the main looper no longer idle.
		for (int i = 0; i < 200 && main.isIdle(); i++) {
			Thread.sleep(50);
		}
		// page 2 is parsed on the loader thread: the list's count changes only when its message runs
		assertEquals(20, topics.getAdapter().getCount());
		// Running that posted message is what swaps in the 3 topics of page 2.
		main.idle();
		assertEquals(3, topics.getAdapter().getCount());
	}

	/**
	 * Counts the rows for a forum id in bbs_favorite_data and closes the cursor before returning.
	 */
	private static int favouriteForums(long id) {
		Cursor cursor = Env.dbHelper.getWritableDatabase().rawQuery("select * from bbs_favorite_data where forum_id=?",
				new String[] { String.valueOf(id) });
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void aTopicOpensPagesThroughAndIsFavouritedForTheFavouritesScreen() throws Exception {
		BbsTopicListActivity list = openForum("101");
		// Position 7 is the eighth topic, 保险续保经验（8）, which the checks below show has id 5008 and
		// two pages.
		shadowOf((ListView) list.findViewById(R.id.bbs_topic_list)).performItemClick(7);
		BbsTopicBrowserActivity topic = startNext(list);
		waitFor("the topic page", () -> "1/2".equals(text(topic, R.id.bbs_topic_browser_page_num)));
		WebView page = (WebView) topic.findViewById(R.id.bbs_topic_browser_webview);
		// The topic is rendered as HTML passed to loadDataWithBaseURL, and the shadow keeps the
		// last data passed.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("保险续保经验（8）"));

		click(topic, R.id.bbs_topic_browser_pagedown_img);
		waitFor("page 2", () -> "2/2".equals(text(topic, R.id.bbs_topic_browser_page_num)));
		// The sixth floor's label only shows after paging down.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("6楼"));

		click(topic, R.id.bbs_topic_share);
		// Sharing starts an activity whose weiboContent extra joins the title in 《》, the topic URL
		// and the app's topic tag.
		Intent share = shadowOf(topic).getNextStartedActivity();
		assertEquals("《保险续保经验（8）》http://localhost:8780/bbs/topic/5008 #纷达浏览器#", share.getStringExtra("weiboContent"));

		// Favouriting writes a user_favorites_data row with type 1 and the topic id as org_id,
		// storing the URL and title that the last step reopens with.
		click(topic, R.id.bbs_favorite);
		Cursor cursor = Env.dbHelper.getWritableDatabase().rawQuery("select url,title from user_favorites_data where type=1 and org_id=?",
				new String[] { "5008" });
		assertTrue(cursor.moveToFirst());
		assertEquals("http://localhost:8780/bbs/topic/5008", cursor.getString(0));
		assertEquals("保险续保经验（8）", cursor.getString(1));
		cursor.close();

		// reopened from the favourites screen with its url and title
		BbsTopicBrowserActivity again = Robolectric.buildActivity(BbsTopicBrowserActivity.class,
				new Intent().putExtra("url", (CharSequence) "http://localhost:8780/bbs/topic/5008").putExtra("title", (CharSequence) "保险续保经验（8）"))
				.setup().get();
		// A topic opened with only a url and a title still loads as page 1 of 2.
		waitFor("the favourite topic", () -> "1/2".equals(text(again, R.id.bbs_topic_browser_page_num)));
	}

	@Test
	public void searchRefusesAnEmptyKeywordAndOpensAFoundTopic() throws Exception {
		// Here the forum id is a long extra, while openForum passes it as a String.
		BbsSearchTopicActivity search = Robolectric.buildActivity(BbsSearchTopicActivity.class, new Intent().putExtra("id", 101L)).setup().get();
		click(search, R.id.bbs_search_search_button);
		// An empty keyword is refused with a toast before any request is made.
		assertEquals("请输入搜索关键字!", ShadowToast.getTextOfLatestToast());

		((EditText) search.findViewById(R.id.bbs_search_keyword_field)).setText("保养");
		click(search, R.id.bbs_search_search_button);
		ListView results = (ListView) search.findViewById(R.id.bbs_category_search_result_listview);
		// The keyword finds 2 topics; position 1 is 冬季保养心得（14）.
		waitFor("the results", () -> results.getAdapter().getCount() == 2);
		shadowOf(results).performItemClick(1);
		BbsTopicBrowserActivity topic = startNext(search);
		waitFor("the topic", () -> topic.findViewById(R.id.bbs_topic_browser_loadprogress).getVisibility() != View.VISIBLE);
		assertTrue(shadowOf((WebView) topic.findViewById(R.id.bbs_topic_browser_webview)).getLastLoadDataWithBaseURL().data.contains("冬季保养心得（14）"));
	}

	@Test
	public void postingNeedsSignInAndTheNewTopicAndReplyShowAfter() throws Exception {
		// Forum 102 is used for posting, and it lists 5 topics once the new one is added.
		BbsTopicListActivity list = openForum("102");
		click(list, R.id.bbs_topic_send_topic);
		BbsTopicNewActivity post = startNext(list);
		// While no one is signed in, the post screen shows its sign-in layout.
		assertEquals(View.VISIBLE, post.findViewById(R.id.bbs_topic_new_login_layout).getVisibility());
		click(post, R.id.bbs_topic_new_login_button);
		// The sign-in button starts CommonLoginActivity; the test does not follow it and signs in
		// through AccoutUtils instead.
		assertEquals("cn.com.fentara.android.common.activity.CommonLoginActivity",
				shadowOf(post).getNextStartedActivity().getComponent().getClassName());
		((EditText) post.findViewById(R.id.bbs_topic_new_title)).setText("未登录");
		((EditText) post.findViewById(R.id.bbs_topic_new_content_edittext)).setText("未登录的帖子");
		// Sending while signed out is refused even with both title and content filled in.
		click(post, R.id.bbs_send_topic_button);
		assertEquals("请先登录!", ShadowToast.getTextOfLatestToast());

		// Login stores the account in passport_data. A newly built post screen then shows the
		// signed-in nickname, so the old screen is replaced rather than reused.
		assertEquals(1, AccoutUtils.login("reader", "secret1"));
		BbsTopicNewActivity signedIn = Robolectric.buildActivity(BbsTopicNewActivity.class, post.getIntent()).setup().get();
		assertEquals("阅读者", text(signedIn, R.id.bbs_topic_new_username_text));
		((EditText) signedIn.findViewById(R.id.bbs_topic_new_content_edittext)).setText("有人试过四驱吗");
		click(signedIn, R.id.bbs_send_topic_button);
		// Content without a title is refused.
		assertEquals("标题和内容不能为空!", ShadowToast.getTextOfLatestToast());

		((EditText) signedIn.findViewById(R.id.bbs_topic_new_title)).setText("四驱求助");
		click(signedIn, R.id.bbs_send_topic_button);
		// The post screen finishes itself once the post has gone through.
		waitFor("the post", () -> signedIn.isFinishing());

		BbsTopicListActivity again = openForum("102");
		ListView topics = (ListView) again.findViewById(R.id.bbs_topic_list);
		// The new topic raises the count to 5 and is listed first.
		assertEquals(5, topics.getAdapter().getCount());
		assertTrue(((TextView) topics.getAdapter().getView(0, null, topics).findViewById(R.id.bbs_topic_title)).getText().toString().contains("四驱求助"));

		shadowOf(topics).performItemClick(0);
		BbsTopicBrowserActivity topic = startNext(again);
		click(topic, R.id.bbs_topic_browser_reply_button);
		BbsTopicNewActivity reply = startNext(topic);
		// On a reply screen the title field is not shown.
		assertFalse(reply.findViewById(R.id.bbs_topic_new_title).isShown());
		((EditText) reply.findViewById(R.id.bbs_topic_new_content_edittext)).setText("试过，很稳");
		click(reply, R.id.bbs_send_topic_button);
		waitFor("the reply", () -> reply.isFinishing());
		BbsTopicBrowserActivity reread = Robolectric.buildActivity(BbsTopicBrowserActivity.class, topic.getIntent()).setup().get();
		waitFor("the topic", () -> reread.findViewById(R.id.bbs_topic_browser_loadprogress).getVisibility() != View.VISIBLE);
		// After a fresh load, the reply appears in the topic as the user name followed by its
		// text.
		assertTrue(shadowOf((WebView) reread.findViewById(R.id.bbs_topic_browser_webview)).getLastLoadDataWithBaseURL().data.contains("reader: 试过，很稳"));
	}

	@Test
	public void theLauncherPreloadsTheForumTree() throws Exception {
		// getInstance is called with a null context, and the root forum tree must include SUV论坛.
		String tree = BbsApiService.getInstance(null).getRootForum();
		assertNotNull(tree);
		assertTrue(tree.contains("SUV论坛"));
	}
}

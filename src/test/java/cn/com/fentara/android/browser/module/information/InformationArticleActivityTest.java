/*
 * Exercises the article reader on a simulated device. Articles are opened from the news list, the
 * more list or the favourites. Each test then drives the page buttons, the menu, the web view
 * client or the JavaScript bridge. It checks visible state, started intents, the favourites table
 * or the test server's counters. Counters are read before each action, so only the increase is
 * asserted. Where page script would answer, the test takes the answer from the page HTML and calls
 * the bridge's jsReturn itself. Static helpers build two-finger touch events and read the comment
 * button's texts.
 */
package cn.com.fentara.android.browser.module.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.ArticleModel;
import cn.com.fentara.android.browser.module.more.MoreFavoriteActivity;
import cn.com.fentara.android.browser.module.offline.OfflineService;
import cn.com.fentara.android.browser.utils.AdUtils;
import cn.com.fentara.android.common.activity.WeiboActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.db.UserDBHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class InformationArticleActivityTest extends NewsTestCase {

	@Test
	public void anArticleTurnsItsPagesForwardAndBackAndCountsEachRead() throws Exception {
		InformationBrowserActivity news = openNews();
		// Baseline for the read counter, so the final wait only counts reads caused by this test.
		int reads = server.counter("11");
		InformationArticleActivity article = openArticle(news, "新款轻薄本评测：续航突破20小时");
		assertTrue(page(article).contains("第一页：外观与屏幕。"));
		assertEquals("1/2", pageNum(article));
		// Page-up on the first page leaves the page at 1/2.
		article.findViewById(R.id.information_article_pageup_img).performClick();
		assertEquals("1/2", pageNum(article));

		article.findViewById(R.id.information_article_pagedown_img).performClick();
		assertEquals("2/2", pageNum(article));
		assertTrue(page(article).contains("第二页：性能与续航。"));
		// Page-down on the last page leaves the page at 2/2.
		article.findViewById(R.id.information_article_pagedown_img).performClick();
		assertEquals("2/2", pageNum(article));
		article.findViewById(R.id.information_article_pageup_img).performClick();
		assertEquals("1/2", pageNum(article));
		assertTrue(page(article).contains("第一页：外观与屏幕。"));
		// Three reads are expected: the first page on opening, page two, and page one again. The
		// presses that did not turn a page add none.
		waitFor("three page reads counted", () -> server.counter("11") == reads + 3);
	}

	@Test
	public void aDownloadedArticleOpensFromItsOfflineCopy() throws Throwable {
		InformationBrowserActivity news = openNews();
		// The offline download is started with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		InformationBrowserActivityTest.showMenu(news).getContentView().findViewById(R.id.information_menu_child_offine_download).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// Robolectric only records started services, so the test takes the recorded intent and
		// runs OfflineService itself.
		Intent download = shadowOf(news.getApplication()).getNextStartedService();
		Robolectric.buildService(OfflineService.class, download).create().startCommand(0, 1);
		SharedPreferences offline = news.getSharedPreferences("offline", 0);
		// The download is complete once the offline preferences hold finish = true.
		waitFor("the offline download", () -> offline.getBoolean("finish", false));

		// the news list reloads its first channel once after the download
		naviView(news, "新闻").performClick();
		backFrom(null);
		// The first load after the download clears the finish flag again, so the second tap on 新闻
		// shows that channel's own first article.
		assertEquals("新款轻薄本评测：续航突破20小时", titlesWhenLoaded(news).get(1));
		assertFalse(offline.getBoolean("finish", false));
		naviView(news, "新闻").performClick();
		backFrom(null);
		assertEquals("新款折叠屏手机发布", titlesWhenLoaded(news).get(0));

		naviView(news, "头条").performClick();
		titlesWhenLoaded(news);
		InformationArticleActivity article = openArticle(news, "新款轻薄本评测：续航突破20小时");
		WebView web = (WebView) article.findViewById(R.id.information_article_webview);
		// The saved copy is loaded with a base URL in a folder under Env.offlineUnZip, so relative
		// paths in the page resolve to saved files.
		assertEquals("file://" + Env.offlineUnZip + "/1004/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		// Image sources are rewritten to relative cached files.
		assertTrue(page(article).contains("src='./localhost:8780/files/news/thumb2.png.cache'"));
		article.findViewById(R.id.information_article_pagedown_img).performClick();
		assertTrue(page(article).contains("第二页：性能与续航。"));
		backFrom(article);

		// the focus items are saved too
		((Gallery) news.findViewById(R.id.show_picture)).performItemClick(null, 0, 0);
		InformationArticleActivity focus = startNext(news);
		WebView focusWeb = (WebView) focus.findViewById(R.id.information_article_webview);
		waitFor("the focus article", () -> shadowOf(focusWeb).getLastLoadDataWithBaseURL() != null);
		assertEquals("file://" + Env.offlineUnZip + "/1001/", shadowOf(focusWeb).getLastLoadDataWithBaseURL().baseUrl);
		backFrom(focus);

		// with no network, a channel never opened online lists its saved articles
		offline(() -> {
			naviView(news, "评测").performClick();
			waitFor("the saved list", () -> titles((ListView) news.findViewById(R.id.information_infor_list)).contains("旗舰显卡性能评测"));
		});
	}

	@Test
	public void theShareButtonOpensTheShareScreenWithTheArticlesFirstPicture() throws Exception {
		// A platform login is stored before the share button is pressed.
		UserDBHelper.loginPlat(1, "7001", "纷达读者", "token", "secret");
		InformationBrowserActivity news = openNews();
		InformationArticleActivity article = openArticle(news, "新款轻薄本评测：续航突破20小时");
		WebView web = (WebView) article.findViewById(R.id.information_article_webview);
		article.findViewById(R.id.infomation_acticle_bottom_share).performClick();
		// Sharing asks the page for its first picture by loading a javascript: URL; the answer
		// comes back through the webview bridge tagged 'token'.
		assertEquals("javascript:window.webview.jsReturn('token', firstPic())", shadowOf(web).getLastLoadedUrl());
		// the page's firstPic() answers, as the web view runs it
		Matcher firstPic = Pattern.compile("function firstPic\\(\\) \\{ return '([^']*)'").matcher(page(article));
		assertTrue(firstPic.find());
		((InformationArticleActivity.WebViewJavaScriptSInterface) shadowOf(web).getJavascriptInterface("webview")).jsReturn("token", firstPic.group(1));
		Intent share = shadowOf(article).getNextStartedActivity();
		assertEquals(WeiboActivity.class.getName(), share.getComponent().getClassName());
		// The picture answered by the page becomes the share screen's file path, and the content
		// starts with the article title in 《》.
		assertEquals("http://localhost:8780/files/news/thumb2.png", share.getStringExtra("weiboFilePath"));
		assertTrue(share.getStringExtra("weiboContent").startsWith("《新款轻薄本评测：续航突破20小时》"));
	}

	/**
	 * Waits until the news list reports loaded, then returns its titles.
	 */
	List<String> titlesWhenLoaded(InformationBrowserActivity news) throws Exception {
		ListView list = (ListView) news.findViewById(R.id.information_infor_list);
		waitFor("the list", () -> loaded(list));
		return titles(list);
	}

	@Test
	public void theStarAddsTheArticleToTheFavouritesAndASecondTapRemovesIt() throws Exception {
		InformationBrowserActivity news = openNews();
		InformationArticleActivity article = openArticle(news, "新款轻薄本评测：续航突破20小时");
		ImageView star = (ImageView) article.findViewById(R.id.information_article_favorite_image);
		star.performClick();
		assertEquals("文章已添加到收藏夹！", ShadowToast.getTextOfLatestToast());
		// The star's new image is checked by the resource it was created from.
		assertEquals(R.drawable.app_favorite_selected_button, shadowOf(star.getDrawable()).getCreatedFromResId());
		backFrom(article);
		InformationBrowserActivityTest.showMenu(news).getContentView().findViewById(R.id.information_menu_child_favorite).performClick();
		MoreFavoriteActivity favourites = startNext(news);
		ListView list = (ListView) favourites.findViewById(R.id.more_favorite_activity_list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("新款轻薄本评测：续航突破20小时", ((TextView) row.findViewById(R.id.more_favorite_activity_item_title)).getText().toString());
		list.performItemClick(row, 0, 0);
		InformationArticleActivity again = startNext(favourites);
		// An article opened from the favourites loads asynchronously, so the test waits for both
		// the page and its page number.
		waitFor("the favourite's page", () -> page(again) != null && pageNum(again).length() > 0);

		again.findViewById(R.id.information_article_favorite_image).performClick();
		assertEquals("文章已从收藏夹删除！", ShadowToast.getTextOfLatestToast());
		Cursor rows = Env.dbHelper.getReadableDatabase().rawQuery("select * from user_favorites_data", null);
		// The second tap deletes the favourite's row from the table rather than leaving it there.
		assertEquals(0, rows.getCount());
		rows.close();
	}

	@Test
	public void theCommentCountShowsOnceOnTheButtonWhichOpensTheComments() throws Exception {
		InformationBrowserActivity news = openNews();
		InformationArticleActivity article = openArticle(news, "手机影像大比拼：夜景谁更强");
		ViewGroup button = (ViewGroup) article.findViewById(R.id.information_article_comments_layout);
		waitFor("the comment count", () -> "2".equals(countText(button)));
		// another reader comments meanwhile; the count is read again when the article shows again
		Map<String, Object> other = new HashMap<String, Object>(Map.of("topicId", "1005", "id", "6999",
				"username", "路人", "content", "写得不错，学习了。", "support", 0));
		server.stored("comments").add(other);
		try {
			// Resuming the same activity through Instrumentation triggers the count request again
			// without leaving the screen.
			new Instrumentation().callActivityOnResume(article);
			waitFor("the new comment count", () -> countText(button).contains("3"));
			// countText joins every text child, so an exact "3" after waiting for one means the
			// count appears in a single view.
			assertEquals("3", countText(button));
		} finally {
			server.stored("comments").remove(other);
		}

		button.performClick();
		Intent comments = shadowOf(article).getNextStartedActivity();
		assertEquals(InformationArticleCommentsActivity.class.getName(), comments.getComponent().getClassName());
		ArticleModel model = (ArticleModel) comments.getSerializableExtra("articleModel");
		// The comments screen receives the article as a serialized ArticleModel with its id, title
		// and topic URL.
		assertEquals("1005", model.getId());
		assertEquals("手机影像大比拼：夜景谁更强", model.getTitle());
		assertEquals("http://localhost:8780/mrobot/article/1005", model.getTopicUrl());
	}

	/** the texts of the comment button's count views */
	static String countText(ViewGroup button) {
		// Only direct TextView children are read, in child order. A button with none gives "".
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < button.getChildCount(); i++) {
			if (button.getChildAt(i) instanceof TextView) {
				text.append(((TextView) button.getChildAt(i)).getText());
			}
		}
		return text.toString();
	}

	@Test
	public void theTitleAdAndTheTimedCornerAdShowAndTheirViewsAreCounted() throws Exception {
		// the corner ad shows at most once a minute in a process; this test stands for a new process
		Field shown = InformationArticleActivity.class.getDeclaredField("AD_SHOW_TIME");
		shown.setAccessible(true);
		((Map<?, ?>) shown.get(null)).clear();
		InformationBrowserActivity news = openNews();
		int titleAds = server.counter("ad102-view");
		int cornerAds = server.counter("ad103-view");
		naviView(news, "新闻").performClick();
		InformationArticleActivity first = openArticle(news, "新款折叠屏手机发布");
		// Opening an article first fills the ad cache. The test waits for the cached corner ad
		// before opening the article that shows it.
		waitFor("the cached ads", () -> AdUtils.getCachedAdInfo("1", "103") != null);
		backFrom(first);
		naviView(news, "头条").performClick();

		InformationArticleActivity article = openArticle(news, "新款轻薄本评测：续航突破20小时");
		// The title ad is written into the page HTML as a centred link.
		assertTrue(page(article).contains("<center><a href='http://localhost:8780/files/ad-title.html'>纷达车市 年终特惠</a></center>"));
		ViewGroup advert = (ViewGroup) article.findViewById(R.id.information_article_advert);
		waitFor("the corner ad", () -> {
			// Each poll advances the main looper by 500 ms so the delayed corner ad can appear.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return advert.getVisibility() == View.VISIBLE;
		});
		assertTrue(advert.getChildAt(0) instanceof ImageView);
		// Eight more seconds on the looper pass the ad's display time, after which it is hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals(View.GONE, advert.getVisibility());
		// Title-ad views only need to increase, while the corner ad must be counted exactly once.
		waitFor("the counted ad views", () -> server.counter("ad102-view") > titleAds && server.counter("ad103-view") == cornerAds + 1);

		// the title ad is for every channel, the corner ad only for 头条's
		backFrom(article);
		naviView(news, "新闻").performClick();
		InformationArticleActivity other = openArticle(news, "新款折叠屏手机发布");
		assertTrue(page(other).contains("纷达车市 年终特惠"));
		// Both real time and looper time pass, so a corner ad would have had its chance to appear
		// in 新闻's article.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.GONE, other.findViewById(R.id.information_article_advert).getVisibility());
	}

	@Test
	public void aLinkToAnInAppScreenOpensItOtherLinksOpenAsTheCodeSaysAndAPinchSizesTheText() throws Exception {
		InformationBrowserActivity news = openNews();
		InformationArticleActivity article = openArticle(news, "新款轻薄本评测：续航突破20小时");
		WebView web = (WebView) article.findViewById(R.id.information_article_webview);
		List<String> links = new ArrayList<String>();
		// Collects every single-quoted href in page order.
		Matcher href = Pattern.compile("href='([^']+)'").matcher(page(article));
		while (href.find()) {
			links.add(href.group(1));
		}
		// the title ad's link comes first once the ads are cached
		links.remove("http://localhost:8780/files/ad-title.html");
		// Expected links in order: an in-app scheme, an inner link flagged brower=inner, a plain
		// page, and two pcaction commands (full screen and turning to page 2).
		assertEquals("[fentara://article/1001, http://localhost:8780/mrobot/article/1002?brower=inner, http://localhost:8780/cms/about-us,"
				+ " pcaction:webview_fullscreen/, pcaction:webview_pageTo/2]", links.toString());

		// The in-app link is consumed and opens another InformationArticleActivity with the
		// article id as the id extra.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.get(0)));
		Intent inApp = shadowOf(article).getNextStartedActivity();
		assertEquals(InformationArticleActivity.class.getName(), inApp.getComponent().getClassName());
		assertEquals("1001", inApp.getStringExtra("id"));

		// an inner link loads in the same view
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.get(1)));
		// The inner link loads in the same web view and starts no activity.
		assertEquals(links.get(1), shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(article).getNextStartedActivity());
		// a device that cannot take the page's bridge back opens it outside
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is set through reflection and restored in finally, so later tests see the real
		// value.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.GINGERBREAD_MR1);
		try {
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.get(1)));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		// At that SDK level, the inner link is handed to a started activity as its data instead.
		assertEquals(links.get(1), shadowOf(article).getNextStartedActivity().getDataString());

		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.get(2)));
		Intent outside = shadowOf(article).getNextStartedActivity();
		// A plain link opens an ACTION_VIEW intent for the same URL.
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(links.get(2), outside.getDataString());

		// the full-screen link hides the bars, and brings them back
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.get(3)));
		// The first full-screen command hides the top and bottom bars, and the second shows them
		// again.
		assertEquals(View.GONE, article.findViewById(R.id.information_article_top).getVisibility());
		assertEquals(View.GONE, article.findViewById(R.id.information_article_bottom).getVisibility());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.get(3)));
		assertEquals(View.VISIBLE, article.findViewById(R.id.information_article_top).getVisibility());
		assertEquals(View.VISIBLE, article.findViewById(R.id.information_article_bottom).getVisibility());

		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.get(4)));
		// pageTo/2 jumps straight to the second page.
		assertEquals("2/2", pageNum(article));
		assertTrue(page(article).contains("第二页：性能与续航。"));

		// fingers closing run the page's zoomOutFontSize(), fingers opening its zoomInFontSize(); the answer names the size
		assertTrue(page(article).contains("function zoomOutFontSize()") && page(article).contains("function zoomInFontSize()"));
		// Fingers going from 300 to 100 apart count as closing, which asks the page for
		// zoomOutFontSize().
		pinch(web, 300, 100);
		assertEquals("javascript:window.webview.jsReturn('out',zoomOutFontSize())", shadowOf(web).getLastLoadedUrl());
		InformationArticleActivity.WebViewJavaScriptSInterface script = (InformationArticleActivity.WebViewJavaScriptSInterface) shadowOf(web).getJavascriptInterface("webview");
		script.jsReturn("out", "16");
		// The answer 16 is named 小号字体 and 18 is named 中号字体, as the toasts show.
		assertEquals("小号字体", ShadowToast.getTextOfLatestToast());
		pinch(web, 100, 300);
		assertEquals("javascript:window.webview.jsReturn('in',zoomInFontSize())", shadowOf(web).getLastLoadedUrl());
		script.jsReturn("in", "18");
		assertEquals("中号字体", ShadowToast.getTextOfLatestToast());
	}

	/** two fingers on the view, first the given distance apart, then lifted the other distance apart */
	static void pinch(View view, int from, int to) {
		// Both events share one timestamp and only the second finger goes down and up. No
		// ACTION_DOWN or ACTION_UP is sent for the first finger.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_2_DOWN, from));
		view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP, to));
	}

	static MotionEvent twoFingers(long time, int action, int apart) {
		// Builds a two-pointer event. Fingers 0 and 1 sit on y = 200 at x = 50 and 50 + apart, so
		// apart = 300 puts them at 50 and 350. The other obtain arguments are zero meta and button
		// state, precision 1, device 0, no edge flags, a touchscreen source and no flags.
		MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			fingers[i] = new MotionEvent.PointerProperties();
			fingers[i].id = i;
			fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = 50 + i * apart;
			at[i].y = 200;
		}
		return MotionEvent.obtain(time, time, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void anUltrabookArticleTurnsToItsSecondPage() throws Exception {
		InformationBrowserActivity news = openNews();
		naviView(news, "更多").performClick();
		// 超极本 sits in the more list, so it opens InformationMoreItemActivity rather than switching
		// the title bar.
		tap((ListView) news.findViewById(R.id.information_more_list), "超极本");
		InformationMoreItemActivity channel = startNext(news);
		ListView list = (ListView) channel.findViewById(R.id.information_more_listview);
		// Waits for the list to show exactly one row with a non-empty title before tapping it by
		// that title.
		waitFor("the ultrabook articles", () -> titles(list).size() == 1 && titles(list).get(0).length() > 0);
		tap(list, "超极本选购：新款机型汇总");
		InformationArticleActivity article = startNext(channel);
		waitFor("the article's page", () -> page(article) != null && pageNum(article).length() > 0);
		article.findViewById(R.id.information_article_pagedown_img).performClick();
		assertEquals("2/2", pageNum(article));
		assertTrue(page(article).contains("第二页：选购建议。"));
	}
}

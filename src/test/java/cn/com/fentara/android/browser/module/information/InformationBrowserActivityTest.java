/*
 * Drives the news tab as a user would and checks what it shows or starts: opening it, scrolling
 * its list to page in more articles, tapping rows, pulling to refresh and using its popup menu.
 * Gestures and waits come from the NewsTestCase helpers, which poll the main looper until each
 * asynchronous load lands. One test calls HttpLoad's parser directly, with no screen involved.
 * showMenu is also used by the search tests.
 */
package cn.com.fentara.android.browser.module.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.more.MoreFavoriteActivity;
import cn.com.fentara.android.browser.module.more.PconlineSetting;
import cn.com.fentara.android.browser.module.offline.OfflineService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class InformationBrowserActivityTest extends NewsTestCase {

	@Test
	public void firstChannelShowsFocusTopAndPagesAsTheUserScrolls() throws Exception {
		InformationBrowserActivity news = openNews();
		assertEquals(Arrays.asList("头条", "新闻", "评测", "行情", "更多"), naviTitles(news));
		assertEquals(2, ((ViewGroup) news.findViewById(R.id.header_gallery_point_linearlayout)).getChildCount());
		ListView list = (ListView) news.findViewById(R.id.information_infor_list);
		// titles skips header and footer rows, so this counts only the article rows of the first
		// page.
		assertEquals(6, titles(list).size());
		assertEquals("置顶：纷达浏览器资讯频道全新上线", titles(list).get(0));

		// Reaching the end loads the second page, which adds three rows, taking the list from 6 to
		// 9.
		scrollToEnd(list);
		waitFor("the second page", () -> titles(list).size() == 9);
		assertEquals("年末换机攻略", titles(list).get(8));
		View footer = news.findViewById(R.id.footer_layout);
		// A second scroll to the end finds no further page. The footer is hidden and the count
		// stays at 9.
		scrollToEnd(list);
		waitFor("the end of the channel", () -> footer.getVisibility() == View.GONE);
		assertEquals(9, titles(list).size());
	}

	@Test
	public void aTappedArticleOpensWithItsChannelAndShowsAsReadAfter() throws Exception {
		InformationBrowserActivity news = openNews();
		ListView list = (ListView) news.findViewById(R.id.information_infor_list);
		scrollToEnd(list);
		waitFor("the second page", () -> titles(list).size() == 9);
		// the carousel's row is no article
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// The carousel row starts no activity, so nothing is queued.
		assertNull(shadowOf(news).getNextStartedActivity());
		tap(list, "年末换机攻略");
		Intent article = shadowOf(news).getNextStartedActivity();
		assertEquals(InformationArticleActivity.class.getName(), article.getComponent().getClassName());
		// The id comes from the tapped row, while channelId and channelAdvert come from the
		// channel it belongs to.
		assertEquals("1011", article.getStringExtra("id"));
		assertEquals("1", article.getStringExtra("channelId"));
		assertEquals("11", article.getStringExtra("channelAdvert"));

		// back within ten minutes, the pages loaded stay
		backFrom(null);
		// backFrom(null) pauses and resumes only the main screen, so this checks the list that is
		// reloaded on resume.
		waitFor("the list again", () -> loaded(list));
		assertEquals(9, titles(list).size());
		// The tapped title takes a different colour from an untapped one, which is how a read
		// article shows.
		assertEquals(0xFF9AA5B1, titleColor(list, "年末换机攻略"));
		assertEquals(0xFF222831, titleColor(list, "手机影像大比拼：夜景谁更强"));
	}

	@Test
	public void topArticlesWithoutTheirPlaceComeFirst() throws Exception {
		// The parsed lists are keyed by name, and top articles are merged into "articleList".
		List<HttpLoad.ItemInfor> list = HttpLoad.getItemInforMap("{'articleList':[{'id':'a'}],'topArticle':[{'id':'b','seq':0},{'id':'c'}]}").get("articleList");
		// Trace: c has no seq and comes first, b with seq 0 comes next, and the ordinary article a
		// comes last.
		assertEquals("[c, b, a]", Arrays.toString(list.stream().map(HttpLoad.ItemInfor::getId).toArray()));
	}

	@Test
	public void pullingTheListDownReloadsItsFirstPage() throws Throwable {
		InformationBrowserActivity news = openNews();
		ListView list = (ListView) news.findViewById(R.id.information_infor_list);
		scrollToEnd(list);
		waitFor("the second page", () -> titles(list).size() == 9);
		// The list must be back at its head and at rest, or the downward drag scrolls instead of
		// pulling.
		list.setSelection(0);
		settle();
		// A 300-pixel drag down from a third of the height is a pull, which reloads page one, so
		// the count drops from 9 to 6.
		drag(list, list.getWidth() / 2, list.getHeight() / 3, 300);
		waitFor("the first page again", () -> titles(list).size() == 6);

		// a channel never loaded, pulled with no network, says so and ends its refresh
		TextView state = (TextView) news.findViewById(R.id.pull_to_refresh_text);
		offline(() -> {
			naviView(news, "新闻").performClick();
			list.setSelection(0);
			settle();
			// The count is taken before the drag, so the wait sees exactly one new toast.
			int toasts = ShadowToast.shownToastCount();
			drag(list, list.getWidth() / 2, list.getHeight() / 3, 300);
			// The refresh has ended only when the header text is back to its idle label.
			waitFor("the end of the refresh", () -> ShadowToast.shownToastCount() == toasts + 1 && "点击刷新".equals(state.getText().toString()));
			assertEquals(news.getString(R.string.hit_network_failure), ShadowToast.getTextOfLatestToast());
		});
	}

	@Test
	public void theMenuOpensWhatItNames() throws Exception {
		InformationBrowserActivity news = openNews();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each entry pairs a menu tile's id with the class that the tile is expected to start.
		Object[][] tiles = { { R.id.information_menu_child_search, InformationCategorySearchResultActivity.class },
				{ R.id.information_menu_child_favorite, MoreFavoriteActivity.class }, { R.id.information_menu_child_setting, PconlineSetting.class },
				{ R.id.information_menu_child_offine_download, OfflineService.class },
				{ R.id.information_menu_child_custom_channel, CustomChannelActivity.class } };
		for (Object[] tile : tiles) {
			// The menu is shown again for every tile, because each click closes it.
			PopupWindow menu = showMenu(news);
			menu.getContentView().findViewById((Integer) tile[0]).performClick();
			assertFalse(menu.isShowing());
			if (tile[1] == OfflineService.class) {
				// 非 Wi-Fi 网络下先确认
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				settle();
				Intent service = shadowOf(news.getApplication()).getNextStartedService();
				// A default of -1 makes a missing extra fail, since the expected value is 0.
				assertEquals(0, service.getIntExtra("type", -1));
				assertEquals(OfflineService.class.getName(), service.getComponent().getClassName());
			} else {
				assertEquals(((Class<?>) tile[1]).getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
			}
		}
		ListView list = (ListView) news.findViewById(R.id.information_infor_list);
		TextView state = (TextView) news.findViewById(R.id.pull_to_refresh_text);
		// The refresh tile switches the header to its refreshing label at once, and back once the
		// list has reloaded.
		showMenu(news).getContentView().findViewById(R.id.information_menu_child_refresh).performClick();
		assertEquals("正在刷新…", state.getText().toString());
		waitFor("the list again", () -> "点击刷新".equals(state.getText().toString()) && loaded(list));
	}

	/**
	 * Taps the menu icon and returns the popup window most recently recorded by the application's
	 * shadow, asserting that it is showing.
	 */
	static PopupWindow showMenu(InformationBrowserActivity news) {
		news.findViewById(R.id.information_menu_navi_img).performClick();
		PopupWindow menu = shadowOf(news.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		return menu;
	}

	/**
	 * Builds a fresh view for every adapter position, headers included, and skips rows with no
	 * article title, such as the carousel. Returns the text colour of the first row whose title
	 * matches, or fails if no row matches.
	 */
	static int titleColor(ListView list, String title) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView view = (TextView) adapter.getView(i, null, list).findViewById(R.id.article_title);
			if (view != null && title.equals(view.getText().toString())) {
				return view.getCurrentTextColor();
			}
		}
		throw new AssertionError("no row " + title);
	}
}

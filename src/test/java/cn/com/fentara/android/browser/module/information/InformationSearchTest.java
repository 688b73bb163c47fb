/*
 * Tests keyword search over article categories. The search screen is opened from the news menu, a
 * blank keyword is refused, and categories are listed with their hit counts, each opening its
 * results and then an article. search fills the keyword field and taps the button. rows joins each
 * row's name and optional count into one string, so a whole list compares with a single assertion.
 * One test points the search interface at other replies and restores it in a finally block.
 */
package cn.com.fentara.android.browser.module.information;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class InformationSearchTest extends NewsTestCase {

	/**
	 * Opens the news tab, taps the search tile of its menu and returns the activity that tap
	 * starts.
	 */
	InformationCategorySearchResultActivity openSearch() throws Exception {
		InformationBrowserActivity news = openNews();
		InformationBrowserActivityTest.showMenu(news).getContentView().findViewById(R.id.information_menu_child_search).performClick();
		return startNext(news);
	}

	static void search(InformationCategorySearchResultActivity search, String keyword) {
		EditText field = (EditText) search.findViewById(R.id.information_search_keyword_field);
		// the keyword field has the focus (the host models no focus of its own)
		shadowOf(search).setCurrentFocus(field);
		field.setText(keyword);
		search.findViewById(R.id.information_search_button).performClick();
	}

	/** each row's texts, joined */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A row may have no count view. Then only the name is kept; otherwise a row reads like
			// "手机 2".
			TextView count = (TextView) row.findViewById(R.id.information_search_content_count);
			rows.add(((TextView) row.findViewById(R.id.information_search_content_listitem)).getText() + (count == null ? "" : " " + count.getText()));
		}
		return rows;
	}

	@Test
	public void aKeywordGivesItsCategoriesWithTheirHitsAndAnEmptyOneIsRefused() throws Exception {
		InformationCategorySearchResultActivity search = openSearch();
		// Two spaces are refused like an empty keyword, so the check trims the keyword first.
		search(search, "  ");
		assertEquals("请输入搜索内容!", ShadowToast.getTextOfLatestToast());

		ListView list = (ListView) search.findViewById(R.id.information_search_listview);
		// The keyword still finds categories when surrounded by spaces.
		search(search, " 新款 ");
		waitFor("the categories", () -> list.getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("手机 2", "汽车 1", "电脑 2", "数码 2"), rows(list));

		// A keyword with no hits shows the notice instead of the list.
		search(search, "火星");
		TextView notice = (TextView) search.findViewById(R.id.information_searchresult_isnulltext);
		waitFor("no categories", () -> notice.getVisibility() == View.VISIBLE);
		assertEquals("对不起,没有您要找的内容!", notice.getText().toString());
	}

	@Test
	public void aNameWithAnUnderscoreAnEntryWithoutACountAndAReplyWithoutCategoriesShow() throws Exception {
		InformationCategorySearchResultActivity search = openSearch();
		ListView list = (ListView) search.findViewById(R.id.information_search_listview);
		// setInterface hands back the previous address, kept in given so the finally block can
		// restore it for other tests.
		String given = InformationArticleCommentsActivityTest.setInterface("intf-mrobot-article-search", "http://localhost:8780/files/news/search-categories.json");
		try {
			search(search, "影像");
			waitFor("the categories", () -> list.getVisibility() == View.VISIBLE);
			// An underscore in a name stays in the text, and an entry without a count shows 0.
			assertEquals(Arrays.asList("数码_影像 2", "资讯 0"), rows(list));
			// A reply with no categories shows the same notice as a search without hits.
			InformationArticleCommentsActivityTest.setInterface("intf-mrobot-article-search", "http://localhost:8780/files/news/comment-forbidden.json");
			search(search, "影像");
			TextView notice = (TextView) search.findViewById(R.id.information_searchresult_isnulltext);
			waitFor("no categories", () -> notice.getVisibility() == View.VISIBLE);
			assertEquals("对不起,没有您要找的内容!", notice.getText().toString());
		} finally {
			InformationArticleCommentsActivityTest.setInterface("intf-mrobot-article-search", given);
		}
	}

	@Test
	public void aCategoryListsItsArticlesWhichOpenOnATap() throws Exception {
		InformationCategorySearchResultActivity search = openSearch();
		ListView categories = (ListView) search.findViewById(R.id.information_search_listview);
		// a category lists as many rows as its count says
		search(search, "周报");
		waitFor("the categories", () -> categories.getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("科技 21"), rows(categories));
		tap(categories, "科技");
		ListView weekly = (ListView) ((InformationSearchResultActivity) startNext(search)).findViewById(R.id.information_searchresult_listview);
		waitFor("the results", () -> weekly.getVisibility() == View.VISIBLE);
		// The results screen lists 21 rows, as many as the category's count.
		assertEquals(21, rows(weekly).size());

		search(search, "新款");
		// The category list is already visible from the last search, so only the new row count
		// shows that the reply has arrived.
		waitFor("the categories", () -> rows(categories).size() == 4);
		tap(categories, "电脑");
		InformationSearchResultActivity results = startNext(search);
		assertEquals("新款", results.getIntent().getStringExtra("keyWord"));
		ListView list = (ListView) results.findViewById(R.id.information_searchresult_listview);
		waitFor("the results", () -> list.getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("新款轻薄本评测：续航突破20小时", "超极本选购：新款机型汇总"), rows(list));

		tap(list, "超极本选购：新款机型汇总");
		Intent article = shadowOf(results).getNextStartedActivity();
		assertEquals(InformationArticleActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("1021", article.getStringExtra("id"));
		// Search results carry the search counter as their advert value, not a channel's.
		assertEquals(String.valueOf(Config.COUNTER_ARTICLE_SEARCH), article.getStringExtra("channelAdvert"));
	}
}

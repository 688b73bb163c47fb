/*
 * Checks rules and error paths of the product and car screens. It covers the brand list's
 * fast-scroll index, the messages for lists and searches that find nothing, and which header
 * controls show for a brand or series. It also covers a next page lost while offline, series
 * replies that are not JSON, and the address of an ultrabook's detail page. Screens are opened
 * through ProductTabTest's helpers or built directly with Robolectric, and expected lists are
 * taken from what the server served.
 */
package cn.com.fentara.android.browser.module.product;

import static cn.com.fentara.android.browser.module.product.ProductTabTest.icon;
import static cn.com.fentara.android.browser.module.product.ProductTabTest.productList;
import static cn.com.fentara.android.browser.module.product.ProductTabTest.scrollToEnd;
import static cn.com.fentara.android.browser.module.product.ProductTabTest.served;
import static cn.com.fentara.android.browser.module.product.ProductTabTest.stopAtEnd;
import static cn.com.fentara.android.browser.module.product.ProductTabTest.switchTab;
import static cn.com.fentara.android.browser.module.product.ProductTabTest.tab;
import static cn.com.fentara.android.browser.module.product.ProductTabTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;

import cn.com.fentara.android.browser.AppTestCase;
import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.common.utils.HttpUtils;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Rules and error paths the product and car screens rest on.
 */
public class ProductRulesTest extends AppTestCase {

	/** the fast-scroll index: a letter leads to the first brand filed under it (or under a later letter), a row to its letter */
	@Test
	public void theBrandIndexLeadsEachLetterToItsBrands() throws Exception {
		ListView list = (ListView) tab("car").findViewById(R.id.car_category_list);
		SectionIndexer index = (SectionIndexer) list.getAdapter();
		Object[] letters = index.getSections();
		List<String> rows = texts(list, R.id.car_category_item_text);
		for (int section = 0; section < letters.length; section++) {
			int first = 0;
			// Finds the first row that sorts at or after "(" plus the letter. For "B", the row
			// "(A)奥迪" sorts below "(B" and "(B)宝马" does not, so the position is 1. A letter with
			// no brands gets the next brand's position, or the row count past the end.
			while (first < rows.size() && rows.get(first).compareTo("(" + letters[section]) < 0) {
				first++;
			}
			assertEquals("letter " + letters[section], first, index.getPositionForSection(section));
		}
		for (int position = 0; position < rows.size(); position++) {
			// A row's letter is the character after the opening bracket, so "(D)大众" gives "D",
			// which must be the section the index gives for that row.
			assertEquals(rows.get(position), rows.get(position).substring(1, 2), letters[index.getSectionForPosition(position)]);
		}
	}

	@Test
	public void listsAndSearchesWithNothingFoundSaySo() throws Exception {
		Activity categories = tab("product");
		// The third category icon opens a list with no products, which shows a toast instead of
		// rows.
		icon(categories, R.id.product_category_grid_view, 2).performClick();
		startNext(categories);
		waitFor("the empty list", () -> "无相关产品!".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) categories.findViewById(R.id.product_search_keyword_field)).setText("打字机");
		categories.findViewById(R.id.product_search_button).performClick();
		startNext(categories);
		waitFor("the empty search", () -> "找不到您需要的产品!".equals(ShadowToast.getTextOfLatestToast()));

		Activity brands = switchTab(categories, "car");
		((EditText) brands.findViewById(R.id.car_search_keyword)).setText("打字机");
		brands.findViewById(R.id.car_search_button).performClick();
		startNext(brands);
		waitFor("the empty car search", () -> "无相关数据!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theApplyPanelShowsOnlyForConfiguredBrandsAndTheForumButtonOnlyForSeriesWithAForum() throws Exception {
		// Brand 1 has the apply panel configured, and series 504 has no forum button. For brand 2
		// the panel is INVISIBLE rather than GONE, and series 511 does show its forum button.
		CarModelActivity a8 = models("504", "1");
		assertEquals(View.VISIBLE, a8.findViewById(R.id.car_model_list_header_400).getVisibility());
		assertEquals(View.GONE, a8.findViewById(R.id.car_model_list_header_bbs).getVisibility());
		CarModelActivity bmw = models("511", "2");
		assertEquals(View.INVISIBLE, bmw.findViewById(R.id.car_model_list_header_400).getVisibility());
		assertEquals(View.VISIBLE, bmw.findViewById(R.id.car_model_list_header_bbs).getVisibility());
	}

	/** a next page lost with the network comes on the next scroll, and a second stop while it loads asks for no other */
	@Test
	public void aNextPageThatFailedLoadsOnTheNextScrollOnlyOnce() throws Throwable {
		ProductSortListViewActivity list = productList(4);
		ListView rows = (ListView) list.findViewById(R.id.product_sort_listview);
		int toasts = ShadowToast.shownToastCount();
		// While the network is cut, the scroll and the filter each add one failure toast.
		offline(() -> {
			scrollToEnd(rows);
			waitFor("the failure", () -> ShadowToast.shownToastCount() == toasts + 1);
			// the filter says so too, rather than showing no criteria
			list.findViewById(R.id.product_selectMachine).performClick();
			startNext(list);
			waitFor("the filter's failure", () -> ShadowToast.shownToastCount() == toasts + 2);
		});
		// After the network is back, one scroll stop and a second idle call are sent while the
		// page loads. The list must hold pages 1 and 2 exactly once each.
		stopAtEnd(rows);
		shadowOf(rows).getOnScrollListener().onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor("the second page", () -> texts(rows, R.id.product_name).size() == 20);
		// Builds the page addresses the list asks for; the page number is appended last.
		String pages = Config.getInterface("intf-product-list-json") + "95585?orderId=1&itemSize=3&fmt=json&pageNo=";
		List<String> expected = served(pages + 1, "shortName");
		expected.addAll(served(pages + 2, "shortName"));
		assertEquals(expected, texts(rows, R.id.product_name));
	}

	/** a series reply that is an error page, with or without braces, gives no series */
	@Test
	public void aSeriesReplyThatIsNoJsonGivesNoSeries() throws Exception {
		ProductApiService service = ProductApiService.getInstance(RuntimeEnvironment.getApplication());
		for (String page : new String[] { "Service Unavailable", "<style>p{color:red}</style>Service Unavailable" }) {
			// Writes the error page into the cached file for series 504, so getSerialList reads it
			// instead of a server reply. Both the plain text and the text with a styled block must
			// give null.
			Files.writeString(HttpUtils.downloadWithCache(ProductApiService.GET_SERIAL_LIST_URL + 504, 2, 3600, false).toPath(), page);
			assertNull(page, service.getSerialList(504));
		}
	}

	/** where the page address counts an ultrabook search, the area is a second parameter */
	@Test
	public void anUltrabookFoundBySearchOpensItsPageWithTheArea() throws Exception {
		// Site 1 builds its page address with the ultrabook count. No area is put in the intent,
		// and the address carries the text null for it.
		Config.WEBSITE = 1;
		try {
			ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class,
					new Intent().putExtra("id", "2011").putExtra("isUltraSearchData", true)).setup().get();
			assertEquals(Config.getInterface("intf-product-page") + "2011?countUltrabook=true&areaName=null",
					shadowOf((WebView) detail.findViewById(R.id.product_detail_browser)).getLastLoadedUrl());
		} finally {
			// Puts the site setting back for the other tests even if the check fails.
			Config.WEBSITE = 2;
		}
	}

	private static CarModelActivity models(String serialId, String brandId) throws Exception {
		// Opens the model list directly with a series and brand id, skipping the brand and series
		// screens. It returns once the loading view is gone.
		CarModelActivity models = Robolectric.buildActivity(CarModelActivity.class,
				new Intent().putExtra("id", serialId).putExtra("brandId", brandId)).setup().get();
		waitFor("the models", () -> models.findViewById(R.id.car_model_loading).getVisibility() == View.GONE);
		return models;
	}
}

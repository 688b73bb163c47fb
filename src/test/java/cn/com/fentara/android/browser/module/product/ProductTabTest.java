/*
 * Robolectric tests that work the product tab the way a user does, starting the app at its
 * launcher and following each screen it opens with startNext, while waitFor polls until the data
 * loaded in the background shows up. The helpers below the tests build that path: tab and
 * switchTab reach a tab's screen through the TabHost and the ActivityGroup's local activity
 * manager, productList opens a category's list with its first page, and texts reads rows straight
 * from a list's adapter. Expected values are either fixed literals or what the test server serves,
 * read back through links and served. Touch helpers dispatch real MotionEvents so the widgets' own
 * handlers run.
 */
package cn.com.fentara.android.browser.module.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.com.fentara.android.browser.AppTestCase;
import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.bbs.BbsTopicListActivity;
import cn.com.fentara.android.browser.module.launcher.LauncherActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.HttpUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The product tab as a user works it from the start (issue 8): categories, lists, filter, detail page, pictures,
 * search and ultrabook identify.
 */
public class ProductTabTest extends AppTestCase {

	@Test
	public void categoriesFlipToTheDiyPartsAndBackAndOpenTheirProductList() throws Exception {
		// The product tab's screen is the category grid, so the cast holds for this tag.
		ProductCategoryActivity categories = (ProductCategoryActivity) tab("product");
		ViewFlipper flipper = (ViewFlipper) categories.findViewById(R.id.product_category_grid_flipper);
		// Icon 7 of the category grid leads to the DIY parts, shown as the flipper's second child.
		icon(categories, R.id.product_category_grid_view, 7).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		categories.onBackPressed();
		assertEquals(0, flipper.getDisplayedChild());
		// Back on the DIY page only flips back to the main grid and raises no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		icon(categories, R.id.product_category_grid_view, 7).performClick();
		icon(categories, R.id.diy_category_grid_view, 0).performClick();
		// The first DIY icon opens a product list, which the title shows as CPU.
		ProductSortListViewActivity list = startNext(categories);
		assertEquals("CPU", ((TextView) list.findViewById(R.id.product_list_title)).getText().toString());
		ListView rows = (ListView) list.findViewById(R.id.product_sort_listview);
		// The rows come in asynchronously, so the test polls for all three instead of reading them
		// at once.
		waitFor("the CPUs", () -> texts(rows, R.id.product_name).size() == 3);
	}

	@Test
	public void aProductListPagesSortsByPriceAndOpensTheFilterAndADetail() throws Exception {
		ProductSortListViewActivity list = phones();
		ListView rows = (ListView) list.findViewById(R.id.product_sort_listview);
		// Scrolling to the end asks for the second page, which adds 2 rows to the first 10, giving
		// 12.
		scrollToEnd(rows);
		waitFor("the second page", () -> texts(rows, R.id.product_name).size() == 12);
		// A further scroll after the last page fetches nothing: the loading footer stays hidden
		// and the count stays 12.
		scrollToEnd(rows);
		assertEquals(View.INVISIBLE, list.findViewById(R.id.footer_layout).getVisibility());
		assertEquals(12, texts(rows, R.id.product_name).size());

		list.findViewById(R.id.product_pricesortbutton).performClick();
		// The price sort reloads from the first page, so the list drops back to 10 rows.
		waitFor("the cheapest first", () -> texts(rows, R.id.product_name).size() == 10);
		assertEquals(List.of("OPPO Reno12", "vivo X Fold3", "Redmi K70"), texts(rows, R.id.product_name).subList(0, 3));
		// The price column shows text for products without a price as well as numbers, so all
		// three are compared as displayed.
		assertEquals(List.of(" ￥ 新品", " ￥无报价", "￥2499.0"), texts(rows, R.id.product_price).subList(0, 3));

		list.findViewById(R.id.product_selectMachine).performClick();
		// The filter screen's intent is only inspected here; getNextStartedActivity takes it from
		// the queue.
		Intent filter = shadowOf((Activity) list).getNextStartedActivity();
		assertEquals(ProductSelectMachineActivity.class.getName(), filter.getComponent().getClassName());
		// The filter receives the list's product id and category as extras.
		assertEquals("20937", filter.getStringExtra("productId"));
		assertEquals("mobile", filter.getStringExtra("category"));

		rows.performItemClick(null, 0, 0);
		ProductDetailActivity detail = startNext(list);
		// Row 0 after the price sort is the product with id 1011.
		assertEquals("1011", detail.getIntent().getStringExtra("id"));

		// a second tap turns the order round; later pages keep it
		sort(list, R.id.product_pricesortbutton, "苹果 iPhone 15 Pro");
		// The first heat tap puts one product first and the second reverses the order.
		sort(list, R.id.product_heatsortbutton, "vivo X Fold3");
		sort(list, R.id.product_heatsortbutton, "华为 Mate 60 Pro");
		sort(list, R.id.product_datesortbutton, "苹果 iPhone 15");
		scrollToEnd(rows);
		// After the date sort, page two must end with the product that the next date tap puts
		// first, so the order holds across pages and reverses on the second tap.
		waitFor("the oldest last", () -> texts(rows, R.id.product_name).size() == 12 && texts(rows, R.id.product_name).get(11).equals("华为 Mate 60 Pro"));
		sort(list, R.id.product_datesortbutton, "华为 Mate 60 Pro");
	}

	@Test
	public void theFilterSavesTheValuesPickedPerCriterionAndOpensTheResults() throws Exception {
		ProductSortListViewActivity list = phones();
		list.findViewById(R.id.product_selectMachine).performClick();
		ProductSelectMachineActivity filter = startNext(list);
		ListView criteria = (ListView) filter.findViewById(R.id.product_selectmachine_listview);
		// The criteria list is polled until it holds exactly the brand criterion.
		waitFor("the criteria", () -> texts(criteria, R.id.product_selection).equals(List.of("品牌")));
		criteria.performItemClick(null, 0, 0);
		ProductSelectMachineDetailActivity values = startNext(filter);
		ListView choices = (ListView) values.findViewById(R.id.product_selectmachine_detail_listview);
		assertEquals(List.of("不选", "华为", "小米", "苹果", "OPPO", "vivo"), texts(choices, R.id.product_selection_name));
		// Four products carry the first brand, which is why the results below hold four rows.
		assertEquals("(4)", texts(choices, R.id.product_selection_detailnum).get(1));

		// A touch tap, not performItemClick, so the list's own click handling marks the row.
		tap(choices, 1);
		values.findViewById(R.id.product_selectMachine_complete).performClick();
		// Robolectric does not deliver activity results itself; this passes the values screen's
		// result code and intent back to the filter as the system would on finish.
		shadowOf(filter).receiveResult(values.getIntent(), shadowOf(values).getResultCode(), shadowOf(values).getResultIntent());
		assertEquals(List.of("华为"), texts(criteria, R.id.product_selectiondetail));
		// more picked and then left with back: the choice stays as it was
		criteria.performItemClick(null, 0, 0);
		ProductSelectMachineDetailActivity again = startNext(filter);
		tap((ListView) again.findViewById(R.id.product_selectmachine_detail_listview), 2);
		// Back leaves without completing, so the second brand picked is dropped.
		again.onBackPressed();
		assertEquals(List.of("华为"), texts(criteria, R.id.product_selectiondetail));

		filter.findViewById(R.id.product_indicator_savebutton).performClick();
		CarResultActivity results = startNext(filter);
		ListView found = (ListView) results.findViewById(R.id.car_result_listview);
		// Four results, matching the count shown beside the brand.
		waitFor("the Huawei phones", () -> texts(found, R.id.car_result_title).size() == 4);
		for (String title : texts(found, R.id.car_result_title)) {
			assertTrue(title, title.startsWith("华为 "));
		}
	}

	@Test
	public void aProductPageOpensItsPicturesForumPhoneRatingCityAndGallery() throws Exception {
		ProductDetailActivity detail = firstPhone();
		WebView page = (WebView) detail.findViewById(R.id.product_detail_browser);
		String url = shadowOf(page).getLastLoadedUrl();
		// With no city chosen yet, the detail page is asked for with areaName=null.
		assertEquals(Config.getInterface("intf-product-model-details") + "1001?areaName=null", url);
		WebViewClient client = shadowOf(page).getWebViewClient();
		// Maps each link text of the served page to its absolute address.
		Map<String, String> links = links(url);
		// An error followed by a new page start must show the page again and hide the error text.
		client.onReceivedError(page, WebViewClient.ERROR_CONNECT, "lost", url);
		client.onPageStarted(page, url, null);
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.error_hit_text).getVisibility());

		client.shouldOverrideUrlLoading(page, links.get("图片(35)"));
		Intent pictures = shadowOf(detail).getNextStartedActivity();
		assertEquals(PictureListActivity.class.getName(), pictures.getComponent().getClassName());
		// The pictures screen gets the product id as a long, the same 1001 as in the page address.
		assertEquals(1001L, pictures.getLongExtra("id", 0));

		client.shouldOverrideUrlLoading(page, links.get("论坛"));
		BbsTopicListActivity forum = startNext(detail);
		// The forum link opens the topic list with the id 101.
		assertEquals("101", forum.getIntent().getStringExtra("id"));

		client.shouldOverrideUrlLoading(page, links.get("拨打电话 4008009999"));
		// The call link first asks with a dialog; its positive button is pressed, then the looper
		// is idled so work posted by the click runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4008009999", call.getDataString());

		// the page's rating link: the stars chosen go to the page's vote(n)
		client.shouldOverrideUrlLoading(page, links.get("评分"));
		// The rating link opens a dialog holding a RatingBar.
		AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) rating.findViewById(R.id.app_rating_bar)).setRating(4);
		rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Four stars go back to the page as javascript:vote(4).
		assertEquals("javascript:vote(4)", shadowOf(page).getLastLoadedUrl());
		String served = HttpUtils.invokeText(url);
		assertTrue(served.contains("function vote(n)"));

		// the page's city link: the city chosen goes to the page's APP.selectCallback and the next opening asks for its area
		assertTrue(served.contains("参考价（全国）"));
		client.shouldOverrideUrlLoading(page, links.get("选择城市"));
		// List position 2 in the city dialog yields the id 3 in the callback.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		assertEquals("javascript:APP.selectCallback(\"price\", 3)", shadowOf(page).getLastLoadedUrl());
		// A fresh detail activity with the same intent shows the city choice outlasts the first
		// screen.
		ProductDetailActivity again = Robolectric.buildActivity(ProductDetailActivity.class, detail.getIntent()).setup().get();
		String areaUrl = shadowOf((WebView) again.findViewById(R.id.product_detail_browser)).getLastLoadedUrl();
		// The next opening asks for areaId=3 in place of areaName.
		assertEquals(Config.getInterface("intf-product-model-details") + "1001?areaId=3", areaUrl);
		assertTrue(HttpUtils.invokeText(areaUrl).contains("参考价（广州）"));

		// the picture page hands its image list to the app; a picture there opens the gallery at it
		client.shouldOverrideUrlLoading(page, links.get("图集"));
		// The gallery link loads the picture page into the same WebView.
		String picturePage = shadowOf(page).getLastLoadedUrl();
		client.onPageFinished(page, picturePage);
		// When that page finishes, the client injects a script that hands loadImages() to the
		// jsInterface bridge.
		assertEquals("javascript:window.jsInterface.extractImageList(loadImages());", shadowOf(page).getLastLoadedUrl());
		ProductDetailActivity.JSInterface script = (ProductDetailActivity.JSInterface) shadowOf(page).getJavascriptInterface("jsInterface");
		// Without the JavascriptInterface annotation, WebView on API 17 and above does not expose
		// the method to page script.
		assertNotNull(script.getClass().getMethod("extractImageList", String.class).getAnnotation(JavascriptInterface.class));
		// The test plays the page's part, pulling the string that loadImages returns out of the
		// served page and passing it to the bridge.
		Matcher images = Pattern.compile("loadImages\\(\\)\\{return '([^']*)'").matcher(HttpUtils.invokeText(picturePage));
		assertTrue(images.find());
		script.extractImageList(images.group(1));
		// The link libimages-2, resolved against the picture page, opens the gallery at index 2.
		client.shouldOverrideUrlLoading(page, URI.create(picturePage).resolve("libimages-2").toString());
		ProductDetailGalleryActivity gallery = startNext(detail);
		assertEquals(2, gallery.getIntent().getIntExtra("index", -1));
		// The gallery holds 35 pictures, the count the detail page's picture link shows.
		assertEquals(35, ((HeaderGallery) gallery.findViewById(R.id.product_gallery)).getAdapter().getCount());
	}

	@Test
	public void thePictureGridShowsMoreOnScrollAndTheViewerSwipesAndSavesAPicture() throws Exception {
		ProductDetailActivity detail = firstPhone();
		WebView page = (WebView) detail.findViewById(R.id.product_detail_browser);
		// Follows the detail page's picture link to the grid.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, links(shadowOf(page).getLastLoadedUrl()).get("图片(35)"));
		PictureListActivity pictures = startNext(detail);
		GridView grid = (GridView) pictures.findViewById(R.id.picture_list_grid_view);
		// The wait also requires the first thumbnail's drawable to report width 96, so it ends
		// only when that image is drawn, not merely when the adapter is filled.
		waitFor("30 thumbnails", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 30 && grid.getChildCount() > 0
				&& ((ImageView) grid.getChildAt(0)).getDrawable().getIntrinsicWidth() == 96);
		scrollToEnd(grid);
		// The scroll brings the remaining 3 pictures, 33 in all.
		assertEquals(33, grid.getAdapter().getCount());

		grid.performItemClick(null, 31, 31);
		ProductDetailGalleryActivity viewer = startNext(pictures);
		HeaderGallery gallery = (HeaderGallery) viewer.findViewById(R.id.product_gallery);
		// The viewer opens at the tapped position 31.
		waitFor("the picture tapped", () -> gallery.getSelectedItemPosition() == 31);
		swipeLeft(gallery);
		waitFor("the next picture", () -> gallery.getSelectedItemPosition() == 32);
		swipeLeft(gallery);
		// Position 32 is the last of the 33, so a further swipe only shows the last-picture toast.
		assertEquals("已经是最后一张了", ShadowToast.getTextOfLatestToast());

		// External storage is reported mounted so that the save can proceed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		View save = gallery.getSelectedView().findViewById(R.id.product_iamge_save_image);
		// The save button is polled until it becomes visible before it is pressed.
		waitFor("the picture", () -> save.getVisibility() == View.VISIBLE);
		save.performClick();
		// The toast names the download directory, and exactly one file is found in it.
		assertEquals("已保存在" + Env.downloadDir.getAbsolutePath() + "目录下!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Env.downloadDir.list().length);
	}

	@Test
	public void aSearchFromTheCategoriesPagesItsResultsAndOpensADetail() throws Throwable {
		ProductCategoryActivity categories = (ProductCategoryActivity) tab("product");
		EditText keyword = (EditText) categories.findViewById(R.id.product_search_keyword_field);
		keyword.setText("  ");
		categories.findViewById(R.id.product_search_button).performClick();
		// A keyword of only spaces is refused with a toast and starts nothing.
		assertEquals("请输入产品名称", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(categories).getNextStartedActivity());
		keyword.setText("超极本");
		categories.findViewById(R.id.product_search_button).performClick();
		ProductSearchResultActivity results = startNext(categories);
		ListView rows = (ListView) results.findViewById(R.id.product_searchresult_listview);
		waitFor("the first page", () -> texts(rows, R.id.product_searchresult_title).size() == 10);
		// The first page holds 10 rows, and the count line reports 32 results in all.
		assertEquals("共搜索: 32 条", ((TextView) results.findViewById(R.id.product_search_result_count)).getText().toString());
		// a finger on the list as soon as the second page comes in, before the list lays it out
		stopAtEnd(rows);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs main-looper tasks one at a time while the adapter count stays 11, sleeping when the
		// looper is idle because loading happens off the main thread; it stops as soon as the
		// count changes, capped at 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; rows.getAdapter().getCount() == 11 && System.currentTimeMillis() < end;) {
			if (looper.isIdle()) {
				Thread.sleep(10);
			} else {
				looper.runOneTask();
			}
		}
		// The down and move touches reach the list before it lays out the new rows; the list must
		// survive this and still show 20.
		rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10, 50, 0));
		waitFor("the second page", () -> texts(rows, R.id.product_searchresult_title).size() == 20);
		// The search address as served page by page; the page number is appended.
		String search = Config.getInterface("intf-product-choose-search") + "?q=" + URLEncoder.encode("超极本", "UTF-8") + "&pageNo=";
		List<String> expected = served(search + 1, "shortName");
		expected.addAll(served(search + 2, "shortName"));
		// Pages one and two, in the server's order, with no row lost or repeated.
		assertEquals(expected, texts(rows, R.id.product_searchresult_title));
		// the third page lost with the network comes on the next scroll; a lost search stops loading
		int toasts = ShadowToast.shownToastCount();
		offline(() -> {
			scrollToEnd(rows);
			waitFor("the failure", () -> ShadowToast.shownToastCount() == toasts + 1);
			keyword.setText("超极");
			categories.findViewById(R.id.product_search_button).performClick();
			View loading = startNext(categories).findViewById(R.id.product_searchresult_loadprogress);
			waitFor("the search's failure", () -> loading.getVisibility() == View.INVISIBLE);
		});
		// Back online, the next scroll asks for the lost third page again.
		scrollToEnd(rows);
		waitFor("the third page", () -> texts(rows, R.id.product_searchresult_title).size() == 30);
		assertEquals(served(search + 3, "shortName"), texts(rows, R.id.product_searchresult_title).subList(20, 30));

		rows.performItemClick(null, 10, 10);
		ProductDetailActivity detail = startNext(results);
		// Row 10 is the first of the second page and opens product 2011.
		assertEquals("2011", detail.getIntent().getStringExtra("id"));
	}

	@Test
	public void ultrabookIdentifySearchesUltrabooksExplainsThemAndShowsTheErrorPageForNoMatch() throws Exception {
		ProductCategoryActivity categories = (ProductCategoryActivity) tab("product");
		// Opening the identify screen sends the server one ultrabook-into request, counted here.
		int pings = server.counter("ultrabook-into");
		categories.findViewById(R.id.product_ultraidentify_button).performClick();
		UltrabookIdentifyActivity identify = startNext(categories);
		waitFor("the ping", () -> server.counter("ultrabook-into") == pings + 1);
		EditText input = (EditText) identify.findViewById(R.id.product_ultrabook_text_input);
		input.setText("超极本");
		identify.findViewById(R.id.product_ultrabook_enter_button).performClick();
		ProductSearchResultActivity results = startNext(identify);
		ListView rows = (ListView) results.findViewById(R.id.product_searchresult_listview);
		// The identify search shows 30 rows on its first page.
		waitFor("the first page", () -> texts(rows, R.id.product_searchresult_title).size() == 30);
		assertEquals(View.VISIBLE, results.findViewById(R.id.product_ultrabook_bg).getVisibility());
		scrollToEnd(rows);
		waitFor("the last two", () -> texts(rows, R.id.product_searchresult_title).size() == 32);
		// The last 2 of 32 come on the scroll, and all 32 titles differ, so no page repeats.
		assertEquals(32, texts(rows, R.id.product_searchresult_title).stream().distinct().count());

		identify.findViewById(R.id.product_whatis_ultrabook).performClick();
		UltrabookWebViewActivity whatIs = startNext(identify);
		// The explaining screen loads the ultrabook page interface as it stands.
		assertEquals(Config.getInterface("intf-product-ultrabook-page"),
				shadowOf((WebView) whatIs.findViewById(R.id.super_notebook_webview)).getLastLoadedUrl());

		input.setText("打字机");
		identify.findViewById(R.id.product_ultrabook_enter_button).performClick();
		ProductSearchResultActivity none = startNext(identify);
		// For no match, the results screen shows an error page, detected by its button appearing.
		waitFor("the error page", () -> none.findViewById(R.id.product_see_ultrabook) != null);
		none.findViewById(R.id.product_see_ultrabook).performClick();
		assertEquals(UltrabookWebViewActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
	}

	// ------------------------------------------------------------------ how a user gets there and what the screens show

	/** the app started as a user starts it, switched to the given tab: the tab's screen */
	static Activity tab(String tag) throws Exception {
		// The launcher is built as at app start, and startNext follows it to the main screen.
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		return switchTab(startNext(launcher), tag);
	}

	/** the main screen (or one of its tabs) switched to the given tab: the tab's screen */
	static Activity switchTab(Activity main, String tag) {
		// A tab's own activity has the ActivityGroup hosting the TabHost as its parent.
		main = main.getParent() == null ? main : main.getParent();
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag(tag);
		return ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
	}

	/** the icon at the given position of a category grid */
	static View icon(Activity categories, int gridId, int position) {
		GridView grid = (GridView) categories.findViewById(gridId);
		// Builds a fresh icon view from the adapter; performClick on it runs only a listener the
		// adapter set on the view itself, since it is not attached to the grid.
		return grid.getAdapter().getView(position, null, grid);
	}

	/** the phone list with its first page, opened from the categories */
	static ProductSortListViewActivity phones() throws Exception {
		return productList(0);
	}

	/** the product list of the category at the given position, with its first page, opened from the categories */
	static ProductSortListViewActivity productList(int position) throws Exception {
		Activity categories = tab("product");
		icon(categories, R.id.product_category_grid_view, position).performClick();
		ProductSortListViewActivity list = startNext(categories);
		ListView rows = (ListView) list.findViewById(R.id.product_sort_listview);
		// Waits for the 10 rows of the first page.
		waitFor("the first page", () -> texts(rows, R.id.product_name).size() == 10);
		return list;
	}

	/** the page of the hottest phone, opened from the phone list */
	static ProductDetailActivity firstPhone() throws Exception {
		ProductSortListViewActivity list = phones();
		((ListView) list.findViewById(R.id.product_sort_listview)).performItemClick(null, 0, 0);
		return startNext(list);
	}

	/** taps the sort button of the product list and waits for the first page, which must begin with the given product */
	private static void sort(Activity list, int button, String first) throws Exception {
		ListView rows = (ListView) list.findViewById(R.id.product_sort_listview);
		list.findViewById(button).performClick();
		// Both checks are needed, because the page shown before the sort also has 10 rows.
		waitFor(first + " first", () -> texts(rows, R.id.product_name).size() == 10 && texts(rows, R.id.product_name).get(0).equals(first));
	}

	/** the text of the view with the given id in each data row of the list (header and footer rows left out) */
	static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// Reads each data row with a fresh view from the adapter, so rows off screen count too; a
		// null adapter gives an empty list.
		for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			texts.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
		}
		return texts;
	}

	/** a finger's scroll to the end of the list: its last rows come into view over a few frames, then it stops */
	static void scrollToEnd(AbsListView list) throws Exception {
		stopAtEnd(list);
		// Idling runs what the scroll listener posted, such as a page load's start.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** scrollToEnd without running what the stop hands to the main looper */
	static void stopAtEnd(AbsListView list) throws Exception {
		// Selects the last data row, leaving footers out.
		list.setSelection(list.getCount() - 1 - (list instanceof ListView ? ((ListView) list).getFooterViewsCount() : 0));
		// The last visible position counts the footer, so the wait ends with the footer in view.
		waitFor("the end of the list", () -> list.getLastVisiblePosition() == list.getCount() - 1);
		AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
		// Three onScroll calls and then an idle state, so a listener that loads on scroll and one
		// that loads on stop both fire.
		for (int frame = 0; frame < 3; frame++) {
			listener.onScroll(list, list.getFirstVisiblePosition(), list.getChildCount(), list.getCount());
		}
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** a finger's tap on the list's row at the given position */
	static void tap(ListView list, int position) throws Exception {
		// Polls until enough children are laid out; the position minus the first visible position
		// gives the child index.
		waitFor("the row", () -> list.getChildCount() > position);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 50 ms after the down at the same point, so it reads as a tap, not a long
		// press.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** a finger's swipe from right to left across the gallery */
	static void swipeLeft(View gallery) {
		// Moves from x 250 to x 40 at mid-height within 50 ms, which reads as a fling to the left.
		float y = gallery.getHeight() / 2f;
		gallery.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 150, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, 50, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 40, y, 0));
		// the slide, frame by frame (it posts its next frame at once, so idling alone would never end)
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// At most 100 frames of 16 ms, about 1.6 s of animation clock.
		for (int frame = 0; frame < 100 && !looper.isIdle(); frame++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			looper.runOneTask();
		}
	}

	/** the links of the page the server serves at the url: link text to address */
	static Map<String, String> links(String url) throws Exception {
		Map<String, String> links = new LinkedHashMap<>();
		// Only single-quoted hrefs with plain link text match; a repeated link text keeps the last
		// address.
		Matcher link = Pattern.compile("<a href='([^']*)'>([^<]*)</a>").matcher(HttpUtils.invokeText(url));
		while (link.find()) {
			// Relative hrefs are resolved against the page's own address.
			links.put(link.group(2), URI.create(url).resolve(link.group(1)).toString());
		}
		return links;
	}

	/** the given key of each item of the list the server serves at the url */
	static List<String> served(String url, String key) throws Exception {
		List<String> values = new ArrayList<>();
		// The response must be a JSON object with a data array; getString throws when an item
		// lacks the key.
		JSONArray items = new JSONObject(HttpUtils.invokeText(url)).getJSONArray("data");
		for (int i = 0; i < items.length(); i++) {
			values.add(items.getJSONObject(i).getString(key));
		}
		return values;
	}
}

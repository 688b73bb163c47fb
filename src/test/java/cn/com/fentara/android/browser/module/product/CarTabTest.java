/*
 * Works the car tab against the local server. The tests cover the brand list with logos, search
 * and filter, a brand's series in per-manufacturer grids, a series' model list with its header
 * buttons, and car search results with four sort orders and paging. They also check that a failed
 * page is asked for again and that the logo-loading thread stops when the screen is destroyed.
 * List helpers tab, texts and scrollToEnd come from ProductTabTest. The helpers audiResults and
 * audiSeries open screens only after their first data has arrived.
 */
package cn.com.fentara.android.browser.module.product;

import static cn.com.fentara.android.browser.module.product.ProductTabTest.scrollToEnd;
import static cn.com.fentara.android.browser.module.product.ProductTabTest.tab;
import static cn.com.fentara.android.browser.module.product.ProductTabTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fentara.android.browser.AppTestCase;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.bbs.BbsTopicListActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The car tab as a user works it from the start (issue 9): brands, series, models and car results.
 */
public class CarTabTest extends AppTestCase {

	@Test
	public void theBrandListShowsLogosAndOpensSeriesSearchResultsAndTheFilter() throws Exception {
		CarCategoryActivity brands = (CarCategoryActivity) tab("car");
		ListView list = (ListView) brands.findViewById(R.id.car_category_list);
		assertEquals(List.of("(A)奥迪", "(B)宝马", "(B)本田", "(B)比亚迪", "(D)大众", "(F)丰田", "(J)吉利", "(X)雪佛兰"),
				texts(list, R.id.car_category_item_text));
		// Waits until the first logo has been decoded to its 40-pixel width, which shows the image
		// was loaded and set.
		waitFor("the logos", () -> ((ImageView) list.getChildAt(0).findViewById(R.id.car_category_item_image)).getDrawable().getIntrinsicWidth() == 40);

		// Position 1 is the second brand in the order above, so the series screen opens for id
		// "2".
		list.performItemClick(null, 1, 1);
		AutoSerialActivity series = startNext(brands);
		assertEquals("2", series.getIntent().getStringExtra("id"));
		assertEquals("宝马", ((TextView) series.findViewById(R.id.auto_serial_title)).getText().toString());

		((EditText) brands.findViewById(R.id.car_search_keyword)).setText("奥迪");
		brands.findViewById(R.id.car_search_button).performClick();
		Intent search = shadowOf(brands).getNextStartedActivity();
		assertEquals(CarResultActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("奥迪", search.getStringExtra("keyword"));

		brands.findViewById(R.id.car_choose_button).performClick();
		ProductSelectMachineActivity filter = startNext(brands);
		ListView criteria = (ListView) filter.findViewById(R.id.product_selectmachine_listview);
		waitFor("the car criteria", () -> texts(criteria, R.id.product_selection).equals(List.of("级别", "变速箱")));
	}

	@Test
	public void aBrandsSeriesStandInGridsPerManufacturerAndOpenTheirModels() throws Exception {
		AutoSerialActivity series = audiSeries();
		LinearLayout blocks = (LinearLayout) series.findViewById(R.id.auto_serial_content);
		assertEquals("一汽-大众奥迪", ((TextView) blocks.getChildAt(0).findViewById(R.id.auto_serial_block_title)).getText().toString());
		assertEquals("奥迪(进口)", ((TextView) blocks.getChildAt(1).findViewById(R.id.auto_serial_block_title)).getText().toString());
		GridView grid = (GridView) blocks.getChildAt(0).findViewById(R.id.auto_serial_block_images);
		// The first manufacturer's grid holds three series and the second holds one.
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals(1, ((GridView) blocks.getChildAt(1).findViewById(R.id.auto_serial_block_images)).getAdapter().getCount());
		waitFor("the pictures", () -> ((ImageView) grid.getChildAt(2).findViewById(R.id.auto_serial_image)).getDrawable().getIntrinsicWidth() == 160);

		// The grid's third item opens the model list for series 503, and the brand id travels
		// along with it.
		grid.performItemClick(null, 2, grid.getAdapter().getItemId(2));
		CarModelActivity models = startNext(series);
		assertEquals("503", models.getIntent().getStringExtra("id"));
		assertEquals("1", models.getIntent().getStringExtra("brandId"));
	}

	@Test
	public void aSeriesShowsItsHeaderTenModelsAtATimeAndTheApplyPanel() throws Exception {
		AutoSerialActivity series = audiSeries();
		GridView grid = (GridView) ((LinearLayout) series.findViewById(R.id.auto_serial_content)).getChildAt(0).findViewById(R.id.auto_serial_block_images);
		grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
		CarModelActivity models = startNext(series);
		ListView list = (ListView) models.findViewById(R.id.car_model_list);
		// The first page holds ten models, while the header counts all 13.
		waitFor("the first ten models", () -> texts(list, R.id.car_model_item_title).size() == 10);
		assertEquals("奥迪A4L", ((TextView) models.findViewById(R.id.car_model_title)).getText().toString());
		assertEquals("共有13个车型", ((TextView) models.findViewById(R.id.car_model_list_header_count)).getText().toString());
		// The first scroll to the end loads the last three. The second finds no further page and
		// leaves no footer.
		scrollToEnd(list);
		assertEquals(13, texts(list, R.id.car_model_item_title).size());
		scrollToEnd(list);
		assertEquals(0, list.getFooterViewsCount());

		list.performItemClick(null, 1, 0);
		assertEquals("50101", startNext(models).getIntent().getStringExtra("id"));
		models.findViewById(R.id.car_model_list_header_bbs).performClick();
		BbsTopicListActivity forum = startNext(models);
		assertEquals("101", forum.getIntent().getStringExtra("id"));
		models.findViewById(R.id.car_model_list_header_image).performClick();
		PictureListActivity pictures = startNext(models);
		// The picture button passes the series group id as a long, together with the type
		// "serialGroupId".
		assertEquals(501L, pictures.getIntent().getLongExtra("id", 0));
		assertEquals("serialGroupId", pictures.getIntent().getStringExtra("type"));

		View apply = models.findViewById(R.id.car_model_list_header_400);
		assertEquals(View.VISIBLE, apply.getVisibility());
		apply.performClick();
		Intent call = shadowOf(models).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4008001234", call.getDataString());
	}

	@Test
	public void carResultsSortFourWaysPageAndOpenADetail() throws Exception {
		CarResultActivity results = audiResults();
		ListView rows = (ListView) results.findViewById(R.id.car_result_listview);
		assertEquals("奥迪A4L 2024款 35 TFSI 时尚动感型", texts(rows, R.id.car_result_title).get(0));
		scrollToEnd(rows);
		// The first page holds 20 results; scrolling to the end brings the 21st. Scrolling again
		// hides the footer, since no page is left.
		waitFor("all 21", () -> texts(rows, R.id.car_result_title).size() == 21);
		scrollToEnd(rows);
		assertEquals(View.INVISIBLE, results.findViewById(R.id.footer_layout).getVisibility());

		sort(results, R.id.car_result_new, "奥迪A4L 2024款 45 TFSI quattro 旗舰型");
		sort(results, R.id.car_result_cheap, "奥迪A4L 2024款 35 TFSI 时尚动感型");
		sort(results, R.id.car_result_expensive, "奥迪A8 2024款 A8L 55 TFSI quattro 旗舰型");
		// Opens the first row while the most expensive order is shown, which is model 50402.
		rows.performItemClick(null, 0, 0);
		assertEquals("50402", startNext(results).getIntent().getStringExtra("id"));
		sort(results, R.id.car_result_hot, "奥迪A4L 2024款 35 TFSI 时尚动感型");
		assertEquals("奥迪Q5L 2024款 40 TFSI 豪华动感型", texts(rows, R.id.car_result_title).get(6)); // the cheapest order has another here
	}

	@Test
	public void aFailedPageIsAskedForAgainAtTheNextScroll() throws Exception {
		CarResultActivity results = audiResults();
		ListView rows = (ListView) results.findViewById(R.id.car_result_listview);
		// Reads the private searchUrl by reflection and points the next page at port 9, where
		// nothing answers, so that request fails.
		Field url = CarResultActivity.class.getDeclaredField("searchUrl");
		url.setAccessible(true);
		Object served = url.get(results);
		url.set(results, String.valueOf(served).replace(":8780/", ":9/")); // the next page fails: no server there
		scrollToEnd(rows);
		waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(View.INVISIBLE, results.findViewById(R.id.footer_layout).getVisibility());
		// With the address restored, the next scroll asks for the same page again, and the list
		// grows to 21 instead of skipping it.
		url.set(results, served);
		scrollToEnd(rows);
		waitFor("the same page again", () -> texts(rows, R.id.car_result_title).size() == 21);
	}

	@Test
	public void theBrandListsLogoThreadEndsWithTheScreen() throws Exception {
		ActivityController<CarCategoryActivity> brands = Robolectric.buildActivity(CarCategoryActivity.class).setup();
		// Takes the private categoryThread so the test can check that it ends after the activity
		// is destroyed; the join waits at most five seconds.
		Field worker = CarCategoryActivity.class.getDeclaredField("categoryThread");
		worker.setAccessible(true);
		Thread thread = (Thread) worker.get(brands.get());
		brands.pause().stop().destroy();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	/** the search results for Audi, opened from the brand list, with their first page */
	static CarResultActivity audiResults() throws Exception {
		CarCategoryActivity brands = (CarCategoryActivity) tab("car");
		((EditText) brands.findViewById(R.id.car_search_keyword)).setText("奥迪");
		brands.findViewById(R.id.car_search_button).performClick();
		CarResultActivity results = startNext(brands);
		ListView rows = (ListView) results.findViewById(R.id.car_result_listview);
		// Results start in the hottest order with a page of 20.
		waitFor("the hottest twenty", () -> texts(rows, R.id.car_result_title).size() == 20);
		return results;
	}

	/** the Audi series, opened from the brand list */
	static AutoSerialActivity audiSeries() throws Exception {
		CarCategoryActivity brands = (CarCategoryActivity) tab("car");
		((ListView) brands.findViewById(R.id.car_category_list)).performItemClick(null, 0, 0);
		AutoSerialActivity series = startNext(brands);
		// The Audi series screen is ready once both manufacturer blocks are in place.
		waitFor("the manufacturers", () -> ((LinearLayout) series.findViewById(R.id.auto_serial_content)).getChildCount() == 2);
		return series;
	}

	/** taps the sort tab and waits for the first page, which must begin with the given model */
	private static void sort(CarResultActivity results, int tab, String first) throws Exception {
		ListView rows = (ListView) results.findViewById(R.id.car_result_listview);
		results.findViewById(tab).performClick();
		// Waits for a full first page whose top row matches, so the test does not go on with the
		// rows of the previous order.
		waitFor(first + " first", () -> texts(rows, R.id.car_result_title).size() == 20 && texts(rows, R.id.car_result_title).get(0).equals(first));
	}
}

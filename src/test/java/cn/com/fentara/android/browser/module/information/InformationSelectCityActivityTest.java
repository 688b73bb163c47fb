/*
 * Opens the market channel, picks a city in the city selector and checks three things: the choice
 * is cached through ChannelUtils, the city button is relabelled, and the market list reloads for
 * that city once the news tab gets the selector's result.
 */
package cn.com.fentara.android.browser.module.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.utils.ChannelUtils;

import java.util.Arrays;

import org.junit.Test;

public class InformationSelectCityActivityTest extends NewsTestCase {

	@Test
	public void theChosenCityIsSavedAndTheMarketListReloadsForIt() throws Exception {
		InformationBrowserActivity news = openNews();
		ListView list = (ListView) news.findViewById(R.id.information_infor_list);
		naviView(news, "行情").performClick();
		waitFor("the nationwide market", () -> titles(list).equals(Arrays.asList("全国手机行情：旗舰机型降价")));
		assertEquals(View.VISIBLE, news.findViewById(R.id.information_market_channel_layout).getVisibility());
		Button city = (Button) news.findViewById(R.id.information_market_channel_city_btn);
		assertEquals("全国行情", city.getText().toString());

		city.performClick();
		InformationSelectCityActivity select = startNext(news);
		ListView cities = (ListView) select.findViewById(R.id.information_select_city_list);
		// The selector offers four cities.
		assertEquals(4, cities.getCount());
		tap(cities, "北京");
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertEquals("北京", ChannelUtils.getCacheCity());

		// receiveResult passes the selector's result intent to the news tab's onActivityResult, as
		// returning from the selector would.
		shadowOf(news).receiveResult(select.getIntent(), Activity.RESULT_OK, shadowOf(select).getResultIntent());
		assertEquals("北京行情", city.getText().toString());
		waitFor("Beijing's market", () -> titles(list).equals(Arrays.asList("北京行情：笔记本促销")));
	}
}

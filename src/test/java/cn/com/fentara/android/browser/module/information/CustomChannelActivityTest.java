/*
 * Drives the channel customisation screen as a user would. Each test opens the news screen,
 * reaches the drag list from the menu or from the 更多 page, and drags rows by their icons. It then
 * leaves the screen and checks the title bar, the more list and the article list. The assertions
 * expect the rows after the header to split at 更多: channels up to and including it form the title
 * bar, and the rest form the more list.
 */
package cn.com.fentara.android.browser.module.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fentara.android.browser.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CustomChannelActivityTest extends NewsTestCase {

	@Test
	public void reorderedChannelsAreSavedAndTheTitleBarIsRebuiltOnReturn() throws Exception {
		InformationBrowserActivity news = openNews();
		InformationBrowserActivityTest.showMenu(news).getContentView().findViewById(R.id.information_menu_child_custom_channel).performClick();
		CustomChannelActivity custom = startNext(news);
		ListView channels = (ListView) custom.findViewById(R.id.drag_list);
		assertEquals(Arrays.asList("频道栏（按住右侧图标拖动）", "头条", "新闻", "评测", "行情", "更多", "科技", "超极本", "导购"), rows(channels));

		// 科技 from the more list to the front of the title bar
		dragRow(channels, 6, 1);
		// Moving row 6 to row 1 puts 科技 before 头条 and shifts the rows in between down by one.
		assertEquals(Arrays.asList("频道栏（按住右侧图标拖动）", "科技", "头条", "新闻", "评测", "行情", "更多", "超极本", "导购"), rows(channels));
		custom.findViewById(R.id.drag_list_back).performClick();
		assertTrue(custom.isFinishing());
		backFrom(custom);

		assertEquals(Arrays.asList("科技", "头条", "新闻", "评测", "行情", "更多"), naviTitles(news));
		ListView list = (ListView) news.findViewById(R.id.information_infor_list);
		waitFor("the first channel's articles", () -> titles(list).equals(Arrays.asList("量子计算新突破", "卫星互联网进入家庭", "科技周报：第21期", "科技周报：第20期", "科技周报：第19期")));
	}

	@Test
	public void theTitleBarKeepsAtLeastOneChannel() throws Exception {
		InformationBrowserActivity news = openNews();
		naviView(news, "更多").performClick();
		news.findViewById(R.id.information_more_list_custom_navi_btn).performClick();
		CustomChannelActivity custom = startNext(news);
		ListView channels = (ListView) custom.findViewById(R.id.drag_list);
		// Sends 头条, 新闻 and 评测 in turn from row 1 to rows 5, 4 and 3. Each lands just after 更多,
		// which leaves 行情 as the only title-bar channel.
		for (int tag = 5; tag > 2; tag--) {
			dragRow(channels, 1, tag);
		}
		// Dragging 行情 below 更多 would leave the title bar empty, so the order asserted next is
		// unchanged by this drag.
		dragRow(channels, 1, 2);
		assertEquals(Arrays.asList("频道栏（按住右侧图标拖动）", "行情", "更多", "评测", "新闻", "头条", "科技", "超极本", "导购"), rows(channels));
		custom.onBackPressed();
		backFrom(custom);

		assertEquals(Arrays.asList("行情", "更多"), naviTitles(news));
		assertEquals(View.VISIBLE, news.findViewById(R.id.information_more_list_layout).getVisibility());
		assertEquals(Arrays.asList("评测", "新闻", "头条", "科技", "超极本", "导购"),
				rows((ListView) news.findViewById(R.id.information_more_list)));
	}

	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Drag-list rows carry drag_list_item_text and more-list rows carry navi_title, so
			// this helper reads either list.
			TextView text = (TextView) row.findViewById(row.findViewById(R.id.drag_list_item_text) != null ? R.id.drag_list_item_text : R.id.navi_title);
			rows.add(text.getText().toString());
		}
		return rows;
	}

	/** presses a channel's drag icon and moves it to another row */
	static void dragRow(ListView list, int from, int to) {
		settle();
		// Settling first lets the children reflect the last drag. Adapter positions become child
		// indexes by subtracting the first visible position.
		View row = list.getChildAt(from - list.getFirstVisiblePosition());
		int x = row.findViewById(R.id.drag_list_item_image).getLeft() + 4;
		int y = row.getTop() + row.getHeight() / 2;
		// Presses 4 px inside the drag icon at the row's centre and moves to the target row's
		// centre, assuming equal row heights. For example, 60 px rows with row 6 at top 360 and
		// row 1 at top 60 give y = 390 and a move of 60 + 30 − 390 = −300.
		drag(list, x, y, list.getChildAt(to - list.getFirstVisiblePosition()).getTop() + row.getHeight() / 2 - y);
	}
}

/*
 * Follows a channel from the news tab's "more" list into its own screen, checking the list it
 * loads, its footer, the extras an article tap sends, and a pull-to-refresh whose reply fails or
 * has no articles. Those refresh cases point the activity at other responses by setting its
 * private channelUrl field through reflection.
 */
package cn.com.fentara.android.browser.module.information;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fentara.android.browser.R;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

public class InformationMoreItemActivityTest extends NewsTestCase {

	@Test
	public void aMoreChannelOpensItsOwnListToItsEndAndItsArticles() throws Exception {
		InformationBrowserActivity news = openNews();
		naviView(news, "更多").performClick();
		assertEquals(View.VISIBLE, news.findViewById(R.id.information_more_list_layout).getVisibility());
		tap((ListView) news.findViewById(R.id.information_more_list), "科技");

		InformationMoreItemActivity channel = startNext(news);
		assertEquals("科技", ((TextView) channel.findViewById(R.id.information_more_channel_name)).getText().toString());
		ListView list = (ListView) channel.findViewById(R.id.information_more_listview);
		// every article of the channel, the first two as the data lists them
		waitFor("the channel's articles", () -> titles(list).size() == 23 && titles(list).get(0).length() > 0);
		assertEquals(Arrays.asList("量子计算新突破", "卫星互联网进入家庭"), titles(list).subList(0, 2));
		View footer = channel.findViewById(R.id.footer_layout);
		// With all 23 rows already in, a single scroll to the end hides the footer, and no wait is
		// needed.
		assertEquals(View.VISIBLE, footer.getVisibility());
		scrollToEnd(list);
		assertEquals(View.GONE, footer.getVisibility());

		tap(list, "科技周报：第1期");
		Intent article = shadowOf(channel).getNextStartedActivity();
		assertEquals(InformationArticleActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("1101", article.getStringExtra("id"));
		assertEquals("科技", article.getStringExtra("channelName"));
		assertEquals("5", article.getStringExtra("channelId"));
		assertEquals("15", article.getStringExtra("channelAdvert"));

		// a failed refresh ends, and a reply without articles leaves the list as it was
		Field url = InformationMoreItemActivity.class.getDeclaredField("channelUrl");
		url.setAccessible(true);
		TextView state = (TextView) channel.findViewById(R.id.pull_to_refresh_text);
		url.set(channel, "http://localhost:8780/files/news/none.json");
		// Clicking the header starts a refresh.
		channel.findViewById(R.id.pull_to_refresh_header).performClick();
		waitFor("the refresh's end", () -> "点击刷新".equals(state.getText().toString()));
		url.set(channel, "http://localhost:8780/files/news/comment-forbidden.json");
		channel.findViewById(R.id.pull_to_refresh_header).performClick();
		// A reply without articles changes nothing on screen, so there is nothing to wait on, only
		// a fixed pause.
		Thread.sleep(1000);
		settle();
		assertEquals("量子计算新突破", titles(list).get(0));
	}

}

/*
 * Saves two forum topics as favourites by opening each and tapping its favourite button. It then
 * reaches the favourites tab through the launcher and checks the listing, opening a topic,
 * deleting one with a long press and clearing them all. favouriteTopic and confirm carry the
 * repeated steps.
 */
package cn.com.fentara.android.browser.module.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import cn.com.fentara.android.browser.AppTestCase;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.bbs.BbsTopicBrowserActivity;
import cn.com.fentara.android.browser.module.launcher.LauncherActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MoreFavoriteActivityTest extends AppTestCase {

	/**
	 * The favourite tap comes only after the load progress is hidden, that is, after the topic has
	 * loaded.
	 */
	private static void favouriteTopic(String id) throws Exception {
		BbsTopicBrowserActivity topic = Robolectric.buildActivity(BbsTopicBrowserActivity.class, new Intent().putExtra("id", id)).setup().get();
		waitFor("the topic", () -> topic.findViewById(R.id.bbs_topic_browser_loadprogress).getVisibility() != View.VISIBLE);
		topic.findViewById(R.id.bbs_favorite).performClick();
	}

	/**
	 * Clicks the positive button of the latest dialog, then idles the main looper so the click's
	 * work runs before the next assertion.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theFavouritesTabListsTopicsOpensThemAndDeletesOneOrAll() throws Exception {
		favouriteTopic("5001");
		favouriteTopic("5002");
		MoreMainActivity main = startNext(Robolectric.buildActivity(LauncherActivity.class).setup().get());
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("collection");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		MoreFavoriteActivity favourites = (MoreFavoriteActivity) main.getLocalActivityManager().getCurrentActivity();
		// The tab first shows its empty view, even with two topics saved.
		assertEquals(View.VISIBLE, favourites.findViewById(R.id.more_favorite_activity_list_empty).getVisibility());

		// The option2 view shows the saved topics, two rows.
		favourites.findViewById(R.id.gallery_image_option2).performClick();
		ListView list = (ListView) favourites.findViewById(R.id.more_favorite_activity_list);
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		// Position 1 holds 5001, the first topic saved, so the later one lists above it.
		shadowOf(list).performItemClick(1);
		Intent open = shadowOf(favourites).getNextStartedActivity();
		assertEquals(BbsTopicBrowserActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://localhost:8780/bbs/topic/5001", open.getCharSequenceExtra("url").toString());
		assertEquals("油耗实测（1）", open.getCharSequenceExtra("title").toString());

		// a long press asks before deleting and opens nothing
		View first = list.getChildAt(0);
		// The listener returns true, consuming the press so no topic opens.
		assertEquals(true, list.getOnItemLongClickListener().onItemLongClick(list, first, 0, 0));
		confirm();
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		// One topic is left after the delete.
		assertEquals(1, list.getAdapter().getCount());

		// The delete button clears every favourite, and the empty view shows again.
		favourites.findViewById(R.id.more_favorite_activity_delete).performClick();
		confirm();
		assertEquals("清空成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, favourites.findViewById(R.id.more_favorite_activity_list_empty).getVisibility());
	}
}

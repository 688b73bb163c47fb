package cn.com.fentara.android.browser.module.information;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fentara.android.browser.AppTestCase;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.launcher.LauncherActivity;
import cn.com.fentara.android.browser.module.more.MoreMainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Helpers for the news screens: the app started as a user starts it, and a user's gestures on lists.
 */
public abstract class NewsTestCase extends AppTestCase {
	protected MoreMainActivity main;

	/** starts the app from its launcher and returns the news tab once its first page shows */
	protected InformationBrowserActivity openNews() throws Exception {
		// The launcher leads to the main screen, whose current tab is the news screen.
		main = startNext(Robolectric.buildActivity(LauncherActivity.class).setup().get());
		InformationBrowserActivity news = (InformationBrowserActivity) main.getLocalActivityManager().getCurrentActivity();
		// the list loads on create and again on resume; the second load is the one that stays
		Thread.sleep(500);
		waitFor("the first page of the news list", () -> loaded((ListView) news.findViewById(R.id.information_infor_list)));
		return news;
	}

	/** the list shows its articles (while a channel loads, its rows are blank) */
	protected static boolean loaded(ListView list) {
		// A blank first title means the channel is still loading.
		return titles(list).size() > 0 && titles(list).get(0).length() > 0;
	}

	/** the user leaves the screen started over the main screen (null: any such screen) and is back on the main screen */
	protected void backFrom(Activity screen) {
		Instrumentation instrumentation = new Instrumentation();
		// The main screen is paused as well, so its resume runs as on a real return.
		instrumentation.callActivityOnPause(main);
		if (screen != null) {
			instrumentation.callActivityOnPause(screen);
		}
		instrumentation.callActivityOnResume(main);
		settle();
	}

	/** the article titles the list shows */
	protected static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// Header and footer rows are skipped; a list without an adapter gives no titles.
		for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.article_title)).getText().toString());
		}
		return titles;
	}

	/** taps the article in the news list and waits for its first page */
	protected static InformationArticleActivity openArticle(InformationBrowserActivity news, String title) throws Exception {
		ListView list = (ListView) news.findViewById(R.id.information_infor_list);
		waitFor("the list", () -> titles(list).contains(title));
		tap(list, title);
		InformationArticleActivity article = startNext(news);
		// Both the page's html and its page number must be shown.
		waitFor("the article's page", () -> page(article) != null && pageNum(article).length() > 0);
		return article;
	}

	protected static String page(InformationArticleActivity article) {
		WebView web = (WebView) article.findViewById(R.id.information_article_webview);
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	protected static String pageNum(InformationArticleActivity article) {
		return ((TextView) article.findViewById(R.id.information_article_current_page_num)).getText().toString();
	}

	/** the channel names of the title bar */
	protected static List<String> naviTitles(InformationBrowserActivity news) {
		List<String> titles = new ArrayList<String>();
		ViewGroup bar = (ViewGroup) news.findViewById(R.id.information_title_view_layout);
		for (int i = 0; i < bar.getChildCount(); i++) {
			titles.add(((TextView) bar.getChildAt(i)).getText().toString());
		}
		return titles;
	}

	/** the channel of the title bar that has the name */
	protected static View naviView(InformationBrowserActivity news, String name) {
		ViewGroup bar = (ViewGroup) news.findViewById(R.id.information_title_view_layout);
		// An unknown name gives index −1, for which getChildAt returns null.
		return bar.getChildAt(naviTitles(news).indexOf(name));
	}

	/** taps the list row that shows the text */
	protected static void tap(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// Rows without any known text view give null and never match.
			if (row != null && text.equals(text(row))) {
				list.performItemClick(row, i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static String text(View row) {
		// The first of these ids that the row has gives its text.
		for (int id : new int[] { R.id.article_title, R.id.navi_title, R.id.city_name, R.id.information_search_content_listitem }) {
			if (row.findViewById(id) != null) {
				return ((TextView) row.findViewById(id)).getText().toString();
			}
		}
		return null;
	}

	/** scrolls the list to its end and lets it come to rest there, as a finger does */
	protected static void scrollToEnd(ListView list) {
		// The last article row is selected; the upward drag then lets the list see a scroll that
		// reaches its end.
		list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
		settle();
		drag(list, list.getWidth() / 2, list.getHeight() / 2, -60);
	}

	/** a slow drag from (x, y) by dy pixels */
	protected static void drag(View view, int x, int y, int dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++) {
			// Four moves 500 ms apart, each a quarter of dy, e.g. dy 300 gives 75, 150, 225 and
			// 300; this slow pace makes no fling.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2500, MotionEvent.ACTION_UP, x, y + dy, 0));
		settle();
	}

	/** lets the main looper draw the next frames and run what is due in the next 200 ms */
	protected static void settle() {
		// idleFor also moves the clock on by 200 ms, so delayed work falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}
}

/*
 * Exercises the picture screens. The tests cover album grids under the gallery tab's options, the
 * viewer's swiping, saving, sharing and slide show, the waterfall and cover-flow views, and the
 * image loader's callbacks. They also cover failure paths: missing storage, unreachable or empty
 * lists, and a viewer with no source. Tabs are reached as a user reaches them, from the launcher
 * into MoreMainActivity and its TabHost, whose current activity comes from the
 * LocalActivityManager. Loads are awaited with waitFor, while swipes and slide-show timing drive
 * the main looper and the system clock by hand.
 */
package cn.com.fentara.android.browser.module.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.com.fentara.android.browser.AppTestCase;
import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.launcher.LauncherActivity;
import cn.com.fentara.android.browser.module.more.MoreMainActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.HttpUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class GalleryTest extends AppTestCase {

	/** the app started as a user does, on the given tab */
	private static Activity tab(String tag) throws Exception {
		// The activity the launcher starts is cast to MoreMainActivity, so the launcher has to
		// start that screen.
		MoreMainActivity main = startNext(Robolectric.buildActivity(LauncherActivity.class).setup().get());
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag(tag);
		// Switching tabs launches the tab's activity inside the group, so the current activity can
		// be read straight away.
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** the photo counts the album grid of the gallery tab's current option shows */
	private static String counts(GalleryImageConnectionMainActivity gallery) {
		// The gallery tab hosts a further activity for the chosen option, and the grid belongs to
		// that inner activity.
		GridView grid = (GridView) gallery.getLocalActivityManager().getCurrentActivity().findViewById(R.id.gallery_image_connection_grid);
		StringBuilder counts = new StringBuilder();
		// Only children the grid has laid out are read, so the result covers the albums on screen,
		// for example "5 3 2" for three albums.
		for (int i = 0; i < grid.getChildCount(); i++) {
			counts.append(((TextView) grid.getChildAt(i).findViewById(R.id.gallery_image_number)).getText()).append(' ');
		}
		return counts.toString().trim();
	}

	/** the viewer of the gallery tab's first album, as a tap on its cover opens it */
	private static ActivityController<GalleryPhotoShowActivity> openFirstAlbum() throws Exception {
		Activity detail = ((GalleryImageConnectionMainActivity) tab("gallery")).getLocalActivityManager().getCurrentActivity();
		GridView grid = (GridView) detail.findViewById(R.id.gallery_image_connection_grid);
		waitFor("the albums", () -> grid.getChildCount() > 0);
		// The click runs the grid's item listener, which starts the viewer; the started intent is
		// then built into a real viewer below.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// The controller is returned rather than the activity, so tests can pause, stop, restart
		// or destroy the viewer.
		return Robolectric.buildActivity(GalleryPhotoShowActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
	}

	/** a finger's swipe across the gallery from x to x, its slide stepped frame by frame (idling alone never ends it) */
	private static void swipe(View gallery, float from, float to) {
		float y = gallery.getHeight() / 2f;
		// Down, a move halfway and up at 0, 20 and 50 ms make a fast fling. With from < to the
		// finger drags right, toward the previous photo.
		gallery.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, to, y, 0));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Each step advances the clock by 16 ms, about one 60 Hz frame, and runs one queued task.
		// At most 100 steps (1.6 s) are taken.
		for (int frame = 0; frame < 100 && !looper.isIdle(); frame++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			looper.runOneTask();
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void theGalleryTabListsTheAlbumsOfEachOptionAndRefreshReloads() throws Exception {
		GalleryImageConnectionMainActivity gallery = (GalleryImageConnectionMainActivity) tab("gallery");
		// Option one lists three albums holding 5, 3 and 2 photos.
		waitFor("the first option's albums", () -> counts(gallery).equals("5 3 2"));

		gallery.findViewById(R.id.gallery_image_option2).performClick();
		waitFor("the second option's albums", () -> counts(gallery).equals("3 2 2"));

		// Option one's cached answer is removed. The wait below only passes once the refresh has
		// written it again, while the grid shows option two's counts.
		File cached = HttpUtils.getCacheIgnoreExpire(Config.getInterface("intf-piclib-gallery-option1"));
		assertTrue(cached.delete());
		gallery.findViewById(R.id.gallery_image_connection_refreshphotobutton).performClick();
		Activity detail = gallery.getLocalActivityManager().getCurrentActivity();
		// The spinner is VISIBLE straight after the click, before any idle, so the refresh shows
		// it without waiting for a message.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.gallery_image_connection_loadprogress).getVisibility());
		waitFor("the reloaded albums", () -> cached.exists()
				&& detail.findViewById(R.id.gallery_image_connection_loadprogress).getVisibility() == View.GONE
				&& detail.findViewById(R.id.gallery_image_connection_grid).getVisibility() == View.VISIBLE);
		assertEquals("3 2 2", counts(gallery));
	}

	@Test
	public void theViewerSwipesSavesSharesAndPlaysASlideShow() throws Exception {
		GalleryPhotoShowActivity show = openFirstAlbum().get();
		waitFor("the first photo", () -> text(show, R.id.gallery_photo_num).equals("1/5"));
		Gallery gallery = (Gallery) show.findViewById(R.id.photo_gallery);
		// Swiping right on the first photo shows the first-photo toast and keeps 1/5.
		swipe(gallery, 50, 250);
		assertEquals("已经是第一张了", ShadowToast.getTextOfLatestToast());
		assertEquals("1/5", text(show, R.id.gallery_photo_num));
		// setSelection jumps to the second photo. The wait also needs that photo's file in
		// loadedPhoto, which save and share read.
		gallery.setSelection(1);
		String url = GalleryPhotoShowActivity.imagesInfo.get(1).getUrl();
		waitFor("the second photo", () -> text(show, R.id.gallery_photo_num).equals("2/5") && GalleryAsyncImageLoader.loadedPhoto.containsKey(url));
		assertEquals("郁金香", text(show, R.id.gallery_photo_name));

		// External storage is marked mounted so that saving goes ahead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		show.findViewById(R.id.gallery_photo_save).performClick();
		// The saved file matches the served PNG byte for byte. It is stored under Env.downloadDir,
		// named after the photo and its position 2 with a .jpg suffix.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/gallery/p2.png")),
				Files.readAllBytes(new File(Env.downloadDir, "郁金香2.jpg").toPath()));

		show.findViewById(R.id.gallery_photo_share).performClick();
		Intent share = shadowOf(show).getNextStartedActivity();
		assertEquals("《郁金香》 2/5 " + show.getString(R.string.fentara_topic), share.getStringExtra("weiboContent"));
		// The share intent carries the cached file path the loader recorded for this URL.
		assertEquals(GalleryAsyncImageLoader.loadedPhoto.get(url), share.getStringExtra("weiboFilePath"));

		Menu menu = new RoboMenu(show);
		assertTrue(show.onCreateOptionsMenu(menu));
		// Starting the slide show moves on one photo at once, to 3/5, and then one more every 3
		// seconds of looper time.
		show.onOptionsItemSelected(menu.findItem(R.id.slidemenu));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3/5", text(show, R.id.gallery_photo_num));
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertEquals("4/5", text(show, R.id.gallery_photo_num));
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertEquals("5/5", text(show, R.id.gallery_photo_num));
		// At 5/5 the show stops with a toast ending in "!", which differs from the swipe toast
		// below.
		assertEquals("已经是最后一张了!", ShadowToast.getTextOfLatestToast());
		swipe(gallery, 250, 50);
		assertEquals("已经是最后一张了", ShadowToast.getTextOfLatestToast());
		assertEquals("5/5", text(show, R.id.gallery_photo_num));
		// Starting the show again on the last photo only repeats that toast.
		show.onOptionsItemSelected(menu.findItem(R.id.slidemenu));
		assertEquals("已经是最后一张了!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theWaterfallShowsTheAlbumInThreeColumnsAndATapReturnsToThatPhoto() throws Exception {
		ActivityController<GalleryPhotoShowActivity> viewer = openFirstAlbum();
		GalleryPhotoShowActivity show = viewer.get();
		waitFor("the photos", () -> text(show, R.id.gallery_photo_num).equals("1/5"));
		show.findViewById(R.id.gallery_gridphotobutton).performClick();
		// The viewer is paused and stopped, as it would be behind the new screen, so that restart
		// and resume below run its return path.
		viewer.pause().stop();
		WaterfallImageActivity waterfall = startNext(show);
		int[] columns = { R.id.waterfall_layout1, R.id.waterfall_layout2, R.id.waterfall_layout3 };
		// For the album's five photos, the wait expects ten child views in total across the three
		// columns.
		waitFor("five thumbnails", () -> {
			int views = 0;
			for (int column : columns) {
				views += ((ViewGroup) waterfall.findViewById(column)).getChildCount();
			}
			return views == 5 * 2;
		});
		// Every column receives at least one child.
		for (int column : columns) {
			assertTrue(((ViewGroup) waterfall.findViewById(column)).getChildCount() > 0);
		}

		// Thumbnails are tagged with their URL. Tapping the t4 one finishes the waterfall at once.
		waterfall.getWindow().getDecorView().findViewWithTag("http://localhost:8780/files/gallery/t4.png").performClick();
		assertTrue(waterfall.isFinishing());
		viewer.restart().resume();
		// After returning, the viewer shows the tapped photo, 4/5.
		waitFor("the tapped photo", () -> text(show, R.id.gallery_photo_num).equals("4/5"));
		assertEquals("草坪", text(show, R.id.gallery_photo_name));
	}

	@Test
	public void theCoverFlowShowsTheAlbumsAndATapOpensTheViewer() throws Exception {
		PcladyCoverFlowActivity cover = (PcladyCoverFlowActivity) tab("coverflow");
		Gallery flow = (Gallery) cover.findViewById(R.id.pclady_gallery_flow);
		// Six covers are listed, and getChildCount > 0 waits until the flow has laid some out.
		waitFor("the covers", () -> flow.getCount() == 6 && flow.getChildCount() > 0);
		flow.setSelection(3);
		// Before tapping, the fourth cover's image must already be in the loader's map.
		waitFor("the fourth cover", () -> flow.getSelectedView() != null
				&& GalleryAsyncImageLoader.loadedPhoto.containsKey("http://localhost:8780/files/gallery/p11.png"));
		flow.performItemClick(flow.getSelectedView(), 3, 3);

		GalleryPhotoShowActivity show = startNext(cover);
		// The album opened from the fourth cover has three photos.
		waitFor("the album's photos", () -> text(show, R.id.gallery_photo_num).equals("1/3"));
		assertEquals("雪峰", text(show, R.id.gallery_photo_name));

		// an answer without the groups array ends the refresh with the failure
		Files.write(HttpUtils.getCacheIgnoreExpire(Config.getInterface("intf-piclib-gallery")).toPath(), "{}".getBytes());
		cover.findViewById(R.id.pclady_gallery_refreshphotobutton).performClick();
		waitFor("the failure", () -> cover.findViewById(R.id.gallery_coverflow_exceptionText).getVisibility() == View.VISIBLE
				&& text(cover, R.id.gallery_coverflow_exceptionText).equals(cover.getString(R.string.hit_network_failure)));
		// On this screen the spinner ends INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, cover.findViewById(R.id.gallery_coverflow_connection_loadprogress).getVisibility());
	}

	@Test
	public void theLoaderCallsBackOnlyForBitmapsItHasNotGotAndNeverHandsBackARecycledOne() throws Exception {
		// a new process: no loads that earlier tests' screens left unfinished
		GalleryAsyncImageLoader.loadingUrls.clear();
		// loadingUrls and loadedPhoto are static and shared across loaders, which is why
		// loadingUrls was cleared first. Its emptiness at the end shows each load removed its URL.
		GalleryAsyncImageLoader loader = new GalleryAsyncImageLoader();
		String url = "http://localhost:8780/files/gallery/p7.png";
		List<Bitmap> loaded = new ArrayList<Bitmap>();
		GalleryAsyncImageLoader.ImageCallback callback = (bitmap, imageUrl) -> loaded.add(bitmap);

		// No bitmap is held yet, so the call returns null and the callback later receives the
		// downloaded bitmap.
		assertNull(loader.loadBitmap(url, callback));
		waitFor("the download", () -> loaded.size() == 1);
		assertNotNull(loaded.get(0));
		assertTrue(new File(GalleryAsyncImageLoader.loadedPhoto.get(url)).exists());

		// A second call returns the held bitmap directly and does not call back, so the count
		// stays at 1 after idling.
		assertSame(loaded.get(0), loader.loadBitmap(url, callback));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, loaded.size());

		// A recycled bitmap counts as absent: the call returns null and loads a fresh, unrecycled
		// copy.
		loaded.get(0).recycle();
		assertNull(loader.loadBitmap(url, callback));
		waitFor("the reload", () -> loaded.size() == 2);
		assertFalse(loaded.get(1).isRecycled());

		// An empty URL fails, and the callback receives null, so callers have to handle a null
		// bitmap.
		assertNull(loader.loadBitmap("", callback));
		waitFor("the failure", () -> loaded.size() == 3);
		assertNull(loaded.get(2));
		assertTrue(GalleryAsyncImageLoader.loadingUrls.isEmpty());
	}

	@Test
	public void savingWithStorageRemovedWritesNothing() throws Exception {
		// The album interface with modelId=103 opens the viewer straight at that album. Storage is
		// not marked mounted here.
		GalleryPhotoShowActivity show = Robolectric.buildActivity(GalleryPhotoShowActivity.class, new Intent()
				.putExtra("url", Config.getInterface("intf-piclib-albums") + "?modelId=103").putExtra("photoName", "海边日落")).setup().get();
		waitFor("the photo", () -> GalleryAsyncImageLoader.loadedPhoto.containsKey("http://localhost:8780/files/gallery/p9.png"));
		show.findViewById(R.id.gallery_photo_save).performClick();
		assertEquals("保存失败,SD卡不存在!", ShadowToast.getTextOfLatestToast());
		// Saving fails with the missing-card toast, and no file is written to the download folder.
		assertFalse(new File(Env.downloadDir, "落日9.jpg").exists());
	}

	@Test
	public void anAlbumListThatCannotBeFetchedShowsTheNetworkFailure() throws Exception {
		// An unknown path makes the fetch fail, which shows the network-failure text and hides the
		// spinner with GONE.
		Activity detail = Robolectric.buildActivity(GalleryImageConnectionDetailActivity.class,
				new Intent().putExtra("url", "http://localhost:8780/piclib/none")).setup().get();
		waitFor("the failure", () -> detail.findViewById(R.id.gallery_image_exceptionText).getVisibility() == View.VISIBLE);
		assertEquals(detail.getString(R.string.hit_network_failure), text(detail, R.id.gallery_image_exceptionText));
		assertEquals(View.GONE, detail.findViewById(R.id.gallery_image_connection_loadprogress).getVisibility());
	}

	@Test
	public void anEmptyAlbumListAndAnEmptyAlbumStopTheSpinner() throws Exception {
		// option3 gives an album list and modelId=1 gives an album; in both cases the spinner must
		// stop, GONE for the list and INVISIBLE for the viewer.
		Activity detail = Robolectric.buildActivity(GalleryImageConnectionDetailActivity.class,
				new Intent().putExtra("url", "http://localhost:8780/piclib/gallery/option3")).setup().get();
		waitFor("the empty list", () -> detail.findViewById(R.id.gallery_image_connection_loadprogress).getVisibility() == View.GONE);
		Activity show = Robolectric.buildActivity(GalleryPhotoShowActivity.class,
				new Intent().putExtra("url", Config.getInterface("intf-piclib-albums") + "?modelId=1")).setup().get();
		waitFor("the empty album", () -> show.findViewById(R.id.gallery_loadprogress).getVisibility() == View.INVISIBLE);
	}

	@Test
	public void aSlideShowEndsWithItsViewer() throws Exception {
		ActivityController<GalleryPhotoShowActivity> viewer = openFirstAlbum();
		GalleryPhotoShowActivity show = viewer.get();
		// The wait needs the first photo's file on disk. String.valueOf turns a missing entry into
		// "null", so the check stays false instead of throwing.
		waitFor("the first photo", () -> text(show, R.id.gallery_photo_num).equals("1/5") && new File(String.valueOf(
				GalleryAsyncImageLoader.loadedPhoto.get(GalleryPhotoShowActivity.imagesInfo.get(0).getUrl()))).exists());
		Menu menu = new RoboMenu(show);
		show.onCreateOptionsMenu(menu);
		show.onOptionsItemSelected(menu.findItem(R.id.slidemenu));
		shadowOf(Looper.getMainLooper()).idle();
		// Starting the show moves on one photo at once. After destroy, a further 3 seconds of
		// looper time moves nothing, so the show ends with its viewer.
		assertEquals("2/5", text(show, R.id.gallery_photo_num));
		viewer.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertEquals("2/5", text(show, R.id.gallery_photo_num));
	}

	@Test
	public void aViewerWithNeitherUrlNorIdSaysSoThroughARotationAndAReturn() throws Exception {
		ActivityController<GalleryPhotoShowActivity> viewer = Robolectric.buildActivity(GalleryPhotoShowActivity.class,
				new Intent().putExtra("photoName", "樱花")).setup();
		// Without a url or an id, the viewer shows its missing-picture text as soon as it is set
		// up.
		assertEquals("该图片不存在，请稍后在试...", text(viewer.get(), R.id.gallery_exceptionText));
		Configuration landscape = new Configuration(viewer.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Rotating and then cycling pause, stop, restart and resume must run without failing even
		// though nothing was loaded.
		viewer.configurationChange(landscape);
		viewer.pause().stop().restart().resume();
		// With nothing to show, onCreateOptionsMenu returns false, so no menu is offered.
		assertFalse(viewer.get().onCreateOptionsMenu(new RoboMenu(viewer.get())));
	}
}

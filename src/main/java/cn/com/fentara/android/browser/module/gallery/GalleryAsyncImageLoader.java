/*
 * Loads bitmaps by URL. A bitmap still held in this instance's soft cache and listed in
 * loadedPhoto is returned at once, and no callback follows. Otherwise the URL is queued on a
 * shared three-thread pool, fetched through HttpUtils' file cache and decoded there. The result is
 * recorded in the static maps and the instance cache, then handed to the callback on the main
 * thread. A null return therefore means "result comes later", not failure. loadingUrls holds each
 * URL from queuing until its main-thread callback has run.
 */
package cn.com.fentara.android.browser.module.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import cn.com.fentara.android.common.utils.HttpUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片异步加载：内存中已有的图片直接返回（不回调），否则后台下载到缓存、解码后在主线程回调
 */
public class GalleryAsyncImageLoader {
	/** 已下载的图片：url -> 本地文件路径 */
	public static Map<String, String> loadedPhoto = Collections.synchronizedMap(new HashMap<String, String>());
	/** 已下载的图片文件：url -> 文件 */
	public static Map<String, File> loadedPhotoFile = Collections.synchronizedMap(new HashMap<String, File>());
	/** 正在加载的 url */
	public static List<String> loadingUrls = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Static, so at most three downloads run at once across all instances.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	/**
	 * Bound to the main looper so callbacks reach the UI thread whatever thread called loadBitmap.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Per instance; when the system clears a soft reference, the next request for that URL
	 * downloads and decodes again.
	 */
	private final Map<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

	public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap, String imageUrl);
	}

	public Bitmap loadBitmap(final String imageUrl, final ImageCallback callback) {
		// The map is plain HashMap and download writes to it from pool threads, so every access
		// locks it.
		synchronized (imageCache) {
			SoftReference<Bitmap> reference = imageCache.get(imageUrl);
			Bitmap cached = reference == null ? null : reference.get();
			// A cleared reference gives null and a recycled bitmap (for example after
			// ImageViewManager.clearBitmap) cannot be drawn. Dropping a URL from loadedPhoto also
			// forces a reload.
			if (cached != null && !cached.isRecycled() && loadedPhoto.containsKey(imageUrl)) {
				return cached;
			}
		}
		// Requests are not merged: two calls for one URL queue two downloads and add the URL
		// twice, and each callback removes one occurrence.
		loadingUrls.add(imageUrl);
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = download(imageUrl);
				handler.post(new Runnable() {
					public void run() {
						loadingUrls.remove(imageUrl);
						// With a null callback the load still fills the caches.
						if (callback != null) {
							callback.imageLoaded(bitmap, imageUrl);
						}
					}
				});
			}
		});
		return null;
	}

	/**
	 * 瀑布流中的图片，与 loadBitmap 相同
	 */
	public Bitmap loadWalterfallBitmap(String imageUrl, ImageCallback callback) {
		return loadBitmap(imageUrl, callback);
	}

	/**
	 * Runs on a pool thread; a null or empty URL returns null without any request, so the callback
	 * gets null.
	 */
	private Bitmap download(String imageUrl) {
		if (imageUrl == null || imageUrl.length() == 0) {
			return null;
		}
		try {
			// 14 * 24 * 3600 equals 1,209,600, the number of seconds in fourteen days.
			File file = HttpUtils.downloadWithCache(imageUrl, 2, 14 * 24 * 3600, false);
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			// Nothing is recorded when decoding fails, so the URL is requested again next time.
			if (bitmap != null) {
				loadedPhoto.put(imageUrl, file.getAbsolutePath());
				loadedPhotoFile.put(imageUrl, file);
				synchronized (imageCache) {
					imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
				}
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

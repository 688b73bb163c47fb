/*
 * Fetches images on a shared three-thread pool. loadImageByUrl downloads through HttpUtils' file
 * cache and records the local path in imageFileCache. loadDrawable then decodes that file and
 * passes the Drawable to the callback on the main thread. No Drawable is kept in memory, so every
 * call downloads or reuses the file and decodes it again.
 */
package cn.com.fentara.android.browser.module.information;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import cn.com.fentara.android.common.utils.HttpUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 资讯列表图片的异步加载：后台下载到缓存，记下本地文件，在主线程回调
 */
public class AsyncImageLoader {
	/** 已下载的图片：url -> 本地文件路径 */
	public static Map<String, String> imageFileCache = Collections.synchronizedMap(new HashMap<String, String>());

	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	/**
	 * 后台加载图片，完成后在主线程回调（失败时图片为 null）
	 */
	public static void loadDrawable(final String imageUrl, final ImageCallback callback) {
		// Made from the main looper, so posting reaches the UI thread whichever thread called
		// this.
		final Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			public void run() {
				loadImageByUrl(imageUrl);
				// If this download failed but an earlier one for the URL succeeded, the earlier
				// path is still used.
				String path = imageFileCache.get(imageUrl);
				final Drawable drawable = path == null ? null : getDrawableByFile(new File(path));
				handler.post(new Runnable() {
					public void run() {
						// The callback is invoked without a null check, so callers must pass one.
						callback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		});
	}

	/**
	 * 同步下载图片并记录本地文件
	 */
	public static void loadImageByUrl(String imageUrl) {
		// Exceptions are printed and swallowed; a failure shows only as the URL missing from
		// imageFileCache.
		try {
			File file = HttpUtils.downloadWithCache(imageUrl, 2, 14 * 24 * 3600, false);
			imageFileCache.put(imageUrl, file.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取图片文件，不能解码时返回 null
	 */
	public static Drawable getDrawableByFile(File file) {
		// Drawable.createFromPath returns null when the file cannot be decoded.
		return Drawable.createFromPath(file.getAbsolutePath());
	}
}

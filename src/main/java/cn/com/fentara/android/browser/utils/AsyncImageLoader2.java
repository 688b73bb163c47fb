/*
 * Loads images by URL on worker threads, keeping decoded drawables in memory behind soft
 * references. loadDrawable returns a drawable at once when the memory cache still holds it;
 * otherwise it returns null and a thread downloads the file through HttpUtils' cache, decodes it,
 * stores it and posts the callback to the main thread. Callers must treat null as "will arrive
 * later", and they get the position back so they can match the callback to a row.
 */
package cn.com.fentara.android.browser.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import cn.com.fentara.android.common.utils.HttpUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片异步加载：内存中已有的图片直接返回，否则后台下载到缓存，成功后在主线程回调
 */
public class AsyncImageLoader2 {
	/**
	 * Soft references let the garbage collector reclaim images when memory runs low; a cleared
	 * entry counts as a miss and is loaded again. Access is synchronized because worker threads
	 * write to it.
	 */
	private final Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		public void imageLoaded(int position, Drawable imageDrawable, String imageUrl);
	}

	public Drawable loadDrawable(final int position, final String imageUrl, final ImageCallback callback) {
		synchronized (imageCache) {
			SoftReference<Drawable> reference = imageCache.get(imageUrl);
			if (reference != null && reference.get() != null) {
				return reference.get();
			}
		}
		new Thread() {
			@Override
			public void run() {
				try {
					File file = HttpUtils.downloadWithCache(imageUrl, 2, 1209600, false);
					final Drawable drawable = Drawable.createFromPath(file.getAbsolutePath());
					// When the file does not decode, the callback is never called.
					if (drawable == null) {
						return;
					}
					synchronized (imageCache) {
						imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
					}
					// Posted to the main looper so the callback can touch views.
					handler.post(new Runnable() {
						public void run() {
							callback.imageLoaded(position, drawable, imageUrl);
						}
					});
				} catch (Exception e) {
					// On any failure the callback is never called.
					e.printStackTrace();
				}
			}
		}.start();
		return null;
	}
}

/*
 * Empties the HTTP cache directory by deleting each entry in it recursively, leaving the directory
 * itself in place.
 */
package cn.com.fentara.android.common.utils;

import android.content.Context;

import java.io.File;

/**
 * 缓存清理
 */
public class CacheUtils {

	/**
	 * 清除全部网络缓存（接口数据、页面和图片）
	 */
	public static void clearAllCache(Context context) {
		File[] files = HttpUtils.cacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				FileUtils.delete(file);
			}
		}
	}
}

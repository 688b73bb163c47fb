/*
 * Loads a bitmap from the app's assets by file name, and finds a drawable resource id by
 * reflection on R.drawable. Both print any exception and return a fallback value.
 */
package cn.com.fentara.android.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.lang.reflect.Field;

import cn.com.fentara.android.browser.R;

/**
 * 资源工具类
 */
public class ResUtils {

	public static Bitmap getAssertBitmap(Context context, String fileName) {
		Bitmap bitmap = null;
		try (InputStream in = context.getAssets().open(fileName)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// null when the asset cannot be opened or decoded.
		return bitmap;
	}

	/**
	 * @param name
	 *            图片名称
	 */
	public static int getResourceId(String name) {
		// Stays -1 when R.drawable has no field of that name.
		int resourceId = -1;
		try {
			Field itemField = R.drawable.class.getDeclaredField(name);
			resourceId = itemField.getInt(R.drawable.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resourceId;
	}
}

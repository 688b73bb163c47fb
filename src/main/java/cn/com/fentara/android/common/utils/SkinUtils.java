/*
 * Applies skin files from the app's private "skin" directory to views. An image can become a
 * view's background or an ImageView's content, and a JSON file can give a TextView its title,
 * color and size. Each method builds a path from that directory and a name, and does nothing when
 * the file does not exist. Images are decoded as high-density bitmaps and then scaled to the
 * device's display density.
 */
package cn.com.fentara.android.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 皮肤工具类
 */
public class SkinUtils {

	/**
	 * 设置皮肤
	 * 
	 * @param context
	 *            参数
	 * @param view
	 *            控件
	 * @param fileName
	 *            图片名称
	 */
	public static void setSkin(Context context, View view, String fileName) {
		final File skinDir = context.getDir("skin", Context.MODE_PRIVATE);
		String path = skinDir.getAbsoluteFile() + File.separator + fileName;
		File file = new File(path);
		if (file.exists()) {
			// Only these view types get the background; any other view is left unchanged even when
			// the file exists.
			if (view instanceof LinearLayout || view instanceof FrameLayout || view instanceof RelativeLayout || view instanceof TableLayout || view instanceof AbsoluteLayout
					|| view instanceof TextView || view instanceof TabWidget || view instanceof ImageView) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// With setTargetDensity below, a 300 px wide image marked as 240 dpi is drawn 400
				// px wide on a 320 dpi screen (300 × 320 / 240).
				options.inDensity = DisplayMetrics.DENSITY_HIGH;
				// decodeFile returns null when the file cannot be decoded as an image.
				Bitmap bitmap = BitmapFactory.decodeFile(path, options);
				BitmapDrawable drawable = new BitmapDrawable(bitmap);
				drawable.setTargetDensity(context.getApplicationContext().getResources().getDisplayMetrics());
				view.setBackgroundDrawable(drawable);
			}
		}
	}

	/**
	 * 设置皮肤
	 * 
	 * @param context
	 *            参数
	 * @param view
	 *            控件
	 * @param fileName
	 *            图片名称
	 */
	public static void setSkin4Src(Context context, View view, String fileName) {
		final File skinDir = context.getDir("skin", Context.MODE_PRIVATE);
		String path = skinDir.getAbsoluteFile() + File.separator + fileName;
		File file = new File(path);
		if (file.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDensity = DisplayMetrics.DENSITY_HIGH;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			BitmapDrawable drawable = new BitmapDrawable(bitmap);
			drawable.setTargetDensity(context.getApplicationContext().getResources().getDisplayMetrics());
			// Unlike setSkin, the bitmap is decoded before the type check, so a view that is not
			// an ImageView still pays for the decode.
			if (view instanceof ImageView) {
				ImageView iv = (ImageView) view;
				iv.setImageDrawable(drawable);
			}
		}
	}

	/**
	 * 设置标题
	 * 
	 * @param context
	 *            参数
	 * @param view
	 *            控件
	 */
	public static void setTitle(Context context, View view) {
		final File skinDir = context.getDir("skin", Context.MODE_PRIVATE);
		String path = skinDir.getAbsoluteFile() + File.separator + "Launcher_Json.json";
		File file = new File(path);
		if (file.exists()) {
			// The file is read as GBK text, and its lines are joined with no separator, which JSON
			// allows because line breaks outside strings are only whitespace.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "GBK"))) {
				String line = "";
				String result = "";
				while ((line = br.readLine()) != null) {
					result = result + line;
				}
				if (!"".equals(result) && result != null) {
					// The object needs a "title" string, a "color" array of at least three ints
					// and a "size" int. A missing key throws JSONException before anything is set,
					// so the view stays as it was.
					JSONObject json = new JSONObject(result);
					if (view instanceof TextView) {
						TextView tv = (TextView) view;
						String title = json.getString("title");
						JSONArray color = json.getJSONArray("color");
						Integer size = json.getInt("size");
						if (!"".equals(title) && title != null) {
							tv.setText(title);
						}
						if (color != null) {
							// Entries 0, 1 and 2 are red, green and blue; for example, [255, 0, 0]
							// gives opaque red.
							tv.setTextColor(Color.rgb(color.getInt(0), color.getInt(1), color.getInt(2)));
						}
						// A size of 0 keeps the current text size; any other value is applied in
						// scaled pixels.
						if (!"".equals(size) && size != null && size != 0) {
							tv.setTextSize(size);
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}

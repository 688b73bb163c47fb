/*
 * Downloads a JSON list of photos on a worker thread and lays their thumbnails out in three
 * equal-width columns, waterfall style. When parsing finishes, the thread hands control to a
 * main-thread Handler. The Handler then creates one ImageView per photo in list order. Each view
 * is attached to a column only once its bitmap is available, either returned at once by
 * GalleryAsyncImageLoader or later through its callback. The first three photos go to the left,
 * centre and right columns in turn, and each later one goes to whichever column's bitmaps sum to
 * the least height. Tapping a thumbnail stores its position in GalleryPhotoShowActivity and closes
 * this screen.
 */
package cn.com.fentara.android.browser.module.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.information.HttpLoad;
import cn.com.fentara.android.common.utils.HttpUtils;

import com.imofan.android.basic.Mofang;

import dalvik.system.VMRuntime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaterfallImageActivity extends Activity {

	/**
	 * Passed to the Dalvik runtime in onCreate before any bitmaps are loaded.
	 */
	private static final float TARGET_HEAP_UTILIZATION = 0.75F;
	/**
	 * getLeastHeight returns this whenever no single column is strictly shortest, so it also
	 * covers two-way ties, not only three equal heights.
	 */
	private int ALL_HEIGHT_EQUAL_MARK = 0;
	private int LEAST_LEFT_HEIGHT_MARK = 1;
	private int LEAST_CENTER_HEIGHT_MARK = 2;
	private int LEAST_RIGHT_HEIGHT_MARK = 3;
	private LinearLayout linearLayoutLeft;
	private LinearLayout linearLayoutCenter;
	private LinearLayout linearLayoutRight;
	private List<Image> imagesInfo = null;
	private GalleryAsyncImageLoader asyncImageLoader = new GalleryAsyncImageLoader();
	private final int bottom = 5; // 图片之间的空隙
	private Display display = null;
	private int index = 0;
	private ImageButton backButton;
	private int nextColumn = 0; // 各栏高度相等时，轮流将图片放入三栏
	private ArrayList<Integer> imageHeight = new ArrayList<Integer>();
	private HashMap<LinearLayout, ArrayList<Drawable>> maps = new HashMap<LinearLayout, ArrayList<Drawable>>();
	/**
	 * One list per column (left, centre, right), summed by calculateImageHeight to pick the
	 * shortest column. Being static, they belong to the class rather than to one activity
	 * instance.
	 */
	public static ArrayList<Bitmap> bitmaps1 = new ArrayList<Bitmap>();
	public static ArrayList<Bitmap> bitmaps2 = new ArrayList<Bitmap>();
	public static ArrayList<Bitmap> bitmaps3 = new ArrayList<Bitmap>();
	public static String jsonUrl;
	/**
	 * A third of the display width, used both as each column's width and as each thumbnail's
	 * width.
	 */
	private int waterfallWidth;
	// 图片的点击事件
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 检测查看的那张图片，进入查看页面自动滚动到其位置
			GalleryPhotoShowActivity.gridPhotoPosition = v.getId();
			onBackPressed();
		}
	};

	/**
	 * Null lists or bitmaps are ignored, so a failed load places its view but adds nothing to the
	 * column height. A bitmap already in the list is not counted twice.
	 */
	private void addBitmap(ArrayList<Bitmap> bitmaps, Bitmap bit) {
		if (bitmaps != null && bit != null) {
			if (!bitmaps.contains(bit)) {
				bitmaps.add(bit);
			} else {
				bit.recycle();
			}
		}
	}

	/**
	 * 缩略图地址为空时，以正方形加载图片
	 * 
	 * @param imgUrl
	 */
	private void addEqualWaterfallImage(String imgUrl, final int column) {
		// Used when a photo has no thumbUrl, so the view gets a fixed square size instead of one
		// taken from the bitmap.
		final ImageView iv = new ImageView(getApplicationContext());
		iv.setId(index);
		index++;
		// 设置唯一标示
		iv.setTag(imgUrl);
		iv.setOnClickListener(listener);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setLayoutParams(new LinearLayout.LayoutParams(waterfallWidth,
				waterfallWidth));
		// If the loader returns null, the view stays detached until the callback delivers a
		// bitmap. The callback then places it with the same column argument.
		Bitmap bitmap = asyncImageLoader.loadWalterfallBitmap(imgUrl,
				new GalleryAsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
						// findViewWithTag on iv matches iv itself only while its tag still equals
						// the delivered URL.
						ImageView imageViewByTag = (ImageView) iv
								.findViewWithTag(imageUrl);
						if (imageViewByTag != null && imageBitmap != null) {
							imageViewByTag.setImageBitmap(imageBitmap);
						}
						// Runs even when imageBitmap is null, so the view is still added to the
						// layout.
						controlImageLocation(column, imageBitmap, iv);
					}
				});
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
			controlImageLocation(column, bitmap, iv);
		}

	}

	/**
	 * 瀑布流模拟，将一个线性布局分3栏排列图片
	 * 
	 * @column 0 代表左边一栏，1代表中间一栏，2代表右边一栏,其他数字，根据前面数据的规律排列图片
	 */
	private void addWaterfallImage(String thumbUrl, final int column) {
		final ImageView iv = new ImageView(getApplicationContext());
		iv.setId(index);
		index++;
		// 设置唯一标示
		iv.setTag(thumbUrl);
		iv.setOnClickListener(listener);
		// Height is WRAP_CONTENT here, so the view's height follows the loaded bitmap rather than
		// being square.
		iv.setLayoutParams(new LinearLayout.LayoutParams(waterfallWidth,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

		Bitmap bitmap = asyncImageLoader.loadWalterfallBitmap(thumbUrl,
				new GalleryAsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
						ImageView imageViewByTag = (ImageView) iv
								.findViewWithTag(imageUrl);
						if (imageViewByTag != null && imageBitmap != null) {
							imageViewByTag.setImageBitmap(imageBitmap);
						}
						controlImageLocation(column, imageBitmap, iv);
					}
				});

		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
			controlImageLocation(column, bitmap, iv);
		}
	}

	/**
	 * 将图片放入对应的一栏，超出前三张时放入高度最低的一栏
	 * 
	 * @param column
	 */
	private void controlImageLocation(int column, Bitmap bitmap, ImageView iv) {

		// 添加图片后面的空隙
		LinearLayout ll = new LinearLayout(getApplicationContext());
		// A spacer `bottom` pixels tall is appended after every image, and calculateImageHeight
		// adds the same 5 per bitmap to keep the totals in step.
		ll.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, bottom));

		// The caller passes the photo's list position as column, so only the first three photos
		// hit these fixed branches. Every later photo takes the height-based branch.
		if (column == 0) {
			linearLayoutLeft.addView(iv);
			linearLayoutLeft.addView(ll);
			addBitmap(bitmaps1, bitmap);
		} else if (column == 1) {
			linearLayoutCenter.addView(iv);
			linearLayoutCenter.addView(ll);
			addBitmap(bitmaps2, bitmap);
		} else if (column == 2) {
			linearLayoutRight.addView(iv);
			linearLayoutRight.addView(ll);
			addBitmap(bitmaps3, bitmap);
		} else {
			// 取得已经显示的图片高度
			int leftHeightTo = calculateImageHeight(bitmaps1);
			int centerHeightTo = calculateImageHeight(bitmaps2);
			int rightHeightTo = calculateImageHeight(bitmaps3);
			int minHeight = getLeastHeight(leftHeightTo, centerHeightTo,
					rightHeightTo);

			if (LEAST_LEFT_HEIGHT_MARK == minHeight) {
				linearLayoutLeft.addView(iv);
				linearLayoutLeft.addView(ll);
				addBitmap(bitmaps1, bitmap);
			} else if (LEAST_CENTER_HEIGHT_MARK == minHeight) {
				linearLayoutCenter.addView(iv);
				linearLayoutCenter.addView(ll);
				addBitmap(bitmaps2, bitmap);
			} else if (LEAST_RIGHT_HEIGHT_MARK == minHeight) {
				linearLayoutRight.addView(iv);
				linearLayoutRight.addView(ll);
				addBitmap(bitmaps3, bitmap);
			} else {// 某两栏的高度相等或全相等，则轮流将图片放入三栏
				if (nextColumn == 0) {
					linearLayoutLeft.addView(iv);
					linearLayoutLeft.addView(ll);
					addBitmap(bitmaps1, bitmap);
				} else if (nextColumn == 1) {
					linearLayoutCenter.addView(iv);
					linearLayoutCenter.addView(ll);
					addBitmap(bitmaps2, bitmap);
				} else if (nextColumn == 2) {
					linearLayoutRight.addView(iv);
					linearLayoutRight.addView(ll);
					addBitmap(bitmaps3, bitmap);
				}
				// Advances the rotation only when heights tie. It wraps 2 back to 0, so ties are
				// handed out left, centre, right, left.
				nextColumn++;
				if (nextColumn >= 3)
					nextColumn = 0;
			}
		}
	}

	/**
	 * 初始化、适配屏幕
	 */
	private void initView() {
		linearLayoutLeft = (LinearLayout) findViewById(R.id.waterfall_layout1);
		linearLayoutCenter = (LinearLayout) findViewById(R.id.waterfall_layout2);
		linearLayoutRight = (LinearLayout) findViewById(R.id.waterfall_layout3);

		ViewGroup.LayoutParams layoutParams = linearLayoutLeft.getLayoutParams();
		layoutParams.width = waterfallWidth;
		linearLayoutLeft.setLayoutParams(layoutParams);

		layoutParams = linearLayoutCenter.getLayoutParams();
		layoutParams.width = waterfallWidth;
		linearLayoutCenter.setLayoutParams(layoutParams);

		layoutParams = linearLayoutRight.getLayoutParams();
		layoutParams.width = waterfallWidth;
		linearLayoutRight.setLayoutParams(layoutParams);

		new HandleJson().start();
	}

	/**
	 * 计算每栏图片显示的高度
	 * 
	 * @param list
	 * @return
	 */
	public int calculateImageHeight(ArrayList<Bitmap> list) {
		int height = 0;
		int len = list.size();
		for (int i = 0; i < len; i++) {
			// each bitmap adds its height and the gap below it: three bitmaps add 3*5 = 15 of gaps
			height += list.get(i).getHeight() + bottom;
		}
		return height;
	}

	/**
	 * 返回分栏高度最低的栏数
	 * 
	 * @param left
	 * @param center
	 * @param right
	 * @return
	 */
	public int getLeastHeight(int left, int center, int right) {
		// Each comparison is strict. For example, left 300, centre 300, right 500 matches no
		// branch and falls through to ALL_HEIGHT_EQUAL_MARK.
		if (left < center && left < right) {
			return LEAST_LEFT_HEIGHT_MARK;
		} else if (center < left && center < right) {
			return LEAST_CENTER_HEIGHT_MARK;
		} else if (right < left && right < center) {
			return LEAST_RIGHT_HEIGHT_MARK;
		}
		return ALL_HEIGHT_EQUAL_MARK;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VMRuntime.getRuntime().setTargetHeapUtilization(TARGET_HEAP_UTILIZATION);
		setContentView(R.layout.gallery_waterfall_activity);
		jsonUrl = GalleryPhotoShowActivity.jsonUrl;
		display = getWindowManager().getDefaultDisplay();
		// Integer division: a 720-pixel-wide display gives columns 240 wide, dropping any
		// remainder.
		waterfallWidth = display.getWidth() / 3;
		// With a width of 240 this list holds 480, 320, 240 and 160.
		imageHeight.add(waterfallWidth * 2);
		imageHeight.add(waterfallWidth * 4 / 3);
		imageHeight.add(waterfallWidth);
		imageHeight.add(waterfallWidth * 2 / 3);
		backButton = (ImageButton) findViewById(R.id.back_photo);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Must run after setContentView, which provides the column layouts, and after
		// waterfallWidth is set, because initView sizes the columns with it.
		initView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Mofang.onResume(this, "图库-图片列表");
	}

	public ArrayList<Integer> sortImageHeight(ArrayList<Integer> list) {
		Collections.sort(list, Collections.reverseOrder());
		return list;
	}

	/**
	 * Created on the main thread with the no-argument constructor, so handleMessage runs there and
	 * may add views. Only what == 0 does any work; failure messages fall to default.
	 */
	Handler myMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// column simply counts up with y, giving 0, 1, 2 for the first three photos and 3
				// or more afterwards.
				int k = 0;
				int column = 0;
				// 从头循环集合 加载图片 从3栏开始 不能事先确定每栏加载几张
				for (int y = 0; y < imagesInfo.size(); y++) {

					String thumbUrl = imagesInfo.get(y).getThumbUrl();
					if (thumbUrl != null && !"".equals(thumbUrl)) {
						addWaterfallImage(thumbUrl, column);
					} else {
						String thumb = imagesInfo.get(y).getThumb();
						addEqualWaterfallImage(thumb, column);
					}
					k++;
					if (k > 3) {
						sortImageHeight(imageHeight);
						k = 0;
					}
					column++;
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private class HandleJson extends Thread {
		public void run() {
			// Assigned on this worker thread and read by the Handler only after message 0 arrives.
			imagesInfo = new ArrayList<Image>();
			Message message = new Message();
			try {
				String jsonStr = HttpLoad.getJsonStrByFile(HttpUtils
						.downloadWithCache(jsonUrl, 1, 14 * 24 * 60 * 60, false));
				if (jsonStr != null) {
					JSONObject json = new JSONObject(jsonStr);
					JSONArray jsonArray = json.getJSONArray("photos");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jresult = (JSONObject) jsonArray.opt(i);
						Image image = new Image();
						// A missing or non-numeric id makes parseInt throw NumberFormatException,
						// which skips the IOException and JSONException handlers and lands in the
						// generic catch below.
						image.setId(Integer.parseInt(jresult.optString("id")));
						image.setDesc(jresult.optString("desc"));
						image.setName(jresult.optString("name"));
						image.setThumb(jresult.optString("thumb"));
						image.setThumbUrl(jresult.optString("thumbUrl"));
						imagesInfo.add(image);
						// Message 0 is sent only while handling the last element, so an empty
						// photos array or a null jsonStr sends nothing and no thumbnails are
						// shown.
						if (i == jsonArray.length() - 1) {
							message.what = 0;
							myMessageHandler.sendMessage(message);
						}
					}
				}
			} catch (IOException e) {
				// Message 1 matches no case in myMessageHandler, so the screen simply stays empty.
				message.what = 1;
				myMessageHandler.sendMessage(message);
				e.printStackTrace();
			} catch (JSONException e) {
				message.what = 1;
				myMessageHandler.sendMessage(message);
				e.printStackTrace();
			} catch (Exception e) {
				try {
					// On any other exception, the cached copy is read regardless of its age.
					// Message 1 is sent only when no cached text comes back; otherwise nothing is
					// sent.
					String jsonStr = HttpLoad.getJsonStrByFile(HttpUtils.getCacheIgnoreExpire(jsonUrl));
					if (jsonStr == null) {
						message.what = 1;
						myMessageHandler.sendMessage(message);
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				e.printStackTrace();
			}
		}
	}
}

/*
 * Shows an album of photos one at a time in a full-screen horizontal Gallery, with a JSON list
 * address taken from the launching intent or built from a model id. A background HandleJson thread
 * downloads the list (with a cache fallback), parses the "photos" array into the static imagesInfo
 * list, and posts message 0 or 1 to myMessageHandler, which refreshes the adapter or shows the
 * error text. The adapter's getView and the selection listener both call loadPhoto: it reuses a
 * decoded bitmap, decodes a cached file recorded in GalleryAsyncImageLoader.loadedPhoto, or asks
 * the async loader to fetch one. Decoded bitmaps are kept per position and recycled once they fall
 * outside the visible range. Buttons and menu items save the current photo to Env.downloadDir,
 * share it, open a grid screen, or run a slide show that a Handler advances every three seconds.
 */
package cn.com.fentara.android.browser.module.gallery;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.module.information.HttpLoad;
import cn.com.fentara.android.browser.utils.CountUtils;
import cn.com.fentara.android.common.activity.WeiboLoginActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.oauth.SinaOAuth;
import cn.com.fentara.android.common.utils.DisplayUtils;
import cn.com.fentara.android.common.utils.FileUtils;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.NetworkUtils;

import com.imofan.android.basic.Mofang;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryPhotoShowActivity extends BaseActivity {

	/**
	 * Static, so the address set by the most recently created instance is the one HandleJson
	 * reads.
	 */
	public static String jsonUrl;
	/**
	 * Set by the selection listener; save and share index imagesInfo with it.
	 */
	public static int currentPosition;
	/**
	 * Replaced as a whole by HandleJson after a full parse; getCount treats null as an empty
	 * album.
	 */
	public static List<Image> imagesInfo = null;
	/**
	 * Refers to the same map object as GalleryAsyncImageLoader.loadedPhoto, mapping a photo URL to
	 * a local file path; a hit whose file exists lets loadPhoto decode from disk.
	 */
	private Map<String,String> recoredBitmap = GalleryAsyncImageLoader.loadedPhoto;
	private ProgressBar galleryProgress;
	private ImageView galleryDefaultImage;
	private Gallery photoGallery;
	private ImageButton gridPhotoButton;
	private ImageButton refreshPhotoButton;
	private GalleryAsyncImageLoader asyncImageLoader = new GalleryAsyncImageLoader();
	/**
	 * Any value other than -1 makes the next getView load that position and jump the gallery to
	 * it, after which it is reset to -1.
	 */
	protected static int gridPhotoPosition = -1;
	private ImageAdapter adapter;
	private String imageName;
	private TextView photo_name;
	private TextView photo_num;
	private TextView galleryExceptionText;
	private FrameLayout bannerImage;
	private LinearLayout photoBg;
	private ImageView sharePhoto;
	private ImageView savePhoto;
	private ImageButton backButton;
	/**
	 * Decoded bitmaps keyed by gallery position; loadPhoto fills it, and releaseBitmap and
	 * freeBitmapFromIndex remove and recycle entries.
	 */
	private HashMap<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();
	/**
	 * True while the banner, grid button and bottom bar are hidden by isOrNoFullScrenn.
	 */
	private boolean isFullScreen = false;
	private static final float TARGET_HEAP_UTILIZATION = 0.75f;
	public static Toast firstToast;
	public static Toast lastToast;
	/**
	 * Set by the refresh button; HandleJson reads it to choose a forced download and then clears
	 * it.
	 */
	private boolean isRefresh = false;
	/**
	 * True while SlideShow is posted; every stop path both removes the callback and clears this
	 * flag.
	 */
	private boolean isSlide = false;
	private Handler handlerSlide = new Handler();
	/**
	 * Written by the selection listener and mySlideShow; the slide menu checks the cached file at
	 * this position.
	 */
	private int nextPosition;
	private static final long time = 3000;//幻灯片间隔3秒
	private String modelId = null;
	private String photoName = null;
	private DisplayMetrics dm = null;//获取屏幕的高度和宽度
	private int width = 0;//获取屏幕的高度和宽度
	private int height = 0;//获取屏幕的高度和宽度
	/**
	 * Set in onConfigurationChanged; while true, hiddenOrShow and isOrNoFullScrenn keep the banner
	 * and grid button hidden.
	 */
	private boolean isLANDSCAPE = false;
	
	/**计算屏幕大小*/
	private void calculateScreenSize(){
		// width and height become every gallery item's layout size, so a photo fills the screen;
		// they are recalculated on rotation.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
	}
	
	/**
	 * Canonical paths resolve ".." and links, so a photo name such as "../x" gives
	 * "/sdcard/x.jpg", which fails against base "/sdcard/dl/". The separator is appended so that
	 * "/sdcard/dlx/a.jpg" does not match "/sdcard/dl".
	 */
	private boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	private void displayToast(String msg) {
		Toast.makeText(GalleryPhotoShowActivity.this, msg, Toast.LENGTH_SHORT)
		.show();
	}
	
	
	/**
	 * Both ends are exclusive: (12, 32) removes and recycles positions 13 through 31.
	 */
	private void freeBitmapFromIndex(int start,int end){
		for(int i = start + 1; i < end; i++){
			Bitmap bitmap = bitmaps.get(i);
			bitmaps.remove(i);
			if( bitmap != null && !bitmap.isRecycled()){
				bitmap.recycle();
			}
		}
	}
	
	/**
	 * The bottom bar is shown only in portrait, outside full screen, and when the position already
	 * has a decoded bitmap.
	 */
	private void hiddenOrShow(Bitmap bitmap ,boolean isFullScreen){
		if(isLANDSCAPE) {
			
			photoBg.setVisibility(View.INVISIBLE);
		} else if(bitmap != null && !isFullScreen) {  
			photoBg.setVisibility(View.VISIBLE); 
		} else if(bitmap != null && isFullScreen) {
			photoBg.setVisibility(View.INVISIBLE); 
		} else if(bitmap == null) {
			photoBg.setVisibility(View.INVISIBLE); 
		} 
	}
	
	/**
	 * The argument is the current state: false hides the chrome and sets the flag, true restores
	 * it. Callers pass isFullScreen to toggle. Leaving full screen in landscape shows only the
	 * bottom bar.
	 */
	private void isOrNoFullScrenn(boolean isFullScreen) {
		if (!isFullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			bannerImage.setVisibility(View.INVISIBLE);
			gridPhotoButton.setVisibility(View.INVISIBLE);
			photoBg.setVisibility(View.INVISIBLE);
			
			this.isFullScreen = true;
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			if(isLANDSCAPE){
				bannerImage.setVisibility(View.INVISIBLE);
				gridPhotoButton.setVisibility(View.INVISIBLE);
				photoBg.setVisibility(View.VISIBLE);
			}else{
				bannerImage.setVisibility(View.VISIBLE);
				gridPhotoButton.setVisibility(View.VISIBLE);
				photoBg.setVisibility(View.VISIBLE);	
			}
			this.isFullScreen = false;
		}
	}
	
	/**
	 * Each run advances one photo and reposts itself after time ms; removeCallbacks is the only
	 * way it stops.
	 */
	Runnable SlideShow = new Runnable() {
		
		public void run() {
			mySlideShow();
			handlerSlide.postDelayed(SlideShow, time);
		}
	};
	
	
	/**
	 * Called on each selection: hiddenOrShow runs first, then isOrNoFullScrenn(false) enters full
	 * screen and hides the bar again.
	 */
	private void loadPhoto(String url, int position) {
		Bitmap bitmap = bitmaps.get(position);
		
		hiddenOrShow(bitmap,this.isFullScreen);
		this.isOrNoFullScrenn(false);

	}

	/**
	 * Three cases: a bitmap already decoded for this position is reused; a recorded cached file is
	 * decoded and stored; otherwise the async loader fetches the image and the callback stores it.
	 */
	private void loadPhoto(String url, final ImageView imageView ,final int position) {
		FileInputStream fs = null;
		GalleryAsyncImageLoader.loadedPhotoFile.clear();
		
		galleryExceptionText.setVisibility(View.INVISIBLE);
		
		if (recoredBitmap.containsKey(url) && new File(recoredBitmap.get(url)).exists()) {
			Bitmap bitmap = bitmaps.get(position);
			
			if( bitmap != null){
				galleryDefaultImage.setVisibility(View.INVISIBLE);
				galleryExceptionText.setVisibility(View.INVISIBLE);
				galleryProgress.setVisibility(View.INVISIBLE);
				imageView.setImageBitmap(bitmap);
			} else {
				// Purgeable pixels can be reclaimed by the system under memory pressure, and the
				// 16 KB buffer is reused as decode scratch space.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither = false;
				options.inPurgeable = true;
				options.inTempStorage = new byte[16 * 1024];
				File file = new File(recoredBitmap.get(url));
				try {
					// If opening fails, fs stays null and the else branch shows the default image,
					// spinner and error text.
					fs = new FileInputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if (fs != null) {
					try {
						bitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, options);
						galleryDefaultImage.setVisibility(View.INVISIBLE);
						galleryExceptionText.setVisibility(View.INVISIBLE);
						galleryProgress.setVisibility(View.INVISIBLE);
						imageView.setImageBitmap(bitmap);
						bitmaps.put(position, bitmap);
					}catch (IOException e) {
						e.printStackTrace();
					} finally {
						// The stream is closed in finally, whether or not decoding threw.
						if (fs != null) {
							try {
								fs.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					imageView.setImageResource(R.drawable.gallery_default);
					this.galleryProgress.setVisibility(View.VISIBLE);
					this.galleryExceptionText.setVisibility(View.VISIBLE);
				}
			} 
		} else {
			// The callback captures this call's imageView and position, so a result lands on the
			// view it was requested for even though the adapter's imageView field changes.
			this.asyncImageLoader.loadBitmap(url,
					new GalleryAsyncImageLoader.ImageCallback() {
				public void imageLoaded(Bitmap imageBitmap,String imageUrl) {
					galleryExceptionText.setVisibility(View.INVISIBLE);
					// A null bitmap means the fetch failed: the spinner is hidden, the error text
					// is shown and the placeholder stays.
					if (imageBitmap == null) {
						galleryProgress.setVisibility(View.INVISIBLE);
						galleryExceptionText.setVisibility(View.VISIBLE);
						imageView.setImageResource(R.drawable.gallery_default);
					} else {
						bitmaps.put(position, imageBitmap);
						imageView.setImageBitmap(imageBitmap);
						galleryExceptionText.setVisibility(View.INVISIBLE);
						galleryDefaultImage.setVisibility(View.INVISIBLE);
						// The spinner stays up while the loader still has pending requests in
						// loadingUrls.
						if (GalleryAsyncImageLoader.loadingUrls.size() == 0) {	
							galleryProgress.setVisibility(View.INVISIBLE);
						}
					}
				}
			});
		}
	}
	
	/**
	 * 释放可见范围之外的图片
	 */
	private void releaseBitmap(){
		// Keeps only the visible window plus a margin. With positions 10–12 visible, 0–9 are
		// recycled by the loop and 13–31 by freeBitmapFromIndex(12, 32); anything from 32 on is
		// kept.
		int firstVisiblePosition = photoGallery.getFirstVisiblePosition();
		int lastVisiblePosition = photoGallery.getLastVisiblePosition();
		for (int i = 0; i < firstVisiblePosition; i++ ) {
			Bitmap bitmap = bitmaps.get(i);
			bitmaps.remove(i);
			if( bitmap != null){
				bitmap.recycle();
			}
		}
		
	
		freeBitmapFromIndex(lastVisiblePosition,lastVisiblePosition + 20);
		

	}

	/**
	 * Item and id are both the position; each view is an ImageView sized to the screen that
	 * loadPhoto fills.
	 */
	private class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private ImageView imageView;
		private Integer defaultImages = R.drawable.gallery_default;

		public ImageAdapter(Context c) {
			mContext = c;
		}
		public int getCount() {
			
			return imagesInfo == null ? 0 : imagesInfo.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reused views are reset to the placeholder and the spinner is shown before loading, so a
		 * recycled view never shows a previous photo while the new one loads.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				imageView = new ImageView(mContext);
			} else {
				imageView = (ImageView) convertView;
			}
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(new Gallery.LayoutParams(width ,
					height));
			imageView.setImageResource(defaultImages);
			
			galleryProgress.setVisibility(View.VISIBLE);
			// Example: with gridPhotoPosition 7, this view is loaded for photo 7 and the gallery
			// jumps there; the reset to -1 lets later calls use their own positions.
			if (gridPhotoPosition != -1) {
				photoGallery.setVisibility(View.VISIBLE);
				position = gridPhotoPosition;
				photoGallery.setSelection(position);
				gridPhotoPosition = -1;
			} 
			
			if (imagesInfo.size() > 0) {
				String imageUrl = imagesInfo.get(position).getUrl();
				String preImageUrl;
				if (position + 1 == imagesInfo.size() && imagesInfo.size() > 0) {
					preImageUrl = imagesInfo.get(imagesInfo.size() - 1).getUrl();
				} else if (imagesInfo.size() > 0) {
					preImageUrl = imagesInfo.get(position + 1).getUrl();
				}
				loadPhoto(imageUrl, imageView , position);
			}
			return imageView;
		}
	}

	/**
	 * Shows the placeholder and spinner, then starts a new HandleJson thread on each call; when a
	 * grid position is pending, the bottom bar is also hidden.
	 */
	public void updateGallery() {
		if (gridPhotoPosition != -1) {
			galleryDefaultImage.setVisibility(View.VISIBLE);
			galleryProgress.setVisibility(View.VISIBLE);
			photoBg.setVisibility(View.INVISIBLE);
			
		}
		galleryDefaultImage.setVisibility(View.VISIBLE);
		galleryProgress.setVisibility(View.VISIBLE);
		new HandleJson().start();
	}

	/**
	 * Reapplies the chrome for the new orientation, resizes the root frame, and notifies the
	 * adapter so getView rebuilds items with the new width and height.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		/**
		 * 切换横竖屏时调用这个方法
		 */
		super.onConfigurationChanged(newConfig);
		// With neither url nor id onCreate stopped before the views were looked up: nothing to lay out.
		if (adapter == null) {
			return;
		}
		int orientation = this.getResources().getConfiguration().orientation; // 获取屏幕方向
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {	// 回到竖屏模式

			// In portrait the current full-screen state is reapplied with isLANDSCAPE false, so
			// the banner returns if not full screen.
			this.calculateScreenSize();
			isLANDSCAPE = false;
			if(isFullScreen){
				this.isOrNoFullScrenn(false);
			} else {
				this.isOrNoFullScrenn(true);
			}

		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) { //横屏模式
			this.calculateScreenSize();
			isLANDSCAPE = true;
			// Landscape hides the chrome without changing isFullScreen, so returning to portrait
			// restores the earlier state.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			bannerImage.setVisibility(View.INVISIBLE);
			gridPhotoButton.setVisibility(View.INVISIBLE);
			photoBg.setVisibility(View.INVISIBLE);
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				Env.display.getWidth(),
				Env.display.getHeight());
		FrameLayout content = (FrameLayout) findViewById(R.id.gallery_photo_showactivity);
		content.setLayoutParams(params);
		this.adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Order matters: the layout is set before any findViewById, and the adapter is set before
		// updateGallery, whose message handler notifies it.
		super.onCreate(savedInstanceState);
		VMRuntime.getRuntime().setTargetHeapUtilization(TARGET_HEAP_UTILIZATION); // 设置虚拟机的内存利用率
		setContentView(R.layout.gallery_photoshow_activity);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		galleryExceptionText = (TextView)findViewById(R.id.gallery_exceptionText);
		/*得到屏幕的大小*/
		calculateScreenSize();
		
		/**得到传递的值 id号*/
		Bundle extras = getIntent().getExtras();
		jsonUrl = extras.getString("url");
        modelId = extras.getString("id");
        photoName = extras.getString("photoName");
		// Without a url, the address is built from the "intf-piclib-albums" interface plus
		// modelId; without either, the message is shown and onCreate returns before adapter is
		// created, which other callbacks test.
		if(jsonUrl == null){
			if(modelId == null ||"".equals(modelId)){
				galleryExceptionText.setText("该图片不存在，请稍后在试...");
				galleryExceptionText.setVisibility(View.VISIBLE);
				return;
			} else {
				jsonUrl = Config.getInterface("intf-piclib-albums") + "?modelId=" + modelId;
			}
		}
		
		Log.v("*****GalleryPhotoShowActivity****",jsonUrl);
		// Starts empty so the adapter count is 0 until HandleJson publishes the parsed list.
		imagesInfo = new ArrayList<Image>();

		firstToast = Toast.makeText(this, "已经是第一张了", Toast.LENGTH_SHORT);
		lastToast = Toast.makeText(this, "已经是最后一张了", Toast.LENGTH_SHORT);
		// Preset to the network-failure text; it becomes visible only when a load fails.
		galleryExceptionText.setText(R.string.hit_network_failure);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				Env.display.getWidth(), Env.display.getHeight());
		FrameLayout content = (FrameLayout) findViewById(R.id.gallery_photo_showactivity);
		content.setLayoutParams(params);
		
		// The banner padding row is fixed at 25 dp, converted to pixels.
		LinearLayout.LayoutParams linear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				DisplayUtils.convertDIP2PX(this, 25));
		LinearLayout paddLayout = (LinearLayout)findViewById(R.id.gallery_banner_padding);
		paddLayout.setLayoutParams(linear);
		
		galleryProgress = (ProgressBar) findViewById(R.id.gallery_loadprogress);
		galleryDefaultImage = (ImageView) findViewById(R.id.gallery_defaultimage);
		
		this.photo_name = (TextView) findViewById(R.id.gallery_photo_name);
		this.photo_num = (TextView) findViewById(R.id.gallery_photo_num);
		
		this.photoBg = (LinearLayout) findViewById(R.id.gallery_photo_bg);
		this.sharePhoto = (ImageView) findViewById(R.id.gallery_photo_share);
		this.savePhoto = (ImageView) findViewById(R.id.gallery_photo_save);
		this.backButton = (ImageButton) findViewById(R.id.gallery_show_image_back);
		
		photoGallery = (Gallery) findViewById(R.id.photo_gallery);
		gridPhotoButton = (ImageButton) findViewById(R.id.gallery_gridphotobutton);
		refreshPhotoButton = (ImageButton) findViewById(R.id.gallery_refreshphotobutton);
		bannerImage = (FrameLayout) findViewById(R.id.gallery_banner_image);
		
		adapter = new ImageAdapter(this);
		photoGallery.setAdapter(adapter);
		
		updateGallery();	
		// isFullScreen starts false, so the screen opens in full screen.
		this.isOrNoFullScrenn(isFullScreen);
		photoGallery.setFadingEdgeLength(0);

		/**网格显示按钮的事件监听*/
		gridPhotoButton.setOnClickListener(listener);
		/** 刷新按钮的事件监听 */
		refreshPhotoButton.setOnClickListener(listener);
		/** 后退键的事件监听 */
		this.backButton.setOnClickListener(listener);
		/** 分享的事件监听 */
		this.sharePhoto.setOnClickListener(listener);
		/** 保存的事件监听 */
		this.savePhoto.setOnClickListener(listener);
		
		/** 图库的单击事件*/
		this.photoGallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			// A tap stops any slide show and toggles full screen.
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(isSlide){
					handlerSlide.removeCallbacks(SlideShow);
					isSlide = false;
				}
				isOrNoFullScrenn(isFullScreen);
			}
		});
		
		photoGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				//更新统计
				CountUtils.incCounterAsyn(Config.COUNTER_GALLERY);
				nextPosition = position;
				currentPosition = position;
				// the gallery also makes the view of the photo beside the shown one, so the slide show
				// stops when the last photo is selected, not when its view is made
				if(isSlide && position >= imagesInfo.size() - 1){
					displayToast("已经是最后一张了!");
					handlerSlide.removeCallbacks(SlideShow);
					isSlide = false;
				}
				
				releaseBitmap();
				if (imagesInfo.size() > 0 && position >= 0 && position <= imagesInfo.size()) {
					
					// The counter is one-based: position 0 of 12 shows "1/12".
					photo_num.setText(position + 1 + "/" + imagesInfo.size());
					imageName = imagesInfo.get(position).getName();
					// A photo without its own name falls back to the photoName extra from the
					// intent.
					if(!"".equals(imageName) && imageName != null){
						photo_name.setText(imageName.trim());
					} else {
						photo_name.setText(photoName.trim());
					}
					loadPhoto(imagesInfo.get(position).getUrl(),position);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * 点击事件监听
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

	 	// Dispatches on the clicked view's id. The grid button hides the gallery before opening
	 	// WaterfallImageActivity; onRestart later reloads if gridPhotoPosition is set or shows the
	 	// gallery again.
	 	public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.gallery_gridphotobutton) {
				photoGallery.setVisibility(View.INVISIBLE);
				galleryDefaultImage.setVisibility(View.VISIBLE);
				photoBg.setVisibility(View.INVISIBLE);
				Intent intent = new Intent(GalleryPhotoShowActivity.this,
						WaterfallImageActivity.class);
				startActivity(intent);
			} else if (id == R.id.gallery_refreshphotobutton) {
				isRefresh = true;
				updateGallery();
			} else if (id == R.id.gallery_show_image_back) {
				GalleryPhotoShowActivity.this.onBackPressed();
			} else if (id == R.id.gallery_photo_share) {
				showWeibo();
			} else if (id == R.id.gallery_photo_save) {
				// Saves the current photo by copying its cached file. The target name is name plus
				// id plus ".jpg", so "Sunset" with id 42 gives "Sunset42.jpg" in Env.downloadDir.
				String url = null;
				String imageName = null;
				int imageId = 0;
				if (imagesInfo.size() > 0) {
					url = imagesInfo.get(currentPosition).getUrl();
					imageName = imagesInfo.get(currentPosition).getName();
					imageId = imagesInfo.get(currentPosition).getId();
				} 
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
					 try {
						String dirPath = Env.downloadDir.getAbsolutePath();
						File file = new File(Env.downloadDir, imageName + String.valueOf(imageId) + ".jpg");
						File sourceFile = new File(recoredBitmap.get(url));
						// The copy happens only when the cached source exists and the target
						// resolves inside the download directory; otherwise a failure toast is
						// shown.
						if (sourceFile.exists() && sourceFile != null && isInsideDir(Env.downloadDir, file)) {
							FileUtils.copyFile(sourceFile, file);
							displayToast("已保存在" + dirPath + "目录下!");
						} else {
							displayToast("保存失败!");
						}
						
					}  catch (IOException e) {
							displayToast("保存失败,网络异常!");
							e.printStackTrace();
					} catch (NullPointerException e) {
							displayToast("保存失败,网络异常!");
							e.printStackTrace();
					} 
				} else {
					displayToast("保存失败,SD卡不存在!");
				}
			}
		}
	};

	

	
	@Override
	protected void onDestroy() {
		// a slide show still posted would go on moving the views of this dead screen every 3 s
		handlerSlide.removeCallbacks(SlideShow);
		isSlide = false;
		super.onDestroy();
	}
	
	
	
	/*
	 * 幻灯片切换到下一张
	 */
	private void mySlideShow() {
		// Advances one position with a slide-left flipper animation; at the last photo it keeps
		// the current position and does not animate. setSelection fires onItemSelected, which
		// stops the show on the last photo. Example: with 12 photos and 10 selected, it moves to
		// 11 and the listener stops the show.
		nextPosition = photoGallery.getSelectedItemPosition();
		nextPosition += 1;
		if (nextPosition >= imagesInfo.size()) {
			nextPosition = photoGallery.getSelectedItemPosition();
		} else {
			ViewFlipper nextFlippers = ((ViewFlipper) findViewById(R.id.gallery_flipper));
			nextFlippers.setInAnimation(getApplicationContext(),
					R.anim.slide_left_in);
			nextFlippers.setOutAnimation(getApplicationContext(),
					R.anim.slide_left_out);
			
			nextFlippers.showNext();
			photoGallery.setSelection(nextPosition);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Order of checks: back during a slide show only stops the show; otherwise any key in full
		// screen leaves full screen; only then does back leave the screen.
		if(keyCode == KeyEvent.KEYCODE_BACK && isSlide){
			handlerSlide.removeCallbacks(SlideShow);
			isSlide = false;
		}else if(this.isFullScreen) {
			this.isOrNoFullScrenn(this.isFullScreen);
		} else if(keyCode == KeyEvent.KEYCODE_BACK){
			this.onBackPressed();
		}
		
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		// no menu when onCreate stopped early (neither url nor id): its items need the gallery
		return adapter != null;
	}

	/**
	 * The save item repeats the save button's logic. The slide item starts a show only when the
	 * cached file at nextPosition exists, no show is running, and nextPosition is not the last
	 * photo.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String url = null;
		String imageName = null;
		int imageId = 0;
		int itemId = item.getItemId();
		if (itemId == R.id.savemenu) {
			if (imagesInfo.size() > 0) {
				url = imagesInfo.get(currentPosition).getUrl();
				imageName = imagesInfo.get(currentPosition).getName();
				imageId = imagesInfo.get(currentPosition).getId();
			} 
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
				 try {
					String dirPath = Env.downloadDir.getAbsolutePath();
					File file = new File(Env.downloadDir, imageName + String.valueOf(imageId) + ".jpg");
					File sourceFile = new File(recoredBitmap.get(url));
					if (sourceFile.exists() && sourceFile != null && isInsideDir(Env.downloadDir, file)) {
						FileUtils.copyFile(sourceFile, file);
						displayToast("已保存在" + dirPath + "目录下!");
					} else {
						displayToast("保存失败!");
					}
					
				}  catch (IOException e) {
						displayToast("保存失败,网络异常!");
						e.printStackTrace();
				} catch (NullPointerException e) {
						displayToast("保存失败,网络异常!");
						e.printStackTrace();
				} 
			} else {
				displayToast("保存失败,SD卡不存在!");
			}
		} else if (itemId == R.id.slidemenu) {
			File imageFile = null;
			try {
				if(imagesInfo.size() > 0 && nextPosition >= 0 && nextPosition <= imagesInfo.size()){
					String imageUrl = imagesInfo.get(nextPosition).getUrl();
					imageFile = new File(recoredBitmap.get(imageUrl));
				}
				if(!imageFile.exists() || (imageFile == null && this.isSlide)){
					displayToast("播放失败,网络异常!");
					handlerSlide.removeCallbacks(SlideShow);
					isSlide = false;
					imageFile = null;
				} 
			} catch(NullPointerException e) {
				displayToast("播放失败,网络异常!");
				handlerSlide.removeCallbacks(SlideShow);
				isSlide = false;
				e.printStackTrace();
			} 
			
			// Starting on the last photo is refused, since there is nothing to advance to.
			if(nextPosition == imagesInfo.size() - 1){
				displayToast("已经是最后一张了!");
				handlerSlide.removeCallbacks(SlideShow);
				isSlide = false;
			}else if(isSlide){
				displayToast("幻灯片正在播放!");
			}else if(!this.isSlide && imageFile != null){
				// The show enters full screen, and post runs SlideShow at once, so the first
				// advance is immediate and later ones come every 3 seconds.
				isSlide = true;
            	isOrNoFullScrenn(false);
			    handlerSlide.post(SlideShow);
			}else {
				displayToast("播放失败,网络异常!");
				handlerSlide.removeCallbacks(SlideShow);
				isSlide = false;
			} 
		} else if (itemId == R.id.weibo_share_menu) {
			showWeibo();
		}
		
		return true;
	}

	protected void onPause(){
		super.onPause();
		// Reports the pause to Mofang analytics; onResume reports the resume with this page's
		// label.
		Mofang.onPause(this);
	}
	
	/**
	 * Runs before super.onRestart so a pending grid position triggers a reload, or the gallery
	 * hidden by the grid button is shown again.
	 */
	public void onRestart() {
		if (adapter == null) {
			// onCreate stopped early (neither url nor id): there are no views to bring back
		} else if (gridPhotoPosition != -1) {
			updateGallery();
		} else {

			photoGallery.setVisibility(View.VISIBLE);
		}
		super.onRestart();
	}

	@Override
	protected void onResume() {

		super.onResume();
		Mofang.onResume(this,"图库-查看大图");		
	}

	/**
	 * Sharing needs a network and a cached file for the current photo; otherwise it shows a toast.
	 * The text is "《name》 n/total" plus the topic string, e.g. "《A》 3/10 …" for position 2 of 10.
	 */
	public void showWeibo(){
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			Toast.makeText(this, "未找到网络连接！", Toast.LENGTH_SHORT).show();
		}else if(imagesInfo.size() > currentPosition && recoredBitmap.get(imagesInfo.get(currentPosition).getUrl())!=null){
			Date date = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
			String time= dateFormat.format(date);
			Intent intent = new Intent(this,WeiboLoginActivity.class);
			String name = imagesInfo.get(currentPosition).getName();
			if(name==null || "".equals(name)){
				name = photoName;
			}
			SinaOAuth.showWeibo(recoredBitmap.get(imagesInfo.get(currentPosition).getUrl()),"《"+name+"》 "+String.valueOf((currentPosition+1))+"/"+String.valueOf(imagesInfo.size())+" " + getString(R.string.fentara_topic),this);
		}else{
			Toast.makeText(this, "正在加载中,请稍后再试.", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Fetches and parses the album off the UI thread and reports the result only through
	 * myMessageHandler. A refresh passes 1209600 and true to downloadWithCache; a normal load
	 * passes 3600 and false.
	 */
	private class HandleJson extends Thread {

		@Override
		public void run() {	
			File file = null;
			JSONObject jsonObject;
			JSONArray jsonArray;
			int length;
			
			List<Image> ims = new ArrayList<Image>();
			final Message message = new Message();
			if(jsonUrl != null){
				try {
					if(isRefresh){
						file = HttpUtils.downloadWithCache(jsonUrl, 1, 24 * 60 * 60 * 14,
								true);
						isRefresh = false;
					}else{
						file = HttpUtils.downloadWithCache(jsonUrl, 1, 60 * 60,
								false);
					}
						
				} catch (Exception e) {
					// When the download throws, an expired cache copy is used if one exists; a
					// null file or an error posts message 1.
					try {
						file = HttpUtils.getCacheIgnoreExpire(jsonUrl);
						if (file == null) {
						message.what = 1;
						myMessageHandler.sendMessage(message);
						}
					} catch (IOException e1) {
						message.what = 1;
						myMessageHandler.sendMessage(message);
						e1.printStackTrace();
					}catch (NullPointerException e2) {
						message.what = 1;
						myMessageHandler.sendMessage(message);	
						e2.printStackTrace();
					}
					e.printStackTrace();
				}
				
				// A JSON object whose "photos" array holds objects with id, desc, name and url is
				// expected; optString gives "" for a missing field.
				String json = HttpLoad.getJsonStrByFile(file);
				if (json != null) {
					try {
						jsonObject = new JSONObject(json);
						jsonArray = jsonObject.getJSONArray("photos");
						length = jsonArray.length();
						
						for (int i = 0; i < length; i++) {
							JSONObject jo = (JSONObject) jsonArray.opt(i);
							Image im = new Image();
							// Integer.parseInt throws NumberFormatException on a missing or
							// non-numeric id, which the catch below reports like a JSONException.
							im.setId(Integer.parseInt(jo.optString("id")));
							im.setDesc(jo.optString("desc"));
							im.setName(jo.optString("name"));
							im.setUrl(jo.optString("url"));
							ims.add(im);
						}
						// The list is published only after the last element has been parsed,
						// so the adapter never sees a partial list; an empty "photos" array is
						// published too.
						imagesInfo = ims;
						message.what = 0;
						myMessageHandler.sendMessage(message);
						
					} catch (JSONException | NumberFormatException e) {
						message.what = 1;
						myMessageHandler.sendMessage(message);
						e.printStackTrace();
					}
				} else if (file != null) {
					// a file that yields no text is a failure too (without a file it is reported above)
					message.what = 1;
					myMessageHandler.sendMessage(message);
				}
			}
		}
	}
	
	/**
	 * Created on the UI thread, so handleMessage runs there and can touch views. Message 0
	 * refreshes the adapter; message 1 hides the spinner and shows the error text.
	 */
	Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			galleryExceptionText.setVisibility(View.INVISIBLE);
			
			switch (msg.what) {
				case 0 :
					// an empty album makes no view whose photo would hide the spinner
					if (imagesInfo.isEmpty()) {
						galleryProgress.setVisibility(View.INVISIBLE);
					}
					// For a non-empty album, the spinner stays up until loadPhoto hides it for the
					// new views.
					adapter.notifyDataSetChanged();
					break;
				case 1 :
					galleryProgress.setVisibility(View.INVISIBLE);
					galleryExceptionText.setVisibility(View.VISIBLE);
					break;
				default :
					break;
			}
			super.handleMessage(msg);
		}
	};

}

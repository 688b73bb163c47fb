/*
 * Shows a product's pictures as a grid of thumbnails whose paths come from a JSON interface. Setup
 * builds the request URL from the intent extras and starts an AsyncLoadJson thread. The thread
 * reports back through initImageHandler, which installs the thumbnail and full-size lists and a
 * new adapter on the main thread. The grid shows 30 items at first and adds 15 each time scrolling
 * stops at the last row; tapping an item opens the gallery at that position. In the tabbed layout,
 * picking a tab empties the grid, rebuilds the URL and starts a new loader, and only the newest
 * loader's result is accepted.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.utils.AsyncImageLoader2;
import cn.com.fentara.android.common.utils.DisplayUtils;
import cn.com.fentara.android.common.utils.FileUtils;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.NetworkUtils;
import cn.com.fentara.android.common.utils.SkinUtils;

import com.imofan.android.basic.Mofang;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PictureListActivity extends BaseActivity { 
	
	private final int COUNT = 30;//刚加载图片数
	private final int ADD_COUNT = 15;//向上滚动一次添加图片数
	
	ArrayList<String> bigImagelist;//大图列表
	
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	private LinearLayout autoNav;
	/**
	 * These three are static, so every instance of this activity shares them; initViews sets them
	 * from the intent extras, and a tab tap overwrites the type id.
	 */
	private static long MODEL_ID;
	private static int AUTO_TYPE_ID = 1;
	private static String AUTO_TYPE;
	private List<TextView> autoNavTextViewList = null;
	private GridView pictureListGridView;
	private List<String> imageItemList;
	private AsyncImageLoader2 asyncImageLoader2;
	private PictureListAdapter pictureListAdapter;
	private LinearLayout gridViewFooter;
	private String JSON_URL = Config.getInterface("intf-product-picture-json");
	private ProgressBar loadProgress;
	private AsyncLoadJson loader;//最近一次启动的加载线程
	/**
	 * Built as a field initializer while the activity is constructed on the main thread, so its
	 * messages run there: what 1 shows the "loading more" footer and what 0 hides it.
	 */
	final Handler loadingStateHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				gridViewFooter.setVisibility(View.VISIBLE);				
			} else if (msg.what == 0) {
				gridViewFooter.setVisibility(View.GONE);
			}
		}
	};
	
	final Handler initImageHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs on the main thread, so it can both hide the spinner and touch the grid views
			// after the loader thread ends. A load of a type the user has since left is dropped.
			if (msg.obj != loader) {
				return;
			}
			loadProgress.setVisibility(View.INVISIBLE);
			if (msg.what == 1) {
				// What 1 is sent when no network is available.
				Toast.makeText(PictureListActivity.this, getString(R.string.hit_network_failure), Toast.LENGTH_SHORT).show();
			} else if (msg.what == 2) {
				// What 2 covers an empty result, including a download or parse failure, because
				// the loader swallows exceptions and leaves its lists empty.
				Toast.makeText(PictureListActivity.this, getString(R.string.hit_no_picture), Toast.LENGTH_SHORT).show();				
			} else {
				// A new adapter is built for every successful load, which resets the visible count
				// to 30; the lists the loader filled become the grid's lists here.
				imageItemList = loader.imageItems;
				bigImagelist = loader.bigImages;
				pictureListAdapter = new PictureListAdapter();
				pictureListGridView.setAdapter(pictureListAdapter);
			}
		}
	};
	
	/**
	 * Only raises the visible limit; getCount still caps it at the list size, so adding 15 past
	 * the end shows nothing extra.
	 */
	private void addImageToGridView() {
		pictureListAdapter.setCount(pictureListAdapter.getCount() + ADD_COUNT);
		pictureListAdapter.notifyDataSetChanged();
	}
		
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.picture_list_activity);
		SkinUtils.setSkin(this, (FrameLayout) findViewById(R.id.app_banner_background), "app_banner_background.png");
		
		asyncImageLoader2 = new AsyncImageLoader2();
		// The metrics must be filled before initViews, because the tab widths and later the
		// adapter's column width are computed from them.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		initViews();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private class PictureListAdapter extends BaseAdapter {

		private Drawable background = PictureListActivity.this.getResources().getDrawable(R.drawable.picture_list_no_image_bg);
		private Bitmap defaultImage = BitmapFactory.decodeResource(PictureListActivity.this.getResources(), R.drawable.app_thumb_default_80_60);
		private int count = COUNT;
		private int paddingSize = DisplayUtils.convertDIP2PX(PictureListActivity.this, 6);
		private int offset = DisplayUtils.convertDIP2PX(PictureListActivity.this, 3);
		/**
		 * Screen width in dip minus 24, split into three columns, then converted back to pixels;
		 * on a 360 dip screen this gives (360 - 24) / 3 = 112 dip per column.
		 */
		private int imageWidth = DisplayUtils.convertDIP2PX(PictureListActivity.this, (DisplayUtils.convertPX2DIP(PictureListActivity.this, displayMetrics.widthPixels) - 24) / 3);
		
		PictureListAdapter() {
			// Every new adapter reapplies the column width, so the grid always matches imageWidth.
			pictureListGridView.setColumnWidth(imageWidth);			
		}
		
		@Override
		public int getCount() { 
			// a count of 0 means the list was cleared; the image list is not read then
			return (count != 0 && imageItemList.size() <= count) ? imageItemList.size() : count;
		}

		@Override
		public Object getItem(int position) {
			// Returns null past the end of the list instead of throwing.
			return (position < imageItemList.size()) ? imageItemList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = null;
			if (convertView != null) {
				imageView = (ImageView)convertView;
			} else { 
				imageView = new ImageView(PictureListActivity.this);
				imageView.setBackgroundDrawable(background);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
				// Each cell has a 4:3 shape plus a small offset; a width of 224 px gives a height
				// of 168 px plus the 3 dip offset.
				imageView.setLayoutParams(new GridView.LayoutParams(imageWidth, (int) (imageWidth * 0.75 + offset)));
			}
			// The URL is stored as the tag so a late callback can tell whether this recycled view
			// still shows the same image.
			imageView.setTag(imageItemList.get(position));
			
			final ImageView gridItem = imageView;
			Drawable cacheDrawable = asyncImageLoader2.loadDrawable(position, imageItemList.get(position), new AsyncImageLoader2.ImageCallback() {
				public void imageLoaded(int position, Drawable imageDrawable, String imageUrl) {
					// findViewWithTag on a plain ImageView matches only the view itself. If the
					// view has since been reused for another URL, this returns null and the late
					// image is dropped.
					ImageView imageViewByTag = (ImageView) gridItem.findViewWithTag(imageUrl);
					if (imageViewByTag != null) {
						imageViewByTag.setImageDrawable(imageDrawable);
					}
				}
			});
			if (cacheDrawable == null) {
				// When loadDrawable returns nothing at once, the placeholder is shown, and the
				// callback may replace it later.
				imageView.setImageBitmap(defaultImage);
			} else {
				imageView.setImageDrawable(cacheDrawable);
			}
			
			return imageView;
		}
		
		public void setCount(int count) {
			this.count = count;
		}
		
	}
	
	private void initViews() {
		ImageView backImageView = (ImageView) findViewById(R.id.picture_list_back_image);
		backImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		loadProgress = (ProgressBar) findViewById(R.id.picture_list_loadprogress);
		gridViewFooter = (LinearLayout) findViewById(R.id.picture_list_footer);
		pictureListGridView = (GridView) findViewById(R.id.picture_list_grid_view);
		Bundle bundle = getIntent().getExtras();
		// Missing extras would make bundle null here, so this screen expects to be started with an
		// "id" extra.
		MODEL_ID = bundle.getLong("id");
		if (Config.WEBSITE == 1) {
			// In this mode the tabs are not set up and the type fields are not read; the URL gets
			// one page of up to 1000 items for the model.
			JSON_URL += "?fmt=json&pageNo=1&pageSize=1000&modelId=" + MODEL_ID;
		} else {
			autoNav = (LinearLayout) findViewById(R.id.picture_list_auto_nav);
			autoNav.setVisibility(View.VISIBLE);			
			AUTO_TYPE_ID = bundle.getInt("typeId");
			AUTO_TYPE = bundle.getString("type");
			// Any type id outside 1 to 4 falls back to 1; a missing "typeId" extra reads as 0 and
			// so also becomes 1.
			AUTO_TYPE_ID = (AUTO_TYPE_ID != 1 && AUTO_TYPE_ID != 2 
							&& AUTO_TYPE_ID != 3 && AUTO_TYPE_ID != 4) ? 1 : AUTO_TYPE_ID;
			setAutoJsonDataUrl();
			setAutoNavTextViewState();
		}
		(loader = new AsyncLoadJson()).start();
		
		pictureListGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				Intent intent = new Intent(PictureListActivity.this, ProductDetailGalleryActivity.class);
				intent.putExtra("index", position);
				// Positions line up with the big-image list, because the loader adds small and big
				// paths in pairs.
				intent.putStringArrayListExtra("images", bigImagelist);
				startActivity(intent);
			}
			
		});
		
		pictureListGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			boolean isLastRow = false;

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Extending the grid waits until the user has reached the last row and the scroll
				// has come to rest, so one fling adds at most 15.
				if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (imageItemList == null || imageItemList.isEmpty()) {
						return;
					}
					if (pictureListAdapter.getCount() < imageItemList.size()) {
						// Both messages are queued and handled after this callback returns, in
						// order, so the footer is shown and then hidden.
						loadingStateHandler.sendEmptyMessage(1);
						addImageToGridView();
						loadingStateHandler.sendEmptyMessage(0);
					}				
					// Resetting the flag means another addition needs a fresh scroll to the end.
					isLastRow = false;
				}
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Set when the last adapter item is on screen; the check on totalItemCount keeps
				// an empty grid from counting as the end.
				if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
					isLastRow = true;
				}
			}
		});
	}
	
	private void setAutoJsonDataUrl() {
		// The URL is rebuilt from the base value each time so repeated tab taps don't pile up
		// parameters; for example, type name "t", model 5 and type 2 give the base plus
		// "&t=5&typeId=2".
		JSON_URL = Config.getInterface("intf-product-picture-json");
		JSON_URL += "&" + AUTO_TYPE + "=" + MODEL_ID;
		JSON_URL += "&typeId=" + AUTO_TYPE_ID;
	}
	
	private void setAutoNavTextViewState() {
		// The four tab views are looked up and sized only once, each to a quarter of the screen
		// width.
		if (autoNavTextViewList == null) {
			int width = displayMetrics.widthPixels / 4;
			autoNavTextViewList = new ArrayList<TextView>();
			TextView outer = (TextView) findViewById(R.id.picture_list_auto_nav_outer);
			outer.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
			autoNavTextViewList.add(outer);
			TextView inner = (TextView) findViewById(R.id.picture_list_auto_nav_inner);
			inner.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
			autoNavTextViewList.add(inner);
			TextView detail = (TextView) findViewById(R.id.picture_list_auto_nav_detail);
			detail.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
			autoNavTextViewList.add(detail);
			TextView macbook = (TextView) findViewById(R.id.picture_list_auto_nav_macbook);
			macbook.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
			autoNavTextViewList.add(macbook);
		}
		for (int i = 0; i < autoNavTextViewList.size(); i++) {
			TextView tv = autoNavTextViewList.get(i);
			// Tab index i stands for type i + 1. The current tab is highlighted and made
			// unclickable, so tapping it again does not reload.
			if ((i + 1) == AUTO_TYPE_ID) {
				tv.setBackgroundResource(R.drawable.picture_list_button_on);
				tv.setClickable(false);
			} else {
				tv.setBackgroundResource(R.drawable.picture_list_button_off);
				tv.setClickable(true);
			}
		}
	}
	
	/**
	 * Maps the tapped tab's id to type 1 to 4; any other view falls back to 1.
	 */
	public void autoNavClicked(View view) {
		if (view.getId() == R.id.picture_list_auto_nav_outer) {
			AUTO_TYPE_ID = 1;
		} else if (view.getId() == R.id.picture_list_auto_nav_inner) {
			AUTO_TYPE_ID = 2;
		} else if (view.getId() == R.id.picture_list_auto_nav_detail) {
			AUTO_TYPE_ID = 3;
		} else if (view.getId() == R.id.picture_list_auto_nav_macbook) {
			AUTO_TYPE_ID = 4;
		} else {
			AUTO_TYPE_ID = 1;
		}
		setAutoNavTextViewState();
		// The URL must be updated before the new loader starts, because the thread reads JSON_URL
		// when it runs.
		setAutoJsonDataUrl();
		if (pictureListAdapter != null) {
			// A count of 0 empties the grid at once, before imageItemList is cleared, so the
			// adapter never reads the null list.
			pictureListAdapter.setCount(0);
			pictureListAdapter.notifyDataSetChanged();
		}
		imageItemList = null;
		loadProgress.setVisibility(View.VISIBLE);
		(loader = new AsyncLoadJson()).start();
	}
	
	private class AsyncLoadJson extends Thread {
		// Each load fills its own lists, so results from another type never mix in; small and
		// big paths are added in pairs, so the same index points to the same picture in both.
		private ArrayList<String> imageItems = new ArrayList<String>();
		private ArrayList<String> bigImages = new ArrayList<String>();
		
		@Override
		public void run() {
			if (NetworkUtils.isNetworkAvailable(getApplicationContext())) { 
				try {
					String jsonContent = FileUtils.readTextFile(HttpUtils.downloadWithCache(JSON_URL, 2, 3600, false));
					if (jsonContent != null && !"".equals(jsonContent)) {
						JSONObject jsonObject = new JSONObject(jsonContent);
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						if (jsonArray != null) {
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject items = jsonArray.getJSONObject(i);
								imageItems.add(items.getString("smallPath"));
								bigImages.add(items.getString("bigPath"));
							}
						}
					}
				} catch (Exception e) {}
				// Any exception ends parsing, but pairs added before it stay; a non-empty list
				// still counts as success.
				if (imageItems.size() > 0) {
					// What 0 reaches the branch that builds the adapter on the main thread; each
					// message carries its loader.
					initImageHandler.sendMessage(initImageHandler.obtainMessage(0, this));
				} else {
					initImageHandler.sendMessage(initImageHandler.obtainMessage(2, this));
				}
			} else {
				initImageHandler.sendMessage(initImageHandler.obtainMessage(1, this));
			}
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call below; this page is reported to the analytics library under
		// its label.
		Mofang.onResume(this, "产品库-图片列表");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}
	
}

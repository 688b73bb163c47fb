/*
 * Shows the car series of one brand as titled blocks, one per manufacturer, each with a
 * three-column image grid of series. onCreate reads the brand id from the intent extras, adds it
 * to the interface URL and starts AsyncLoadJson. That thread downloads and parses the JSON into
 * blockList, then sends a message to initDataHandler. The handler, on the main thread, hides the
 * progress bar, shows a toast for failure (1) or no data (2), and otherwise calls fillContent to
 * inflate the blocks. Tapping a series opens CarModelActivity with the series id and the brand id.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import cn.com.fentara.android.browser.model.AutoSerial;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.utils.AsyncImageLoader2;
import cn.com.fentara.android.common.utils.DisplayUtils;
import cn.com.fentara.android.common.utils.FileUtils;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.NetworkUtils;
import cn.com.fentara.android.common.utils.SkinUtils;

import com.imofan.android.basic.Mofang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoSerialActivity extends BaseActivity {
	/**
	 * Holds only the base interface address at construction; initViews appends brandId, so it must
	 * run before AsyncLoadJson reads this field.
	 */
	private String JSON_URL = Config.getInterface("intf-product-brand-group-json");
	/**
	 * Each map holds exactly one entry, manufacturer name to its series, so the list keeps the
	 * order of the JSON array while the map gives the title.
	 */
	List<Map<String, List<AutoSerial>>> blockList = new ArrayList<Map<String, List<AutoSerial>>>();
	private LayoutInflater mInflater;
	private LinearLayout autoSerialContent;
	private ProgressBar loadProgress;
	private AsyncImageLoader2 asyncImageLoader2;
	private String brandId = null;
	/**
	 * Created during field initialization on the main thread, so handleMessage runs there and may
	 * touch views.
	 */
	private final Handler initDataHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			loadProgress.setVisibility(View.INVISIBLE);
			// Any code other than 2, including 1, also reaches fillContent. It adds nothing when
			// blockList is empty, which is how the worker leaves it after a failure.
			if (msg.what == 1) {
				Toast.makeText(AutoSerialActivity.this, getString(R.string.hit_network_failure), Toast.LENGTH_SHORT).show();
			}
			// Toast hint user is no data!
			if (msg.what == 2) {
				Toast.makeText(AutoSerialActivity.this, getString(R.string.hint_no_data), Toast.LENGTH_SHORT).show();
			} else {
				fillContent();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_serial);
		SkinUtils.setSkin(this, (FrameLayout) findViewById(R.id.app_banner_background), "app_banner_background.png");
		mInflater = getLayoutInflater();
		asyncImageLoader2 = new AsyncImageLoader2();
		initViews();

		// initViews must run first, because it completes JSON_URL and finds loadProgress, which
		// the handler uses.
		new AsyncLoadJson().start();
	}

	/**
	 * Appends one inflated block per manufacturer to autoSerialContent. Calling it twice would add
	 * the blocks twice, since nothing is cleared first.
	 */
	private void fillContent() {
		Map<String, List<AutoSerial>> map;
		View view;
		TextView mTextView;
		GridView mGridView;
		int horMargin;
		int verMargin;
		for (Iterator<Map<String, List<AutoSerial>>> iter = blockList.iterator(); iter.hasNext();) {
			map = iter.next();
			for (Map.Entry<String, List<AutoSerial>> entry : map.entrySet()) {
				view = mInflater.inflate(R.layout.auto_serial_block, null);
				mTextView = (TextView) view.findViewById(R.id.auto_serial_block_title);
				mTextView.setText(entry.getKey());
				mGridView = (GridView) view.findViewById(R.id.auto_serial_block_images);
				// The grid gets a fixed height that fits all rows, so every series is shown
				// without the grid scrolling inside the page.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, getGridViewHeight(entry.getValue().size()));
				horMargin = DisplayUtils.convertDIP2PX(this, 8);
				verMargin = DisplayUtils.convertDIP2PX(this, 10);
				params.setMargins(horMargin, verMargin, horMargin, verMargin);
				mGridView.setLayoutParams(params);
				mGridView.setAdapter(new AutoSerailAdapter(entry.getValue()));
				mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
						Intent intent = new Intent(AutoSerialActivity.this,CarModelActivity.class);
						// The id passed in is getItemId's value, the series id from the JSON, not
						// the grid position.
						intent.putExtra("id", Long.toString(id));
						intent.putExtra("brandId", brandId);
						startActivity(intent);
					}
				});
				autoSerialContent.addView(view);
			}
		}
	}

	/**
	 * Adapts one manufacturer's series list to its grid cells.
	 */
	private class AutoSerailAdapter extends BaseAdapter {
		List<AutoSerial> autoSerialList;

		public AutoSerailAdapter(List<AutoSerial> autoSerialList) {
			this.autoSerialList = autoSerialList;
		}

		@Override
		public int getCount() {
			return autoSerialList.size();
		}

		@Override
		public Object getItem(int position) {
			return autoSerialList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returning the series id here is what makes onItemClick receive it as id.
			return autoSerialList.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewCache viewCache;
			// A recycled cell keeps the ViewCache stored in its tag and the layout params set when
			// it was first inflated, so sizing happens only once per cell.
			if (convertView != null) {
				viewCache = (ViewCache) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.auto_serial_image, null);
				viewCache = new ViewCache(convertView);
				convertView.setTag(viewCache);
				ImageView imageView = (ImageView) convertView.findViewById(R.id.auto_serial_image);
				// Each image is sized to one third of the usable width, with a 4:3 aspect ratio,
				// matching the heights used by getGridViewHeight.
				imageView.setLayoutParams(new LinearLayout.LayoutParams(getImageWidth(), getImageHeight()));
				TextView textView = (TextView) convertView.findViewById(R.id.auto_serial_name);
				textView.setLayoutParams(new LinearLayout.LayoutParams(getImageWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			AutoSerial autoSerail = autoSerialList.get(position);
			TextView autoSerialName = viewCache.getTextView();
			autoSerialName.setText(autoSerail.getName());
			final ImageView imageView = viewCache.getImageView();
			String autoImageUrl = autoSerail.getPhoto();
			// Tagging the view with its URL lets the callback find it only while it still shows
			// the same series. If the cell has been reused for another URL, findViewWithTag
			// returns null and the late image is dropped.
			imageView.setTag(autoImageUrl);
			Drawable autoImage = asyncImageLoader2.loadDrawable(position, autoImageUrl, new AsyncImageLoader2.ImageCallback() {
				@Override
				public void imageLoaded(int position, Drawable imageDrawable, String imageUrl) {
					ImageView imageViewByTag = (ImageView) imageView.findViewWithTag(imageUrl);
					if (imageViewByTag != null) {
						imageViewByTag.setImageDrawable(imageDrawable);
					}
				}
			});
			// A non-null return means the loader already had the image, so it is set at once
			// instead of waiting for the callback.
			if (autoImage != null) {
				imageView.setImageDrawable(autoImage);
			}
			return convertView;
		}
	}

	/**
	 * Example: 7 series give rows 3, and addHeight = 8×4 + 3×23 − 5×2 = 91 dip, added to three
	 * image heights in pixels.
	 */
	private int getGridViewHeight(int autoCount) {
		// Dividing by 3.0 rounds a partial row up, e.g. 4 series make 2 rows; 0 series make 0 rows
		// and a height of 8 dip.
		int rows = (int) Math.ceil(autoCount / 3.0);
		int spr = 5;
		int vr = 8;
		int addHeight = vr * (rows + 1) + rows * 23 - spr * (rows - 1);

		return rows * getImageHeight() + DisplayUtils.convertDIP2PX(this, addHeight);
	}

	private int getImageHeight() {
		return (int) (getImageWidth() * 0.75);
	}

	private int getImageWidth() {
		// Example: a 360 dip wide screen gives (360 − 48) / 3 = 104 dip per column, converted back
		// to pixels. getImageHeight then takes 0.75 of that pixel width.
		int width = (DisplayUtils.convertPX2DIP(this, getWindowManager().getDefaultDisplay().getWidth()) - 48) / 3;
		return DisplayUtils.convertDIP2PX(this, width);
	}

	/**
	 * Looks up the cell's children on first use and keeps them, so scrolling does not repeat
	 * findViewById.
	 */
	private class ViewCache {
		private View baseView;
		private ImageView imageView;
		private TextView textView;

		public ViewCache(View baseView) {
			this.baseView = baseView;
		}

		public ImageView getImageView() {
			if (imageView == null) {
				imageView = (ImageView) baseView.findViewById(R.id.auto_serial_image);
			}
			return imageView;
		}

		public TextView getTextView() {
			if (textView == null) {
				textView = (TextView) baseView.findViewById(R.id.auto_serial_name);
			}
			return textView;
		}
	}

	private void initViews() {

		((ImageView) findViewById(R.id.auto_serial_back_image)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AutoSerialActivity.this.onBackPressed();
			}
		});
		
		Bundle autoBundle = getIntent().getExtras();
		brandId = autoBundle.getString("id");
		// The brand id is appended as is, so the interface string must end where the id is
		// expected.
		JSON_URL += brandId;
		((TextView) findViewById(R.id.auto_serial_title)).setText(autoBundle.getString("brandName") == null ? "品牌车系" : autoBundle.getString("brandName"));
		autoSerialContent = (LinearLayout) findViewById(R.id.auto_serial_content);
		loadProgress = (ProgressBar) findViewById(R.id.auto_serial_loadprogress);
	}

	/** 返回 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Mofang.onResume(this, "产品库-车系列表");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}

	/**
	 * Runs the network and JSON work off the main thread, and reports back only through
	 * initDataHandler with code 1 (failure), 2 (no data) or an empty message (show content).
	 */
	private class AsyncLoadJson extends Thread {
		@Override
		public void run() {
			if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				try {
					// The response is read from the file that downloadWithCache returns; an empty
					// or null response skips parsing and leads to the no-data message.
					String respString = FileUtils.readTextFile(HttpUtils.downloadWithCache(JSON_URL, 2, 3600, false));
					if (respString != null && !"".equals(respString)) {
						JSONObject respJson = new JSONObject(respString.trim());
						JSONArray typeJsons = respJson.getJSONArray("manufacturers");
						if (typeJsons != null) {
							for (int i = 0; i < typeJsons.length(); i++) {
								List<AutoSerial> tmpAutoList = new ArrayList<AutoSerial>();
								JSONObject typeJson = typeJsons.getJSONObject(i);
								// org.json throws when "serials" or any series field is missing,
								// so one malformed manufacturer fails the whole load through the
								// catch below.
								JSONArray serialJsons = typeJson.getJSONArray("serials");
								// Manufacturers with an empty series array get no block at all.
								if (serialJsons != null && serialJsons.length() > 0) {
									for (int j = 0; j < serialJsons.length(); j++) {
										JSONObject serialJson = serialJsons.getJSONObject(j);
										AutoSerial autoSerail = new AutoSerial();
										autoSerail.setId(serialJson.getInt("id"));
										autoSerail.setCount(serialJson.getInt("count"));
										autoSerail.setName(serialJson.getString("name"));
										autoSerail.setPhoto(serialJson.getString("photo"));
										tmpAutoList.add(autoSerail);
									}
									Map<String, List<AutoSerial>> map = new HashMap<String, List<AutoSerial>>();
									map.put(typeJson.getString("name"), tmpAutoList);
									blockList.add(map);
								}
							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 取数或解析失败：不把半截的列表当作完整的显示
					blockList.clear();
					// The list is cleared before the message is sent, so the handler's fillContent
					// call finds nothing to show.
					initDataHandler.sendEmptyMessage(1);
					return;
				}
				// Reached only after parsing succeeded; if every manufacturer was skipped, the
				// user gets the no-data hint instead of an empty page.
				if (blockList.size() > 0) {
					initDataHandler.sendMessage(initDataHandler.obtainMessage());
				} else {
					// Hint user is no data!
					initDataHandler.sendEmptyMessage(2);
				}
			} else {
				// 1 send error message
				initDataHandler.sendEmptyMessage(1);
			}
		}
	}
}

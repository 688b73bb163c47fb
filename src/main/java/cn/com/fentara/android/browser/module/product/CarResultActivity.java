/*
 * Shows a paged list of car models found either by a keyword search or by a filter URL passed in
 * the intent extras, fetching each page on a worker thread. onCreate builds the first request URL
 * and starts a HandleJson thread, which posts the parsed page to myMessageHandler on the UI
 * thread. The handler merges the page into carResult, updates the paging counters and tells the
 * adapter how many rows to show. Tapping one of the four sort tabs bumps sorts, resets to page one
 * and refetches, so replies from earlier sorts are dropped. Scrolling the footer into view asks
 * for the next page until pageCount is passed, and tapping a row opens ProductDetailActivity with
 * that model's id.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.CarModel;
import cn.com.fentara.android.browser.model.CarResult;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.module.gallery.GalleryAsyncImageLoader;

import com.imofan.android.basic.Mofang;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CarResultActivity extends BaseActivity {
	/**
	 * Lists every result row fetched so far for the current sort; the handler replaces it and the
	 * adapter reads it, both on the UI thread.
	 */
	private final String TAG = "CarResultActivity";
	private ListView listView;
	private LayoutInflater inflater;
	private ImageButton backButton;
	private TextView titleName;
	private GalleryAsyncImageLoader asyncImageLoader = new GalleryAsyncImageLoader();
	// 车型结果总列表
	private List<CarModel> results = null;
	/**
	 * Null until the first page of the current sort arrives; HandleJson reads it to tell a first
	 * page from a later one, and the handler appends later pages' models into its list.
	 */
	private CarResult carResult = null;
	private ListViewAdapter adapter = null;
	// 搜索结果的url
	private String jsonUrl = null;
	// 默认热度排序
	private int orderId = 1;
	// 默认第一页
	private int number = 1;
	// 默认显示20条
	private int pageSize = 20;
	// 总页码
	private int pageCount = 0;
	/**
	 * Match count reported by the server; the scroll listener stops asking for pages once the
	 * loaded rows reach it.
	 */
	private int total = 0;
	/**
	 * Adapter position of the last visible view, footer included; since the footer sits at
	 * position adapter.count, the two are equal exactly when the footer is the last visible view.
	 */
	private int lastItem = 0;
	/**
	 * Row count after the latest merge, copied into adapter.count.
	 */
	private int recoredCount = 0;
	// 排序点击的次数，之前的排序取回的数据不再算数
	private int sorts = 0;
	// 排序
	private TextView hotSort;
	private TextView newSort;
	private TextView cheapSort;
	private TextView expensiveSort;
	// listview的footer view
	private View footerView;
	private ProgressBar loadProgress;
	private View footLayout;
	/**
	 * Filter URL from the intent; it wins over keyWord, and paging parameters are appended to it
	 * with "&" rather than "?q=".
	 */
	private String selectResultUrl = null;
	/**
	 * URL-encoded in onCreate, so handleUrl reuses the encoded form.
	 */
	private String keyWord = null;
	private String searchUrl = null;
	private DisplayMetrics dm = null;

	/**
	 * The four branches differ only in orderId (1 hot, 2 new, 3 cheap, 4 expensive) and in which
	 * tab gets the "on" background.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			// Counted before any branch, so even tapping the tab already selected makes every
			// fetch in flight stale.
			sorts++;
			if (id == R.id.car_result_hot) {
				orderId = 1;
				number = 1;
				// Clearing the rows and nulling carResult makes the next reply count as a first
				// page; setting count to pageSize and reattaching the adapter shows pageSize
				// placeholder rows while loading, because getView fills only positions inside
				// results.
				results.clear();
				carResult = null;
				adapter.count = pageSize;
				listView.setAdapter(adapter);
				hotSort.setBackgroundResource(R.drawable.picture_list_button_on);
				newSort.setBackgroundResource(R.drawable.picture_list_button_off);
				cheapSort.setBackgroundResource(R.drawable.picture_list_button_off);
				expensiveSort.setBackgroundResource(R.drawable.picture_list_button_off);
				jsonUrl = handleUrl();
				loadProgress.setVisibility(View.VISIBLE);
				new HandleJson().start();
			} else if (id == R.id.car_result_new) {
				orderId = 2;
				number = 1;
				results.clear();
				carResult = null;
				adapter.count = pageSize;
				listView.setAdapter(adapter);
				newSort.setBackgroundResource(R.drawable.picture_list_button_on);
				cheapSort.setBackgroundResource(R.drawable.picture_list_button_off);
				expensiveSort.setBackgroundResource(R.drawable.picture_list_button_off);
				hotSort.setBackgroundResource(R.drawable.picture_list_button_off);
				jsonUrl = handleUrl();
				loadProgress.setVisibility(View.VISIBLE);
				new HandleJson().start();
			} else if (id == R.id.car_result_cheap) {
				orderId = 3;
				number = 1;
				results.clear();
				carResult = null;
				adapter.count = pageSize;
				listView.setAdapter(adapter);
				cheapSort.setBackgroundResource(R.drawable.picture_list_button_on);
				expensiveSort.setBackgroundResource(R.drawable.picture_list_button_off);
				hotSort.setBackgroundResource(R.drawable.picture_list_button_off);
				newSort.setBackgroundResource(R.drawable.picture_list_button_off);
				jsonUrl = handleUrl();
				loadProgress.setVisibility(View.VISIBLE);
				new HandleJson().start();
			} else if (id == R.id.car_result_expensive) {
				orderId = 4;
				number = 1;
				results.clear();
				carResult = null;
				adapter.count = pageSize;
				listView.setAdapter(adapter);
				expensiveSort.setBackgroundResource(R.drawable.picture_list_button_on);
				cheapSort.setBackgroundResource(R.drawable.picture_list_button_off);
				hotSort.setBackgroundResource(R.drawable.picture_list_button_off);
				newSort.setBackgroundResource(R.drawable.picture_list_button_off);
				jsonUrl = handleUrl();
				loadProgress.setVisibility(View.VISIBLE);
				new HandleJson().start();
			}
		}
	};

	/**
	 * Builds the request URL for the current number, pageSize and orderId, stores it in the
	 * jsonUrl field and returns it. With neither selectResultUrl nor keyWord set it returns null
	 * and leaves the field as it was. Example: keyWord "abc", number 2, pageSize 20, orderId 3
	 * gives searchUrl + "?q=abc&pageNo=2&pageSize=20&orderId=3&highlight=false".
	 */
	private String handleUrl() {
		String jsonUrl = null;
		StringBuilder builder = new StringBuilder();
		// 组装url
		if (selectResultUrl != null) {
			builder.append("&pageNo=" + number)
					.append("&pageSize=" + pageSize).append("&orderId=" + orderId)
					.append("&highlight=false");
			this.jsonUrl = selectResultUrl + builder.toString();
			jsonUrl = this.jsonUrl;
		} else if (keyWord != null) {
			builder.append("?q=" + keyWord).append("&pageNo=" + number)
					.append("&pageSize=" + pageSize).append("&orderId=" + orderId)
					.append("&highlight=false");
			this.jsonUrl = searchUrl + builder.toString();
			jsonUrl = this.jsonUrl;
		}
		return jsonUrl;
	}

	// JSON解析
	private class HandleJson extends Thread {
		// Taken on the UI thread as the fetch starts: the sort it belongs to, which the handler
		// checks, and its URL.
		private final int sort = sorts;
		private final String jsonUrl = CarResultActivity.this.jsonUrl;

		@Override
		public void run() {
			Log.i(TAG, jsonUrl);
			final Message message = myMessageHandler.obtainMessage();
			message.arg1 = sort;
			ProductApiService apiService = ProductApiService
					.getInstance(CarResultActivity.this);
			try {
				// The page is handed to the handler, which sets or appends it on the UI thread, where
				// the adapter reads the rows. A null carResult means a first page: without models it
				// means no data. A later page that does not come is a failure.
				CarResult page = apiService.getCarResults(jsonUrl);
				message.obj = page;
				if (carResult == null) {
					message.what = page != null && page.getCarModes() != null
							&& !page.getCarModes().isEmpty() ? 0 : 2;
				} else {
					message.what = page != null && page.getCarModes() != null ? 0 : 1;
				}
				myMessageHandler.sendMessage(message);
			} catch (JSONException e) {
				e.printStackTrace();
				message.what = 1;
				myMessageHandler.sendMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
				message.what = 1;
				myMessageHandler.sendMessage(message);
			}
		}
	}

	// 异步加载图片
	private void loadPhoto(String url, final ImageView imageView) {
		Bitmap bitmap = asyncImageLoader.loadBitmap(url,
				new GalleryAsyncImageLoader.ImageCallback() {
					public void imageLoaded(Bitmap loadedImageBitmap,
							String loadedUrl) {
						ImageView imageViewByTag = (ImageView) imageView
								.findViewWithTag(loadedUrl);
						if (loadedImageBitmap != null
								&& imageViewByTag != null) {
							imageViewByTag
									.setImageBitmap(loadedImageBitmap);
						} else if (imageViewByTag != null) {
							imageView
									.setImageResource(R.drawable.app_thumb_default_640_330);
						}
					}
				});
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.app_thumb_default_640_330);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_result_list);
		// The screen width is read so that each of the four sort tabs takes a quarter of it.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 搜索结果url
		searchUrl = ProductApiService.GET_SELECT_RESULT_URL;
		inflater = getLayoutInflater();
		listView = (ListView) findViewById(R.id.car_result_listview);
		backButton = (ImageButton) findViewById(R.id.car_result_listview_back);
		titleName = (TextView) findViewById(R.id.car_result_list_title);
		loadProgress = (ProgressBar) findViewById(R.id.car_result_loadprogress);
		hotSort = (TextView) findViewById(R.id.car_result_hot);
		newSort = (TextView) findViewById(R.id.car_result_new);
		cheapSort = (TextView) findViewById(R.id.car_result_cheap);
		expensiveSort = (TextView) findViewById(R.id.car_result_expensive);
		int width = dm.widthPixels / 4;
		hotSort.setWidth(width);
		newSort.setWidth(width);
		cheapSort.setWidth(width);
		expensiveSort.setWidth(width);
		// The footer is added as non-selectable and hidden; it is shown only while a later page
		// loads.
		footerView = inflater.inflate(R.layout.information_list_footer, null);
		footLayout = footerView.findViewById(R.id.footer_layout);
		listView.addFooterView(footerView, null, false);
		// 默认隐藏
		footLayout.setVisibility(View.INVISIBLE);
		Bundle bundle = getIntent().getExtras();
		// 获得搜索或者选车的条件
		keyWord = bundle.getString("keyword");
		selectResultUrl = bundle.getString("selectResultUrl");
		StringBuilder builder = new StringBuilder();
		// Builds the same URL as handleUrl, but the keyword must be encoded first, and that is
		// done only here.
		if (selectResultUrl != null) {
			titleName.setText("筛选结果");
			builder.append("&pageNo=" + number)
					.append("&pageSize=" + pageSize).append("&orderId=" + orderId)
					.append("&highlight=false");
			jsonUrl = selectResultUrl + builder.toString();
		} else if (keyWord != null) {
			// 编码
			try {
				// If encoding fails, the raw keyword goes into the URL.
				keyWord = URLEncoder.encode(keyWord, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			titleName.setText("搜索结果");
			builder.append("?q=" + keyWord).append("&pageNo=" + number)
					.append("&pageSize=" + pageSize).append("&orderId=" + orderId)
					.append("&highlight=false");
			jsonUrl = searchUrl + builder.toString();
		}
		// Must exist before the adapter is attached, because getView reads results.size().
		results = new ArrayList<CarModel>();
		loadProgress.setVisibility(View.VISIBLE);
		adapter = new ListViewAdapter(CarResultActivity.this);
		listView.setAdapter(adapter);
		// Started only after jsonUrl is set, since HandleJson copies jsonUrl and sorts when it is
		// constructed.
		new HandleJson().start();
		// Highlights the hot tab to match the starting orderId of 1.
		hotSort.setBackgroundResource(R.drawable.picture_list_button_on);
		hotSort.setOnClickListener(listener);
		newSort.setOnClickListener(listener);
		cheapSort.setOnClickListener(listener);
		expensiveSort.setOnClickListener(listener);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Ignores taps on placeholder rows, which exist past results.size() right after a
				// sort reset.
				if (results != null && results.size() > 0
						&& position < results.size()) {
					Intent intent = new Intent(CarResultActivity.this,
							ProductDetailActivity.class);
					intent.putExtra("id", Integer.toString(results.get(position)
							.getId()));
					startActivity(intent);
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastItem = firstVisibleItem + visibleItemCount - 1;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Example: with 20 rows loaded and total 45, the footer is position 20. When
				// scrolling stops with it visible, lastItem equals adapter.count (20), so number
				// becomes 2 and page 2 is fetched unless number now exceeds pageCount.
				if (lastItem == adapter.count && lastItem < total
						&& scrollState == SCROLL_STATE_IDLE) {
					number += 1;
					if (number > pageCount) {
						footLayout.setVisibility(View.INVISIBLE);
					} else {
						jsonUrl = handleUrl();
						footLayout.setVisibility(View.VISIBLE);
						new HandleJson().start();
					}
				}
			}
		});
	}

	/**
	 * Finds each child view of a row on its first getter call and keeps it; the holder is stored
	 * as the row root's tag and reused when the row is recycled.
	 */
	class ViewHolder {
		TextView carInfo; // 车型基本信息
		ImageView photo; // 图片
		View baseView; // 根view
		TextView title; // 车型名称

		public ViewHolder(View view) {
			this.baseView = view;
		}

		public ImageView getImageView() {
			if (photo == null) {
				photo = (ImageView) baseView
						.findViewById(R.id.car_result_image);
			}
			return photo;
		}

		public TextView getTextCarInfo() {
			if (carInfo == null) {
				carInfo = (TextView) baseView
						.findViewById(R.id.car_result_listitem_text);
			}
			return carInfo;
		}

		public TextView getTextTitle() {
			if (title == null) {
				title = (TextView) baseView
						.findViewById(R.id.car_result_title);
			}
			return title;
		}
	}

	/**
	 * count is set by the sort listener and the handler, not derived from results, so it can
	 * exceed results.size(); rows past the loaded models only get the placeholder image.
	 */
	private class ListViewAdapter extends BaseAdapter {
		private int count = 0;
		private String resultText = null;

		public ListViewAdapter(Context context) {
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not a CarModel; the item click listener reads results
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			View view = null;
			if (convertView == null) {
				View baseView = inflater.inflate(
						R.layout.car_result_list_item, null);
				viewHolder = new ViewHolder(baseView);
				baseView.setTag(viewHolder);
				view = baseView;
			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}
			ImageView imageView = viewHolder.getImageView();
			TextView textCarInfo = viewHolder.getTextCarInfo();
			TextView textTitle = viewHolder.getTextTitle();
			// The image is reset before filling so a recycled row never shows the previous model's
			// photo.
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView
					.setImageResource(R.drawable.app_thumb_default_640_330);
			if (position < results.size() && results.size() > 0) {
				String url = results.get(position).getPhoto();
				// This tag is what loadPhoto's callback matches against the loaded URL.
				imageView.setTag(url);
				// Model fields are wrapped in font tags so that Html.fromHtml shows the values in
				// dark gray, with br tags splitting them over three lines.
				resultText = "车型: <font color='#474747'>"
						+ results.get(position).getKind()
						+ " </font>  官方报价: <font color='#474747'>"
						+ results.get(position).getPrice()
						+ "</font><br/>排量: <font color='#474747'>"
						+ results.get(position).getDisplacement()
						+ "</font>  变速箱: <font color='#474747'>"
						+ results.get(position).getGearBox()
						+ "</font><br />尺寸: <font color='#474747'>"
						+ results.get(position).getSize() + "</font>";
				textTitle.setText(results.get(position).getTitle());
				textCarInfo.setText(Html.fromHtml(resultText));
				loadPhoto(url, imageView);
			}
			return view;
		}
	}

	/**
	 * Created while the activity is constructed on the UI thread, so its messages run there. what
	 * 0 carries a page, 1 a failure and 2 an empty first page.
	 */
	Handler myMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A sort tapped since makes the answer of an earlier sort's fetch stale.
			if (msg.arg1 != sorts) {
				return;
			}
			switch (msg.what) {
			case 0:
				CarResult page = (CarResult) msg.obj;
				// A first page becomes the whole result. Later pages are appended unless every
				// model is already present, so refetching the same page adds nothing.
				if (carResult == null) {
					carResult = page;
				} else if (!carResult.getCarModes().containsAll(page.getCarModes())) {
					carResult.getCarModes().addAll(page.getCarModes());
				}
				// Totals come from carResult, which keeps the first page's values, since later
				// pages only add models.
				total = carResult.getTotal();
				pageCount = carResult.getPageCount();
				// The server's page size replaces the local one and is used by handleUrl from then
				// on.
				pageSize = carResult.getPageSize();
				results = carResult.getCarModes();
				recoredCount = results.size();
				loadProgress.setVisibility(View.GONE);
				footLayout.setVisibility(View.INVISIBLE);
				adapter.count = recoredCount;
				adapter.notifyDataSetChanged();
				// Scrolls back to the top after a first load or a sort change.
				if (number == 1) {
					listView.setSelection(0);
				}
				break;
			case 1:
				loadProgress.setVisibility(View.GONE);
				// A later page that failed is asked for again at the next scroll to the end.
				footLayout.setVisibility(View.INVISIBLE);
				if (number > 1) {
					number -= 1;
				}
				Toast.makeText(CarResultActivity.this,
						getString(R.string.hit_network_failure),
						Toast.LENGTH_SHORT).show();
				break;
			// Only a first page can produce this, so the footer needs no change here.
			case 2:
				loadProgress.setVisibility(View.GONE);
				Toast.makeText(CarResultActivity.this, "无相关数据!",
						Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with Mofang.onResume below, which also passes the page name.
		Mofang.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Mofang.onResume(this, "产品库-搜索/选车结果");
	}
}

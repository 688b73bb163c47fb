/*
 * Shows one car series: a header with its name, kind, price range, model count, photo and optional
 * call and forum links, above a paged list of its models. onCreate reads the series id from the
 * intent and starts two threads. The first loads the series and posts handler messages: 0 when the
 * list is ready, 2 for the header image and 3 when loading fails. The second drains imageDownList,
 * caches thumbnails into imageMap and posts message 1 so the matching row redraws. getView feeds
 * that queue, scrolling appends pages from the loaded series, and the UI thread shares listData,
 * carSerial and both image collections with these threads.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.CarModel;
import cn.com.fentara.android.browser.model.CarSerial;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.module.bbs.BbsTopicListActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.SkinUtils;

import com.imofan.android.basic.Mofang;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarModelActivity extends BaseActivity {

	/**
	 * One-based page counter; page n covers model indexes (n-1)*pageSize to n*pageSize-1, so page
	 * 2 is indexes 10 to 19.
	 */
	private int pageNo = 1;
	private int pageSize = 10;
	/**
	 * Counts the non-model rows the ListView reports, header plus footer. It drops to 1 once the
	 * footer is removed, and the scroll listener only pages while it is 2.
	 */
	private int appendViewCount = 2;//尾部增量的View数目

	private ImageButton backImageButton = null;
	private RelativeLayout loadingLayout = null;
	private ProgressBar progressBar = null;
	private TextView loadingTextView = null;
	private ListView listView = null;
	private View headerView = null;
	private View footerView = null;
	private CarModelAdapter adapter = null;
	private CarSerial carSerial = null;
	/**
	 * Each row is a one-entry map under key; list index equals adapter position minus the header
	 * row.
	 */
	private List<Map<String, CarModel>> listData = null;

	private long serialId;
	private TextView titleTextView = null;
	private ImageView headerImageView = null;
	private TextView headerDescribeTextView = null;
	private TextView headerNameTextView = null;
	private TextView headerTypeTextView = null;
	private TextView headerPriceTextView = null;
	private TextView headerCountTextView = null;
	private Button headerBbsButton = null;
	private String headerImagePath = null;
	
	private FrameLayout carApplay = null;
	private TextView carApplayTel = null;
	private String telNumber = null;
	private String[] carBrandId = null;
	private String brandId;
	
	/**
	 * Model id to local thumbnail path; written by the download thread, read by getView and by
	 * handler message 1.
	 */
	private Map<Integer, String> imageMap = null;
	/**
	 * FIFO of models still needing a thumbnail. getView may queue the same model more than once,
	 * and the download loop skips entries whose cached file already exists.
	 */
	private List<CarModel> imageDownList = null;
	private Thread getJsonThread = null;
	private Thread carModelThread = null;
	/**
	 * getView looks models up with the literal "carModel", so the two must stay equal.
	 */
	private final static String key = "carModel";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.car_model_activity);
		//设置标题栏的背景皮肤
		FrameLayout banner = (FrameLayout)findViewById(R.id.app_banner_background);
		SkinUtils.setSkin(this,banner,"app_banner_background.png");
		
		// Comma-separated brand ids; the call panel is shown only when Env.appID is 6 and brandId
		// equals one of them.
		carBrandId = Config.getAdId("ad-car-brand-id").split(",");
		Intent intent = this.getIntent();
		// The id extra arrives as a string; a missing or non-numeric value makes parseLong throw
		// here.
		serialId = Long.parseLong(intent.getStringExtra("id"));
		brandId = intent.getStringExtra("brandId");
		System.out.println("########brandId : " + brandId);
		// UI对象声明
		backImageButton = (ImageButton)findViewById(R.id.car_model_back_button);
		listView = (ListView)findViewById(R.id.car_model_list);	
		
		// 列表与下载线程共用，故用同步的集合
		imageMap = Collections.synchronizedMap(new HashMap<Integer, String>());
		imageDownList = Collections.synchronizedList(new ArrayList<CarModel>());		
		headerView = LayoutInflater.from(this).inflate(R.layout.car_model_list_header, null);
		footerView = LayoutInflater.from(this).inflate(R.layout.car_model_list_footer, null);
		carApplay = (FrameLayout) headerView.findViewById(R.id.car_model_list_header_400);
		carApplayTel = (TextView) headerView.findViewById(R.id.car_model_tel);
		// Hidden by default; only the matching loop below can make it visible.
		carApplay.setVisibility(View.INVISIBLE);
		if(Env.appID == 6){
			if(brandId != null && !"".equals(brandId)){
				for(int i = 0;i<carBrandId.length;i++){
					Log.v("car-brand-id :", carBrandId[i]);
					if(brandId.equals(carBrandId[i])){
						carApplay.setVisibility(View.VISIBLE);
					}
				}
			}else{
				carApplay.setVisibility(View.INVISIBLE);
			}			
		}else{
			carApplay.setVisibility(View.INVISIBLE);
		}
		
		
		// The header is added here, before the handler calls setAdapter, which older ListView
		// versions require.
		listView.addHeaderView(headerView);
		
		//添加申请tel
		telNumber = Config.getAdId("ad-tel");
		carApplayTel.setText(telNumber);
		carApplay.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// ACTION_CALL dials at once rather than opening the dialer; nothing happens when
				// no number is configured.
				if(telNumber != null && !"".equals(telNumber)){
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telNumber));
					startActivity(intent);
				}
			}
		});		
		
		backImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CarModelActivity.this.onBackPressed();
			}
		});
		// 滚动事件
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Example with 25 models: 10 shown gives count 12, and 10 < 25 loads page 2; then
				// 20 shown loads page 3. At 25 shown, 27-2 >= 25, so the footer is removed and
				// paging stops.
				if(appendViewCount == 2){
					if (view.getLastVisiblePosition() == view.getCount() - 1  && view.getCount() - appendViewCount < carSerial.getModelTotal()) {
						pageNo++;
						addNextPageListData();
					}else if(view.getCount() - appendViewCount >= carSerial.getModelTotal()){
						listView.removeFooterView(footerView);
						appendViewCount--;
					}
				}
			}
		});		
		// ListView的单击监听器绑定
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// position是被点击的元素在adapter中的位置（含头部View）
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					Intent intent = new Intent(CarModelActivity.this, ProductDetailActivity.class);
					// Minus one skips the header, which occupies position 0.
					intent.putExtra("id", Integer.toString(listData
							.get(position - 1).get(key).getId()));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// ListView初始化数据
		getJsonThread = new Thread() {
			public void run() {
				initListData();
				Message message = carModelHandler.obtainMessage();
				if (carSerial == null) {
					message.what = 3;
					carModelHandler.sendMessage(message);
				} else {
					message.what = 0;
					carModelHandler.sendMessage(message);
					try {
						File file = HttpUtils.downloadWithCache(carSerial
								.getPhoto(), 2,
								1209600, false);
						// Set before message 2 is sent, because case 2 decodes this path.
						headerImagePath = file.getPath();
						Message message2 = carModelHandler.obtainMessage();
						message2.what = 2;
						carModelHandler.sendMessage(message2);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		getJsonThread.start();
		
		carModelThread = new Thread() {
			public void run() {
				// The head entry stays queued until its finally block, so models that getView adds
				// meanwhile land behind it.
				while (true) {
					if (imageDownList.size() > 0) {
						CarModel carModel = imageDownList.get(0);
						// Drops an entry whose thumbnail is already cached on disk, which covers
						// duplicate queueing.
						if(imageMap.containsKey(carModel.getId()) && new File(imageMap.get(carModel.getId())).exists()){
							imageDownList.remove(0);
							continue;
						}
						try {
							File imageFile = HttpUtils.downloadWithCache(
									carModel.getPhoto(),
									2, 1209600,
									false);
							if (imageFile != null) {
								imageMap.put(carModel.getId(), imageFile
										.getPath());
								Message message = carModelHandler
										.obtainMessage();
								message.what = 1;
								// The model id is the lookup key for both the row tag set in
								// getView and imageMap.
								message.obj = carModel.getId();
								carModelHandler.sendMessage(message);
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Removed in finally, so a failed download is dropped rather than
							// retried forever.
							imageDownList.remove(0);
						}
					} else {
						try {
							// Sleeps until getView queues a model and calls notify on this thread
							// object; the queue is checked again under that monitor, so a model
							// queued since the check above is not missed. An interrupt from
							// onBackPressed or onDestroy ends the loop.
							synchronized (this) {
								if (imageDownList.isEmpty())
									wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
				}
			}
		};
		carModelThread.start();
	}
	/**
	 * Runs on the main thread. Message codes: 0 builds the list and header, 1 draws one row
	 * thumbnail, 2 draws the header photo, 3 shows the failure tip.
	 */
	private Handler carModelHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				loadingLayout = (RelativeLayout) findViewById(R.id.car_model_loading);
				loadingLayout.setVisibility(View.GONE);
				// The footer is shown only when there is more than one page of models.
				if (carSerial != null
						&& carSerial.getModels().size() > pageSize) {
					if (listView.getFooterViewsCount() == 0) {
						listView.addFooterView(footerView);
					}
				}
				adapter = new CarModelAdapter(
						CarModelActivity.this,
						listData,
						R.layout.car_model_list_item,
						new String[] { "title", "content", "photo" },
						new int[] { R.id.car_model_item_title, R.id.car_model_item_content });
				listView.setAdapter(adapter);
				initHeaderView();
				break;
			case 1:
				// Returns null when the row has scrolled off or was rebound to another model.
				// Nothing is drawn then, and the next getView for that model reads imageMap.
				ImageView thumb = (ImageView) listView.findViewWithTag(msg.obj);
				if (thumb != null) {
					thumb.setImageBitmap(BitmapFactory.decodeFile(imageMap
							.get(msg.obj)));
				}
				break;
			case 2:
				headerImageView = (ImageView) findViewById(R.id.car_model_list_header_image);
				Bitmap bitmap = BitmapFactory.decodeFile(headerImagePath);
				headerImageView.setImageBitmap(bitmap);
				break;
			case 3:
				progressBar = (ProgressBar) findViewById(R.id.car_model_loading_processbar);
				progressBar.setVisibility(View.GONE);
				loadingTextView = (TextView) findViewById(R.id.car_model_loading_tip);
				loadingTextView.setVisibility(View.VISIBLE);
				break;
			}
		};
	};
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Interrupting ends the download loop when it is waiting for work.
		carModelThread.interrupt();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 界面销毁时（不经返回键也一样）结束下载线程
		carModelThread.interrupt();
	}
	/**
	 * Builds every row by hand in getView, so it decides itself which image to show and which to
	 * queue.
	 */
	class CarModelAdapter extends SimpleAdapter {

		private ImageView imageView = null;
		private TextView titleView = null;
		private TextView textView = null;
		private String textViewContent = null;
		private Map<String, CarModel> map = null;

		public CarModelAdapter(Context context,
				List<? extends Map<String, ?>> list, int resource,
				String[] from, int[] to) {
			super(context, list, resource, from, to);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused, and all of its fields are overwritten below.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.car_model_list_item, null);
			}
			map = (Map<String, CarModel>) this.getItem(position);
			titleView = (TextView) convertView
					.findViewById(R.id.car_model_item_title);
			titleView.setText(map.get("carModel").getTitle());
			// The row text is HTML with coloured values and br line breaks, and Html.fromHtml
			// renders it.
			textViewContent = "\u8f66\u578b:<font color='#474747'>"
					+ map.get("carModel").getKind()
					+ "</font>"
					+ " \u5b98\u65b9\u62a5\u4ef7:"
					+ "<font color='#D80605'>"
					+ map.get("carModel").getPrice()
					+ "</font>"
					+ "<br/>"
					+ "\u6392\u91cf:<font color='#474747'>"
					+ map.get("carModel").getDisplacement()
					+ "</font> "
					+ "\u53d8\u901f\u7bb1:<font color='#474747'>"
					+ map.get("carModel").getGearBox()
					+ "</font>"
					+ "<br />"
					+ "\u9a6c\u529b:<font color='#474747'>"
					+ map.get("carModel").getHorsePower() + "</font>";
			textView = (TextView) convertView
					.findViewById(R.id.car_model_item_content);
			textView.setText(Html.fromHtml(textViewContent));
			imageView = (ImageView) convertView
					.findViewById(R.id.car_model_item_image);
			// Retagging on every bind lets a late message 1 for the row's previous model find no
			// match instead of drawing the wrong image.
			imageView.setTag(map.get("carModel").getId());
			if (imageMap.containsKey(map.get("carModel").getId())) {
				imageView.setImageBitmap(BitmapFactory.decodeFile(imageMap
						.get(map.get("carModel").getId())));
			} else {
				imageView
						.setImageResource(R.drawable.app_thumb_default_80_60);
				imageDownList.add(map.get("carModel"));
				// notify must hold the same monitor the download thread waits on, its own Thread
				// object; calling it otherwise throws IllegalMonitorStateException.
				synchronized (carModelThread) {
					carModelThread.notify();
				}
			}
			return convertView;
		}
	}
	/**
	 * Runs on the loader thread and fills only the first page. With 4 models it adds 4 rows; with
	 * 30 it adds 10.
	 */
	private void initListData() {	
		listData = new ArrayList<Map<String, CarModel>>();
		carSerial = ProductApiService.getInstance(this).getSerialList(serialId);
		if (carSerial != null) {
			List<CarModel> carModels = carSerial.getModels();
			for (int i = 0; i < pageSize && i < carSerial.getModelTotal(); i++) {
				Map<String, CarModel> map = new HashMap<String, CarModel>();
				map.put(key, carModels.get(i));
				listData.add(map);
			}
		}
	}
	/**
	 * Called from the scroll listener after pageNo was increased. With pageNo 3, pageSize 10 and
	 * 25 models it appends indexes 20 to 24.
	 */
	private void addNextPageListData() {
		List<CarModel> carModels = carSerial.getModels();
		Map<String, CarModel> map;
		for (int i = (pageNo - 1) * pageSize; i < pageNo * pageSize
				&& i < carSerial.getModelTotal(); i++) {
			map = new HashMap<String, CarModel>();
			map.put(key, carModels.get(i));
			listData.add(map);
		}
		// The adapter wraps listData itself, so notifying is enough to show the appended rows.
		adapter.notifyDataSetChanged();
	}
	/**
	 * Called from handler case 0 after setAdapter. Some views are found through the activity,
	 * which searches the attached header, and others through headerView directly.
	 */
	private void initHeaderView() {
		titleTextView = (TextView) findViewById(R.id.car_model_title);
		titleTextView.setText(carSerial.getSerialGroupName());

		headerDescribeTextView = (TextView) findViewById(R.id.car_model_list_header_describe);
		headerDescribeTextView
				.setText(Html
						.fromHtml("(点击" + "<font color='red'>"
								+ carSerial.getPhotoTotal() + "</font>"
								+ "张图片)"));
		headerNameTextView = (TextView) findViewById(R.id.car_model_list_header_name);
		headerNameTextView.setText(carSerial.getSerialGroupName());
		headerTypeTextView = (TextView) findViewById(R.id.car_model_list_header_type);
		headerTypeTextView.setText("[" + carSerial.getKind() + "]");
		headerPriceTextView = (TextView) headerView
				.findViewById(R.id.car_model_list_header_price);
		headerPriceTextView.setText(carSerial.getPriceRange());
		headerCountTextView = (TextView) headerView
				.findViewById(R.id.car_model_list_header_count);
		headerCountTextView.setText(Html.fromHtml("共有" + "<font color='#92D7FE'>"
				+ carSerial.getModelTotal() + "</font>" + "个车型"));

		headerBbsButton = (Button) headerView
				.findViewById(R.id.car_model_list_header_bbs);
		try {
			// A bbs id of 0 hides the button. A non-numeric id makes valueOf throw, so the catch
			// below skips wiring the listener.
			if(Long.valueOf(carSerial.getBbsId()) == 0){
				headerBbsButton.setVisibility(View.GONE);
			}
			headerBbsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(CarModelActivity.this,
							BbsTopicListActivity.class);				
					try {
						// The id is checked again at click time, and a toast is shown when it is
						// 0.
						if (Long.valueOf(carSerial.getBbsId()) != 0) {
							intent.putExtra("id", carSerial.getBbsId());
							startActivity(intent);
						}else{
							Toast.makeText(CarModelActivity.this, "未找到此车型对应论坛.", Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		headerImageView = (ImageView) findViewById(R.id.car_model_list_header_image);
		headerImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CarModelActivity.this,
						PictureListActivity.class);
				// The id is passed as a long extra here, while the model detail screen receives a
				// string id.
				intent.putExtra("id", serialId);
				intent.putExtra("type", "serialGroupId");
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Forwards pause to the imported Mofang class, which onResume pairs with a page label.
		Mofang.onPause(this); 
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Mofang.onResume(this, "产品库-车型列表"); 
	}
}

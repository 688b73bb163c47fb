/*
 * Shows product search results as a paged list built from JSON pages. onCreate builds the request
 * url from intent extras (a keyword search or an ultrabook search) and starts HandleJsonThread,
 * which downloads and parses one page into the shared beans list and then posts a code to
 * myMessageHandler. Codes are 0 for data, 1 for a network failure, 2 for no results and 3 for the
 * ultrabook error page. Code 0 grows adapter.count and tells handlerUltraLogo whether to show the
 * ultrabook banner. The scroll listener raises pageNo, rewrites url through handleUrl and starts
 * another thread; url, pageNo, pageCount, total, beans and recoredCount are written on the worker
 * thread and read on the UI thread.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.module.gallery.GalleryAsyncImageLoader;
import cn.com.fentara.android.browser.module.information.HttpLoad;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.SkinUtils;

import com.imofan.android.basic.Mofang;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品库搜索内容后返回的搜索结果Acticity
 */
public class ProductSearchResultActivity extends BaseActivity {
	private final String TAG = "ProductSearchResultActivity";
	/**
	 * 搜索的结果
	 */
	private ListView listView;
	
	private ListViewAdapter adapter =new ListViewAdapter();
	private View footerView;
	private View footLayout;//加载更多页卡
	private TextView searchResultCount;//搜索到的数量的TextView
	private ProgressBar searchProgressBar;//加载数据的ProgressBar
	/** 异步获得图片 */
	private GalleryAsyncImageLoader asyncImageLoader = new GalleryAsyncImageLoader();
	/**
	 * Set in onCreate and rewritten by handleUrl for each later page, and read by every
	 * HandleJsonThread.
	 */
	private String url = null;//请求的地址
	private LayoutInflater mInflater;
	/**
	 * Filled by HandleJsonThread; can hold more entries than adapter.count until the handler
	 * catches up, which is why getView checks its size.
	 */
	private List<ProductListBean> beans;
	private int total = 0;//搜索到几条数据
	private int pageCount = 0;//搜索的页数
	private int pageSize = 30;//一页中显示的条数
	private int lastItem = 0;//listView中最后一个可见项的位置
	private int pageNo = 1;//在第几页
	private String keyword;//搜索的关键字
	/**
	 * Number of beans in the page just parsed, added to adapter.count when message 0 arrives.
	 */
	private int recoredCount;
	private LinearLayout ultrabookBg;
	private String ultrabookSearchContent = null;//超级本时搜索的内容
	private boolean searchUltrabook = false;//是否是 产品库中超级本特效选择中搜索
	private boolean isUltraSearchData = false;//当前 展示的数据是否是超级本搜索 数据

	
	/**
	 * Runs on the UI thread and receives the codes sent by HandleJsonThread; msg.what 0 means a
	 * page was parsed, 1 the download threw, 2 an empty non-ultrabook result, 3 an ultrabook
	 * request with no data.
	 */
	Handler myMessageHandler = new Handler() {
		/** 处理UI */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			 case 0:
				new ProductUltrabookRequestCount(ProductUltrabookRequestCount.PRODUCT_LIST_REQUEST_URL).start();
				Message msgUltraLogo = handlerUltraLogo.obtainMessage();
				// The banner handler gets a Boolean in obj; true shows the ultrabook banner, false
				// hides it.
				if(searchUltrabook){ // 超级本搜索结果
					isUltraSearchData = true;
					msgUltraLogo.obj = true;
					handlerUltraLogo.sendMessage(msgUltraLogo);
				}else{ //非超级本搜索结果
					isUltraSearchData = false;
					msgUltraLogo.obj = false;
					handlerUltraLogo.sendMessage(msgUltraLogo);
				}
				
				searchProgressBar.setVisibility(View.INVISIBLE);
				searchResultCount.setText("共搜索: " + total + " 条");
				footLayout.setVisibility(View.INVISIBLE);
				// The count grows before notifyDataSetChanged, so the list view records the new
				// count with the notification.
				adapter.count+=recoredCount;
				adapter.notifyDataSetChanged();
				break;
			case 1:
				searchProgressBar.setVisibility(View.INVISIBLE);
				// A failed next page gives its page number back and hides the footer, so the next
				// scroll to the end asks for the same page again.
				if (pageNo > 1) {
					pageNo -= 1;
					footLayout.setVisibility(View.INVISIBLE);
				}
				Toast.makeText(ProductSearchResultActivity.this, getString(R.string.hit_network_failure),
						Toast.LENGTH_SHORT).show();
				break;
				
			case 2:
				searchProgressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(ProductSearchResultActivity.this, "找不到您需要的产品!",
						Toast.LENGTH_SHORT).show();
				break;
				
			case 3:
				// Replaces the whole list layout with the ultrabook error layout, so list views
				// found in onCreate are no longer on screen.
				setContentView(R.layout.product_ultrabook_error);
				findViewById(R.id.product_see_ultrabook).setOnClickListener(new View.OnClickListener() { // 打开超级本宣传页
					@Override
					public void onClick(View v) {
						new ProductUltrabookRequestCount(ProductUltrabookRequestCount.ULTRABOOK_ISWHAT_UTL).start();
						Intent intent = new Intent(ProductSearchResultActivity.this, UltrabookWebViewActivity.class);
						startActivity(intent);
					}
				});
				break;
				

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	 /**超级本广告的背景*/
	private Handler handlerUltraLogo = new Handler() {
		/** 处理UI */
		public void handleMessage(Message msg) {
			if(null != msg.obj){
				boolean showLogo = (Boolean) msg.obj;
				showUltraLogo(showLogo);
			}
			if(msg.what == 1){
				ultrabookBg.setVisibility(View.GONE);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_searchresult_listview);
		
		// url stays null unless this interface is configured; the two search branches below then
		// append to it or replace it.
		if(Config.getInterface("intf-ks-search") != null) {
			url = Config.getInterface("intf-product-choose-search");
		}
		
		SkinUtils.setSkin(this, (FrameLayout) findViewById(R.id.product_searchresult_image), "app_banner_background.png");
		beans = new ArrayList<ProductListBean>();
		mInflater = getLayoutInflater();
		ultrabookBg = (LinearLayout)findViewById(R.id.product_ultrabook_bg);
	    listView=(ListView)findViewById(R.id.product_searchresult_listview);//得到listView
		
		searchResultCount=(TextView)findViewById(R.id.product_search_result_count);
		searchProgressBar=(ProgressBar)findViewById(R.id.product_searchresult_loadprogress);
		
		footerView=mInflater.inflate(R.layout.information_list_footer, null);
		footLayout=footerView.findViewById(R.id.footer_layout);
		
		// The footer is added as not selectable, so tapping the loading row starts nothing.
		listView.addFooterView(footerView,null,false);
		footLayout.setVisibility(View.INVISIBLE);
		
		Bundle extras = getIntent().getExtras();
		keyword = extras.getString("keyword");
		ultrabookSearchContent = extras.getString("ultrabookContent");//超级本搜索 内容
		searchUltrabook = extras.getBoolean("searchUltrabook");
		/**
		 * url里面的 q 是搜索的关键字,关键字可能有中文 所以要经过 utf-8编码一下,
		 * pageNo是页数,第一页就是1
		 */
		if(!searchUltrabook && keyword!= null && !keyword.equals("")){//产品库搜索
			try {
				url = url + "?q=" + URLEncoder.encode(keyword.trim(), "UTF-8") + "&pageNo=" + "1";
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}		
			
		}else if(searchUltrabook){//超级本选择搜索
			try {
				// Only the ultrabook search sends pageSize; the keyword search leaves page size to
				// the server.
				url = Config.getInterface("intf-product-ultrabook_search")
				+ "?keyword=" + URLEncoder.encode(ultrabookSearchContent.trim(), "UTF-8") + "&pageSize=" + pageSize + "&pageNo=" + "1";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		} 
		
		// The progress bar stays visible until myMessageHandler gets code 0, 1 or 2.
		searchProgressBar.setVisibility(View.VISIBLE);
		listView.setAdapter(adapter);
		new HandleJsonThread().start();

		
		/**
		 * listView加按下监听器
		 */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				adapter.notifyDataSetChanged();
				// The footer sits at position beans.size(), so this check ignores taps on it.
				if (position<beans.size()&&beans.size()>0) {
					String url=beans.get(position).getUrl();
					Intent intent=new Intent();
					intent.setClass(ProductSearchResultActivity.this, ProductDetailActivity.class);
					intent.putExtra("isUltraSearchData", isUltraSearchData);
					intent.putExtra("id",Integer.toString(beans.get(position).getId()));
					startActivity(intent);
				}
			}
		});

		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount,int totalItemCount) {
				// Index of the last visible row; for example first 25 with 6 visible gives 30,
				// which equals adapter.count after one 30-row page, meaning the footer is in view.
				lastItem = firstVisibleItem + visibleItemCount - 1;
			}

			public void onScrollStateChanged(AbsListView view,int scrollState) {
				// Paging starts only when scrolling stops with the last visible row at adapter.count,
				// the number of rows already shown, and fewer than total results are shown. The
				// footer row also counts, so reaching it triggers this check. While the footer shows,
				// the next page is still loading and no second request starts.
				if (footLayout.getVisibility() != View.VISIBLE && lastItem == adapter.count && lastItem < total
						&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// pageNo is raised before the check; past pageCount no request starts.
					pageNo += 1;
					if (pageNo <= pageCount) {
						
						footLayout.setVisibility(View.VISIBLE);
						/**
						 * 每到底部重新拼起url
						 */
						url=handleUrl();
						new HandleJsonThread().start();

					}

				}
			}
			

		});
		
	}
	/**
	 * 
	 * @return url地址，加上了页数
	 */
	private String handleUrl() {
		/**
		 *更改页码，得到另一页的url
		 */
		url=url.substring(0, url.lastIndexOf("&"))+"&pageNo="+pageNo;

		return url;
		
	}

	/**
	 * count is raised only on the UI thread in message 0, so the list shows beans that are already
	 * fully parsed.
	 */
	private class ListViewAdapter extends BaseAdapter{
		int count=0;
		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			// Returns the position itself, not the bean; callers read beans directly.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.product_searchresult_listviewrow, null);
				holder.title = (TextView) convertView
						.findViewById(R.id.product_searchresult_title); // 标题
				holder.image = (ImageView) convertView
						.findViewById(R.id.product_searchresult_image); // 产品图片
				holder.price = (TextView) convertView
						.findViewById(R.id.product_searchresult_price);
				holder.layout = (LinearLayout) convertView
						.findViewById(R.id.product_info); // 放入条目
				holder.productConsult = (TextView) convertView
						.findViewById(R.id.product_consult);
				holder.superNoteBookImageView = (ImageView) convertView
						.findViewById(R.id.super_notebook);
				holder.url = null;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Rows are recycled, so every field below is reset for the current position rather
			// than left from an earlier row.
			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if (beans.size() > 0 && position < beans.size()) {
				// The placeholder shows first so a recycled row never keeps another product's
				// picture while the new one loads.
				holder.image.setImageResource(R.drawable.app_thumb_default_640_330);
	
				String image = beans.get(position).getIdxPic();
				holder.url = image;
				holder.url = beans.get(position).getIdxPic();
				
				if(holder.superNoteBookImageView!=null){
					holder.superNoteBookImageView.setTag(holder.url);
				}
				if (beans.get(position).isSuperNoteBook()) {//是超级本
					holder.superNoteBookImageView .setImageResource(R.drawable.product_ultrabook_logo);
					holder.superNoteBookImageView.setVisibility(View.VISIBLE);
				}else{
					holder.superNoteBookImageView.setVisibility(View.GONE);
				}
				
				String title = beans.get(position).getShortName();
				holder.title.setText(title);
				String price;
				
				// A price of 0 is shown as a new product label instead of a number.
				if (beans.get(position).getPrice() == 0) {
					holder.productConsult.setText("参考价格: ");
					price = " 新品";
				} else {
					holder.productConsult.setText("参考价格:");
					price = " ￥" + beans.get(position).getPrice();
				}
				
				holder.price.setText(price);
				List<String> items = beans.get(position).getItems();
				// Cleared first because a recycled row still holds the previous product's spec
				// lines.
				holder.layout.removeAllViews();
				if (items != null && !items.isEmpty()) {
					for (int i = 0; i < items.size(); i++) {
						if(items.get(i)==null){//如果此项为null 不添加此view
							continue;
						}
						TextView tv = new TextView(getApplicationContext());
						tv.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
						tv.setTextSize(12);
						tv.setEllipsize(TextUtils.TruncateAt.END);
						tv.setTextColor(Color.BLACK);
						tv.setSingleLine(true);
						tv.setText(items.get(i));
						holder.layout.addView(tv);
					}
				} else {
					holder.layout.removeAllViews();
				}

				loadPhoto(image, holder);
			}

			return convertView;
		}

	}




	/**
	 * Caches a row's child views in the row tag; url records which image the row currently expects
	 * so late image callbacks can be dropped.
	 */
	class ViewHolder {
		TextView title;
		ImageView image;
		TextView price;
		LinearLayout layout;
		TextView productConsult;
		ImageView superNoteBookImageView;
		String url;
	}

	/**
	 * 设置图片：缓存中有则直接设置，否则先设置默认图片，异步加载完成后再设置
	 * @param url：设置的图片的地址
	 * @param holder：列表项的ViewHolder
	 */
	private void loadPhoto(String url, final ViewHolder holder) {//把bitmap设置到ImageView上面去
		// A cached bitmap is returned at once; otherwise the callback fires later, after this row
		// may have been reused for another position.
		Bitmap bitmap = asyncImageLoader.loadBitmap(url, new GalleryAsyncImageLoader.ImageCallback() {
			
			public void imageLoaded(Bitmap bitmap, String imageUrl) {		
				/**1.若拿不到图片 设置默认图片
				 * 2.若图片地址已不是此项的地址，不设置
				 */
				if (bitmap == null) {
					 holder.image.setImageResource(R.drawable.app_thumb_default_640_330);
				} else if (!holder.url.equals(imageUrl)) {//此项已被复用为其他图片
					return;//不需要设置了
				} else {
					if (bitmap != null) {						
						holder.image.setImageBitmap(bitmap);
					}
				} 
			}
		});
		// Sets the image straight away for a cache hit, or shows the placeholder until the
		// callback arrives.
		if (bitmap != null) {//若从缓存中拿得到 先设置bitmap
			holder.image.setImageBitmap(bitmap);
		} else {//设置默认图片
			holder.image.setImageResource(R.drawable.app_thumb_default_640_330);
		}
	}
	
	
	
	private class HandleJsonThread extends Thread {

		public void run() {
			// One Message is used for every send in this run.
			Message m = Message.obtain();
			Log.i(TAG, url);
			File file = null;
				// If the download throws, message 1 is sent here, but the code below still reads
				// file and may send a second message using the same Message object.
				try{
					file = HttpUtils.downloadWithCache(url, 1, 3600, false);

					// A missing cache file in ultrabook mode shows the error page at once; nothing
					// is read from it below.
					if(searchUltrabook && (file == null || !file.exists())){//超级本搜索未取到数据文件
						m.what = 3;  
						myMessageHandler.sendMessage(m);
					}
				} catch (Exception ex) {
					m.what = 1;
					myMessageHandler.sendMessage(m);
					ex.printStackTrace();
				}

			// Reads the downloaded file; when jsonStr is null no message is sent from here.
			String jsonStr = HttpLoad.getJsonStrByFile(file);//读取文件
			if (jsonStr != null) {
				JSONObject jobj;
				try {
					jobj = new JSONObject(jsonStr);
					JSONArray jsonArray = jobj.getJSONArray("data");
					// An empty data array ends the search: the ultrabook mode shows the error page
					// and keyword mode shows a not-found toast.
					if(jsonArray.length() == 0){
						if(searchUltrabook){
							m.what = 3;
							myMessageHandler.sendMessage(m);
						}else{
							m.what = 2;// 找不到您所需要的产品
							myMessageHandler.sendMessage(m);
						}
					}else{
						// pageCount and total come with every page, and each page replaces them.
						pageCount = jobj.getInt("pageCount");
						total = jobj.getInt("total");

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject json = (JSONObject) jsonArray.opt(i);
							ProductListBean bean = ProductSortListViewActivity.setFlagForSuperNotebookInBean(json);
							bean.setId(json.optInt("id"));
							bean.setIdxPic(json.optString("idxPic"));
							List<String> items = new ArrayList<String>();
							JSONArray itemArray = json.optJSONArray("items");
							if (itemArray != null && itemArray.length() != 0) {

								// items holds name and value in turn; for example
								// ["CPU","i5","内存","4G"] becomes "CPU:i5" and "内存:4G", stopping
								// once three lines exist.
								for (int j = 0; j < itemArray.length(); j = j + 2) {
									items.add(itemArray.optString(j) + ":"
											+ itemArray.optString(j + 1));
									if(items.size()==3){//只添加三项
										break;
									}
								}
								bean.setItems(items);
							}
							bean.setNoPriceMsg(json.optString("noPriceMsg"));
							bean.setPrice(json.optDouble("price"));
							bean.setShortName(json.optString("shortName"));
							bean.setUrl(json.optString("url"));
							beans.add(bean);
							// Message 0 goes out only after the last bean is added, so the handler
							// adds the whole page at once; for example a 30-item page raises
							// adapter.count from 30 to 60.
							if (i == jsonArray.length()-1) {
								/**
								 * 1.一次搜索的条数  2.如果是最后一项 发送msg
								 */
								recoredCount = jsonArray.length();
								m.what = 0;// 获取数据成功
								myMessageHandler.sendMessage(m);
						    }
					    }
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}

		}

	}
	

	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}
	
	/**
	 * Reports this screen to the Mofang analytics library under the given page label.
	 */
	protected void onResume() {
		super.onResume();
		Mofang.onResume(this,  "产品库-搜索结果");
	}
	/**
	 * 
	 * @param visible 为是否显示超级本标志，显示3秒后隐藏
	 */
	private void showUltraLogo(boolean visible) {
		// Plays the push_out animation, then a background thread waits 3000 ms and sends what 1 so
		// that handlerUltraLogo hides the banner.
		if (visible) {
			ultrabookBg.setVisibility(View.VISIBLE);
			Animation alphaIn;
			alphaIn = AnimationUtils.loadAnimation(this, R.anim.push_out);
			ultrabookBg.setAnimation(alphaIn);
			ultrabookBg.startAnimation(alphaIn);
			new Thread(){
				@Override
				public void run() {
					Message msg = Message.obtain();
					try {
						Thread.sleep(3000);
						msg.what = 1;
						handlerUltraLogo.sendMessage(msg);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else if (!visible) {
			ultrabookBg.setVisibility(View.GONE);
		}
	}
	
}

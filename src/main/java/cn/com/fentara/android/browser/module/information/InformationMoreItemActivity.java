/*
 * Shows one channel's article list in a pull-to-refresh list and opens an article when a row is
 * tapped. updateListView, run from onCreate, reads the channel from the intent extras, wires the
 * listeners and creates InforAdapter, whose constructor starts updateThread on a new thread. That
 * thread downloads or reads cached JSON and reports through myHandler, which swaps in articleList
 * and sets the adapter count. Pulling to refresh and picking a city rerun the same thread with
 * isRefresh set. Titles of articles already opened in this column, as kept by ArticleHisDBHelper,
 * use a different colour list, and onResume reloads that set so a row that was opened changes
 * colour on return.
 */
package cn.com.fentara.android.browser.module.information;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.Channel;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.module.information.AsyncImageLoader.ImageCallback;
import cn.com.fentara.android.browser.module.information.HttpLoad.ItemInfor;
import cn.com.fentara.android.browser.module.information.PullToRefreshListView.OnRefreshListener;
import cn.com.fentara.android.browser.utils.ChannelUtils;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.db.ArticleHisDBHelper;
import cn.com.fentara.android.common.utils.HttpUtils;

import com.imofan.android.basic.Mofang;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class InformationMoreItemActivity extends BaseActivity {

	public static final int		INFORMATION_ARTICLE = 1;
	private static final String wholeCountryName = "全国";
	private static final String TAG = InformationMoreItemActivity.class
			.getSimpleName();
	private DisplayMetrics dm;
	/**
	 * Built once when the class loads; getMarketUrlByCity appends "/" and the chosen city's
	 * channel id to it.
	 */
	private static String INFOR_INTER_PREFIX = Config.getInterface("intf-mrobot-article-list");

	private PullToRefreshListView listView;

	private InforAdapter inforAdapter;
	private List<ItemInfor> articleList;
	private List<Channel> citylList;

	private LayoutInflater mInflater;

	private TextView channelNameView;
	private int pageSize;
	private boolean scrollAble;

	private String channelUrl;
	private String channelName;
	private String channelAdvert;
	private View footerView;
	/**
	 * Gates loading at the bottom: onScrollStateChanged acts only while this is true. Each loaded
	 * list sets it true, and loadListItemAsy sets it false once every row is shown.
	 */
	private boolean footerViewIsVisible = true;
	private int lastItem;

	/**
	 * True until the first list arrives; while it is true getView draws blank rows, and the first
	 * arrival also calls setHeader once.
	 */
	private boolean isFirstLoadListData;

	/**
	 * Written on the UI thread by updateInforList just before it starts updateThread, which passes
	 * it to downloadWithCache. It is true for pull-to-refresh and a city change, false for the
	 * first load.
	 */
	private boolean isRefresh;

	private SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private String selectedChannelId;
	private LinearLayout marketChannelLayout = null;
	private Button marketChannelButton = null;
	private Channel selectCity;
	/**
	 * Ids of articles already opened in nowColumnId, read in updateListView and again in onResume;
	 * existNav searches it.
	 */
	private List<String> lookArticleIds;
	/**
	 * Replaced by the channel id from the intent in updateListView, so this default only holds
	 * before that call.
	 */
	private String nowColumnId = "00";
	private View footLayout;
	private Resources resource = null;

	/**
	 * Runs on the main thread. The worker thread only posts codes here: 0 means the list loaded
	 * (the list comes with it), 2 means both network and cache failed, 3 means the JSON could not be
	 * parsed; the last two end the refresh too. Any other code is ignored.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
			{
				// The new list is taken here, on the UI thread that draws it.
				articleList = (List<ItemInfor>) msg.obj;
				pageSize = articleList.size();
				inforAdapter.setCount(pageSize);
				inforAdapter.notifyDataSetChanged();

				// Position 0 is the pull-to-refresh header, so selecting row 1 scrolls it out of
				// sight.
				listView.setSelection(1);
				listView.onRefreshComplete("最后更新于:"+ myFmt.format(new Date()));

				// The footer starts hidden and is hidden again when paging ends; each new list
				// shows it and re-enables the bottom check in onScrollStateChanged.
				footLayout.setVisibility(View.VISIBLE);
				footerViewIsVisible = true;

				if(isFirstLoadListData){
					listView.setHeader();
					isFirstLoadListData = false;
				}

				break;
			}
			case 2:
				Toast.makeText(InformationMoreItemActivity.this, getString(R.string.hit_network_failure),
						Toast.LENGTH_SHORT).show();
				listView.onRefreshComplete();
				break;
			case 3:
				Toast.makeText(InformationMoreItemActivity.this, getString(R.string.hit_prase_json_failure),
						Toast.LENGTH_SHORT).show();
				listView.onRefreshComplete();
				break;
			}
		}
	};
	
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fills Config without network access when it holds no entries, before any setup below
		// reads it.
		if(Config.getConfigSize() < 1){
			Config.initWithoutNetwork(this);
		}
		
		setContentView(R.layout.information_more_item_activity);
		mInflater = getLayoutInflater();
		resource = this.getBaseContext().getResources();
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		isFirstLoadListData = true;

		updateListView();
	}

	public void updateListView() {
		channelNameView = (TextView) this
				.findViewById(R.id.information_more_channel_name);
		listView = (PullToRefreshListView) this
				.findViewById(R.id.information_more_listview);

		// Expects extras named channelName, channelUrl, channelId and channelAdvert; all but the
		// url are passed on to the article screen.
		Bundle bundle = this.getIntent().getExtras();
		channelName = bundle.getString("channelName");
		channelUrl = bundle.getString("channelUrl");
		this.selectedChannelId = bundle.getString("channelId");
		// The history column is the channel id, so read marks are kept per channel.
		this.nowColumnId = this.selectedChannelId;
		this.lookArticleIds = ArticleHisDBHelper
				.getLookArticlesByColumn(this.nowColumnId);
		
		channelAdvert = bundle.getString("channelAdvert");
		
		listView.setFadingEdgeLength(0);// 把木有用的边缘去掉
		listView.setOnRefreshListener(new OnRefreshListener() {
			public void onRefresh() {
				// Reloads the whole list with isRefresh true; the refresh is ended later by
				// myHandler.
				inforAdapter.updateInforList(true);

				listView.setSelection(1);
			}
		});
		
		listView.showProgressBar();
		listView.setRefTime();

		this.marketChannelLayout = (LinearLayout) this
				.findViewById(R.id.information_market_channel_moreitem_layout);
		this.marketChannelButton = (Button) this.findViewById(R.id.information_market_channel_more_city_btn);

		// Only a channel with exactly this name shows the city bar and builds the city list
		// through initCity.
		if (channelName.equals("行情")) {
			this.marketChannelLayout.setVisibility(View.VISIBLE);
			this.initCity();
		} else {
			this.marketChannelLayout.setVisibility(View.GONE);
		}

		// The footer is added before setAdapter below and starts hidden.
		addFooterView();

		this.marketChannelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				changeCity();

			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				// Taps are ignored until a list has loaded.
				if ((articleList!=null)&&articleList.size() > 0) {

					// The header takes position 0, so position 1 maps to articleList index 0.
					ItemInfor itemInfor = articleList.get(position - 1);

					// Recording the view before starting the article lets onResume colour this
					// title as read on return.
					ArticleHisDBHelper.insertLookHistory(nowColumnId,
							itemInfor.getId());

					Intent intent = new Intent();
					intent.setClass(InformationMoreItemActivity.this,
							InformationArticleActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("id", itemInfor.getId());
					bundle.putString("channelName", channelName);
					bundle.putString("channelId", selectedChannelId);
					bundle.putString("channelAdvert", channelAdvert);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		listView.setOnScrollListener(new OnScrollListener() {

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The header and the footer count as visible items. Subtracting two means lastItem
				// matches the adapter count exactly when the last real row is on screen.
				lastItem = firstVisibleItem + visibleItemCount - 2;// 减二为了去掉head和foot对当前滑动的影响
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (footerViewIsVisible) {
					// Example: with 20 rows in the adapter, 12 as the first visible item and 10
					// visible, lastItem is 20, so loadListItemAsy runs once scrolling stops.
					if (inforAdapter.getCount() == lastItem)
						if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
							if ((articleList!=null)&&articleList.size() > 0){
								loadListItemAsy();
							}
						}
				}
			}
		});

		// The adapter, and so the first load, is created only when both name and url are
		// non-empty.
		if (channelName != null && !"".equals(channelName) && channelUrl != null
				&& !"".equals(channelUrl)) {
			channelNameView.setText(channelName);
			inforAdapter = new InforAdapter();
			listView.setAdapter(inforAdapter);
			//向下挪
			listView.setSelection(1);
		}
	}

	public void loadListItemAsy() {
		// myHandler already sets the count to the full list size, so reaching the bottom normally
		// takes the else branch: the count stays the same, the footer is hidden and bottom checks
		// stop until the next load.
		if (inforAdapter.getCount() < articleList.size()) {
			inforAdapter.setCount(articleList.size());
		} else {
			inforAdapter.setCount(articleList.size());
			footLayout.setVisibility(View.GONE);
			
			footerViewIsVisible = false;
		}
		inforAdapter.notifyDataSetChanged();
	}
	
	  /**
	   * Runs off the main thread. It hands a loaded list to the UI through myHandler, which sets
	   * articleList and pageSize, and reports back only through it.
	   */
	  Runnable updateThread= new Runnable() {
		    public void run()
		    {
		    	boolean error = false;
		        File jsonFile = null;
		        try
				{
					// Passes 1 and 3600 through to the cached download along with isRefresh as set
					// by the caller; any exception falls back to HttpUtils.getCacheIgnoreExpire.
					jsonFile = HttpUtils.downloadWithCache(channelUrl, 1, 3600, isRefresh);
				} catch (Exception e)
				{
					Log.e(TAG, "load json(" + channelUrl + ") error");
					e.printStackTrace();
					error = true;
						
					try 
					{
						jsonFile = HttpUtils.getCacheIgnoreExpire(channelUrl);
						// A null file leaves error set, so code 2 is posted.
						if(jsonFile != null)
							error = false;
					} catch (IOException e1) 
					{
						e1.printStackTrace();
						error = true;
					} catch (Exception e1){
						e1.printStackTrace();
						error = true;
					}
						
				}
		        
		        
		        if(error)
				{
					//读取影像失败，读取网络失败，向handler发消息
					Message msg = new Message();
					msg.what= 2;
					myHandler.sendMessage(msg);
				}
				else{
					String jsonStr = HttpLoad.getJsonStrByFile(jsonFile);
					Map<String, List<ItemInfor>> map = null;
					try {
						// Either exception leaves map null, which posts code 3.
						map = HttpLoad.getItemInforMap(jsonStr);
					} catch (JSONException e) {
						Log.e(TAG, "prase json error");
						e.printStackTrace();
					} catch (Exception e){
						Log.e(TAG, "load jsonstring error");
						e.printStackTrace();
					}
					if(map == null){
						//解析json字符串失败，向handler发消息
						Message msg = new Message();
						msg.what= 3;
						myHandler.sendMessage(msg);
					}else{
		        
						List<ItemInfor> list = map.get("articleList");

						// A missing or empty articleList posts no message, so the list keeps its
						// rows and the refresh is not ended here.
						if ((list!=null) && list.size() > 0) {
							Message msg = new Message();
							msg.what= 0;
							msg.obj = list;
							myHandler.sendMessage(msg);
						}
					}
				}
		    }
	  };

	public class InforAdapter extends BaseAdapter {

		private int count;//当前显示的条目数

		/**
		 * Loaded once per adapter in the instance initializer, which runs before the constructor
		 * starts the first load.
		 */
		private final Drawable defaultDrawable;

		{
			defaultDrawable = getResources().getDrawable(R.drawable.app_thumb_default_80_60);
		}

		/**
		 * Creating the adapter starts the first load at once, with isRefresh false.
		 */
		public InforAdapter(){
			updateInforList(false);
		}

		class ViewHolder {
			ImageView image;
			TextView title;
			TextView pubDate;
			String url;
		}

		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			// Returns the position itself, boxed, not an ItemInfor.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.information_list_item,
						null);
				holder = new ViewHolder();

				holder.title = (TextView) convertView
						.findViewById(R.id.article_title);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.pubDate = (TextView) convertView
						.findViewById(R.id.article_pubdate);
				// url starts empty so the load callback's equals check always has a non-null value
				// to compare.
				holder.url = "";
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Recycled rows still carry the previous row's picture, so every bind resets it first.
			holder.image.setImageDrawable(defaultDrawable);
			holder.image.setScaleType(ScaleType.CENTER_CROP);
			if (!isFirstLoadListData) {
				// Positions past the end of articleList keep the reset picture and the texts the
				// row had before.
				if ((position <= articleList.size() - 1)) {
					
					String url = articleList.get(position).getImage();
					
					if(url!=null && !"".equals(url)){
						
						holder.url = url;
						
						// The path cache is used only when it has a non-null entry whose file
						// still exists; otherwise the picture is fetched asynchronously.
						if (!AsyncImageLoader.imageFileCache.containsKey(url)
								 || ((AsyncImageLoader.imageFileCache.get(url) == null) || !(new File(AsyncImageLoader.imageFileCache.get(url)).exists()))) {

							holder.image.setImageDrawable(defaultDrawable);

							AsyncImageLoader.loadDrawable(articleList.get(position)
									.getImage(), new ImageCallback() {

								public void imageLoaded(final Drawable imageDrawable, String imageUrl) {
									
									if(imageDrawable == null){
										holder.image.setImageDrawable(defaultDrawable);
									}else if(holder.url.equals(imageUrl)){
										holder.image.setImageDrawable(imageDrawable);
									}
								}
							});
						} else {
							String imagePath = AsyncImageLoader.imageFileCache.get(url);
							
							Drawable imageDrawable = AsyncImageLoader.getDrawableByFile(new File(imagePath));

							if (imageDrawable == null) {
								holder.image.setImageDrawable(getResources().getDrawable(R.drawable.app_thumb_default_80_60));
							} else {
								holder.image.setImageDrawable(imageDrawable);
							}
						}
					}else{
						holder.image.setImageDrawable(getResources().getDrawable(R.drawable.app_thumb_default_80_60));
					}
					
					holder.title.setText(articleList.get(position).getTitle());
					// Viewed articles get the look colour list and the rest the normal one, both
					// read through the resources captured in onCreate.
					if (existNav(articleList.get(position).getId())) {
						
						ColorStateList csl = resource.getColorStateList(R.drawable.information_list_item_tittle_look_color);
                        if (csl != null) {
                        	holder.title.setTextColor(csl);
                        }
                        
					} else {
						
						ColorStateList csl =resource.getColorStateList(R.drawable.information_list_item_tittle_color);
                        if (csl != null) {
                        	holder.title.setTextColor(csl);
                        }
                        
					}
					holder.pubDate.setText((articleList.get(position).getPubDate()));
				}
			} else {
				
				// Before the first list arrives every row is drawn blank with the default picture.
				holder.title.setText("");
				holder.image.setImageDrawable(getResources().getDrawable(R.drawable.app_thumb_default_80_60));
				holder.image.setBackgroundDrawable(null);
				holder.pubDate.setText("");
				
			}


			return convertView;
		}

		public void setCount(int count) {
			this.count = count;
		}

		/**
		 * An empty channelUrl starts nothing. Each call starts a new thread, so overlapping calls
		 * each post their own result.
		 */
		public void updateInforList(boolean isRefresh){
			if (!"".equals(channelUrl)) {
				scrollAble = true;
				InformationMoreItemActivity.this.isRefresh = isRefresh;
				new Thread(updateThread).start();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Mofang.onResume(this, "资讯-更多文章列表");
		
		// Reloaded on each return so articles opened in InformationArticleActivity show as read
		// after notifyDataSetChanged.
		this.lookArticleIds = ArticleHisDBHelper.getLookArticlesByColumn(this.nowColumnId);
		if (inforAdapter != null) {
			inforAdapter.notifyDataSetChanged();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		
		Mofang.onPause(this);
	}

	/**
	 * A linear scan with equals, so each bound row costs one pass over the history list.
	 */
	private boolean existNav(String id) {
		int size = this.lookArticleIds.size();
		for (int i = 0; i < size; i++) {
			if (this.lookArticleIds.get(i).equals(id)) {
				return true;
			}
		}
		return false;
	}

	public void addFooterView(){
		footerView = mInflater.inflate(R.layout.information_list_footer, null);
		
		footLayout = footerView.findViewById(R.id.footer_layout);
		// Added as not selectable, so tapping the footer triggers no item click.
		listView.addFooterView(footerView, null, false);
		footLayout.setVisibility(View.GONE);
	}

	/**
	 * 启动改变城市的selectcity activity
	 */
	public void changeCity() {
		Intent intent = new Intent();
		intent.setClass(this, InformationSelectCityActivity.class);
		// Uses request code 0; onActivityResult does not check it.
		this.startActivityForResult(intent, 0);
	}

	/**
	 * 显示改变后的城市行情
	 */
	public void dispalyCity(String cityName) {
		// Example: a null or empty cached city becomes wholeCountryName, so the button shows that
		// name followed by the market suffix.
		if (cityName == null || "".equals(cityName)) {
			cityName = this.wholeCountryName;
		}

		this.marketChannelButton.setText(cityName + "行情");
		this.selectCity = getSelectChannel(cityName);

		// A name missing from citylList gets a new Channel with only the name set, so
		// getMarketUrlByCity then uses whatever id that Channel holds by default.
		if (this.selectCity == null) {
			this.selectCity = new Channel();
			this.selectCity.setChannelName(this.wholeCountryName);
		}
	}

	/**
	 * 获取改变城市后的行情列表网址
	 */
	public String getMarketUrlByCity() {
		// Needs selectCity, which dispalyCity sets.
		return InformationMoreItemActivity.INFOR_INTER_PREFIX + "/" + this.selectCity.getChannelId();
	}

	/**
	 * 根据城市名称返回城市信息
	 */
	public Channel getSelectChannel(String cityName) {
		// Exact, case-sensitive match; with duplicate names the earliest channel wins.
		for (Channel channel : this.citylList) {
			if (cityName.equals(channel.getChannelName())) {
				return channel;
			}
		}
		return null;
	}

	public void initCity() {
		// citylList must be set before dispalyCity, which searches it.
		this.citylList = ChannelUtils.getClientChannelByIndex(this, 3);
		String cityName = ChannelUtils.getCacheCity();
		// With Env.appID 7 the button text and selectCity are left unset.
		if (Env.appID != 7) {
			this.dispalyCity(cityName);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code with RESULT_OK counts; the city comes from ChannelUtils' cached value,
		// not from the returned intent.
		if (resultCode == Activity.RESULT_OK) {
			this.updateSelectCity(ChannelUtils.getCacheCity());
		}
	}

	/**
	 * 更新选择城市后的行情
	 */
	public void updateSelectCity(String cityName) {
		this.dispalyCity(cityName);
		// The order matters: dispalyCity sets selectCity, the url is built from it, and only then
		// does the reload start with isRefresh true.
		this.channelUrl = this.getMarketUrlByCity();

		inforAdapter.updateInforList(true);
		listView.setSelection(1);
	}

}

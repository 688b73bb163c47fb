/*
 * Lets the user pick a city channel from a list and returns control to the caller. onCreate
 * initialises Config offline when it is empty, reads display metrics and calls updateListView.
 * updateListView reads the cached city, wires the row and back clicks, and builds InforAdapter,
 * whose constructor fills citylList through ChannelUtils.getClientChannelByIndex. The row matching
 * the cached city shows the selected hook image. A tap caches that city's name and finishes with
 * RESULT_OK, so the caller must read the choice from ChannelUtils, since the result intent carries
 * no extras.
 */
package cn.com.fentara.android.browser.module.information;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.Channel;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.utils.ChannelUtils;

import com.imofan.android.basic.Mofang;

import java.util.List;

public class InformationSelectCityActivity extends BaseActivity {
	private static final String TAG = InformationSelectCityActivity.class.getSimpleName();
	private ImageView backImageView;
	private ListView listView;
	private List<Channel> citylList;
	private LayoutInflater mInflater;
	private DisplayMetrics dm;
	private InforAdapter inforAdapter;
	private String selectCityName;//当前选中的城市名称
	
	public static final int INFORMATION_ARTICLE = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When Config holds no entries it is initialised without network access before the layout
		// and channel list are built.
		if(Config.getConfigSize() < 1){
			Config.initWithoutNetwork(this);
		}
		setContentView(R.layout.information_select_city_activity);
		mInflater = getLayoutInflater();
		dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		updateListView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Mofang.onResume(this, "资讯-城市选择");
	}

	/**
	 * 城市选择事件
	 */
	@SuppressWarnings("deprecation")
	public void updateListView(){
		listView = (ListView) findViewById(R.id.information_select_city_list);
		backImageView=(ImageView) findViewById(R.id.information_select_city_back_image);
		// The cached name decides which row is drawn as selected; a null or empty value falls back
		// to the default name assigned below.
		selectCityName=ChannelUtils.getCacheCity();
		if(selectCityName == null || "".equals(selectCityName)){//未选择城市时默认为全国
			selectCityName="全国";
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Clicks do nothing while the list is null or empty, matching the rule that the
				// adapter is attached only to a non-empty list.
				if(citylList!=null&&citylList.size()>0){
					// getChildAt covers only the rows currently on screen, so just those rows'
					// hook images are redrawn before the activity closes.
					for(int i = 0; i < listView.getChildCount(); i++){
						if(i==position){
							listView.getChildAt(i).findViewById(R.id.hook_img).setBackgroundResource(R.drawable.product_selectmachin_detailselectedbg);
						}else{
							listView.getChildAt(i).findViewById(R.id.hook_img).setBackgroundResource(R.drawable.product_selectmachin_detaildefault);
						}
					}
					//记录用户最后选中的city
					ChannelUtils.upateCacheCity(citylList.get(position).getChannelName());
					
					Intent informationBrowserIntent =  new Intent();
					informationBrowserIntent.setClass(InformationSelectCityActivity.this, InformationBrowserActivity.class);
					InformationSelectCityActivity.this.setResult(RESULT_OK,informationBrowserIntent);
					finish();
				}
			}
		});
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InformationSelectCityActivity.this.onBackPressed();
			}
		});
		
		
		// Creating the adapter is what loads citylList, so it has to come before the emptiness
		// check; with no cities the list gets no adapter and stays blank.
		inforAdapter = new InforAdapter();
		
		if(citylList!=null&&citylList.size()>0){
			listView.setAdapter(inforAdapter);
		}
	}
	
	
	public class InforAdapter extends BaseAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.information_select_city_list_item, null);
				holder = new ViewHolder();
				holder.layout = (LinearLayout) convertView.findViewById(R.id.information_select_city_list_item_layout);
				holder.name = (TextView)convertView.findViewById(R.id.city_name);
				holder.image = (ImageView) convertView.findViewById(R.id.hook_img);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			if (position == 0) {
			}
			if (position == (citylList.size() - 1)) {
			}

			// Keeps the index within the list, and both branches set the hook image so a recycled
			// row never keeps an old selection.
			if(position<=citylList.size()-1){
				String city = citylList.get(position).getChannelName();
				holder.name.setText(city);
				if(selectCityName.equals(city) ){
					holder.image.setBackgroundResource(R.drawable.product_selectmachin_detailselectedbg);
				}else{
					holder.image.setBackgroundResource(R.drawable.product_selectmachin_detaildefault);
				}
			}
			return convertView;
		}

		@Override
		public int getCount() {
			return citylList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		class ViewHolder {
			LinearLayout layout;
			TextView name;
			ImageView image;
		}

		public InforAdapter() {
			// Fills the activity's citylList, which getCount and getView read; building a new
			// adapter reloads the list.
			citylList = ChannelUtils.getClientChannelByIndex(InformationSelectCityActivity.this,3);
		}

	}
	
}

/*
 * Shows the car brands from ProductApiService as a list with an A–Z fast-scroll index, and fetches
 * each brand logo on a worker thread. getView shows a cached logo when its file path is known.
 * Otherwise it queues the brand in imageDownList and wakes the worker. The worker downloads the
 * logo, records the path in imageMap, and posts the brand id to categoryHandler. The handler then
 * sets the bitmap on whichever visible ImageView is tagged with that id. The search button, the
 * filter button and row clicks each start another activity.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.FentaraBrowser;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.CarBrand;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.SkinUtils;

import com.imofan.android.basic.Mofang;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarCategoryActivity extends BaseActivity {
	private ListView            listView = null;
	private List<Map<String,CarBrand>>        listData = null;
	private ListAdapter         adapter  = null;
	private Button              chooseButton = null;
	private EditText            searchEditText = null;
	private ImageButton         searchImageButton = null;
	/**
	 * Maps brand id to the local file path of its downloaded logo. The worker thread writes it,
	 * while getView and categoryHandler read it on the UI thread.
	 */
	private Map<Integer,String> imageMap          = null;
	/**
	 * Queue of brands whose logos still need fetching. getView appends to the tail and the worker
	 * thread consumes the head.
	 */
	private List<CarBrand>     imageDownList    = null;
	/**
	 * The worker thread object also serves as the monitor: getView notifies on it and the worker
	 * waits on it.
	 */
	private Thread              categoryThread   = null;
	/**
	 * The single key under which every row map stores its CarBrand; the adapter, the cursor and
	 * the click listener all read rows through it.
	 */
	private static final String key              = "carBrand";
	
/**
 * 获取车辆品牌列表内容
 */
	public List<Map<String,CarBrand>> getListData(){
		// Each brand is wrapped in a one-entry map because SimpleAdapter takes a list of maps. An
		// empty brand list yields an empty list view.
		List<Map<String,CarBrand>> listData = new ArrayList<Map<String,CarBrand>>();
		List<CarBrand> carBrandList = ProductApiService.getInstance(this).getBrandList();
		for(CarBrand carBrand : carBrandList){
			Map<String,CarBrand> map = new HashMap<String,CarBrand>();
			map.put(key, carBrand);
			listData.add(map);
		}
		return listData;
	}
	
	
	/**
	 * 品牌列表适配器，支持按字母分段索引
	 */
	class CarCategoryAdapter extends SimpleAdapter implements SectionIndexer {
		private Map<String,CarBrand>       map            = null;
		/**
		 * A single 50x50 params instance is shared by every row's ImageView and centred vertically
		 * once in the constructor.
		 */
		private RelativeLayout.LayoutParams imageParams   = new RelativeLayout.LayoutParams(50,50);
		private TextView                    textView       = null;
		private ImageView                   imageView      = null;
		/**
		 * The indexer reads this adapter's rows through CarCategoryCursor, using the brand index
		 * string as column 0. It binary-searches the rows, so they must already be ordered by
		 * index letter for sections to land correctly.
		 */
		private AlphabetIndexer             alphabetIndexer= new AlphabetIndexer(new CarCategoryCursor(this),0,"ABCDEFGHIJKLMNOPQRSTUVWXYZ");

		public CarCategoryAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			// from and to are passed as null, so SimpleAdapter's own binding is never used;
			// getView below fills every row by hand.
			super(context, data, resource, from, to);
			imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		
		public Object getItem(int position){
			return super.getItem(position);
		}

		@Override
		public int getPositionForSection(int section) {
			return alphabetIndexer.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			return alphabetIndexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			return alphabetIndexer.getSections();
		}
		
		 public View getView(int position, View convertView, ViewGroup parent) {
             final View view = convertView != null ? convertView : 
                          LayoutInflater.from(CarCategoryActivity.this.getApplicationContext()).inflate(R.layout.car_category_list_item, null);
             map  =(HashMap<String,CarBrand>)getItem(position);
             textView = (TextView)view.findViewById(R.id.car_category_item_text);
             // A brand with index A and name Foo is shown as (A)Foo.
             textView.setText("("+map.get(key).getIndex()+")"+map.get(key).getName());
             imageView = (ImageView)view.findViewById(R.id.car_category_item_image);
             imageView.setLayoutParams(imageParams);
             // The brand id tag lets categoryHandler find this row later. Because a recycled row
             // is re-tagged here, a stale row never matches an old id.
             imageView.setTag(map.get(key).getId());
             // A known path is decoded synchronously on the UI thread each time the row is bound.
             if(imageMap.containsKey(map.get(key).getId())){
            	  imageView.setImageBitmap(BitmapFactory.decodeFile(imageMap.get(map.get(key).getId())));
             }else{
            	 imageView.setImageResource(R.drawable.app_thumb_default_80_60);
            	 // The contains check uses CarBrand.equals, so a brand already waiting in the
            	 // queue is not added a second time.
            	 if(!imageDownList.contains(map.get(key))){
            		 imageDownList.add(map.get(key));
            		 // notify must hold the worker's monitor; the worker re-checks the queue under
            		 // the same lock before it waits.
            		 synchronized(categoryThread){
            			 categoryThread.notify();
            		 }
            	 }
             }
             
             return view;
		 }
        
	}

	
	private Handler categoryHandler = new Handler(){
		public void handleMessage(Message msg){
			// msg.what carries the brand id. findViewWithTag returns null when that row has
			// scrolled out of view, and the logo then appears the next time getView binds it from
			// imageMap.
			ImageView imageView = (ImageView)listView.findViewWithTag(msg.what);
			if(imageView!=null){
				imageView.setImageBitmap(BitmapFactory.decodeFile(imageMap.get(msg.what)));
			}
		}
	};
	
	/**
	 * A minimal Cursor over the adapter, serving only what AlphabetIndexer uses: getCount,
	 * moveToPosition and getString. The other methods return fixed defaults.
	 */
	private class CarCategoryCursor implements Cursor{
	    private ListAdapter adapter = null;
	    private int         position;
	    private Map<String,CarBrand> map = null;
	    
	    public CarCategoryCursor(ListAdapter adapter){
	    	this.adapter = adapter;
	    }
	    
		@Override
		public void close() {

		}

		@Override
		public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {

		}

		@Override
		public void deactivate() {

		}

		@Override
		public byte[] getBlob(int columnIndex) {
			return null;
		}

		@Override
		public int getColumnCount() {

			return 0;
		}

		@Override
		public int getColumnIndex(String columnName) {

			return 0;
		}

		@Override
		public int getColumnIndexOrThrow(String columnName)
				throws IllegalArgumentException {

			return 0;
		}

		@Override
		public String getColumnName(int columnIndex) {

			return null;
		}

		@Override
		public String[] getColumnNames() {

			return null;
		}

		@Override
		public int getCount() {

			// Delegates to the adapter, so the row count always matches the list.
			return adapter.getCount();
		}

		@Override
		public double getDouble(int columnIndex) {

			return 0;
		}

		@Override
		public Bundle getExtras() {

			return null;
		}

		@Override
		public float getFloat(int columnIndex) {

			return 0;
		}

		@Override
		public int getInt(int columnIndex) {

			return 0;
		}

		@Override
		public long getLong(int columnIndex) {

			return 0;
		}

		@Override
		public int getPosition() {
			return position;
		}

		@Override
		public short getShort(int columnIndex) {

			return 0;
		}

		@Override
		public String getString(int columnIndex) {
			// The column index is ignored; the value comes from the row chosen by the last
			// moveToPosition call.
			map = (HashMap<String,CarBrand>)adapter.getItem(position);
			return map.get(key).getIndex();
		}

		@Override
		public boolean getWantsAllOnMoveCalls() {

			return false;
		}

		@Override
		public boolean isAfterLast() {

			return false;
		}

		@Override
		public boolean isBeforeFirst() {

			return false;
		}

		@Override
		public boolean isClosed() {

			return false;
		}

		@Override
		public boolean isFirst() {

			return false;
		}

		@Override
		public boolean isLast() {

			return false;
		}

		@Override
		public boolean isNull(int columnIndex) {

			return false;
		}

		@Override
		public boolean move(int offset) {

			return false;
		}

		@Override
		public boolean moveToFirst() {

			return false;
		}

		@Override
		public boolean moveToLast() {

			return false;
		}

		@Override
		public boolean moveToNext() {

			return false;
		}

		@Override
		public boolean moveToPosition(int newPosition) {

			// With 30 rows, any position from -1 to 30 is accepted and anything else returns
			// false.
			int count = getCount();
			if(newPosition<-1 || newPosition>count)
				return false;
			position = newPosition;
			return true;
		}

		@Override
		public boolean moveToPrevious() {

			return false;
		}

		@Override
		public void registerContentObserver(ContentObserver observer) {

			
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

			
		}

		@Override
		public boolean requery() {

			return false;
		}

		@Override
		public Bundle respond(Bundle extras) {

			return null;
		}

		@Override
		public void setNotificationUri(ContentResolver resolver, Uri uri) {

			
		}

		@Override
		public void unregisterContentObserver(ContentObserver observer) {

			
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {

			
		}

		@Override
		public int getType(int columnIndex) {

			return 0;
		}

		@Override
		public Uri getNotificationUri() {

			return null;
		}

		@Override
		public void setExtras(Bundle extras) {

		}
		
	};
    
	  /**
		 * 重写，拦截导航键back
		 */
		public void onBackPressed(){
			// Back is routed to the application's exit, which receives the activity hosting this
			// one.
			FentaraBrowser app = (FentaraBrowser)getApplication();
			app.exit(getParent());
		}
		
		    @Override
		    public void onCreate(Bundle savedInstanceState) {
		       super.onCreate(savedInstanceState);
		       setContentView(R.layout.car_category_activity);
		       SkinUtils.setSkin(this, (FrameLayout) findViewById(R.id.app_banner_background),"app_banner_background.png");
		        //设置上方搜索框监听事件
		       searchEditText = (EditText)findViewById(R.id.car_search_keyword);
		       searchImageButton=(ImageButton)findViewById(R.id.car_search_button);
		       searchImageButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// An empty keyword shows a toast and stays on this screen; otherwise the
						// keyword goes to CarResultActivity under the extra name keyword.
						String keyword = searchEditText.getText().toString();
						if(keyword==null || "".equals(keyword)){
							Toast.makeText(CarCategoryActivity.this, "请输入搜索关键字!", Toast.LENGTH_SHORT).show();
							return;
						}
						Intent intent = new Intent(CarCategoryActivity.this,CarResultActivity.class);
						intent.putExtra("keyword", keyword);
						startActivity(intent);
					}
		    	   
		       });
		        //车辆品牌列表
		       listView = (ListView)findViewById(R.id.car_category_list);
		       // 列表与下载线程共用，故用同步的集合
		       imageMap = Collections.synchronizedMap(new HashMap<Integer,String>());
		       imageDownList = Collections.synchronizedList(new ArrayList<CarBrand>());
		       // The brand list is loaded synchronously here, before the adapter exists.
		       listData = getListData();
		       adapter = new CarCategoryAdapter(this, listData,
		    		    R.layout.car_category_list_item,
		    		    null,
		    		    null
		    		    );
			    listView.setAdapter(adapter);
		       
			   //后台线程下载品牌logo，队列为空时等待
			   categoryThread = new Thread(){
				  public void run(){
					  while(true){
						  // The head is peeked rather than removed, so getView's contains check
						  // still sees a brand while it is being fetched.
						  if(imageDownList.size()>0){
							  CarBrand carBrand = imageDownList.get(0);
							  // A brand whose path is known and whose file still exists is dropped
							  // without being downloaded again.
							  if((imageMap.containsKey(carBrand.getId())&&(new File(imageMap.get(carBrand.getId())).exists()))){
								  imageDownList.remove(0);
								  continue;
							  }
							  try{
								  File file = HttpUtils.downloadWithCache(carBrand.getLogo(), 2, 3600*24*14, false);
								  if(file!=null){
									  imageMap.put(carBrand.getId(), file.getPath());
									  // The message hands the id to the UI thread, because views
									  // may only be touched there.
									  Message msg = categoryHandler.obtainMessage();
									  msg.what = carBrand.getId();
									  categoryHandler.sendMessage(msg);
								  }
							  }catch(Exception e){
								  e.printStackTrace();
							  }finally{
								  // The head is removed on success, on a null file and on an
								  // exception alike. A failed brand is therefore retried only if
								  // getView queues it again.
								  imageDownList.remove(0);
							  }
						  }else{
							  try {
								// this is the worker Thread object itself, the same monitor
								// getView locks before notify(). The queue is checked again under
								// it, so a brand queued since the check above is not missed; the
								// loop only parks when the queue is empty, and a newly queued
								// brand wakes it. onDestroy's interrupt ends the loop.
								synchronized(this){  
								if(imageDownList.isEmpty())
							    this.wait();
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								// An interrupt while waiting ends the loop and thereby the thread.
								break;
							}
						  }
					  }
				  }
			   };
			   categoryThread.start();
		       
		        
		        //筛选机型按钮 
			   chooseButton = (Button)findViewById(R.id.car_choose_button);
			   chooseButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							 Intent intent = new Intent(CarCategoryActivity.this,ProductSelectMachineActivity.class);
							 startActivity(intent);
						}
		    	});
			   
			   listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
						Intent intent = new Intent(CarCategoryActivity.this,AutoSerialActivity.class);
						// The position indexes listData directly; the brand id is sent as a string
						// in the extra id and the brand name in brandName.
						intent.putExtra("id", Integer.toString(listData.get(position).get(key).getId()));
						intent.putExtra("brandName",listData.get(position).get(key).getName());
						startActivity(intent);
					}
				});
		    }
		    @Override
			protected void onPause() {
				super.onPause();
				Mofang.onPause(this);
			}

			@Override
			protected void onResume() {
				super.onResume();
				// Clearing the paths on every resume makes getView show the default image and
				// queue each visible brand again. The worker then refills imageMap, using
				// downloadWithCache.
				imageMap.clear();
				Mofang.onResume(this, "产品库-品牌列表");
			}

			@Override
			protected void onDestroy() {
				// The interrupt wakes the worker if it is parked in wait, which makes its loop
				// break.
				super.onDestroy();
				// 结束logo下载线程，不再留住本界面
				categoryThread.interrupt();
			}
		    
		   
		    
}

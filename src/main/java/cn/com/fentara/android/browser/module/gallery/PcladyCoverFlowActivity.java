/*
 * Shows picture sets as an overlapping cover-flow gallery loaded from a JSON interface. onCreate
 * finds the views, captures the frame layout's size once to size every item, and starts a
 * HandleJson thread that downloads and parses the "groups" array into Image objects, publishes
 * them to imagesInfo and posts a status code to myMessageHandler on the main thread. The adapter
 * then binds each cover either by decoding a file path already recorded for its url or through
 * GalleryAsyncImageLoader, and stores the shown bitmap by position in bitmaps. Selecting an item
 * recycles stored bitmaps outside the visible range, and tapping one opens
 * GalleryPhotoShowActivity with that set's url and name.
 */
package cn.com.fentara.android.browser.module.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.FentaraBrowser;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.module.information.HttpLoad;
import cn.com.fentara.android.common.utils.HttpUtils;

import com.imofan.android.basic.Mofang;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PcladyCoverFlowActivity extends BaseActivity{
	/**
	 * 从接口数据中解析出的所有图集
	 */
	private volatile List<Image> imagesInfo = null;  
	private Gallery galleryFlow;
	private TextView exceptionText;
	private FrameLayout frameLayout;
	private ProgressBar progressBar;
	private ImageButton refreshButton;
	private GalleryAsyncImageLoader asyncImageLoader = new GalleryAsyncImageLoader();
	/**
	 * Bitmaps shown by the adapter, keyed by gallery position, so releaseBitmap can recycle them
	 * once they scroll out of view.
	 */
	private HashMap<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();
	/**
	 * Refers to the loader's static url-to-file-path map, so paths the loader records are visible
	 * here for the local decoding branch of loadPhoto.
	 */
	private Map<String,String> recoredBitmap = GalleryAsyncImageLoader.loadedPhoto;
	private Toast toast = null;
	private String jsonUrl = null;
	private ImageAdapter adapter = null;
	/**
	 * Stay 0 until the first global layout pass fills them, so items bound before that pass get
	 * zero-sized layout params.
	 */
	private int imageViewWidth = 0;
	private int imageViewHeight = 0;
	private DisplayMetrics dm;
	private int screenWidth = 0;
	/**
	 * 清除索引在 from 与 to 之间（不含两端）的照片
	 */
	
	private void freeBitmapFromIndex(int from, int to){
		// Both ends are excluded: from=5, to=25 clears positions 6 through 24, and removing an
		// absent position does nothing.
		for(int i = from+1; i < to; i++){
			Bitmap bitmap = bitmaps.get(i);
			bitmaps.remove(i);
			if(bitmap != null && !bitmap.isRecycled()){
				bitmap.recycle();
			} 
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_coverflow);
		jsonUrl = Config.getInterface("intf-piclib-gallery");
		toast = Toast.makeText(this, getString(R.string.hit_network_failure), Toast.LENGTH_SHORT);
		exceptionText = (TextView) findViewById(R.id.gallery_coverflow_exceptionText);
		galleryFlow = (GalleryFlow) findViewById(R.id.pclady_gallery_flow);
		progressBar = (ProgressBar) findViewById(R.id.gallery_coverflow_connection_loadprogress);
		refreshButton = (ImageButton) findViewById(R.id.pclady_gallery_refreshphotobutton);
		frameLayout = (FrameLayout) findViewById(R.id.gallery_coverflow_framelayout);
		exceptionText.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		//当目标组件放在FrameLayout中，获得目标组件的实际高度
		ViewTreeObserver vto = frameLayout.getViewTreeObserver();
		// The listener fires on every layout pass; isFirst keeps only the first measurement,
		// giving each item half the frame width and its full height, e.g. a 720 px wide frame
		// yields 360 px wide items.
		vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() { 

			boolean isFirst = true;
			
			@Override
			public void onGlobalLayout() {
				if(isFirst){
					isFirst = false;
					int frameLayoutHeight = frameLayout.getMeasuredHeight(); 
					int frameLayoutWidth = frameLayout.getMeasuredWidth() / 2;
					imageViewWidth = frameLayoutWidth;
					imageViewHeight = frameLayoutHeight;
				}
			}
		});
		adapter = new ImageAdapter(this);
		galleryFlow.setFadingEdgeLength(0);
		
		// Negative spacing makes neighbouring covers overlap: 480 px gives -120 + 20 = -100, and
		// 320 px gives -80 + 40 = -40.
		if(screenWidth >= 480)
		{
			galleryFlow.setSpacing(-(dm.widthPixels/4)+ 20);
		}
		
		else if(screenWidth < 480)
		{
			galleryFlow.setSpacing(-(dm.widthPixels/4) + 40);
		}
		
		galleryFlow.setAdapter(adapter);
		// Until this thread publishes a list, getCount returns 0 and the gallery stays empty.
		new HandleJson().start();
		galleryFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// The bound check matters because a refresh replaces imagesInfo on the background
				// thread before the adapter is notified, so a tapped position can exceed the new
				// list.
				if(imagesInfo.size()>0 && position < imagesInfo.size() )//数组越界了才停
				{
					Intent intent = new Intent(PcladyCoverFlowActivity.this,
							GalleryPhotoShowActivity.class);
					intent.putExtra("url",imagesInfo.get(position).getUrl());
					
					intent.putExtra("photoName",imagesInfo.get(position).getName());
					PcladyCoverFlowActivity.this.startActivity(intent);
				}
				
			}
		});
		/**
		 * 选中某一图片时，释放可见范围以外的图片，从而节约内存空间。
		 */
		galleryFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Every selection change triggers cleanup, so bitmaps are freed while the user
				// scrolls.
				releaseBitmap();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		refreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressBar.setVisibility(View.VISIBLE);
				// A refresh goes back to the first item and reruns the whole download and parse.
				galleryFlow.setSelection(0);
				new HandleJson().start();
				
			}
		});
	}
	
	/**
	 * Built on the activity's main thread, so the UI work for the worker thread's codes runs
	 * there: 0 means data is ready, 1 means empty data, 2 means failure. Code 0 leaves the
	 * progress bar alone; loadPhoto hides it once a cover is shown.
	 */
	Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			toast.cancel();
			switch (msg.what) {
			case 0:
				exceptionText.setVisibility(View.INVISIBLE);
				toast.cancel();
				adapter.notifyDataSetChanged();
				break;
			case 1:
				progressBar.setVisibility(View.INVISIBLE);
				exceptionText.setVisibility(View.VISIBLE);
				exceptionText.setTextColor(Color.BLACK);
				exceptionText.setText("数据为空!");
				break;
			case 2:
				progressBar.setVisibility(View.INVISIBLE);
				toast.cancel();
				exceptionText.setTextColor(Color.BLACK);
				exceptionText.setText(getString(R.string.hit_network_failure));
				exceptionText.setVisibility(View.VISIBLE);
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Holds an item's root view and looks up its ImageView lazily, once, so recycled views skip
	 * findViewById.
	 */
	class ViewHolder {
		View baseView;
		ImageView imageView;
		TextView photoDesc;
		ProgressBar childProgressBar;
		public ViewHolder(View view) {
			this.baseView = view;
		}
		public ImageView getImageView() {
			if (imageView == null) {
				imageView = (ImageView) baseView.findViewById(R.id.gallery_flow_image);
			}
			return imageView;
		}
	}
	public class ImageAdapter extends BaseAdapter {
		public ImageAdapter(Context context) {
		}
		@Override
		public int getCount() {
			return imagesInfo == null ? 0 : imagesInfo.size();
		}
		@Override
		public Object getItem(int index) {
			return index;
		}
		@Override
		public long getItemId(int index) {
			return index;
		}
		@Override
		public View getView(int index, View view, ViewGroup group) {
			ViewHolder holder = null;
			if (view == null) {
				view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.galleryflow_item,null);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			ImageView imageView = holder.getImageView();
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(new Gallery.LayoutParams(imageViewWidth , imageViewHeight));

			// The placeholder goes in first so a recycled view does not keep showing the previous
			// cover while the new one loads.
			imageView.setImageResource(R.drawable.gallery_default);
			if(!imagesInfo.isEmpty() && imagesInfo.size() > 0 && index <= imagesInfo.size()-1){
				String url = imagesInfo.get(index).getCover();
				// The url tag lets the asynchronous callback check whether this view still belongs
				// to the same cover.
				imageView.setTag(url);
				loadPhoto(url, imageView,index);
			}
			return view;
		}
	}

	private void loadPhoto(final String url,final ImageView mImageView ,final int index){
		GalleryAsyncImageLoader.loadedPhotoFile.clear();
		exceptionText.setVisibility(View.INVISIBLE);
		//以上代码是为了清除hash表中曾经记录的图片信息
		if(!recoredBitmap.containsKey(url)|| !(new File(recoredBitmap.get(url)).exists())){

			asyncImageLoader.loadBitmap(url,new GalleryAsyncImageLoader.ImageCallback(){
				@Override
				public void imageLoaded(Bitmap bmp, String url){
					// findViewWithTag also matches the view itself, so null means the view was
					// rebound to another url meanwhile; it then gets the placeholder and the
					// network toast is shown.
					ImageView imageView = (ImageView) mImageView.findViewWithTag(url);
					if(imageView == null) {
						mImageView.setImageResource(R.drawable.gallery_default);
						toast.show();
					}
					else {
						toast.cancel();
						// Recording the bitmap by position lets releaseBitmap recycle it later.
						bitmaps.put(index, bmp);
						imageView.setImageBitmap(bmp);
						progressBar.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
		else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			// Purgeable decoding lets the system drop the pixel data under memory pressure, and
			// the 16 KB buffer is used for decoding.
			options.inPurgeable = true;
			options.inTempStorage = new byte[16 * 1024];

			File mFile = new File(recoredBitmap.get(url));
			FileInputStream fi = null;
			try {
				fi = new FileInputStream(mFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (fi != null) {
				try {
					// A null result means the file could not be decoded, so the placeholder is
					// shown instead.
					Bitmap  mBitmap = BitmapFactory.decodeFileDescriptor(fi.getFD(), null, options);
					if (mBitmap != null) {
						mImageView.setImageBitmap(mBitmap);
	
						bitmaps.put(index, mBitmap);
						progressBar.setVisibility(View.INVISIBLE);
						toast.cancel();
					}
					else{
						mImageView.setImageResource(R.drawable.gallery_default);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// The stream is closed whether decoding succeeded or threw.
					try {
						if (fi != null) {
							fi.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	/**
	 * Runs off the main thread, and each start or refresh creates a new thread. One Message object
	 * carries the outcome to myMessageHandler.
	 */
	private class HandleJson extends Thread{
		@Override
		public void run(){
			List<Image> imageList = new ArrayList<Image>();
			Message message = Message.obtain();
			try {
				File jsonFile = HttpUtils.downloadWithCache(jsonUrl, 1, 3600, false);
				if(jsonFile == null)
				{
					message.what = 1;
					myMessageHandler.sendMessage(message);
				}
				String jsonStr = HttpLoad.getJsonStrByFile(jsonFile);
				if(jsonStr!=null){
					JSONObject json =  new JSONObject(jsonStr);
					JSONArray arr = json.getJSONArray("groups");
					Log.v("jsonArray :", ""+arr.length());
					if(arr.length() == 0){
						message.what = 1;
						myMessageHandler.sendMessage(message);
					}
					else{
						for(int i = 0; i < arr.length(); i++)
						{
							JSONObject jsonObject = (JSONObject)arr.opt(i);
							//通过opt方法提取出当前图集
							Image image = new Image();
							// A non-numeric id throws NumberFormatException, which the last catch
							// reports as code 2.
							int id = Integer.parseInt(jsonObject.optString("id"));
							String cover = jsonObject.optString("cover");
							String name = jsonObject.optString("name");
							String url = jsonObject.optString("url");
							image.setId(id);
							image.setCover(cover);
							image.setName(name);
							image.setUrl(url);
							imageList.add(image);
							//改方法是为了让主线程的消息队列维护一个消息，从而让主线程根据消息执行更新界面
							if(i == arr.length()-1){
								imagesInfo = imageList;
								message.what = 0;
								myMessageHandler.sendMessage(message);
							}
						}
					}
				} else if (jsonFile != null) {
					// a file that yields no text holds no data (without a file it is reported above)
					message.what = 1;
					myMessageHandler.sendMessage(message);
				}
			} catch (IOException e) {
				// Download or read failures are shown as the network-failure text.
				message.what = 2;
				myMessageHandler.sendMessage(message);
				e.printStackTrace();
			} catch (JSONException e) {
				// Malformed JSON or no "groups" array is a parse failure.
				message.what = 2;
				myMessageHandler.sendMessage(message);
				e.printStackTrace();
			} catch (Exception e) {
				message.what = 2;
				myMessageHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps only the visible range and what lies just past it: with first = 4 and last = 6 it
	 * recycles positions 0 to 3 and 7 to 25, so stored bitmaps past position 26 are not freed
	 * here.
	 */
	private void releaseBitmap(){
		int firstVisbileIndex = galleryFlow.getFirstVisiblePosition();
		int lastVisibleIndex = galleryFlow.getLastVisiblePosition();
		for(int i = 0; i < firstVisbileIndex; i ++){
			Bitmap bitmap = bitmaps.get(i);
			bitmaps.remove(i);
			if(bitmap != null){
				bitmap.recycle();
			}
		}
		freeBitmapFromIndex(lastVisibleIndex, lastVisibleIndex + 20);
	}
	
	public boolean onKeyDown(int keycode, KeyEvent event) {
		if (keycode == KeyEvent.KEYCODE_BACK) {
			FentaraBrowser app = (FentaraBrowser) getApplication();
			// The back key asks the application to exit through the parent activity. Returning
			// false does not consume the event, so default key handling still runs.
			app.exit(getParent());
		}
		return false;
	}
	@Override
	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports resume to Mofang with this screen's page label, matched by the onPause call
		// above.
		Mofang.onResume(this, "图库-图集CoverFlow");
	}
}

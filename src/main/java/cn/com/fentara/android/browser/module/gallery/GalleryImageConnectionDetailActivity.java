/*
 * Shows one gallery tab as a three-column grid of album covers with photo counts, and opens a
 * photo viewer for the tapped album. A HandleJson thread downloads the JSON at the intent's "url"
 * extra, parses its "groups" array into Image objects, publishes the list in imagesInfo and posts
 * a result code to myMessageHandler. On the UI thread, the handler switches the spinner, grid,
 * error text and toast. ImageAdapter reads imagesInfo and fetches covers through
 * GalleryAsyncImageLoader, showing a returned bitmap at once or filling the view later from a
 * callback. The page registers itself as the group's refresh listener in onCreate and onResume.
 */
package cn.com.fentara.android.browser.module.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.FentaraBrowser;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.module.information.HttpLoad;
import cn.com.fentara.android.common.utils.HttpUtils;

import com.imofan.android.basic.Mofang;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryImageConnectionDetailActivity extends BaseActivity {

	private GridView gridView;
	
	private TextView exceptionText;
	
	private ProgressBar progressBar;

	// 存放图片信息
	private volatile List<Image> imagesInfo = null;

	private GalleryAsyncImageLoader asyncImageLoader = new GalleryAsyncImageLoader();
	
	private ImageAdapter adapter = null;
	
	private Toast toast = null;
	
	/**
	 * Set by reFresh before its thread starts and read by that thread to pick the download mode.
	 * Only the success case of the handler clears it.
	 */
	private boolean isRefresh = false;

	/**
	 * Read from the starting intent in onCreate; the group passes a different interface address to
	 * each tab.
	 */
	private String jsonUrl;

	// the listener this page last set on the group, dropped at destroy if still set
	private GalleryImageConnectionMainActivity.RefreshListener refreshListener;

	/**
	 * 重新获取数据
	 */
	private void reFresh(){
		// The old list stays in imagesInfo and the adapter until the new thread publishes a
		// replacement.
		exceptionText.setVisibility(View.GONE);
		gridView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		isRefresh = true;
		new HandleJson().start();
	}

	/**
	 * 获取json数据，并进行解析
	 */
	private class HandleJson extends Thread {
		/**
		 * Sends what 0 on a parsed list, 2 on IOException, and 1 on a body without text, on
		 * JSONException and on any other failure.
		 */
		@Override
		public void run() {
			String jsonStrByFile = null;
			List<Image> list = new ArrayList<Image>();
			Message msg = new Message();
			try {
				// The two calls differ only in their last argument, true for a refresh and false
				// for the first load.
				if (isRefresh) {
					jsonStrByFile = HttpLoad
							.getJsonStrByFile(HttpUtils.downloadWithCache(
									jsonUrl, 1,
									3600, true));
				}else{
					jsonStrByFile = HttpLoad
							.getJsonStrByFile(HttpUtils.downloadWithCache(
									jsonUrl, 1,
									3600, false));
				}
				// A null body becomes what 1, the failure toast.
				if (jsonStrByFile!=null) {
					JSONObject json = new JSONObject(jsonStrByFile);
					JSONArray jsonArray = json.getJSONArray("groups");

					for (int i = 0; i < jsonArray.length(); i++) {
						Image image = new Image();
						JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
						// A missing or non-numeric "id" makes parseInt throw
						// NumberFormatException, which lands in the generic catch. The whole load
						// then reports what 1 and no entries are published.
						image.setId(Integer.parseInt(jsonObject.optString("id")));
						image.setCover(jsonObject.optString("cover"));
						image.setName(jsonObject.optString("name"));
						// optInt yields 0 when "photoCount" is absent.
						image.setPhotoCount(jsonObject.optInt("photoCount"));
						image.setUrl(jsonObject.optString("url"));
						list.add(image);
					}
					// The list is published and the message sent only after the last element;
					// an empty "groups" array is published too.
					GalleryImageConnectionDetailActivity.this.imagesInfo = list;
					msg.what = 0;
					GalleryImageConnectionDetailActivity.this.myMessageHandler.sendMessage(msg);
				} else {
					msg.what = 1;
					GalleryImageConnectionDetailActivity.this.myMessageHandler.sendMessage(msg);
				}
			} catch (IOException e) {
				msg.what = 2;
				GalleryImageConnectionDetailActivity.this.myMessageHandler.sendMessage(msg);
				e.printStackTrace();
			} catch (JSONException e) {
				msg.what = 1;
				GalleryImageConnectionDetailActivity.this.myMessageHandler.sendMessage(msg);
				e.printStackTrace();
			}catch(Exception e){
				// A cached copy is the file that just failed, so the failure is shown either way.
				msg.what = 1;
				GalleryImageConnectionDetailActivity.this.myMessageHandler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Created as a field initializer on the UI thread, so it runs on the main looper. The first
	 * step cancels the toast so an earlier failure message does not linger.
	 */
	Handler myMessageHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			toast.cancel();
			switch (msg.what) {
			case 0:
				// The initial load leaves the progress bar to getView, which hides it; a refresh,
				// or an empty list that makes no view, hides it here.
				if (isRefresh || imagesInfo.isEmpty()) {
					progressBar.setVisibility(View.GONE);
					isRefresh = false;
				}
				gridView.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
				break;
			// Hides the spinner and shows the toast, leaving the grid visibility as it was.
			case 1:
				progressBar.setVisibility(View.GONE);
				toast.show();
				break;
			// A network failure shows the error text in place of the grid.
			case 2:
				toast.cancel();
				progressBar.setVisibility(View.GONE);
				exceptionText.setText(getString(R.string.hit_network_failure));
				exceptionText.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Finds each child view on first use and keeps it for later binds of the same recycled row.
	 */
	class ViewHolder{
		
		public ViewHolder(View baseView) {
			super();
			this.baseView = baseView;
		}

		View baseView;
		
		ImageView imageView;
		ProgressBar childProgressBar;
		TextView phonoNum;
		TextView photoDesc;
		
		public ImageView getImageView(){
			if(imageView == null){
				imageView = (ImageView) baseView.findViewById(R.id.gallery_grid_image);
			}
			return imageView;
		}
		
		public ProgressBar getLoadProgressBar(){
			if (childProgressBar==null) {
				childProgressBar = (ProgressBar)baseView.findViewById(R.id.gallery_connection_loadprogress);
			}
			return childProgressBar;
		}
		
		public TextView getTextNum(){
			if (phonoNum==null) {
				phonoNum = (TextView)baseView.findViewById(R.id.gallery_image_number);
			}
			return phonoNum;
		}
	}

	
	/**
	 * 适配器构建
	 */
	public class ImageAdapter extends BaseAdapter {

		/**
		 * Filled once in the constructor and used by getView to size each square cell.
		 */
		private DisplayMetrics dm = new DisplayMetrics();

		public ImageAdapter(Context c) {
			getWindowManager().getDefaultDisplay().getMetrics(dm);
		}

		@Override
		public int getCount() {
			return imagesInfo == null ? 0 : imagesInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				// New rows store their holder in the view tag so recycled rows can reuse it.
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.gallery_image_connection_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			final ImageView imageView = holder.getImageView();
			final TextView photoNum = holder.getTextNum();
			final ProgressBar childProgressBar = holder.getLoadProgressBar();
			int paddingBetweenImage = 32;
			// With a 720-pixel-wide screen, (720 - 32) / 3 = 229, so each column and each square
			// image is 229 pixels.
			int width = (dm.widthPixels - paddingBetweenImage) / 3;
			gridView.setColumnWidth(width);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setLayoutParams(new FrameLayout.LayoutParams(width, width));
			// The placeholder replaces any cover left from a recycled row before the new load
			// begins.
			imageView.setImageResource(R.drawable.app_thumb_default_80_60);
			// Binding any row hides the page spinner, which is why the handler leaves it visible
			// on the first load.
			progressBar.setVisibility(View.GONE);
			childProgressBar.setVisibility(View.VISIBLE);
			if (!imagesInfo.isEmpty() && imagesInfo.size() > 0 && position < imagesInfo.size()) {
				String imageUrl = imagesInfo.get(position).getCover();
				// The URL tag lets the callback check that this view still shows the same album;
				// once the row is rebound to another URL, findViewWithTag returns null and the
				// late bitmap is dropped.
				imageView.setTag(imageUrl);
				// A non-null return is shown immediately below; otherwise the placeholder stays
				// until the callback delivers a bitmap.
				Bitmap cachedImage = asyncImageLoader.loadBitmap(imageUrl,
						new GalleryAsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Bitmap bitmap,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) imageView.findViewWithTag(imageUrl);
								toast.cancel();
								if (bitmap != null&&imageViewByTag!=null) {
									photoNum
											.setText(String.valueOf(imagesInfo.get(
													position).getPhotoCount()));
									// Fades the cover in from 70% to full opacity over 300 ms.
									AlphaAnimation alphaAnimation = new AlphaAnimation(0.7f, 1.0f);
									alphaAnimation.setDuration(300);
									imageViewByTag.startAnimation(alphaAnimation);
									imageViewByTag
											.setImageBitmap(bitmap);
									childProgressBar.setVisibility(View.GONE);
								}
							}
						});

				if (cachedImage != null) {
					toast.cancel();
					progressBar.setVisibility(View.GONE);
					photoNum.setText(String.valueOf(imagesInfo.get(position)
							.getPhotoCount()));
					imageView.setImageBitmap(cachedImage);
					childProgressBar.setVisibility(View.GONE);
				} else {
					imageView.setImageResource(R.drawable.app_thumb_default_80_60);
				}
			}
			return convertView;
		}
	}
	
	@Override
	public void onBackPressed() {
		((FentaraBrowser) getApplication()).exit(getParent());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_image_connection_detail_activity);

		// setContainerView in the group always puts this extra.
		jsonUrl = getIntent().getExtras().getString("url");
		
		// One toast is built here and then shown or cancelled by the handler, the image callbacks
		// and getView.
		toast = Toast.makeText(this, getString(R.string.hit_network_failure),
				Toast.LENGTH_SHORT);
		
		exceptionText = (TextView) findViewById(R.id.gallery_image_exceptionText);
		gridView = (GridView) findViewById(R.id.gallery_image_connection_grid);
		progressBar = (ProgressBar) findViewById(R.id.gallery_image_connection_loadprogress);
		adapter = new ImageAdapter(this);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Skips clicks whose position lies outside the current list.
				if (imagesInfo.size() > 0
						&& position < imagesInfo.size()) {
					Intent photoShowIntent = new Intent(GalleryImageConnectionDetailActivity.this,
							GalleryPhotoShowActivity.class);
					photoShowIntent.putExtra("url",
							imagesInfo.get(position).getUrl());
					photoShowIntent.putExtra("photoName",
							imagesInfo.get(position).getName());
					startActivity(photoShowIntent);
				}
			}
		});
		// First load, with isRefresh still false.
		new HandleJson().start();
		// The listener is stored in both places so onDestroy can clear the static one only if it
		// still belongs to this page.
		GalleryImageConnectionMainActivity.refreshListener = refreshListener = new GalleryImageConnectionMainActivity.RefreshListener() {
			@Override
			public void refresh() {
				reFresh();
			}
		};
		
	}
	
	@Override
	protected void onDestroy() {
		// the static listener would keep this dead page and its views
		if (GalleryImageConnectionMainActivity.refreshListener == refreshListener) {
			GalleryImageConnectionMainActivity.refreshListener = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}

	@Override
	protected void onResume() {
		// A new listener is set on each resume, so the refresh button reaches whichever tab was
		// shown last.
		GalleryImageConnectionMainActivity.refreshListener = refreshListener = new GalleryImageConnectionMainActivity.RefreshListener() {
			@Override
			public void refresh() {
				reFresh();
			}
		};
		super.onResume();
		Mofang.onResume(this, "图库-图集列表");
	}
}

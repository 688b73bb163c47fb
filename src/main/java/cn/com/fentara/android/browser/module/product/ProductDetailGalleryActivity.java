/*
 * Shows the image URLs passed in the launching intent's extras as a swipeable gallery, one image
 * per screen, starting at a given index, and lets the user copy the shown image into the download
 * directory. The adapter's getView binds each page through loadPhoto, which decodes a local file
 * already recorded for the URL in the loader's shared map, or else asks GalleryAsyncImageLoader to
 * fetch it. getView also asks the loader for the next URL as a prefetch. Decoded bitmaps are kept
 * per position in a map, and each selection change recycles the ones outside the visible range.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.module.gallery.GalleryAsyncImageLoader;
import cn.com.fentara.android.browser.module.gallery.GalleryAsyncImageLoader.ImageCallback;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.DisplayUtils;
import cn.com.fentara.android.common.utils.FileUtils;

import com.imofan.android.basic.Mofang;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductDetailGalleryActivity extends BaseActivity {
    
    private Gallery productGallery ; //展示图片的地方
    private ImageButton productGalleryBackButton ; //返回按钮

    private ProgressBar productGalleryProgressBar; //进度条
    private TextView textViewException; //异常的显示
    private DisplayMetrics dm;
    
    private FrameLayout bannerImage;
    
    /**
     * Static, so every instance of this activity shares it; onCreate replaces it with the intent's
     * "images" list, and the adapter reads its size and URLs from here.
     */
    protected static List<String> productUrlData = new ArrayList<String>(); //传递过来的图片链接
    /**
     * Updated on every gallery selection.
     */
    protected static int currentPosition = 0; //当前上视或者下滑的位置

    private ProductImageAdapter adapter = null;
    /**
     * Refers to the loader's shared map from URL to local file path; loadPhoto and saveImage open
     * files by the paths it holds.
     */
    private Map<String, String> recoredBitmap = GalleryAsyncImageLoader.loadedPhoto;
    private Message message;
    /**
     * Starting position from the intent; getView applies it once and then sets it back to -1,
     * which means already applied.
     */
    private int index = -1;
    private GalleryAsyncImageLoader asyncImageLoader;
    private Toast toast = null;
    public static Toast first = null;
    public static Toast last = null;
    private LayoutInflater mInflater;
    /**
     * Decoded bitmaps keyed by adapter position; loadPhoto fills it and releaseBitmap removes and
     * recycles entries.
     */
    private HashMap<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();
    /**
     * Screen size in pixels from calculateScreenSize; every item image is laid out at exactly this
     * size.
     */
    private int width = 0, height = 0;
    private ImageView saveView = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.product_detail_gallery_activity);
        
        asyncImageLoader = new GalleryAsyncImageLoader();
        
        mInflater = getLayoutInflater();
       
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        
        // Built once rather than per use so they can be cancelled later: onPause cancels first and
        // last, and the download callback cancels toast.
        toast = Toast.makeText(this, getString(R.string.hit_network_failure), Toast.LENGTH_SHORT);
        last = Toast.makeText(this, "已经是最后一张了", Toast.LENGTH_SHORT);
        first = Toast.makeText(this, "已经是第一张了" , Toast.LENGTH_SHORT);
        
        productGalleryBackButton = (ImageButton) findViewById(R.id.product_detailgalleryback_button);
        productGallery = (Gallery) findViewById(R.id.product_gallery);
        productGalleryProgressBar = (ProgressBar) findViewById(R.id.product_detailgallery_progress);
        textViewException = (TextView) findViewById(R.id.product_gallery_exceptionText);
        textViewException.setText(R.string.hit_network_failure);
        
        bannerImage = (FrameLayout) findViewById(R.id.product_gallery_banner_image);
        
        FrameLayout layout =  (FrameLayout) findViewById(R.id.product_gallery_id);
        layout.setLayoutParams(new FrameLayout.LayoutParams(Env.display.getWidth(), Env.display.getHeight()));
        LinearLayout layoutPadding = (LinearLayout) findViewById(R.id.product_gallery_banner_padding);
        // Banner padding row, 25 dip converted to pixels for this screen's density.
        layoutPadding.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, DisplayUtils.convertDIP2PX(this, 25)));
        
        calculateScreenSize();
        
        adapter = new ProductImageAdapter(this);
        productGalleryProgressBar.setVisibility(View.VISIBLE);
        
        // Bundle.getInt returns 0 when "index" is absent, so the -1 test below only fails if the
        // sender passes -1 explicitly.
        Bundle recoredIndexBundle =  this.getIntent().getExtras();
        this.productUrlData = recoredIndexBundle.getStringArrayList("images");
        this.index = recoredIndexBundle.getInt("index");
        
    	// With no URLs or no index the adapter is never attached and message 0 makes the error
    	// text visible instead.
    	if (productUrlData.size() > 0 && index != -1) {
    		productGallery.setAdapter(adapter);
    	}else{//没有可显示的图片,显示异常提示
    		message = handlerLoadPohtoException.obtainMessage();
    		message.what = 0;
    		handlerLoadPohtoException.sendMessage(message);
    	}

        
        // A true argument clears the fullscreen flag and shows the banner.
        isOrNoFullScrenn(true);
        
        productGallery.setFadingEdgeLength(0);
        productGalleryBackButton.setOnClickListener(listener);
        
        productGallery.setOnItemClickListener(new OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int arg2, long arg3) {
            }
        });
        
        productGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id) {
                
                // Records the new position, then recycles bitmaps that are no longer near the
                // visible pages.
                currentPosition = position;
                releaseBitmap();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }
    /**
     * 计算屏幕的尺寸
     */
    private void calculateScreenSize(){
    	dm = new DisplayMetrics();
        // Reads the current display size, so after rotation width and height swap.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
    }
    /**
     * toast  显示
     * @param message 消息(string)
     */
    private void displayToast(String message){
    	Toast.makeText(ProductDetailGalleryActivity.this, message , Toast.LENGTH_SHORT).show();
    }
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	int  orientation = getResources().getConfiguration().orientation;
    	
    	// Both orientations take the same steps: keep the banner, recompute the size and resize
    	// the root frame.
    	if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	isOrNoFullScrenn(true);
        	calculateScreenSize();
        }else if(orientation == Configuration.ORIENTATION_PORTRAIT){
			isOrNoFullScrenn(true);
			calculateScreenSize();
		}
    	
    	FrameLayout layout =  (FrameLayout) findViewById(R.id.product_gallery_id);
        layout.setLayoutParams(new FrameLayout.LayoutParams(Env.display.getWidth(), Env.display.getHeight()));
        
    	// Makes the gallery call getView again, so items pick up the new width and height.
    	adapter.notifyDataSetChanged();
    }
   
    private OnClickListener listener = new OnClickListener() {
		
		public void onClick(View v) {
			
			onBackPressed();
		}
	};
	
	protected void onPause() {
	    super.onPause();
	    // Stops a pending first or last notice from showing after the user leaves.
	    first.cancel();
	    last.cancel();
		Mofang.onPause(this);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	  //魔方事件统计
	    Mofang.onResume(this, "产品库-查看大图");
	}
    
    /**
     * 加载图片
     * @param url
     * @param image
     */
    private void  loadPhoto(final String url ,final ImageView image, final int position, 
    		final ImageView saveImageView){
    	FileInputStream fs = null;
		// Empties the loader's shared file map on every call, before any lookup.
		GalleryAsyncImageLoader.loadedPhotoFile.clear();
    	// Uses the local file only when a path is recorded for the URL and that file still exists;
    	// otherwise the image is downloaded.
    	if(recoredBitmap.containsKey(url) && (new File(recoredBitmap.get(url))).exists()){
    		textViewException.setVisibility(View.INVISIBLE);
			// A bitmap already decoded for this position is reused without reading the file again.
			Bitmap bit = bitmaps.get(position);
			if (bit != null) {
				image.setImageBitmap(bit);
				saveImageView.setVisibility(View.VISIBLE);
				textViewException.setVisibility(View.INVISIBLE);
				productGalleryProgressBar.setVisibility(View.INVISIBLE);
			}else{
	        	File file = new File(recoredBitmap.get(url));
		        BitmapFactory.Options options = new BitmapFactory.Options();
		        options.inDither = false;
		        // Purgeable decoding lets older Android versions drop the pixel data under memory
		        // pressure, and the 16 KB buffer is the decoder's scratch space.
		        options.inPurgeable = true;
		        options.inTempStorage = new byte[16 * 1024];
		        try {
					fs = new FileInputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// fs stays null when the file could not be opened; the error text and the
				// placeholder drawable are shown.
				if (fs != null) {  
					try {
						bit = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, options);
						image.setImageBitmap(bit);
						saveImageView.setVisibility(View.VISIBLE);
						textViewException.setVisibility(View.INVISIBLE);
						productGalleryProgressBar.setVisibility(View.INVISIBLE);
						// Cached by position so the next bind of this page skips decoding.
						bitmaps.put(position, bit);
					} catch (IOException e) {
						e.printStackTrace();
					}finally{
						try {
							fs.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}  
				 } else {  
					 textViewException.setVisibility(View.VISIBLE);
					 productGalleryProgressBar.setVisibility(View.INVISIBLE);
					 image.setImageResource(R.drawable.product_detail_gallery_defalut);
				 }
			}
	        
    	} else {
    		
    		asyncImageLoader.loadBitmap(url, new ImageCallback() {
    			
    			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
                   
    				toast.cancel();
					// A null bitmap is the loader's failure signal; the placeholder set by getView
					// stays in place.
					if (imageBitmap == null) {
						
						productGalleryProgressBar.setVisibility(View.INVISIBLE);
						textViewException.setVisibility(View.VISIBLE);
					}else{
						
						image.setImageBitmap(imageBitmap);
						saveImageView.setVisibility(View.VISIBLE);
						textViewException.setVisibility(View.INVISIBLE);
						// The progress bar is hidden only once the loader reports no URLs still
						// loading, since a prefetch may still be running.
						if (GalleryAsyncImageLoader.loadingUrls.size() == 0) {
							productGalleryProgressBar.setVisibility(View.INVISIBLE);
						}
					}
                }
            });
    	}
    }
    
    
	/**
	 * 用于显示和影藏顶部的控制条
	 */
	private void isOrNoFullScrenn(boolean isNoFull) {
		
		// The parameter reads inverted: false turns fullscreen on and hides the banner, true turns
		// it off and shows the banner.
		if (!isNoFull) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			bannerImage.setVisibility(View.INVISIBLE);
		} else {
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			bannerImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 异常消息处理
	 */
    Handler handlerLoadPohtoException = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				textViewException.setVisibility(View.VISIBLE);
				break;
			}
			super.handleMessage(msg);
		}
	};
    
	/**
	 * Its count is the size of the shared URL list; getItem and getItemId both return the position
	 * itself.
	 */
	private  class ProductImageAdapter extends BaseAdapter {

        private Context mContext;
        private Integer defaultProduct = R.drawable.product_detail_gallery_defalut;
        String nextUrl = null;
        
        public ProductImageAdapter(Context context) {
         
            mContext = context;
        }
        
        public int getCount() {
			return productUrlData.size();
        }

        
        public Object getItem(int position) {
            return position;
        }

        
        public long getItemId(int position) {
            return position;
        }

       
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	ViewHolder holder  =  null;
        	View view = convertView;
        	
        	// A new item view is inflated only when the gallery has none to reuse; its two image
        	// views are kept in a ViewHolder tag to avoid repeated lookups.
        	if (view == null) {
        		view =  mInflater.inflate(R.layout.product_detail_gallery_item, null);
        		holder = new ViewHolder();
        		holder.image = (ImageView) view.findViewById(R.id.produt_gallery_item_image);
        		holder.saveImage = (ImageView) view.findViewById(R.id.product_iamge_save_image);
        		view.setTag(holder);
				
			}else{
				
				holder = (ViewHolder) view.getTag();
			}
        	
			// Each bind shows the progress bar and resets the page to the placeholder; loadPhoto
			// or its callback hides the bar again.
			productGalleryProgressBar.setVisibility(View.VISIBLE);
			holder.saveImage.setImageResource(R.drawable.product_image_load_tag);
			holder.image.setImageResource(defaultProduct);
			holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.image.setLayoutParams(new FrameLayout.LayoutParams(width, height));
			
			// On the first bind after creation the requested position is replaced by the intent
			// index. For example, with index 3 the call binds URL 3, selects page 3 and clears
			// index, so later calls use their own positions.
			if (index != -1) {
				position = index;
				productGallery.setSelection(position);
				index = -1;
			}
			
			if (productUrlData.size() > 0) {
        		
        		final String url = productUrlData.get(position);
        		
        		// The URL to prefetch is the next one, or the same URL on the last page. For
        		// example, with 5 URLs, position 2 prefetches URL 3 and position 4 prefetches URL
        		// 4 again.
        		if( ((position + 1)  == productUrlData.size())&& (productUrlData.size() > 0)){ //已经到头了
        			nextUrl = productUrlData.get(productUrlData.size()-1);
        		}else{
        			if (productUrlData.size() > 0) {
        				nextUrl = productUrlData.get(position+1);
        				
					}
        		}
        		loadPhoto(url, holder.image, position, holder.saveImage);
        		// The null callback asks for the download only; nothing is shown.
        		asyncImageLoader.loadBitmap(nextUrl, null);  //预加载的东西
        	}
			
			// Captured per bind so the save button saves this page's URL.
			final String imageUrl = productUrlData.get(position);
			
			holder.saveImage.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					saveImage(imageUrl);
				}
			});
			
            return view;
        }
        
        class ViewHolder{
			
			ImageView image, saveImage;
		}

    }
	
	/*
	 * 内存释放资源
	 */
	private void releaseBitmap(){
		// Recycles every cached position before the first visible one and the 19 positions after
		// the last visible one. For example, visible 5 to 6 frees 0 to 4 and 7 to 25, and entries
		// past 25 stay cached.
		int start = productGallery.getFirstVisiblePosition();
		int last = productGallery.getLastVisiblePosition();
		for (int i = 0; i < start; i++) {
			Bitmap bit = bitmaps.get(i);
			// The entry is removed before recycling, so a later bind decodes again rather than
			// reusing it.
			bitmaps.remove(i);
			if (bit != null) {
				bit.recycle();
			}
		}
		int endDefault = last+20;
		freeBitmapFromIndex(last , endDefault);
	
	}
	
	private void freeBitmapFromIndex(int start ,int end){
		// Starts one past start, so position start itself is kept.
		for (int i = start+1; i < end; i++) {
			Bitmap bit = bitmaps.get(i);
			bitmaps.remove(i);
			if (bit !=	 null && !bit.isRecycled()) {
				bit.recycle();
			}
		}
	}
	/**
	 * 保存图片
	 * @param url
	 */
	private void saveImage(String url) {
		
		// Needs mounted external storage; otherwise only the card-missing message is shown.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			try {
				String savePath = Env.downloadDir.getAbsolutePath();
				Date date = new Date();
				StringBuilder sb = new StringBuilder();  
				// The full year, the day of the month and the milliseconds, so 2015-03-14 at
				// 09:05:07.250 yields "2015-3-14-9-5-7-250" and two saves in one second differ.
				sb.append(date.getYear()+1900);
				sb.append("-");
				sb.append(date.getMonth()+1);
				sb.append("-");
				sb.append(date.getDate());
				sb.append("-");
				sb.append(date.getHours());
				sb.append("-");
				sb.append(date.getMinutes());
				sb.append("-");
				sb.append(date.getSeconds());
				sb.append("-");
				sb.append(date.getTime()%1000);
				String name = sb.toString();
				// Named from the current time plus ".jpg" in the download directory.
				File file = new File(Env.downloadDir, name+".jpg");
				// If the URL has no recorded path, get returns null and the File constructor
				// throws a NullPointerException, which the second catch reports as a network
				// failure.
				File tempFile = new File(recoredBitmap.get(url));
				if (tempFile.exists()&&tempFile != null) {
					// Passes the cached file and the target to FileUtils.copyFile, then reports
					// the directory path.
					FileUtils.copyFile(tempFile,file);
					displayToast("已保存在" + savePath + "目录下!");
				}else{
					displayToast("保存失败!");
				}
				
			} catch (IOException e) {
				displayToast("保存失败,网络异常!");
				e.printStackTrace();
			}catch (NullPointerException e) {
				displayToast("保存失败,网络异常!");
				e.printStackTrace();
			}
		}else{
			displayToast("保存失败,SD卡不存在!");
		}
	}
	
	

}

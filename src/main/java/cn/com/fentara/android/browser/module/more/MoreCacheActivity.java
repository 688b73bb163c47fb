/*
 * Clears cached data behind a spinner dialog, then closes itself. onCreate shows the dialog and
 * starts a worker thread that clears the general cache and then the offline cache. The worker
 * posts message 1 on success, or 0 if either call throws, to moreCacheHandler. The handler
 * dismisses the dialog, toasts the outcome and goes back. Cancelling the dialog sets running to
 * false so no result is posted, but the worker still goes on to fetch ad data.
 */
package cn.com.fentara.android.browser.module.more;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.module.offline.OfflineDownload;
import cn.com.fentara.android.browser.utils.AdUtils;
import cn.com.fentara.android.common.utils.CacheUtils;
import cn.com.fentara.android.common.utils.HttpUtils;

/**
 * 清理缓存
 */

public class MoreCacheActivity extends Activity {

	/**
	 * Written by the dialog's cancel listener and read by the worker thread. Once it is false, the
	 * worker skips sending its result message.
	 */
	private boolean running = true;
	private Thread moreCacheThread = null;
	private ProgressDialog moreCacheProgressDialog = null;
	private Handler moreCacheHandler = new Handler(){
		public void handleMessage(Message msg){
			// Runs for either outcome, so the dialog is always dismissed before the toast and the
			// back navigation.
			moreCacheProgressDialog.cancel();
			switch(msg.what){
				case 0:
					Toast.makeText(MoreCacheActivity.this, "清除缓存失败!", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Toast.makeText(MoreCacheActivity.this, "清除缓存成功!", Toast.LENGTH_SHORT).show();
					break;
			}
			MoreCacheActivity.this.onBackPressed();
		}
	};

	@Override
	public void onBackPressed(){
		this.finish();
		super.onBackPressed();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		running = true;
		moreCacheProgressDialog  = new ProgressDialog(MoreCacheActivity.this);
		moreCacheProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		moreCacheProgressDialog.setTitle("请稍候");
		moreCacheProgressDialog.setMessage("正在清除缓存...");
		moreCacheProgressDialog.show();    
		moreCacheProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog){
				running = false;
				MoreCacheActivity.this.onBackPressed();
			}
		});

		moreCacheThread = new Thread(){
			public void run(){
				Message msg = moreCacheHandler.obtainMessage();
				try{
					// Defaults to success; only an exception from one of the two clear calls
					// changes it to 0.
					msg.what=1;
					Looper.prepare(); 
					
					CacheUtils.clearAllCache(getApplicationContext());
					OfflineDownload.clearOfflineCache();
				} catch (Exception e) {
					e.printStackTrace();
					msg.what=0;
				}
				if(running){
					moreCacheHandler.sendMessage(msg);
				}
				
				// Runs after the result is handled and whether or not the dialog was cancelled, so
				// this work can continue while the activity is closing.
				AdUtils.getAdInfo(Config.getAdId("ad-reopen"));
				
				try {
					HttpUtils.downloadWithCache(Config.getInterface("intf-ad-cms"), 1, 3600, false);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		moreCacheThread.start();
	}

}

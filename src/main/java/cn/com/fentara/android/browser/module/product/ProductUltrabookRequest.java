package cn.com.fentara.android.browser.module.product;

import android.util.Log;

import cn.com.fentara.android.common.utils.HttpUtils;

/**
 * 发送请求
 */
public class ProductUltrabookRequest extends Thread {
	private final String TAG = ProductUltrabookRequest.class.getSimpleName();
	private String requestUrl ="http://ad.mo.doubleclick.net/dartproxy/dfa.tracker.handler?k=248850729;74409644;w";

	@Override
	public void run() {
		boolean isSendSuccess = HttpUtils.sendData(requestUrl, null);
		if (isSendSuccess) {
			Log.v(TAG, "Send ultrabook count request");
		}
	}

}

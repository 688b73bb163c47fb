/*
 * Runs on its own thread and posts to the URL under the Config key
 * "intf-product-ultrabook-tracker" with no data, logging only when HttpUtils.sendData reports
 * success.
 */
package cn.com.fentara.android.browser.module.product;

import android.util.Log;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.common.utils.HttpUtils;

/**
 * 发送请求
 */
public class ProductUltrabookRequest extends Thread {
	private final String TAG = ProductUltrabookRequest.class.getSimpleName();
	/**
	 * Looked up from Config each time an instance is created.
	 */
	private String requestUrl = Config.getInterface("intf-product-ultrabook-tracker");

	@Override
	public void run() {
		boolean isSendSuccess = HttpUtils.sendData(requestUrl, null);
		if (isSendSuccess) {
			Log.v(TAG, "Send ultrabook count request");
		}
	}

}

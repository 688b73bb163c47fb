/*
 * Runs on its own thread and sends the URL given to the constructor through HttpUtils.sendData
 * with no data, logging whether it succeeded. The public static fields hold URLs looked up from
 * Config by key.
 */
package cn.com.fentara.android.browser.module.product;

import android.util.Log;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.common.utils.HttpUtils;

/**
 * 超级笔记本询码次数统计请求
 */
public class ProductUltrabookRequestCount extends Thread {
	/**
	 * These four are read once, when the class is first initialised, and are public so that other
	 * code can pass one to the constructor.
	 */
	public static String INTO_IDENTIFIER_URL = Config.getInterface("intf-product-ultrabook-into");// 进入询码界面
	public static String BUTTON_REQUEST_URL = Config.getInterface("intf-product-ultrabook-button");// 询码按钮请求
	public static String PRODUCT_LIST_REQUEST_URL = Config.getInterface("intf-product-ultrabook-list");// 产品列表请求
	public static String ULTRABOOK_ISWHAT_UTL = Config.getInterface("intf-product-ultrabook-whatis");// 什么是超级本链接地址
	private final String TAG = ProductUltrabookRequestCount.class.getSimpleName();
	private String requestUrl;

	public ProductUltrabookRequestCount(String requestUrl) {
		// The URL is sent as given; a new instance is needed for each request because a Thread
		// runs only once.
		this.requestUrl = requestUrl;
	}

	@Override
	public void run() {
		boolean isSendSuccess = HttpUtils.sendData(requestUrl, null);
		if (isSendSuccess) {
			Log.v(TAG, "Send ultrabook count request success!");
		} else {
			Log.v(TAG, "Send ultrabook count request fail!");
		}
	}

}

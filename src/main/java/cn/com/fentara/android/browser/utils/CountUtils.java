/*
 * Increments a numbered counter by appending counterId to the "intf-counter" interface URL, so id
 * 12 becomes the base URL followed by "12", and sending it through AdUtils.incCounterAsyn.
 */
package cn.com.fentara.android.browser.utils;

import cn.com.fentara.android.browser.Config;

/**
 * 访问计数
 */
public class CountUtils {

	/**
	 * 异步增加编号为 counterId 的计数
	 */
	public static void incCounterAsyn(int counterId) {
		AdUtils.incCounterAsyn(Config.getInterface("intf-counter") + counterId);
	}
}

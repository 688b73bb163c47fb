/*
 * Reports whether a string is one or more ASCII digits; null and empty give false.
 */
package cn.com.fentara.android.common.utils;

/**
 * 正则工具类
 */
public class RegexUtils {

	/**
	 * 是否全为数字
	 */
	public static boolean isNumber(String str) {
		return str != null && str.matches("\\d+");
	}
}

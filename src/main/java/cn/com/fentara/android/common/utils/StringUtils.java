package cn.com.fentara.android.common.utils;

/**
 * 字符串工具类
 */
public class StringUtils {

	/**
	 * 字符串换行
	 * 
	 * @param content
	 *            字符串
	 */
	public static String replaceBr(String content) {
		if (content != null && !"".equals(content)) {
			// Matches <br> in any letter case; other forms such as <br/> are left as they are.
			content = content.replaceAll("(?i)<br>", "\n");
			content = content.replace("，", ",");
			return content;
		} else {
			return "";
		}
	}

	/**
	 * 字符串长度截取+...
	 * 
	 * @param content
	 *            字符串
	 * @param length
	 *            超过多长时替换
	 * @param sub
	 *            截取到最大长度后再减去多长
	 */
	public static String subString(String content, int length, int sub) {
		if (content != null && !"".equals(content)) {
			if (content.length() >= length) {
				// With length 20 and sub 3, a 25-character string becomes its first 17 characters
				// plus "...". sub larger than length, or length less than sub, makes substring
				// throw.
				content = content.substring(0, (length - sub)) + "...";
			}
		} else {
			content = "";
		}
		return content;
	}
}

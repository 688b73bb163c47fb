/*
 * Pulls name/content pairs out of HTML meta tags with a regular expression and stores them in a
 * Metadata map. Callers read that map through typed getters with defaults.
 */
package cn.com.fentara.android.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 页面元数据：HTML 中的 &lt;meta name="..." content="..."&gt;
 */
public class MetadataUtils {
	/**
	 * Matches only tags where name comes directly after meta and content directly after name, in
	 * either quote style and ignoring case. A tag with content first, or with other attributes in
	 * between, is not matched.
	 */
	private static final Pattern META = Pattern.compile("<meta\\s+name=[\"']([^\"']+)[\"']\\s+content=[\"']([^\"']*)[\"']",
			Pattern.CASE_INSENSITIVE);

	public static class Metadata {
		private Map<String, String> values = new HashMap<String, String>();

		public int size() {
			return values.size();
		}

		public int getInt(String name, int defaultValue) {
			try {
				// For a missing name, get returns null and trim throws, so absent, blank and
				// non-numeric values all fall back to defaultValue. " 12 " parses as 12.
				return Integer.parseInt(values.get(name).trim());
			} catch (Exception e) {
				return defaultValue;
			}
		}

		public String getString(String name, String defaultValue) {
			String value = values.get(name);
			return value == null ? defaultValue : value;
		}
	}

	/**
	 * 解析页面中的元数据，页面为空时返回 null
	 */
	public static Metadata praseHtml(String html) {
		if (html == null) {
			return null;
		}
		Metadata metadata = new Metadata();
		Matcher matcher = META.matcher(html);
		while (matcher.find()) {
			// If a name repeats, the content of the last matching tag wins.
			metadata.values.put(matcher.group(1), matcher.group(2));
		}
		return metadata;
	}
}

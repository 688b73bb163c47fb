/*
 * Maps URI strings to target activities through a table given to init, and builds Intents that
 * open them. A URI is split at its last slash: the part up to and including the slash is the map
 * key, and the rest becomes the "id" extra. init must run before any other method, because the map
 * starts as null.
 */
package cn.com.fentara.android.common.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

public class URIUtils {
	private static Map<String, URIInfo> uriMap = null;

	public static class URIInfo {
		private String name;
		private Class targetActivity;

		public URIInfo(String name, Class targetActivity) {
			this.name = name;
			this.targetActivity = targetActivity;
		}

		public String getName() {
			return name;
		}

		public Class getTargetActivity() {
			return targetActivity;
		}
	}

	public static void init(Map<String, URIInfo> uriMap) {
		URIUtils.uriMap = uriMap;
	}

	private static String parseURIKey(String uri) {
		return uri.substring(0, uri.lastIndexOf('/') + 1);
	}

	private static String parseURIID(String uri) {
		return uri.substring(uri.lastIndexOf('/') + 1);
	}

	public static boolean hasURI(String uri) {
		return uriMap.containsKey(parseURIKey(uri));
	}

	public static Intent getIntent(String uri, Context context) {
		Intent intent = new Intent();
		// The key must be registered; otherwise get returns null and this line throws
		// NullPointerException.
		intent.setClass(context, uriMap.get(parseURIKey(uri)).getTargetActivity());
		Bundle bundle = new Bundle();
		bundle.putString("id", parseURIID(uri));
		intent.putExtras(bundle);
		// 标记为来自推送开启
		intent.putExtra("pushMessage", true);
		return intent;
	}

	public static String getURIName(String uri) {
		URIInfo info = uriMap.get(parseURIKey(uri));
		if (info != null) {
			return info.getName();
		}
		// null when the key has no entry.
		return null;
	}

	public static void gotoURI(String uri, Context context) {
		context.startActivity(getIntent(uri, context));
	}
}

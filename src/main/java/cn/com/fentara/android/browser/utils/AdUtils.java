/*
 * Finds ads in the JSON list cached from the "intf-ad-cms" interface and shows them as a
 * full-screen dialog or a corner image. findAd is the shared lookup: getCachedAdInfo reads the
 * cache even when expired, and getAdInfo downloads fresh data through the cache first.
 * executeAdPlan refreshes the cache on a worker thread, so that later showFullScreenAd calls,
 * which read only the cache, see the new data. Showing an ad reports a view, and clicking a corner
 * image reports a click, through incCounterAsyn to the counter URIs carried by the ad data.
 */
package cn.com.fentara.android.browser.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.common.utils.FileUtils;
import cn.com.fentara.android.common.utils.HttpUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告：广告数据来自 intf-ad-cms 接口的缓存
 */
public class AdUtils {

	/**
	 * Built only by findAd from one JSON item; a key missing from the item leaves "" or 0 here,
	 * because findAd uses optString and optInt.
	 */
	public static class AdInfo {
		private String url;
		private String content;
		private String viewCounter;
		private String clickCounter;
		private int inteval;
		private int age;
		private int delay;

		public String getUrl() {
			return url;
		}

		public String getContent() {
			return content;
		}

		public String getViewCounter() {
			return viewCounter;
		}

		public String getClickCounter() {
			return clickCounter;
		}

		/** 两次展示的最小间隔（秒） */
		public int getInteval() {
			return inteval;
		}

		/** 展示时长（秒） */
		public int getAge() {
			return age;
		}

		/** 展示前的延迟（秒） */
		public int getDelay() {
			return delay;
		}
	}

	/**
	 * 从缓存的广告数据中取广告；channelId 为空或广告不限频道时都匹配。没有缓存或没有广告时返回 null
	 */
	public static AdInfo getCachedAdInfo(String channelId, String adId) {
		try {
			// Expiry is ignored, so a stale cache still yields an ad; any failure, such as no
			// cache file or bad JSON, is logged and becomes null.
			return findAd(HttpUtils.getCacheIgnoreExpire(Config.getInterface("intf-ad-cms")), channelId, adId);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 更新广告数据并取广告
	 */
	public static AdInfo getAdInfo(String adId) {
		try {
			// The null channel makes findAd's channel test pass for every item, so the first item
			// whose id equals adId is returned.
			return findAd(HttpUtils.downloadWithCache(Config.getInterface("intf-ad-cms"), 1, 3600, false), null, adId);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 在后台更新广告数据，供之后的页面使用
	 */
	public static void executeAdPlan(Activity activity) {
		// The returned ad is discarded; the call runs only to refresh the cached ad data, on a
		// worker thread so the network does not block the caller.
		new Thread() {
			@Override
			public void run() {
				getAdInfo(null);
			}
		}.start();
	}

	/**
	 * 异步请求计数地址，地址为空时不请求
	 */
	public static void incCounterAsyn(final String uri) {
		// findAd turns a missing "vc-uri" or "cc-uri" into "", so this check keeps such ads from
		// starting a request.
		if (uri == null || uri.trim().length() == 0) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				// The response is not read; failures are left to HttpUtils.
				HttpUtils.sendData(uri.trim(), null);
			}
		}.start();
	}

	/**
	 * 全屏广告：有缓存的广告时全屏展示，点击关闭
	 */
	public static void showFullScreenAd(Activity activity, String adId) {
		// Only the cache is read, so this never waits for the network; a null channel matches an
		// ad from any channel.
		AdInfo ad = getCachedAdInfo(null, adId);
		// A dialog needs a live activity window, so nothing is shown once the activity is
		// finishing.
		if (ad == null || activity.isFinishing()) {
			return;
		}
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
		WebView webView = new WebView(activity);
		// The ad's content field is loaded as the page URL.
		webView.loadUrl(ad.getContent());
		// Any touch, including the first down event, dismisses the dialog; returning true consumes
		// it, so the page itself never receives the touch.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, android.view.MotionEvent event) {
				dialog.dismiss();
				return true;
			}
		});
		dialog.setContentView(webView);
		dialog.show();
		incCounterAsyn(ad.getViewCounter());
	}

	/**
	 * 角标广告：延迟 delay 毫秒后在 viewId 指定的布局中显示图片 media，age 毫秒后或点“×”关闭；点图片打开 click
	 */
	public static void showCornerAdvert(int viewId, final Activity activity, final String media, final String click, final long delay,
			final long age, final String viewCounter, final String clickCounter) {
		// The close button gets FrameLayout parameters, so its top-right gravity applies only when
		// this container is a FrameLayout.
		final ViewGroup advert = (ViewGroup) activity.findViewById(viewId);
		if (advert == null || media == null || media.trim().length() == 0) {
			return;
		}
		// Bound to the main looper so the worker thread below can post view changes to the UI
		// thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				Drawable image = null;
				try {
					// A failed download or decode leaves image null and is only logged.
					image = Drawable.createFromPath(HttpUtils.downloadWithCache(media, 2, 24 * 3600, false).getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Without an image nothing is shown and no view is counted.
				if (image == null) {
					return;
				}
				final Drawable drawable = image;
				// Shared by the "×" button and the timed close; running it twice only clears and
				// hides the container again.
				final Runnable close = new Runnable() {
					public void run() {
						advert.removeAllViews();
						advert.setVisibility(View.GONE);
					}
				};
				// delay counts from when the image is ready, not from this method's call.
				handler.postDelayed(new Runnable() {
					public void run() {
						// The activity may finish during the download and the delay, so views are
						// not added then.
						if (activity.isFinishing()) {
							return;
						}
						ImageView imageView = new ImageView(activity);
						imageView.setImageDrawable(drawable);
						imageView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// The click is counted even when there is no URL to open.
								incCounterAsyn(clickCounter);
								if (click != null && click.length() > 0) {
									activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(click)));
								}
							}
						});
						TextView closeView = new TextView(activity);
						closeView.setText("×");
						closeView.setTextColor(Color.WHITE);
						closeView.setBackgroundColor(Color.DKGRAY);
						closeView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								close.run();
							}
						});
						// Clearing first keeps a repeated call from stacking a second ad in the
						// container.
						advert.removeAllViews();
						advert.addView(imageView);
						// Added after the image so the "×" is drawn on top of it.
						advert.addView(closeView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
						advert.setVisibility(View.VISIBLE);
						incCounterAsyn(viewCounter);
						// For example delay 2000 and age 5000 show the ad from about 2 s to about
						// 7 s after the image is ready, unless "×" closes it earlier.
						handler.postDelayed(close, age);
					}
				}, delay);
			}
		}.start();
	}

	/**
	 * Expects {"ads":[...]}; a missing "ads" array throws, and both callers catch it. An item
	 * matches when its id equals adId and its channelId is "", or the requested channel is null,
	 * or both are equal: an item with channel "" matches request "5", one with "3" matches only
	 * null or "3". The first match wins.
	 */
	private static AdInfo findAd(File file, String channelId, String adId) throws Exception {
		if (file == null || adId == null) {
			return null;
		}
		JSONArray ads = new JSONObject(FileUtils.readTextFile(file)).getJSONArray("ads");
		for (int i = 0; i < ads.length(); i++) {
			JSONObject item = ads.getJSONObject(i);
			String adChannel = item.optString("channelId");
			if (adId.equals(item.optString("id")) && ("".equals(adChannel) || channelId == null || adChannel.equals(channelId))) {
				AdInfo ad = new AdInfo();
				ad.url = item.optString("url");
				ad.content = item.optString("content");
				ad.viewCounter = item.optString("vc-uri");
				ad.clickCounter = item.optString("cc-uri");
				ad.inteval = item.optInt("inteval");
				ad.age = item.optInt("age");
				ad.delay = item.optInt("delay");
				return ad;
			}
		}
		return null;
	}
}

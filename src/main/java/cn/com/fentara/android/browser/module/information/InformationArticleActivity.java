/*
 * Shows one article in a WebView, taking the HTML from an unzipped offline folder when one exists
 * for the article id, and otherwise from a cached download of an interface URL. updateView reads
 * the intent extras, wires the views and starts updateThread. That worker calls getArticleInfor
 * and posts message 0 (success) or 8 (failure code) to handler, then starts updateCommentsInfor,
 * whose message 1 redraws the comment-count badge. Background threads touch the UI only through
 * numbered handler messages. Paging buttons, pcaction: links and the JavaScript bridge named
 * "webview" all share pageIndex and the loaded ArticleModel.
 */
package cn.com.fentara.android.browser.module.information;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.ArticleModel;
import cn.com.fentara.android.browser.model.CommentInfor;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.utils.AdUtils;
import cn.com.fentara.android.browser.utils.CountUtils;
import cn.com.fentara.android.common.activity.WeiboActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.db.UserDBHelper;
import cn.com.fentara.android.common.oauth.SinaOAuth;
import cn.com.fentara.android.common.utils.DisplayUtils;
import cn.com.fentara.android.common.utils.FileUtils;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.MetadataUtils;
import cn.com.fentara.android.common.utils.NetworkUtils;
import cn.com.fentara.android.common.utils.SkinUtils;
import cn.com.fentara.android.common.utils.URIUtils;

import com.imofan.android.basic.Mofang;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationArticleActivity extends BaseActivity {
	/**
	 * Last display time in milliseconds of the bottom float ad, keyed by adId + channelId + ".".
	 * It is static, so the throttle in showBottomFloatAd applies across instances of this activity
	 * in the same process.
	 */
	private static final Map<String,Long> AD_SHOW_TIME = new HashMap<String,Long>();
	private final static String TAG = InformationArticleActivity.class
			.getSimpleName();
	/**
	 * Base article interface URL. onCreate sets it before calling updateView, because updateView
	 * builds articleUrl from it.
	 */
	private static String ACCESS_ARTICLE_INT = null;
	private String articleOrgUrl;
	private String articleUrl;
	private String articleId;
	private String topicUrl;
	private TextView articlePageNumText;
	/**
	 * viewCounter through delay are written by the showBottomFloatAd worker and read by handler
	 * case 7; time and delay are in seconds and are multiplied by 1000 there.
	 */
	private String viewCounter;
	private String clickCounter;
	private String media;
	private String click;
	private long time;
	private long delay;
	private TextView commentsTotal; 
	/**
	 * Page count as a string. It comes from the page metadata "pageCount" or, offline, from the
	 * length of the meta.json "html" array.
	 */
	private String totalPage;
	private String articleTitle;
	private String channelAdvert;
	private String channelName;
	private String channelId;
	/**
	 * HTML of page one. Online it already has the title ad spliced in, and invokeJumpPage reuses
	 * it for index 0.
	 */
	private String articleStr;
	private ArticleModel articleModel;
	private FrameLayout topLayout;
	private FrameLayout centerLayout;
	private LinearLayout bottomLayout;
	private ImageView favoritesImage;
	private ImageView backImageView;
	private WebView articleWebView;
	private FrameLayout commentsFrameLayout;
	private ImageView commentsCircleImg;
	private ProgressBar articleLoadingProgressBar;
	private Animation topIn;
	private Animation bottomIn;
	private ImageView pageUpImage;
	private ImageView pageDownImage;
	private TextView defaultMessage;
	private String commentsStr; 
	/**
	 * True once comment info was downloaded or read from cache. jumpCommentsActivity uses it to
	 * choose between a network-failure toast and fetching the comment settings.
	 */
	private boolean isJumpCommentsActivity;

	private HttpClient httpClient;
	private HttpParams params;
	private HttpGet request;
	private HttpResponse response;
	/**
	 * Decided once in updateView by isOffLine and never changed afterwards.
	 */
	private boolean offLine;
	private String articleRootDir;
	/**
	 * Offline page file names from meta.json, indexed by pageIndex. This array is only filled on
	 * the offline path.
	 */
	private String[] pageName;
	private CommentInfor commentInfor;
	private String cmtSettingStr;
	/**
	 * Set to false in onPageStarted and back to true in onPageFinished.
	 */
	private boolean allowGetPage;
	private final String mimeType = "text/html";
	private final String encoding = "utf-8";
	/**
	 * Zero-based current page; the label and the pageNo query show pageIndex + 1.
	 */
	private int pageIndex = 0;
	private boolean isFullScreen = false;
	/**
	 * One-based pages visited in order, separated by commas. updateView starts it with 1, so
	 * paging 1 → 2 → 3 → 2 gives "1,2,3,2".
	 */
	private StringBuffer readIndex = new StringBuffer("");
	/**
	 * Link of the title ad most recently spliced in by embedAd. shouldOverrideUrlLoading compares
	 * clicked URLs against it to count ad clicks.
	 */
	private String adUrl;

	private void exposeJavaScriptInterface(boolean expose) {
		// Adding the bridge again under the same name replaces the old one.
		// removeJavascriptInterface only exists from API 11, so on older devices passing false
		// does nothing.
		if (expose) {
			articleWebView.addJavascriptInterface(new WebViewJavaScriptSInterface(), "webview");
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			articleWebView.removeJavascriptInterface("webview");
		}
	}

	private String embedAd(String htmlContent) {
		// Replaces the first div whose opening tag exactly matches the hidden or visible ad_btxwz
		// marker with a centred link built from the cached title ad. When there is no cached ad or
		// no marker, the input comes back unchanged. Exceptions are caught and printed.
		String retval = htmlContent;
		try{
			final String adId = Config.getAdId("ad-article-title");
			AdUtils.AdInfo adInfo = AdUtils.getCachedAdInfo(channelId, adId);
			if(adInfo==null){
				return retval;
			}
			adUrl = adInfo.getUrl();
			int idx = htmlContent.indexOf("<div class='ad_btxwz' style='display:none;'>");
			if(idx<0){
				idx = htmlContent.indexOf("<div class='ad_btxwz' style='display:block;'>");
			}
			if(idx<0){
				return retval;
			}
			retval = htmlContent.substring(0,idx);
			final String adLink = "<center><a href='"+ adInfo.getUrl()+ "'>"+adInfo.getContent()+"</a></center>";
			retval+=adLink;
			String part2 = htmlContent.substring(idx);
			// divEnd is the position of the first "</div>" after the marker. Adding 6, the length
			// of "</div>", skips past it. So "A<div class='ad_btxwz'
			// style='display:none;'>x</div>B" becomes "A<center><a …>…</a></center>B".
			int divEnd = part2.indexOf("</div>");
			part2 = part2.substring(divEnd+6);
			retval+=part2;
			try{
				// The view counter is bumped only after a splice succeeded. A counter that is null
				// or blank is skipped.
				if(adInfo.getViewCounter()!=null && adInfo.getViewCounter().trim().length()>0){
					AdUtils.incCounterAsyn(adInfo.getViewCounter());
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return retval;
	}
	private String invokePage(File htmlFile){
		String retval = "";
		try {
			// A null, missing or non-regular file yields an empty string rather than an error, and
			// the WebView then shows an empty page.
			if(htmlFile!=null && htmlFile.exists() && htmlFile.isFile()){
				retval = FileUtils.readTextFile(htmlFile);
				retval = embedAd(retval);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return retval;
	}
	private String invokePage(String url){
		String retval = "";
		// Blank URLs return "". Otherwise the page is fetched with the same cached download
		// settings as getArticleInfor, synchronously on the calling thread. Any failure is printed
		// and yields "".
		if(url!=null&&url.trim().length()>0){
			File htmlFile;
			try {
				htmlFile = HttpUtils.downloadWithCache(url, 2, 3600, false);
				retval = FileUtils.readTextFile(htmlFile);
				retval = embedAd(retval);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return retval;
	}
	private void praseArticleMetadata(String htmlContent){
		MetadataUtils.Metadata metadata = MetadataUtils.praseHtml(htmlContent);
		// Fields are overwritten only when metadata was found. topicUrl falls back to the article
		// url, and the page count defaults to 0.
		if(metadata!=null && metadata.size()>0){
			totalPage = Integer.toString(metadata.getInt("pageCount",0));
			articleTitle = metadata.getString("title", null);
			articleOrgUrl = metadata.getString("url", null);
			topicUrl = metadata.getString("topicUrl", articleOrgUrl);
		}
	}
	private void showToast(int type) {
		String msg = null;
		// The sizes come from the page's zoomOutFontSize or zoomInFontSize through jsReturn. 16,
		// 18 and 20 map to small, medium and large font messages; any other value shows nothing.
		if (type == 16) {
			msg = "小号字体";
		} else if (type == 18) {
			msg = "中号字体";
		} else if (type == 20) {
			msg = "大号字体";
		} else {
			return ;
		}
		Toast.makeText(InformationArticleActivity.this, msg, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * 收藏或者取消收藏
	 * @param orgId
	 */
	public void addOrCancleFavorites(String orgId) {
		// Toggles the favourite row for orgId. An existing row is deleted; otherwise a row is
		// inserted with both url columns set to articleOrgUrl, type 0 and the current time. The
		// icon and a toast follow. Because articleModel must be set, taps before handler case 0
		// runs do nothing.
		if (orgId != null && !"".equals(orgId) && articleOrgUrl != null
				&& !"".equals(articleOrgUrl) && articleModel != null) {
			SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
			Cursor cursor = db.query("user_favorites_data", new String[] {"id",
					"org_id", "org_url", "url", "title", "type" }, "org_id=?1",
					new String[] { orgId }, null, null, null);
			// moveToNext() only returns true when there is at least one row, so the count check
			// adds no further condition.
			if (cursor.moveToNext() && cursor.getCount() > 0) {
				db.delete("user_favorites_data", "org_id=?",
						new String[] { orgId });
				favoritesImage
						.setImageResource(R.drawable.app_favorite_unselected_button);
				displayToastMessage("文章已从收藏夹删除！");

			} else {
				ContentValues values = new ContentValues();
				values.put("org_url", articleOrgUrl);
				values.put("url", articleOrgUrl);
				values.put("org_id", orgId);
				values.put("title", articleModel.getTitle());
				values.put("type", 0);
				values.put("time", System.currentTimeMillis());
				db.insert("user_favorites_data", null, values);
				favoritesImage
						.setImageResource(R.drawable.app_favorite_selected_button);
				displayToastMessage("文章已添加到收藏夹！");
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public int checkUrl(String url) {
		int requestAction = 0;
		String regex = "webview_.*/";
		Pattern pat = Pattern.compile(regex);
		Matcher matcher = pat.matcher(url);
		String action = "";
		while (matcher.find()) {
			action = matcher.group(0);
		}
		action = action.substring(0, action.length() - 1);
		if ("webview_fullscreen".equals(action)) {
			requestAction = -1;
		} else if ("webview_pageTo".equals(action)) {
			int lastSlashIndex = url.lastIndexOf("/");
			String pageNoStr = url.substring(lastSlashIndex + 1);
			if (pageNoStr != null) {
				requestAction = Integer.parseInt(pageNoStr);
			}
		}
		return requestAction;
	}

	public void displayToastMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	public void executeAdPlan(){
		new Thread(new Runnable(){
			@Override
			public void run() {
			}
		}).start();
	}
	/**
	 * 文章视图全屏
	 */
	public void fullScreen() {
		// Toggles between full screen and normal. Entering hides both bars and sets the window
		// flag. Leaving clears the flag and slides the bars back in; the animations are reloaded
		// on every call.
		topIn = AnimationUtils.loadAnimation(this, R.anim.slide_top_in);
		bottomIn = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
		if (!isFullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			topLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			isFullScreen = true;
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			bottomLayout.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.VISIBLE);
			topLayout.setAnimation(topIn);
			bottomLayout.startAnimation(bottomIn);
			isFullScreen = false;
		}
	}
	/**
	 * @return is 1 success,-1 the article don't exist,-2 is other exception
	 */
	public int getArticleInfor() {
		// Runs on the updateThread worker. It returns 1 on success. Offline, a missing meta.json
		// or bad JSON gives -2. Online, a missing download file gives -1 and any exception gives
		// -2.
		int retval = -2;
		if (offLine) {
			File mateJsonFile = new File(articleRootDir + "/meta.json");
			if (mateJsonFile.exists()) {
				String jsonStr =HttpLoad.getJsonStrByFile(mateJsonFile);
				try {
					JSONObject json = new JSONObject(jsonStr);
					JSONArray jPageNames = json.getJSONArray("html");
					int pageNum = jPageNames.length();
					// The page count from the array length is set first. The later
					// praseArticleMetadata call on page one then overwrites it with the metadata
					// pageCount whenever the metadata is present.
					totalPage = String.valueOf(pageNum);
					pageName = new String[pageNum];
					for (int i = 0; i < pageNum; i++) {
						pageName[i] = (String) jPageNames.opt(i);
						if(i==0 && pageName[i]!=null && pageName[i].trim().length()>0){
							File file = new File(articleRootDir + "/" + pageName[i]);
							try {
								articleStr = FileUtils.readTextFile(file);
								praseArticleMetadata(articleStr);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					retval = 1;
				} catch (JSONException e) {
					Log.e(TAG, "prase article(" + articleId
							+ ") meta.json error");
					e.printStackTrace();
					retval = -2;
				}
			} else {
				Log.e(TAG, "article(" + articleId
						+ ") offLine dir don't include meta.json");
			}
		} else {
			try {
				File htmlFile = HttpUtils.downloadWithCache(articleUrl, 2, 3600, false);
				if(htmlFile!=null && htmlFile.exists() && htmlFile.isFile()){
					articleStr = FileUtils.readTextFile(htmlFile);
					// Metadata is parsed from the raw HTML before the ad splice, so the stored
					// articleStr is the spliced version.
					praseArticleMetadata(articleStr);
					articleStr = embedAd(articleStr);
					retval = 1;
				}else{
					retval = -1;
				}
			} catch (Exception e) {
				Log.e(TAG, "online return articleInfor fail");
				e.printStackTrace();
			}
		}
		return retval;
	}
	public void incArticleCount(){
		// A null channelAdvert or "0" means no counter. Any other value is parsed as the counter
		// id, and a non-numeric value throws.
		if(channelAdvert!=null && !channelAdvert.equals("0")){
			CountUtils.incCounterAsyn(Integer.parseInt(channelAdvert));
		}
	}
	/**
	 * Initialize favorites
	 * @param orgId
	 */
	public void initFavoriteImageStatus(String orgId) {
		// Uses the same favourites query as addOrCancleFavorites so that the icon matches the
		// stored state. A blank orgId leaves the icon as laid out.
		if (orgId != null && !"".equals(orgId)) {
			Cursor cursor = Env.dbHelper.getWritableDatabase().query(
					"user_favorites_data", new String[] { "id", "org_id",
							"org_url", "url", "title", "type" }, "org_id=?1",
					new String[] { orgId }, null, null, null);
			if (cursor.moveToNext() && cursor.getCount() > 0) {
				favoritesImage
						.setImageResource(R.drawable.app_favorite_selected_button);
			} else {
				favoritesImage
						.setImageResource(R.drawable.app_favorite_unselected_button);
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	public void invokeJumpPage(){
		// The bridge is re-added first because a "brower=inner" navigation may have removed it.
		exposeJavaScriptInterface(true);
		if (offLine) {
			String content = invokePage(new File(articleRootDir + "/" + pageName[pageIndex]));
			articleWebView.loadDataWithBaseURL("file://"+articleRootDir + "/", content, mimeType, encoding, null);
		} else {
			if(pageIndex==0){
				articleWebView.loadDataWithBaseURL(null, articleStr, mimeType, encoding, null);
			}else{
				// Builds the page URL with ? or &, depending on whether articleUrl already has a
				// query. For example, ".../123" at index 2 becomes ".../123?pageNo=3", and
				// ".../123?countUltrabook=true" becomes "...&pageNo=3". The download runs on the
				// calling thread.
				String url = articleUrl+(articleUrl.indexOf('?')<0?"?":"&")+"pageNo="+(pageIndex+1);
				String content = invokePage(url);
				articleWebView.loadDataWithBaseURL(null, content, mimeType, encoding, null);
			}
		}
		incArticleCount();
	}
	/**
	 * Detection of whether offLine
	 * @param articleId
	 * @return true exist ,false don't exist
	 */
	public boolean isOffLine(String articleId) {
		// Sets articleRootDir as a side effect even when the folder is missing and false is
		// returned.
		if (articleId != null && !"".equals(articleId)) {
			articleRootDir = Env.offlineUnZip + "/" + articleId;
			File articleFile = new File(articleRootDir);
			if (articleFile.exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Forward interface
	 */
	public void jumpCommentsActivity(){
		// Does nothing until articleModel and its comment total are known. A positive total opens
		// the comment list. A total of "0" either toasts a network failure, when the comment info
		// fetch failed, or checks whether posting is allowed.
		if (articleUrl!=null&&!"".equals(articleUrl)&&articleModel!=null) {
			String total = articleModel.getTotal();  
			if(total!=null&&!"".equals(total)){
				if(Integer.parseInt(total)>0){
					Intent intent=new Intent();
					intent.setClass(InformationArticleActivity.this,InformationArticleCommentsActivity.class);
					intent.putExtra("articleModel", articleModel);
					startActivity(intent);
				}else{
					if(!isJumpCommentsActivity){
						displayToastMessage(InformationArticleActivity.this.getResources().getString(R.string.hit_network_failure));
					}else{
						// Without cached comment settings, a worker downloads them, falling back
						// to an expired cache copy. It posts 6 on failure, 5 once parsed and 3
						// through treatmentJsonException on a parse error. An empty settings
						// string posts nothing.
						if(commentInfor==null){
							//判断是否可以发表评论
							final Thread getCommentSettingThread =new Thread(){
								public void run() {
									boolean isFail = false;
									File cmtSettingFile=null;
									try {
										cmtSettingFile = HttpUtils.downloadWithCache(Config.getInterface("intf-comment-setting"), 1, 3600, true);
									} catch (Exception e) {
										Log.e(TAG, "load json error");
										e.printStackTrace();
										try {
											cmtSettingFile = HttpUtils.getCacheIgnoreExpire(Config.getInterface("intf-comment-setting"));
											isFail  = cmtSettingFile==null?true:false;
										} catch (IOException e1) {
											e1.printStackTrace();
											isFail = true;
										} catch (Exception e1) {
											e1.printStackTrace();
											isFail = true;
										}
									}
									if(isFail){
										Message message = new Message();
										message.what=6;
										handler.sendMessage(message);
									}else{
										cmtSettingStr =HttpLoad.getJsonStrByFile(cmtSettingFile);
										if(cmtSettingStr!=null&&!"".equals(cmtSettingStr)){
											try {
												commentInfor = HttpLoad.getCommentInfor(cmtSettingStr);
											} catch (JSONException e) {
												Log.e(TAG, "prase commentInfor json error");
												commentInfor = null;
												e.printStackTrace();
											} catch (Exception e) {
												Log.e(TAG, "prase commentInfor json error");
												commentInfor = null;
												e.printStackTrace();
											}
											if(commentInfor!=null){
												Message message = new Message();
												message.what=5;
												handler.sendMessage(message);
											}else{
												treatmentJsonException();
											}
										}
									}
								}
							};
							getCommentSettingThread.start();
						}else{
							// Cached settings from a previous check open the comment screen
							// directly in noComment mode.
							Intent intent=new Intent();
							intent.setClass(InformationArticleActivity.this,InformationArticleCommentsActivity.class);
							intent.putExtra("articleModel", articleModel);
							intent.putExtra("noComment", true);
							startActivity(intent);
						}
					}
				}
			}
		}
	}
	public void jumpPageByIndex(){
		// The caller must set pageIndex first; shouldOverrideUrlLoading sets it from the pcaction
		// page number minus 1. This method then updates the label, loads the page and records the
		// visit.
		articlePageNumText.setText((pageIndex+1) + "/" + articleModel.getPageTotal());
		invokeJumpPage();
		readIndex.append(",").append(pageIndex+1);
		Mofang.onEvent(this, "read_article", Integer.toString(pageIndex+1));
		AdUtils.executeAdPlan(this);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the interface URL before updateView because updateView builds articleUrl from it.
		// showBottomFloatAd comes after updateView because it needs channelId from the extras.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_article_activity);
		ACCESS_ARTICLE_INT = Config.getInterface("intf-mrobot-article");
		updateView();
		showBottomFloatAd();
		findViewById(R.id.infomation_acticle_bottom_share).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Asks the page for firstPic(); the result comes back through jsReturn("token", …)
				// and goes on to shareWeibo.
				articleWebView.loadUrl("javascript:window.webview.jsReturn('token', firstPic())");
			}
			
		});
		// Pinch threshold in pixels between the finger spacing at the second pointer's down and at
		// a pointer's up.
		final double minMove = 20f;
		articleWebView.setOnTouchListener(new OnTouchListener() {
			float upX1;
			float upY1;
			float upX2;
			float upY2;
			float downX1;
			float downY1;
			float downX2;
			float downY2;
			double oldSpacing = 0;
			double newSpcaing = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = true;
				switch (event.getAction()) {
				// Moves and every other unmatched action return false, so the WebView still
				// scrolls normally. Only the two-finger events below are consumed.
				case MotionEvent.ACTION_MOVE:
					handled = false;
					break;
				// getAction() keeps the pointer index in its high bits. ACTION_POINTER_UP
				// therefore matches the first pointer lifting, and ACTION_POINTER_2_UP matches the
				// second pointer lifting.
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_POINTER_2_UP:
					if (event.getPointerCount() == 2) {
						upX1 = event.getX(0);
						upY1 = event.getY(0);
						upX2 = event.getX(1);
						upY2 = event.getY(1);
						newSpcaing = Math
								.sqrt(((upX1 - upX2) * (upX1 - upX2) + (upY1 - upY2)
										* (upY1 - upY2)));
						// Example: a spacing of 200 px at down and 150 px at up gives 50 > 20, so
						// the font shrinks. A spacing of 150 px growing to 200 px gives -50 < -20,
						// so the font grows. Changes within 20 px do nothing.
						if ((oldSpacing - newSpcaing) > minMove) {
							// 缩小 out
							articleWebView
									.loadUrl("javascript:window.webview.jsReturn('out',zoomOutFontSize())");
						} else if ((oldSpacing - newSpcaing) < -1*minMove) {
							// 放大
							articleWebView
									.loadUrl("javascript:window.webview.jsReturn('in',zoomInFontSize())");
						}
					}
					break;
				// Only the second pointer going down records the starting spacing. A stale
				// oldSpacing from an earlier pinch stays until this runs again.
				case MotionEvent.ACTION_POINTER_2_DOWN:
					downX1 = event.getX(0);
					downY1 = event.getY(0);
					downX2 = event.getX(1);
					downY2 = event.getY(1);
					oldSpacing = Math
							.sqrt(((downX1 - downX2) * (downX1 - downX2) + (downY1 - downY2)
									* (downY1 - downY2)));

					break;
				default:
					handled = false;
					break;
				}
				return handled;
			}
		});
	}

	/**
	 * Loads the article in the background and posts the result to the handler
	 */
	private Runnable updateThread = new Runnable() {
		// Builds a new local ArticleModel, not the field, and hands it to the handler, which
		// stores it in the field on the UI thread. updateCommentsInfor receives the same object,
		// so its total update reaches the stored model.
		public void run() {
			int isOkArticle = getArticleInfor();
			if(isOkArticle==1){
				ArticleModel articleModel = new ArticleModel();
				articleModel.setOrgUrl(articleOrgUrl);
				articleModel.setUrl(articleUrl);
				articleModel.setId(articleId);
				articleModel.setTopicUrl(topicUrl);
				articleModel.setPageTotal(totalPage);
				articleModel.setTitle(articleTitle);
				
				Message articleMessage = new Message();
				articleMessage.what = 0;
				articleMessage.obj = articleModel;
				handler.sendMessage(articleMessage);
				updateCommentsInfor(articleModel);
			}else{
				Message message = new Message();
				message.what = 8;
				message.obj = isOkArticle;
				handler.sendMessage(message);
			}
		}
	};

	/**
	 * GUI thread
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Every message first hides the loading bar. Cases 1, 2, 3 and 5 to 8 return from inside
		// the switch.
		public void handleMessage(Message message) {
			super.handleMessage(message);
			articleLoadingProgressBar.setVisibility(View.GONE);
			switch (message.what) {
			// Offline, page one is read again from its file with the ad spliced in, since
			// getArticleInfor kept the unspliced text. Online, the already spliced articleStr is
			// shown.
			case 0: {
				articleModel = (ArticleModel) message.obj;
				articlePageNumText.setText("1/" + articleModel.getPageTotal());
				exposeJavaScriptInterface(true);
				if (offLine) {
					File htmlFileOne = new File(articleRootDir
							+ "/" + pageName[0]);
					String htmlContent = invokePage(htmlFileOne);
					articleWebView.loadDataWithBaseURL(
							"file://" + articleRootDir
							+ "/", htmlContent, mimeType, encoding, null);
				} else {
					articleWebView.loadDataWithBaseURL(
							null, articleStr, mimeType, encoding, null);
				}
				incArticleCount();
			}
			break;
			case 1: {
				// 每次更新评论数时去掉上一次的角标
				commentsFrameLayout.removeView(commentsCircleImg);
				commentsFrameLayout.removeView(commentsTotal);
				int totalLength = articleModel.getTotal()
						.length();
				commentsCircleImg = new ImageView(
						InformationArticleActivity.this);
				commentsTotal = new TextView(
						InformationArticleActivity.this);
				commentsTotal.setTextColor(Color.WHITE);
				commentsTotal.setSingleLine(true);
				// The badge image and left margins depend on the number of digits in the total: 1
				// digit uses 13/23 dip, 2 digits 10/18, 3 digits 8/18 and 4 digits 0/11. A total
				// of "57" takes the two-digit branch.
				if (totalLength == 1) {
					FrameLayout.LayoutParams args = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.LEFT);
					args.setMargins(
							DisplayUtils
							.convertDIP2PX(
									InformationArticleActivity.this,
									13),
									0, 0, 0);
					commentsCircleImg
					.setImageResource(R.drawable.information_article_comments_circle_img1);
					commentsFrameLayout.addView(commentsCircleImg,
							args);
					FrameLayout.LayoutParams args1 = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.LEFT);
					args1.setMargins(
							DisplayUtils
							.convertDIP2PX(
									InformationArticleActivity.this,
									23),
									2, 0, 0);
					commentsFrameLayout.addView(commentsTotal,
							args1);
				} else if (totalLength == 2) {
					FrameLayout.LayoutParams args = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.LEFT);
					args.setMargins(
							DisplayUtils
							.convertDIP2PX(
									InformationArticleActivity.this,
									10),
									0, 0, 0);
					commentsCircleImg
					.setImageResource(R.drawable.information_article_comments_circle_img2);
					commentsFrameLayout.addView(commentsCircleImg,
							args);
					FrameLayout.LayoutParams args1 = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.LEFT);
					commentsTotal.setTextColor(Color.WHITE);
					args1.setMargins(
							DisplayUtils
							.convertDIP2PX(
									InformationArticleActivity.this,
									18),
									2, 0, 0);
					commentsFrameLayout.addView(commentsTotal,
							args1);
				} else if (totalLength == 3) {
					FrameLayout.LayoutParams args = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.LEFT);
					args.setMargins(
							DisplayUtils
							.convertDIP2PX(
									InformationArticleActivity.this,
									8),
									0, 0, 0);
					commentsCircleImg
					.setImageResource(R.drawable.information_article_comments_circle_img3);
					commentsFrameLayout.addView(commentsCircleImg,
							args);
					FrameLayout.LayoutParams args1 = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.LEFT);
					commentsTotal.setTextColor(Color.WHITE);
					args1.setMargins(
							DisplayUtils
							.convertDIP2PX(
									InformationArticleActivity.this,
									18),
									2, 0, 0);
					commentsFrameLayout.addView(commentsTotal,
							args1);
				} else if (totalLength == 4) {
					FrameLayout.LayoutParams args = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.LEFT);
					args.setMargins(
							DisplayUtils
							.convertDIP2PX(
									InformationArticleActivity.this,
									0),
									0, 0, 0);
					commentsCircleImg
					.setImageResource(R.drawable.information_article_comments_circle_img4);
					commentsFrameLayout.addView(commentsCircleImg,
							args);
					FrameLayout.LayoutParams args1 = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.LEFT);
					commentsTotal.setTextColor(Color.WHITE);
					args1.setMargins(
							DisplayUtils
							.convertDIP2PX(
									InformationArticleActivity.this,
									11),
									2, 0, 0);
					commentsFrameLayout.addView(commentsTotal,
							args1);
				}
				// Totals with more than four digits reuse the one-digit layout and show "n"
				// instead of the number, without the size-10 text.
				if (totalLength > 4) {
					FrameLayout.LayoutParams args = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.LEFT);
					args.setMargins(
							DisplayUtils
							.convertDIP2PX(
									InformationArticleActivity.this,
									13),
									0, 0, 0);
					commentsCircleImg
					.setImageResource(R.drawable.information_article_comments_circle_img1);
					commentsFrameLayout.addView(commentsCircleImg,
							args);
					FrameLayout.LayoutParams args1 = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.LEFT);
					args1.setMargins(
							DisplayUtils
							.convertDIP2PX(
									InformationArticleActivity.this,
									23),
									2, 0, 0);
					commentsFrameLayout.addView(commentsTotal,
							args1);
					commentsTotal.setText("n");
					return;
				}
				commentsTotal.setText(articleModel.getTotal());
				commentsTotal.setTextSize(10);
				return;
			}
			case 2: {
				articleLoadingProgressBar
				.setVisibility(View.INVISIBLE);
				articleWebView.setVisibility(View.INVISIBLE);
				defaultMessage.setVisibility(View.VISIBLE);
				return;
			}
			case 3: {
				displayToastMessage(getString(R.string.hit_prase_json_failure));
			}
			return;
			// Comments can be posted only when getInForbidTime() is "0". The settings are also
			// stored in Config.commentInfor, where updateView of later instances picks them up.
			case 5: {
				if("0".equals(commentInfor.getInForbidTime())) {
					if(commentInfor!=null){
						commentInfor.setArticleModel(articleModel);
						Config.commentInfor=commentInfor;
						Intent intent=new Intent();
						intent.setClass(InformationArticleActivity.this,InformationArticleCommentsActivity.class);
						intent.putExtra("articleModel", articleModel);
						intent.putExtra("noComment", true);
						startActivity(intent);
					}
					return;
				}else{
					displayToastMessage("抱歉，该时间段不能发表评论！");
				}
				return;
			}
			case 6:{
				displayToastMessage(getString(R.string.hit_network_failure));
				return;
			}
			// Shows the bottom corner ad using the fields filled by showBottomFloatAd, converting
			// delay and time from seconds to milliseconds.
			case 7:{
				AdUtils.showCornerAdvert(R.id.information_article_advert,InformationArticleActivity.this,
						media,click,delay*1000,time*1000,viewCounter, clickCounter);
				return;
			}
			// The object is the code from getArticleInfor: -1 shows the default message in place
			// of the WebView, and -2 shows a network-failure toast.
			case 8:{
				switch((Integer)message.obj){
				case -1:
					articleLoadingProgressBar
					.setVisibility(View.INVISIBLE);
					articleWebView.setVisibility(View.INVISIBLE);
					defaultMessage.setVisibility(View.VISIBLE);
					return;
				case -2:
					displayToastMessage(getString(R.string.hit_network_failure));
				}
				return;
			}
			}
		}
	};

	/**
	 * JavaScript communication interface
	 */
	class WebViewJavaScriptSInterface {
		/**
		 * Exposed to page scripts as window.webview, through updateView and
		 * exposeJavaScriptInterface.
		 */
		public WebViewJavaScriptSInterface() {
		}

		@JavascriptInterface
		public void jsReturn(String command, String value) {
			// Called from page JavaScript. "token" carries the first picture URL for sharing, and
			// "out" or "in" carry the new font size, which must parse as an integer. Any other
			// command is ignored.
			if ("token".equals(command)) {
				shareWeibo(value);
			} else if ("out".equals(command)) {
				int type = Integer.parseInt(value);
				showToast(type);
			} else if ("in".equals(command)) {
				int type = Integer.parseInt(value);
				showToast(type);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		// When returning to the screen, for example from the comment list, the comment badge is
		// refreshed once the article has loaded.
		Mofang.onResume(this, "资讯-文章");
		if (articleModel!=null) {
			updateCommentsInfor(articleModel);
		}
	}

	/** 
	 * The next page
	 */
	public void pageDown() {
		// The guard pageIndex <= pageTotal - 2 keeps the last index at pageTotal - 1. With 3
		// pages, index 1 moves to 2, and index 2 does nothing. After the increment pageIndex is at
		// least 1, so online it always downloads with a pageNo query.
		if (articleModel != null && articleModel.getPageTotal() != null) {
			int pageTotal = Integer.parseInt(articleModel
					.getPageTotal());
			if (pageIndex <= pageTotal - 2) {
				pageIndex++;
				articlePageNumText.setText((pageIndex + 1)
						+ "/" + pageTotal);
				exposeJavaScriptInterface(true);
				if(offLine){
					String content = invokePage(new File(articleRootDir + "/" + pageName[pageIndex]));
					articleWebView.loadDataWithBaseURL("file://"+articleRootDir + "/", content, mimeType, encoding, null);
				}else{
					String url = articleUrl+(articleUrl.indexOf('?')<0?"?":"&")+"pageNo="+(pageIndex+1);
					String content = invokePage(url);
					articleWebView.loadDataWithBaseURL(null, content, mimeType, encoding, null);
				}
				incArticleCount();
				readIndex.append(",").append(pageIndex+1);
				Mofang.onEvent(this, "read_article", Integer.toString(pageIndex+1));
				AdUtils.executeAdPlan(this);
			}
		}
	}

	/**
	 *  Previous page 
	 */
	public void pageUp() {
		// The label is set before the decrement, and pageIndex then equals the new zero-based
		// index + 1. Going from index 2, the label becomes "2/…" and the index becomes 1.
		if (articleModel != null && articleModel.getPageTotal() != null && pageIndex >= 1) {
			articlePageNumText.setText((pageIndex) + "/" + articleModel.getPageTotal());
			pageIndex--;
			invokeJumpPage();
			readIndex.append(",").append(pageIndex+1);
			Mofang.onEvent(this, "read_article", Integer.toString(pageIndex+1));
			AdUtils.executeAdPlan(this);
		}
	}
	/**
	 * share 2 weibo
	 * @param picUrl
	 */
	public void shareWeibo(String picUrl) {
		// An empty picture URL means the page has not produced one yet, so the user is asked to
		// retry.
		if(NetworkUtils.isNetworkAvailable(getApplicationContext())){
			if(picUrl==null||"".equals(picUrl)){
				Toast.makeText(this, "正在加载中,请稍后再试.", Toast.LENGTH_SHORT).show();
			}else{
				showWeibo(picUrl);
			}
		}else{
			Toast.makeText(this, "未找到网络连接！", Toast.LENGTH_SHORT).show();
		}
	}

	public void showBottomFloatAd(){
		new Thread(new Runnable(){
			@Override
			public void run() {
				if(channelId!=null){
					final String adId = Config.getAdId("ad-article-bottom");
					AdUtils.AdInfo ad = AdUtils.getCachedAdInfo(channelId,adId);
					Long last =  AD_SHOW_TIME.get(adId+channelId+".");
					if(last==null){
						last = -1L;
					}
					if(ad!=null){
						long now = System.currentTimeMillis();
						if(last>0&&now-last<ad.getInteval()*1000){
							return;
						}
						media = ad.getContent();
						click = ad.getUrl();
						time = ad.getAge();
						delay = ad.getDelay();
						viewCounter = ad.getViewCounter();
						clickCounter = ad.getClickCounter();
						Message message = handler.obtainMessage();
						message.what = 7;
						handler.sendMessage(message);
						AD_SHOW_TIME.put(adId+channelId+".", System.currentTimeMillis());
					}
				}
			}
		}).start();
	}
	/**
	 * show weibo
	 * @param picUrl
	 */
	public void showWeibo(String picUrl) {
		// Opens the weibo composer when logged in, otherwise the OAuth screen. The text is 《title》
		// followed by the original URL and the topic string.
		Intent intent = null;
		if (UserDBHelper.isWeiboLogin(1)) {
			intent = new Intent(this, WeiboActivity.class);
		} else {
			intent = new Intent(this, SinaOAuth.class);
			SinaOAuth.fromTo = 1;
		}
		// Drops the first bracketed tag from the title, so "[Review]Phone X" becomes "Phone X".
		String title = articleModel.getTitle().replaceFirst("\\[[^\\[]+\\]",
				"");
		String content = "《" + title + "》" + articleModel.getOrgUrl() + " "
				+ this.getString(R.string.fentara_topic);
		intent.putExtra("weiboContent", content);
		if (offLine) {
			if (!picUrl.equals("null")) {
				intent.putExtra("weiboFilePath", Env.offlineUnZip + File.separator + articleId + File.separator + picUrl.replace("http://", "") + ".cache");
			}
			intent.putExtra("weiboFileType", "local");
		} else {
			if (!picUrl.equals("null")) {
				intent.putExtra("weiboFilePath", picUrl);
			}
			intent.putExtra("weiboFileType", "network");
		}
		startActivity(intent);
	}
	public void treatmentJsonException(){
		// Message 3 makes the handler show the JSON parse-failure toast.
		Message message = new Message();
		message.what=3;
		handler.sendMessage(message);
	}
	

	/**
	 * update comment 
	 */
	public void updateCommentsInfor(final ArticleModel articleModel) {
		// Fetches the comment summary for the topicUrl field, not the argument's topic URL,
		// falling back to an expired cache copy. It writes total, id and url43g into the passed
		// model on this worker thread, then posts 1. On a parse error it posts 3 instead and
		// leaves the badge unchanged.
		Thread updateCommentsThread =new Thread(){
			public void run() {
				boolean isFail = false;
				File commentsFile=null;
				try {
					commentsFile= HttpUtils.downloadWithCache(Config.getInterface("intf-comment-info")+"?url="+topicUrl, 2, 3600, true);
					isFail = false;
				} catch (Exception e) {
					Log.e(TAG, "can't connection "+" article comment interfaces");
					e.printStackTrace();
					try {
						commentsFile= HttpUtils.getCacheIgnoreExpire(Config.getInterface("intf-comment-info")+"?url="+topicUrl);
						isFail =commentsFile==null?true:false;
					} catch (IOException e1) {
						e1.printStackTrace();
						isFail =true;
					} catch (Exception e1) {
						e1.printStackTrace();
						isFail =true;
					}
				}
				// When neither download nor cache is available, the total is forced to "0" so that
				// the badge still draws.
				if(isFail){
					isJumpCommentsActivity =false;
					articleModel.setTotal("0");
					Message message = new Message();
					message.what=1;
					handler.sendMessage(message);
				}else{
					isJumpCommentsActivity =true;
					commentsStr = HttpLoad.getJsonStrByFile(commentsFile);
					try {
						JSONObject jsonObject = new JSONObject(commentsStr);
						// A JSON object with only one key is treated as having no comments.
						if (jsonObject.length() > 1) {
							articleModel.setId(jsonObject.getString("id"));
							articleModel.setTotal(jsonObject.getString("total"));
							articleModel.setUrl43g(jsonObject.getString("url43g"));
						} else {
							articleModel.setTotal("0");
						}
					} catch (JSONException e) {
						Log.e(TAG, "prase article comments json error");
						e.printStackTrace();
						isFail = true;
					} catch (Exception e) {
						Log.e(TAG, "prase article comments json error");
						e.printStackTrace();
						isFail = true;
					}
					if(isFail){
						treatmentJsonException();
					}else{
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
					}
				}
			}
		};
		updateCommentsThread.start();
	}

	/**
	 * Initialization interface
	 */
	public void updateView() {
		// Reads the intent extras, finds the views and configures the WebView before starting the
		// article load. A missing or empty id leaves the screen without a load.
		commentInfor = Config.commentInfor;
		favoritesImage = (ImageView) findViewById(R.id.information_article_favorite_image);
		backImageView = (ImageView) findViewById(R.id.information_article_back_image);
		defaultMessage = (TextView) findViewById(R.id.information_article_default_message);
		Bundle articleInfor = InformationArticleActivity.this.getIntent()
				.getExtras();
		articleId = articleInfor.getString("id");
		channelAdvert = articleInfor.getString("channelAdvert");
		channelId = articleInfor.getString("channelId");
		
		channelName = articleInfor.getString("channelName");
		offLine = isOffLine(articleId);
		initFavoriteImageStatus(articleId);
		articlePageNumText = (TextView) findViewById(R.id.information_article_current_page_num);
		articleLoadingProgressBar = (ProgressBar) findViewById(R.id.article_loading_progress);
		topLayout = (FrameLayout) findViewById(R.id.information_article_top);
		SkinUtils.setSkin(this, topLayout, "app_banner_background.png");
		centerLayout = (FrameLayout) findViewById(R.id.information_article_center_layout);
		bottomLayout = (LinearLayout) findViewById(R.id.information_article_bottom);
		SkinUtils.setSkin(this, bottomLayout, "main_tab_frame_tabwidget_background_img.jpg");
		articleWebView = (WebView) findViewById(R.id.information_article_webview);
		articleWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings webSettings = articleWebView.getSettings();
		webSettings.setUserAgentString(Env.userAgent);
		webSettings.setJavaScriptEnabled(true);
		// JavaScript must be enabled for the bridge, pinch zoom and share calls to work.
		articleWebView.addJavascriptInterface(new WebViewJavaScriptSInterface(), "webview");
		articleWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				allowGetPage = true;
				articleLoadingProgressBar.setVisibility(View.INVISIBLE);
				// Once each page finishes, it runs APP.setEnv in the page with a version of 2.2.
				articleWebView.loadUrl("javascript:APP.setEnv({'version':'2.2'})");
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				allowGetPage = false;
				articleLoadingProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Any load error hides the WebView and shows the default message.
				articleLoadingProgressBar
						.setVisibility(View.INVISIBLE);
				articleWebView.setVisibility(View.INVISIBLE);
				defaultMessage.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					// Clicks on the embedded title ad bump its click counter and then fall through
					// to the normal link handling below.
					if(url.trim().equals(adUrl)){
						String adId = Config.getAdId("ad-article-title");
						AdUtils.AdInfo adInfo = AdUtils.getCachedAdInfo(channelId, adId);
						if(adInfo!=null && adInfo.getClickCounter()!=null && adInfo.getClickCounter().trim().length()>0){
							AdUtils.incCounterAsyn(adInfo.getClickCounter());
						}
					}
					// Links that URIUtils recognises are handled inside the app and tracked by
					// name.
					if (URIUtils.hasURI(url)) {
						String uriName = URIUtils.getURIName(url);
						if(uriName!=null){
							Mofang.onEvent(InformationArticleActivity.this, "article_link", uriName);
						}
						URIUtils.gotoURI(url, InformationArticleActivity.this);
						return true;
					}
					// tel
					if (url.startsWith("tel:")) {
						// Returning false lets the WebView itself handle tel: links.
						articleWebView.clearFocus();
						return false;
					}
					if (url.startsWith("pcaction:")) {
						// A requestAction of -1 toggles full screen. Any other value is treated as
						// a one-based page number.
						int requestAction = checkUrl(url);
						if (requestAction == -1) {
							fullScreen();
						} else {
							pageIndex = requestAction - 1;
							jumpPageByIndex();
							Mofang.onEvent(InformationArticleActivity.this, "article_link", "文章换页");
						}
						return true;
					}else if(url.toLowerCase().indexOf("brower=inner")>-1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
						// Before Honeycomb the bridge cannot be taken back from the page: there the link opens outside, below
						exposeJavaScriptInterface(false);
						// The bridge is removed before the inner page loads, so that page cannot
						// call jsReturn. The next article page load adds it back.
						articleWebView.loadUrl(url);
						articleWebView.clearFocus();
						Mofang.onEvent(InformationArticleActivity.this, "article_link", "内部跳转");
						return true;						
					} else {
						// Email links, links, sms sending
						Uri uri = Uri.parse(url);
						// Every other link, such as mail or sms, goes to whatever app handles
						// ACTION_VIEW for it.
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						Mofang.onEvent(InformationArticleActivity.this, "article_link", "外部跳转");
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// If handling throws, for example from checkUrl, the WebView loads the URL
					// itself.
					return false;
				}
				return true;
			}
		});
		pageUpImage = (ImageView) findViewById(R.id.information_article_pageup_img);
		pageUpImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pageUp();
			}
		});
		pageDownImage = (ImageView) findViewById(R.id.information_article_pagedown_img);
		pageDownImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pageDown();
			}
		});
		favoritesImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				addOrCancleFavorites(articleId);
			}
		});

		commentsFrameLayout = (FrameLayout) findViewById(R.id.information_article_comments_layout);
		commentsFrameLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				jumpCommentsActivity();
			}
		});

		backImageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		if (articleId != null && !"".equals(articleId)) {
			// The channel named "超极本" adds countUltrabook=true to the article URL.
			if(channelName!=null && "超极本".equals(channelName)){
				articleUrl=ACCESS_ARTICLE_INT+"/"+articleId+"?countUltrabook=true";
			}else{
				articleUrl=ACCESS_ARTICLE_INT+"/"+articleId;
			}
			Log.v(TAG,"Article URL = "+articleUrl);
			articleLoadingProgressBar
					.setVisibility(View.VISIBLE);
			// Loading starts off the UI thread, and page one is recorded as read right away.
			new Thread(updateThread).start();
			readIndex.append(1);
			Mofang.onEvent(this, "read_article", "1");
			AdUtils.executeAdPlan(this);
		}
	}
}

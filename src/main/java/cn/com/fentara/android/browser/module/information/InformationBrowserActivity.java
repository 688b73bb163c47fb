/*
 * Shows a channel's article list with pull-to-refresh, a top bar of channel tabs, a rotating
 * focus-image gallery on the first channel and a pop-up menu. Choosing a tab calls
 * InforAdapter.updateInforList, which clears the shared article state, raises the updateFlag
 * generation and starts an ArticleUpdateThread. That thread downloads a page of JSON through
 * readArticleData, has the rows and focus list added on the UI thread, and then asks myHandler to
 * redraw the list and start the gallery. Scrolling to the footer calls loadListItemAsy to fetch
 * the next page into the same lists, and work from an older generation is dropped by comparing its
 * flag with updateFlag. The gallery's auto-scroll runs on a timer created in onCreate, cancelled
 * in onPause and shut down in onDestroy.
 */
package cn.com.fentara.android.browser.module.information;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.FentaraBrowser;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.Channel;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.module.more.MoreFavoriteActivity;
import cn.com.fentara.android.browser.module.more.PconlineSetting;
import cn.com.fentara.android.browser.module.offline.OfflineDownload;
import cn.com.fentara.android.browser.module.offline.OfflineService;
import cn.com.fentara.android.browser.utils.AdUtils;
import cn.com.fentara.android.browser.utils.ChannelUtils;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.db.ArticleHisDBHelper;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.NetworkUtils;
import cn.com.fentara.android.common.utils.SkinUtils;
import cn.com.fentara.android.common.utils.URIUtils;

import com.imofan.android.basic.Mofang;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * 资讯列表
 */
public class InformationBrowserActivity extends BaseActivity {
	/**
	 * Anchor view for the pop-up menu, which showOrHideMenuView shows at its bottom.
	 */
	private LinearLayout mainLayout;
	private LayoutInflater mInflater;
	private PopupWindow mPopupWindow;
	private RelativeLayout refreshMenu;
	private RelativeLayout offineDownloadMenu;
	private RelativeLayout customChannelMenu;
	private RelativeLayout settingMenu;
	private RelativeLayout exitMenu;
	private RelativeLayout favoriteMenu;
	private RelativeLayout searchMenu;
	private ImageView menuNaviBtn;
	// 存放二级标题菜单
	private List<NavigationTextView> inforTitles;
	// 当前显示的推荐列表
	private List<HttpLoad.ItemInfor> focusList;
	/**
	 * List shown in place of the article list when the synthetic "more" tab, whose URL is empty,
	 * is chosen.
	 */
	private ListView moreListView;
	// 所有原始文章列表数据，用于滚动加载
	private List<HttpLoad.ItemInfor> articleList = new ArrayList<HttpLoad.ItemInfor>();
	// 已获取的文章ID，用于去重
	private Map<String, HttpLoad.ItemInfor> articleMap = new HashMap<String, HttpLoad.ItemInfor>();
	/**
	 * Screen metrics filled in onCreate before updateListView, which sizes the menu tiles, the
	 * tabs and the gallery images from widthPixels; GuideGalleryAdapter's constructor refills it.
	 */
	private DisplayMetrics dm;

	private LinearLayout moreNaviListLayout;
	// 更多栏目列表
	private List<Channel> moreChanneList;
	/**
	 * Channels shown as tabs, plus a last synthetic "more" entry appended by updateNaviView; more
	 * than five entries means the bar must scroll.
	 */
	private List<Channel> naviChanneList;

	private ImageView navileftImage;
	private ImageView naviRightImage;
	private HorizontalScrollView scrollView;
	/**
	 * Last horizontal offset of the tab bar, read on each touch to decide which arrows show.
	 */
	private int scrollX = 0;
	/**
	 * Visible width of the tab bar: the screen width less both arrows and their margins. A fifth
	 * of it is one tab.
	 */
	private int scrollWidth;
	private LinearLayout layout;

	private View headerView;
	private View footerView;

	/**
	 * Address of the channel being loaded; readArticleData appends the page number to it.
	 */
	private String url;
	/**
	 * Label of the "more" tab, also used by onResume to find that tab again after the bar is
	 * rebuilt.
	 */
	private String naviMoreText;
	private String firstNaviText;

	private PullToRefreshListView listView;
	private ImageAdapter imageAdapter;
	private InforAdapter inforAdapter;
	private NaviMoreAdapter naviMoreAdapter;

	/**
	 * Scratch values written by getMarketUrlByCity and by the tab loop in updateNaviView and then
	 * copied onto a NavigationTextView; they hold whichever channel was handled last.
	 */
	private String selectedChannelId;
	private String channelAdvert;

	private int topSize;// 储存置顶文章，主要用于分页加载下一页时用
	private int pageSize;// 非置顶文章，主要用于分页加载下一页时用
	private int pageNo;// 页码
	/**
	 * Generation of the current load. updateInforList increments it before each new
	 * ArticleUpdateThread, and any thread or posted task whose copy differs stops without touching
	 * the lists.
	 */
	private int updateFlag = 0;
	/**
	 * Taken from the "refresh" intent extra; the InforAdapter constructor uses it once for the
	 * first load and then clears it.
	 */
	private boolean refresh = false;
	/**
	 * True when the market channel is one of the tabs rather than a row of the more list;
	 * updateSelectCity decides by it which of the two to update.
	 */
	private boolean updateMarketUrl;
	private boolean isRefresh;
	/**
	 * Delay in seconds after onPause before message 0 is sent again.
	 */
	private final int levelRefreshTime = 600;

	private int lastItem;// 记录滚动到列表最后位置
	private SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");// 时间格式化
	private boolean footerViewIsVisible = true;// footview是否可见
	private boolean isFirstLoadListData;// 是否是列表初始化，用于弹出进度条操作
	private boolean displayDefaultGallery = false;// 初始化图片轮换为默认图
	/**
	 * First delay and period of the gallery's auto-scroll, in seconds. executeAutoFling restarts
	 * the count on every gallery message.
	 */
	private static final int FOCUS_IMAGE_DELAY_SECONDS = 8;
	private static final int FOCUS_IMAGE_PERIOD_SECONDS = 8;

	private int curPos;// gallery图片当前位置
	private String nowColumnId = "00";// 当前栏目ID
	private Map<String, String> channelMap = new HashMap<String, String>();
	private Map<String, List<Integer>> seeMessage = new HashMap<String, List<Integer>>();

	private boolean isFirstTimer = true;// 是否第一次计时
	/**
	 * Width of each tab, a fifth of scrollWidth, so five tabs fill the bar and any more must be
	 * scrolled to.
	 */
	private int navigationWidth;

	private boolean scrollAble;// 防止同一次重复滑动

	private List<Config.ConfigItem> configList;
	// 已经看过的新闻ID
	private List<String> lookArticleIds;
	private RelativeLayout selectCityMenu;
	// 城市列表
	private List<Channel> citylList;
	// 选择的城市对象
	private Channel selectCity;
	private TextView cityMenuText;

	/**
	 * Name shown and matched when no city is chosen; getMarketUrlByCity then uses the market
	 * channel's own id.
	 */
	private static final String wholeCountryName = "全国";
	// 行情栏目的名称
	private static final String marketChannelName = "行情";
	/**
	 * The market channel as found among the tabs or, failing that, in the more list; its id builds
	 * the whole-country market URL.
	 */
	private Channel marketChannel;
	private LinearLayout marketChannelLayout;
	private Button marketChannelCityBtn;
	private TextView information_top_title;

	private static final String TAG = InformationBrowserActivity.class
			.getSimpleName();

	/**
	 * Resources of the base context, set in onCreate and used for the read and unread title
	 * colours.
	 */
	private Resources resource = null;

	/**
	 * 布局相关变量
	 */
	private TextView refreshText = null;
	private TextView downloadText = null;
	private TextView searchText = null;
	private TextView favoriteText = null;
	private TextView channelText = null;
	private TextView settingText = null;
	private ImageView refreshImage = null;
	private ImageView downloadImage = null;
	private ImageView searchImage = null;
	private ImageView favoriteImage = null;
	private ImageView channelImage = null;
	private ImageView settingImage = null;

	private Gallery guideGallery = null;
	private List<ImageView> pointImageList = new ArrayList<ImageView>();

	private Activity self;
	private Button customBtn;
	/**
	 * Base of every article list URL; each channel's URL is this plus "/" and its channel id.
	 */
	private static String INFOR_INTER_PREFIX = Config
			.getInterface("intf-mrobot-article-list");

	// 消息
	private Handler myHandler = new Handler() {
		private boolean firstLoad = true;

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// 更新文章列表
				updateArtiInfo();
				break;
			case 1:
				displayDefaultGallery = true;
				if (focusList != null && focusList.size() > 0) {

					// Setting the adapter again makes the gallery redraw with real images now that
					// displayDefaultGallery is true; the selection then jumps to the new position.
					imageAdapter.setCount(focusList.size());
					focusGallery.setAdapter(imageAdapter);

					// 设置初始位置为整型最大值一半,使得初始方向向左和右滚动能力相同
					focusGallery.setSelection(msg.getData().getInt("pos"));
					// Cancels and reschedules the auto-scroll, so each move made through this
					// message waits a full period before the next one.
					executeAutoFling();
					alreadyDownImageForGallery = true;

					// The dots are rebuilt on each message; onItemSelected then lights the one for
					// the position modulo gallerySize.
					addHeaderPointImage(focusList.size());
				}
				break;
			case 2:
				Toast.makeText(
						InformationBrowserActivity.this,
						InformationBrowserActivity.this
								.getString(R.string.hit_network_failure),
						Toast.LENGTH_SHORT).show();
				listView.onRefreshComplete();
				break;
			case 3:
				Toast.makeText(
						InformationBrowserActivity.this,
						InformationBrowserActivity.this
								.getString(R.string.hit_prase_json_failure),
						Toast.LENGTH_SHORT).show();
				listView.onRefreshComplete();
				break;
			case 4:
				// 列表文章加载完毕事件
				if (inforAdapter.getCount() < articleList.size()) {
					inforAdapter.setCount(articleList.size());
				} else {
					footLayout.setVisibility(View.GONE);
					footerViewIsVisible = false;
				}
				inforAdapter.notifyDataSetChanged();
				break;
			}
			// Runs after every message: only channel index 0 keeps the gallery.
			if (channelIndex == 0) {
				focusGallery.setVisibility(View.VISIBLE);
			} else {
				focusGallery.setVisibility(View.GONE);
			}
		}
	};
	private LinearLayout menuTopLayout;

	private boolean isDownFlush = false;
	/**
	 * Set once message 1 has shown real focus images; onResume restarts the auto-scroll only after
	 * that.
	 */
	private volatile boolean alreadyDownImageForGallery = false;

	/**
	 * Number of focus images, set when a focus list arrives. Gallery positions run far past it, so
	 * every use maps a position into range with modulo, and it must not be 0 where it divides.
	 */
	private static int gallerySize;

	/**
	 * Index of the chosen tab as passed to updateInforList; 0 is the only value for which the
	 * gallery is shown.
	 */
	private int channelIndex;

	// 计时器
	ScheduledFuture<?> future;

	/**
	 * Stops the auto-scroll task, interrupting it if it is running, and forgets it so a later
	 * executeAutoFling schedules a fresh one.
	 */
	private void cancel() {
		if (future != null) {
			future.cancel(true);
			future = null;
		}
	}

	/**
	 * Returns the first multiple of gallerySize above Integer.MAX_VALUE / 2, so the gallery starts
	 * on image 0 with room to scroll far either way. With 5 images: 1073741823 % 5 is 3, so the
	 * result is 1073741823 + 2 = 1073741825, and 1073741825 % 5 is 0. A remainder of 0 adds a
	 * whole gallerySize, which is still a multiple.
	 */
	private int initPosOfGall() {
		return Integer.MAX_VALUE / 2
				+ (gallerySize - (Integer.MAX_VALUE / 2) % gallerySize);
	}

	/**
	 * One shared task, rescheduled by each executeAutoFling.
	 */
	final ImageTaskForFocusGallery imageTask = new ImageTaskForFocusGallery();

	/**
	 * Single-thread scheduler for the auto-scroll, created at the end of onCreate and shut down in
	 * onDestroy.
	 */
	ScheduledExecutorService timer;

	/** 执行Gallery自动滚屏动画 */
	private void executeAutoFling() {
		cancel();
		try {
			// After onDestroy the scheduler is shut down; the check and the catch both keep a late
			// gallery message from throwing.
			if (!timer.isShutdown()) {
				future = timer.scheduleAtFixedRate(imageTask,
						FOCUS_IMAGE_DELAY_SECONDS, FOCUS_IMAGE_PERIOD_SECONDS,
						TimeUnit.SECONDS);
			}
		} catch (RejectedExecutionException e1) {
		}
	}

	/* 判断文章是否已浏览过 */
	private boolean existNav(String id) {
		// Linear search of the ids loaded from the history database for the current column; false
		// when that list is empty.
		boolean exist = false;
		int size = lookArticleIds.size();
		for (int i = 0; i < size; i++) {
			String lookId = lookArticleIds.get(i);
			if (lookId.equals(id)) {
				exist = true;
				break;
			}
		}
		return exist;
	}

	/**
	 * Reloads the selected tab from page 1 with the refresh flag set, reapplying its highlight and
	 * scrolling to the top. Used by the pull gesture and by onResume after a long pause; nothing
	 * happens if no tab is selected.
	 */
	private void pull_to_refresh() {
		for (int i = 0; i < inforTitles.size(); i++) {
			NavigationTextView navigationTextView = inforTitles.get(i);
			if (navigationTextView.isSelected()) {
				setViewBg(navigationTextView);
				inforAdapter.updateInforList(navigationTextView.getTitleUrl(),
						i, true);
				listView.setSelection(0);
				break;
			}
		}
	}

	/**
	 * 轮播图
	 */
	class ImageTaskForFocusGallery extends TimerTask {
		/**
		 * Pauses the timer thread 100 ms between reading the position and posting it. An
		 * interrupt, such as the one from cancel(true), is printed and the message is still sent.
		 */
		private void sleep() {
			try {
				TimeUnit.MILLISECONDS.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			// Runs on the timer thread. The next position is one past the current one, and it is
			// applied on the UI thread through message 1.
			curPos = focusGallery.getSelectedItemPosition() + 1;
			sleep();
			sendMsg();
		}
	}

	/**
	 * Sends curPos as "pos" with what 1, so the handler moves the gallery there and restarts the
	 * timer.
	 */
	private void sendMsg() {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putInt("pos", curPos);
		msg.what = 1;
		msg.setData(data);
		myHandler.sendMessage(msg);
	}

	/**
	 * Loads the first page for one generation off the UI thread. This field shadows the activity's
	 * updateFlag, so inside the posted task the name updateFlag means this thread's copy, and the
	 * activity's value is reached through InformationBrowserActivity.this.
	 */
	private class ArticleUpdateThread implements Runnable {
		private int updateFlag;

		public ArticleUpdateThread(int updateFlag) {
			this.updateFlag = updateFlag;
		}

		@Override
		public void run() {
			// Any exception from readArticleData, including a rethrown download failure, becomes
			// message 2, and nothing further is posted.
			boolean hitExp = false;
			try {
				readArticleData(updateFlag);
			} catch (Exception e) {
				hitExp = true;
				e.printStackTrace();
			}
			if (hitExp) {
				Message msg = new Message();
				msg.what = 2;
				InformationBrowserActivity.this.myHandler.sendMessage(msg);
				return;
			}
			// The lists are the UI thread's: the rest runs there, after readArticleData's rows are added.
			myHandler.post(new Runnable() {
				public void run() {
					// An older generation reports nothing: the lists and counters now belong to the new one.
					if (updateFlag != InformationBrowserActivity.this.updateFlag) {
						return;
					}
					if (articleList != null && articleList.size() > 0) {
						// Pinned and normal counts are taken once, from the first page of a channel (the
						// counters start at 0 on each switch or refresh). loadListItemAsy uses them to turn a
						// row count back into a page number.
						if (pageSize + topSize == 0) {
							for (HttpLoad.ItemInfor articleInfo : articleList) {
								if (articleInfo.getType() == HttpLoad.ItemInfor.TYPE_NORMAL) {
									pageSize++;
								} else {
									topSize++;
								}
							}
						}
						// Message 0 is queued behind this task, so updateArtiInfo runs only after
						// the counters are set.
						Message msg = new Message();
						msg.what = 0;
						msg.obj = articleList;
						InformationBrowserActivity.this.myHandler.sendMessage(msg);
					}
					if (focusList != null && focusList.size() > 0) {
						// Each new focus list resets the carousel to the aligned middle position. The
						// position is then handed on through message 1.
						curPos = initPosOfGall();
						sendMsg();
					}
					isDownFlush = true;
				}
			});
		}
	}

	/**
	 * 读取文章列表
	 * 
	 * @throws JSONException
	 */
	private void readArticleData(final int updateFlag) throws Exception,
			JSONException {
		// Runs on a worker thread and only reads the network and the cache; every change to the
		// shared lists is posted to the UI thread below. When the generation has already moved on,
		// nothing is fetched, jsonStr stays null and the method returns at once.
		File jsonFile = null;
		String jsonStr = null;
		Map<String, List<HttpLoad.ItemInfor>> itemMap = null;

		// pageNo is 1 for a first load and is raised by loadListItemAsy before it calls this,
		// giving for example url + "?pageNo=3".
		String naviUrl = url + "?pageNo=" + pageNo;
		if (updateFlag == this.updateFlag) {
			try {
				// A failure on the first page falls back to the cached copy, even if it has
				// expired, so the list is not left empty. A failure on any later page, or on a first
				// page without a cached copy, is rethrown, and the caller reports it as a network error.
				jsonFile = HttpUtils.downloadWithCache(naviUrl, 1, 3600, true);
			} catch (Exception e) {
				// 如果是第一页出错，直接利用缓存
				if (pageNo <= 1) {
					e.printStackTrace();
					jsonFile = HttpUtils.getCacheIgnoreExpire(naviUrl);
					if (jsonFile == null) {
						throw e;
					}
				} else {
					throw e;
				}
			}
			jsonStr = HttpLoad.getJsonStrByFile(jsonFile);
		}

		if (jsonStr != null) {
			try {
				// 刷新时更新
				if (updateFlag == this.updateFlag) {
					itemMap = HttpLoad.getItemInforMap(jsonStr);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A JSON error is reported as message 3 and the method returns normally.
				// ArticleUpdateThread still posts its follow-up and loadListItemAsy still sends
				// message 4, just as after an empty page.
				myHandler.sendEmptyMessage(3);
				return;
			}
			final Map<String, List<HttpLoad.ItemInfor>> items = itemMap;
			// The rows are added on the UI thread, which alone clears the lists and starts a new
			// generation, so no switch or refresh comes between the check and the add.
			myHandler.post(new Runnable() {
				public void run() {
					// A stale thread's rows and focus are not added into the lists the new
					// generation has just cleared.
					if (updateFlag != InformationBrowserActivity.this.updateFlag) {
						return;
					}
					if (items != null) {
						// Rows whose id is already in articleMap are skipped, so a page that
						// overlaps the previous one adds only new articles. updateInforList clears
						// the map, so the check covers only the current channel's pages.
						for (HttpLoad.ItemInfor article : items.get("articleList")) {
							System.out.println("articleID = " + article.getId());
							// 如果ID已经存在，则不添加，本次有刷新，则只判断本次
							if (articleMap.get(article.getId()) == null) {
								articleList.add(article);
								articleMap.put(article.getId(), article);
							}
						}
					}

					// 更新焦点图
					if (items.get("focus") != null) {
						// A page without a "focus" entry keeps the current focus list, so later
						// pages do not reset the gallery.
						focusList = items.get("focus");
						gallerySize = focusList.size();
						Log.v(TAG, gallerySize + "");
					}
				}
			});
		}
	}

	/**
	 * 根据URL获取图片
	 */
	public Bitmap getBitmap(String url) {
		// Decodes whatever stream HttpLoad.getInputStreamByUrl returns; BitmapFactory.decodeStream
		// gives null when the data is not an image.
		InputStream in = HttpLoad.getInputStreamByUrl(url);
		return BitmapFactory.decodeStream(in);
	}

	@Override
	public void onBackPressed() {
		// Back hands the exit to the application object with the parent activity, instead of
		// finishing only this screen.
		FentaraBrowser browser = (FentaraBrowser) getApplication();
		browser.exit(getParent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		Mofang.onResume(this, "资讯-文章列表");
		listView.resetHead();
		// Config.backFlag 1 reopens the "more" tab and 2 the first tab. These are the same values
		// the custom-channel menu item passes as its backFlag extra, and the flag is reset to 0
		// only when that tab is found in the rebuilt bar.
		switch (Config.backFlag) {
		case 1:
			// The bar was emptied before customisation started, so it is rebuilt from the saved
			// channels first.
			updateNaviView();
			NavigationTextView moreTextView = getNavigationTextViewByText(naviMoreText);
			if (moreTextView != null) {
				setViewBg(moreTextView);
				// scrollRightDistance is the total tab width, so this scrolls to the far right,
				// where the more tab sits. Index 10 is not 0, so the gallery stays hidden.
				scrollNavi(scrollRightDistance, 0, true);
				inforAdapter.updateInforList(moreTextView.getTitleUrl(), 10,
						false);
				Config.backFlag = 0;
			}
			break;
		case 2:
			updateNaviView();
			NavigationTextView firstTextView = getNavigationTextViewByText(firstNaviText);
			if (firstTextView != null) {
				setViewBg(firstTextView);
				scrollNavi(0, 0, false);
				marketChannelLayout.setVisibility(View.GONE);
				inforAdapter.updateInforList(firstTextView.getTitleUrl(), 0,
						false);
				Config.backFlag = 0;
			}
			break;
		}

		// 离线下载完成后强制刷新
		boolean flag = getSharedPreferences("offline", MODE_PRIVATE).getBoolean(
				"finish", false);
		// After an offline download finishes, the first channel is reloaded once so the new content
		// appears.
		if (flag) {
			getSharedPreferences("offline", MODE_PRIVATE).edit().putBoolean("finish", false).commit();
			inforAdapter
					.updateInforList(inforTitles.get(0).getTitleUrl(), 0, true);
			setViewBg(inforTitles.get(0));
		}
		// Re-reads the history so articles opened from the article screen now show in the read
		// colour.
		updateTextTitleColor();
		// Restarts the auto-scroll stopped in onPause, but only once real focus images have been
		// shown.
		if (alreadyDownImageForGallery)
			executeAutoFling();
		SharedPreferences pref = getSharedPreferences(
				"mofang_data_analysis", MODE_PRIVATE);
		pref.edit();
		// With no stored pause time the default -1 makes the difference huge, so the list is
		// reloaded on that resume too. For example, a pause 11 minutes ago gives 660000 ms, more
		// than 600000 ms, so the selected tab is reloaded.
		long pauseTime = pref.getLong("user_pause_time", -1);
		long currentTime = System.currentTimeMillis();
		if (currentTime - pauseTime > 10 * 60 * 1000) {
			pull_to_refresh();
		}

	}

	/**
	 * 将标题颜色改为已浏览过的颜色
	 */
	private void updateTextTitleColor() {
		// Reads the read-article ids for nowColumnId and redraws the rows, so getView can pick
		// colours through existNav.
		lookArticleIds = ArticleHisDBHelper.getLookArticlesByColumn(nowColumnId);
		inforAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v("trace", "onPause()");
		// A one-thread scheduler sends message 0 after levelRefreshTime (600 s). shutdown() stops
		// new work but, under ScheduledThreadPoolExecutor's default policy, lets this delayed task
		// still run. Nothing cancels it on resume, so each pause leads to one later
		// updateArtiInfo.
		ScheduledExecutorService scheduler = Executors
				.newScheduledThreadPool(1);
		ScheduledThreadPoolExecutor scheduledExecutor = (ScheduledThreadPoolExecutor) scheduler;
		scheduledExecutor.schedule(new Runnable() {
			public void run() {
				myHandler.sendEmptyMessage(0);
				Log.v("trace", "强制刷新了！");

			}
		}, levelRefreshTime, TimeUnit.SECONDS);
		scheduler.shutdown();

		// Stops the gallery auto-scroll while the screen is hidden; onResume restarts it.
		cancel();
		Mofang.onPause(this);
	}

	/**
	 * Finds the views, builds the menu, the city and the tab bar, attaches every list and gallery
	 * listener, and creates the three adapters. It runs from onCreate after mInflater and dm are
	 * set, since registerMenu, updateNaviView and the header use them. Creating InforAdapter
	 * starts loading the first tab.
	 */
	public void updateListView() {
		naviMoreText = getString(R.string.information_navi_more_text);
		moreListView = (ListView) findViewById(R.id.information_more_list);
		listView = (PullToRefreshListView) findViewById(R.id.information_infor_list);
		listView.setFadingEdgeLength(0);
		listView.showProgressBar();
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				pull_to_refresh();
			}
		});
		moreNaviListLayout = (LinearLayout) findViewById(R.id.information_more_list_layout);
		menuNaviBtn = (ImageView) findViewById(R.id.information_menu_navi_img);
		mainLayout = (LinearLayout) findViewById(R.id.information_main_layout);
		marketChannelLayout = (LinearLayout) findViewById(R.id.information_market_channel_layout);
		marketChannelCityBtn = (Button) findViewById(R.id.information_market_channel_city_btn);
		marketChannelCityBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeCity();
			}
		});
		/**
		 * 添加lister的head和foot
		 */
		addHeaderView();
		addFooterView();
		navileftImage = (ImageView) findViewById(R.id.information_navi_to_left);
		naviRightImage = (ImageView) findViewById(R.id.information_navi_to_right);
		layout = (LinearLayout) findViewById(R.id.information_title_view_layout);
		scrollView = (HorizontalScrollView) findViewById(R.id.information_scroll_view);
		scrollView.setBackgroundDrawable(null);
		scrollView.setFadingEdgeLength(0);
		registerMenu();
		// initCity comes before updateNaviView because a market tab's URL is built from
		// selectCity.
		initCity();
		updateNaviView();

		/**
		 * 为头条列表加监听事件
		 */
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v,
					int position, long id) {
				listView.setState();
				listView.setHeader();
				if (articleList != null && articleList.size() > 0 && position >= 2) {
					NavigationTextView navView = getNavigationTextView();
					if (navView != null) {
						// The list puts two rows ahead of the articles, so list position 2 is
						// articleList index 0. A tap on those two rows (the carousel's) opens nothing.
						HttpLoad.ItemInfor articleInfo = articleList
								.get(position - 2);
						if (articleInfo.getClickCounter() != null) {
							AdUtils.incCounterAsyn(articleInfo
									.getClickCounter());
						}
						// Articles whose URL URIUtils recognises open through it; the rest open
						// InformationArticleActivity with the article id and the selected tab's
						// channel id and advert. Both paths record the article as read for
						// nowColumnId.
						if (URIUtils.hasURI(articleInfo.getUrl())) {
							URIUtils.gotoURI(articleInfo.getUrl(),
									InformationBrowserActivity.this);
							ArticleHisDBHelper.insertLookHistory(nowColumnId,
									articleInfo.getId());
						} else {
							ArticleHisDBHelper.insertLookHistory(nowColumnId,
									articleInfo.getId());
							Intent intent = new Intent();
							intent.setClass(InformationBrowserActivity.this,
									InformationArticleActivity.class);
							Bundle myBundle = new Bundle();
							myBundle.putString("id", articleInfo.getId());
							myBundle.putString("channelId",
									navView.getChannelId());
							myBundle.putString("channelAdvert",
									navView.getChannelAdvert());
							intent.putExtras(myBundle);
							startActivity(intent);
						}
					}
				}
			}
		});

		/**
		 * 为头条列表加滑动事件,用于判断列表是否滑动到底部
		 */
		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: with rows 15 to 22 visible, 15 + 8 - 3 = 20, which equals a count of 20
				// shown articles and so triggers the next page when scrolling stops.
				lastItem = firstVisibleItem + visibleItemCount - 3;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 根据最后显示项索引值并且列表滑动静止时,进行数据按需加载追加
				if (footerViewIsVisible) {
					if ((InformationBrowserActivity.this.inforAdapter
							.getCount() == lastItem)) {
						if (articleList != null && articleList.size() > 0) {
							loadListItemAsy();
						}
					}
				}
			}

		});

		/**
		 * 为更多新闻链接菜单加点击事件
		 */
		moreListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// Each more row opens InformationMoreItemActivity with the channel's name,
						// its URL as filled in by updateMoreMarketUrl, its id and its advert.
						if (moreChanneList != null && moreChanneList.size() > 0) {
							Channel channel = moreChanneList.get(position);
							Intent intent = new Intent();
							intent.setClass(InformationBrowserActivity.this,
									InformationMoreItemActivity.class);

							Bundle myBundle = new Bundle();
							myBundle.putString("channelName",
									channel.getChannelName());
							myBundle.putString("channelUrl", channel.getUrl());
							myBundle.putString("channelId",
									channel.getChannelId() + "");
							myBundle.putString("channelAdvert",
									channel.getChannelAdvert() + "");
							intent.putExtras(myBundle);
							startActivity(intent);
						}
					}
				});

		/**
		 * 设置gallery获取焦点事件
		 */
		focusGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Maps the huge gallery position back to an image index and lights the matching
				// dot; for example, 1073741827 with 5 images lights dot 2.
				int pos = focusGallery.getSelectedItemPosition() % gallerySize;
				for (int i = 0; i < pointImageList.size(); i++) {
					if (pos == i) {
						pointImageList.get(i)
								.setImageResource(R.drawable.information_focus_cirlce_current);
					} else {
						pointImageList.get(i)
								.setImageResource(R.drawable.information_focus_cirlce);
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		/**
		 * 为gallery加点击事件
		 */
		focusGallery.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position,
					long id) {
				int realPos = position % gallerySize;
				if (focusList != null && focusList.size() > 0) {
					NavigationTextView navView = getNavigationTextView();
					if (navView != null) {
						HttpLoad.ItemInfor articleInfo = focusList.get(realPos);
						if (articleInfo.getClickCounter() != null) {
							AdUtils.incCounterAsyn(articleInfo
									.getClickCounter());
						}
						String URI = articleInfo.getUrl();
						if (URIUtils.hasURI(URI)) {
							URIUtils.gotoURI(URI,
									InformationBrowserActivity.this);
						} else {
							Intent intent;
							if (URI != null && URI.length() > 0
									&& URI.startsWith("http://")) {
								Uri uri = Uri.parse(articleInfo.getUrl());
								intent = new Intent(Intent.ACTION_VIEW, uri);
							} else {
								intent = new Intent();
								intent.setClass(InformationBrowserActivity.this,
										InformationArticleActivity.class);
								Bundle myBundle = new Bundle();
								myBundle.putString("id", articleInfo.getId());
								myBundle.putString("channelId",
										navView.getChannelId());
								myBundle.putString("channelAdvert",
										navView.getChannelAdvert());
								intent.putExtras(myBundle);
							}
							startActivity(intent);
						}
					}
				}
			}
		});

		/**
		 * 显示更多新闻列表
		 */
		menuNaviBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 隐藏或者是展示导航View。
				showOrHideMenuView();
			}

		});

		// 为定制按钮加监听事件
		customBtn = (Button) findViewById(R.id.information_more_list_custom_navi_btn);
		customBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// updateNaviView appends tabs without clearing the bar, so it is emptied here
				// before onResume rebuilds it.
				layout.removeAllViews();
				Intent intent = new Intent();
				intent.setClass(InformationBrowserActivity.this,
						CustomChannelActivity.class);
				Bundle myBundle = new Bundle();
				myBundle.putInt("backFlag", 1);
				intent.putExtras(myBundle);
				startActivity(intent);
			}
		});

		// imageAdapter must exist before InforAdapter is built, because that constructor loads tab
		// 0 and updateInforList calls imageAdapter.setCount for index 0.
		imageAdapter = new ImageAdapter(this);
		inforAdapter = new InforAdapter();
		naviMoreAdapter = new NaviMoreAdapter();

		// 设置内容
		listView.setAdapter(inforAdapter);

		// 设置时间
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date date = new Date();
		String ds = df.format(date);
		listView.setLastUpdated("最后更新于:" + ds);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A city chosen in InformationSelectCityActivity comes back as RESULT_OK; the city itself
		// is read from ChannelUtils' cache, not from data.
		if (Activity.RESULT_OK == resultCode) {
			updateSelectCity(ChannelUtils.getCacheCity());
		}
	}

	/**
	 * 更新所选城市的行情栏目的URL
	 * 
	 * @param cityName
	 *            当前选择的城市
	 */
	public void updateSelectCity(String cityName) {
		// Relabels the market button and resolves the city. It then points the market entry at the
		// city's URL: the tab when the market is a tab, reloading it if it is selected, otherwise
		// the row in the more list.
		dispalyCity(cityName);
		if (updateMarketUrl) {
			for (NavigationTextView navigationTextView : inforTitles) {
				if (marketChannelName.equals(navigationTextView.getText())) {
					navigationTextView.setTitleUrl(getMarketUrlByCity());
					navigationTextView.setChannelId(selectedChannelId);
					navigationTextView.setChannelAdvert(channelAdvert);
					if (navigationTextView.isSelected()) {
						inforAdapter.updateInforList(
								navigationTextView.getTitleUrl(), 10, false);
					}
					break;
				}
			}
		} else {
			updateMoreMarketUrl(marketChannelName);
		}
	}

	/**
	 * 获取城市列表，设置当前选择的城市
	 */
	public void initCity() {
		// Loads the city list before any city is shown; with Env.appID 7 no city is displayed
		// here.
		citylList = ChannelUtils.getClientChannelByIndex(
				InformationBrowserActivity.this, 3);
		String cacheCity = ChannelUtils.getCacheCity();
		if (Env.appID != 7) {
			dispalyCity(cacheCity);
		}
	}

	/**
	 * 更改城市按钮触发的事件
	 */
	public void changeCity() {
		Intent intent = new Intent();
		intent.setClass(this, InformationSelectCityActivity.class);
		startActivityForResult(intent, 0);
	}

	public void dispalyCity(String cityName) {
		// A null or empty name means the whole country. A name not in the city list falls back to
		// a new Channel named after the whole country, so getMarketUrlByCity then uses the market
		// channel's id.
		if (cityName == null || "".equals(cityName)) {
			cityName = wholeCountryName;
		}
		marketChannelCityBtn.setText(cityName + marketChannelName);
		selectCity = getSelectChannel(cityName);
		if (selectCity == null) {
			selectCity = new Channel();
			selectCity.setChannelName(wholeCountryName);
		}
	}

	/** 使用默认焦点图适配器 */
	public void displayGallery() {
		// A fresh ImageAdapter; what it shows still depends on displayDefaultGallery.
		focusGallery.setAdapter(new ImageAdapter(this));
	}

	/** 根据所选城市返回行情栏目的URL，并记录栏目ID和广告 */
	public String getMarketUrlByCity() {
		String marketUrl;
		// Example: with the whole country chosen and a market channel id of 12, the URL is
		// INFOR_INTER_PREFIX + "/12"; with a city chosen, the city channel's own id is used.
		// Either way selectedChannelId and channelAdvert are overwritten as a side effect.
		if (wholeCountryName.equals(selectCity.getChannelName())) {
			marketUrl = INFOR_INTER_PREFIX + "/" + marketChannel.getChannelId();
			selectedChannelId = String.valueOf(marketChannel.getChannelId());
			channelAdvert = String.valueOf(marketChannel.getChannelAdvert());
		} else {
			marketUrl = INFOR_INTER_PREFIX + "/" + selectCity.getChannelId();
			selectedChannelId = String.valueOf(selectCity.getChannelId());
			channelAdvert = String.valueOf(selectCity.getChannelAdvert());
		}
		return marketUrl;
	}

	/**
	 * @param channelName 返回 Channel
	 */
	public Channel getSelectChannel(String channelName) {
		Channel selectChannel = null;
		// Returns the first city whose name equals channelName, or null; channelName must not be
		// null.
		for (Channel channel : citylList) {
			if (channelName.equals(channel.getChannelName())) {
				selectChannel = channel;
				break;
			}
		}
		return selectChannel;
	}

	/**
	 * 返回当前标题菜单对象
	 */
	public NavigationTextView getNavigationTextView() {
		NavigationTextView navInfo = null;
		// Returns the tab marked selected by setViewBg, or null if none is.
		for (NavigationTextView navigationTextView : inforTitles) {
			if (navigationTextView.isSelected()) {
				navInfo = navigationTextView;
				break;
			}
		}
		return navInfo;
	}

	/**
	 * @param text
	 */
	public NavigationTextView getNavigationTextViewByText(String text) {
		NavigationTextView navInfo = null;
		// Returns the first tab whose text equals text; text must not be null.
		for (NavigationTextView navigationTextView : inforTitles) {
			if (text.equals(navigationTextView.getText())) {
				navInfo = navigationTextView;
				break;
			}
		}
		return navInfo;
	}

	public List<HttpLoad.ItemInfor> getGalleryImgList() {
		return focusList;
	}

	public void showOrHideMenuView() {
		// Toggles the menu, shown at the bottom of mainLayout.
		if (!mPopupWindow.isShowing()) {
			mPopupWindow.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);
		} else {
			mPopupWindow.dismiss();
		}
	}

	// 定义刷新的弹出窗体
	public void registerMenu() {
		// Builds the pop-up menu. Env.appID 7 uses a layout without the favourite tile, so
		// favoriteMenu stays null and each use of it is guarded. Each tile is a square a quarter
		// of the screen wide, for example 120 by 120 on a 480-pixel screen.
		View contentView = null;
		if (Env.appID == 7) {
			contentView = mInflater.inflate(R.layout.pclady_information_menu,
					null);
			mPopupWindow = new PopupWindow(contentView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			contentView = mInflater.inflate(R.layout.information_menu, null);
			mPopupWindow = new PopupWindow(contentView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			favoriteMenu = (RelativeLayout) contentView
					.findViewById(R.id.information_menu_child_favorite);
			favoriteMenu.setOnClickListener(listener);
		}

		refreshMenu = (RelativeLayout) contentView
				.findViewById(R.id.information_menu_child_refresh);
		offineDownloadMenu = (RelativeLayout) contentView
				.findViewById(R.id.information_menu_child_offine_download);
		customChannelMenu = (RelativeLayout) contentView
				.findViewById(R.id.information_menu_child_custom_channel);
		settingMenu = (RelativeLayout) contentView
				.findViewById(R.id.information_menu_child_setting);
		searchMenu = (RelativeLayout) contentView
				.findViewById(R.id.information_menu_child_search);

		menuTopLayout = (LinearLayout) contentView
				.findViewById(R.id.information_menu_top_layout);
		refreshMenu.setLayoutParams(new LinearLayout.LayoutParams(
				dm.widthPixels / 4, dm.widthPixels / 4));
		offineDownloadMenu.setLayoutParams(new LinearLayout.LayoutParams(
				dm.widthPixels / 4, dm.widthPixels / 4));
		customChannelMenu.setLayoutParams(new LinearLayout.LayoutParams(
				dm.widthPixels / 4, dm.widthPixels / 4));
		settingMenu.setLayoutParams(new LinearLayout.LayoutParams(
				dm.widthPixels / 4, dm.widthPixels / 4));
		searchMenu.setLayoutParams(new LinearLayout.LayoutParams(
				dm.widthPixels / 4, dm.widthPixels / 4));
		// 收藏菜单只在非女性版菜单中存在
		if (favoriteMenu != null) {
			favoriteMenu.setLayoutParams(new LinearLayout.LayoutParams(
					dm.widthPixels / 4, dm.widthPixels / 4));
		}

		refreshText = (TextView) contentView
				.findViewById(R.id.information_menu_child_refresh_text);
		refreshImage = (ImageView) contentView
				.findViewById(R.id.information_menu_child_refresh_icon);
		// These touch listeners only swap the text colour, icon and background on press and
		// release; returning false lets the click still reach listener.
		refreshMenu.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					refreshText.setTextColor(Color.BLACK);
					refreshImage.setImageResource(R.drawable.app_menu_refresh);
					refreshMenu
							.setBackgroundResource(R.drawable.information_menu_item_background_default_new);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					refreshText.setTextColor(Color.WHITE);
					refreshImage
							.setImageResource(R.drawable.app_menu_refresh_selected);
					refreshMenu
							.setBackgroundResource(R.drawable.information_menu_item_background_current);
				}
				return false;
			}
		});

		downloadText = (TextView) contentView
				.findViewById(R.id.information_menu_child_offine_download_text);
		downloadImage = (ImageView) contentView
				.findViewById(R.id.information_menu_child_offine_download_icon);
		offineDownloadMenu.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					downloadText.setTextColor(Color.BLACK);
					downloadImage
							.setImageResource(R.drawable.app_menu_offline_download);
					offineDownloadMenu
							.setBackgroundResource(R.drawable.information_menu_item_background_default_new);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downloadText.setTextColor(Color.WHITE);
					downloadImage
							.setImageResource(R.drawable.app_menu_offline_download_selected);
					offineDownloadMenu
							.setBackgroundResource(R.drawable.information_menu_item_background_current);
				}
				return false;
			}
		});

		searchText = (TextView) contentView
				.findViewById(R.id.information_menu_child_search_text);
		searchImage = (ImageView) contentView
				.findViewById(R.id.information_menu_child_search_icon);
		searchMenu.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					searchText.setTextColor(Color.BLACK);
					searchImage.setImageResource(R.drawable.app_menu_search);
					searchMenu
							.setBackgroundResource(R.drawable.information_menu_item_background_default_new);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					searchText.setTextColor(Color.WHITE);
					searchImage
							.setImageResource(R.drawable.app_menu_search_selected);
					searchMenu
							.setBackgroundResource(R.drawable.information_menu_item_background_current);
				}
				return false;
			}
		});

		favoriteText = (TextView) contentView
				.findViewById(R.id.information_menu_child_favorite_text);
		favoriteImage = (ImageView) contentView
				.findViewById(R.id.information_menu_child_favorite_icon);
		if (favoriteMenu != null) {
			favoriteMenu.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						favoriteText.setTextColor(Color.BLACK);
						favoriteImage.setImageResource(R.drawable.app_menu_favorite);
						favoriteMenu
								.setBackgroundResource(R.drawable.information_menu_item_background_default_new);
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						favoriteText.setTextColor(Color.WHITE);
						favoriteImage
								.setImageResource(R.drawable.app_menu_favorite_selected);
						favoriteMenu
								.setBackgroundResource(R.drawable.information_menu_item_background_current);
					}
					return false;
				}
			});
		}

		channelText = (TextView) contentView
				.findViewById(R.id.information_menu_child_custom_channel_text);
		channelImage = (ImageView) contentView
				.findViewById(R.id.information_menu_child_custom_channel_icon);
		customChannelMenu.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					channelText.setTextColor(Color.BLACK);
					channelImage
							.setImageResource(R.drawable.app_menu_custom_channel);
					customChannelMenu
							.setBackgroundResource(R.drawable.information_menu_item_background_default_new);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					channelText.setTextColor(Color.WHITE);
					channelImage
							.setImageResource(R.drawable.app_menu_custom_channel_selected);
					customChannelMenu
							.setBackgroundResource(R.drawable.information_menu_item_background_current);
				}
				return false;
			}
		});

		settingText = (TextView) contentView
				.findViewById(R.id.information_menu_child_setting_text);
		settingImage = (ImageView) contentView
				.findViewById(R.id.information_menu_child_setting_icon);
		settingMenu.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					settingText.setTextColor(Color.BLACK);
					settingImage.setImageResource(R.drawable.app_menu_setting);
					settingMenu
							.setBackgroundResource(R.drawable.information_menu_item_background_default_new);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					settingText.setTextColor(Color.WHITE);
					settingImage
							.setImageResource(R.drawable.app_menu_setting_selected);
					settingMenu
							.setBackgroundResource(R.drawable.information_menu_item_background_current);
				}
				return false;
			}
		});

		refreshMenu.setOnClickListener(listener);
		offineDownloadMenu.setOnClickListener(listener);
		customChannelMenu.setOnClickListener(listener);
		settingMenu.setOnClickListener(listener);
		searchMenu.setOnClickListener(listener);
		// A tap on the top area outside the tiles only dismisses the menu.
		menuTopLayout.setOnClickListener(listener);
		mPopupWindow.setAnimationStyle(R.style.menuPopupWindowAnimation);
	}

	/**
	 * Shared click handler for the menu tiles, dispatched by view id; whatever the tile, the menu
	 * is dismissed at the end.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.information_menu_child_refresh:
				// Reloads the selected tab with the refresh flag. The footer is hidden so no
				// next-page load starts meanwhile, and the list's progress bar is shown.
				for (int i = 0; i < inforTitles.size(); i++) {
					NavigationTextView navigationTextView = inforTitles.get(i);
					if (navigationTextView.isSelected()) {
						setViewBg(navigationTextView);
						if (footerViewIsVisible) {
							footLayout.setVisibility(View.GONE);
							footerViewIsVisible = false;
						}
						listView.showProgressBar();
						inforAdapter.updateInforList(
								navigationTextView.getTitleUrl(), i, true);
						listView.setSelection(0);
						break;
					}
				}
				break;
			case R.id.information_menu_child_offine_download:
				down();
				break;
			case R.id.information_menu_child_custom_channel:
				Intent intent = new Intent();
				intent.setClass(InformationBrowserActivity.this,
						CustomChannelActivity.class);
				Bundle myBundle = new Bundle();
				// backFlag is 1 when the more list is showing and 2 otherwise, the two cases
				// onResume handles. The bar is emptied so it can be rebuilt.
				myBundle.putInt(
						"backFlag",
						(moreNaviListLayout.getVisibility() == View.VISIBLE) ? 1
								: 2);
				intent.putExtras(myBundle);
				startActivity(intent);
				layout.removeAllViews();
				break;
			case R.id.information_menu_child_favorite:
				Intent favoriteIntent = new Intent(
						InformationBrowserActivity.this,
						MoreFavoriteActivity.class);
				startActivity(favoriteIntent);
				break;
			case R.id.information_menu_child_setting:
				Intent settingIntent = new Intent(
						InformationBrowserActivity.this,
						PconlineSetting.class);
				startActivity(settingIntent);
				break;
			case R.id.information_menu_child_search:
				Intent searchIntent = new Intent(
						InformationBrowserActivity.this,
						InformationCategorySearchResultActivity.class);
				startActivity(searchIntent);
				break;
			case R.id.information_menu_top_layout:
				mPopupWindow.dismiss();
				break;
			}
			mPopupWindow.dismiss();
		}
	};

	/**
	 * Total width of all tabs, navigationWidth times their count; scrolling to it shows the right
	 * end of the bar.
	 */
	private int scrollRightDistance;

	// 加载更多文章
	public synchronized void loadListItemAsy() {
		// 要加载的文章的下一页
		int needPageNo = (int) Math.ceil((inforAdapter.getCount() - topSize)
				/ (float) pageSize) + 1;
		// 该页已加载时不需要继续加载
		if (needPageNo <= pageNo) {
			// Example: 2 pinned and 20 normal rows per page with 22 shown gives ceil(20 / 20.0) +
			// 1 = 2. With pageNo still 1, page 2 is fetched, and a second scroll stop before it
			// arrives computes 2 again and returns here. If page 2 then added 15 new rows, 37
			// gives ceil(35 / 20.0) + 1 = 3.
			return;
		}
		// pageNo is raised before the thread starts, so readArticleData asks for the new page and
		// repeated calls are refused by the check above.
		pageNo = needPageNo;
		new Thread() {
			public void run() {
				boolean hitExp = false;
				try {
					// Passes the current generation; a tab switch or refresh before the rows are
					// posted makes readArticleData drop them.
					readArticleData(updateFlag);
				} catch (IOException e) {
					hitExp = true;
					e.printStackTrace();
				} catch (JSONException e) {
					hitExp = true;
					e.printStackTrace();
				} catch (Exception e) {
					hitExp = true;
					e.printStackTrace();
				}
				// Message 4 is queued behind the task readArticleData posted, so the handler
				// already sees the new rows when it compares counts.
				if (hitExp) {
					Message msg = new Message();
					msg.what = 2;
					myHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 4;
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Shows already loaded rows five at a time, first preloading thumbnails into
	 * AsyncImageLoader's cache on a worker thread; scrollAble stays false until the temporary
	 * handler has set the count. Example: 20 shown of 30 gives 25 < 30, so five more are shown; 26
	 * shown of 30 shows all 30 and hides the footer.
	 */
	public void loadListItemSyn() {
		scrollAble = false;
		final Handler handlerTemp = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					inforAdapter.setCount(inforAdapter.getCount() + 5);
					inforAdapter.notifyDataSetChanged();
					break;
				case 1:
					inforAdapter.setCount(articleList.size());
					footLayout.setVisibility(View.GONE);

					footerViewIsVisible = false;

					inforAdapter.notifyDataSetChanged();
					break;
				}
				scrollAble = true;
			}
		};
		new Thread() {
			public void run() {
				// 如果从lastItem开始的页面数少于一页，则将所有都加载，否则只加载一页
				Message msg = new Message();
				if (inforAdapter.getCount() + 5 < articleList.size()) {
					int toIndex = lastItem;
					for (int i = lastItem; i < toIndex + 5 - 1; i++) {
						String imgUrl = articleList.get(i).getImage();
						// A thumbnail is fetched only when it has no cache entry, a null entry or
						// a file that no longer exists.
						if (imgUrl != null
								&& (!AsyncImageLoader.imageFileCache.containsKey(imgUrl)
										|| AsyncImageLoader.imageFileCache.get(imgUrl) == null || !new File(
										AsyncImageLoader.imageFileCache.get(imgUrl)).exists())) {
							AsyncImageLoader.loadImageByUrl(imgUrl);
						}
					}
					msg.what = 0;
				} else {
					int toIndex = articleList.size();
					for (int i = lastItem; i < toIndex - 1; i++) {
						String imgUrl = articleList.get(i).getImage();
						if (imgUrl != null
								&& (!AsyncImageLoader.imageFileCache.containsKey(imgUrl)
										|| AsyncImageLoader.imageFileCache.get(imgUrl) == null || !new File(
										AsyncImageLoader.imageFileCache.get(imgUrl)).exists())) {
							AsyncImageLoader.loadImageByUrl(imgUrl);
						}
					}
					msg.what = 1;
				}
				handlerTemp.sendMessage(handlerTemp.obtainMessage(msg.what));
			}
		}.start();
	}

	/** 标题栏目 */
	public void updateNaviView() {
		// Rebuilds the tab lists from the saved channels: display "nav" becomes a tab, anything
		// else a more-list row, and a last "more" tab is appended. updateMarketUrl is cleared
		// first and set again if the market channel turns out to be a tab.
		updateMarketUrl = false;
		List<Channel> navEventChannels = ChannelUtils.getNavAndEventChannel(
				InformationBrowserActivity.this, 0);
		naviChanneList = new ArrayList<Channel>();
		moreChanneList = new ArrayList<Channel>();
		inforTitles = new ArrayList<NavigationTextView>();
		for (Channel navigationChannel : navEventChannels) {
			if ("nav".equals(navigationChannel.getChannelDisplay())) {
				naviChanneList.add(navigationChannel);
			} else {
				moreChanneList.add(navigationChannel);
			}
		}
		Channel moreChannel = new Channel();
		moreChannel.setChannelName(naviMoreText);
		naviChanneList.add(moreChannel);
		// 右边自定义频道和标题栏目向左箭头
		scrollWidth = (int) (dm.widthPixels - (2 * (getResources()
				.getDimension(R.dimen.information_navi_arr_width)
				+ getResources().getDimension(
						R.dimen.infromation_navi_arr_margin_left) + getResources()
				.getDimension(R.dimen.information_navi_arr_margin_right))));
		if (naviChanneList != null) {
			// The right arrow starts visible only when the tabs, counting the more tab, exceed the
			// five that fit.
			if (naviChanneList.size() > 5) {
				naviRightImage.setVisibility(View.VISIBLE);
			}
			// 每个标题栏目的最大宽度
			navigationWidth = scrollWidth / 5;
		}

		scrollRightDistance = navigationWidth * naviChanneList.size();
		for (int i = 0; i < naviChanneList.size(); i++) {
			Channel channel = naviChanneList.get(i);
			// The first tab gives the text onResume uses to return to it and the column used for
			// read history.
			if (i == 0) {
				firstNaviText = channel.getChannelName();
				nowColumnId = channel.getChannelId() + "";
			}
			NavigationTextView view = new NavigationTextView(
					InformationBrowserActivity.this);
			String titleUrl = "";
			// Only the last entry, the more tab, keeps an empty URL; updateInforList takes an
			// empty URL as the cue to show the more list.
			if (i != naviChanneList.size() - 1) {
				// 行情栏目的URL按所选城市生成
				if (marketChannelName.equals(channel.getChannelName())) {
					updateMarketUrl = true;
					marketChannel = channel;
					titleUrl = getMarketUrlByCity();
				} else {
					titleUrl = INFOR_INTER_PREFIX + "/" + channel.getChannelId();
					System.out.println("name"+channel.getChannelName()+"*******url:"+titleUrl);
					channelAdvert = String.valueOf(channel
							.getChannelAdvert());
					selectedChannelId = String.valueOf(channel.getChannelId());
				}
			}

			view.setText(channel.getChannelName());
			view.setChannelAdvert(channelAdvert);
			view.setChannelId(selectedChannelId);
			view.setTitleUrl(titleUrl);

			LinearLayout.MarginLayoutParams params = new LinearLayout.MarginLayoutParams(
					navigationWidth, ViewGroup.LayoutParams.FILL_PARENT);
			view.setTextSize(getResources().getDimension(
					R.dimen.title_text_size));
			view.setTextColor(Color.WHITE);
			view.setGravity(Gravity.CENTER);
			layout.addView(view, params);
			// Copied into finals for the click listener: the index decides whether the gallery
			// shows, and the id keys the read history.
			final int index = i;
			final String name = channel.getChannelName();
			final String channelId = channel.getChannelId() + "";
			view.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					NavigationTextView navigationTextView = (NavigationTextView) v;
					setViewBg(navigationTextView);
					if (footerViewIsVisible) {
						footLayout.setVisibility(View.GONE);
						footerViewIsVisible = false;
					}
					inforAdapter.updateInforList(navigationTextView.getTitleUrl(), index,
							false);
					if (marketChannelName.equals(name)) {
						marketChannelLayout.setVisibility(View.VISIBLE);
						String cacheCity = ChannelUtils.getCacheCity();
						if (Env.appID != 7) {
							dispalyCity(cacheCity);
						}
					} else {
						marketChannelLayout.setVisibility(View.GONE);
					}
					// Switches the read history to the new column before the rows arrive.
					lookArticleIds = ArticleHisDBHelper.getLookArticlesByColumn(channelId);
					nowColumnId = channelId;
					listView.setSelection(0);
					listView.onRefreshComplete();

				}
			});
			inforTitles.add(view);
		}
		// When the market is not a tab it is looked up in the more list; updateMoreMarketUrl then
		// gives that row the city URL and every other row its channel URL.
		if (!updateMarketUrl) {
			for (Channel channel : moreChanneList) {
				if (marketChannelName.equals(channel.getChannelName())) {
					marketChannel = channel;
					break;
				}
			}
		}
		updateMoreMarketUrl(marketChannelName);
		// 标题栏的滑动事件。
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The left arrow shows once the bar is scrolled at all; the right one hides within
				// 2.5 pixels of the end. Example: 7 tabs of 84 in a 420 bar give 588, and at
				// scrollX 168 the gap is |168 + 420 - 588| = 0, so it hides. Returning false
				// leaves scrolling to the view.
				scrollX = v.getScrollX();
				if (scrollX > 0) {
					navileftImage.setVisibility(View.VISIBLE);
				} else {
					navileftImage.setVisibility(View.INVISIBLE);
				}
				if (naviChanneList.size() > 5) {
					float scrollLastWidth = Math.abs(scrollX + scrollWidth
							- scrollRightDistance);
					if (scrollLastWidth < 2.5) {
						naviRightImage.setVisibility(View.INVISIBLE);
					} else {
						naviRightImage.setVisibility(View.VISIBLE);
					}
				} else {
					naviRightImage.setVisibility(View.INVISIBLE);
				}
				return false;
			}
		});

	}

	/** 延时滚动标题栏，并更新左右箭头 */
	public void scrollNavi(final int x, final int y, final boolean isMoreNavi) {
		// Scrolls the bar and sets the arrows 100 ms later on the UI thread. isMoreNavi hides the
		// right arrow and shows the left one, otherwise the reverse, and an arrow is shown only
		// when there are more than five tabs.
		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(x, y);
				if (isMoreNavi) {
					naviRightImage.setVisibility(View.INVISIBLE);
					if (inforTitles.size() > 5) {
						navileftImage.setVisibility(View.VISIBLE);
					}
				} else {
					if (inforTitles.size() > 5) {
						naviRightImage.setVisibility(View.VISIBLE);
					}
					navileftImage.setVisibility(View.INVISIBLE);
				}
			}
		}, 100);
	}

	/**
	 * 更新更多列表的内容
	 * 
	 * @param itemName
	 */
	public void updateMoreMarketUrl(String itemName) {
		// Gives every more-list channel its URL: the row named itemName gets the city-dependent
		// market URL, each other row INFOR_INTER_PREFIX + "/" + its id.
		for (Channel channel : moreChanneList) {
			if (itemName.equals(channel.getChannelName())) {
				channel.setUrl(getMarketUrlByCity());
			} else {
				channel.setUrl(INFOR_INTER_PREFIX + "/"
						+ channel.getChannelId());
			}
		}
	}

	/**
	 * Replaces all dots with size new ones. They get their images in onItemSelected, which indexes
	 * pointImageList by image position, so the list and the layout are cleared together.
	 */
	public void addHeaderPointImage(int size) {
		// 添加焦点图指示点
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		pointLayout.removeAllViews();
		pointImageList.clear();
		for (int i = 0; i < size; i++) {
			ImageView pointImageView = new ImageView(this);
			pointImageView.setPadding(4, 0, 4, 8);
			pointLayout.addView(pointImageView, params);
			pointImageList.add(pointImageView);
		}
	}

	// 移除白色热点
	public void removeHeaderPointImage() {
		// Empties pointImageList so onItemSelected finds no dots from the previous channel until
		// addHeaderPointImage runs again.
		for (ImageView pointImageView : pointImageList) {
			headerLayout.removeView(pointImageView);
		}
		pointImageList.clear();
	}

	private FrameLayout headerLayout;
	private Gallery focusGallery;

	/** 添加头部内容 */
	public void addHeaderView() {
		// Inflates the header holding the gallery, the dot row and the gallery progress bar, and
		// adds it to the list; every later header field is taken from this view.
		headerView = mInflater.inflate(R.layout.information_list_header, null);
		headerLayout = (FrameLayout) headerView
				.findViewById(R.id.show_picture_layout);
		// 添加轮播图
		focusGallery = (Gallery) headerView.findViewById(R.id.show_picture);
		// 用于设置焦点图初始位置
		focusGallery.setSelection(Integer.MAX_VALUE / 2);
		// 小灰点
		pointLayout = (LinearLayout) headerView
				.findViewById(R.id.header_gallery_point_linearlayout);
		focusGallery.setFadingEdgeLength(0);
		progressBar = (ProgressBar) headerView
				.findViewById(R.id.header_gallery_loadprogress);
		listView.addHeaderView(headerView);
	}

	public void addFooterView() {
		// The footer is added as not selectable and starts hidden; updateArtiInfo shows it once a
		// first page is displayed.
		footerView = mInflater.inflate(R.layout.information_list_footer, null);
		footLayout = footerView.findViewById(R.id.footer_layout);
		listView.addFooterView(footerView, null, false);
		footLayout.setVisibility(View.GONE);
	}

	private View footLayout;
	private ProgressBar progressBar;

	private LinearLayout pointLayout;

	/**
	 * Gallery adapter that reports Integer.MAX_VALUE items so the gallery can be scrolled almost
	 * without end; each position is mapped onto focusList by modulo.
	 */
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private int position;
		private int count;
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public void setCount(int c) {
			this.count = c;
		}

		public int getCount() {
			return Integer.MAX_VALUE;
		}

		public Object getItem(int position) {
			this.position = position;
			return position;
		}

		public long getItemId(int position) {
			this.position = position;
			return position;
		}

		public int getPos() {
			return position;
		}

		/**
		 * Builds a new ImageView each time, sized to the screen width by width * 330 / 640, so 480
		 * wide gives 247 high. Until message 1 sets displayDefaultGallery only the placeholder is
		 * shown.
		 */
		public View getView(final int pos, View convertView, ViewGroup parent) {
			ImageView imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(new Gallery.LayoutParams(dm.widthPixels,
					(dm.widthPixels * 330 / 640)));
			imageView.setAdjustViewBounds(false);
			if (!displayDefaultGallery) {
				Drawable drawable = InformationBrowserActivity.this
						.getResources().getDrawable(
								R.drawable.app_thumb_default_640_330);
				imageView.setImageDrawable(drawable);
			} else {
				if (focusList != null) {
					int gallerySize = focusList.size();
					// Example: with 5 focus items, position 1073741827 maps to index 2.
					int index = pos < 0 ? (pos + focusList.size()) % gallerySize
							: pos % gallerySize;
					position = index;
					final HttpLoad.ItemInfor articleInfo = focusList.get(index);
					if (articleInfo.getViewCounter() != null) {
						AdUtils.incCounterAsyn(articleInfo.getViewCounter());
					}
					String drawableUrl = articleInfo.getImage();
					// A cached file that still exists is decoded at once; otherwise the
					// placeholder is shown and AsyncImageLoader fetches the image and fills this
					// view in its callback.
					if (AsyncImageLoader.imageFileCache.containsKey(drawableUrl)
							&& AsyncImageLoader.imageFileCache.get(drawableUrl) != null
							&& new File(AsyncImageLoader.imageFileCache.get(drawableUrl))
									.exists()) {
						String fileName = AsyncImageLoader.imageFileCache.get(drawableUrl);
						Drawable dr = AsyncImageLoader.getDrawableByFile(new File(fileName));
						if (dr == null) {
							Drawable drawable = InformationBrowserActivity.this
									.getResources().getDrawable(
											R.drawable.app_thumb_default_640_330);
							imageView.setImageDrawable(drawable);
						} else {
							imageView.setImageDrawable(dr);
						}
					} else {
						imageView.setImageDrawable(InformationBrowserActivity.this
								.getResources().getDrawable(
										R.drawable.app_thumb_default_640_330));
						// The gallery progress bar is shown while a fetch is pending, except for
						// the first image.
						if (index != 0) {
							progressBar.setVisibility(View.VISIBLE);
						}
						AsyncImageLoader.loadDrawable(
								articleInfo.getImage(),
								new AsyncImageLoader.ImageCallback() {
									@Override
									public void imageLoaded(Drawable dr,
											String imageUrl) {
										if (index != 0) {
											progressBar
													.setVisibility(View.GONE);
										}
										if (dr == null) {
											Drawable drawable = InformationBrowserActivity.this
													.getResources()
													.getDrawable(
															R.drawable.app_thumb_default_640_330);
											imageView.setImageDrawable(drawable);
										} else {
											imageView.setImageDrawable(dr);
										}
									}
								});
						if (articleInfo.getCounter() != null) {
							AdUtils.incCounterAsyn(articleInfo.getCounter());
						}
					}
				} else {
					Drawable drawable = InformationBrowserActivity.this
							.getResources().getDrawable(
									R.drawable.app_thumb_default_640_330);
					imageView.setImageDrawable(drawable);
				}

			}
			return imageView;
		}
	}

	/**
	 * Adapter over five fixed guide images, each sized to the full screen; its constructor refills
	 * dm with the current metrics.
	 */
	private class GuideGalleryAdapter extends BaseAdapter {
		private int width = 0;
		private int height = 0;
		private Integer[] guideImages = { R.drawable.app_guide_image01,
				R.drawable.app_guide_image02, R.drawable.app_guide_image03,
				R.drawable.app_guide_image04, R.drawable.app_guide_image05 };

		private Context mContext;

		public GuideGalleryAdapter(Context mContext) {
			this.mContext = mContext;
			dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			width = dm.widthPixels;
			height = dm.heightPixels;
		}

		@Override
		public int getCount() {
			return guideImages.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View baseView = null;
			if (convertView == null) {
				baseView = LayoutInflater.from(mContext).inflate(
						R.layout.app_guide_image_item, null);
				holder = new ViewHolder(baseView);
				baseView.setTag(holder);
			} else {
				baseView = convertView;
				holder = (ViewHolder) baseView.getTag();
			}
			ImageView imageView = holder.getImageView();
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
			imageView.setImageResource(guideImages[position]);
			return baseView;
		}
	}

	/**
	 * Holds an inflated guide item and finds its image view only on first use.
	 */
	class ViewHolder {
		ImageView imageView;
		View baseView;

		public ViewHolder(View baseView) {
			this.baseView = baseView;
		}

		public ImageView getImageView() {
			if (imageView == null) {
				imageView = (ImageView) baseView
						.findViewById(R.id.app_guide_image_item);
			}
			return imageView;
		}
	}

	/**
	 * Article list adapter. Its count is set by the handler rather than taken from articleList, so
	 * rows appear only once a page has been processed; while isFirstLoadListData is true every row
	 * is blank.
	 */
	public class InforAdapter extends BaseAdapter {
		private int count;

		private int position;

		private final Drawable defaultDrawable = getResources().getDrawable(
				R.drawable.app_thumb_default_80_60);

		public InforAdapter() {
			// Built in updateListView after the tab bar exists, so tab 0 is loaded and highlighted
			// at once; the intent's refresh extra applies only to this first load.
			if (refresh) {
				updateInforList(inforTitles.get(0).getTitleUrl(), 0, true);
				refresh = false;
			} else {
				updateInforList(inforTitles.get(0).getTitleUrl(), 0, false);
			}
			setViewBg(inforTitles.get(0));
		}

		private int getPos() {
			return position;
		}

		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public void setCount(int c) {
			this.count = c;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			this.position = position;
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.information_list_item,
						null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.article_title);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.pubDate = (TextView) convertView
						.findViewById(R.id.article_pubdate);
				holder.url = "";
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each row starts from the placeholder, since rows are recycled and may still hold an
			// earlier thumbnail.
			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.image.setImageDrawable(getResources().getDrawable(
					R.drawable.app_thumb_default_80_60));
			if (!isFirstLoadListData) {
				if (position <= articleList.size() - 1) {
					HttpLoad.ItemInfor articleInfo = articleList.get(position);
					if (articleInfo.getViewCounter() != null) {
						AdUtils.incCounterAsyn(articleInfo.getViewCounter());
					}
					String imageUrl = articleInfo.getImage();
					if (imageUrl != null && !"".equals(imageUrl)) {
						holder.url = imageUrl;
						if (AsyncImageLoader.imageFileCache.containsKey(imageUrl)
								&& AsyncImageLoader.imageFileCache.get(imageUrl) != null
								&& new File(AsyncImageLoader.imageFileCache.get(imageUrl))
										.exists()) {
							String fileName = AsyncImageLoader.imageFileCache.get(imageUrl);
							Drawable dr = AsyncImageLoader.getDrawableByFile(new File(fileName));
							if (dr == null) {
								holder.image.setImageDrawable(getResources()
										.getDrawable(
												R.drawable.app_thumb_default_80_60));
							} else {
								holder.image.setImageDrawable(dr);
							}
						} else {
							holder.image.setImageDrawable(defaultDrawable);
							final ViewHolder holderThumb = holder;
							AsyncImageLoader.loadDrawable(imageUrl,
									new AsyncImageLoader.ImageCallback() {
										@Override
										public void imageLoaded(Drawable dr,
												String imageUrl) {
											if (dr == null) {
												holderThumb.image
														.setImageDrawable(defaultDrawable);
											} else {
												// Recycled rows change holder.url, so a late image
												// is drawn only if the row still shows the URL it
												// was requested for.
												if (holderThumb.url
														.equals(imageUrl)) {
													holderThumb.image
															.setImageDrawable(dr);
												}
											}
										}
									});
						}
					} else {
						holder.image.setImageDrawable(getResources()
								.getDrawable(R.drawable.app_thumb_default_80_60));
					}

					holder.title.setText(articleInfo.getTitle());
					// Read articles, according to the history loaded for the current column, get a
					// different colour list.
					if (existNav(articleInfo.getId())) {
						ColorStateList cs = resource
								.getColorStateList(R.drawable.information_list_item_tittle_look_color);
						if (cs != null) {
							holder.title.setTextColor(cs);
						}
					} else {
						ColorStateList cs = resource
								.getColorStateList(R.drawable.information_list_item_tittle_color);
						if (cs != null) {
							holder.title.setTextColor(cs);
						}
					}
					holder.pubDate.setText(articleInfo.getPubDate());
				}
			} else {
				holder.title.setText("");
				holder.image.setImageDrawable(getResources().getDrawable(
						R.drawable.app_thumb_default_80_60));
				holder.pubDate.setText("");
			}
			return convertView;
		}

		class ViewHolder {
			TextView title;
			ImageView image;
			TextView pubDate;
			ImageView writeImage;
			String url;
		}

		/**
		 * 从分类切换成列表后更新列表
		 * 
		 * @param url
		 *            标题URL地址
		 * @param titleIndex
		 *            分类index
		 */
		public void updateInforList(String url, int titleIndex,
				boolean isRefresh) {
			// Always restarts at page 1. A non-empty URL starts a new generation: the lists,
			// dedupe map, focus list and page counters are cleared, the header is shown only for
			// index 0, and a new ArticleUpdateThread gets ++updateFlag so older threads' results
			// are dropped. An empty URL means the more tab and swaps in the more list.
			pageNo = 1;
			// 标题栏目
			channelIndex = titleIndex;
			if (!"".equals(url)) {
				moreNaviListLayout.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
				scrollAble = true;
				InformationBrowserActivity.this.isRefresh = isRefresh;
				focusList = null;
				articleMap.clear();
				articleList.clear();
				isFirstLoadListData = true;
				pageSize = 0;
				topSize = 0;
				if (titleIndex == 0) {
					headerView.setVisibility(View.VISIBLE);
					focusGallery.setVisibility(View.VISIBLE);
					pointLayout.setVisibility(View.VISIBLE);
					imageAdapter.setCount(1);
					displayDefaultGallery = false;
				} else {
					headerView.setVisibility(View.GONE);
					focusGallery.setVisibility(View.GONE);
					pointLayout.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				}
				removeHeaderPointImage();
				InformationBrowserActivity.this.url = url;
				new Thread(new ArticleUpdateThread(++updateFlag)).start();// 刷新新闻列表
			} else {
				naviMoreAdapter.setCount(moreChanneList.size());
				moreNaviListLayout.setVisibility(View.VISIBLE);
				moreListView.setAdapter(naviMoreAdapter);
				listView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Rows of moreChanneList; the count is set to its size when the more tab is opened.
	 */
	public class NaviMoreAdapter extends BaseAdapter {
		private int count;

		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public void setCount(int c) {
			this.count = c;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.information_more_list_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.navi_title);
				holder.extraText = (TextView) convertView
						.findViewById(R.id.extra);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.extraText.setVisibility(View.GONE);
			if (position <= moreChanneList.size() - 1) {
				Channel channel = moreChanneList.get(position);
				String name = channel.getChannelName();
				holder.title.setText(name);
				// The extra label is hidden on every row and shown only on the row with this exact
				// name.
				if (name.equals("超极本")) {
					holder.extraText.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}

		class ViewHolder {
			TextView title;
			TextView extraText;
		}
	}

	/**
	 * Starts OfflineService with type HAND unless OfflineDownload.switcher shows a download
	 * already running, in which case only a toast appears.
	 */
	private void offlineDownload() {
		if (!OfflineDownload.switcher) {
			Intent intent = new Intent(this, OfflineService.class);
			intent.putExtra("type", OfflineService.HAND);
			this.startService(intent);
		} else {
			Toast.makeText(getApplicationContext(), "已经在下载中.", Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Network state 0 does nothing, and external storage must be mounted or a toast is shown.
	 * State 2 asks first, with a warning about non-Wi-Fi traffic; any other state starts the
	 * download at once.
	 */
	public void down() {
		if (NetworkUtils.getNetworkState(getApplicationContext()) != 0) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				if (NetworkUtils.getNetworkState(getApplicationContext()) == 2) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("你现在处于非Wi-Fi网络，执行离线下载会导致较大流量，确认继续吗？")
							.setPositiveButton("继续",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int id) {
											offlineDownload();
										}
									})
							.setNegativeButton("不",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					offlineDownload();
				}
			} else {
				Toast.makeText(getApplicationContext(), "离线下载失败，请插入SD卡",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Handler case 0: ends the blank first-load state, shows every loaded row, turns the footer
	 * and scroll loading back on and stamps the refresh header with the time.
	 */
	private void updateArtiInfo() {
		isFirstLoadListData = false;
		inforAdapter.setCount(articleList.size());
		inforAdapter.notifyDataSetChanged();
		footLayout.setVisibility(View.VISIBLE);

		footerViewIsVisible = true;

		listView.onRefreshComplete("最后更新于:"
				+ myFmt.format(new Date()));
	}

	/** 设置按钮背景 */
	public void setViewBg(NavigationTextView navigationTextView) {
		// Matches tabs by text: the match gets the current background, skin and selected state,
		// and all others are cleared. The selected state is what getNavigationTextView,
		// pull_to_refresh and the refresh menu use to find the current tab.
		for (NavigationTextView nv : inforTitles) {
			if (nv.getText().equals(navigationTextView.getText())) {
				navigationTextView
						.setBackgroundResource(R.drawable.information_top_navi_current);
				nv.setTextColor(getResources().getColor(R.color.navi_text));
				SkinUtils.setSkin(InformationBrowserActivity.this, nv,
						"information_top_navi_current.png");
				nv.setSelected(true);
			} else {
				nv.setBackgroundResource(0);
				nv.setTextColor(getResources().getColor(R.color.navi_text_all));
				nv.setSelected(false);
			}
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Shuts the scheduler down so no auto-scroll task runs after the activity is gone;
		// executeAutoFling then schedules nothing.
		timer.shutdownNow();
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		self = this;
		super.onCreate(savedInstanceState);
		int configSize = Config.getConfigSize();
		if (configSize < 1) {
			Config.initWithoutNetwork(this);
		}
		setContentView(R.layout.information_browser_activity);
		information_top_title = (TextView) findViewById(R.id.information_top_title);
		SkinUtils.setTitle(this, information_top_title);
		// mInflater, dm and resource must be set before updateListView, which builds the menu, the
		// tabs and the list rows from them.
		mInflater = getLayoutInflater();
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		resource = this.getBaseContext().getResources();
		refresh = getIntent().getBooleanExtra("refresh", false);

		RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.information_top_banner_layout);
		LinearLayout navigationLayout = (LinearLayout) findViewById(R.id.information_navi_layout);
		ImageView appIconImageView = (ImageView) findViewById(R.id.app_icon);
		SkinUtils.setSkin(this, topLayout, "app_banner_background.png");
		SkinUtils.setSkin(this, navigationLayout,
				"information_navi_background.png");
		SkinUtils.setSkin4Src(this, appIconImageView, "app_icon.png");

		updateListView();

		// Created after updateListView; the first gallery message that needs it arrives later
		// through the handler.
		timer = Executors.newSingleThreadScheduledExecutor();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the menu, and Back closes it while it is shown; both are consumed,
		// and other keys return false.
		if (keyCode == KeyEvent.KEYCODE_MENU
				|| (mPopupWindow.isShowing() && keyCode == KeyEvent.KEYCODE_BACK)) {
			showOrHideMenuView();
			return true;
		}
		return false;
	}
}

/*
 * Shows one forum topic a page at a time in a WebView, with paging, favorite toggling, sharing and
 * a reply button. The intent supplies either a topic id, from which the URL is built, or a stored
 * url and title from favorites, from which the id is recovered. loadPage fetches the current page
 * on a worker thread, reads the page count and title from the page metadata, stores the HTML in a
 * field and signals the handler, which shows the page or an error text. Favorites are rows of type
 * 1 in user_favorites_data keyed by the topic id.
 */
package cn.com.fentara.android.browser.module.bbs;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.oauth.SinaOAuth;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.MetadataUtils;
import cn.com.fentara.android.common.utils.SkinUtils;

import com.imofan.android.basic.Mofang;

/**
 * 帖子浏览：分页阅读、收藏、分享、回复。由帖子列表（id）或收藏夹（url、title）打开
 */
public class BbsTopicBrowserActivity extends BaseActivity {
	private WebView webView;
	private TextView pageNumText;
	private TextView defaultMessage;
	private ProgressBar progressBar;
	private ImageView favoriteImage;

	private String topicId;
	private String topicUrl;
	private String topicTitle;
	/**
	 * Written by the worker and read by the handler; null means the last load failed.
	 */
	private String pageHtml;
	/**
	 * One-based; the paging buttons keep it between 1 and pageCount.
	 */
	private int pageNo = 1;
	/**
	 * Starts at 1, so next-page does nothing until the first load reports the real count.
	 */
	private int pageCount = 1;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.INVISIBLE);
			// On failure the default message replaces the WebView, and pageNumText keeps its last
			// value.
			if (pageHtml == null) {
				webView.setVisibility(View.INVISIBLE);
				defaultMessage.setVisibility(View.VISIBLE);
				return;
			}
			defaultMessage.setVisibility(View.INVISIBLE);
			webView.setVisibility(View.VISIBLE);
			// Using topicUrl as the base lets relative links and images in the page resolve
			// against the topic address.
			webView.loadDataWithBaseURL(topicUrl, pageHtml, "text/html", "utf-8", null);
			// Shown as current/total, e.g. page 2 of 5 reads "2/5".
			pageNumText.setText(pageNo + "/" + pageCount);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbs_topic_browser_activity);
		SkinUtils.setSkin(this, (FrameLayout) findViewById(R.id.bbs_topic_browser_top), "app_banner_background.png");
		webView = (WebView) findViewById(R.id.bbs_topic_browser_webview);
		pageNumText = (TextView) findViewById(R.id.bbs_topic_browser_page_num);
		defaultMessage = (TextView) findViewById(R.id.bbs_topic_browser_default_message);
		progressBar = (ProgressBar) findViewById(R.id.bbs_topic_browser_loadprogress);
		favoriteImage = (ImageView) findViewById(R.id.bbs_favorite);

		Intent intent = getIntent();
		if (intent.getCharSequenceExtra("url") != null) {
			// 从收藏夹打开
			topicUrl = intent.getCharSequenceExtra("url").toString();
			// String.valueOf gives the text "null" when no title extra is present; a page load may
			// then replace it from the metadata.
			topicTitle = String.valueOf(intent.getCharSequenceExtra("title"));
			// The id is the text after the last '/', e.g. a url ending "/topic/123" yields "123";
			// a url without '/' is taken whole.
			topicId = topicUrl.substring(topicUrl.lastIndexOf('/') + 1);
		} else {
			topicId = intent.getStringExtra("id");
			// Built as interface address + "/" + id, the same form that the favorites branch
			// splits apart.
			topicUrl = Config.getInterface("intf-bbs-topic") + "/" + topicId;
		}
		// Must follow the branches above, since the lookup is keyed by topicId.
		setFavoriteIcon();

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.bbs_topic_browser_back_image) {
					onBackPressed();
				} else if (id == R.id.bbs_topic_browser_pageup_img) {
					// pageNo changes before the load starts, and the bounds checks stop paging at
					// 1 and at pageCount.
					if (pageNo > 1) {
						pageNo--;
						loadPage();
					}
				} else if (id == R.id.bbs_topic_browser_pagedown_img) {
					if (pageNo < pageCount) {
						pageNo++;
						loadPage();
					}
				} else if (id == R.id.bbs_favorite) {
					addOrCancleFavorites();
				} else if (id == R.id.bbs_topic_share) {
					// The share text is the title in 《》 brackets, then the topic URL, then a fixed
					// string resource.
					SinaOAuth.showWeibo(null, "《" + topicTitle + "》" + topicUrl + " " + getString(R.string.fentara_topic),
							BbsTopicBrowserActivity.this);
				} else if (id == R.id.bbs_topic_browser_reply_button) {
					Intent reply = new Intent(BbsTopicBrowserActivity.this, BbsTopicNewActivity.class);
					reply.putExtra("id", topicId);
					reply.putExtra("flag", "reply");
					startActivity(reply);
				}
			}
		};
		// One listener serves all six buttons and branches on the view id.
		for (int id : new int[] { R.id.bbs_topic_browser_back_image, R.id.bbs_topic_browser_pageup_img,
				R.id.bbs_topic_browser_pagedown_img, R.id.bbs_favorite, R.id.bbs_topic_share, R.id.bbs_topic_browser_reply_button }) {
			findViewById(id).setOnClickListener(listener);
		}
		loadPage();
	}

	/**
	 * 在后台读取当前页，页面的元数据给出总页数和标题
	 */
	private void loadPage() {
		progressBar.setVisibility(View.VISIBLE);
		// Copied so the worker fetches the page that was asked for, even if pageNo changes while
		// it runs.
		final int page = pageNo;
		new Thread() {
			@Override
			public void run() {
				String html = null;
				try {
					// Page 1 uses the plain topic URL; page 3 appends "?pageNo=3".
					html = HttpUtils.invokeText(page > 1 ? topicUrl + "?pageNo=" + page : topicUrl);
					MetadataUtils.Metadata metadata = MetadataUtils.praseHtml(html);
					// Clamped so that a missing, zero or negative count still leaves one page.
					pageCount = Math.max(1, metadata.getInt("pageCount", 1));
					// Keeps the previous title when the metadata has none.
					topicTitle = metadata.getString("title", topicTitle);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Assigned outside the try: if fetching throws, html stays null and the handler
				// shows the error, but if only the metadata parse throws, the fetched page is
				// still shown.
				pageHtml = html;
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	private void setFavoriteIcon() {
		Cursor cursor = Env.dbHelper.getWritableDatabase().query("user_favorites_data", new String[] { "id" },
				"org_id=? and type=1", new String[] { topicId }, null, null, null);
		// Any matching row counts as favorited.
		favoriteImage.setImageResource(cursor.getCount() > 0 ? R.drawable.app_favorite_selected_button
				: R.drawable.app_favorite_unselected_button);
		// Closed once the count has been read, to release the query.
		cursor.close();
	}

	/**
	 * 收藏或者取消收藏帖子（收藏夹的论坛类，type 为 1）
	 */
	private void addOrCancleFavorites() {
		// topicTitle is null only when the topic was opened by id and no page load has yet
		// supplied a title.
		if (topicTitle == null) {
			Toast.makeText(this, "帖子加载中,请稍后收藏", Toast.LENGTH_SHORT).show();
			return;
		}
		SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
		// The delete doubles as the membership test: a removed row means it was a favorite, and
		// zero rows means add it, so one tap toggles the state.
		if (db.delete("user_favorites_data", "org_id=? and type=1", new String[] { topicId }) > 0) {
			Toast.makeText(this, "帖子已从收藏夹删除！", Toast.LENGTH_SHORT).show();
		} else {
			ContentValues values = new ContentValues();
			values.put("org_id", topicId);
			values.put("org_url", topicUrl);
			// org_url and url both take the topic URL, and time records the moment of saving in
			// milliseconds.
			values.put("url", topicUrl);
			values.put("title", topicTitle);
			values.put("type", 1);
			values.put("time", System.currentTimeMillis());
			db.insert("user_favorites_data", null, values);
			Toast.makeText(this, "帖子已添加到收藏夹！", Toast.LENGTH_SHORT).show();
		}
		// Re-reads the database so the icon matches the new state.
		setFavoriteIcon();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Mofang.onResume(this, "论坛-帖子浏览");
	}
}

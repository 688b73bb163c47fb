/*
 * Shows one page of a forum's topics, loaded on a background thread and handed to the UI thread
 * through a Handler. Each load is a HandleJsonTread numbered from the shared counter loads. The
 * handler ignores any message whose arg1 is not the latest number, and the thread drops its own
 * result when pageNo changed during the request. The fields pageNo, pageSize, pageCount, filter,
 * isHotTopic and forumName are shared: loaders read the request state and write back page data
 * from paged responses. The click listener drives paging, the "pick" filter toggle, the favorite
 * toggle kept in bbs_favorite_data, and the new-topic and search screens.
 */
package cn.com.fentara.android.browser.module.bbs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.Topic;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.SkinUtils;

import com.imofan.android.basic.Mofang;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BbsTopicListActivity extends BaseActivity {

	private LayoutInflater mInflater;
	private ListView topicListView;
	private ListViewAdapter adapter = new ListViewAdapter();
	private List<Topic> topics;
	private SimpleDateFormat date = new SimpleDateFormat("yy-MM-dd HH:mm");
	private String forumName;
	/**
	 * Stays -1 unless onCreate finds extras and parses the "id" string into it.
	 */
	private long forumId = -1;
	/**
	 * Sent with each paged request, then overwritten by the pageSize of each paged response, so
	 * later requests use the server's value.
	 */
	private int pageSize = 20;
	private int pageNo = 1;
	private int total = 0;
	/**
	 * Zero until the first paged response arrives, and never set by hot-topic responses, so paging
	 * stays stuck at the current page in that mode.
	 */
	private int pageCount = 0;
	private ImageView jinghua, pevious, next, favorite, function;
	private TextView pageNumber, tpicListTitle;
	private Button sendTopic;
	private ImageView defaultImage;
	private ProgressBar progressBar;
	private FrameLayout bbsTopicBanner;
	/**
	 * Null for the plain list and "pick" while the filtered view is active; a non-null value makes
	 * the loader use the filtered request.
	 */
	private String filter = null;
	/**
	 * Set in onCreate from a non-empty topicContent extra; it selects the unpaged request and the
	 * "topics" JSON shape in the loader.
	 */
	private boolean isHotTopic = false;
	private LinearLayout bottomLayout = null;
	private ImageButton backButton;
	private SharePreferencesForUltrabook spfu;
	private String forumLogoUrl;
	// Number of the latest load; a loader's message is shown only while it is the latest.
	private volatile int loads = 0;

	private SQLiteDatabase bbsMainFavoriteDb = null;
	private Cursor bbsMainFavoriteCursor = null;

	/**
	 * Returns true when any row of bbs_favorite_data has this forumId, which is concatenated as a
	 * quoted literal into the query; only the cursor is closed, and the database is kept in the
	 * field.
	 */
	private boolean getForumFavoriteState() {
		try {

			boolean result = false;
			bbsMainFavoriteDb = Env.dbHelper.getWritableDatabase();
			bbsMainFavoriteCursor = bbsMainFavoriteDb
					.rawQuery("select * from bbs_favorite_data where forum_id='"
							+ forumId + "'", null);
			if (bbsMainFavoriteCursor.getCount() > 0) {
				result = true;
			} else {
				result = false;
			}
			return result;
		} finally {
			if (bbsMainFavoriteCursor != null) {
				bbsMainFavoriteCursor.close();
			}
		}
	}

	/**
	 * Drops the entry keyed by forumLogoUrl; called by addNewFavorite after it deletes the
	 * favorite row.
	 */
	private void removeUltraboolLogo() {
		spfu = SharePreferencesForUltrabook.getInstance(this
				.getApplicationContext());
		spfu.remove(forumLogoUrl);
	}

	/**
	 * Stores Env.isUltrabook under the forumLogoUrl key; called by addNewFavorite after it inserts
	 * the row.
	 */
	private void sendUltraboolLogo() {
		spfu = SharePreferencesForUltrabook.getInstance(this
				.getApplicationContext());
		spfu.put(forumLogoUrl, Env.isUltrabook);
	}
	
	private void setFavoriteIcon(){
		if (getForumFavoriteState()) {
			favorite.setImageResource(R.drawable.app_favorite_selected_button);
		} else {
			favorite.setImageResource(R.drawable.app_favorite_unselected_button);
		}
	}

	/**
	 * Toggles the favorite: an existing row is deleted through BbsDataService and its preference
	 * removed; otherwise a row with forum_order 0 is inserted. String.valueOf stores a null name
	 * or logo as the text "null". Any exception is printed, and the icon stays as it was if the
	 * exception comes before setImageResource.
	 */
	public void addNewFavorite(long forum_id, String forum_name,
			String forum_logo_url) {

		bbsMainFavoriteDb = Env.dbHelper.getWritableDatabase();
		try {
			bbsMainFavoriteCursor = bbsMainFavoriteDb
					.rawQuery(
							"select * from bbs_favorite_data where forum_id='"
									+ forum_id + "'", null);
			if (bbsMainFavoriteCursor.getCount() > 0) {
				BbsDataService.delFavoriteForum(forum_id, forum_logo_url);
				removeUltraboolLogo();
				favorite
						.setImageResource(R.drawable.app_favorite_unselected_button);
				Toast.makeText(BbsTopicListActivity.this, "已经为您取消收藏!",
						Toast.LENGTH_SHORT).show();
			} else {
				bbsMainFavoriteDb
						.execSQL("insert into bbs_favorite_data(forum_id,forum_name,forum_logo,forum_order) values(?,?,?,0)",
								new Object[] { forum_id,
										String.valueOf(forum_name),
										String.valueOf(forum_logo_url) });
				favorite
						.setImageResource(R.drawable.app_favorite_selected_button);
				sendUltraboolLogo();
				Toast.makeText(BbsTopicListActivity.this, "已经为您加入收藏!",
						Toast.LENGTH_SHORT).show();

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bbsMainFavoriteCursor != null) {
				bbsMainFavoriteCursor.close();
			}
		}

	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.bbs_topic_look_jinghua) {

				// First press: page 1 of the "pick" list is requested on the UI thread, only to
				// check whether it has topics. Filtered mode and a reload from page 1 start only
				// when topicList is non-empty; otherwise filter is reset to null.
				if (isJingHua == false) {
					filter = "pick";
					String json = BbsApiService.getInstance(
							BbsTopicListActivity.this).getTopicFromSpecialForum(
							forumId, filter, pageSize, 1);

					if (json == null) {
						filter = null;
						Toast.makeText(
								BbsTopicListActivity.this,
								getString(R.string.hit_network_failure),
								Toast.LENGTH_SHORT).show();

					} else {
						try {
							JSONObject jsonObjects = new JSONObject(json);
							JSONArray jsonArray = jsonObjects

							.getJSONArray("topicList");
							if (jsonArray.length() == 0) {
								filter = null;
								progressBar.setVisibility(View.INVISIBLE);
								Toast.makeText(getApplicationContext(),
										"此板块没有精华帖", Toast.LENGTH_SHORT).show();
								
							} else {

								 defaultImage.setVisibility(View.VISIBLE);
								 progressBar.setVisibility(View.VISIBLE);
								pageNo = 1;
								isJingHua = true;
								jinghua.setImageResource(R.drawable.bbs_topic_look_quan);
								 new HandleJsonTread().start();

							}

						} catch (JSONException e) {
							filter = null;
							Toast.makeText(BbsTopicListActivity.this,
									getString(R.string.hit_network_failure),
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}

					}

				} else {
					// Second press leaves filtered mode and reloads at the current pageNo, which
					// is not reset here.
					filter = null;
					isHotTopic = false;
					isJingHua = false;
					jinghua.setImageResource(R.drawable.bbs_topic_look_jinghua);
					new HandleJsonTread().start();

				}

			} else if (id == R.id.bbs_topic_page_pevious) {
				// From page 1, pageNo becomes 0, is restored to 1, and nothing loads; from page 3
				// it becomes 2, the label shows it at once, and a loader starts.
				pageNo--;

				if (pageNo <= 1) {

				}

				if (pageNo < 1) {
					defaultImage.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.INVISIBLE);

					pageNo = 1;
				} else {
					defaultImage.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					pageNumber.setText(pageNo + "/" + pageCount);
					new HandleJsonTread().start();
				}
			} else if (id == R.id.bbs_topic_page_next) {
				// Increment first, then step back when past the last page; pressed before the first
				// paged response arrives (pageCount still 0), pageNo stays on the page being loaded.
				pageNo++;
				// With pageCount 5 and pageNo 5, pageNo becomes 6, fails the check, and returns to
				// 5 with no load.
				if (pageNo > pageCount) {
					defaultImage.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.INVISIBLE);

					pageNo--;
				} else if (pageNo <= pageCount) {
					pageNumber.setText(pageNo + "/" + pageCount);
					defaultImage.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					new HandleJsonTread().start();
				}
			} else if (id == R.id.bbs_favorite) {
				// The toggle is refused while the progress bar is visible, that is, while a
				// started load has not yet delivered a message that hides it.
				if (progressBar.getVisibility() == View.VISIBLE) {

					Toast.makeText(BbsTopicListActivity.this, "帖子列表加载中,请稍后收藏",
							Toast.LENGTH_SHORT).show();
				} else {
					addNewFavorite(forumId, forumName, forumLogoUrl);
				}
			} else if (id == R.id.bbs_topic_send_topic) {
				Intent intent = new Intent(BbsTopicListActivity.this,
						BbsTopicNewActivity.class);
				// The forum id is sent here as a String, but as a long to the search screen below,
				// so each receiver must read the matching type.
				intent.putExtra("id", String.valueOf(forumId));
				intent.putExtra("flag", "newTopic");
				startActivity(intent);
			} else if (id == R.id.bbs_topic_page_function) {
				Intent intent = new Intent(BbsTopicListActivity.this,
						BbsSearchTopicActivity.class);
				intent.putExtra("id", forumId);
				startActivity(intent);
			}

		}

	};

	boolean alreadyStore = false;

	Handler myMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Stale loads are dropped here: if load 3 replies after load 4 has started, arg1 is 3
			// but loads is 4.
			if (msg.arg1 != loads) {
				return;
			}
			// 0 carries the finished page in obj, 1 reports a failed request or bad JSON, and 2
			// reports an empty topic array.
			switch (msg.what) {
			case 0: {

				if (forumName != null || !"".equals(forumName)) {
					tpicListTitle.setText(forumName);
				}
				pageNumber.setText("" + pageNo + "/" + pageCount);

				// The only place topics is replaced, on the UI thread, with adapter.count set from
				// the same list before the refresh so getCount and getView agree.
				topics = (List<Topic>) msg.obj;
				adapter.count = topics.size();
				adapter.notifyDataSetChanged();
				topicListView.setSelection(0);
				
				defaultImage.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				break;
			}
			case 1: {

				progressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(BbsTopicListActivity.this,
						getString(R.string.hit_network_failure),
						Toast.LENGTH_SHORT).show();
				// Returns before super.handleMessage, and leaves defaultImage as it was.
				return;
			}
			case 2: {
				progressBar.setVisibility(View.INVISIBLE);

				Toast.makeText(BbsTopicListActivity.this, "没有相关数据!",
						Toast.LENGTH_SHORT).show();
				break;
			}
			}
			super.handleMessage(msg);
		}
	};

	class ViewHolder {
		ImageView image;
		TextView topicTitle;
		TextView nickname;
		TextView moods;
		TextView replyCount;
	}

	/**
	 * Items are positions, not topics; both getView and the item click read the activity's topics
	 * list directly.
	 */
	private class ListViewAdapter extends BaseAdapter {

		public ListViewAdapter() {
		}

		/**
		 * Set with topics on the UI thread when message 0 arrives, just before notifyDataSetChanged.
		 */
		int count = 0;

		@Override
		public int getCount() {
			return count;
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
			ViewHolder holder;
			// Rows are inflated once and reused, with their views cached in the ViewHolder tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.bbs_topic_list_item,
						null);
				holder.topicTitle = (TextView) convertView
						.findViewById(R.id.bbs_topic_title);
				holder.nickname = (TextView) convertView
						.findViewById(R.id.bbs_topic_nickname);
				holder.moods = (TextView) convertView
						.findViewById(R.id.bbs_topic_view);
				holder.replyCount = (TextView) convertView
						.findViewById(R.id.bbs_topic_replyCount);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The bounds check keeps a recycled row from reading past the current list.
			if (position < topics.size()&&topics.size()>0) {
				Topic topic = topics.get(position);
				// A flag of 精 or 图 puts an inline icon before the title, using an img tag whose
				// src is the drawable resource id in decimal, which imageGetter resolves. Any
				// other flag clears the text, and then the title is appended.
				String flag = topic.getFlag();
				if (flag.equals("精")) {
					holder.topicTitle
							.setText(Html.fromHtml(
									"<img  src='" + R.drawable.bbs_icon5
											+ "'/>", imageGetter, null));

					holder.topicTitle.append(" ");

				} else if (flag.equals("图")) {

					holder.topicTitle
							.setText(Html.fromHtml(
									"<img src='" + R.drawable.bbs_icon6
											+ "' />", imageGetter, null));

					holder.topicTitle.append(" ");
				} else

				{
					holder.topicTitle.setText("");
				}

				holder.topicTitle.append(topic.getTitle());
				holder.nickname.setText(topic.getNickname());
				holder.moods.setText(String.valueOf(topic.getView()));
				holder.replyCount.setText(String.valueOf(topic.getReplyCount()));
			}

			return convertView;
		}

	}
	// Resolves the img src in the title HTML as a drawable resource id
	private Html.ImageGetter imageGetter = new Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			// Parses back the resource id that getView wrote into src. The bounds give the
			// drawable its intrinsic size, since Html draws an image span using the bounds the
			// drawable carries.
			int id = Integer.parseInt(source);
			Drawable d = getResources().getDrawable(id);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		}
	};

	private class HandleJsonTread extends Thread {
		// Numbered on the UI thread that starts the load.
		private int loadNo = ++loads;

		public void run() {
			// The page is built in a list of this run and handed to the UI thread with message 0.
			List<Topic> topics = new ArrayList<Topic>();
			Message message = myMessageHandler.obtainMessage();
			message.arg1 = loadNo;
			BbsApiService apiService = BbsApiService
					.getInstance(BbsTopicListActivity.this);

			// Captured before the network call, so a page change made while it runs is caught by
			// the check below.
			int requestedPageNo = pageNo;
			String json = null;

			try {
				// The request depends on the mode: filtered and paged, unpaged hot topics, or
				// plain paged.
				if (filter != null) {
					json = apiService.getTopicFromSpecialForum(
							forumId, filter, pageSize, pageNo);
				} else {

					if (isHotTopic) {
						json = apiService
								.getTopicFromSpecialForum(forumId);
					} else {
						json = apiService.getTopicFromSpecialForum(
								forumId, pageSize, pageNo);
					}

				}

				if (json == null) {
					message.what = 1;
					myMessageHandler.sendMessage(message);
					return;
				}
			} catch (Exception e1) {
				message.what = 1;
				myMessageHandler.sendMessage(message);
				e1.printStackTrace();
			}

		
			// Results are dropped if the page changed or a newer load started while loading
			if (requestedPageNo == pageNo && loadNo == loads) {
				if (json != null) {
					try {
						// Hot-topic items use other keys: userName serves as both name and
						// nickname, and type, rateReply, forumUrl and viewCount are read. No
						// createAt is read, and no paging fields are updated.
						if (isHotTopic) {
							JSONObject jsonObject = new JSONObject(json);
							JSONArray jsonArray = jsonObject
									.getJSONArray("topics");
							// An empty array sends message 2, and the loop then sends nothing.
							if (jsonArray.length() == 0) {
								message.what = 2;
								myMessageHandler.sendMessage(message);
							}
							for (int i = 0; i < jsonArray.length(); i++) {
								Topic topic = new Topic();
								JSONObject jsonObject2 = (JSONObject) jsonArray
										.opt(i);
								topic.setName(jsonObject2.getString("userName"));
								topic.setNickname(jsonObject2
										.getString("userName"));
								topic.setUserId(jsonObject2.getLong("userId"));

								topic.setFlag(jsonObject2.optString("type"));

								topic.setReplyCount(jsonObject2
										.optLong("rateReply"));

								topic.setTitle(jsonObject2.getString("title"));
								topic.setTopicId(jsonObject2.getLong("topicId"));
								topic.setUri(jsonObject2.getString("forumUrl"));
								topic.setView(jsonObject2.getLong("viewCount"));

								topics.add(topic);

								// Message 0 carries the list only after the last item is added,
								// so the UI thread sees the whole page at once.
								if (i == jsonArray.length() - 1) {
									message.obj = topics;
									message.what = 0;
									myMessageHandler.sendMessage(message);
								}
							}

						} else {

							JSONObject jsonObject = new JSONObject(json);
							JSONObject forumJsonObject = jsonObject
									.optJSONObject("forum");
							// forumName is taken from the response, so the title and a later
							// favorite insert use the server's name.
							forumName = forumJsonObject.optString("name");

							pageSize = jsonObject.getInt("pageSize");
							total = jsonObject.getInt("total");
							// Ceiling division: total 45 with pageSize 20 gives (45 + 19) / 20 = 3
							// pages, and total 0 gives 0.
							pageCount = (total + pageSize - 1) / pageSize;
							JSONArray jsonArray = jsonObject
									.getJSONArray("topicList");

							if (jsonArray.length() == 0) {
								message.what = 2;
								myMessageHandler.sendMessage(message);
							}

							for (int i = 0; i < jsonArray.length(); i++) {

								Topic topic = new Topic();
								JSONObject jsonObject2 = (JSONObject) jsonArray
										.opt(i);
								// author and the getString and getLong keys are required; one
								// missing key throws JSONException, and the whole page is reported
								// as message 1.
								JSONObject authJsonObject = jsonObject2
										.getJSONObject("author");
								topic.setName(authJsonObject.getString("name"));
								topic.setNickname(authJsonObject
										.getString("nickname"));
								topic.setUserId(authJsonObject.getLong("userId"));
								topic.setCreateAt(jsonObject2
										.getLong("createAt"));
								topic.setFlag(jsonObject2.optString("flag"));
								topic.setReplyCount(jsonObject2
										.optLong("replyCount"));
								topic.setTitle(jsonObject2.getString("title"));
								topic.setTopicId(jsonObject2.getLong("topicId"));
								topic.setUri(jsonObject2.getString("uri"));
								topic.setView(jsonObject2.getLong("view"));

								topics.add(topic);

								if (i == jsonArray.length() - 1) {
									message.obj = topics;
									message.what = 0;
									myMessageHandler.sendMessage(message);
								}

							}

						}
					} catch (JSONException e) {
						message.what = 1;
						myMessageHandler.sendMessage(message);
						e.printStackTrace();
					}
				}	

			}
		}
	

	}
	/**
	 * True while the "pick" filter view is shown; only the filter button changes it.
	 */
	private boolean isJingHua = false;

@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbs_topic_list_activity);
		
		SkinUtils.setSkin(this, (FrameLayout)findViewById(R.id.bbs_topic_banner_image), "app_banner_background.png");
		topicListView = (ListView) findViewById(R.id.bbs_topic_list);
		jinghua = (ImageView) findViewById(R.id.bbs_topic_look_jinghua);
		pevious = (ImageView) findViewById(R.id.bbs_topic_page_pevious);
		next = (ImageView) findViewById(R.id.bbs_topic_page_next);
		favorite = (ImageView) findViewById(R.id.bbs_favorite);
		function = (ImageView) findViewById(R.id.bbs_topic_page_function);
		pageNumber = (TextView) findViewById(R.id.bbs_topic_list_pagenumber);
		sendTopic = (Button) findViewById(R.id.bbs_topic_send_topic);
		defaultImage = (ImageView) findViewById(R.id.bbs_topic_default_image);
		progressBar = (ProgressBar) findViewById(R.id.bbs_topic_list_loadprogress);
		tpicListTitle = (TextView) findViewById(R.id.bbs_topic_list_title);
		bbsTopicBanner = (FrameLayout) findViewById(R.id.bbs_topic_banner_image);
		bottomLayout = (LinearLayout) findViewById(R.id.bbs_topic_browser_bottom);

		Bundle bundle = this.getIntent().getExtras();

		if (bundle != null) {
			// The "id" extra is parsed as a long, and a non-empty topicContent extra switches to
			// hot-topic mode and hides the banner and bottom bar.
			forumId = Long.parseLong(bundle.getString("id"));
			forumLogoUrl = bundle.getString("forumLogoUrl");
							
			
			if (bundle.getString("topicContent") != null
					&& !"".equals(bundle.getString("topicContent"))) {
				bbsTopicBanner.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.GONE);
				isHotTopic = true;
			
			}

		}
		// Assigned before the adapter is attached and the first load starts, because getView
		// inflates rows with it.
		mInflater = getLayoutInflater();
		
        defaultImage.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		
		topicListView.setAdapter(adapter);
		// The first load is numbered 1; its reply fills the list and hides the default image and
		// progress bar.
		new HandleJsonTread().start();

		sendTopic.setOnClickListener(listener);
		jinghua.setOnClickListener(listener);
		pevious.setOnClickListener(listener);
		next.setOnClickListener(listener);
		function.setOnClickListener(listener);
		favorite.setOnClickListener(listener);
		topicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The index is checked against the current list.
				if (topics.size() > 0 && position < topics.size()) {

					Intent intent = new Intent(BbsTopicListActivity.this,
							BbsTopicBrowserActivity.class);
					intent.putExtra("id", Long.toString(topics.get(position)
							.getTopicId()));
					startActivity(intent);
				}
			}
		});
		// Runs after forumId is set above, so the icon reflects this forum's favorite row.
		setFavoriteIcon();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Forwards the pause to Mofang.
		Mofang.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forwards the resume to Mofang, with a fixed page label.
		Mofang.onResume(this, "论坛-(热门)帖子列表");
	}
}

/*
 * Runs the article category search screen: the search button lower-cases and trims the keyword,
 * URL-encodes it, and sends it to the article-search interface. A background thread parses the
 * category counts from the reply and posts one message to myMessageHandler. The handler runs on
 * the UI thread and shows the list, an error text, or a no-results text. The url field holds the
 * latest request and each message carries the URL it answers, so replies to older searches are
 * dropped. Tapping a row opens InformationSearchResultActivity with the keyword and the category
 * name.
 */
package cn.com.fentara.android.browser.module.information;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.SearchCategory;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.utils.HttpUtils;

import com.imofan.android.basic.Mofang;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资讯搜索
 * 
 */
public class InformationCategorySearchResultActivity extends BaseActivity {

	private EditText keyWord;
	private TextView searchContentIsNull;
	private ListViewAdapter adapter;
	private ListView listView;
	private ImageButton backButton;
	private ImageButton searchButton;
	private ProgressBar progressBar;
	/**
	 * Null means nothing to show, and the adapter then reports 0 rows. The list is only ever
	 * replaced whole, on the UI thread, never changed in place.
	 */
	private volatile List<SearchCategory> searchCategorys;
	/**
	 * URL of the most recent search; the handler compares each reply against it to drop stale
	 * answers.
	 */
	private String url;

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.information_search_back:
				onBackPressed();
				break;
			// The list is hidden and the spinner shown before the request starts, so the old
			// results stay hidden until the new reply arrives. Re-setting the adapter attaches it
			// on the first search.
			case R.id.information_search_button:
				listView.setVisibility(View.GONE);
				listView.setAdapter(adapter);
				progressBar.setVisibility(View.VISIBLE);
				searchContentIsNull.setVisibility(View.GONE);
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(), 0);
				String keyWordStr = keyWord.getText().toString().trim()
						.toLowerCase();
				// An empty keyword sends no request; it clears the old results and shows a prompt
				// instead.
				if (keyWordStr == null || "".equals(keyWordStr)) {
					progressBar.setVisibility(View.GONE);
					Toast.makeText(getApplicationContext(), "请输入搜索内容!",
							Toast.LENGTH_SHORT).show();
					searchCategorys = null;
					adapter.notifyDataSetChanged();
				} else {
					String countentStrEncode = null;
					try {
						countentStrEncode = URLEncoder.encode(keyWordStr,
								"UTF-8");
						// url is assigned before the thread starts, so the reply, which carries
						// this same string, passes the handler's staleness check.
						url = Config.getInterface("intf-mrobot-article-search") + "?q=" + countentStrEncode;
						handJson(url);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	};

	Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Code 0 shows the results, 1 shows the network or parse error text, and 2 shows the
			// no-results text. Case 1 returns before calling super. An older search's answer is dropped.
			if (!url.equals(msg.getData().getString("url"))) {
				return;
			}
			switch (msg.what) {
			case 0:
				// msg.obj is set only together with code 0, so the unchecked cast applies only to
				// the category list built by handJson.
				searchCategorys = (List<SearchCategory>) msg.obj;
				showIsullOrNetWorkException("GONE");
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				// Scrolls back to the top so a new result set is not shown at the previous scroll
				// position.
				listView.setSelection(0);
				adapter.notifyDataSetChanged();
				break;
			case 1:
				listView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				showIsullOrNetWorkException("对不起，您的网络不太顺畅，请稍候再试!");
				return;
			case 2:
				listView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				showIsullOrNetWorkException("对不起,没有您要找的内容!");
				break;
			}
			super.handleMessage(msg);
		}
	};

	// 获得Json字符串
	private void handJson(final String url) {
		// One Message is obtained per search and carries the request URL in its data. In each
		// outcome shown it is sent once: code 2 for an empty reply or no categories, code 1 for a
		// network, JSON or number failure, and code 0 with the parsed list.
		new Thread() {
			@Override
			public void run() {
				List<SearchCategory> searchCategory = new ArrayList<SearchCategory>();
				JSONArray clusterChannelsArray = null;
				JSONObject jsonObject = null;
				JSONObject statisticJsonObject = null;
				SearchCategory searchCategoryitem = null;
				Message msg = myMessageHandler.obtainMessage();
				msg.getData().putString("url", url);
				String result = null;
				try {
					result = HttpUtils.invokeText(url);
					// A null or empty body ends as code 2, and the parse below is skipped because
					// the same test guards it.
					if ("".equals(result) || null == result) {
						msg.what = 2;
						myMessageHandler.sendMessage(msg);
					}
				} catch (IOException e1) {
					msg.what = 1;
					myMessageHandler.sendMessage(msg);
					e1.printStackTrace();
				}
				if ("".equals(result) == false && null != result) {
					try {
						jsonObject = new JSONObject(result);
						statisticJsonObject = jsonObject
								.optJSONObject("statistic");
						// A reply without the statistic object has no categories either.
						clusterChannelsArray = statisticJsonObject == null ? null : statisticJsonObject
								.optJSONArray("cluster_channel");
						if (clusterChannelsArray == null
								|| clusterChannelsArray.length() == 0) {
							msg.what = 2;
							myMessageHandler.sendMessage(msg);
						} else {
							for (int i = 0; i < clusterChannelsArray.length(); i++) {
								searchCategoryitem = new SearchCategory();
								String entry = clusterChannelsArray.get(i)
										.toString();
								// Each entry has the form name_count, so "news_12" gives category
								// "news" and count 12. It is cut at the last underscore, so a name
								// may hold one too; an entry without a count counts 0.
								String[] parts = entry.split("_(?=[^_]*$)");
								if (parts.length > 0) {
									searchCategoryitem.setCategoryName(parts[0]);
									searchCategoryitem.setCount(parts.length > 1 ? Integer
											.valueOf(parts[1]) : 0);
								}
								searchCategory.add(searchCategoryitem);
								// The list is handed to the UI thread with message 0 only after
								// every entry is parsed, so it never sees a partial list.
								if (i == clusterChannelsArray.length() - 1) {
									msg.obj = searchCategory;
									msg.what = 0;
									myMessageHandler.sendMessage(msg);
								}
							}
						}
					} catch (JSONException | NumberFormatException e) {
						msg.what = 1;
						myMessageHandler.sendMessage(msg);
						e.printStackTrace();
					}
				}
			};
		}.start();
	}

	// 通过搜索是否有内容
	private void showIsullOrNetWorkException(String message) {
		// "GONE" is a marker meaning hide the text view; any other string is shown as the message.
		if ("GONE".equals(message)) {
			searchContentIsNull.setVisibility(View.GONE);
		} else {
			searchContentIsNull.setText(message);
			searchContentIsNull.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_searchcategory_list_activity);
		backButton = (ImageButton) findViewById(R.id.information_search_back);
		listView = (ListView) findViewById(R.id.information_search_listview);
		keyWord = (EditText) findViewById(R.id.information_search_keyword_field);
		searchButton = (ImageButton) findViewById(R.id.information_search_button);
		searchContentIsNull = (TextView) findViewById(R.id.information_searchresult_isnulltext);
		progressBar = (ProgressBar) findViewById(R.id.information_searchresult_loadprogress);
		searchContentIsNull.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		adapter = new ListViewAdapter();
		keyWord.setFocusable(true);
		keyWord.setFocusableInTouchMode(true);
		// After 500 ms the soft keyboard is toggled so it opens for the keyword field once the
		// window is ready. The call runs on the Timer's own thread.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 500);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The keyword is read again from the field, not from the last search, so text
				// edited without pressing search is what the next screen receives. The size check
				// ignores taps beyond the current list.
				if (position < searchCategorys.size()) {
					String categoryNameStr = searchCategorys.get(position)
							.getCategoryName();
					Intent intent = new Intent(
							InformationCategorySearchResultActivity.this,
							InformationSearchResultActivity.class);
					intent.putExtra("keyWord", keyWord.getText().toString()
							.trim().toLowerCase());
					intent.putExtra("categoryName", categoryNameStr);
					startActivity(intent);
				}
			}
		});
		backButton.setOnClickListener(listener);
		searchButton.setOnClickListener(listener);
	}

	class ViewHolder {
		TextView searchCategory;
		TextView searchCount;
	}

	/**
	 * Rows are read straight from searchCategorys, so notifyDataSetChanged must follow every
	 * replacement of that list. getItem returns the position, not the category.
	 */
	private class ListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return searchCategorys == null ? 0 : searchCategorys.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when no recycled view is given; recycled views reuse the
			// holder stored in their tag, which avoids repeated findViewById lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(
						InformationCategorySearchResultActivity.this
								.getApplicationContext()).inflate(
						R.layout.information_searchcategory_list_item, null);
				holder.searchCategory = (TextView) convertView
						.findViewById(R.id.information_search_content_listitem);
				holder.searchCount = (TextView) convertView
						.findViewById(R.id.information_search_content_count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Guards a recycled row against reading past a list that has shrunk; an out-of-range
			// row keeps its old text.
			if (position < searchCategorys.size() && searchCategorys.size() > 0) {
				holder.searchCategory.setText(searchCategorys.get(position)
						.getCategoryName());
				holder.searchCount.setText(String.valueOf(searchCategorys.get(
						position).getCount()));
			}
			return convertView;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Mofang.onPause (this);
	}

	/**
	 * Mofang.onResume is given this page's label, and it is paired with the Mofang.onPause call in
	 * onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Mofang.onResume (this, "资讯-文章搜索");
	}
}

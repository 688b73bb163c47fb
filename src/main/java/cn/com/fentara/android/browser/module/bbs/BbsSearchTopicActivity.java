/*
 * Lets the user search topics in one forum and open a result. A search starts a worker thread that
 * calls BbsApiService, parses the topicList array into Topic objects and posts the list, or null
 * on failure, to the handler on the UI thread. The handler swaps the adapter's backing list and
 * refreshes it. Tapping a row opens BbsTopicBrowserActivity with that topic's id, and the forum id
 * comes from the launching intent.
 */
package cn.com.fentara.android.browser.module.bbs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.Topic;
import cn.com.fentara.android.browser.module.BaseActivity;

import com.imofan.android.basic.Mofang;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 版块内搜索帖子
 */
public class BbsSearchTopicActivity extends BaseActivity {
	private long forumId;
	private EditText keywordField;
	private ProgressBar progressBar;
	/**
	 * Replaced wholesale by each successful search rather than appended to; the adapter reads this
	 * field on every call, so it always shows the latest list.
	 */
	private List<Topic> topics = new ArrayList<Topic>();
	private TopicAdapter adapter = new TopicAdapter();

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views that the worker
	 * thread must not.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.INVISIBLE);
			// A null obj means fetching or parsing failed; the earlier results stay on screen.
			if (msg.obj == null) {
				Toast.makeText(BbsSearchTopicActivity.this, getString(R.string.hit_network_failure), Toast.LENGTH_SHORT).show();
				return;
			}
			@SuppressWarnings("unchecked")
			List<Topic> result = (List<Topic>) msg.obj;
			topics = result;
			adapter.notifyDataSetChanged();
			// An empty list is a successful search with no hits: the list clears and a no-data
			// toast appears.
			if (topics.isEmpty()) {
				Toast.makeText(BbsSearchTopicActivity.this, "没有相关数据!", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbs_search_topic_activity);
		// Defaults to -1 when the intent carries no id, and that value is sent as forumId
		// unchanged.
		forumId = getIntent().getLongExtra("id", -1);
		keywordField = (EditText) findViewById(R.id.bbs_search_keyword_field);
		progressBar = (ProgressBar) findViewById(R.id.bbs_topic_list_loadprogress);
		ListView listView = (ListView) findViewById(R.id.bbs_category_search_result_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(BbsSearchTopicActivity.this, BbsTopicBrowserActivity.class);
				// Sent as a string because BbsTopicBrowserActivity reads the id with
				// getStringExtra.
				intent.putExtra("id", Long.toString(topics.get(position).getTopicId()));
				startActivity(intent);
			}
		});
		findViewById(R.id.bbs_forum_search_remove_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keywordField.setText("");
			}
		});
		findViewById(R.id.bbs_search_search_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed so that a keyword made only of spaces counts as empty.
				search(keywordField.getText().toString().trim());
			}
		});
	}

	private void search(final String keyword) {
		if ("".equals(keyword)) {
			Toast.makeText(this, "请输入搜索关键字!", Toast.LENGTH_SHORT).show();
			return;
		}
		progressBar.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				// Obtained before the request so a message is sent on every path; its obj stays
				// null unless parsing finishes, and the handler hides the progress bar either way.
				Message message = handler.obtainMessage();
				// Requests only the first page of 20 results.
				String json = BbsApiService.getInstance(BbsSearchTopicActivity.this).searchTopic(forumId, keyword, 20, 1);
				try {
					JSONArray array = new JSONObject(json).getJSONArray("topicList");
					List<Topic> result = new ArrayList<Topic>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						Topic topic = new Topic();
						topic.setTitle(item.getString("title"));
						topic.setTopicId(item.getLong("topicId"));
						// author is a nested object, so a result missing it or its nickname throws
						// and fails the whole search, while view and replyCount use optLong and
						// default to 0.
						topic.setNickname(item.getJSONObject("author").getString("nickname"));
						topic.setView(item.optLong("view"));
						topic.setReplyCount(item.optLong("replyCount"));
						result.add(topic);
					}
					// Set only after every item has parsed, so a partial list is never delivered.
					message.obj = result;
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(message);
			}
		}.start();
	}

	private class TopicAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return topics.size();
		}

		@Override
		public Object getItem(int position) {
			return topics.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Position doubles as the id, since the list has no stable ids of its own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Android may pass a recycled row; every field is overwritten below, so no text from
			// the old topic remains.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.bbs_topic_list_item, null);
			}
			Topic topic = topics.get(position);
			((TextView) convertView.findViewById(R.id.bbs_topic_title)).setText(topic.getTitle());
			((TextView) convertView.findViewById(R.id.bbs_topic_nickname)).setText(topic.getNickname());
			((TextView) convertView.findViewById(R.id.bbs_topic_view)).setText(String.valueOf(topic.getView()));
			((TextView) convertView.findViewById(R.id.bbs_topic_replyCount)).setText(String.valueOf(topic.getReplyCount()));
			return convertView;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the call in onResume, which passes this screen's label.
		Mofang.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Mofang.onResume(this, "论坛-搜索帖子");
	}
}

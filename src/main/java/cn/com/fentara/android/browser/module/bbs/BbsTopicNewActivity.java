/*
 * Composes and sends either a new topic in a forum or a reply to a topic, chosen by the intent's
 * flag. send checks login and input, then posts on a worker thread through BbsApiService. The
 * handler reads the status in the JSON reply to finish or to show an error. onResume refreshes the
 * login area each time the screen returns, such as after the login screen closes.
 */
package cn.com.fentara.android.browser.module.bbs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.activity.CommonLoginActivity;
import cn.com.fentara.android.common.service.PassportService;
import cn.com.fentara.android.common.utils.SkinUtils;

import com.imofan.android.basic.Mofang;

import org.json.JSONObject;

/**
 * 发表新帖（flag 为 newTopic，id 为版块）或回复帖子（id 为帖子），需要登录
 */
public class BbsTopicNewActivity extends BaseActivity {
	/**
	 * A forum id when posting a new topic and a topic id when replying; it is sent under the
	 * matching parameter name.
	 */
	private String id;
	private boolean newTopic;
	private EditText titleEdit;
	private EditText contentEdit;
	private ProgressBar progressBar;
	private View loginLayout;
	private TextView usernameText;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.INVISIBLE);
			String result = (String) msg.obj;
			try {
				JSONObject json = new JSONObject(result);
				// Status 0 means success and closes the screen; any other status shows the
				// server's msg, or a default text when msg is absent.
				if (json.getInt("status") == 0) {
					Toast.makeText(BbsTopicNewActivity.this, newTopic ? "发帖成功!" : "回复成功!", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(BbsTopicNewActivity.this, json.optString("msg", "发送失败，请重新发送."), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				// A null or non-JSON reply, as from a failed post, ends up here and shows the
				// network failure text.
				Toast.makeText(BbsTopicNewActivity.this, getString(R.string.hit_network_failure), Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbs_topic_new_activity);
		SkinUtils.setSkin(this, (FrameLayout) findViewById(R.id.bbs_topic_new_top), "app_banner_background.png");
		id = getIntent().getStringExtra("id");
		// Needs an exact match, so a missing flag and "reply" both select reply mode.
		newTopic = "newTopic".equals(getIntent().getStringExtra("flag"));
		titleEdit = (EditText) findViewById(R.id.bbs_topic_new_title);
		contentEdit = (EditText) findViewById(R.id.bbs_topic_new_content_edittext);
		progressBar = (ProgressBar) findViewById(R.id.bbs_topic_new_loadprogress);
		loginLayout = findViewById(R.id.bbs_topic_new_login_layout);
		usernameText = (TextView) findViewById(R.id.bbs_topic_new_username_text);
		((TextView) findViewById(R.id.bbs_topic_new_bar_title)).setText(newTopic ? "发表新帖" : "回复帖子");
		if (!newTopic) {
			// 回复没有标题
			titleEdit.setVisibility(View.GONE);
			findViewById(R.id.bbs_topic_new_title_default_text).setVisibility(View.GONE);
		}
		findViewById(R.id.bbs_topic_new_back_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.bbs_topic_new_login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BbsTopicNewActivity.this, CommonLoginActivity.class));
			}
		});
		findViewById(R.id.bbs_send_topic_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	private void send() {
		// Checked again at send time because the send button works whether or not the user is
		// logged in; the login layout only prompts.
		if (!PassportService.isLogin()) {
			Toast.makeText(this, "请先登录!", Toast.LENGTH_SHORT).show();
			return;
		}
		// Replies send an empty title, since the title field is hidden for them.
		final String title = newTopic ? titleEdit.getText().toString().trim() : "";
		final String content = contentEdit.getText().toString().trim();
		// A new topic needs both a title and content after trimming, while a reply needs only
		// content.
		if ((newTopic && "".equals(title)) || "".equals(content)) {
			Toast.makeText(this, newTopic ? "标题和内容不能为空!" : "回复内容不能为空!", Toast.LENGTH_SHORT).show();
			return;
		}
		progressBar.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				// The session id is read on the worker thread at the moment of sending.
				msg.obj = BbsApiService.getInstance(BbsTopicNewActivity.this).postTopic(newTopic ? "forumId" : "topicId", id, title,
						content, PassportService.getCommonSessionId());
				handler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 登录后回到此界面时显示用户名
		boolean login = PassportService.isLogin();
		// Once logged in, the login prompt hides and the username shows; when logged out, the
		// username is cleared.
		loginLayout.setVisibility(login ? View.GONE : View.VISIBLE);
		usernameText.setText(login ? PassportService.getPassportUserName() : "");
		Mofang.onResume(this, newTopic ? "论坛-发帖" : "论坛-回帖");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}
}

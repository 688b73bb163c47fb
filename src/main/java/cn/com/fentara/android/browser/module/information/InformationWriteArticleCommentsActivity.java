/*
 * Posts a comment on an article, or a reply to a floor when the intent carries "replyFloor2".
 * Comment settings come from the intent's "commentInfor" extra, with Config.commentInfor as
 * fallback. sendComment runs its checks on the UI thread, then post sends the request on a new
 * thread. post passes the numeric result to handler, which reports it on the UI thread and
 * finishes with RESULT_OK on codes 0 or 1. onResume refreshes the shown user name and login button
 * each time the screen returns, including after LoginActivity.
 */
package cn.com.fentara.android.browser.module.information;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.ArticleModel;
import cn.com.fentara.android.browser.model.CommentInfor;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.activity.LoginActivity;
import cn.com.fentara.android.common.service.PassportService;
import cn.com.fentara.android.common.utils.HttpUtils;

import com.imofan.android.basic.Mofang;

import org.json.JSONObject;

/**
 * 发表评论（或回复某楼）：登录后以通行证身份发表，未登录时按评论设置匿名发表或先登录。成功后返回 RESULT_OK
 */
public class InformationWriteArticleCommentsActivity extends BaseActivity {
	private CommentInfor commentInfor;
	private String replyFloor2;
	private EditText contentEdit;
	private TextView availableNumView;
	private TextView userNameView;
	private View loginButton;
	private View sendButton;
	private ProgressBar progressBar;
	private int contentLimit;

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there;
	 * msg.what is the code returned by post.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every outcome, so after an error the user can edit and send again.
			progressBar.setVisibility(View.GONE);
			sendButton.setEnabled(true);
			// Any other code, including 3 and 4 from post, goes through resultMessage.
			if (msg.what == 0 || msg.what == 1) {
				Toast.makeText(InformationWriteArticleCommentsActivity.this, "您的评论已提交成功!", Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(InformationWriteArticleCommentsActivity.this, resultMessage(msg.what), Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_write_article_comments_activity);
		commentInfor = (CommentInfor) getIntent().getSerializableExtra("commentInfor");
		if (commentInfor == null) {
			commentInfor = Config.commentInfor;
		}
		replyFloor2 = getIntent().getStringExtra("replyFloor2");
		// Integer.parseInt throws for a null or non-numeric limit. With no settings the limit is 0
		// and the counter shows negative numbers as soon as text is typed.
		contentLimit = commentInfor == null ? 0 : Integer.parseInt(commentInfor.getContentLimit());

		progressBar = (ProgressBar) findViewById(R.id.information_write_comments_loadprogress);
		contentEdit = (EditText) findViewById(R.id.information_write_comments_edittext);
		availableNumView = (TextView) findViewById(R.id.information_write_comments_dynamic_display_available_num);
		userNameView = (TextView) findViewById(R.id.information_comments_login_username_text);
		loginButton = findViewById(R.id.information_comments_login_button);
		sendButton = findViewById(R.id.information_send_comments_button);
		if (replyFloor2 != null) {
			contentEdit.setHint("回复" + replyFloor2 + "楼");
		}
		contentEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				showAvailableNum();
			}
		});
		// Shows the counter before any typing.
		showAvailableNum();
		findViewById(R.id.information_write_comments_back_image).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The result is not read here; onResume picks up the new login state when this
				// screen comes back.
				startActivityForResult(new Intent(InformationWriteArticleCommentsActivity.this, LoginActivity.class), 1);
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendComment();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Mofang.onResume(this, "资讯-发表评论");
		// 显示以谁的身份发表
		boolean login = PassportService.isLogin();
		userNameView.setText(login ? PassportService.getPassportUserName() : getString(R.string.information_comments_default_username));
		loginButton.setVisibility(login ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}

	private void showAvailableNum() {
		// Remaining count is limit minus current length: limit 140 with 150 characters typed shows
		// -10.
		availableNumView.setText("还可以输入" + (contentLimit - contentEdit.length()) + "字");
	}

	private void sendComment() {
		// The trimmed text is what is checked for emptiness and sent, while the length check uses
		// the untrimmed field.
		final String content = contentEdit.getText().toString().trim();
		// The checks run in order and the first failure shows its toast and stops. Posting is
		// allowed only when the forbid-time flag is "0", and missing settings or article give the
		// same message.
		if (commentInfor == null || commentInfor.getArticleModel() == null || !"0".equals(commentInfor.getInForbidTime())) {
			Toast.makeText(this, "抱歉，该时间段不能发表评论！", Toast.LENGTH_SHORT).show();
		} else if ("".equals(content)) {
			Toast.makeText(this, "评论内容不能为空,请填写内容！", Toast.LENGTH_SHORT).show();
		} else if (contentEdit.length() > contentLimit) {
			Toast.makeText(this, "评论内容长度不能超过" + contentLimit + "！", Toast.LENGTH_SHORT).show();
		} else if (!PassportService.isLogin() && !"1".equals(commentInfor.getCommentAnonymous())) {
			Toast.makeText(this, "请先登录后再发表评论！", Toast.LENGTH_SHORT).show();
		} else {
			progressBar.setVisibility(View.VISIBLE);
			// Disabled until the handler answers, so no second request starts while one is
			// running.
			sendButton.setEnabled(false);
			new Thread() {
				@Override
				public void run() {
					handler.sendEmptyMessage(post(content));
				}
			}.start();
		}
	}

	/**
	 * 提交评论，返回服务器的 resultCode；网络出错为 3，服务器无应答为 4
	 */
	private int post(String content) {
		ArticleModel article = commentInfor.getArticleModel();
		// Removes the first bracketed tag from the title: "[Hot]Phone review" becomes "Phone
		// review".
		String title = article.getTitle() == null ? "" : article.getTitle().replaceFirst("\\[[^\\[]+\\]", "");
		boolean login = PassportService.isLogin();
		HttpUtils.HttpMessage message = new HttpUtils.HttpMessage();
		message.setUrl(Config.getInterface("intf-comment-submit"));
		message.setRequestMethod(1);
		message.addRequestParameter("id", article.getId());
		message.addRequestParameter("url", article.getTopicUrl());
		// Sends whatever onResume displayed: the passport name, or the default name when not
		// logged in.
		message.addRequestParameter("username", userNameView.getText().toString());
		// The anonymous flag and session id follow the login state at the moment of sending.
		message.addRequestParameter("anonymous", login ? "0" : "1");
		message.addRequestParameter("columnId", "0");
		message.addRequestParameter("title", title);
		message.addRequestParameter("common_session_Id", login ? PassportService.getCommonSessionId() : "");
		message.addRequestParameter("content", content);
		if (replyFloor2 != null) {
			message.addRequestParameter("replyFloor2", replyFloor2);
		}
		try {
			String response = HttpUtils.invoke(message).getResponseString();
			// A null response gives 4. A malformed body or one without resultCode throws and is
			// caught as 3.
			return response == null ? 4 : new JSONObject(response).getInt("resultCode");
		} catch (Exception e) {
			e.printStackTrace();
			return 3;
		}
	}

	/**
	 * Server codes map to fixed messages. Code 3 and any unlisted code get the generic retry
	 * message.
	 */
	private static String resultMessage(int resultCode) {
		switch (resultCode) {
		case -1:
			return "你的ip已经被禁止了！";
		case -3:
			return "评论主题id不存在！";
		case -4:
			return "请输入昵称或者选择匿名发表！";
		case -5:
			return "您输入的评论内容字数不能少于5！";
		case -8:
			return "对不起，对同一主题在一段时间内发表评论过于频繁，请稍后再试。谢谢！";
		case -10:
			return "发表的内容中不能包含禁用字！";
		case -12:
			return "你的帐号已被禁止！";
		case -13:
			return "文章URL不能为空！";
		case 4:
			return "服务器暂时无法访问，请重新提交！";
		default:
			return "提交错误，请重新提交！";
		}
	}
}

package cn.com.fentara.android.browser.module.information;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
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
import cn.com.fentara.android.common.activity.LoginActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.service.PassportService;
import cn.com.fentara.android.common.ui.ResizeLayout;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.NetworkUtils;

import com.imofan.android.basic.Mofang;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationArticleCommentsActivity extends BaseActivity {
	/**
	 * The article id and a query string are appended to build each page request; the same URL is
	 * the base URL for the loaded HTML.
	 */
	private String commentsUrl = Config.getInterface("intf-comment-topics");
	private String supportsUrl = Config.getInterface("intf-comment-supports");
	/**
	 * Row i holds {drawable resource ID, emoji code}. The grid position, the img src written into
	 * the input and the {code} token sent to the server are all resolved through this table.
	 */
	private static int[][] expressions = new int[10][2];// 保存十个表情：第一个为图片资源ID，第二个为该表情对应的编号

	/**
	 * BIGGER and SMALLER travel in arg1 of MSG_RESIZE messages to resizeHandler.
	 */
	private static final int BIGGER = 1;
	private static final int SMALLER = 2;
	private static final int MSG_RESIZE = 1;

	private ProgressBar loadingProgressBar = null;
	private ArticleModel articleModel;
	private String commentId;
	private Button replyButton = null;
	private WebView commentsWebView = null;
	private WebSettings webSettings = null;

	private ImageView backImageView = null;

	private FrameLayout supAndRepLayout = null;
	private TextView replyTextView = null;
	private TextView supportTextView = null;

	/**
	 * Floor being replied to, as text; null means a plain comment. It is set by WebView taps and
	 * by the support response, and read by the input hint, the write screen and
	 * sendCommentRunnable.
	 */
	private String replyFloor2;
	private EditText conentEditText = null;

	private LinearLayout inputLayout = null;
	private ImageView expressionView = null;
	private TextView sendView = null;

	private EditText inputEdit = null;
	private GridView expressionGridView = null;
	private InputMethodManager imm;
	/**
	 * Also blocks resize messages, because opening the grid hides the keyboard and so resizes the
	 * layout.
	 */
	private boolean isExpressionView = false;// 表情是否可见
	/**
	 * Written on the UI thread by sendComment just before it starts sendCommentRunnable, which
	 * reads it.
	 */
	private String commentsContentStr = "";
	private String topicId;
	private String postId;
	private String supportNum;// 支持数目
	private int replyFloor2Length;
	/**
	 * The URL callback carries no coordinates, so shouldOverrideUrlLoading places the panel from
	 * the Y of the last ACTION_DOWN stored here.
	 */
	private float downY = 0;// 获取点击点的Y坐标
	private FrameLayout.LayoutParams layoutParams;
	private String cmtSettingStr;
	private CommentInfor commentInfor;
	private boolean isFail;
	/**
	 * initUserMessage only sets USER_LOGIN or USER_NOT_LOGIN; USER_ANONYMOUS comes only from the
	 * login-layout toggle. Any state other than USER_LOGIN posts anonymously.
	 */
	private int userState = 0;
	private static final int USER_NOT_LOGIN = 0;
	private static final int USER_LOGIN = 1;
	private static final int USER_ANONYMOUS = 2;
	/**
	 * true requests reverse=1 and false requests reverse=0.
	 */
	private boolean positiveSequence = false;// 默认值为false，按照倒序显示评论信息
	private LayoutInflater mInflater;// 预先装入布局参数，待用。

	private TextView userNameView = null;// 显示用户姓名
	private TextView isLoginBtn = null;// 已登录时显示该图标
	private TextView notLoginBtn = null;// 未登录时显示该图标
	private TextView noPositiveSequenceView = null;// 文本框"正序查看"
	private TextView positiveSequenceView = null;// 文本框"倒序查看"
	private FrameLayout sequenceLayout = null;
	private FrameLayout loginLayout = null;
	private LinearLayout faceViewLayout = null;
	/**
	 * Read from the launching intent. While true, no page is requested and the order toggle only
	 * shows a toast; a successful post sets it false.
	 */
	private boolean noComment = false;// 没有评论
	private ImageView noCommentView = null;// 没有评论的图标

	/**
	 * Set when a WebView comment tap hides the keyboard, so that the next BIGGER resize keeps
	 * replyFloor2 once instead of clearing it.
	 */
	private boolean isClickToHide = false;// 判断点击顶或者回复后再点击表情，是否为隐藏键盘
	static {
		// 向expressions中存入表情资源ID及其编号
		expressions[0][0] = R.drawable.app_face201;
		expressions[0][1] = 201;
		expressions[1][0] = R.drawable.app_face202;
		expressions[1][1] = 202;
		expressions[2][0] = R.drawable.app_face203;
		expressions[2][1] = 203;
		expressions[3][0] = R.drawable.app_face204;
		expressions[3][1] = 204;
		expressions[4][0] = R.drawable.app_face205;
		expressions[4][1] = 205;
		expressions[5][0] = R.drawable.app_face206;
		expressions[5][1] = 206;
		expressions[6][0] = R.drawable.app_face207;
		expressions[6][1] = 207;
		expressions[7][0] = R.drawable.app_face208;
		expressions[7][1] = 208;
		expressions[8][0] = R.drawable.app_face209;
		expressions[8][1] = 209;
		expressions[9][0] = R.drawable.app_face210;
		expressions[9][1] = 210;
	}

	/**
	 * 拦截实体文本，以得到对应的表情图片ID
	 * 
	 * @param source
	 *            InputString:含有表情符的字符串
	 * @return 转化后的表情字符串
	 */
	public String filterCommentConent(String source) {
		// All tags except br and img are removed first, along with &nbsp;, so that only emoji
		// images and line breaks reach the replacement loop.
		String filterSource = source.replaceAll("<(?!br|img)[^>]+>|&nbsp;", "")
				.trim();

		// Only img tags with exactly seventeen characters between "<img" and ">" are matched;
		// other img tags stay in the text.
		Pattern imgPattern = Pattern.compile("<img.{17}>"); // 标签匹配

		Matcher imgMatcher = imgPattern.matcher(filterSource);

		Pattern idPattern = Pattern.compile("\\d{10}"); // 数字匹配

		// The first ten-digit run in each tag is taken as the drawable resource ID that the grid
		// click wrote into src. A tag with no such run, or with an ID not in the table, is
		// removed. For example, the tag for app_face203 becomes "{203}".
		while (imgMatcher.find()) {
			String imgString = imgMatcher.group(0);// 获取整个img标签
			// 查找数字对应的额表情标签
			Matcher idMatcher = idPattern.matcher(imgString);
			String identifierStr = "";
			if (idMatcher.find()) {// 若找到表情标签对应的编号，则替换表情 ，否则以""代替
				String splitString = idMatcher.group(0);
				identifierStr = getExpressionFlag(splitString);
			}
			// replace swaps every identical tag at once. The matcher still scans the unmodified
			// string, so later matches of an already replaced tag change nothing.
			filterSource = filterSource.replace(imgString, identifierStr);
		}
		return filterSource;
	}

	/**
	 * 获取表情标签
	 * 
	 * @param splitString
	 * @return
	 */
	public String getExpressionFlag(String splitString) {
		String flagString = "";
		// Ten digits can exceed Integer.MAX_VALUE, in which case parseInt throws
		// NumberFormatException to the caller.
		int id = Integer.parseInt(splitString); // 得到表情对应的ＩＤ
		// Linear search over the resource-ID column. With no match the method returns "".
		for (int i = 0; i < expressions.length; i++) {
			if (id == expressions[i][0]) {
				flagString = "{" + expressions[i][1] + "}";
				break;
			}
		}
		return flagString;
	}

	/**
	 * 获取图片适配器
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return expressions.length; // 十个表情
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
			// A recycled cell keeps its ViewHolder in the tag, so only the image resource changes
			// on reuse.
			if (convertView == null) {
				// 获取view的布局参数
				convertView = mInflater.inflate(
						R.layout.information_expression_item, null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 为ImageView设置图片资源
			holder.image.setImageResource(expressions[position][0]);
			return convertView;
		}
	}

	/**
	 * gridView图标控件
	 */
	class ViewHolder {
		ImageView image;
	}

	private void displayToastMessage(String info) {
		Toast.makeText(this, info, Toast.LENGTH_LONG).show();
	}

	/**
	 * 初始化评论用户信息
	 */
	private void initUserMessage() {
		// This runs from onCreate, onResume and after login, so an anonymous choice made with the
		// login layout is reset to USER_LOGIN whenever the activity resumes.
		if (PassportService.isLogin()) {
			userState = USER_LOGIN;
		} else {
			userState = USER_NOT_LOGIN;
		}
		if (userState == USER_LOGIN) {
			isLoginBtn.setVisibility(View.VISIBLE);
			notLoginBtn.setVisibility(View.GONE);
			String userName = PassportService.getPassportUserName();
			userNameView.setText(userName);
		} else {
			userNameView.setText("太平洋Android客户端网友");
			isLoginBtn.setVisibility(View.GONE);
			notLoginBtn.setVisibility(View.VISIBLE);
		}
	}

	private void invokePage(final String url) {
		// A null or blank url does nothing at all. Otherwise the text is fetched on a new thread
		// and handed to loadResultHandle: what 0 with the text, or what 1 on any exception.
		if (url != null && url.trim().length() > 0) {
			loadingProgressBar.setVisibility(View.VISIBLE);
			// The order toggle stays unclickable until loadResultHandle runs, so a second load
			// cannot start from it meanwhile.
			sequenceLayout.setClickable(false);
			new Thread(new Runnable() {
				public void run() {
					Message message = new Message();
					try {
						String jsonStr = HttpUtils.invokeText(url);
						message.what = 0;
						message.obj = jsonStr;
						loadResultHandle.sendMessage(message);
					} catch (Exception e) {
						message.what = 1;
						loadResultHandle.sendMessage(message);
						e.printStackTrace();
					}

				}
			}).start();
		}
	}

	private void loadBaseUrl(String url) {
		invokePage(url);
	}

	/**
	 * 加载页面
	 */
	private void loadUrl() {
		// Collapses and clears the inline input, then reloads in the current order; the comment
		// handler calls this after a successful post.
		imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);// 隐藏输入键盘
		conentEditText.setVisibility(View.VISIBLE);
		inputLayout.setVisibility(View.GONE);
		inputEdit.setText("");// 清空发表界面
		// The icon is only hidden here; the handler has already set noComment to false before
		// calling.
		if (noComment == false) {
			noCommentView.setVisibility(View.GONE);
		}
		// 判断评论是否以正序显示
		if (positiveSequence) {
			loadBaseUrl(commentsUrl + articleModel.getId()
					+ "?support=1&reverse=1");

		} else {
			loadBaseUrl(commentsUrl + articleModel.getId()
					+ "?support=1&reverse=0");
		}
		loadingProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * 是否显示表情
	 * 
	 * @param v
	 *            触发切换的控件
	 */
	private void showOrHidden(View v) {
		// Both branches call toggleSoftInput, so the keyboard ends in the opposite state from
		// before. Callers that want the keyboard set isExpressionView to true first, so the second
		// branch runs.
		if (!isExpressionView) {// 隐藏键盘，显示表情
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			expressionGridView.setVisibility(View.VISIBLE);
			faceViewLayout.setVisibility(View.VISIBLE);
			expressionView.setImageResource(R.drawable.information_comment_list_view);
			isExpressionView = true;
		} else {// 隐藏表情，显示键盘
			isExpressionView = false;
			expressionGridView.setVisibility(View.GONE);
			faceViewLayout.setVisibility(View.GONE);
			expressionView
					.setImageResource(R.drawable.information_comment_face_view);

			// 弹出键盘
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
		// The reply button sets the panel to INVISIBLE before calling, so replyFloor2 survives
		// here. If the panel is still VISIBLE, the reply target is dropped.
		if (supAndRepLayout.getVisibility() == View.VISIBLE) {
			supAndRepLayout.setVisibility(View.GONE);
			replyFloor2 = null;
		}
		// For example, replyFloor2 "3" gives the hint 回复3楼.
		if (replyFloor2 != null) {
			String strReply = "回复" + replyFloor2 + "楼";
			inputEdit.setHint(strReply);
		} else {
			inputEdit.setHint("");
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK, from the write screen or from login, reloads without the support and reverse
		// parameters.
		if (resultCode == RESULT_OK) {
			loadBaseUrl(commentsUrl + articleModel.getId());
		} else {
			// Result codes 99 and 1 reopen the inline input with the keyboard and refresh the user
			// row; requestCode is not checked.
			if (resultCode == 99 || resultCode == 1) {// 返回是在重新发表以后
				supAndRepLayout.setVisibility(View.INVISIBLE);
				conentEditText.setVisibility(View.GONE);
				inputLayout.setVisibility(View.VISIBLE);
				inputEdit.setFocusable(true);
				isExpressionView = true;
				showOrHidden(inputEdit);
				initUserMessage();
			}

		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private Handler commentsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// updateThread has already set the field. Only settings whose forbid-time value is
				// "0" are bound to this article and cached in Config.commentInfor for later
				// screens.
				if ("0".equals(commentInfor.getInForbidTime())) {
					commentInfor.setArticleModel(articleModel);
					Config.commentInfor = commentInfor;
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_article_comments_activity);
		ResizeLayout rl = (ResizeLayout) findViewById(R.id.layout);

		rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// A smaller height is taken to mean the keyboard opened. Nothing is sent while the
				// emoji grid is up, so hiding the keyboard for the grid does not collapse the
				// input.
				int change = BIGGER;
				if (h < oldh) {
					change = SMALLER;
				}
				Message msg = new Message();
				msg.what = MSG_RESIZE;
				msg.arg1 = change;
				if (!isExpressionView) {
					resizeHandler.sendMessage(msg);
				}
			}
		});
		mInflater = this.getLayoutInflater();

		loadingProgressBar = (ProgressBar) findViewById(R.id.information_article_loading_progress);
		expressionView = (ImageView) findViewById(R.id.information_article_comment_expression);
		sendView = (TextView) findViewById(R.id.information_article_comment_send);
		inputEdit = (EditText) findViewById(R.id.information_article_comment_input_edit);
		expressionGridView = (GridView) findViewById(R.id.expression_gridview);

		userNameView = (TextView) findViewById(R.id.information_username);
		isLoginBtn = (TextView) findViewById(R.id.information_comment_sequent_login);
		notLoginBtn = (TextView) findViewById(R.id.information_comment_sequent_nologin);
		noPositiveSequenceView = (TextView) findViewById(R.id.information_comment_sequent_nopositive);
		positiveSequenceView = (TextView) findViewById(R.id.information_comment_sequent_positive);
		sequenceLayout = (FrameLayout) findViewById(R.id.information_comments_sequence_layout);
		loginLayout = (FrameLayout) findViewById(R.id.information_comments_login_layout);
		faceViewLayout = (LinearLayout) findViewById(R.id.information_comment_face_view_layout);
		noCommentView = (ImageView) findViewById(R.id.information_article_comment_no_comment_img);
		imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);// 隐藏键盘

		initUserMessage();

		loginLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click moves one step: not logged in starts LoginActivity with request code
				// 1, logged in switches to anonymous, and anonymous switches back to logged in.
				if (userState == USER_NOT_LOGIN) {
					Intent intent = new Intent(
							InformationArticleCommentsActivity.this,
							LoginActivity.class);
					startActivityForResult(intent, 1);
				} else if (userState == USER_LOGIN) {
					userState = USER_ANONYMOUS;
					userNameView.setText("太平洋Android客户端网友");
					notLoginBtn.setVisibility(View.VISIBLE);
					isLoginBtn.setVisibility(View.GONE);
				} else {
					userState = USER_LOGIN;
					String userName = PassportService.getPassportUserName();
					userNameView.setText(userName);
					notLoginBtn.setVisibility(View.GONE);
					isLoginBtn.setVisibility(View.VISIBLE);
				}

			}
		});

		sequenceLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no comments only a toast is shown, and both the views and the flag stay as
				// they were.
				if (positiveSequence) {// 改为倒序
					if (noComment) {
						displayToastMessage("暂无评论");
					} else {
						noPositiveSequenceView.setVisibility(View.VISIBLE);
						positiveSequenceView.setVisibility(View.GONE);
						String url = commentsUrl + articleModel.getId()
								+ "?support=1&reverse=0";
						loadingProgressBar.setVisibility(View.VISIBLE);
						loadBaseUrl(url);
						positiveSequence = false;
					}

				} else {// 改为正序
					if (noComment) {
						displayToastMessage("暂无评论");
					} else {
						noPositiveSequenceView.setVisibility(View.GONE);
						positiveSequenceView.setVisibility(View.VISIBLE);
						String url = commentsUrl + articleModel.getId()
								+ "?support=1&reverse=1";
						loadingProgressBar.setVisibility(View.VISIBLE);
						loadBaseUrl(url);
						positiveSequence = true;
					}

				}
			}
		});

		backImageView = (ImageView) findViewById(R.id.information_article_comments_back_image);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		sendView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendComment();
			}
		});

		conentEditText = (EditText) findViewById(R.id.information_article_comments_button);
		inputLayout = (LinearLayout) findViewById(R.id.information_article_comment_input_layout);

		conentEditText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Setting isExpressionView to true makes showOrHidden take the branch that hides
				// the grid and brings up the keyboard.
				conentEditText.setVisibility(View.GONE);
				inputLayout.setVisibility(View.VISIBLE);
				inputEdit.setFocusable(true);
				isExpressionView = true;
				showOrHidden(inputEdit);
			}
		});
		// The box is not focusable by touch, so a tap produces a click instead of placing a
		// cursor.
		conentEditText.setFocusableInTouchMode(false);

		commentsWebView = (WebView) findViewById(R.id.information_article_comments_webview);
		webSettings = commentsWebView.getSettings();

		expressionGridView.setAdapter(new ImageAdapter(this)); // 显示表情

		// 设置表情选择器
		expressionGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Html.ImageGetter imageGetter = new Html.ImageGetter() {
					@Override
					public Drawable getDrawable(String source) {
						// The src is the resource ID written below, so parsing it back yields the
						// drawable directly.
						int id = Integer.parseInt(source);
						// 根据id从资源文件中获取图片对象
						Drawable d = getResources().getDrawable(id);
						d.setBounds(0, 0, d.getIntrinsicWidth(),
								d.getIntrinsicHeight());
						return d;
					}
				};

				// The span is appended at the end of the text wherever the cursor is. Its src
				// keeps the resource ID, which filterCommentConent later maps to a {code} token.
				Spanned span = Html.fromHtml("<img src='"
						+ expressions[position][0] + "'/>", imageGetter, null);
				// 向editext控件中添加内容
				inputEdit.getText().append(span);
			}
		});

		// 表情开关
		expressionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrHidden(inputEdit);
			}
		});

		// 输入框点击事件
		inputEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the input while the grid shows switches back to the keyboard. Returning
				// false lets the EditText still handle the touch.
				if (isExpressionView) {
					showOrHidden(inputEdit);
				}
				return false;
			}
		});

		Intent intent = getIntent();
		articleModel = (ArticleModel) intent.getSerializableExtra("articleModel");
		noComment = intent.getBooleanExtra("noComment", false);
		commentInfor = Config.commentInfor;
		
		if (commentInfor == null) {
			// The settings thread starts only when no cached settings exist. Until it finishes,
			// commentInfor stays null, and sending a comment is refused.
			updateThread.start();
		}else {
			// sendCommentRunnable reads id, topic URL and title from commentInfor's article, so
			// cached settings are bound to this article here.
			commentInfor.setArticleModel(articleModel);
		}

		// Both calls assign supAndRepLayout, replyButton and the panel's views, which the touch
		// listener and setWebView's client rely on.
		setReplyButton();
		setSupportAndReplyButton();

		// 监听touch事件，实现PopupWindow在点击frame布局外时消失
		commentsWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The panel uses three states: INVISIBLE means ready to open on the next comment
				// tap, VISIBLE means shown, and GONE means just dismissed by this touch.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downY = event.getY();// 获取点击时的Y坐标
					if (supAndRepLayout.getVisibility() == View.VISIBLE) {// 当PopupWindow显示时
						if (event.getX() < supAndRepLayout.getLeft()
								|| event.getX() > supAndRepLayout.getRight()
								|| event.getY() < supAndRepLayout.getTop()
								|| event.getY() > supAndRepLayout.getBottom()) {
							supAndRepLayout.setVisibility(View.GONE);
						}
					} else if (supAndRepLayout.getVisibility() == View.GONE) {// 当PopupWindow不现时
						// A touch that arrives while the panel is GONE rearms it, so a later
						// comment tap can open it.
						supAndRepLayout.setVisibility(View.INVISIBLE);
					}
				}
				return false;
			}
		});

		setWebView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Mofang.onResume(this, "资讯-评论");
		initUserMessage();
	}

	/**
	 * 更新configuration配置信息
	 */
	private Thread updateThread = new Thread() {
		@Override
		public void run() {
			// A Thread object can be started only once. onCreate starts this one at most once, and
			// only when no cached settings exist.
			File result;
			try {
				// The fresh download is tried first; on any exception the thread falls back to the
				// cached copy regardless of its age. isFail ends true only when neither yields a
				// file.
				result = HttpUtils.downloadWithCache(Config
						.getInterface("intf-comment-setting"),
						1, 60 * 60, true);
				isFail = false;
			} catch (Exception e) {
				e.printStackTrace();
				try {
					result = HttpUtils.getCacheIgnoreExpire(Config
							.getInterface("intf-comment-setting"));
					isFail = (result == null);
				} catch (IOException ex) {
					ex.printStackTrace();
					result = null;
					isFail = true;
				} catch (Exception ex) {
					ex.printStackTrace();
					result = null;
					isFail = true;
				}
			}

			if (!isFail) {
				Message msg;
				cmtSettingStr = HttpLoad.getJsonStrByFile(result);
				if (cmtSettingStr != null && !"".equals(cmtSettingStr)) {
					try {
						// commentInfor is written from this worker thread and read by sendComment
						// on the UI thread. A parse failure leaves it null, so posting stays
						// refused.
						commentInfor = HttpLoad.getCommentInfor(cmtSettingStr);
					} catch (JSONException e) {
						commentInfor = null;
						e.printStackTrace();
					} catch(Exception e){
						commentInfor = null;
						e.printStackTrace();
					}
					// The UI-thread handler is told only after a successful parse.
					if (commentInfor != null) {
						msg = commentsHandler.obtainMessage();
						msg.what = 0;
						commentsHandler.sendMessage(msg);
					}
				}
			}
		}
	};

	/**
	 * 根据键盘弹出或隐藏切换输入框的显示
	 */
	private Handler resizeHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESIZE:
				// 判断是否输入键盘消失,当键盘消失时，显示输入框中的内容
				if (msg.arg1 == BIGGER) {
					conentEditText.setVisibility(View.VISIBLE);
					inputLayout.setVisibility(View.GONE);
					if (isClickToHide) {
						isClickToHide = false;
					} else {
						replyFloor2 = null;
					}
				} else {
					// When the keyboard opens the inline input is shown and given focus.
					conentEditText.setVisibility(View.GONE);
					inputLayout.setVisibility(View.VISIBLE);
					inputEdit.setFocusable(true);
					inputEdit.setFocusableInTouchMode(true);
					inputEdit.requestFocus();
				}
			}
			super.handleMessage(msg);
		};
	};

	private Runnable sendSupportRunnable = new Runnable() {
		@Override
		public void run() {
			// 创建Message对象，用来发表支持数,异步发送消息给handler,handler方法中的msg就是它
			Message msg = new Message();
			// The tag ends up as the server's status, "4" for a non-200 reply, "2" for an unknown
			// host, or "3" for any other exception. The finally block sends it on every path with
			// what 1 and shuts down the connection manager.
			msg.what = 1;
			String tag = "";// 服务器返回的状态码
			HttpClient httpClient = null;
			try {
				HttpPost httpPost = new HttpPost(supportsUrl);
				// 准备传送的数据
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("cid", commentId));
				params.add(new BasicNameValuePair("sp", "1")); // 标志
				HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				httpPost.setEntity(entity);

				// 设置连接和读取超时
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000); // 设置连接超时
				HttpConnectionParams.setSoTimeout(httpParams, 30000); // 设置读取超时

				httpClient = new DefaultHttpClient(httpParams);
				// 发送并接收数据
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// 接收服务器返回的数据,解析json
					HttpEntity responseEntity = httpResponse.getEntity();
					String json = EntityUtils.toString(responseEntity);
					JSONObject jsonObject = new JSONObject(json);
					tag = jsonObject.optString("status"); // 服务器返回的状态码
					if (tag.equals("0")) {
						// supportNum and topicId fall back to "" through optString. postId and
						// floor use getString, which throws if absent; that turns the tag into "3"
						// after the first two fields have already changed.
						supportNum = jsonObject.optString("support");// 获取支持数
						topicId = jsonObject.optString("topicId");
						postId = jsonObject.getString("postId");
						// This overwrites the reply target with the voted comment's floor. The
						// handler passes it to addSupport and then clears it.
						replyFloor2 = jsonObject.getString("floor");
					}

				} else {
					tag = "4";
				}
			} catch (UnknownHostException uhe) {
				uhe.printStackTrace();
				tag = "2";
			} catch (Exception e) {
				e.printStackTrace();
				tag = "3";
			} finally {
				if (httpClient != null && httpClient.getConnectionManager() != null) {
					httpClient.getConnectionManager().shutdown();
					httpClient = null;
				}
				msg.obj = tag;
				handler.sendMessage(msg);
			}
		}
	};

	private Runnable sendCommentRunnable = new Runnable() {
		public void run() {
			// 创建Message对象，用来发表评论
			Message msg = new Message();
			msg.what = 0;
			String tag = "";// 服务器返回的状态码
			HttpClient httpClient = null;
			String userName = "";// 用户名
			String anonymous = "";// 是否匿名,0为非匿名，1为匿名
			String sessionId = "";//登录用来验证的sessionID
			// sendComment starts this runnable only when commentInfor is non-null.
			String title = commentInfor.getArticleModel().getTitle();// 评论的标题
			if (title != null) {
				// Only the first bracketed group is removed; for example "[评测]Some title" becomes
				// "Some title".
				title = title.replaceFirst("\\[[^\\[]+\\]","");
			} else {
				title = "";
			}

			// Anonymous posts send the shown name, or the default-name string resource if it is
			// blank, with no session id.
			if (userState != USER_LOGIN) {
				String userNameStr = userNameView.getText().toString().trim();
				if (("").equals(userNameStr)) {
					userNameStr = getString(R.string.information_comments_default_username);
				}
				userName = userNameStr;
				anonymous = "1";
			} else {
				userName = PassportService.getPassportUserName();
				sessionId = PassportService.getCommonSessionId();
				anonymous = "0";
			}  
			try {
				HttpPost httpPost = new HttpPost(
						Config.getInterface("intf-comment-submit"));

				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("id", commentInfor
						.getArticleModel().getId())); // 文章ID
				params.add(new BasicNameValuePair("url", commentInfor
						.getArticleModel().getTopicUrl()));// 评论主题的url
				params.add(new BasicNameValuePair("username", userName)); // 用户昵称
				params.add(new BasicNameValuePair("anonymous", anonymous));// 是否匿名
				params.add(new BasicNameValuePair("columnId", "0"));// 来源栏目ID
				params.add(new BasicNameValuePair("title", title));// 填入文章标题

				params.add(new BasicNameValuePair("common_session_Id",
						sessionId));// 用户登录的sessionID

				params.add(new BasicNameValuePair("content",
						commentsContentStr));
				// The reply floor is sent at most once and cleared on this worker thread; the
				// handler clears it again.
				if (replyFloor2 != null) {
					params.add(new BasicNameValuePair("replyFloor2", replyFloor2)); // 被引用的楼层号
					replyFloor2 = null;
				}

				HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				httpPost.setEntity(entity);
				// 设置连接和读取超时
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000); // 设置连接超时
				HttpConnectionParams.setSoTimeout(httpParams, 30000); // 设置读取超时
				httpClient = new DefaultHttpClient(httpParams);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// 接收服务器返回的数据,解析json
					HttpEntity responseEntity = httpResponse.getEntity();
					String json = EntityUtils.toString(responseEntity);
					// A reply without resultCode, or one that is not JSON, throws, and the tag
					// becomes "3".
					tag = getServerStatus(json);
				} else {
					tag = "4";
				}
			} catch (UnknownHostException uhe) {
				uhe.printStackTrace();
				tag = "2";
			} catch (Exception e) {
				e.printStackTrace();
				tag = "3";
			} finally {
				if (httpClient != null && httpClient.getConnectionManager() != null) {
					httpClient.getConnectionManager().shutdown();
					httpClient = null;
				}
				msg.obj = tag;
				handler.sendMessage(msg);
			}
		}
	};
	
	
	/**
	 * 从评论提交返回的json中提取状态码resultCode
	 * @param json
	 * @return
	 */
	public String getServerStatus(String json) throws JSONException {
		String tag = "";
		// getString throws JSONException when resultCode is missing, and the caller turns that
		// into tag "3".
		JSONObject jsonObject = new JSONObject(json);
		if (jsonObject != null) {
			tag = jsonObject.getString("resultCode");
		}
		return tag;
	}

	/**
	 * 将服务器返回的值转换为js中的数字表达式
	 */
	private static String toJsNumber(String value) {
		String literal = JSONObject.quote(value == null ? "" : value)
				.replace("%", "\\u0025");
		return "Number(" + literal + ")";
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 0 carries a post result and what 1 carries a vote result. Codes 2, 3 and 4 come
			// from the runnables, while 0, 1 and the negative codes come from the server. A code
			// not listed shows no toast.
			if (msg.what == 0) {
				// The reply target is cleared and the send button restored for every post result,
				// before the switch runs.
				replyFloor2 = null;
				sendView.setBackgroundResource(R.drawable.information_comment_send_default);
				switch (Integer.parseInt(String.valueOf(msg.obj))) {
				case 0:// 评论成功
					noComment = false;// 改变评论为空的标志
					loadUrl();// 更新评论数据
					displayToastMessage("您的评论已提交成功!(审核后可见,谢谢!)");
					break;
				case -1:// 用户ip被禁止
					displayToastMessage("你的ip已经被禁止了！");
					break;
				case -2:// 用户url不合法
					displayToastMessage("url非法，不能发表评论！");
					break;
				case -3:// 评论主题id不存在
					displayToastMessage("评论主题id不存在！");
					break;
				case -4:// 用户昵称为空,或者匿名用户,他不能再回复该评论
					displayToastMessage("请输入昵称或者选择匿名发表！");
					break;
				case -5:// 评论内容字数小于5字
					displayToastMessage("您输入的评论内容字数不能少于5！");
					break;
				case -8:// 一段时间内多次发表评论,内容或主题相同
					displayToastMessage("对不起，对同一主题在一段时间内发表评论过于频繁，请稍后再试。谢谢！");
					break;
				case -10:// 内容中不能包含禁用字
					displayToastMessage("发表的内容中不能包含禁用字！");
					break;
				case -12:// 被禁止
					displayToastMessage("你的帐号已被禁止！");
					break;
				case -13:// 文章URL为空
					displayToastMessage("文章URL不能为空！");
					break;
				case -15:// 系统维护中(锁定)
					displayToastMessage("系统维护中，请稍后再试！");
					break;
				case 1:// 评论成功
					noComment = false;// 改变评论为空的标志
					loadUrl();// 更新评论数据
					displayToastMessage("您的评论已提交成功!(审核后可见,谢谢!)");
					break;
				case 2:// 时间超时
					displayToastMessage("请求超时,请重新提交！");
					break;
				case 3:// 上面都不是，错误
					displayToastMessage("提交错误，请重新提交！");
					break;
				case 4:// 服务器无响应错误状态码
					displayToastMessage("服务器暂时无法访问，请重新提交！");
					break;

				}
			} else if (msg.what == 1) {
				switch (Integer.parseInt(String.valueOf(msg.obj))) {
				case 0:
					// Passes the page's addSupport the topic, post, floor and support count from
					// the vote response, so the page updates without a reload.
					commentsWebView.loadUrl("javascript:addSupport("
							+ toJsNumber(topicId) + "," + toJsNumber(postId)
							+ "," + toJsNumber(replyFloor2) + ","
							+ toJsNumber(supportNum) + ")");
					displayToastMessage("投票成功");
					break;
				case -1:
					displayToastMessage("您已对该评论投过票，不可重复投票!");
					break;
				case 2:// 时间超时
					displayToastMessage("请求超时,请重新提交！");
					break;
				case 3:// 上面都不是，错误
					displayToastMessage("提交错误，请重新提交！");
					break;
				case 4:// 服务器无响应错误状态码
					displayToastMessage("服务器暂时无法访问，请重新提交！");
					break;
				}
				// The reply target is cleared after every vote result, which undoes the overwrite
				// made by the support runnable.
				replyFloor2 = null;
			}
		}
	};

	private Handler loadResultHandle = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				String jsonStr = msg.obj.toString();
				// commentsUrl serves as both base and history URL, so relative links in the HTML
				// resolve against it. The progress bar and toggle are restored after success and
				// after failure alike.
				commentsWebView.loadDataWithBaseURL(commentsUrl, jsonStr,
						"text/html", "utf-8", commentsUrl);
			} else if (msg.what == 1) {
				Toast.makeText(InformationArticleCommentsActivity.this,
						"数据加载失败", Toast.LENGTH_LONG).show();
			}
			loadingProgressBar.setVisibility(View.GONE);
			sequenceLayout.setClickable(true);
		}

	};

	// 发送评论
	public void sendComment() {
		// The checks run in order: network, settings and forbid time, non-blank text, then the
		// length limit.
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			displayToastMessage(getString(R.string.hit_network_failure));
		} else if (commentInfor == null || !"0".equals(commentInfor.getInForbidTime())) {
			// Without the settings (not loaded yet, or neither download nor cache), as the write screen does
			displayToastMessage("抱歉，该时间段不能发表评论！");
		} else if (inputEdit.getText() != null
				&& !("".equals(inputEdit.getText().toString().trim()))) {
			// Each inserted emoji is one object-replacement character in the text. So with a limit
			// of 500, 498 letters plus two emoji pass.
			if (inputEdit.getText() == null 
					|| inputEdit.getText().length() <= Integer
					.parseInt(commentInfor.getContentLimit())) {
				// toHtml turns image spans into img tags, the filter maps them to {code} tokens,
				// and fromHtml(...).toString() yields plain text with entities decoded.
				String replyStr = Html.toHtml(inputEdit.getText());
				replyStr = filterCommentConent(replyStr);// 字符过滤
				commentsContentStr = Html.fromHtml(replyStr).toString();// 根据过滤后所得到的的字符转化为可以显示在编辑框的内容
				// The send button shows its pressed background until the handler resets it.
				sendView.setBackgroundResource(R.drawable.information_comment_send_faucus);
				new Thread(sendCommentRunnable).start();
			} else {
				displayToastMessage("评论内容长度不能超过"
						+ commentInfor.getContentLimit() + "！");
			}

		} else {
			displayToastMessage("评论内容不能为空,请填写内容！");
		}
	}

	// 发送顶
	public void sendSupport() {
		// Without a network nothing happens and no message is shown.
		if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			new Thread(sendSupportRunnable).start();
		}
	}

	public void setReplyButton() {

		replyButton = (Button) findViewById(R.id.information_article_comments_reply_button);

		replyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The write screen receives the settings and the current reply floor, with request
				// code 0; its result is handled in onActivityResult.
				replyButton.setVisibility(View.INVISIBLE);
				Intent intent = new Intent(
						InformationArticleCommentsActivity.this,
						InformationWriteArticleCommentsActivity.class);
				intent.putExtra("commentInfor", commentInfor);
				intent.putExtra("replyFloor2", replyFloor2);
				startActivityForResult(intent, 0);// 返回
			}
		});

	}

	public void setSupportAndReplyButton() {
		supAndRepLayout = (FrameLayout) findViewById(R.id.information_article_comments_reply_layout);
		supportTextView = (TextView) findViewById(R.id.information_article_comments_support);
		replyTextView = (TextView) findViewById(R.id.information_article_comments_reply_tv);// 评论回复按钮

		replyTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting the panel to INVISIBLE, not GONE, keeps replyFloor2 in showOrHidden, so
				// the hint names the floor being answered.
				supAndRepLayout.setVisibility(View.INVISIBLE);
				conentEditText.setVisibility(View.GONE);
				inputLayout.setVisibility(View.VISIBLE);
				inputEdit.setFocusable(true);
				isExpressionView = true;
				showOrHidden(inputEdit);
			}
		});

		supportTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The vote uses commentId from the last comment tap.
				supAndRepLayout.setVisibility(View.INVISIBLE);
				sendSupport();
			}
		});

	}

	public void setWebView() {

		webSettings.setUserAgentString(Env.userAgent);
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);

		commentsWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loadingProgressBar.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				loadingProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The URL after the prefix is split on "_": part 1 is the comment id, part 2 the
				// floor and part 3 the support count. For example, "x_55_3_1024" gives comment 55
				// and floor 3. Fewer parts throw ArrayIndexOutOfBoundsException, which is caught
				// below.
				boolean isComment = url
						.startsWith("pcaction://webview_comment/");
				try {
					if (isComment) {// 点击评论时。弹出顶和回复编辑框
						String value = url.replace(
								"pcaction://webview_comment/", "");
						String[] parts = value.split("_");
						replyFloor2 = parts[2];
						commentId = parts[1];
						String suppotNumStr = parts[3];
						// The panel opens only when armed as INVISIBLE; a tap that just dismissed
						// it set it to GONE instead.
						if (supAndRepLayout.getVisibility() == View.INVISIBLE) {
							// 当支持数超过3位数时，显示n
							if (suppotNumStr.length() > 3) {
								supportTextView.setText("顶(n)");
							} else {
								supportTextView
										.setText("顶(" + suppotNumStr + ")");
							}
							layoutParams = (FrameLayout.LayoutParams) supAndRepLayout
									.getLayoutParams();

							layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
							int pubLayoutHeight = supAndRepLayout.getHeight();
							// 按照点击的Y坐标来决定PopupWindow弹出的位置
							int layoutY = (int) downY - pubLayoutHeight * 3 / 4;
							if (layoutY < 0) {
								layoutY = 0;
							} else if (layoutY > commentsWebView.getHeight()
									- pubLayoutHeight) {
								layoutY = commentsWebView.getHeight()
										- pubLayoutHeight;
							}
							layoutParams.setMargins(0, layoutY, 0, 0);
							supAndRepLayout.setLayoutParams(layoutParams);
							supAndRepLayout.setVisibility(View.VISIBLE);
						}
						// The tap that dismissed the panel is not taken as a reply, so it rearms
						// the panel and drops the floor.
						if (supAndRepLayout.getVisibility() == View.GONE) {
							supAndRepLayout.setVisibility(View.INVISIBLE);
							replyFloor2 = null;
						}

						conentEditText.setVisibility(View.VISIBLE);
						inputLayout.setVisibility(View.GONE);
						// The keyboard hide below triggers a BIGGER resize; this flag makes
						// resizeHandler keep the reply floor for that one resize.
						isClickToHide = true;
						imm.hideSoftInputFromWindow(
								conentEditText.getWindowToken(), 0);// 隐藏输入键盘
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning true for every URL keeps the WebView from navigating; only comment
				// URLs have any effect.
				return true;
			}
		});

		// 判断是否文章有评论
		if (noComment == false) {// 有评论，加载评论进来
			// The first load always uses reverse=0, matching positiveSequence's initial false.
			loadBaseUrl(commentsUrl + articleModel.getId()
					+ "?support=1&reverse=0");
			noCommentView.setVisibility(View.GONE);
		} else {// 无评论，加载为空图标显示出来
			noCommentView.setVisibility(View.VISIBLE);
			loadingProgressBar.setVisibility(View.GONE);
		}

	}

}

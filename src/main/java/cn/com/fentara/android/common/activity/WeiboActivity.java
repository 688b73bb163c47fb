/*
 * Lets a logged-in user edit and post a status, with an optional image, to Sina Weibo through the
 * weibo4andriod client. onCreate fills the screen from intent extras, keeps a live count of
 * characters left out of 140 and wires the logout, back and submit buttons. Submit checks the
 * network and blank text, then runs WeiboShareAsyncTask, which fetches or opens the image, posts
 * with the stored token and secret and returns a result word that onPostExecute maps to a toast.
 * Only success leaves the screen.
 */
package cn.com.fentara.android.common.activity;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.db.UserDBHelper;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.NetworkUtils;
import cn.com.fentara.android.common.utils.SkinUtils;

import com.imofan.android.basic.Mofang;

import java.io.File;
import java.net.URLEncoder;

import weibo4andriod.Status;
import weibo4andriod.Weibo;
import weibo4andriod.WeiboException;

public class WeiboActivity extends Activity {
	private String weiboUserName = null;
	private String weiboUserPass = null;
	private EditText contentEditText = null;
	private TextView countTextView = null;
	private ProgressBar weiboShareProgressBar = null;
	private String weiboFilePath = null;
	private String weiboFileType = null;
	/**
	 * Set by the task on each submit and not reset between submits; a downloaded copy is deleted
	 * in the task's finally block.
	 */
	private File weiboShareFile = null;
	private Status weiboStatus = null;

	/**
	 * Deletes the stored rows of type sina for the current user name through a bound parameter;
	 * errors are printed and swallowed.
	 */
	public void logoutWeibo() {
		SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
		try {
			db.execSQL("delete from passport_data where type='sina' and username = ?",
					new Object[] { weiboUserName });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_share_activity);
		SkinUtils.setSkin(WeiboActivity.this,
				(RelativeLayout) findViewById(R.id.weibo_share_activity_banner),
				"app_banner_background.png");
		// The file path and type come through getStringExtra and may be absent, which makes the
		// post text-only.
		weiboUserName = getIntent().getExtras().getString("weiboUserName");
		weiboUserPass = getIntent().getExtras().getString("weiboUserPass");
		weiboFilePath = getIntent().getStringExtra("weiboFilePath");
		weiboFileType = getIntent().getStringExtra("weiboFileType");
		String content = getIntent().getExtras().getString("weiboContent");
		contentEditText = (EditText) findViewById(R.id.weibo_share_activity_content);
		contentEditText.setText(content);
		countTextView = (TextView) findViewById(R.id.weibo_share_count);
		// Characters left out of 140, e.g. 20 prefilled characters show 120; text past 140 shows a
		// negative count, since nothing caps the input.
		final int leftCount = 140 - contentEditText.getText().toString().length();
		countTextView.setText("还可以输入" + leftCount + "字");
		// Platform id 1 is the same one used by the logout button and by getTokenAndSecret in the
		// task.
		String displayName = UserDBHelper.getPlatUserScreeName(1);
		((TextView) findViewById(R.id.weibo_share_activity_displayname))
				.setText(displayName);
		((Button) findViewById(R.id.weibo_share_activity_logout))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Clears platform 1 through UserDBHelper rather than logoutWeibo, then
						// leaves the screen.
						UserDBHelper.loginOutPlat(1);
						WeiboActivity.this.onBackPressed();
					}
				});
		((ImageButton) findViewById(R.id.weibo_share_activity_back))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						WeiboActivity.this.onBackPressed();
					}
				});
		((TextView) findViewById(R.id.weibo_share_activity_submit))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(contentEditText
								.getWindowToken(), 0);
						if (!NetworkUtils
								.isNetworkAvailable(getApplicationContext())) {
							Toast.makeText(WeiboActivity.this, "未找到网络连接！",
									Toast.LENGTH_SHORT).show();
						} else if (contentEditText.getText() == null
								|| ("".equals(contentEditText.getText()
										.toString().trim()))
								&& contentEditText.getText() != null) {
							// Since && binds tighter than ||, the test above is true for null text
							// or text that is blank after trimming, e.g. three spaces.
							Toast.makeText(WeiboActivity.this,
									"提交内容为空,请填写内容！",
									Toast.LENGTH_SHORT).show();
						} else {
							// The bar is looked up only here, before the task starts, so
							// onPostExecute finds it assigned.
							weiboShareProgressBar = (ProgressBar) findViewById(R.id.weibo_share_refresh_loadprogress);
							weiboShareProgressBar.setVisibility(View.VISIBLE);
							new WeiboShareAsyncTask().execute("");
						}
					}
				});
		contentEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				final int leftCount = 140 - contentEditText.getText().toString().length();
				countTextView.setText("还可以输入" + leftCount + "字");
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
	}

	class WeiboShareAsyncTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				// With no path or an empty one, or a type other than network or local,
				// weiboShareFile keeps its previous value, which is null on a first submit.
				if (weiboFilePath != null && !"".equals(weiboFilePath)) {
					if ("network".equals(weiboFileType)) {
						// A remote image is downloaded into the app's files directory; a failed
						// download ends the task with Error before anything is posted.
						weiboShareFile = new File(getFilesDir(),"weiboshare.jpg");
						try {
							HttpUtils.download(weiboFilePath, weiboShareFile, false);
						} catch (Exception e) {
							e.printStackTrace();
							return "Error";
						}
					} else if ("local".equals(weiboFileType)) {
						weiboShareFile = new File(weiboFilePath);
					}
				}
				System.setProperty("weibo4j.oauth.consumerKey",Weibo.CONSUMER_KEY);
				System.setProperty("weibo4j.oauth.consumerSecret",Weibo.CONSUMER_SECRET);
				Weibo weibo = new Weibo();
				// The two stored values go to setToken as its first and second arguments.
				String weiboUserVerify[] = UserDBHelper.getTokenAndSecret(1);
				weibo.setToken(weiboUserVerify[0],weiboUserVerify[1]);
				if (weiboShareFile != null) {
					// Only the image upload URL-encodes the text; the text-only update sends it as
					// typed.
					weiboStatus = weibo.uploadStatus(URLEncoder.encode(contentEditText.getText().toString()),weiboShareFile);
				} else {
					weiboStatus = weibo.updateStatus(contentEditText.getText().toString());
				}
				if ("".equals(weiboStatus.getText())) {
					return "Invalid";
				} else {
					return "Succeed";
				}
			} catch (WeiboException we) {
				we.printStackTrace();
				// HTTP 400 splits on whether the message contains 40076 (Illegal) or not
				// (Invalid), 401 becomes Unvalidate, and any other status becomes Error.
				if (we.getStatusCode() == 400) {
					if (we.getMessage().contains("40076")) {
						return "Illegal";
					} else {
						return "Invalid";
					}
				} else if (we.getStatusCode() == 401) {
					return "Unvalidate";
				} else {
					return "Error";
				}
			} catch (Exception e) {
				// Any other failure, including a null status from the client, maps to Unkown.
				e.printStackTrace();
				return "Unkown";
			} finally {
				// Deletes only a downloaded copy; a local file the caller pointed to is never
				// removed.
				if ("network".equals(weiboFileType) && weiboShareFile != null && weiboShareFile.exists()) {
					weiboShareFile.delete();
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Every result hides the bar; all results but Succeed keep the screen and its text for
			// another try.
			weiboShareProgressBar.setVisibility(View.INVISIBLE);
			if ("Succeed".equals(result)) {
				onBackPressed();
				Toast.makeText(WeiboActivity.this, "分享成功.",Toast.LENGTH_SHORT).show();
			} else if ("Invalid".equals(result)) {
				Toast.makeText(WeiboActivity.this, "发送失败，请不要重复发送！",Toast.LENGTH_SHORT).show();
			} else if ("Illegal".equals(result)) {
				Toast.makeText(WeiboActivity.this, "发送失败，内容中包含非法词汇！",Toast.LENGTH_SHORT).show();
			} else if ("Unvalidate".equals(result)) {
				Toast.makeText(WeiboActivity.this,"用户名或密码错误，请注销后重新登录！",Toast.LENGTH_SHORT).show();
			} else if ("Unkown".equals(result)) {
				Toast.makeText(WeiboActivity.this, "发送超时，请重新发送.",Toast.LENGTH_SHORT).show();
			} else if ("Error".equals(result)) {
				Toast.makeText(WeiboActivity.this, "发送失败，请重新发送.",Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	  
	@Override
  	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}

	@Override
  	protected void onResume() {
		super.onResume();
		Mofang.onResume(this, "微博分享");
	}

}

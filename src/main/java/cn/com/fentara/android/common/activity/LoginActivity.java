/*
 * Logs in with a user name and password: a button click reads both fields, shows the progress bar
 * and calls AccoutUtils.login on a worker thread. The integer result comes back as the "what" of
 * an empty message, and the handler, on the UI thread, hides the progress bar and shows a message
 * for the result. Code 1 sets result 1 and closes the screen; -1, -3, -4 and -5 each have their
 * own message, and any other code gets a generic server-error message.
 */
package cn.com.fentara.android.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.common.utils.AccoutUtils;

import com.imofan.android.basic.Mofang;

/**
 * 通行证登录：成功后返回结果 1
 */
public class LoginActivity extends Activity {
	private EditText usernameView;
	private EditText passwordView;
	private ProgressBar progressBar;

	/**
	 * Created while the activity is constructed, which happens on the main thread, so messages
	 * from the worker thread are handled on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Hidden for every result, so the bar never stays visible.
			progressBar.setVisibility(View.INVISIBLE);
			switch (msg.what) {
			case 1:
				Toast.makeText(LoginActivity.this, "登录成功！", Toast.LENGTH_SHORT).show();
				// Callers check for result 1 to know the login succeeded.
				setResult(1);
				finish();
				break;
			case -1:
				Toast.makeText(LoginActivity.this, "登录失败，用户名或密码不正确!", Toast.LENGTH_SHORT).show();
				break;
			case -3:
				Toast.makeText(LoginActivity.this, "用户名或密码不能为空!", Toast.LENGTH_SHORT).show();
				break;
			case -4:
				Toast.makeText(LoginActivity.this, getString(R.string.hit_network_failure), Toast.LENGTH_SHORT).show();
				break;
			case -5:
				Toast.makeText(LoginActivity.this, getString(R.string.hit_prase_json_failure), Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(LoginActivity.this, "服务器出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_login_activity);
		usernameView = (EditText) findViewById(R.id.common_login_username);
		passwordView = (EditText) findViewById(R.id.common_login_password);
		progressBar = (ProgressBar) findViewById(R.id.login_progress);
		findViewById(R.id.common_login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so a field with only spaces is sent empty; there is no empty check
				// here, and the handler's -3 case carries the empty-field message.
				final String username = usernameView.getText().toString().trim();
				final String password = passwordView.getText().toString().trim();
				progressBar.setVisibility(View.VISIBLE);
				new Thread() {
					@Override
					public void run() {
						handler.sendEmptyMessage(AccoutUtils.login(username, password));
					}
				}.start();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the onResume call below for page tracking.
		Mofang.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Mofang.onResume(this, "通行证登录");
	}
}

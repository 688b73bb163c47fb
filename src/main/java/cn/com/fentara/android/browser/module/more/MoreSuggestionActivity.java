/*
 * Collects a feedback message typed on screen and posts it as a UTF-8 form to a configured
 * endpoint, together with device ID, model, OS version, app name and app version. The submit
 * button calls sendSuggestion, which hides the keyboard and checks network, blank text and length
 * before showing the progress bar and starting SubmitSuggestionAsyncTask. The task does the HTTP
 * POST off the UI thread and returns a message string. onPostExecute hides the progress bar and
 * toasts that string, and only for the success message does it schedule the back action after a
 * delay.
 */
package cn.com.fentara.android.browser.module.more;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.NetworkUtils;

import com.imofan.android.basic.Mofang;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class MoreSuggestionActivity extends BaseActivity{

	private TelephonyManager telephonyManager = null;

	private TextView suggestionTextView = null;

	private ProgressBar suggestionProgressBar = null;

	/**
	 * backHandler and backRunnable let a successful submission leave the screen later, since
	 * onPostExecute posts backRunnable with a delay rather than calling onBackPressed at once.
	 */
	protected Handler backHandler = new Handler();
	protected Runnable backRunnable = new Runnable() {
		@Override
		public void run() {
			onBackPressed();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_suggestion_activity);

		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		suggestionTextView = (TextView) findViewById(R.id.more_suggestion_content);
		suggestionProgressBar = (ProgressBar) findViewById(R.id.more_suggestion_refresh_loadprogress);

		this.setBackListener();
		this.setSubmitListener();

	}

	@Override
	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the Mofang.onPause call in onPause, and the second argument is a fixed page
		// label for this screen.
		Mofang.onResume(this, "更多-意见反馈");
	}

	protected void sendSuggestion() {
		// The keyboard is hidden before any check, so it closes even when the submission is then
		// refused.
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(
				suggestionTextView.getWindowToken(), 0);
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			showMiniToast("未找到网络连接！");
			return;
		} 
		// The text is trimmed before comparing, so text of only spaces counts as empty and is
		// refused.
		if (suggestionTextView.getText() == null || (suggestionTextView.getText() != null && "".equals(suggestionTextView.getText().toString().trim()))){
			showMiniToast("提交内容为空,请填写内容！");
			return;
		}
		// The untrimmed length is counted in chars: 1000 passes, 1001 is refused, and leading or
		// trailing spaces count toward the limit.
		if (suggestionTextView.getText() != null && suggestionTextView.getText().length() > 1000){
			showMiniToast("意见内容请不要超过1000字！");
			return;
		}
		// Stays visible until onPostExecute sets it back to INVISIBLE.
		suggestionProgressBar.setVisibility(View.VISIBLE);

		SubmitSuggestionAsyncTask submitSuggestionAsyncTask = new SubmitSuggestionAsyncTask();
		// The argument is not read by doInBackground, and a new task is built on each call because
		// an AsyncTask instance can be executed only once.
		submitSuggestionAsyncTask.execute("");

	}

	protected void setBackListener() {
		ImageButton helpBackBtton = (ImageButton) findViewById(R.id.more_suggestion_activity_back);
		helpBackBtton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	protected void setSubmitListener() {
		Button helpSubmitBtton = (Button) findViewById(R.id.more_suggestion_activity_submit);
		helpSubmitBtton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSuggestion();
			}
		});
	}

	class SubmitSuggestionAsyncTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// If the configured value is not an http or https URL, no request is made and the
			// invalid-address message is returned.
			StringBuilder baseUrl = new StringBuilder(Config.getInterface("intf-suggestion-submit"));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("deviceId", telephonyManager.getDeviceId()));
			nameValuePairs.add(new BasicNameValuePair("systemModel", "Android-"+ android.os.Build.MODEL));
			nameValuePairs.add(new BasicNameValuePair("systemVersion", android.os.Build.VERSION.RELEASE));
			nameValuePairs.add(new BasicNameValuePair("content", suggestionTextView	.getText() + ""));
			nameValuePairs.add(new BasicNameValuePair("appName", Env.client));
			nameValuePairs.add(new BasicNameValuePair("appVersion",	Env.versionName));
			
			if (!URLUtil.isNetworkUrl(baseUrl.toString())) {
				result = "参数有误，地址无效！";
			} else {
				HttpClient httpClient = null;
				HttpPost postRequest = null;
				try {
					postRequest = new HttpPost(baseUrl.toString());
					postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
					HttpParams httpParams = new BasicHttpParams();
					// Connect and read timeouts are 30000 ms each, so a stalled server fails after
					// about 30 seconds and the timeout exception lands in the general catch.
					HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
					HttpConnectionParams.setSoTimeout(httpParams, 30000);
					httpClient = new DefaultHttpClient(httpParams);
					HttpResponse response = httpClient.execute(postRequest);
					// Only status 200 counts as success, and any other code, including other 2xx
					// codes, gets the resubmit message.
					if(response.getStatusLine().getStatusCode() == 200){
						result = "提交成功，感谢您的宝贵意见！";
					}else{
						// shown by onPostExecute on the UI thread
						result = "服务器暂时无法访问，请重新提交！";
					}
					
				} catch (UnknownHostException e) {
					// Unresolvable host names throw UnknownHostException, caught before the
					// general Exception so they get their own message.
					e.printStackTrace();
					result = "服务器暂时无法访问，请稍候再试！";
				} catch (Exception e) {
					e.printStackTrace();
					result = "提交错误，请重新提交！";
				} finally {
					// The connection manager is shut down whether the request returned or threw,
					// releasing the client's connections.
					if (httpClient != null && httpClient.getConnectionManager() != null) {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			suggestionProgressBar.setVisibility(View.INVISIBLE);
			showMiniToast(result);
			// Success is detected by exact match with the text set in doInBackground, so editing
			// either string alone stops the delayed back action.
			if ("提交成功，感谢您的宝贵意见！".equals(result)) {
				// After 2000 ms backRunnable calls onBackPressed and the screen is left.
				backHandler.postDelayed(backRunnable, 2000);
			}
			super.onPostExecute(result);
		}
	}

	protected void showMiniToast(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		// The toast is anchored to the bottom edge with zero x and y offsets.
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
	}
}

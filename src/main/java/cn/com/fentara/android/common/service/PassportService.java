/*
 * Keeps the login state in the local SQLite table passport_data, reached through Env.dbHelper. The
 * getters read only the first row: passport ID, session ID, and the nick name with a fallback to
 * the user name. isLogin treats a non-empty session ID as logged in. loginOut and
 * insertPassportUserName update every row with a null where clause. binding posts account and
 * OAuth data on a background thread and hands the response text to a BindListener.
 */
package cn.com.fentara.android.common.service;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.ui.SimpleToast;
import cn.com.fentara.android.common.utils.HttpUtils;

public class PassportService {

	/** 开放平台注册接口 */
	public static String INTERFACE_REGISTER_OPEN = Config.getInterface("intf-passport-register-open");
	
	/**
	 * 获取当前登录用户的通行证ID
	 * @return
	 */
	public static String getPassportId() {
		String passportId = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase sdb = Env.dbHelper.getWritableDatabase();
			cursor = sdb.rawQuery("select * from passport_data", null);// 返回游标指针
			// On an empty table moveToNext fails, the column is never read, and null is returned.
			if (cursor.moveToNext() && cursor.getCount() > 0) {
				passportId = cursor.getString(cursor
						.getColumnIndex("passport_id"));

			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return passportId;
	}
	
	/**
	 * 获取当前登录用户的通用会话ID
	 * @return
	 */
	public static String getCommonSessionId() {
		String commonSessionId = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase sdb = Env.dbHelper.getWritableDatabase();
			cursor = sdb.rawQuery("select * from passport_data", null);// 返回游标指针
			if (cursor.moveToNext() && cursor.getCount() > 0) {
				commonSessionId = cursor.getString(cursor
						.getColumnIndex("session_id"));

			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return commonSessionId;
	}

	/**
	 * 获取当前登录用户的用户名
	 * @return
	 */
	public static String getPassportUserName() {
		String userName = null;
		String nickName = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase sdb = Env.dbHelper.getWritableDatabase();
			cursor = sdb.rawQuery("select * from passport_data", null);// 返回游标指针
			if (cursor.moveToNext() && cursor.getCount() > 0) {
				userName = cursor.getString(cursor
						.getColumnIndex("username"));
				// 再取昵称，如果昵称为空，则返回用户名
				nickName = cursor.getString(cursor
						.getColumnIndex("nick_name"));
			
			}
		} catch (Exception e) {
			// Any query error yields "", because an empty nick name falls back to the user name,
			// which is also "".
			nickName = "";
			userName = "";
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// For example, nick_name "" and username "abc" return "abc".
		if ((nickName == null)||(nickName.equals(""))){
			return userName;
		}
		return nickName;
	}
	
	
	/**
	 * 写入用户名
	 * 
	 * @param userName
	 * @return
	 */
	public static boolean insertPassportUserName(String userName) {
		SQLiteDatabase sdb = Env.dbHelper.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put("nick_name", userName);
		// A null where clause updates every row, and true is returned whatever the outcome.
		sdb.update("passport_data", value, null, null);
		return true;
	}
	
	/**
	 * 判断是否登录
	 * @return
	 */
	public static boolean isLogin(){
		String commonSessionId = PassportService.getCommonSessionId();
		// isLogin relies on getCommonSessionId, so it is false both when the table is empty and
		// after loginOut blanks session_id.
		if ((commonSessionId==null)||"".equals(commonSessionId)){
			return false;
		}else {
			return true;
		}
	}


	/**
	 * 登出
	 * @return
	 */
	public static boolean loginOut() {
		Cursor cursor = null;
		try {
			SQLiteDatabase sdb = Env.dbHelper.getWritableDatabase();
			cursor = sdb.rawQuery("select * from passport_data", null);// 返回游标指针
			// The update runs only when at least one row exists, and the session ID is blanked,
			// not deleted, so getCommonSessionId then returns "".
			if (cursor.moveToNext() && cursor.getCount() > 0) {
				ContentValues value = new ContentValues();
				value.put("session_id", "");
				sdb.update("passport_data", value, null, null);

			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return true;
		
	}
	

	/**
	 * 把账号和微博的uid、token、secret提交到服务器进行绑定，结果交给bindListener
	 */
	public static void binding(final String username,
			final String passWord, final String open_account_id,
			final String screen_name, final String oauth_token,
			final String oauth_token_secret,  final Activity activity,final BindListener bindListener) {

		new Thread(new Runnable() {
			public void run() {
				String url = INTERFACE_REGISTER_OPEN 
						+ "?json=1&type=sina_lady&req_enc=utf-8&resp_enc=utf-8";
				HttpUtils.HttpMessage msg = new HttpUtils.HttpMessage();
				msg.setUrl(url);
				msg.addRequestParameter("username", username);
				msg.addRequestParameter("password", passWord);
				msg.addRequestParameter("open_account_id", open_account_id);
				msg.addRequestParameter("screen_name", screen_name);
			    msg.addRequestParameter("bind", "1");
				// The OAuth token, secret and account ID travel as one cookie value in
				// query-string form under the name sina_lady.access_token.
				String cookie = "oauth_token=" + oauth_token + "&"
						+ "oauth_token_secret=" + oauth_token_secret + "&"
						+ "user_id=" + open_account_id;
				msg.addRequestCookie("sina_lady.access_token", cookie);
				msg.setRequestMethod(1);
				HttpUtils.HttpMessage resp;
				try {
					resp = HttpUtils.invoke(msg);
					// The listener is called on the worker thread. An exception thrown inside bind
					// is caught below and shows the failure toast.
					bindListener.bind(resp.getResponseString());

				} catch (Exception e) {

					e.printStackTrace();
					
					// On any failure the listener is not called, and the user sees "绑定失败" instead.
					SimpleToast.show(activity, "绑定失败", Toast.LENGTH_SHORT);
				}
			}
		}).start();
	}
	
	public interface BindListener{
		public void bind(String responseString);
	}
	
	
}

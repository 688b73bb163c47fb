/*
 * Signs a user in by posting the name and password to the configured passport login interface.
 * When the JSON answer has a status of 0, it replaces the contents of passport_data with one row
 * built from the returned ids and names. Every other outcome comes back as one of the negative
 * codes. The remaining methods pass login state, the current user name and sign-out on to
 * PassportService.
 */
package cn.com.fentara.android.common.utils;

import android.database.sqlite.SQLiteDatabase;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.model.PassportAccount;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.service.PassportService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统一账号（通行证）登录，账号保存在 passport_data
 */
public class AccoutUtils {

	/**
	 * @return 1 成功，-1 用户名或密码错误，-2 服务器出错，-3 未输入，-4 网络错误，-5 解析失败
	 */
	public static int login(String username, String password) {
		// Null and empty are treated the same, so no request is sent when either field is blank.
		if (username == null || password == null || "".equals(username) || "".equals(password)) {
			return -3;
		}
		HttpUtils.HttpMessage message = new HttpUtils.HttpMessage();
		message.setUrl(Config.getInterface("intf-passport-login"));
		// The value 1 selects POST in HttpMessage, so the name and password travel in the form
		// body rather than in the URL.
		message.setRequestMethod(1);
		message.addRequestParameter("username", username);
		message.addRequestParameter("password", password);
		String response;
		try {
			response = HttpUtils.invoke(message).getResponseString();
		} catch (IOException e) {
			e.printStackTrace();
			return -4;
		}
		// invoke leaves the response null for any status other than 200, so that case is reported
		// as a server error rather than a network one.
		if (response == null) {
			return -2;
		}
		try {
			JSONObject json = new JSONObject(response);
			// A missing status key throws JSONException and gives -5, while a present non-zero
			// status gives -1 without touching the table.
			if (json.getInt("status") != 0) {
				return -1;
			}
			SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
			// Existing rows are deleted before the insert, so after a successful login the table
			// holds just this account.
			db.delete("passport_data", null, null);
			db.execSQL("insert into passport_data(passport_id,session_id,username,nick_name,type) values(?,?,?,?,?)",
					new Object[] { json.getString("userId"), json.getString("sessionId"), json.getString("username"),
							json.optString("nickName"), "common" });
			return 1;
		} catch (JSONException e) {
			e.printStackTrace();
			return -5;
		}
	}

	/**
	 * 当前登录的账号，未登录时为 null
	 */
	public static PassportAccount getAccout() {
		if (!PassportService.isLogin()) {
			return null;
		}
		return new PassportAccount(PassportService.getPassportUserName());
	}

	public static boolean isLogin(String type) {
		return PassportService.isLogin();
	}

	public static void logout(String type) {
		PassportService.loginOut();
	}
}

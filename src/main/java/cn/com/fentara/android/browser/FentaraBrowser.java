/*
 * Sets up process-wide state when the application starts: version info, database helper, storage
 * and cache folders, display and telephony handles, in-app link routing and the settings held by
 * Config. The settings must be loaded before the background thread starts, because that thread
 * looks up the version interface through Config. The running version stored first is what the
 * fetched version is compared against. exit lets a screen close the app through a confirmation
 * dialog on the outermost activity.
 */
package cn.com.fentara.android.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import cn.com.fentara.android.browser.module.information.InformationArticleActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.db.DBHelper;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.URIUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 应用入口：初始化运行环境，提供退出
 */
public class FentaraBrowser extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// 文章翻页、论坛精华帖检查等在主线程读取网络，允许主线程访问网络
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
		try {
			// If this lookup throws, the version fields stay unset and startup continues.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			Env.versionName = info.versionName;
			Env.versionCode = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Env.dbHelper = new DBHelper(this);
		File appDir = new File(Environment.getExternalStorageDirectory(), Env.client);
		Env.downloadDir = new File(appDir, "download");
		// mkdirs creates both the app folder and its download subfolder in one call.
		Env.downloadDir.mkdirs();
		Env.offlineUnZip = new File(appDir, "offline").getAbsolutePath();
		Env.display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Env.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		HttpUtils.cacheDir = new File(getCacheDir(), "http");
		// 应用内链接：fentara://article/文章ID 打开文章页
		HashMap<String, URIUtils.URIInfo> uris = new HashMap<String, URIUtils.URIInfo>();
		uris.put("fentara://article/", new URIUtils.URIInfo("文章", InformationArticleActivity.class));
		URIUtils.init(uris);
		Config.initWithoutNetwork(this);
		// 最新版本信息，供检查更新：只记下比正在运行的更新的版本
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject version = new JSONObject(HttpUtils.invokeText(Config.getInterface("intf-version")));
					int versionCode = version.getInt("versionCode");
					// Only a newer build is recorded: running 12 with 13 on the server sets the
					// latest fields, while 12 or lower leaves them untouched. A missing
					// versionCode throws into the catch and nothing is recorded, and optString
					// turns an absent remind into empty text.
					if (versionCode > Env.versionCode) {
						Env.latestVersionCode = versionCode;
						Env.latestVersionApk = version.getString("apk");
						Env.latestVersionRemind = version.optString("remind");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 退出程序：在最顶层的界面上确认后关闭
	 */
	public void exit(Activity parent) {
		if (parent == null) {
			return;
		}
		// An embedded activity has a parent, so climbing to the top makes the dialog and finish
		// act on the outermost screen; e.g. a page inside a host resolves to the host.
		while (parent.getParent() != null) {
			parent = parent.getParent();
		}
		// Copied to a final local so the click listener can capture it.
		final Activity root = parent;
		// Cancel passes a null listener, so it only dismisses the dialog.
		new AlertDialog.Builder(root).setTitle(R.string.hit_app_exit_title).setMessage(R.string.hit_app_exit_text)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						root.finish();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}

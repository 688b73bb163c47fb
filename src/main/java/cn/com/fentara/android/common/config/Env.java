/*
 * Static fields shared across the app, filled in at startup.
 */
package cn.com.fentara.android.common.config;

import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.TelephonyManager;
import android.view.Display;

import java.io.File;

/**
 * 运行环境，由 FentaraBrowser.onCreate 初始化
 */
public class Env {
	public static String logTagPrefix = "Fentara-";

	public static int appID = 6;
	public static String client = "fentara";

	public static String versionName = "";
	public static int versionCode = 0;

	// 最新版本信息；为空表示已是最新版本
	public static int latestVersionCode = 0;
	/**
	 * Together with latestVersionCode and latestVersionRemind, this describes a newer version when
	 * one exists.
	 */
	public static String latestVersionApk = "";
	public static String latestVersionRemind = "";

	/**
	 * Every DB helper class reads this, so it must be set before any of them is used.
	 */
	public static SQLiteOpenHelper dbHelper;

	// 离线下载设置：wifi 或 close_offline
	public static String OFFLINE_SETTING = "close_offline";
	// 离线文章解压目录
	public static String offlineUnZip;
	// 图片保存目录
	public static File downloadDir;

	public static Display display;
	public static String userAgent;
	/**
	 * Set at startup like display and userAgent; until then these fields are null.
	 */
	public static TelephonyManager telephonyManager;

	public static boolean isUltrabook = false;
	public static boolean isFirstIntoApp = false;
}

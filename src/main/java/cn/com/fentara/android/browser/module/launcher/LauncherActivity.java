/*
 * Shows a splash screen with skin images applied to its views, then after about two seconds opens
 * MoreMainActivity and passes on the incoming "refresh" extra. The first onResume starts
 * PreloadThread. That thread runs configuration, channel and default-setting initialisation and
 * launches two background threads: one fetches and unpacks a skin package, and one preloads forum
 * and brand data for some app IDs. It then waits until two seconds have passed since it began and
 * posts to a main-looper Handler, whose forwordActivity starts the next screen and finishes this
 * one. Skin state lives in the "Fentara_skins" preferences and the private "skin" directory.
 */
package cn.com.fentara.android.browser.module.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.module.bbs.BbsApiService;
import cn.com.fentara.android.browser.module.more.MoreMainActivity;
import cn.com.fentara.android.browser.module.more.MoreSettingActivity;
import cn.com.fentara.android.browser.module.product.ProductApiService;
import cn.com.fentara.android.browser.utils.ChannelUtils;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.FileUtils;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.SkinUtils;
import cn.com.fentara.android.common.utils.ZipUtils;

import com.imofan.android.basic.Mofang;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 启动页
 */
public class LauncherActivity extends BaseActivity {
	private static final String TAG = Env.logTagPrefix + LauncherActivity.class.getSimpleName();

	private LinearLayout launcher_background;
	private ImageView app_copyright;
	private ImageView app_logo;
	private ImageView app_logo1;
	private ImageView app_name;

	/**
	 * Splash duration in seconds; the wait loop compares elapsed milliseconds against STAY * 1000,
	 * which is 2000 ms.
	 */
	private final int STAY = 2;
	private boolean preloadStarted = false;

	/**
	 * Bound to the main looper so the screen switch runs on the UI thread even though
	 * PreloadThread sends the message; the message content is ignored.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(final Message msg) {
			forwordActivity(LauncherActivity.this, MoreMainActivity.class);
		}
	};

	/**
	 * Removes every entry of the private "skin" directory, which covers both the downloaded zip
	 * and its unpacked files.
	 */
	private void cleanSkins() {
		// 删除文件夹内容
		File skinDir = this.getDir("skin", MODE_PRIVATE);
		File[] skinFiles = skinDir.listFiles();

		for (int i = 0; i < skinFiles.length; i++) {
			// 删除子目录下的文件内容
			FileUtils.delete(skinFiles[i]);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Mofang.enableCrashCollector(this);
		setContentView(R.layout.launcher);
		initViews();

		// Read here and copied into the next Intent by forwordActivity, so the flag passes through
		// to the next screen.
		refresh = getIntent().getBooleanExtra("refresh", false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 魔方
		Mofang.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 魔方
		Mofang.onResume(this, "启动界面");

		// 启动加载线程，只启动一次：暂停不会停止它，恢复时也不再启动
		if (!preloadStarted) {
			preloadStarted = true;
			new PreloadThread(handler).start();
		}
	}

	private class PreloadThread extends Thread {
		private Handler handler;

		public PreloadThread(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			// Taken before initialisation, so the time spent initialising counts toward the
			// two-second stay instead of adding to it.
			long ts = System.currentTimeMillis();
			// 初始化变量和资源
			try {
				// 初始化系统配置信息
				Config.initWithoutNetwork(LauncherActivity.this);
				// 初始化渠道
				ChannelUtils.initClinetChannel(LauncherActivity.this);
				// 默认的网络设置
				MoreSettingActivity.defaultNetworkSetting();
				// 默认的推送设置
				MoreSettingActivity.initPushSetting();

				// 更新皮肤，当皮肤日期晚于当前版本才更新
				new Thread(new Runnable() {
					@Override
					public void run() {
						downLoadNewSkins();
					}
				}).start();

				// 加载根版块数据
				new Thread() {
					@Override
					public void run() {
						// Root forums preload only for app IDs 6 and 5; the brand list also needs
						// Config.WEBSITE to be 2.
						if (Env.appID == 6  || Env.appID == 5) {
							BbsApiService.getInstance(LauncherActivity.this).getRootForum();

							if (Config.WEBSITE == 2) {
								ProductApiService.getInstance(LauncherActivity.this).getBrandList();
							}
						}
					}
				}.start();

			} catch (Exception ex) {
				// A failing step skips the remaining initialisation, but the splash still waits
				// and forwards.
				ex.printStackTrace();
			}

			// 展现封面画面
			try {
				while (true) {
					// Polls every 100 ms; if initialisation took 1500 ms, the loop sleeps about
					// five more times before elapsed time exceeds 2000 ms.
					if ((System.currentTimeMillis() - ts) > STAY * 1000) {
						break;
					} else {
						Thread.sleep(100);
					}
				}
			} catch (InterruptedException ex) {
				// An interrupt ends the wait early and the forward still happens.
				ex.printStackTrace();
			}

			handler.sendMessage(handler.obtainMessage());
		}
	}

	private boolean refresh = false;

	/**
	 * 跳转到指定页面并传递 refresh 标记，然后关闭启动页
	 * 
	 * @param context
	 * @param cls
	 */
	private void forwordActivity(final Context context, final Class<?> cls) {
		Intent intent = new Intent(context, cls);
		intent.putExtra("refresh", refresh);
		startActivity(intent);
		// Fades in the next screen, and finish removes the splash so Back does not return to it.
		overridePendingTransition(R.anim.fade, R.anim.hold);
		finish();
	}

	private void initViews() {
		launcher_background = (LinearLayout) findViewById(R.id.launcher_background);
		app_logo = (ImageView) findViewById(R.id.app_logo);
		app_logo1 = (ImageView) findViewById(R.id.app_logo1);

		SkinUtils.setSkin(LauncherActivity.this, launcher_background, "launcher_background.jpg");
		SkinUtils.setSkin4Src(LauncherActivity.this, app_logo, "app_logo.png");
		SkinUtils.setSkin4Src(LauncherActivity.this, app_logo1, "app_logo1.png");
	}

	// 判断是否初次进入app
	private boolean isFirstVisit() {
		// Writes the marker "viewnum" on the first call, so later calls find a non-empty value and
		// set Env.isFirstIntoApp to false.
		boolean firstVisit = false;
		SharedPreferences preferences = getSharedPreferences("app_visit", Context.MODE_PRIVATE);
		String visit = preferences.getString("count", "");
		if ("".equals(visit) || visit == null) {
			preferences.edit().putString("count", "viewnum").commit(); // 第一次进入的存储
			Env.isFirstIntoApp = true;
			firstVisit = true;
		} else {
			Env.isFirstIntoApp = false;
		}
		return firstVisit;
	}

	private void downLoadNewSkins() {
		SharedPreferences preferences = getSharedPreferences("Fentara_skins", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// When the stored app version (default "1.0.0") differs from the running one, old skins
		// are wiped before the check, so skins from another version are not kept.
		if (!preferences.getString("appVersion", "1.0.0").equals(Env.versionName)) {
			cleanSkins();
		}
		String url = Config.getInterface("intf-skin-config");
		HttpUtils.HttpMessage message = new HttpUtils.HttpMessage();
		message.setUrl(url);
		message.setRequestMethod(0);
		try {
			String response = HttpUtils.invoke(message).getResponseString();

			if (null != response && !"".equals(response)) {

				JSONObject patchs = new JSONObject(response);
				// The response maps version names to patch entries; only the running version's
				// entry is used.
				JSONObject patch = patchs.optJSONObject(Env.versionName);

				// With no stored date, the default is earlier than any realistic patch date, so
				// the first run downloads whatever the server lists.
				String currentVersion = preferences.getString("skinVersion", "2000-01-01 00:00:00");
				String newVersion = patch.getString("date");
				if (string2Date(currentVersion).before(string2Date(newVersion))) {
					// A newer entry with an empty patch-uri clears the skins instead and leaves
					// the stored version unchanged.
					if (patch.getString("patch-uri") != null && !"".equals(patch.getString("patch-uri"))) {
						// 下载更新皮肤包
						File packageFile = new File(this.getDir("skin", MODE_PRIVATE).getAbsolutePath() + File.separator + "fentara.zip");
						HttpUtils.download(patch.getString("patch-uri"), packageFile, false);
						// Unpacks into the same directory that holds the zip, where
						// SkinUtils-style lookups by file name can find the images.
						ZipUtils.unZipFolder(packageFile.getAbsolutePath(), this.getDir("skin", MODE_PRIVATE).getAbsolutePath());

						// Preferences change only after download and unpack succeed; an exception
						// keeps the old date, so the next launch tries again.
						editor.putString("skinVersion", patch.getString("date"));
						editor.putString("skinUrl", patch.getString("patch-uri"));
						editor.putString("appVersion", Env.versionName);
						editor.commit();
					} else {
						cleanSkins();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Date string2Date(final String str) throws ParseException {
		// Both stored and server date strings must match this pattern, or parse throws
		// ParseException, which downLoadNewSkins catches.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.parse(str);
	}
}

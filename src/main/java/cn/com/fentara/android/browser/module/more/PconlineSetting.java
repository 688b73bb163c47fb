/*
 * Builds a settings screen whose rows show and change the passport sign-in, the linked Sina Weibo
 * account, offline download mode and push messages, and which also open update, feedback, about
 * and cache-clearing screens. The lasting switches are name/value rows in the app_info table
 * reached through Env.dbHelper. getPushStatus and updatePushStatus read and write
 * pushMessage_status. updateNetworkStatus writes offline_status and copies it into
 * Env.OFFLINE_SETTING. The init* methods redraw one row each from the stored state, and they run
 * again after the login or bind screens return and after a sign-out. A single shared click
 * listener sends each tap to a handler chosen by view id.
 */
package cn.com.fentara.android.browser.module.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.offline.OfflineService;
import cn.com.fentara.android.common.activity.LoginActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.db.UserDBHelper;
import cn.com.fentara.android.common.oauth.SinaOAuth;
import cn.com.fentara.android.common.service.MessageService;
import cn.com.fentara.android.common.service.PassportService;
import cn.com.fentara.android.common.service.UpdateService;
import cn.com.fentara.android.common.utils.NetworkUtils;
import cn.com.fentara.android.common.utils.PreferencesUtils;
import cn.com.fentara.android.common.utils.StringUtils;

import com.imofan.android.basic.Mofang;

import java.io.File;

public class PconlineSetting extends Activity {
	private RelativeLayout loginPconline;
	private TextView loginPconlineText;
	private ImageView loginPconlineRightImg;
	private TextView loginPconlineRightText;
	private TextView bindSinaText;
	private RelativeLayout bindSina;
	private ImageView bindSinaRightImg;
	private TextView bindSinaRightText;
	private RelativeLayout bindQQ;
	private RelativeLayout offlineDownload;
	private TextView offlineDownloadState;
	private RelativeLayout pushNotification;
	private RelativeLayout checkUpdate;
	private RelativeLayout feedback;
	private RelativeLayout aboutPconline;
	private TextView cleanCache;
	private TextView currentVersionText;
	private TextView setting_pushstatus_open;
	private TextView setting_pushstatus_close;
	/**
	 * Request codes given to startActivityForResult; onActivityResult uses them to tell a return
	 * from the login screen apart from a return from the Weibo bind screen.
	 */
	private int LOGINPCONLINE_REQUESTCODE = 0;
	private int BINDSINA_REQUESTCODE = 1;
	/**
	 * Holds the value last read from the pushMessage_status row, or null when that row does not
	 * exist.
	 */
	private String pushStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pconline_setting);
		// init must come after setContentView, because initViews looks up every row with
		// findViewById, and before the layout is set those lookups would return null.
		init();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode and data are not checked, so both rows are redrawn from the stored state even
		// when the user backs out of the other screen.
		if (requestCode == LOGINPCONLINE_REQUESTCODE) {
			initLoginPconline();

			initBindSina();
		}else if(requestCode == BINDSINA_REQUESTCODE)
		{
			initBindSina();
			initLoginPconline();
		}
		
	}

	private void init() {
		initViews();
		setViewsItemListener();
	}

	private void initViews() {
		loginPconline = (RelativeLayout) findViewById(R.id.loginPconline);
		loginPconlineText = (TextView) findViewById(R.id.loginPconlineText);
		loginPconlineRightImg = (ImageView) findViewById(R.id.loginPconlineRightImg);
		loginPconlineRightText = (TextView) findViewById(R.id.loginPconlineRightText);
		bindSinaText = (TextView) findViewById(R.id.bindSinaText);
		bindSina = (RelativeLayout) findViewById(R.id.bindSina);
		bindSinaRightImg = (ImageView) findViewById(R.id.bindSinaRightImg);
		bindSinaRightText = (TextView) findViewById(R.id.bindSinaRightText);
		offlineDownload = (RelativeLayout) findViewById(R.id.offlineDownload);
		offlineDownloadState = (TextView) findViewById(R.id.offlineDownloadState);
		pushNotification = (RelativeLayout) findViewById(R.id.pushNotification);
		setting_pushstatus_open = (TextView) findViewById(R.id.setting_pushstatus_open);
		setting_pushstatus_close = (TextView) findViewById(R.id.setting_pushstatus_close);
		checkUpdate = (RelativeLayout) findViewById(R.id.checkUpdate);
		currentVersionText = (TextView) findViewById(R.id.currentVersionText);
		feedback = (RelativeLayout) findViewById(R.id.feedback);
		aboutPconline = (RelativeLayout) findViewById(R.id.aboutPconline);
		cleanCache = (TextView) findViewById(R.id.clean_cache);
		// These calls fill each row from stored state, so they must follow the view lookups above.
		initLoginPconline();
		initBindSina();
		initOfflineDownloadState();
		initPushStatus();
		initCurrentVersion();
		// When Env.appID is 132, the update and offline rows are hidden. Their click listeners are
		// still attached, but a GONE view cannot be tapped.
		if(Env.appID==132){
			checkUpdate.setVisibility(View.GONE);
			offlineDownload.setVisibility(View.GONE);
		}else{
			checkUpdate.setVisibility(View.VISIBLE);
			offlineDownload.setVisibility(View.VISIBLE);
		}
	}

	private void initCurrentVersion() {
		currentVersionText.setText("当前版本:" + Env.versionName);

	}

	private void initPushStatus() {
		// Only the exact string "yes" counts as on. A null value (no row) or any other value shows
		// the "off" label, and calling equals on the literal avoids a NullPointerException on
		// null.
		if ("yes".equals(getPushStatus())) {
			setting_pushstatus_open.setVisibility(View.VISIBLE);
			setting_pushstatus_close.setVisibility(View.INVISIBLE);
		} else {

			setting_pushstatus_open.setVisibility(View.INVISIBLE);
			setting_pushstatus_close.setVisibility(View.VISIBLE);
		}
	}

	private void initOfflineDownloadState() {
		Cursor cursor = null;
		// Only the first matching row is read. If no offline_status row exists,
		// Env.OFFLINE_SETTING keeps whatever value it already had.
		SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
		try {
			cursor = db.rawQuery("select * from app_info where name='offline_status'", null);
			if (cursor.moveToNext()) {
				if (cursor.getCount() > 0) {
					Env.OFFLINE_SETTING = cursor.getString(cursor.getColumnIndex("value"));
				}

			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		//如果非Wi-Fi更新方式，则认为是手动更新
		if (!"wifi".equals(Env.OFFLINE_SETTING)) {
			offlineDownloadState.setText("手动下载");
		} else {
			offlineDownloadState.setText("Wi-Fi下载");
		}

	}

	private void initBindSina() {
		// Platform argument 1 is the same one that bindSina and logout pass, so these three
		// methods check and clear the same binding.
		if (UserDBHelper.isWeiboLogin(1)) {
			bindSinaText.setText("已绑定新浪微博");
			bindSinaRightImg.setVisibility(View.GONE);
			bindSinaRightText.setVisibility(View.VISIBLE);
			bindSinaRightText.setText(UserDBHelper.getPlatUserScreeName(1));
		} else {
			bindSinaText.setText("绑定新浪微博");
			bindSinaRightImg.setVisibility(View.VISIBLE);
			bindSinaRightText.setVisibility(View.GONE);
		}

	}

	private void initLoginPconline() {
		if (PassportService.isLogin()) {
			loginPconlineText.setText("已登录通行证");
			loginPconlineRightImg.setVisibility(View.GONE);
			loginPconlineRightText.setVisibility(View.VISIBLE);
			loginPconlineRightText.setText(PassportService.getPassportUserName());

		} else {
			loginPconlineText.setText("登录通行证,方便发表评论");
			loginPconlineRightImg.setVisibility(View.VISIBLE);
			loginPconlineRightText.setVisibility(View.GONE);
		}

	}
	
	private void setViewsItemListener() {
		loginPconline.setOnClickListener(onClickListener);
		bindSina.setOnClickListener(onClickListener);
		offlineDownload.setOnClickListener(onClickListener);
		pushNotification.setOnClickListener(onClickListener);
		checkUpdate.setOnClickListener(onClickListener);
		feedback.setOnClickListener(onClickListener);
		aboutPconline.setOnClickListener(onClickListener);
		cleanCache.setOnClickListener(onClickListener);
	}

	/**
	 * One listener serves every row and picks a handler from the tapped view's id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.loginPconline:
				loginPconline();
				break;
			case R.id.bindSina:
				bindSina();
				break;
			case R.id.bindQQ:
				bindQQ();
				break;
			case R.id.offlineDownload:
				offlineDownload();
				break;
			case R.id.pushNotification:
				pushNotification();
				break;
			case R.id.checkUpdate:
				checkUpdate();
				break;
			case R.id.feedback:
				feedback();
				break;
			case R.id.aboutPconline:
				aboutPconline();
				break;
			case R.id.clean_cache:
				cleanCache();
				break;
			default:
				break;
			}
		}
	};

	private void loginPconline() {
		// Tapping while signed in offers to sign out instead of opening the login screen again.
		if (PassportService.isLogin()) {
			logout(R.id.loginPconline);
		} else {
			Intent intent = new Intent(PconlineSetting.this, LoginActivity.class);
			startActivityForResult(intent, LOGINPCONLINE_REQUESTCODE);
		}
	}

	private void bindSina() {
		if(UserDBHelper.isWeiboLogin(1)){
			logout(R.id.bindSina);
		}else{
			Intent intent=new Intent(PconlineSetting.this,SinaOAuth.class);
			// The static fromTo is set before startActivityForResult, so the value is already in
			// place when that activity starts.
			SinaOAuth.fromTo=SinaOAuth.AUTH_TYPE_BIND;
			startActivityForResult(intent, BINDSINA_REQUESTCODE);
		}
		
	}

	private void bindQQ() {

	}

	private void offlineDownload() {
		// Works as a toggle on Env.OFFLINE_SETTING. Any mode other than "wifi" opens a
		// confirmation dialog that turns Wi-Fi mode on, while "wifi" switches straight to
		// "close_offline" with no dialog.
		if (!"wifi".equals(Env.OFFLINE_SETTING)) {// 开启Wi-Fi自动下载功能
			new AlertDialog.Builder(PconlineSetting.this)
					.setTitle("请确认网络状态")
					.setMessage(
							"当开启Wi-Fi自动下载功能时，客户端会在Wi-Fi环境下定时更新最新的资讯文章，不会产生3G流量。是否确定打开Wi-Fi自动下载功能？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// The setting is written first, which also updates
									// Env.OFFLINE_SETTING. Then the OfflineService alarm is
									// scheduled, and the service is also started at once with type
									// OfflineService.AUTO.
									updateNetworkStatus("offline_status", "wifi");
									offlineDownloadState.setText("Wi-Fi下载");
                                    OfflineService.startAlarm(PconlineSetting.this);
                                    //首次点击开启offlineService
                                    Intent offlineServiceIntent = new Intent(PconlineSetting.this, OfflineService.class);
                                    offlineServiceIntent.putExtra("type",OfflineService.AUTO);
                                    startService(offlineServiceIntent);
								}
							})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
								}
							}).show();
		} else {
			// Switching off needs no confirmation. The stored value becomes close_offline, which
			// this row and initOfflineDownloadState both show as manual download.
			updateNetworkStatus("offline_status", "close_offline");
			offlineDownloadState.setText("手动下载");
		}

	}

	private void pushNotification() {
		// The current state is read from the database on each tap, so the toggle follows the
		// stored value rather than any earlier field value.
		pushStatus = getPushStatus();
		if ("yes".equals(pushStatus)) {
			updatePushStatus("no");
			MessageService.stopAlarm(PconlineSetting.this);

		} else {
			updatePushStatus("yes");
			// When turning on, latestTime in the "message" preferences is raised to at least 30
			// minutes ago (30*60*1000 = 1,800,000 ms). For example, the default 0 becomes now
			// minus 1,800,000, while a value from 5 minutes ago is kept.
			long latestTime = PreferencesUtils.getPreference(this, "message", "latestTime", 0l);
			if(latestTime<(System.currentTimeMillis()-30*60*1000)){
				PreferencesUtils.setPreferences(this, "message", "latestTime", (System.currentTimeMillis() -30*60*1000));
			}else{
				// This branch writes back the value it just read, so the stored time does not
				// change.
				PreferencesUtils.setPreferences(this, "message", "latestTime", latestTime);
			}
			MessageService.startAlarm(PconlineSetting.this);
			

		}
		// Re-read after the write so the labels that initPushStatus redraws match what the
		// database now holds.
		pushStatus = getPushStatus();
		Toast.makeText(getApplicationContext(), "设置成功!", Toast.LENGTH_SHORT).show();
		initPushStatus();

	}

	private void checkUpdate() {
		// An empty Env.latestVersionApk means no download URL is known, so the user is told the
		// app is already current.
		if ("".equals(Env.latestVersionApk)) {

			Toast.makeText(this, "当前已经最新版本,无需更新", Toast.LENGTH_SHORT).show();
		} else {
			// The dialog appears only with a network connection and a newer code. Example: with
			// versionCode 20, a latest code of 21 shows the dialog, 20 deletes leftover APKs, and
			// 19 (or no network with 21) does nothing.
			if(NetworkUtils.isNetworkAvailable(getApplicationContext())&&(Env.latestVersionCode>Env.versionCode))
			{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("软件升级").setMessage(StringUtils.replaceBr(Env.latestVersionRemind))
					.setPositiveButton("更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The extras give UpdateService the icon, title, notification layout
							// and progress view ids, plus the download URL and the target version
							// code.
							Intent intent = new Intent(PconlineSetting.this, UpdateService.class);
							intent.putExtra("iconID", R.drawable.icon);
							intent.putExtra("titleID", R.string.app_name);
							intent.putExtra("layoutID", R.layout.update_notification);
							intent.putExtra("textViewID", R.id.update_notification_progresstext);
							intent.putExtra("blockViewID", R.id.update_notification_progressblock);
							intent.putExtra("processbarViewID", R.id.update_notification_progressbar);
							intent.putExtra("downloadUrl", Env.latestVersionApk);
							intent.putExtra("versionCode", Env.latestVersionCode);
							startService(intent);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			builder.create().show();
			}else if(Env.latestVersionCode==Env.versionCode){
				// When the installed version equals the latest one, any <client>.apk in
				// Env.downloadDir and in the app's files directory is deleted. Errors are printed
				// and otherwise ignored.
				try {
					File dowbload=new File(Env.downloadDir,Env.client+".apk");
					if(dowbload.exists()){
						dowbload.delete();
					}
					File oldDowbload=new File(getFilesDir(),Env.client+".apk");
					if(oldDowbload.exists()){
						oldDowbload.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
	}

	private void feedback() {
		Intent intent = new Intent(PconlineSetting.this, MoreSuggestionActivity.class);
		startActivity(intent);

	}

	private void aboutPconline() {
		Intent intent = new Intent(PconlineSetting.this, MoreAboutActivity.class);
		startActivity(intent);

	}
	
	private void cleanCache(){
		// Confirming only opens MoreCacheActivity; this screen deletes nothing itself.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("清除缓存").setMessage("您确定清除所有的缓存吗?")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(PconlineSetting.this, MoreCacheActivity.class);
				startActivity(intent);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create().show();		
	}
	
	/**
	 * Static so it can be called without an instance. Returns the value column of the
	 * pushMessage_status row, or null when no such row exists.
	 */
	public static String getPushStatus() {

		String pushStatus = null;
		Cursor cur = null;
		SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
		try {
			String sql = "select * from app_info where name='pushMessage_status'";
			cur = db.rawQuery(sql, null);
			if (cur.moveToNext()) {
				if(cur.getCount()>0){
					pushStatus = cur.getString(cur.getColumnIndex("value"));
				}
				
			}
			
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		return pushStatus;

	}

	/**
	 * An UPDATE changes only an existing row. If pushMessage_status is missing, nothing is written
	 * and getPushStatus keeps returning null.
	 */
	public static void updatePushStatus(String status) {
		SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
		String sql = "update app_info set value=? where name=?";
		db.execSQL(sql, new String[] { status, "pushMessage_status" });
	}

	/**
	 * viewId is the id of the row that was tapped, and it picks which account to sign out. Ids
	 * other than loginPconline and bindSina do nothing.
	 */
	private void logout(final int viewId) {

		// Only the positive button acts. A passport sign-out redraws its row with no toast, while
		// a Weibo sign-out shows success or failure based on what loginOutPlat returns and redraws
		// only on success.
		new AlertDialog.Builder(PconlineSetting.this).setTitle("请选择操作").setPositiveButton("注销", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(viewId==R.id.loginPconline){
					PassportService.loginOut();
					initLoginPconline();
				}else if(viewId==R.id.bindSina)
				{
					if(UserDBHelper.loginOutPlat(1)){
						Toast.makeText(PconlineSetting.this, "注销成功!", Toast.LENGTH_SHORT).show();
						initBindSina();
					}else{
						Toast.makeText(PconlineSetting.this, "抱歉,注销失败!", Toast.LENGTH_SHORT).show();
					}
					
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();

	}

	/**
	 * Writes the value under the given name, then reads that row back into Env.OFFLINE_SETTING so
	 * the global matches the database. The read-back always lands in OFFLINE_SETTING whatever name
	 * is given, and offlineDownload, its only caller here, passes offline_status.
	 */
	private void updateNetworkStatus(String name, String value) {
		Cursor cur = null;
		SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
		try {
			String sql = "update app_info set value=? where name=? ";
			db.execSQL(sql, new String[] { value, name });
			cur = db.rawQuery("select * from app_info where name=?", new String[] { name });
			if (cur.moveToNext()) {
				if(cur.getCount()>0){
					Env.OFFLINE_SETTING = cur.getString(cur.getColumnIndex("value"));
				}
				
			}
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		Toast.makeText(getApplicationContext(), "设置成功!", Toast.LENGTH_SHORT).show();

	}
	@Override
	protected void onPause() {
		super.onPause();
		// Mofang.onPause and onResume are paired across the lifecycle, and onResume also passes
		// this page's label.
		Mofang.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		Mofang.onResume(this,"更多-系统设置");
	}

}

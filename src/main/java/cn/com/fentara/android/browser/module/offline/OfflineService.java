/*
 * Runs offline article downloads in a background thread, started by intents that either cancel the
 * current download or ask for a manual (HAND) or automatic (AUTO) run. The static fields type,
 * preDownloadTime and wakeLock are shared between onStartCommand, the worker thread and the static
 * helpers. onStartCommand takes the wake lock just before starting OfflineThread, and the thread's
 * finally releases it and resets type and the OfflineDownload flags. startAlarm schedules a
 * repeating broadcast to OfflineAlarmReceiver every 10 minutes (600,000 ms), while an automatic
 * download runs only once more than 4 hours (14,400,000 ms) have passed since preDownloadTime.
 */
package cn.com.fentara.android.browser.module.offline;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.module.more.MoreSettingActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.NetworkUtils;

import java.util.Date;

public class OfflineService extends Service {
	
	private static final String TAG = OfflineService.class.getSimpleName();
	// 自动下载间隔:4小时
	public static final long intervalDownloadTime = 4 * 60 * 60 * 1000;
	// 闹钟间隔:10分钟
	public static final long intervalAlarmTime = 10 * 60 * 1000;
	/**
	 * Written by onStartCommand and read by the worker thread to choose the branch; the worker's
	 * finally puts it back to AUTO after every run.
	 */
	public static int type;
	public static final int HAND = 0;
	public static final int AUTO = 1;
	
	private OfflineThread offlineThread = null;
	private boolean cancel;
	long currentTime = 0;
	Date currentDate = null;
	/**
	 * Static, so one lock is shared by every service instance; acquire and release both test it
	 * first, so repeated calls do nothing.
	 */
	public static PowerManager.WakeLock wakeLock = null;
	public static long preDownloadTime = 0; //上一次下载的时间
	
	/**
	 * Creates and acquires a partial wake lock only when none is stored, so a second call while a
	 * download runs keeps the existing lock and does not stack a second acquire.
	 */
	public static void acquireWakeLock(Context context) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			wakeLock.acquire();
		}
	}

	/**
	 * Clears the field after releasing, so the next acquireWakeLock builds a fresh lock instead of
	 * finding a released one.
	 */
	public static void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	/**
	 * 开启闹钟
	 */
	public static void startAlarm(Context context) {
		AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(context, OfflineAlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
		// Cancelling the matching PendingIntent (same receiver, request code 0) first leaves only
		// one repeating schedule, however often this is called.
		alarm.cancel(sender);
		// The first trigger is the current time, so the receiver fires at once and then every
		// intervalAlarmTime.
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), intervalAlarmTime, sender);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Config.initWithoutNetwork(this.getApplicationContext());
		// Starting the clock at creation means an AUTO run skips the download until
		// intervalDownloadTime has passed since the service was created or since the last
		// successful download.
		preDownloadTime = System.currentTimeMillis();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no extras to read, so nothing is started.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		if (offlineThread != null) {
		}
		try {
			cancel = intent.getBooleanExtra("cancel", false);
		} catch (Exception e) {
			e.printStackTrace();
			cancel = false;
			return super.onStartCommand(intent, flags, startId);
		}
		
		if (cancel) {
			OfflineDownload.cancel();
			return super.onStartCommand(intent, flags, startId);
		}
		
		// 已经处于下载状态
		if (OfflineDownload.switcher) {
			// While a download is already running, only a HAND request gets a response: the toast
			// and the existing download notification are shown again. An AUTO request is dropped.
			if (intent.getIntExtra("type", AUTO) == HAND) {
				type = intent.getIntExtra("type", AUTO);
				Toast.makeText(getApplicationContext(), "正在下载中...", Toast.LENGTH_SHORT).show();
				OfflineDownload.downloadNotificationManager.notify(0, OfflineDownload.downloadNotification);
			}
			return super.onStartCommand(intent, flags, startId);
		}
		
		type = intent.getIntExtra("type", AUTO);
		// 用户自行下载的情况下
		if (type == HAND) {
			Toast.makeText(getApplicationContext(), "准备离线下载文章...", Toast.LENGTH_SHORT).show();
		}
		// The lock is taken only for a download thread, whose finally releases it.
		acquireWakeLock(this);
		// Each new thread gets its own OfflineDownload object; the static switcher is what keeps a
		// second download from starting.
		offlineThread = new OfflineThread();
		offlineThread.start();
		return super.onStartCommand(intent, flags, startId);
	}

	class OfflineThread extends Thread {
		
		@Override
		public void run() {
			try {
				/* 没网络或者手机内存卡没连接，直接退出 */
				if (NetworkUtils.getNetworkState(getApplicationContext()) == 0) {
					return;
				}
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 外存状态判断
					return;
				}
				// The time is recorded before the network-setting check; the interval test below
				// reads the clock again.
				currentTime = System.currentTimeMillis();
				currentDate = new Date(currentTime);
				
				//检测网络设置
				MoreSettingActivity.findNetworkStatus();
				
				/**
				 * type = 1是自动下载
				 */
				if (type == AUTO && System.currentTimeMillis() - preDownloadTime > intervalDownloadTime) {
					// The "close_offline" setting blocks only automatic downloads; the HAND branch
					// does not check it.
					if("close_offline".equals(Env.OFFLINE_SETTING)) return;
					if (!OfflineDownload.switcher) {
						OfflineDownload download = new OfflineDownload(OfflineService.this);
						// offlineType is 0 for automatic runs and 1 for manual runs.
						download.offlineType = 0;
						try {
							download.downloading();
							// preDownloadTime moves forward only when downloading() returns
							// without throwing, so a failed run lets the next alarm try again.
							preDownloadTime = System.currentTimeMillis();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							OfflineDownload.switcher = false;
						}
					}
				} else if (type == HAND) {
					OfflineDownload download = new OfflineDownload(OfflineService.this);
					download.offlineType = 1;
					try {
						download.downloading();
						preDownloadTime = System.currentTimeMillis();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						OfflineDownload.switcher = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on every exit, including the early returns for no network or no mounted
				// storage, so the lock is always given back and the flags are reset for the next
				// start.
				OfflineDownload.switcher = false;
				type = AUTO;
				OfflineDownload.cancel = false;
				releaseWakeLock();
			}
		}
	}
}

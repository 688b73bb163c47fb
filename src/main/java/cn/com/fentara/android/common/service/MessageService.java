/*
 * Polls a server for push messages and shows each one as a status-bar notification.
 * MessageAlarmReceiver starts the service on an hourly alarm. onStartCommand takes a static
 * partial wake lock, reads the resource IDs and the stored latest time, and starts
 * MessagePushRunnable on a new thread. That thread calls check() and, only when the server reports
 * the client is not up to date, get(), which fills the message fields and persists the server's
 * new time. For an update or event message, messagePushHandler runs pushClientMessage on the
 * thread that created the service. Every path releases the wake lock and calls stopSelf, and the
 * message fields are written by the worker thread and read by the handler.
 */
package cn.com.fentara.android.common.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.widget.RemoteViews;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.launcher.LauncherActivity;
import cn.com.fentara.android.browser.module.offline.OfflineService;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.FileUtils;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.LogUtils;
import cn.com.fentara.android.common.utils.PreferencesUtils;
import cn.com.fentara.android.common.utils.StringUtils;
import cn.com.fentara.android.common.utils.URIUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class MessageService extends Service {

	/** 空操作 */

	public static final int MESSAGE_NONE = -1;

	/** 客户端内 */
	public static final int MESSAGE_EVENT = 0;

	/** 升级 */
	public static final int MESSAGE_UPDATE = 1;

	private static final String TAG = OfflineService.class.getSimpleName();

	/** 唤醒锁 */
	public static PowerManager.WakeLock wakeLock;

	/** 1小时 */
	public static final long intervalAlarmTime = 1000 * 60 * 60;

	/**
	 * Timestamp sent to the server by check() and get() and replaced by the server's "time" value;
	 * it is persisted under preferences "message"/"latestTime".
	 */
	private long messageLatestTime;

	private int layoutID = 0;

	/** notification textview ID */
	private int textViewID = 0;

	/** notification textview time ID */
	private int textViewTimeID = 0;

	/** 获取成功 */
	private final int MESSAGE_PUSH_SUCCEED = 1;

	/** 当前推送消息类型 */
	private int messageType = MESSAGE_NONE;

	/** 消息内容 */
	private String messageContent = "";

	/** url */
	private String messageUrl = "";

	/** intent */
	private Intent messageIntent = null;

	/** PendingIntent */
	private PendingIntent messagePendingIntent = null;

	/** message push flag */
	private boolean messageFlag = false;

	/** 消息线程 */
	private Thread messageThread = null;

	/** NotificationManager */
	private NotificationManager messageNotificationManager = null;

	/** Notification */
	private Notification messageNotification = null;

	/** notification ID */
	private int messageNotificationId = 100;

	/**
	 * 获取wakeLock对象
	 * 
	 * @param context
	 *            上下文，告知虚拟机当前是哪个组件在使用
	 */
	public static void acquireWakeLock(Context context) {

		// 如果尚未获取
		if (wakeLock == null) {

			// A lock is created only when none exists, so repeated calls before a release do not
			// stack acquisitions.
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);

			// 此处使用部分唤醒锁，允许CPU继续运行
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

			wakeLock.acquire();

		}

	}

	/** 释放唤醒锁 */
	public static void releaseWakeLock() {

		if (wakeLock != null && wakeLock.isHeld()) {

			wakeLock.release();

			// Clearing the reference lets the next acquireWakeLock create and acquire a fresh
			// lock.
			wakeLock = null;

		}

	}

	/**
	 * 开启定时器
	 * 
	 * @param context
	 */
	public static void startAlarm(Context context) {

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, MessageAlarmReceiver.class);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context
				.getApplicationContext(), 0, intent, 0);

		// The PendingIntent matches any earlier one built with the same receiver and request code
		// 0, so this cancel removes an existing schedule and a repeat call, such as the one made
		// on boot, does not add a second alarm.
		alarmManager.cancel(pendingIntent);
		// The first trigger is the current time, so the receiver fires at once and then every
		// hour.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System
				.currentTimeMillis(), intervalAlarmTime, pendingIntent);

	}

	/**
	 * 结束定时器
	 * 
	 * @param context
	 */
	public static void stopAlarm(Context context) {

		LogUtils.writeLog("stop the alarm");

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, MessageAlarmReceiver.class);

		// Built exactly as in startAlarm so that cancel matches the registered alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context
				.getApplicationContext(), 0, intent, 0);

		am.cancel(pi);

	}

	/**
	 * 第一次访问，检查是否有消息
	 * 
	 * @return
	 */
	public boolean check() {

		// True means "already latest". A network error or a missing Is-Latest header leaves it
		// true, so get() is skipped on that run.
		boolean result = true;

		String currentTime = String.valueOf(this.messageLatestTime);

		HttpGet request = new HttpGet(Config.getInterface("intf-push-check"));

		request.addHeader("Latest-Time", currentTime);

		LogUtils.writeLog("latestTime:" + currentTime);

		HttpParams httpParams = new BasicHttpParams();

		// Connections time out after 10 seconds and socket reads after 40 seconds.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 40000);

		HttpClient httpClient = new DefaultHttpClient(httpParams);

		try {

			HttpResponse response = httpClient.execute(request);

			Header header = response.getFirstHeader("Is-Latest");

			// Only the exact header value "false" reports new messages, and any other value counts
			// as up to date.
			if (header != null && "false".equals(header.getValue())) {
				result = false;
			}

		} catch (ClientProtocolException e) {

			LogUtils.writeLog(e.getMessage());

			e.printStackTrace();

		} catch (IOException e) {
			LogUtils.writeLog(e.getMessage());

			e.printStackTrace();

		} finally {

			if (request != null) {

				// Only the header is read, so the request is aborted to release the connection
				// without consuming the body.
				request.abort();
			}

		}

		LogUtils.writeLog("first result:" + result);

		return result;

	}

	/**
	 * 第二次访问,获取服务器端消息
	 */
	public void get() {

		// The query pairs are appended straight after the configured address, so that address has
		// to end where a parameter can begin.
		StringBuilder jsonBuilder = new StringBuilder(Config
				.getInterface("intf-push-get"));

		jsonBuilder.append("time=" + messageLatestTime + "&");
		jsonBuilder.append("app=" + Env.appID + "&");
		jsonBuilder.append("version=" + Env.versionName + "&");
		jsonBuilder.append("os=" + Build.VERSION.RELEASE + "&");
		jsonBuilder.append("devId=" + Env.telephonyManager.getDeviceId() + "&");

		try {
			// If the encoding throws, the model pair is left out and the URL ends with the
			// trailing "&" from the devId pair.
			jsonBuilder.append("model=" + URLEncoder.encode(Build.MODEL, "utf-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {

			// Turns any remaining spaces, for example in the OS release string, into "+" before
			// the request.
			String url = jsonBuilder.toString().replace(" ", "+");

			LogUtils.writeLog("secend visit:" + url);

			System.out.println("jsonUrl " + url);

			java.io.File cacheFile = HttpUtils.downloadWithCache(url,
					1, 0, false);// 下载文件

			String resultInfo = FileUtils.readTextFile(cacheFile);// 读取文件

			LogUtils.writeLog(resultInfo);

			JSONObject json = new JSONObject(resultInfo);

			// getLong throws when "time" is missing, which jumps to the catch before messageType
			// changes, so a new instance keeps MESSAGE_NONE and shows nothing.
			messageLatestTime = json.getLong("time");

			messageType = json.optInt("type", MESSAGE_NONE);

			messageContent = json.optString("content");

			if (messageContent != null) {
				messageContent = StringUtils.replaceBr(messageContent);

				// The content is shortened by StringUtils.subString before it is used as ticker
				// and view text.
				messageContent = StringUtils.subString(messageContent, 38, 2);
			}

			// Saved before the param is parsed, so the next run sends the new time even when this
			// message is not shown.
			setLocalLatestTime();

			JSONObject param = json.optJSONObject("param");

			if (param != null) {
				// getString throws if param has no "url"; by then messageType is already set, so
				// the message can still be pushed with the previous messageUrl.
				messageUrl = param.getString("url");
			}

		} catch (ClientProtocolException e) {

			e.printStackTrace();

			LogUtils.writeLog(e.getMessage());

		} catch (IOException e) {

			e.printStackTrace();

			LogUtils.writeLog(e.getMessage());

		} catch (Exception e) {

			e.printStackTrace();

			LogUtils.writeLog(e.getMessage());

		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		LogUtils.writeLog("================start================");

		// A sticky service restarted by the system gets a null intent and no resource IDs, so it
		// only signals the receiver, does no fetch and stops.
		if (intent == null) {

			// 没有intent时发广播给定时接收器
			try {
				Intent setAlarmIntent = new Intent(
						"cn.com.fentara.android.common.service.MessageAlarmReceiver");

				sendBroadcast(setAlarmIntent);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.writeLog(e.getMessage());
			}

			stopSelf();

			// The null-intent path releases no wake lock, because none was acquired on it.
			return super.onStartCommand(intent, flags, startId);

		}

		// Acquired before the worker thread starts so the CPU stays awake through both network
		// calls; the handler or the runnable releases it.
		acquireWakeLock(this);

		layoutID = intent.getIntExtra("layoutID", 0);

		textViewID = intent.getIntExtra("textViewID", 0);

		textViewTimeID = intent.getIntExtra("textViewTimeID", 0);

		messageLatestTime = PreferencesUtils.getPreference(this, "message",
				"latestTime", 0l);

		// A zero stored value means no earlier run. It is set to 30 minutes ago, so at 10:00 the
		// first check asks for messages since 9:30.
		if (messageLatestTime == 0) {

			// 初始化为30分钟之前

			messageLatestTime = System.currentTimeMillis() - (30 * 60 * 1000);

			setLocalLatestTime();

		}

		messageNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		messageNotification = new Notification();

		// The view IDs set later in pushClientMessage must belong to this layout, which comes from
		// the layoutID extra.
		messageNotification.contentView = new RemoteViews(getApplication()
				.getPackageName(), layoutID);

		messageThread = new Thread(new MessagePushRunnable());

		messageThread.start();

		return super.onStartCommand(intent, flags, startId);

	}

	/**
	 * Created on the thread that constructs the service, so pushClientMessage runs there and not
	 * on the worker thread.
	 */
	private Handler messagePushHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {

			// 推送消息
			case MESSAGE_PUSH_SUCCEED:
				pushClientMessage();
				break;
			default:
				break;
			}

			// Release and stop come after the notification is posted, which ends the run started
			// in onStartCommand.
			releaseWakeLock();

			super.handleMessage(msg);

			stopSelf();

		}

	};

	/**
	 * 
	 * 推送消息
	 */
	public void pushClientMessage() {

		// An update message opens UpdateService with the download URL and update-notification
		// resources. An event message opens the URI target when messageUrl holds one, or otherwise
		// LauncherActivity with refresh=true.
		if (messageType != MESSAGE_NONE) {

			// 升级
			if (messageType == MESSAGE_UPDATE) {

				messageIntent = new Intent(MessageService.this,
						UpdateService.class);

				messageIntent.putExtra("iconID",
						R.drawable.app_download);

				messageIntent.putExtra("titleID", R.string.app_name);

				messageIntent
						.putExtra("layoutID", R.layout.update_notification);

				messageIntent.putExtra("textViewID",
						R.id.update_notification_progresstext);

				messageIntent.putExtra("blockViewID",
						R.id.update_notification_progressblock);

				messageIntent.putExtra("processbarViewID",
						R.id.update_notification_progressbar);

				messageIntent.putExtra("downloadUrl", messageUrl);

				messageIntent.putExtra("versionCode", Env.latestVersionCode);

				messagePendingIntent = PendingIntent.getService(this, 0,
						messageIntent, 0);

			}

			// 在客户端内显示
			else if (messageType == MESSAGE_EVENT) {

				if ((messageUrl != null) && (URIUtils.hasURI(messageUrl))) {

					messageIntent = URIUtils.getIntent(messageUrl, this);

				} else {

					messageIntent = new Intent(MessageService.this,
							LauncherActivity.class);

					messageIntent.putExtra("refresh", true);

				}

				messagePendingIntent = PendingIntent.getActivity(this, 0,
						messageIntent, 0);

			}

			// Any type other than the two handled leaves messagePendingIntent at its previous
			// value, which is null in a new instance.
			messageNotification.icon = R.drawable.icon;

			// 文字显示在状态栏
			messageNotification.tickerText = messageContent;

			messageNotification.defaults = Notification.DEFAULT_SOUND;

			messageNotification.flags = Notification.FLAG_AUTO_CANCEL;

			messageNotification.contentIntent = messagePendingIntent;

			messageNotification.contentView.setTextViewText(textViewID,
					messageContent);

			// The time shown is when the notification is posted, in 24-hour HH:mm form, not the
			// server's message time.
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");

			Date now = new Date(System.currentTimeMillis());

			messageNotification.contentView.setTextViewText(textViewTimeID,
					format.format(now));

			messageNotificationManager.notify(messageNotificationId,
					messageNotification);

			messageNotificationId++;

		}

	}

	class MessagePushRunnable implements Runnable {

		/**
		 * check server message
		 */
		public boolean checkServerMessage() {

			boolean isPushMessage = false;

			try {

				// 初始化
				Config
						.initWithoutNetwork(MessageService.this
								.getApplicationContext());

				// A false result from check() means the server has newer messages, and only then
				// does get() run.
				if (!check()) {

					get();

					// Types 0 (event) and 1 (update) lead to a notification, and any other type is
					// ignored.
					if (messageType == MESSAGE_UPDATE
							|| messageType == MESSAGE_EVENT) {

						isPushMessage = true;

					}

				}

			} catch (Exception e) {

				e.printStackTrace();

			}

			return isPushMessage;
		}

		@Override
		public void run() {
			messageFlag = false;

			messageFlag = checkServerMessage();

			if (messageFlag) {

				Message msg = messagePushHandler.obtainMessage();

				msg.what = MESSAGE_PUSH_SUCCEED;

				messagePushHandler.sendMessage(msg);

			} else {
				// With nothing to show, the worker thread releases the wake lock and stops the
				// service itself, because no handler message is sent.
				releaseWakeLock();

				stopSelf();
			}

		}
	}

	/**
	 * Persists messageLatestTime for the next run's check() header and get() time parameter.
	 */
	public void setLocalLatestTime() {

		PreferencesUtils.setPreferences(this, "message", "latestTime",
				messageLatestTime);

	}

}

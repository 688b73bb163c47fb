/*
 * Downloads an update package from the "downloadUrl" extra and shows progress in a notification
 * whose id is the "iconID" extra. The file goes to Env.downloadDir when external storage is
 * mounted, otherwise to the app's files directory, named Env.client plus ".apk". A worker thread
 * streams the file, updates the notification when the whole percent changes, then marks it 100%
 * and auto-cancelling and starts UpdateActivity with the file path. On failure the notification is
 * removed. The downloading flag makes requests that arrive during a download do nothing.
 */
package cn.com.fentara.android.common.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.widget.RemoteViews;

import cn.com.fentara.android.common.activity.UpdateActivity;
import cn.com.fentara.android.common.config.Env;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包：通知栏显示进度（通知 ID 为 iconID），完成后打开安装提示
 */
public class UpdateService extends Service {
	/**
	 * Set on the main thread here and cleared by the worker thread when it ends.
	 */
	private boolean downloading = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, such as a restart by the system, and a request during a download are both
		// ignored.
		if (intent == null || downloading) {
			return START_NOT_STICKY;
		}
		downloading = true;
		// Also the notification id, so every update replaces the same notification.
		final int iconID = intent.getIntExtra("iconID", 0);
		final int textViewID = intent.getIntExtra("textViewID", 0);
		final int processbarViewID = intent.getIntExtra("processbarViewID", 0);
		final String downloadUrl = intent.getStringExtra("downloadUrl");
		final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification notification = new Notification();
		notification.icon = iconID;
		notification.tickerText = getString(intent.getIntExtra("titleID", 0));
		// Ongoing, so the user cannot swipe it away during the download.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.contentView = new RemoteViews(getPackageName(), intent.getIntExtra("layoutID", 0));
		// For example "fentara.apk", since Env.client is "fentara".
		final File apk = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? new File(Env.downloadDir, Env.client + ".apk") : new File(getFilesDir(), Env.client + ".apk");
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(downloadUrl).openConnection();
					// -1 when the server gives no length; then percent stays 0 until the final
					// 100% update.
					int total = con.getContentLength();
					InputStream in = con.getInputStream();
					OutputStream out = new FileOutputStream(apk);
					byte[] buffer = new byte[8192];
					int done = 0;
					int shown = -1;
					int len;
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
						done += len;
						// For example 1,000,000 of 4,000,000 bytes gives 25; the notification is
						// updated only when this whole number changes.
						int percent = total > 0 ? done * 100 / total : 0;
						if (percent != shown) {
							shown = percent;
							notification.contentView.setTextViewText(textViewID, percent + "%");
							notification.contentView.setProgressBar(processbarViewID, 100, percent, false);
							manager.notify(iconID, notification);
						}
					}
					out.close();
					in.close();
					con.disconnect();
					// Replaces the ongoing flag, so the finished notification can be cleared by
					// tapping it.
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notification.contentView.setTextViewText(textViewID, "100%");
					notification.contentView.setProgressBar(processbarViewID, 100, 100, false);
					manager.notify(iconID, notification);
					Intent install = new Intent(UpdateService.this, UpdateActivity.class);
					// A service has no activity task, so starting an activity needs NEW_TASK.
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					install.putExtra("updateFilePath", apk.getAbsolutePath());
					install.putExtra("iconID", iconID);
					startActivity(install);
				} catch (Exception e) {
					e.printStackTrace();
					// Removes the progress notification so it does not stay stuck.
					manager.cancel(iconID);
				}
				// Cleared after success or failure, so the next request can start a download.
				downloading = false;
			}
		}.start();
		return START_NOT_STICKY;
	}
}

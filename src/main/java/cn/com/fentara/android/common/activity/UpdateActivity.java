/*
 * Asks the user whether to install a downloaded update package and, on yes, opens it with the
 * system installer and cancels the related notification. The file path and notification id arrive
 * as intent extras in onCreate, the prompt comes from onCreateDialog, and both buttons leave
 * through onBackPressed, which also stops UpdateService.
 */
package cn.com.fentara.android.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.common.service.UpdateService;

import com.imofan.android.basic.Mofang;

import java.io.File;

public class UpdateActivity extends Activity {
	/**
	 * Both are read from intent extras; iconID is 0 when that extra is absent.
	 */
	private String updateFilePath = null;
	private int iconID = 0;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Calls onDestroy directly, so UpdateService is stopped at once; the lifecycle's own
		// onDestroy call still follows.
		this.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras() is null when the intent carries no extras, so the caller must supply them.
		updateFilePath = this.getIntent().getExtras()
				.getString("updateFilePath");
		iconID = this.getIntent().getExtras().getInt("iconID");
		showDialog(0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is not checked; every id gets this same install prompt.
		return new AlertDialog.Builder(this)
				.setTitle(this.getString(R.string.app_name))
				.setMessage("新版本下载完成，现在安装吗？")
				.setPositiveButton("安装", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri
								.fromFile(new File(updateFilePath));
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri,
								"application/vnd.android.package-archive");
						startActivity(intent);
						((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
								.cancel(iconID);
						onBackPressed();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						onBackPressed();
					}
				}).create();
	}

	@Override
	protected void onDestroy() {
		stopService(new Intent(this, UpdateService.class));
		this.finish();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Mofang.onResume(this, "应用更新");
	}

}

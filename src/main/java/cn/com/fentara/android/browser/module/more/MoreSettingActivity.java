/*
 * Builds a settings screen as one ListView in which three header rows, which cannot be selected,
 * are each followed by their option rows, and saves the choices as name/value rows in the app_info
 * table reached through Env.dbHelper. onCreate fills the flat row list and loads the push and
 * offline states. A touch listener then maps the row under a released finger to an action: log in
 * or out of either account, choose Wi-Fi or manual offline download, or toggle push messages.
 * After each change the adapter is notified, and getView redraws the check marks from
 * Env.OFFLINE_SETTING and pushStatus. The static helpers insert default rows, read them and update
 * them; an update finds nothing to change until the matching insert-if-absent helper has added the
 * row.
 */
package cn.com.fentara.android.browser.module.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.offline.OfflineService;
import cn.com.fentara.android.common.activity.CommonLoginActivity;
import cn.com.fentara.android.common.activity.WeiboLoginActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.service.MessageService;
import cn.com.fentara.android.common.utils.AccoutUtils;
import cn.com.fentara.android.common.utils.PreferencesUtils;

import com.imofan.android.basic.Mofang;

import java.util.ArrayList;
import java.util.List;

public class MoreSettingActivity extends Activity{

	private ListView listView;
	private ImageButton backButton;
	private ListAdapter adapter = null;
	/**
	 * Flat row list with fixed positions: 0 header, 1–2 account rows, 3 header, 4–5 offline rows,
	 * 6 header, 7 push row; both the touch listener and getView rely on these numbers.
	 */
	private List<String> list = null;
	/**
	 * Header titles; the adapter disables and styles any row whose text is in this list.
	 */
	private List<String> groupKey = new ArrayList<String>();
	private List<String> accountList = new ArrayList<String>();
	private List<String> networkList = new ArrayList<String>();
	private List<String> pushMessageList = new ArrayList<String>();
	/**
	 * Filled in onResume and shown only while the matching login check still passes.
	 */
	private String weiboUsername = null;	//记录微博账号
	private String accountUsername = null;	//记录帐户名
	/**
	 * Holds the stored "yes" or "no", or null when no pushMessage_status row exists.
	 */
	private String pushStatus = null;		//记录推送消息的状态
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_setting_activity);
		
		listView = (ListView)findViewById(R.id.more_setting_listview);
		backButton = (ImageButton)findViewById(R.id.more_setting_back);
		
		// initData must run before the adapter is built, and findNetworkStatus loads
		// Env.OFFLINE_SETTING, which getView reads to place the offline check mark.
		initData();
		pushStatus = getPushStatus();
		findNetworkStatus();
		
		adapter = new ListAdapter(MoreSettingActivity.this, list);
		listView.setAdapter(adapter);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		//ListView 子项的点击事件
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Returning false below lets the list keep its normal touch handling; actions run
				// only on ACTION_UP for the row under the finger.
				ListView touchedList = (ListView)v; 
				int x = (int)event.getX();
				int y = (int)event.getY();
				int pos = touchedList.pointToPosition(x, y);
				
				// Positions are adapter positions; the row's view is the child at pos less the first
				// visible position, which differs once the list is scrolled.
				if(pos < 0 || pos - touchedList.getFirstVisiblePosition() >= touchedList.getChildCount())
					return false; 
				
				switch(event.getAction()){  
				case MotionEvent.ACTION_UP:
					// Account rows: when logged in, a logout dialog is offered; otherwise the
					// matching login screen opens, with the Weibo screen told it came from
					// settings.
					if(pos == 1){
						
						if(CommonLoginActivity.isFentaRaLogin()){
							dealLogined(1);
						}else{
							Intent intent = new Intent(
									MoreSettingActivity.this, CommonLoginActivity.class);
							startActivity(intent);
						}
					}else if(pos == 2){
						
						if(WeiboLoginActivity.isWeiboLogin()){
							dealLogined(2);
						}else{
							Intent intent = new Intent(MoreSettingActivity.this, WeiboLoginActivity.class);
							intent.putExtra("weiboSetting", true);
							startActivity(intent);
						}
					}else if(pos == 4){
						
						// The dialog appears only when Wi-Fi mode is not already stored;
						// confirming writes "wifi" and starts the OfflineService alarm.
						if(!"wifi".equals(Env.OFFLINE_SETTING)){
							
							new AlertDialog.Builder(MoreSettingActivity.this)
							.setTitle("请确认网络状态")
							.setMessage(
							"当开启Wi-Fi自动下载功能时，客户端会在Wi-Fi环境下定时更新最新的资讯文章，不会产生3G流量。是否确定打开Wi-Fi自动下载功能？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											
											Context context = getApplicationContext();
											updateNetworkStatus("offline_status",
													"wifi");
											OfflineService.startAlarm(MoreSettingActivity.this);
											Toast.makeText(context,"设置成功!",Toast.LENGTH_SHORT).show();
										}
									}).setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									}).show();
						}
					}else if(pos == 5){
						
						// Marks the tapped row at once by converting the adapter position to a
						// child index; updateNetworkStatus then redraws every row from the stored
						// value.
						View colorView = touchedList.getChildAt(pos - touchedList.getFirstVisiblePosition()).findViewById(R.id.more_setting_list_imagemark);
						colorView.setBackgroundResource(R.drawable.product_selectmachin_detailselectedbg);
						updateNetworkStatus("offline_status","close_offline");
						Context context = getApplicationContext();
						Toast.makeText(context,"设置成功!",Toast.LENGTH_SHORT).show();
					}else if(pos == 7){
						
						// Reads the stored state before toggling, so a missing row (null) counts
						// as off and the tap turns push on.
						MoreSettingActivity.this.pushStatus = getPushStatus();
						if("yes".equals(MoreSettingActivity.this.pushStatus)){
							updatePushStatus("no");
							MessageService.stopAlarm(MoreSettingActivity.this);
						}else{
							updatePushStatus("yes");
							// 获得上次请求消息数目的时间
							long lastTime = PreferencesUtils.getPreference(
									MoreSettingActivity.this, "message", "latestTime", 0L);
							// 上次请求时间早于30分钟前时，改为30分钟前
							if (lastTime < System.currentTimeMillis() - 1800000) {
								// 将请求消息时间设置
								PreferencesUtils.setPreferences(
										MoreSettingActivity.this, "message", "latestTime",
										System.currentTimeMillis() - 1800000);
							}else{
								// 将请求消息时间设置
								PreferencesUtils.setPreferences(
										MoreSettingActivity.this, "message", "latestTime",
										lastTime);
							}

							MessageService.startAlarm(MoreSettingActivity.this);
						}
						// Re-reads after the update, so the check mark shows what was actually
						// stored.
						MoreSettingActivity.this.pushStatus = getPushStatus();
						adapter.notifyDataSetChanged();
						Context context = getApplicationContext();
						Toast.makeText(context,"设置成功!",Toast.LENGTH_SHORT).show();

					}
					break;
				default:
					break;
				}
				return false;
			}
		});
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		// Rows are appended in display order, which produces the positions 0–7 hard-coded in the
		// listener and getView.
		list = new ArrayList<String>();
		groupKey.add("账号设置");
		groupKey.add("离线下载设置");
		groupKey.add("推送消息设置");

		accountList.add("使用太平洋账号登陆");
		accountList.add("绑定新浪微博账号");

		list.add("账号设置");
		list.addAll(accountList);
		networkList.add("Wi-Fi可用时自动下载");
		networkList.add("手动下载");
		list.add("离线下载设置");
		list.addAll(networkList);
		pushMessageList.add("是否接收推送消息");
		list.add("推送消息设置");
		list.addAll(pushMessageList);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs again on returning from a login screen, so a new login shows its username right
		// away.
		if(WeiboLoginActivity.isWeiboLogin()){
			weiboUsername = WeiboLoginActivity.weiboUserName;
			adapter.notifyDataSetChanged();
		}
		if(CommonLoginActivity.isFentaRaLogin()){
			accountUsername = CommonLoginActivity.getAccount().getUsername();
			adapter.notifyDataSetChanged();
		}
		Mofang.onResume(this, "更多-系统设置");
	}
	
	public class ListAdapter extends ArrayAdapter<String> {

		public ListAdapter(Context context, List<String> list) {
			// Resource id 0 is passed because getView inflates its own layouts and never uses the
			// default one.
			super(context, 0, list);
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Header rows are disabled, so they ignore selection and clicks.
			if(groupKey.contains(getItem(position)))
			{
			    return false;
			}
			return super.isEnabled(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			
			// A fresh view is inflated on every call, header or item, so convertView is never
			// reused.
			if(groupKey.contains(getItem(position))){
				
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.more_setting_list_header, null);
				ImageView image = (ImageView)convertView.findViewById(R.id.more_setting_header_image);
				TextView text = (TextView)convertView.findViewById(R.id.more_setting_header_text);
				if("离线下载设置".equals(getItem(position))){
					image.setBackgroundResource(R.drawable.more_network_setting);
					text.setText("离线下载设置");
				}else if("账号设置".equals(getItem(position))){
					image.setBackgroundResource(R.drawable.more_account_seting);
					text.setText("账号设置");
				}else{
					image.setBackgroundResource(R.drawable.more_push_message);
					text.setText("推送消息设置");
				}
			}else{
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.more_setting_list_item, null);
				TextView text = (TextView)convertView.findViewById(R.id.more_setting_list_title);
				ImageView image_check = (ImageView)convertView.findViewById(R.id.more_setting_list_imagemark);
				// The login state is checked on every draw, so after a logout and
				// notifyDataSetChanged the plain label comes back even though the stored username
				// stays set.
				if(CommonLoginActivity.isFentaRaLogin() && position == 1){
					text.setText("已绑定太平洋通行证:" + accountUsername);
				}else if(WeiboLoginActivity.isWeiboLogin() && position == 2){
					text.setText("已绑定微博账号:" + weiboUsername);
				}else{
					text.setText(getItem(position));
				}
				
				// Account rows get an arrow with 20 px of right padding; the other option rows get
				// a selected or default mark.
				if((position == 1) || (position == 2)){
					image_check.setImageResource(R.drawable.app_list_item_arrow);
					image_check.setPadding(0, 0, 20, 0);
				}else if("wifi".equals(Env.OFFLINE_SETTING) && position == 4){
					image_check.setImageResource(R.drawable.product_selectmachin_detailselectedbg);
				}else if("close_offline".equals(Env.OFFLINE_SETTING) && position == 5){
					image_check.setImageResource(R.drawable.product_selectmachin_detailselectedbg);
				}else if((position == 7) && "yes".equals(pushStatus)){
					image_check.setImageResource(R.drawable.product_selectmachin_detailselectedbg);
				}else if((position == 7) && "no".equals(pushStatus)){
					image_check.setImageResource(R.drawable.product_selectmachin_detaildefault);
				}else{
					image_check.setImageResource(R.drawable.product_selectmachin_detaildefault);
				}
			}
			return convertView;
		}
	}
	
	/**
	 * 处理账号注销
	 * @param position
	 */
	private void dealLogined(final int position){
		// position is 1 for the common account or 2 for Weibo; cancelling leaves both unchanged.
		new AlertDialog.Builder(MoreSettingActivity.this)
		.setTitle("请选择操作")
		.setPositiveButton("注销",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						if(position == 1){
							AccoutUtils.logout("common");
							
						}else if(position == 2){
							WeiboLoginActivity.logoutWeibo();
						}
						// Redraws so the account rows show the logged-out label.
						adapter.notifyDataSetChanged();
					}
				}).setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.cancel();
					}
				}).show();
	}
	
	/**
	 * 查找推送消息设置 
	 */
	public static String getPushStatus(){
		
		// Returns the first matching row's value, or null when no pushMessage_status row exists.
		String status = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		db = Env.dbHelper.getWritableDatabase();
		cursor = db.rawQuery("select * from app_info where name='pushMessage_status'", null);
		
		try {
			if (cursor.moveToNext()&&cursor.getCount() > 0) {
				
				status = cursor.getString(cursor.getColumnIndex("value"));
			} 
		}
		finally {
			if (null != cursor)
				cursor.close();
		}
		
		return status;
	}
	
	/**
	 * 插入推送消息设置    默认为no，推送消息不生效
	 */
	public static void initPushSetting(){
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		db = Env.dbHelper.getWritableDatabase();
		cursor = db.rawQuery("select * from app_info where name='pushMessage_status'", null);
		
		try {
			// Inserts "no" only when no row exists, so repeated calls never create a duplicate.
			if (!cursor.moveToFirst()) {
				String[] args = new String[] { "pushMessage_status", "no" };
				db.execSQL("insert into app_info(name,value) values(?,?)", args);
			}
			
		}
		finally {
			if (null != cursor)
				cursor.close();
		}
	}
	
	/**
	 * 更新推送消息设置状态
	 * @param push_status
	 */
	public static void updatePushStatus(String push_status){
		
		SQLiteDatabase db = null;
		db = Env.dbHelper.getWritableDatabase();
		// Changes nothing if the row is absent; initPushSetting creates it.
		db.execSQL("update app_info set value=? where name=?", new String[] {push_status,"pushMessage_status"});
	}
	
	/**
	 * 查找离线下载状态
	 */
	public static String findNetworkStatus(){
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		db = Env.dbHelper.getWritableDatabase();
		cursor = db.rawQuery("select * from app_info where name='offline_status'", null);
		
		try {
			// When no offline_status row exists, Env.OFFLINE_SETTING keeps its earlier value, and
			// that value is returned.
			if (cursor.moveToNext()&&cursor.getCount() > 0) {
				Env.OFFLINE_SETTING = cursor.getString(cursor.getColumnIndex("value"));
			} 
		}
		finally {
			if (null != cursor)
				cursor.close();
		}
		
		return Env.OFFLINE_SETTING;
	}
	/**
	 * 更新离线下载状态
	 * @param name
	 * @param value
	 */
	private void updateNetworkStatus(String name, String value) {
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		db = Env.dbHelper.getWritableDatabase();
		
		try {
			
			// Writes, then reads the row back, so Env.OFFLINE_SETTING mirrors the database; if the
			// row is missing, both stay unchanged.
			db.execSQL("update app_info set value=? where name=? ", new String[] {value,name});
			cursor = db.rawQuery("select * from app_info where name=?", new String[] {name});
			if (cursor.moveToNext()&&cursor.getCount() > 0) {
				Env.OFFLINE_SETTING = cursor.getString(cursor.getColumnIndex("value"));
			} 
		}
		finally {
			if (null != cursor)
				cursor.close();
		}
		// Redraws the rows so only the newly stored offline option keeps its check mark.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 未设置时默认保存离线下载状态为close_offline
	 */
	public static void defaultNetworkSetting(){
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		db = Env.dbHelper.getWritableDatabase();
		cursor = db.rawQuery("select * from app_info where name='offline_status'", null);
		
		try {
			// Seeds "close_offline" (manual download) only when no offline_status row exists yet.
			if (!cursor.moveToFirst() ) {
				String[] args = new String []{"offline_status","close_offline"};
				db.execSQL("insert into app_info(name,value) values(?,?)", args);
			} 
		}
		finally {
			if (null != cursor)
				cursor.close();
		}
	}
}

/*
 * Decides on each alarm or boot broadcast whether to poll for push messages, and does nothing
 * unless the push setting reads "yes". On boot it re-arms the hourly alarm through
 * MessageService.startAlarm, whose PendingIntent targets this receiver. Between 8:00 and 22:59 it
 * starts MessageService and passes the notification layout and view resource IDs that the service
 * needs.
 */
package cn.com.fentara.android.common.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.more.MoreSettingActivity;

import java.util.Date;

public class MessageAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String pushStatus=MoreSettingActivity.getPushStatus();
		
		// Any value other than "yes", null included, skips the whole body, so a boot with push off
		// does not re-arm the alarm.
		if(pushStatus!=null &&  pushStatus.equals("yes")){
				
			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				
				MessageService.startAlarm(context);
				
			}
			
			Date now = new Date(System.currentTimeMillis()); 
			
			//判断是否在推送时间内
			int hours=now.getHours();
			
			// Both bounds are inclusive on the hour: 22:45 gives hours 22 and polls, while 23:05
			// gives 23 and is skipped.
			if(hours<=22 && hours>=8){
			
				// MessageService reads these three extras in onStartCommand to build its
				// RemoteViews, and any missing extra defaults to 0.
				Intent messageIntent=new Intent(context, MessageService.class);
				
				messageIntent.putExtra("layoutID", R.layout.message_notification);
				
				messageIntent.putExtra("textViewID", R.id.message_text);
				
				messageIntent.putExtra("textViewTimeID", R.id.message_time);
				
				context.startService(messageIntent);
			
			}
				
		}
			
	
		
		
	}
	     

}

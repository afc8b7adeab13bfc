/*
 * Posts a notification whose title and text come from string resources, with the day count taken
 * from Settings.NOTIFICATION_TIME_IN_DAYS. Tapping the notification opens MainActivity and
 * dismisses it. After posting, the receiver cancels the alarm matching a broadcast PendingIntent
 * for itself with request code 0.
 */
package com.talsavex.timer_notify;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.talsavex.R;
import com.talsavex.activity.MainActivity;
import com.talsavex.settings.Settings;

public class TimeNotification extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String title = context.getString(R.string.notification_you_not_use_app_over);
		// The text is a space, the day count, then the localized suffix, so a count of 7 gives "
		// 7" followed by that resource text.
		String text = " "+Settings.NOTIFICATION_TIME_IN_DAYS+context.getString(R.string.notification_days);
		
		NotificationCompat.Builder  builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_icon_white);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_player_play));
		builder.setAutoCancel(true); // close notifycation after click
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent mainIntent = new Intent(context, MainActivity.class);
		// The activity is started from a notification, outside any task of the app.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with no flags returns any existing matching PendingIntent unchanged
		// rather than updating it.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainIntent, 0);
		builder.setContentIntent(contentIntent);

		// A fixed id means a later post replaces this notification instead of adding a second one.
		nm.notify(1765354, builder.build());
		
		// cancel next
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intentCancel = new Intent(context, TimeNotification.class);
		// AlarmManager.cancel only removes an alarm whose PendingIntent matches, so the target
		// class and request code 0 must equal the ones used when the alarm was set.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentCancel, Intent.FLAG_ACTIVITY_NEW_TASK);
		am.cancel(pendingIntent);	
	}

}

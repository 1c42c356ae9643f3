package com.ixvatro.MdvCompanion.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.R;

/**
 * Receives a push message of the push server (GCM "RECEIVE" broadcast) and shows it as a
 * notification; tapping it opens the app.
 */
public class CompanionPushReceiver extends BroadcastReceiver {

	private static final String CHANNEL_ID = "push";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null || extras.getString("message") == null) {
			return;
		}
		String title = extras.getString("title", context.getString(R.string.app_name));
		Intent open = new Intent(context, Companion4Activity.class);
		open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(title)
				.setContentText(extras.getString("message"))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(extras.getString("message")))
				.setAutoCancel(true)
				.setContentIntent(contentIntent);
		manager.notify(extras.getString("message").hashCode(), builder.build());
	}
}

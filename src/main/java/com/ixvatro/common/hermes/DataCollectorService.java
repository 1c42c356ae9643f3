/*
 * Bound service that shows a persistent notification, opening the app's launch activity, for as
 * long as the service exists. Clients reach the instance through LocalBinder.
 */
package com.ixvatro.common.hermes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.ixvatro.common.R;

public class DataCollectorService extends Service {
	public class LocalBinder extends Binder {
		public DataCollectorService getService() {
			return DataCollectorService.this;
		}
	}

	private static int NOTIFICATION_ID = 42;

	private final IBinder binder = new LocalBinder();
	private Notification notification;
	private NotificationManager notificationManager;
	private PendingIntent contentIntent;

	@Override
	public IBinder onBind(Intent intent) {

		return binder;
	}

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		showNotification();
	}

	@Override
	public void onDestroy() {
		// Cancels the ID that showNotification posted from onCreate.
		notificationManager.cancel(NOTIFICATION_ID);
	}

	private void showNotification() {
		// need to reconstruct our main intent.

		String packageName = this.getApplication().getPackageName();

		// NEW_TASK is needed to start an activity from outside one, and SINGLE_TOP reuses an
		// activity already on top.
		Intent i = this.getPackageManager().getLaunchIntentForPackage(packageName);

		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The PendingIntent is built once per service instance and reused afterwards.
		if (contentIntent == null)
			contentIntent = PendingIntent.getActivity(this, 0, i, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		notification = builder.setSmallIcon(R.drawable.icon_hermes_notification).setTicker(getString(R.string.app_name))
				.setWhen(System.currentTimeMillis()).setContentTitle(getString(R.string.app_name))
				.setContentIntent(contentIntent).build();
		// The ongoing and no-clear flags keep the notification from being swiped away while the
		// service runs.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		updateNotificationBar(getString(R.string.app_name), "");
	}

	protected void updateNotificationBar(String header, String msg) {
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
}

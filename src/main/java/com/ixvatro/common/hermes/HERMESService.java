/*
 * Bound and started service that keeps a HERMES notification in the status bar, with START_STICKY
 * asking the system to recreate it after it is killed. Clients bind through LocalBinder and then
 * call setMainActivityClass to name the activity the notification opens, which also posts the
 * notification. Each notification update first copies the globally selected trip, origin,
 * destination and time choice into app preferences as JSON.
 */
package com.ixvatro.common.hermes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.ixvatro.common.R;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;

public class HERMESService extends Service implements HermesListener {

	public class LocalBinder extends Binder {
		public HERMESService getService() {
			return HERMESService.this;
		}
	}

	private static int NOTIFICATION_ID = 41;
	
	private final IBinder binder = new LocalBinder();
	private NotificationManager notificationManager;
    private Notification notification;
    private PendingIntent contentIntent;
    private Class<?> mainActivityClass;
    private String mainActivityAction;
    
	protected int getIconResId() {
    	// Looks up a drawable named hermes_service_icon in the app's package. getIdentifier
    	// returns 0 when none exists, which falls back to the library icon.
    	int iconId = getResources().getIdentifier("hermes_service_icon", "drawable", this.getPackageName());
    	if (iconId <= 0)
    		iconId = R.drawable.icon;
    	
    	return iconId;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Prepares an ongoing, non-clearable notification without posting it. updateNotficationbar
        // later replaces it with a builder-made one.
        notification = new Notification(getIconResId(), getString(R.string.app_name), System.currentTimeMillis());
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

	}

	@Override
	public void onDestroy() {
		notificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * Writes the current HERMES settings into the log and uploads the log files.
	 */
	public void uploadLogFileAndConfiguration() {
		Log.i("HERMESService", "Configuration: " + new HermesSettings());
		Log.uploadLogFiles(getApplicationContext());
	}

	@Override
	public void onSomethingHappened(MessageHeaders msg, Object... data) {
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_STICKY;
	}
	
	/**
	 * Must run before any notification update, since updateNotficationbar builds its intent from
	 * mainActivityClass and the optional action.
	 */
	public void setMainActivityClass(Class<?> mainActivityClass, String intentAction) {
		this.mainActivityClass = mainActivityClass;
		this.mainActivityAction = intentAction;
		
		updateNotficationbar(getString(R.string.hermes_is_running));
	}
	
	protected void updateNotficationbar(String msg) {
		Bundle bundle = null;
		
		Intent i = new Intent(getApplicationContext(), mainActivityClass);
		if (mainActivityAction != null)
			i.setAction(mainActivityAction);
		// CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward instead of
		// stacking a new one.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		bundle =new Bundle();
		Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
		Odv selectedOrigin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		Odv selectedDestination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
		String depOrArr = (String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
		
		Gson gson = new Gson();
		// Gson converts each stored object to JSON. The time choice is already a String and is
		// saved as is.
		String j = gson.toJson(trip);
		ProfileManager.getInstance().setAppPreference("SelectedTripJson", j);
		
		j = gson.toJson(selectedOrigin);
		ProfileManager.getInstance().setAppPreference("OriginJson", j);
		
		j = gson.toJson(selectedDestination);
		ProfileManager.getInstance().setAppPreference("DestinationJson", j);
		
		ProfileManager.getInstance().setAppPreference("DepartureOrArrivalTimeJson", depOrArr);
		
		i.putExtra("HERMES", "HERMES");
		
		// FLAG_CANCEL_CURRENT discards the previous PendingIntent with request code 0, so the new
		// action and extras take effect.
		contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
    	notification = builder.setSmallIcon(R.drawable.icon_hermes_notification).setTicker(getString(R.string.app_name)).setContentText(msg).setWhen(System.currentTimeMillis()).setContentTitle(getString(R.string.app_name)).setContentIntent(contentIntent).build();
    	
    	// Posting under the fixed ID 41 replaces the earlier notification rather than adding
    	// another.
    	notificationManager.notify(NOTIFICATION_ID, notification);
	}

}

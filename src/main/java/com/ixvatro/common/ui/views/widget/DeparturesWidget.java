/*
 * Drives a home-screen widget that finds the public-transport stops near the device and lists
 * upcoming departures for one of them. onUpdate starts UpdateService, which draws either a
 * one-time hint or the container layout. A tap on the list or on the hint reaches onReceive and
 * runs departureListClicked, which gets a position and sends a CoordRequest; its listener then
 * sends a DepartureRequest, whose listener fills the rows. The next button steps shownStop through
 * the found stops and requests again after a delay. The found stops, the shown stop, the busy flag
 * and the three timers are static, so they outlive each provider instance that handles a
 * broadcast.
 */
package com.ixvatro.common.ui.views.widget;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeparturesWidget extends AppWidgetProvider {

	/**
	 * Radius passed to CoordRequest when searching for stops around the current position.
	 */
	private static final int SEARCH_RADIUS = 500;

	/**
	 * Each action string is set on a broadcast Intent. Because Intent equality compares the
	 * action, each button gets its own PendingIntent even though all use request code 0.
	 */
	public static final String myAction = "com.ixvatro.common.departures_widget.user_tap";
	public static final String nextDepartureButtonAction = "com.ixvatro.common.departures_widget.next_button";
	public static final String hintViewAction = "com.ixvatro.common.departures_widget.hint_view";
	public static final String appButtonAction = "com.ixvatro.common.departures_widget.app_button";

	/**
	 * Milliseconds to wait after a next-button tap before the departure request for the newly
	 * selected stop is sent.
	 */
	private static final int DELAY_BETWEEN_REQUESTS = 1000;
	private static final String DEPARTURES_WIDGET_PREFERENCES_NAME = "DeparturesWidgetPreferences";
	private static final String PREFERENCES_KEY_START_COUNTER = "KeyStartCounter";
	/**
	 * True from a next-button tap until its delayed request fires. While it is set, list taps are
	 * ignored.
	 */
	private static boolean nextButtonClicked = false;

	/**
	 * Stop whose departures are requested and shown. It is set to the nearest match by the coord
	 * listener and advanced by the next button.
	 */
	public static Odv shownStop;
	/**
	 * Stops from the last coord response, kept in response order. The next button cycles through
	 * at most the first six of them.
	 */
	private static List<Odv> stops = new ArrayList<Odv>();
	/**
	 * 120,000 ms. A last-known fix that is 90 s old passes the check (90,000 < 120,000); one that
	 * is 150 s old is ignored.
	 */
	private static final int LOCATION_EXPIRATION_TIME = 120 * 1000;

	private static final String LOG_TAG = "DeparturesWidget";
	/**
	 * Each timer is cancelled before it is replaced, so repeated taps leave at most one pending
	 * task of each kind.
	 */
	private static Timer departureListTimer;
	private static Timer nextButtontimer;
	private static Timer locationRequestTimer;

	/**
	 * Every Intent and ComponentName in this class is built from these two fields, not from
	 * literal class names.
	 */
	protected static Class<? extends UpdateService> updateServiceClass = UpdateService.class;
	protected static Class<? extends DeparturesWidget> widgetClass = DeparturesWidget.class;

	/**
	 * Renders the widget's first layout on each start, then stops doing work. The actual lookups
	 * happen in the provider's broadcast handlers.
	 */
	public static class UpdateService extends Service {

		/**
		 * Builds the hint layout. Tapping the hint text broadcasts hintViewAction, and the app
		 * button opens the app's launch activity directly.
		 */
		public static RemoteViews buildHint(Context context) {
			Log.i(LOG_TAG, "buildHint");

			Intent intent = new Intent(context, widgetClass);
			intent.setAction(hintViewAction);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

			RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_departures_hint);
			view.setOnClickPendingIntent(R.id.widget_departures_hint, pendingIntent);

			String pkgName = context.getPackageName();
			Intent intentAppButton = context.getPackageManager().getLaunchIntentForPackage(pkgName);
			intentAppButton.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntentAppButton = PendingIntent.getActivity(context, 0, intentAppButton, 0);
			view.setOnClickPendingIntent(R.id.widget_departures_app_button, pendingIntentAppButton);

			return view;
		}

		/**
		 * Builds the empty container layout. The list area broadcasts myAction, the next button
		 * broadcasts nextDepartureButtonAction, and the app button launches the app. Callers fill
		 * in text and visibility before pushing it.
		 */
		public static RemoteViews buildUpdate(Context context) {
			Log.i(LOG_TAG, "buildUpdate");
			Intent intent = new Intent(context, widgetClass);
			intent.setAction(myAction);

			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

			RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_departures_container);
			view.setOnClickPendingIntent(R.id.widget_departures_list2, pendingIntent);

			Intent intentButton = new Intent(context, widgetClass);
			intentButton.setAction(nextDepartureButtonAction);
			PendingIntent pendingIntentButton = PendingIntent.getBroadcast(context, 0, intentButton, 0);
			view.setOnClickPendingIntent(R.id.widget_departures_next_button, pendingIntentButton);

			String pkgName = context.getPackageName();
			Intent intentAppButton = context.getPackageManager().getLaunchIntentForPackage(pkgName);
			intentAppButton.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntentAppButton = PendingIntent.getActivity(context, 0, intentAppButton, 0);
			view.setOnClickPendingIntent(R.id.widget_departures_app_button, pendingIntentAppButton);

			return view;
		}

		@Override
		public IBinder onBind(Intent intent) {
			Log.i(LOG_TAG, "onBind");
			return null;
		}

		/**
		 * Lets onCreate render at once and then swallow the onStart that the system delivers right
		 * after creation for the same startService call, so the widget is drawn once.
		 */
		private boolean skipNextStart = false;

		@Override
		public void onCreate() {
			Log.i(LOG_TAG, "onCreate");
			super.onCreate();
			onStart(null, 0);
			skipNextStart = true;
		}

		@Override
		public void onStart(Intent intent, int startId) {
			Log.i(LOG_TAG, "onStart");
			// Only the first onStart after onCreate is skipped; the flag is cleared here, so later
			// starts render normally.
			if (skipNextStart) {
				skipNextStart = false;
				return;
			}

			// Language and singletons are set before any I18n.get below, which needs the language
			// to resolve the hint text.
			String language = this.getResources().getString(R.string.client_language);
			I18n.setLanguage(language);

			ProfileManager.getInstance(this);
			GlobalDataManager.getInstance().setContext(this);

			// showHint also writes the flag, so the hint branch is taken only on the very first
			// start.
			if (showHint(this)) {
				RemoteViews updateViews = buildHint(this);
				updateViews.setTextViewText(R.id.widget_departures_hint, I18n.get("WidgetDeparturesHint"));
				updateViews.setViewVisibility(R.id.widget_departures_next_button, View.VISIBLE);
				pushViews(updateViews);
			} else {
				RemoteViews updateViews = buildUpdate(this);
				pushViews(updateViews);
			}
		}

		/**
		 * Replaces the view of every instance of widgetClass with the given layout.
		 */
		public void pushViews(RemoteViews views) {
			ComponentName thisWidget = new ComponentName(this, widgetClass);
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(thisWidget, views);
		}

		// Returns true only the first time, so the hint is shown once.
		private boolean showHint(Context context) {
			SharedPreferences sp = context.getSharedPreferences(DEPARTURES_WIDGET_PREFERENCES_NAME, Context.MODE_PRIVATE);
			boolean shown = sp.getBoolean(PREFERENCES_KEY_START_COUNTER, false);
			sp.edit().putBoolean(PREFERENCES_KEY_START_COUNTER, true).commit();
			return !shown;
		}

	}

	/**
	 * Handles a tap on the list or hint. It shows a loading state and schedules the position
	 * lookup on a timer thread, so the blocking Looper.loop later on does not run on the
	 * receiver's thread.
	 */
	protected void departureListClicked(final Context context) {
		// A pending next-button request owns the widget until it fires, so list taps in that
		// second are dropped.
		if (nextButtonClicked) {
			return;
		}

		if (!havingInternet(context)) {
			showErrorMessage(context, null, I18n.get("Error_NoConnectionToServer.Description"));
		} else {
			// A fresh container clears earlier rows. The next button is hidden until departures
			// arrive and the response listener shows it again.
			RemoteViews views = UpdateService.buildUpdate(context);
			views.setViewVisibility(R.id.widget_departures_next_button, View.GONE);
			views.setTextViewText(R.id.widget_departures_origin, I18n.get("LoadingDepartures"));
			for (int i = 0; i < textViewIds.length; i++) {
				views.setTextViewText(textViewIds[i], "");
			}

			ComponentName thisWidget = new ComponentName(context, widgetClass);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.updateAppWidget(thisWidget, views);

			if (departureListTimer != null) {
				departureListTimer.cancel();
			}
			departureListTimer = new Timer();

			// The 300 ms delay lets the loading view be pushed first. Cancelling nextButtontimer
			// inside the task stops a pending next-button request from overwriting the new lookup.
			departureListTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					if (null != nextButtontimer) {
						nextButtontimer.cancel();
					}
					determineCurrentPositionAndFireCoordRequest(context);
				}
			}, 300l);

		}
	}

	/**
	 * Picks a position in order: fresh GPS fix, fresh network fix, then a live network update. If
	 * none arrives within 7000 ms, it falls back to the stale network fix. Each path converts
	 * WGS84 longitude and latitude into the configured map system and passes the result to
	 * fireCoordRequest.
	 */
	protected void determineCurrentPositionAndFireCoordRequest(final Context context) {
		if (isLocationPermissionFailed(context)) {
			showLocationPermissionNotGrantedError(context);
			return;
		}
		String mapName = AppConfig.getInstance().Map_Name;
		// The transformer is built once and shared by all paths and callbacks below. If a
		// transform throws, the out-of-area message is shown.
		final CoordinateTransformer transformer = new CoordinateTransformer("WGS84[DD.ddddd]", mapName);

		final LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Both last-known fixes are read up front; the fallback timer reuses networkLocation even
		// when it is older than the expiry window.
		Location gpslocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		final Location networkLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// GPS is preferred whenever its fix is fresh, even if the network fix is newer.
		if (gpslocation != null && System.currentTimeMillis() - gpslocation.getTime() < LOCATION_EXPIRATION_TIME) {
			Log.d(LOG_TAG, "Using GPS.");
			try {
				// Coordinate takes x then y, so longitude goes first.
				Coordinate c = transformer.transformCoordinate(new Coordinate(gpslocation.getLongitude(), gpslocation.getLatitude()));
				Odv odv = new Odv();
				odv.setCoords(c.getX(), c.getY());
				fireCoordRequest(context, odv);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception caught", e);
				endOfWorldMessage(context);
			}
		} else if (networkLocation != null && System.currentTimeMillis() - networkLocation.getTime() < LOCATION_EXPIRATION_TIME) {
			Log.d(LOG_TAG, "Using network.");
			try {
				Coordinate c = transformer.transformCoordinate(new Coordinate(networkLocation.getLongitude(), networkLocation.getLatitude()));
				Odv odv = new Odv();
				odv.setCoords(c.getX(), c.getY());
				fireCoordRequest(context, odv);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception caught", e);
				endOfWorldMessage(context);
			}
		} else {
			Log.d(LOG_TAG, "Requesting new network position.");

			// Handles the first network update. It cancels the fallback timer and removes itself
			// so only one coord request results, then quits the looper to unblock Looper.loop.
			final LocationListener ll = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {

					Log.d(LOG_TAG, "Ok. Got a new network location update");
					if (locationRequestTimer != null) {
						locationRequestTimer.cancel();
					}

					locManager.removeUpdates(this);

					try {
						Coordinate c = transformer.transformCoordinate(new Coordinate(location.getLongitude(), location.getLatitude()));
						Odv odv = new Odv();
						odv.setCoords(c.getX(), c.getY());
						fireCoordRequest(context, odv);
					} catch (Exception e) {
						Log.e(LOG_TAG, "Exception thrown", e);
						locManager.removeUpdates(this);
						endOfWorldMessage(context);
					}
					// The listener runs on this thread's looper, so myLooper here is the one
					// Looper.loop is blocked on.
					Looper.myLooper().quit();
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
			// Location updates need a looper on the calling (timer) thread.
			Looper looper = Looper.myLooper();
			if (looper == null) {
				Looper.prepare();
			}
			final Looper activeLooper = Looper.myLooper();
			List<String> providers = locManager.getAllProviders();

			// Updates are requested only if the network provider exists. Otherwise the fallback
			// timer alone ends the wait after 7000 ms.
			if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
				locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, ll);
			}

			// Fallback after 7000 ms. It unregisters the listener and quits the looper, then
			// either reports no location or uses the stale network fix.
			locationRequestTimer = new Timer();
			locationRequestTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Log.d(LOG_TAG, "Haven't received any network updates. using most recent one.");
					locManager.removeUpdates(ll);
					activeLooper.quit();
					// With no network fix at all, the hint layout reports that the location is
					// unavailable and hides the next button.
					if (networkLocation == null) {
						RemoteViews views = UpdateService.buildHint(context);
						views.setTextViewText(R.id.widget_departures_hint, I18n.get("CurrentLocationUnavailable"));
						views.setViewVisibility(R.id.widget_departures_next_button, View.GONE);
						ComponentName thisWidget = new ComponentName(context, widgetClass);
						AppWidgetManager manager = AppWidgetManager.getInstance(context);
						manager.updateAppWidget(thisWidget, views);
					} else {
						try {
							Coordinate c = transformer.transformCoordinate(new Coordinate(networkLocation.getLongitude(), networkLocation.getLatitude()));
							Odv odv = new Odv();
							odv.setCoords(c.getX(), c.getY());
							fireCoordRequest(context, odv);
						} catch (Exception e) {
							Log.e(LOG_TAG, "Exception caught.", e);
							endOfWorldMessage(context);
						}
					}
				}

			}, 7000);
			// Looper.loop() blocks this timer thread for as long as the looper runs; the listener
			// or the fallback timer quits it, and both run while this call is still blocked.
			Looper.loop();
		}
	}

	/**
	 * Checks only fine location, which covers both GPS and network here. True means the caller
	 * must show the permission message instead of looking up a position.
	 */
	private boolean isLocationPermissionFailed(Context context) {
		// Below Android M the permission is granted at install, so only the M+ branch can report
		// a failure.
		boolean failed = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int locationPermissionResult = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
			if (locationPermissionResult != PackageManager.PERMISSION_GRANTED) {
				failed = true;
			}
		}
		return failed;
	}

	/**
	 * Shows the permission message in the hint layout. Tapping it broadcasts hintViewAction, which
	 * checks the permission again first.
	 */
	private void showLocationPermissionNotGrantedError(Context context) {
		RemoteViews views = UpdateService.buildHint(context);
		views.setTextViewText(R.id.widget_departures_hint, I18n.get("LocationPermissionNotGrantedForWidget"));
		views.setViewVisibility(R.id.widget_departures_next_button, View.GONE);
		ComponentName thisWidget = new ComponentName(context, widgetClass);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, views);
	}

	/**
	 * Shown when a coordinate transform throws, i.e. the position cannot be expressed in the
	 * configured map system.
	 */
	private void endOfWorldMessage(Context context) {
		RemoteViews views = UpdateService.buildHint(context);
		views.setTextViewText(R.id.widget_departures_hint, I18n.get("YouAreOutsideOfCoordSystem"));
		views.setViewVisibility(R.id.widget_departures_next_button, View.GONE);
		ComponentName thisWidget = new ComponentName(context, widgetClass);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, views);
	}

	/**
	 * Searches for stop-type places around odv and hands the results to a listener that also holds
	 * odv, so distances are measured from this position. An exception while building or starting
	 * the request is dropped, so no callback follows.
	 */
	protected void fireCoordRequest(Context context, Odv odv) {
		try {
			CoordRequest cr = new CoordRequest(odv, SEARCH_RADIUS, new CoordRequestListener(context, odv), null);
			cr.addFilter("ANY_STOP");
			cr.addFilter("STOP");
			cr.start();
			Log.d(LOG_TAG, "Firing coord request...");
		} catch (Exception ignored) {
		}
	}

	/**
	 * Returns false when there is no active network, or when the active network is not connected.
	 */
	protected boolean havingInternet(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activenetwork = connManager.getActiveNetworkInfo();
		return activenetwork != null && activenetwork.isConnected();
	}

	protected void launchAppButtonClicked(Context context) {
		String pkgName = context.getPackageName();
		Intent intentAppButton = context.getPackageManager().getLaunchIntentForPackage(pkgName);
		intentAppButton.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intentAppButton);
	}

	/**
	 * Advances shownStop to the next of the first min(stops, 6) stops, lists those stops with an
	 * arrow on the chosen one, and requests its departures after DELAY_BETWEEN_REQUESTS.
	 */
	protected void nextButtonClicked(final Context context) {
		nextButtonClicked = true;
		Log.i(LOG_TAG, "Next button clicked at: " + System.currentTimeMillis());
		// When shownStop is not in the list, indexOf gives -1, so the increment below lands on
		// index 0, the first stop.
		int index = stops.indexOf(shownStop);
		if (stops.size() == 0) {
			Log.d(LOG_TAG, "ups. size of origins is zero.");
			nextButtonClicked = false;
		} else {
			// Wraps within the visible rows. With 8 stops max is 6, so index 5 becomes 6 % 6 = 0;
			// with 3 stops, index 2 becomes 0.
			int max = Math.min(stops.size(), textViewIds.length);
			index++;
			index = index % max;
			shownStop = stops.get(index);
			RemoteViews views = UpdateService.buildUpdate(context);
			views.setTextViewText(R.id.widget_departures_origin, shownStop.getName() + "...");
			for (int i = 0; i < textViewIds.length; i++) {
				if (i < stops.size()) {
					String name = stops.get(i).getName();
					// Matching is by name, so every listed stop sharing the shown stop's name gets
					// the arrow.
					if (name.equals(shownStop.getName())) {
						name = "\u2192 " + name;
					}
					views.setTextViewText(textViewIds[i], name);
				} else {
					views.setTextViewText(textViewIds[i], "");
				}
			}

			ComponentName thisWidget = new ComponentName(context, widgetClass);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.updateAppWidget(thisWidget, views);

			if (nextButtontimer != null) {
				nextButtontimer.cancel();
			}
			nextButtontimer = new Timer();

			// The delay lets the user tap through several stops and only the last choice is
			// requested, because each tap cancels the earlier timer.
			nextButtontimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// A fresh container hides the next button while the request runs. The flag is
					// cleared only after the request is sent.
					updateViewsVisibility(context, R.id.widget_departures_next_button, View.INVISIBLE);
					fireDepartureRequest(context);
					nextButtonClicked = false;
				}
			}, DELAY_BETWEEN_REQUESTS);
		}
	}

	/**
	 * Instance field, so the one-time asset load is remembered only for this provider object.
	 */
	boolean isDepartureConversionSet = false;

	/**
	 * Sends a departure request for shownStop using the "Efa1" config. On the first call with a
	 * conversion file configured, it first loads that file from the app assets.
	 */
	private void fireDepartureRequest(Context context) {
		if (AppConfig.getInstance().EfaConfigs.get("Efa1").DepartureRequest_StopIDConversion != null && !isDepartureConversionSet) {
			try {
				String filename = AppConfig.getInstance().EfaConfigs.get("Efa1").DepartureRequest_StopIDConversion;
				InputStream in = context.getAssets().open(filename);
				DepartureRequest.initStopIDConversion("Efa1", in);
				isDepartureConversionSet = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// shownStop is read at this point, so whichever stop was selected last is the one
		// requested.
		DepartureRequest dr = new DepartureRequest(shownStop, new DepartureRequestListener(context));

		// A departure-specific base URL wins; otherwise the general base URL of the same config is
		// used.
		if(AppConfig.getInstance().EfaConfigs.get("Efa1").DepartureRequest_BaseUrl!=null){
			dr.setBaseUrl(AppConfig.getInstance().EfaConfigs.get("Efa1").DepartureRequest_BaseUrl);
		} else {
			dr.setBaseUrl(AppConfig.getInstance().EfaConfigs.get("Efa1").BaseUrl);
		}

		Log.d(LOG_TAG, "About to fire a departure request...");

		dr.getAdditionalParameters().put("deleteAssignedStops", "1");
		dr.getAdditionalParameters().put("ptOptionsActive", "1");
		dr.start();

		Log.d(LOG_TAG, "Firing departure request...");

	}

	/**
	 * Renders a departure response: sorts by realtime departure, writes up to six rows, and shows
	 * the first departure's stop as the heading.
	 */
	protected class DepartureRequestListener implements IHttpListener {

		Context context = null;

		public DepartureRequestListener(Context c) {
			super();
			this.context = c;
		}

		@Override
		public void onAborted(HttpRequest request) {
			showErrorMessage(context, null, I18n.get("Error_Http0.Description"));
		}

		@Override
		public void onContentUpdate(HttpRequest request) {

		}

		@Override
		public void onResponseReceived(HttpRequest request) {
			if (request instanceof DepartureRequest) {
				Log.i(LOG_TAG, "Received departures...");

				DepartureRequest dr = (DepartureRequest) request;

				ArrayList<Departure> departures = dr.getDepartures();

				// Sorts ascending by realtime departure time, so the soonest departure fills the
				// first row.
				Collections.sort(departures, new Comparator<Departure>() {

					@Override
					public int compare(Departure lhs, Departure rhs) {
						return (int) (lhs.getRealtimeDepartureTime() - rhs.getRealtimeDepartureTime());
					}

				});

				// Starts from a fresh container with all rows and the heading blanked, so rows
				// from an earlier stop never remain.
				RemoteViews view = UpdateService.buildUpdate(context);

				for (int i = 0; i < textViewIds.length; i++) {
					view.setTextViewText(textViewIds[i], "");
				}
				view.setTextViewText(R.id.widget_departures_origin, "");

				// With 9 departures only 6 rows are written; with 2 departures, rows 3 to 6 stay
				// empty.
				int max = Math.min(textViewIds.length, departures.size());

				if (max == 0) {
					showErrorMessage(context, I18n.get("NothingFound"), I18n.get("Error_NoDepartures.Description"));
					return;
				}

				for (int i = 0; i < max; i++) {
					Departure dep = departures.get(i);

					String time = DateTimeHelper.getTimeString(dep.getRealtimeDepartureTime(), context.getString(R.string.timeformat));
					// A result that still begins with "Mot_" is blanked, so the row shows no
					// transport-mode label.
					String mot_name = I18n.get("Mot_" + String.valueOf(dep.getMot()));
					if (mot_name != null && mot_name.startsWith("Mot_")) {
						mot_name = "";
					}
					// Row format: time, two spaces, mode label, line name, arrow, destination.
					String txt = time + "  " + mot_name + " " + dep.getLineName() + " \u2192 " + dep.getTowardsText();

					if (i == 0) {
						String origin = dep.getDeparturePoint().getName();
						view.setTextViewText(R.id.widget_departures_origin, origin);
					}

					view.setTextViewText(textViewIds[i], txt);
				}

				// The next button is shown again only here and in the first-start hint; loading
				// and error views hide it or leave the layout default.
				view.setViewVisibility(R.id.widget_departures_next_button, View.VISIBLE);

				ComponentName thisWidget = new ComponentName(context, widgetClass);
				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				manager.updateAppWidget(thisWidget, view);
			}
		}

	}

	/**
	 * Receives stops near odv. It stores copies of all of them in stops and makes the nearest one
	 * shownStop, then requests its departures.
	 */
	protected class CoordRequestListener implements IHttpListener {

		Context context = null;
		Odv odv = null;

		public CoordRequestListener(Context context, Odv odv) {
			super();
			this.context = context;
			this.odv = odv;
		}

		@Override
		public void onAborted(HttpRequest request) {
			showErrorMessage(context, null, I18n.get("Error_Http0.Description"));
		}

		@Override
		public void onContentUpdate(HttpRequest request) {

		}

		@Override
		public void onResponseReceived(HttpRequest request) {
			if (request instanceof CoordRequest) {
				double minDistance = Double.MAX_VALUE;
				// Resetting shownStop lets an empty result be detected after the loop.
				shownStop = null;

				ArrayList<Odv> matches = ((CoordRequest) request).getFoundMatches();

				stops.clear();

				Log.d(LOG_TAG, "#found matches: " + matches.size());

				// stops holds copies while shownStop keeps the original match object.
				for (Odv match : matches) {
					stops.add(match.copy());

					double distance = odv.distanceTo(match);

					Log.d(LOG_TAG, "distance to: " + distance + " " + match.toString());

					// A strict comparison keeps the earlier match when two stops are equally
					// distant.
					if (distance < minDistance) {
						shownStop = match;
						minDistance = distance;
					}
				}

				if (shownStop != null) {
					Log.d(LOG_TAG, "next stop: " + shownStop);
					fireDepartureRequest(context);
				} else {
					showErrorMessage(context, I18n.get("NothingFound"), I18n.get("Error_NoDepartures.Description"));
				}
			}
		}
	}

	/**
	 * Puts msg in the hint layout, so tapping the message starts a new lookup.
	 */
	protected void showErrorMessage(Context context, String title, String msg) {
		RemoteViews views = UpdateService.buildHint(context);
		views.setTextViewText(R.id.widget_departures_hint, msg);
		ComponentName thisWidget = new ComponentName(context, widgetClass);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, views);
	}

	/**
	 * Because a full RemoteViews replaces the widget's view, this shows a bare container with only
	 * this one visibility change.
	 */
	protected void updateViewsVisibility(Context context, int viewID, int visibility) {
		RemoteViews view = UpdateService.buildUpdate(context);
		view.setViewVisibility(viewID, visibility);
		ComponentName thisWidget = new ComponentName(context, widgetClass);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, view);
	}

	/**
	 * Six rows. This length caps both the departure rows shown and the stops the next button
	 * cycles through.
	 */
	private final int[] textViewIds = { R.id.widget_departures_first_row_txt,
			R.id.widget_departures_2nd_row_txt,
			R.id.widget_departures_3rd_row_txt,
			R.id.widget_departures_4th_row_txt,
			R.id.widget_departures_5th_row_txt,
			R.id.widget_departures_6th_row_txt };

	/**
	 * The permission check runs first on every broadcast. Without the permission, no action is
	 * handled and the permission message is shown instead.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		Log.i(LOG_TAG, "onReceive");

		if (isLocationPermissionFailed(context)) {
			showLocationPermissionNotGrantedError(context);
		} else if (intent.getAction() != null && intent.getAction().equals(myAction)) {
			Log.i(LOG_TAG, myAction);
			departureListClicked(context);
		} else if (intent.getAction() != null && intent.getAction().equals(nextDepartureButtonAction)) {
			Log.i(LOG_TAG, nextDepartureButtonAction);
			nextButtonClicked(context);
		} else if (intent.getAction() != null && intent.getAction().equals(hintViewAction)) {
			Log.i(LOG_TAG, hintViewAction);
			departureListClicked(context);
		} else if (intent.getAction() != null && intent.getAction().equals(appButtonAction)) {
			launchAppButtonClicked(context);
		}
	}

	/**
	 * Rendering is delegated to UpdateService on each update.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.i(LOG_TAG, "onUpdate");
		Intent mIntent = new Intent(context, updateServiceClass);
		context.startService(mIntent);
	}
}

/*
 * Checks the departures widget without a device. The first EFA entry of the configuration points
 * at the StandInServer, location permission is granted, and a GPS fix is set as the last known
 * location. A widget is then created with the hint layout and sent DeparturesWidget.myAction. The
 * test polls the views Robolectric keeps for the widget id until the departures layout shows a
 * first row.
 */
package com.ixvatro.common.ui.views.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.ShadowSaxXml;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.StandInServer;

/** The departures widget shows the departures of the stop nearest to the last known position. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSaxXml.class, DeparturesWidgetTest.ShadowWidgetManager.class })
public class DeparturesWidgetTest {

	/** Updates the provider's widgets like the platform does (Robolectric leaves this call out). */
	@Implements(AppWidgetManager.class)
	public static class ShadowWidgetManager extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Looks up every widget id bound to the provider and passes the views to the id-based
			// update, so getViewFor(id) below sees the newest layout.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void tapShowsTheDeparturesOfTheNearestStop() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ProfileManager.getInstance(app);
		AppConfig config = new AppConfig() {
		};
		// Set before AppConfig.init, in the same order EfaStandIn.start uses, so the initialized
		// configuration already carries the server's address.
		config.EfaConfigs.get("Efa1").BaseUrl = StandInServer.start().baseUrl();
		AppConfig.init(config);
		GlobalDataManager.getInstance().setContext(app);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// For this fix the widget is expected to pick a stop whose name starts with
		// "Hauptbahnhof". The current time keeps the fix recent.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(11.5579);
		here.setLatitude(48.1401);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// With recreation on, each update builds the views anew from the RemoteViews, so a switch
		// from the hint layout to the departures layout shows up in getViewFor.
		shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
		int id = shadowOf(manager).createWidget(DeparturesWidget.class, R.layout.widget_departures_hint);
		// The action is delivered straight to the provider's onReceive, acting as the tap.
		shadowOf(manager).getAppWidgetProviderFor(id).onReceive(app, new Intent(DeparturesWidget.myAction));

		View view = null;
		// Up to 200 rounds of idling the main looper and sleeping 50 ms, about ten seconds in all.
		// The origin view is checked for null first, since text() would fail on a layout that
		// lacks it.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			view = shadowOf(manager).getViewFor(id);
			if (view.findViewById(R.id.widget_departures_origin) != null
					&& text(view, R.id.widget_departures_first_row_txt).length() > 0)
				break;
			Thread.sleep(50);
		}
		assertTrue(text(view, R.id.widget_departures_origin).startsWith("Hauptbahnhof"));
		String first = text(view, R.id.widget_departures_first_row_txt);
		// A row must read as a time, text, an arrow and a destination, for example "08:04 U1 →
		// Westend". The row itself is the assertion message.
		assertTrue(first, first.matches("\\d\\d:\\d\\d .*\u2192 .+"));
		assertEquals(View.VISIBLE, view.findViewById(R.id.widget_departures_next_button).getVisibility());
	}
}

/*
 * Builds views from hand-made model objects and checks the text they render. setUp prepares an
 * activity and the shared profile, config and data singletons. allText flattens a view tree into
 * one string, and the assertions search that string for names and HH:mm times.
 */
package com.ixvatro.efa.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.tripevent.TripEventTimeView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Provider;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.departure.DepartureListAdapter;
import com.ixvatro.efa.ui.views.departure.DepartureView;
import com.ixvatro.efa.ui.views.disruption.ProviderDisruptionView;
import com.ixvatro.efa.ui.views.odv.OdvView;
import com.ixvatro.efa.ui.views.trip.TripEventView;
import com.ixvatro.efa.ui.views.trip.TripView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** The trip-event and efa views show the trip, departure, stop and disruption data they are given. */
@RunWith(RobolectricTestRunner.class)
public class ViewsShowDataTest {

	private Activity activity;
	private long now;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProfileManager.getInstance(activity.getApplication());
		// AppConfig.init receives an anonymous subclass that overrides nothing.
		AppConfig.init(new AppConfig() {
		});
		GlobalDataManager.getInstance().setContext(activity.getApplication());
		// Rounds down to a whole minute and moves 10 minutes ahead, so 12:34:56 becomes 12:44:00.
		// That way hhmm(now) matches the minute the views print, and the time lies in the future.
		now = (System.currentTimeMillis() / 60000 + 10) * 60000;
	}

	/**
	 * A TextView gives its text plus a space; any other view gives only its children's text, depth
	 * first. For example, a group holding "MSV" and "2" yields "MSV 2 ".
	 */
	private static String allText(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(allText(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	private static String hhmm(long time) {
		// Uses the default time zone in 24-hour form, which is what the assertions expect the
		// views to print.
		return new SimpleDateFormat("HH:mm").format(new Date(time));
	}

	private Odv stop(String name, long time) {
		Odv odv = new Odv(4468000, 826000);
		odv.setName(name);
		odv.setPlaceName("Musterstadt");
		// Real and planned times are equal, so no delay is shown.
		odv.setRealTime(time);
		odv.setPlannedTime(time);
		return odv;
	}

	@Test
	public void departureViewShowsLineDirectionAndTime() {
		Departure d = new Departure();
		d.setLineName("Bus 52");
		d.setMot(5);
		d.setTowardsText("Universitaet");
		d.setPlatform("3");
		d.setPlannedDepartureTime(now);
		d.setRealtimeDepartureTime(now);
		DepartureView view = new DepartureView(activity);
		view.setDeparture(d);
		String text = allText(view);
		assertTrue(text, text.contains("Bus 52") && text.contains("Universitaet")
				&& text.contains(hhmm(now)));
	}

	@Test
	public void departureListRowsTakeTheAdaptersStyle() {
		Departure d = new Departure();
		d.setLineName("Bus 52");
		d.setPlannedDepartureTime(now);
		// The style passed in decides the row's look; the test expects the line-name text colour
		// 0xFF1565C0 from R.style.itemSelectedText.
		DepartureListAdapter adapter = new DepartureListAdapter(new ArrayList<Departure>(Arrays.asList(d)), activity, R.style.itemSelectedText);
		// A null convertView makes the adapter create a new row; the LinearLayout serves only as
		// the parent.
		View row = adapter.getView(0, null, new LinearLayout(activity));
		TextView lineName = (TextView) row.findViewById(R.id.line_name);
		assertEquals("Bus 52", lineName.getText().toString());
		assertEquals(0xFF1565C0, lineName.getCurrentTextColor());
	}

	@Test
	public void tripViewsShowTimesAndEvents() {
		PartialTrip bus = new PartialTrip();
		bus.setMot(5);
		bus.setLineName("52");
		bus.setLongLineName("Bus 52");
		bus.setTowardsText("Universitaet");
		bus.setOrigin(stop("Hauptbahnhof", now));
		bus.setDestination(stop("Universitaet", now + 10 * 60000));
		bus.setRoute(new Route());
		Trip trip = new Trip();
		trip.addPartialTrip(bus);
		TripView tripView = new TripView(activity);
		tripView.setTrip(trip);
		String text = allText(tripView);
		assertTrue(text, text.contains(hhmm(now))
				&& text.contains(hhmm(now + 10 * 60000)));

		// Event index 1 of the generated list is expected to be the bus leg's boarding, which the
		// next line asserts.
		TripEvent enter = TripEvent.generateFromTrip(trip, false).get(1);
		assertEquals(TripEvent.Action.ENTER_VEHICLE, enter.getAction());
		TripEventView eventView = new TripEventView(activity);
		eventView.setTripEvent(enter);
		text = allText(eventView);
		assertTrue(text, text.contains("Bus 52") && text.contains("Universitaet"));

		// TripEventTimeView is not itself a view: init attaches its content to timeColumn. The
		// column's whole text must then be the boarding time followed by allText's space.
		LinearLayout timeColumn = new LinearLayout(activity);
		TripEventTimeView timeView = new TripEventTimeView();
		timeView.init(timeColumn, activity);
		timeView.displayContent(enter);
		assertEquals(hhmm(now) + " ", allText(timeColumn));
	}

	@Test
	public void odvAndDisruptionViewsShowTheirData() {
		FavoriteOdv fav = new FavoriteOdv(stop("Marktplatz", now));
		// A pinned favourite must show the odv_favorite view.
		fav.setPinned(true);
		OdvView odvView = new OdvView(activity, R.layout.favorite_odv_view);
		odvView.setOdv(fav);
		assertTrue(allText(odvView).contains("Marktplatz"));
		assertEquals(View.VISIBLE, odvView.findViewById(R.id.odv_favorite).getVisibility());

		ProviderDisruptionView disruptions = new ProviderDisruptionView(activity, new Provider("MSV"),
				new ArrayList<Note>(Arrays.asList(new Note(), new Note())), R.style.EfaView);
		// The provider name and the number of notes, 2, must be the only texts rendered.
		assertEquals("MSV 2 ", allText(disruptions));
	}
}

/*
 * Drives HermesControl through whole trips by feeding simulated GPS fixes to Robolectric's
 * location manager. Each test then checks the order of the messages HERMES reports to a listener.
 * setUpApp prepares the app, the map-coordinate transformer and the GPS provider. follow turns
 * HERMES on for a trip, and each moveTo sets the HERMES clock, delivers one fix and blocks until
 * HERMES has handled it. The shared messages list is written from HERMES's side and read by the
 * test, so every access to it is synchronized.
 */
package com.ixvatro.common.hermes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;

import com.ixvatro.common.tracking.TrackingService;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * HERMES follows a trip (walk, bus, change, tram) from the positions the location manager
 * delivers.
 */
@RunWith(RobolectricTestRunner.class)
public class HermesControlTest {

	/**
	 * Milliseconds in one minute; every trip time in the tests is a whole multiple of it.
	 */
	private static final long MIN = 60000;
	private final List<String> messages = new ArrayList<String>();
	private CoordinateTransformer toMap;
	private HermesControl control;
	private LocationManager lm;

	/**
	 * Converts WGS84 longitude and latitude to map coordinates, so setUpApp must have created
	 * toMap first. Real and planned time are set equal, so the stop carries no delay of its own.
	 */
	private Odv odv(String name, double lon, double lat, long time) {
		Coordinate c = toMap.transformCoordinate(new Coordinate(lon, lat));
		Odv odv = new Odv(c.getX(), c.getY());
		odv.setName(name);
		odv.setRealTime(time);
		odv.setPlannedTime(time);
		return odv;
	}

	/**
	 * The route is only a straight line from origin to destination, and the towards text is the
	 * destination's name.
	 */
	private static PartialTrip leg(int mot, String line, Odv from, Odv to) {
		PartialTrip pt = new PartialTrip();
		pt.setMot(mot);
		pt.setLineName(line);
		pt.setTowardsText(to.getName());
		pt.setOrigin(from);
		pt.setDestination(to);
		Route r = new Route();
		r.addPoint(from.getCoordX(), from.getCoordY());
		r.addPoint(to.getCoordX(), to.getCoordY());
		pt.setRoute(r);
		return pt;
	}

	/** Delivers a GPS fix at the given trip time and waits until HERMES has handled it. */
	private void moveTo(double lon, double lat, long time) throws Exception {
		// The HERMES clock is set to the trip time before the fix is sent, and the main looper
		// runs two seconds ahead so that delayed tasks can run.
		control.setHermesTime(0, time);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(lon);
		l.setLatitude(lat);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Waits up to 200 × 50 ms = 10 s for one more CURRENT_POSITION_UPDATE than before the fix.
		int before = count("CURRENT_POSITION_UPDATE");
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 200 && count("CURRENT_POSITION_UPDATE") == before; i++)
			Thread.sleep(50);
		// then until HERMES's thread has handled every queued event and waits for the next
		Field field = HermesControl.class.getDeclaredField("hermesThread");
		field.setAccessible(true);
		Thread thread = (Thread) field.get(control);
		for (int i = 0; i < 500 && !(control.eventQueue.isEmpty() && thread.getState() == Thread.State.WAITING); i++)
			Thread.sleep(20);
	}

	private int count(String message) {
		synchronized (messages) {
			int n = 0;
			for (String m : messages)
				if (m.equals(message))
					n++;
			return n;
		}
	}

	/**
	 * Returns the first occurrence of the message and fails the test, showing the whole list, if
	 * it is absent.
	 */
	private int indexOf(String message) {
		synchronized (messages) {
			int i = messages.indexOf(message);
			assertTrue(message + " missing in " + messages, i >= 0);
			return i;
		}
	}

	/**
	 * Fine location must be granted and the GPS provider enabled, or simulateLocation would reach
	 * no listener.
	 */
	private Application setUpApp() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ProfileManager.getInstance(app);
		AppConfig.init(new AppConfig() {
		});
		GlobalDataManager.getInstance().setContext(app);
		toMap = new CoordinateTransformer("WGS84[DD.ddddd]", AppConfig.getInstance().Map_Name);
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return app;
	}

	/** Turns HERMES on for the trip at the given trip time, recording its messages. */
	private void follow(Application app, Trip trip, long time) {
		List<HermesTripEvent> events = HermesTripEvent.generateFromTripEvents(TripEvent.generateFromTrip(trip, true));
		control = new HermesControl(app, GlobalDataManager.getInstance(), MainLoop.getInstance());
		control.addListener(new HermesListener() {
			@Override
			public void onSomethingHappened(MessageHeaders msg, Object... payload) {
				String s = msg.toString();
				if (payload.length > 0 && payload[0] instanceof HermesTripEvent) {
					TripEvent te = ((HermesTripEvent) payload[0]).getTripEvent();
					s += " " + te.getAction() + "@" + te.getLocation().getName();
				}
				synchronized (messages) {
					messages.add(s);
				}
			}
		});
		HermesSettings settings = new HermesSettings();
		settings.soundSettings = HermesSettings.SOUND_SETTINGS_VIBRATE;
		control.setHermesTime(0, time);
		control.turnOn(settings, app, null, trip, events, false);
	}

	@Test
	public void followsBoardingChangeAndArrivalAndWarnsOffTrack() throws Exception {
		Application app = setUpApp();

		// The current time is rounded down to the minute and five minutes are added, so the trip
		// starts in the future; 10:02:30 gives 10:07:00.
		long t0 = (System.currentTimeMillis() / MIN + 5) * MIN;
		Odv start = odv("Start", 11.5520, 48.1390, t0);
		Odv hbf = odv("Hauptbahnhof", 11.5580, 48.1402, t0 + 3 * MIN);
		Trip trip = new Trip();
		PartialTrip walk = leg(100, "", start, hbf);
		TurnInstruction straight = new TurnInstruction();
		straight.setAction("STRAIGHT");
		straight.setDistance(450);
		// A STRAIGHT turn instruction at the walk's midpoint; its time of 0 is unused, since only
		// the coordinates are copied.
		Odv mid = odv("Mitte", 11.5550, 48.1396, 0);
		straight.setX((float) mid.getCoordX());
		straight.setY((float) mid.getCoordY());
		walk.getTurnInstructions().add(straight);
		trip.addPartialTrip(walk);
		// The bus departs from a separate Hauptbahnhof stop one minute after the walk arrives
		// there. The tram leaves Universitaet four minutes after the bus arrives, which is the
		// change.
		trip.addPartialTrip(leg(5, "52", odv("Hauptbahnhof", 11.5580, 48.1402, t0 + 4 * MIN),
				odv("Universitaet", 11.5800, 48.1500, t0 + 14 * MIN)));
		trip.addPartialTrip(leg(4, "17", odv("Universitaet", 11.5800, 48.1500, t0 + 18 * MIN),
				odv("Nordfriedhof", 11.5850, 48.1620, t0 + 21 * MIN)));
		follow(app, trip, t0 - MIN);

		// The fixes walk to the midpoint with one detour, reach Hauptbahnhof, ride to
		// Universitaet, wait there until the tram leaves and then ride on to Nordfriedhof at its
		// arrival time.
		moveTo(11.5520, 48.1390, t0 - MIN);
		moveTo(11.5535, 48.1393, t0 + MIN);
		moveTo(11.5545, 48.1380, t0 + 2 * MIN); // 160 m off the path
		moveTo(11.5550, 48.1396, t0 + 3 * MIN);
		moveTo(11.5580, 48.1402, t0 + 3 * MIN);
		moveTo(11.5700, 48.1450, t0 + 9 * MIN);
		moveTo(11.5800, 48.1500, t0 + 14 * MIN);
		moveTo(11.5801, 48.1500, t0 + 18 * MIN);
		moveTo(11.5830, 48.1560, t0 + 19 * MIN);
		moveTo(11.5850, 48.1620, t0 + 21 * MIN);
		control.turnOff(app);

		// The off-track warning must come before the on-track message. After it must come, in
		// order: boarding, exit, change and arrival. The last message must be TURNED_OFF from
		// turnOff.
		int offTrack = indexOf("STATUS_OFF_TRACK WALK_ARRIVE@Hauptbahnhof");
		assertTrue(offTrack < indexOf("STATUS_ON_TRACK_AGAIN WALK_ARRIVE@Hauptbahnhof"));
		int boarding = indexOf("CURRENT_CALCULATED ENTER_VEHICLE@Hauptbahnhof");
		int exit = indexOf("CURRENT_CALCULATED EXIT_VEHICLE@Universitaet");
		int change = indexOf("CURRENT_CALCULATED ENTER_VEHICLE@Universitaet");
		int arrival = indexOf("DESTINATION_REACHED EXIT_VEHICLE@Nordfriedhof");
		assertTrue(messages.toString(), offTrack < boarding && boarding < exit && exit < change && change < arrival);
		assertEquals("TURNED_OFF", messages.get(messages.size() - 1));

		// feedback: the warnings vibrate; each reached event is recorded by the tracking service
		assertNotNull(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		// Drains every started service intent and keeps the "Action" extra of those aimed at
		// TrackingService.
		List<String> tracked = new ArrayList<String>();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null)
			if (TrackingService.class.getName().equals(started.getComponent().getClassName()) && started.hasExtra("Action"))
				tracked.add(started.getStringExtra("Action"));
		assertTrue(tracked.toString(), tracked.contains("WAIT") && tracked.contains("RIDE"));
	}

	@Test
	public void aRideThatArrivesMoreThanFiveMinutesLateStillReachesTheDestination() throws Exception {
		Application app = setUpApp();
		// One bus leg from t0 to t0 + 10 min; the arrival fix comes at t0 + 16 min.
		long t0 = (System.currentTimeMillis() / MIN + 5) * MIN;
		Trip trip = new Trip();
		trip.addPartialTrip(leg(5, "52", odv("Hauptbahnhof", 11.5580, 48.1402, t0),
				odv("Universitaet", 11.5800, 48.1500, t0 + 10 * MIN)));
		follow(app, trip, t0 - MIN);

		moveTo(11.5580, 48.1402, t0);
		moveTo(11.5800, 48.1500, t0 + 16 * MIN); // the bus comes in six minutes late
		control.turnOff(app);

		assertTrue(messages.toString(), indexOf("CURRENT_CALCULATED ENTER_VEHICLE@Hauptbahnhof")
				< indexOf("DESTINATION_REACHED EXIT_VEHICLE@Universitaet"));
	}

	@Test
	public void aWalkToABusThatHasAlreadyLeftIsReportedAsDelayed() throws Exception {
		Application app = setUpApp();
		long t0 = (System.currentTimeMillis() / MIN + 5) * MIN;
		Odv start = odv("Start", 11.5520, 48.1390, t0);
		Odv hbf = odv("Hauptbahnhof", 11.5580, 48.1402, t0 + 3 * MIN);
		Trip trip = new Trip();
		trip.addPartialTrip(leg(100, "", start, hbf));
		trip.addPartialTrip(leg(5, "52", odv("Hauptbahnhof", 11.5580, 48.1402, t0 + 4 * MIN),
				odv("Universitaet", 11.5800, 48.1500, t0 + 14 * MIN)));
		follow(app, trip, t0 - MIN);

		// The only fix is at the start at t0 + 6 min, two minutes after the bus's planned
		// departure at t0 + 4 min.
		moveTo(11.5520, 48.1390, t0 + 6 * MIN); // still at the start when the bus has left
		control.turnOff(app);

		indexOf("STATUS_DELAYED");
	}
}

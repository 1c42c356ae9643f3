/*
 * Runs the app's EFA request classes and helpers against the server that EfaStandIn.start sets up
 * before each test. Most tests start a request with an EfaStandIn.Wait listener and block in
 * await, which fails on a 20-second timeout or an abort. TripHelper and DepartureHelper report
 * through their own listeners, which the tests bridge to a CountDownLatch. Times come from
 * EfaStandIn.today, so expected stamps fall on the day the JVM started. Two tests shorten
 * HttpRequest.CONNECTION_TIMEOUT and restore it in finally, because the field is static.
 */
package com.ixvatro.efa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.http.linedetail.LineDetailRequest;
import com.ixvatro.efa.http.linefinder.LineFinderRequest;
import com.ixvatro.efa.http.linestop.LineStopsRequest;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.http.timetable.TimetableRequest;
import com.ixvatro.efa.http.trip.TripRequest;

import android.app.Activity;
import android.content.Intent;

import com.ixvatro.efa.sharing.trips.TripCalendarProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The journey-planner jobs through the app's request classes against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class JourneyPlannerTest {

	private String base;

	@Before
	public void setUp() {
		// Each call installs a new AppConfig, which undoes changes made by earlier tests, such as
		// an unreachable base URL, extra line finder parameters or the fare flag.
		base = EfaStandIn.start();
	}

	/**
	 * An Odv marked as a stop with the given name and ID, the form the requests below take as
	 * origin, destination or departure stop.
	 */
	private static Odv stop(String name, String id) {
		Odv odv = new Odv();
		odv.setAsStop(name, id);
		return odv;
	}

	@Test
	public void stopFinderMatchesNames() throws Exception {
		EfaStandIn.Wait wait = new EfaStandIn.Wait();
		// The text "markt" is expected to match exactly one stop: Marktplatz, ID 1001.
		StopFinderRequest request = new StopFinderRequest("markt", wait);
		request.start();
		wait.await();
		assertEquals(1, request.getPossibleMatches().size());
		assertEquals("Marktplatz", request.getPossibleMatches().get(0).getName());
		assertEquals("1001", request.getPossibleMatches().get(0).getID());
	}

	/** Runs a trip request through TripHelper and returns the trips it reported. */
	private List<Trip> trips(Odv from, Odv to, long time) throws InterruptedException {
		// Either the error callback or the finished callback opens the latch, so a failed search
		// returns whatever trips arrived. The assertion fails only when neither callback comes
		// within 20 seconds.
		final CountDownLatch done = new CountDownLatch(1);
		final List<Trip> found = new ArrayList<Trip>();
		TripHelper helper = new TripHelper(RuntimeEnvironment.getApplication(), new TripHelper.TripListenerListener() {
			public void onNewTrip(Trip trip) {
				found.add(trip);
			}

			public void onTripError(int i) {
				done.countDown();
			}

			public void onTripRequestFinished(int i) {
				done.countDown();
			}
		});
		helper.requestTrips(from, to, time, false);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		return found;
	}

	@Test
	public void directTrip() throws Exception {
		List<Trip> trips = trips(stop("Westend", "1005"), stop("Ostbahnhof", "1006"), EfaStandIn.today(8, 0));
		assertFalse(trips.isEmpty());
		Trip first = trips.get(0);
		assertEquals(1, first.getPartialTripCount());
		assertEquals("U1", first.getPartialTrip(0).getLineName());
		// The single U1 leg departs at 08:00 and arrives at 08:09.
		assertEquals(EfaStandIn.today(8, 0), first.getPlannedDepartureStamp());
		assertEquals(EfaStandIn.today(8, 9), first.getPlannedArrivalStamp());
	}

	@Test
	public void tripSearchJustAfterMidnightAsksForThatTime() {
		TripRequest request = new TripRequest(stop("Westend", "1005"), stop("Ostbahnhof", "1006"), null);
		request.setCalcTime(EfaStandIn.today(0, 5), false);
		// 00:05 must be sent as itdTime=0005 with its leading zeros kept; the following & shows
		// the value is exactly those four digits.
		assertTrue(request.generateUrl().contains("itdTime=0005&"));
	}

	@Test
	public void aReplacedTripRequestsTimerStaysQuiet() throws Exception {
		// Saved and restored in finally, because CONNECTION_TIMEOUT is static and would otherwise
		// carry over to later tests.
		int timeout = HttpRequest.CONNECTION_TIMEOUT;
		// A one-second timeout lets the first request's timer expire within the two-second sleep
		// below.
		HttpRequest.CONNECTION_TIMEOUT = 1000;
		try {
			final int[] errors = {0};
			final CountDownLatch done = new CountDownLatch(1);
			TripHelper helper = new TripHelper(RuntimeEnvironment.getApplication(), new TripHelper.TripListenerListener() {
				public void onNewTrip(Trip trip) {
				}

				public void onTripError(int i) {
					errors[0]++;
				}

				public void onTripRequestFinished(int i) {
					done.countDown();
				}
			});
			// The second call replaces the first. After the finished callback the test waits two
			// more seconds and expects no onTripError from the replaced request's timer.
			helper.requestTrips(stop("Westend", "1005"), stop("Ostbahnhof", "1006"), EfaStandIn.today(8, 0), false);
			helper.requestTrips(stop("Westend", "1005"), stop("Ostbahnhof", "1006"), EfaStandIn.today(9, 0), false);
			assertTrue(done.await(20, TimeUnit.SECONDS));
			Thread.sleep(2000);
			assertEquals(0, errors[0]);
		} finally {
			HttpRequest.CONNECTION_TIMEOUT = timeout;
		}
	}

	@Test
	public void tripWithChangeAndFaresOnEveryLeg() throws Exception {
		// Turns on fare information per leg, so each partial trip is expected to carry tickets.
		AppConfig.getInstance().TripCalculation_UsePartialTripFareInformation = true;
		List<Trip> trips = trips(stop("Westend", "1005"), stop("Nordfriedhof", "1003"), EfaStandIn.today(8, 0));
		Trip first = trips.get(0);
		// Westend to Nordfriedhof takes two legs: the first leg reaches Marktplatz, where tram 17
		// departs at 08:08.
		assertEquals(2, first.getPartialTripCount());
		PartialTrip tram = first.getPartialTrip(1);
		assertEquals("Marktplatz", tram.getOrigin().getName());
		assertEquals("17", tram.getLineName());
		assertEquals(EfaStandIn.today(8, 8), tram.getPlannedDepartureStamp());
		assertFalse(first.getPartialTrip(0).getTickets().isEmpty());
		assertFalse(tram.getTickets().isEmpty());
	}

	@Test
	public void shareTripAsCalendarText() throws Exception {
		List<Trip> trips = trips(stop("Westend", "1005"), stop("Ostbahnhof", "1006"), EfaStandIn.today(8, 0));
		TripCalendarProvider provider = new TripCalendarProvider();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		provider.setContext(activity);
		provider.setTrips(trips);
		// share() is expected to start an activity whose extras carry the trip text in
		// "description" and the arrival, 08:09, in "endTime"; 0 is the fallback when the extra is
		// missing.
		provider.share();
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
		String text = intent.getStringExtra("description");
		assertTrue(text, text.contains("U1") && text.contains("Ostbahnhof") && text.contains("Westend"));
		assertEquals(EfaStandIn.today(8, 9), intent.getLongExtra("endTime", 0));
	}

	@Test
	public void departureMonitorListsTheNextDepartures() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final int[] result = {-1};
		DepartureHelper helper = new DepartureHelper(RuntimeEnvironment.getApplication(), new DepartureHelper.DepartureListener() {
			public void onNewDeparture(Departure newItem) {
			}

			public void onDepartureRequestFinished(int r) {
				result[0] = r;
				done.countDown();
			}

			public void onDepartureError(int returnCode) {
				done.countDown();
			}
		});
		// Asks for five departures from Marktplatz at 08:01. The first is expected at 08:04, U1
		// towards Westend with Hauptbahnhof as its next stop. The fifth is expected at 08:14.
		helper.requestDepartures(stop("Marktplatz", "1001"), EfaStandIn.today(8, 1), false, 5);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// The finished callback must report 0; the array keeps -1 when only onDepartureError was
		// called.
		assertEquals(0, result[0]);
		List<Departure> departures = helper.getDepartures();
		assertEquals(5, departures.size());
		Departure first = departures.get(0);
		assertEquals(EfaStandIn.today(8, 4), first.getPlannedDepartureTime());
		assertEquals("U1", first.getLineName());
		assertEquals("Westend", first.getTowardsText());
		assertEquals("Hauptbahnhof", first.getNextStops().get(0).getName());
		assertEquals("Ostbahnhof", departures.get(1).getTowardsText());
		assertEquals(EfaStandIn.today(8, 5), departures.get(1).getPlannedDepartureTime());
		assertEquals(EfaStandIn.today(8, 14), departures.get(4).getPlannedDepartureTime());
	}

	@Test
	public void failedDepartureRequestIsReportedOnce() throws Exception {
		int timeout = HttpRequest.CONNECTION_TIMEOUT;
		HttpRequest.CONNECTION_TIMEOUT = 3000;
		try {
			// A connection to port 1 on the loopback address is expected to be refused, so the
			// request fails well before its timeout.
			AppConfig.getInstance().EfaConfigs.get("Efa1").BaseUrl = "http://127.0.0.1:1";
			final int[] errors = {0};
			DepartureHelper helper = new DepartureHelper(RuntimeEnvironment.getApplication(), new DepartureHelper.DepartureListener() {
				public void onNewDeparture(Departure newItem) {
				}

				public void onDepartureRequestFinished(int r) {
				}

				public void onDepartureError(int returnCode) {
					errors[0]++;
				}
			});
			helper.requestDepartures(stop("Marktplatz", "1001"), EfaStandIn.today(8, 1), false);
			// Waits up to 500 times 20 ms for the first error. The sleep that follows runs past
			// the 3-second timeout, so a second report from that timer would be counted.
			for (int i = 0; i < 500 && errors[0] == 0; i++)
				Thread.sleep(20);
			Thread.sleep(4500); // past the request's timeout, which reports no second error
			assertEquals(1, errors[0]);
		} finally {
			HttpRequest.CONNECTION_TIMEOUT = timeout;
		}
	}

	@Test
	public void nearbyStopsNearestFirst() throws Exception {
		EfaStandIn.Wait wait = new EfaStandIn.Wait();
		Odv here = new Odv(11.5585, 48.1400);
		here.setMapName("WGS84[DD.ddddd]");
		CoordRequest request = new CoordRequest(here, 1200, wait, RuntimeEnvironment.getApplication());
		// With the STOP filter, exactly two matches are expected, nearest first: Hauptbahnhof,
		// then Marktplatz.
		request.addFilter("STOP");
		request.setCoordOutputFormat("WGS84[DD.ddddd]");
		request.start();
		wait.await();
		assertEquals(2, request.getFoundMatches().size());
		assertEquals("Hauptbahnhof", request.getFoundMatches().get(0).getName());
		assertEquals("Marktplatz", request.getFoundMatches().get(1).getName());
	}

	@Test
	public void nearbyStopsFailureReachesTheListener() throws Exception {
		AppConfig.getInstance().EfaConfigs.get("Efa1").BaseUrl = "http://127.0.0.1:1";
		EfaStandIn.Wait wait = new EfaStandIn.Wait();
		new CoordRequest(new Odv(11.5585, 48.1400), 1200, wait, RuntimeEnvironment.getApplication()).start();
		// awaitAbort waits up to 60 seconds and returns true only if onAborted, rather than a
		// response, ended the wait.
		assertTrue(wait.awaitAbort());
	}

	@Test
	public void disruptionNotesOnlyValidOnes() throws Exception {
		EfaStandIn.Wait wait = new EfaStandIn.Wait();
		AddInfoRequest request = new AddInfoRequest(wait);
		request.start();
		wait.await();
		List<Note> notes = request.getNotes();
		// Only the two valid notes are expected to survive parsing. The first concerns line U1 and
		// stop 1001.
		assertEquals(2, notes.size());
		assertEquals("Aufzug Marktplatz ausser Betrieb", notes.get(0).getHeader());
		assertEquals("U1", notes.get(0).getConcernedLines().get(0).getName());
		assertEquals("1001", notes.get(0).getConcernedStops().get(0).getID());
	}

	@Test
	public void lineListStopsAndDetail() throws Exception {
		// the line finder's extra parameters also go to the line detail request
		AppConfig.getInstance().EfaConfigs.get("Efa1").LineFinderRequest_AdditionalParameters = "lineReqType=1";
		EfaStandIn.Wait wait = new EfaStandIn.Wait();
		LineFinderRequest list = new LineFinderRequest(wait);
		list.start();
		wait.await();
		// Six lines are expected. The first is U1 with EFA ID msv:01U1:_:H:j26, and the stops and
		// detail requests below both take it as input.
		assertEquals(6, list.getLines().size());
		Line u1 = list.getLines().get(0);
		assertEquals("msv:01U1:_:H:j26", u1.getEfaLineID());

		wait = new EfaStandIn.Wait();
		LineStopsRequest stops = new LineStopsRequest(u1, true, wait);
		stops.start();
		wait.await();
		// The U1 sequence has four stops, from Westend to Ostbahnhof; names are compared without
		// their platform part.
		List<Odv> sequence = stops.getLines().get(0).getLineStopSequence().getStops();
		assertEquals(4, sequence.size());
		assertEquals("Westend", sequence.get(0).getNameWithoutPlatform());
		assertEquals("Ostbahnhof", sequence.get(3).getNameWithoutPlatform());

		wait = new EfaStandIn.Wait();
		LineDetailRequest detail = new LineDetailRequest(u1, wait);
		detail.start();
		wait.await();
		assertEquals("Ostbahnhof", detail.getLines().get(0).getDestination());
	}

	@Test
	public void timetableLinkLeadsToTheLinesTimes() throws Exception {
		Line line = new Line();
		line.setFromEfaID("msv:0217:_:R:j26");
		EfaStandIn.Wait wait = new EfaStandIn.Wait();
		TimetableRequest request = new TimetableRequest(wait);
		request.setLine(line);
		request.start();
		wait.await();
		// The link must point under /ttb/ on the same server. Its content is then fetched directly
		// with URL.openStream, and the \A delimiter makes the Scanner return the whole stream as
		// one token.
		assertTrue(request.getTimetableLink(), request.getTimetableLink().startsWith(base + "/ttb/"));
		String text = new Scanner(new URL(request.getTimetableLink()).openStream(), "UTF-8").useDelimiter("\\A").next();
		assertTrue(text, text.startsWith("Tram 17 -> Klinikum"));
		// The timetable text is the assertion message, so a failure prints what was served.
		assertTrue(text, text.contains("Nordfriedhof: 05:05 05:20"));
	}
}

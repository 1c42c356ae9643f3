/*
 * Runs the offline departure calculation on the shipped data set and checks the departures it
 * reports. Each test builds an OfflineDepartureCalculation for a stop, gives it a start time made
 * by at(), starts it and blocks in finished(). finished() waits until the listener's
 * onCalculationFinished has stored the list and released the latch. The default time zone is
 * switched to Europe/Berlin before the data is loaded and put back after each test, so at() and
 * hhmm() read wall-clock times in that zone.
 */
package com.ixvatro.offline.calculation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.kernel.KernelCalculationListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Offline departures on the shipped data set, as OfflineDepartureFragment2 starts them,
 * on a device in Europe/Berlin: the data's times are local times.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineCalculationTest {

	/**
	 * The same manager the assertions query for line names; load() fills it before each test.
	 */
	private final DataManager dm = DataManager.getInstance();
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh latch, counted down once
	 * by onCalculationFinished.
	 */
	private final CountDownLatch done = new CountDownLatch(1);
	/**
	 * Written by the listener and read only after await() returns true; the latch makes the write
	 * visible to the test thread.
	 */
	private ArrayList result;

	/**
	 * Only the final list is kept; the update and iteration callbacks are ignored.
	 */
	private final KernelCalculationListener listener = new KernelCalculationListener() {
		public void onResultUpdated(int calculationID, ArrayList r) {
		}

		public void onIterationResult(int calculationID, ArrayList r) {
		}

		public void onCalculationFinished(int calculationID, ArrayList r) {
			result = r;
			done.countDown();
		}
	};

	/**
	 * Read when the instance is made, before load() changes the default, so restoreZone() puts
	 * back the zone the runner had.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void load() throws Exception {
		// Set before at() or hhmm() run, since both take Calendar.getInstance() in the default
		// zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		dm.loadData(RuntimeEnvironment.getApplication(), "offline/");
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** The device's milliseconds of a day (yyyymmdd) and time (hhmm). */
	private static long at(int date, int time) {
		Calendar c = Calendar.getInstance();
		c.clear();
		// Example: time 625 gives hour 625 / 100 = 6 and minute 625 % 100 = 25. The month is date
		// / 100 % 100 minus 1 because Calendar months start at zero, and clear() above leaves
		// seconds and milliseconds at zero.
		c.set(date / 10000, date / 100 % 100 - 1, date % 100, time / 100, time % 100);
		return c.getTimeInMillis();
	}

	/** The device's time (hhmm) of these milliseconds. */
	private static int hhmm(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		// Example: a departure at 06:29 gives 6 * 100 + 29 = 629, the form the expected lists use.
		return c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
	}

	private static Odv stop(String id) {
		Odv odv = new Odv();
		odv.setAsStop("", id);
		return odv;
	}

	private ArrayList finished() throws InterruptedException {
		// Fails the test, instead of hanging, when no finished callback comes within 20 seconds.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		return result;
	}

	@Test
	public void departuresFromAStopAfterATimeWithTheirNotes() throws Exception {
		OfflineDepartureCalculation calc = new OfflineDepartureCalculation(stop("101"), listener);
		calc.setDepartureTime(at(20261214, 625)); // a Monday, 06:25
		calc.start();
		ArrayList<FirstDepartures.Departure> deps = finished();

		// the 06:50 run of Bus 2 ends at this stop: no departure
		ArrayList<Integer> times = new ArrayList<Integer>();
		for (FirstDepartures.Departure d : deps)
			times.add(hhmm(d.departureTime));
		// Six departures in time order; the run named in the comment above is not among them.
		assertEquals(Arrays.asList(629, 633, 635, 703, 705, 729), times);
		assertEquals("Bus 1", dm.getLine(deps.get(0).lineID).name);
		assertEquals("Neustadt Hauptbahnhof", deps.get(0).directionTowardsText);
		assertEquals("Bus 2", dm.getLine(deps.get(2).lineID).name);
		assertEquals("Altdorf Schule", deps.get(2).directionTowardsText);

		// as OfflineDepartureFragment2 shows them: the run's note comes along
		assertEquals("Fährt mit Niederflurbus", new Departure(deps.get(1)).getNotes().get(0).getText());
		assertTrue(new Departure(deps.get(0)).getNotes().isEmpty());
	}

	@Test
	public void departureFromOfflineDataKeepsItsLineId() throws Exception {
		OfflineDepartureCalculation calc = new OfflineDepartureCalculation(stop("101"), listener);
		calc.setDepartureTime(at(20261214, 625));
		calc.start();
		// The cast is needed because finished() returns a raw ArrayList.
		Departure dep = new Departure((FirstDepartures.Departure) finished().get(0));
		assertEquals("Bus 1", dep.getLineName());
		// The wrapped line keeps the numeric line id 1 from the data as the string "1".
		assertEquals("1", dep.getLine().getId());
	}

	@Test
	public void departuresJustAfterMidnightTakeThatDaysTimetable() throws Exception {
		// Saturday 00:30 in Berlin is still Friday in UTC: the weekend runs of Bus 1 are meant
		OfflineDepartureCalculation calc = new OfflineDepartureCalculation(stop("102"), listener);
		// The first departure read by hhmm() is 805, that is 08:05, which the comment above ties
		// to the weekend runs.
		calc.setDepartureTime(at(20261219, 30));
		calc.start();
		ArrayList<FirstDepartures.Departure> deps = finished();
		assertEquals(805, hhmm(deps.get(0).departureTime));
	}

	@Test(expected = IllegalArgumentException.class)
	public void departuresOnlyForStops() {
		// An Odv never set as a stop must be refused in the constructor, before start() is called.
		new OfflineDepartureCalculation(new Odv(), listener);
	}
}

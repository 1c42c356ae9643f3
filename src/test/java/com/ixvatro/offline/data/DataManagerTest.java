/*
 * Reads the shipped offline tables through DataManager and checks their content, how dates map to
 * service restrictions, and that a missing or truncated data set is refused. load() fills the
 * manager before each test. The two failure tests then reload from a bad location, so they also
 * show that a failed load leaves isReadyForUse() false even though the previous load had
 * succeeded.
 */
package com.ixvatro.offline.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The shipped offline data set (src/main/assets/offline/) read through DataManager. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

	/**
	 * Ends in a slash because table names are appended straight to it, as in DIR + table +
	 * ".efaoffline".
	 */
	static final String DIR = "offline/";
	private final Context context = RuntimeEnvironment.getApplication();
	private final DataManager dm = DataManager.getInstance();

	@Before
	public void load() throws Exception {
		dm.loadData(context, DIR);
	}

	@Test
	public void loadsTheDataSet() {
		assertTrue(dm.isReadyForUse());
		assertEquals(6, dm.getStopCount());
		Stop stop = dm.getStop(103);
		assertEquals("Mühlweg", stop.name);
		assertEquals("Neustadt", dm.getPlace(stop.placeId).name);
		assertArrayEquals(new short[] { 2 }, stop.servingLines);
		assertEquals("Bus 1", dm.getLine((short) 1).name);
		assertEquals(2, dm.getInterchangeTime((short) 1, (short) 2, 101, 101));
		assertEquals(-1, dm.getInterchangeTime((short) 2, (short) 1, 102, 102));
		assertEquals(20260101, dm.getFirstValidDay());
		assertTrue(dm.isValidInData(20271231));
	}

	@Test
	public void serviceRestrictionsFollowTheWeekday() throws Exception {
		// A Monday gives restriction 1 and a Saturday gives restriction 2, so the lookup follows
		// the weekday.
		assertArrayEquals(new short[] { 1 }, dm.getServiceRestrictionIdsForDate(20261214)); // Monday
		assertArrayEquals(new short[] { 2 }, dm.getServiceRestrictionIdsForDate(20261219)); // Saturday
		try {
			// A date after the last day checked as valid above must throw MobileOfflineJPException
			// instead of returning an empty array.
			dm.getServiceRestrictionIdsForDate(20280101);
			fail();
		} catch (MobileOfflineJPException expected) {
		}
	}

	@Test
	public void missingDataFileIsReported() {
		try {
			// No such asset directory: the load must throw.
			dm.loadData(context, "nowhere/");
			fail();
		} catch (Exception expected) {
		}
		assertFalse(dm.isReadyForUse());
	}

	@Test
	public void brokenDataFileIsReported() throws Exception {
		File dir = Files.createTempDirectory("offline").toFile();
		// Copies all fourteen tables into a temporary directory, so that only the stops table
		// differs from the shipped set.
		for (String table : new String[] { "firstDepartures", "directions", "notes", "noteIndex", "journeyPatternTimes", "lines", "places", "pois",
				"serviceRestrictions", "stops", "lineConnections", "stopConnections", "connectionInfos", "assignedStops" }) {
			byte[] data = DataConverter.getInstance().readBinaryFile(context, DIR + table + ".efaoffline");
			try (FileOutputStream out = new FileOutputStream(new File(dir, table + ".efaoffline"))) {
				// the stop table is cut off in its last record
				out.write(data, 0, table.equals("stops") ? data.length - 3 : data.length);
			}
		}
		try {
			// The prefix now points at the temporary directory, with a trailing slash for the
			// appended table names.
			dm.loadData(context, dir.getPath() + "/");
			fail();
		} catch (Exception expected) {
		}
		assertFalse(dm.isReadyForUse());
	}
}

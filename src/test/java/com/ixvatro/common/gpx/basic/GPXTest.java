/*
 * Builds a GPX document by hand and checks that toTrips turns it into trips in the configured map
 * system. The track has two segments of two waypoints each. The test expects one trip named after
 * the metadata and one partial trip per segment. The second waypoint argument becomes the x
 * coordinate: the point (0, 1) lands at x 111319.49 and (1, 2) at x 222638.98.
 */
package com.ixvatro.common.gpx.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPXTest {

	@Test
	public void tracksBecomeTripsInTheMapSystem() {
		// An empty anonymous subclass is enough here, because only Map_Name is set before init
		// makes it the global config.
		AppConfig config = new AppConfig() {
		};
		config.Map_Name = "MRCV";
		AppConfig.init(config);

		GPX gpx = new GPX();
		gpx.setMetaData(new GPXMetaData("Ride home", null));
		GPXTrack track = new GPXTrack();
		GPXTrackSegment first = new GPXTrackSegment();
		first.addTrackPoint(new GPXWaypoint(0, 0));
		first.addTrackPoint(new GPXWaypoint(0, 1));
		GPXTrackSegment second = new GPXTrackSegment();
		second.addTrackPoint(new GPXWaypoint(1, 1));
		second.addTrackPoint(new GPXWaypoint(1, 2));
		track.addTrackSegment(first);
		track.addTrackSegment(second);
		gpx.addTrack(track);

		List<Trip> trips = gpx.toTrips();

		assertEquals(1, trips.size());
		Trip trip = trips.get(0);
		assertEquals("Ride home", trip.getLabel());
		assertEquals(2, trip.getPartialTrips().size());
		// The first leg starts at x 0 and has no destination, while the last leg's destination is
		// the final waypoint, two degrees of longitude east.
		PartialTrip leg = trip.getPartialTrips().get(0);
		// spherical Mercator: one degree of longitude at the equator is 111319.49 m
		assertEquals(111319.49, leg.getRoute().getPoints().get(1).getX(), 0.01);
		assertEquals(0, leg.getOrigin().getCoordX(), 0.01);
		assertNull(leg.getDestination());
		assertEquals(222638.98, trip.getPartialTrips().get(1).getDestination().getCoordX(), 0.01);
	}
}

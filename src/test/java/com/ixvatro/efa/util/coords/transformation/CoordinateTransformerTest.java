/*
 * Checks CoordinateTransformer from WGS84 decimal degrees into MRCV and into MVTT and back, and
 * checks that an unknown system name is refused when the transformer is built.
 */
package com.ixvatro.efa.util.coords.transformation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoordinateTransformerTest {

	@Test
	public void mercatorOfAKnownPoint() {
		// On a sphere of radius 6378137 m, π times the radius is about 20037508.34. Latitude
		// 85.0511287798 is where the Mercator y reaches that same value, so both axes equal it.
		Coordinate c = new CoordinateTransformer("WGS84[DD.ddddd]", "MRCV")
				.transformCoordinate(new Coordinate(180, 85.0511287798));
		assertEquals(20037508.34, c.getX(), 0.01);
		assertEquals(20037508.34, c.getY(), 0.01);
	}

	@Test
	public void gridThroughTheDatumShiftAndBack() {
		// 12 deg E is the central meridian of the grid's zone: easting 4500000 up to the datum shift
		Coordinate grid = new CoordinateTransformer("WGS84[DD.ddddd]", "MVTT")
				.transformCoordinate(new Coordinate(12.0, 48.0), (short) 0, (short) 0);
		// The tolerances of 150 and 1500 allow for the datum shift, while the return trip must
		// come back to within 1e-6 degrees.
		assertEquals(4500000, grid.getX(), 150);
		assertEquals(842000, grid.getY(), 1500); // 6160000 minus the northing: y grows southward
		Coordinate back = new CoordinateTransformer("MVTT", "WGS84[DD.ddddd]").transformCoordinate(grid);
		assertEquals(12.0, back.getX(), 1e-6);
		assertEquals(48.0, back.getY(), 1e-6);
	}

	/**
	 * The constructor itself must throw for a system name it does not know.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void unknownMapSystem() {
		new CoordinateTransformer("WGS84[DD.ddddd]", "NOPE");
	}
}

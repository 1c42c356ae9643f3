/*
 * Checks conversion between decimal degrees and degree-minute-second values, including a round
 * trip of a longitude and a latitude through GeographicalCoordinateDegMinSec.
 */
package com.ixvatro.efa.util.coords;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeographicalCoordinateTest {
    @Test
    public void decimalToDegMinSecAndBack() {
        // For -7.5125, 0.5125 × 60 = 30.75 minutes, and 0.75 × 60 = 45 seconds; the sign stays on
        // the degree while the minutes are positive.
        GeographicalCoordinateDegMinSecValue v = GeographicalCoordinateDegMinSecValue.Decimal2DegMinSec(-7.5125);
        assertEquals(-7, v.getDegree());
        assertEquals(30, v.getMinutes());
        assertEquals(45.0, v.getSeconds(), 1e-6);
        GeographicalCoordinateDegMinSec dms = new GeographicalCoordinateDegMinSec(v,
                GeographicalCoordinateDegMinSecValue.Decimal2DegMinSec(51.25), 0);
        GeographicalCoordinateDecimal dec = GeographicalCoordinateDecimal.degMinSec2Decimal(dms);
        assertEquals(-7.5125, dec.getLongitude(), 1e-9);
        assertEquals(51.25, dec.getLatitude(), 1e-9);
    }

    @Test
    public void valueBetweenMinusOneAndZeroKeepsItsSign() {
        // For -0.5 the degree part is 0, which an int cannot make negative, yet the round trip
        // must still give -0.5.
        GeographicalCoordinateDegMinSec dms = new GeographicalCoordinateDegMinSec(
                GeographicalCoordinateDegMinSecValue.Decimal2DegMinSec(-0.5),
                GeographicalCoordinateDegMinSecValue.Decimal2DegMinSec(51.25), 0);
        assertEquals(-0.5, GeographicalCoordinateDecimal.degMinSec2Decimal(dms).getLongitude(), 1e-9);
    }
}

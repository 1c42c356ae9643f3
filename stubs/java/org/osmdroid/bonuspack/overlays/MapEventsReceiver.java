/*
 * Stand-in for osmbonuspack's MapEventsReceiver (no registry serves osmbonuspack): what the map
 * view tells about taps and long presses on the map that no marker or overlay took.
 */
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.util.GeoPoint;

public interface MapEventsReceiver {

	boolean singleTapConfirmedHelper(GeoPoint p);

	boolean longPressHelper(GeoPoint p);
}

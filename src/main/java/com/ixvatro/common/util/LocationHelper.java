package com.ixvatro.common.util;

import java.util.Locale;

/**
 * Formats distances for display.
 */
public class LocationHelper {

	/**
	 * A distance in metres as a short text: whole metres below one kilometre ("350 m"), otherwise
	 * kilometres with one decimal ("1.2 km").
	 */
	public static String distance2String(double meters) {
		if (meters < 1000) {
			return Math.round(meters) + " m";
		}
		return String.format(Locale.getDefault(), "%.1f km", meters / 1000d);
	}
}

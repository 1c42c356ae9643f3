/*
 * Stand-in for BeyondAR's GeoObject (augmented-reality library, not served): a marker at a
 * geographic position. Only the members the app calls.
 */
package com.beyondar.android.world;

public class GeoObject extends BeyondarObject {
	private double latitude;
	private double longitude;

	public GeoObject(long id) {
		super(id);
	}

	public void setGeoPosition(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}

/*
 * Stand-in for the GeoPoint of the modified osmdroid the app was written against (no registry
 * serves it): the served osmdroid-android 4.3 GeoPoint plus the constructors that take map
 * coordinates (MRCV, spherical Mercator in metres, y before x). The served osmdroid classes the
 * stand-in map view hands on to (Projection, TileSystem, BoundingBoxE6) use it through IGeoPoint
 * and the E6 members kept here.
 */
package org.osmdroid.util;

import org.osmdroid.api.IGeoPoint;

public class GeoPoint implements IGeoPoint {

	/** radius of the sphere of the Mercator map coordinates, in metres */
	private static final double EARTH_RADIUS = 6378137.0;

	private double latitude;
	private double longitude;

	/** latitude and longitude in millionths of a degree */
	public GeoPoint(int latitudeE6, int longitudeE6) {
		this(latitudeE6 / 1E6, longitudeE6 / 1E6);
	}

	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * @param mapCoordinates true: y and x are map coordinates (MRCV metres), false: y and x are
	 *            latitude and longitude in millionths of a degree
	 */
	public GeoPoint(int y, int x, boolean mapCoordinates) {
		this(mapCoordinates ? y : y / 1E6, mapCoordinates ? x : x / 1E6, mapCoordinates);
	}

	/**
	 * @param mapCoordinates true: y and x are map coordinates (MRCV metres), false: degrees
	 */
	public GeoPoint(double y, double x, boolean mapCoordinates) {
		if (mapCoordinates) {
			longitude = Math.toDegrees(x / EARTH_RADIUS);
			latitude = Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2);
		} else {
			latitude = y;
			longitude = x;
		}
	}

	/** the map coordinate x (MRCV metres) of the point */
	public double getMapX() {
		return EARTH_RADIUS * Math.toRadians(longitude);
	}

	/** the map coordinate y (MRCV metres) of the point */
	public double getMapY() {
		return EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	@Override
	public int getLatitudeE6() {
		return (int) Math.round(latitude * 1E6);
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	@Override
	public int getLongitudeE6() {
		return (int) Math.round(longitude * 1E6);
	}

	public void setLatitudeE6(int latitudeE6) {
		latitude = latitudeE6 / 1E6;
	}

	public void setLongitudeE6(int longitudeE6) {
		longitude = longitudeE6 / 1E6;
	}

	@Override
	public String toString() {
		return latitude + "," + longitude;
	}
}

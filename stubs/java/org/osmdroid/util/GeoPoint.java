/*
 * Stand-in for the GeoPoint of the modified osmdroid the app was written against (no registry
 * serves it): the served osmdroid-android 4.3 GeoPoint plus the constructors that take map
 * coordinates (y before x, in the app's map system, AppConfig's Map_Name, converted to and from
 * WGS84 by the app's CoordinateTransformer). The served osmdroid classes the
 * stand-in map view hands on to (Projection, TileSystem, BoundingBoxE6) use it through IGeoPoint
 * and the E6 members kept here.
 */
package org.osmdroid.util;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import org.osmdroid.api.IGeoPoint;

public class GeoPoint implements IGeoPoint {

	private static final String WGS84 = "WGS84[DD.ddddd]";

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
	 * @param mapCoordinates true: y and x are map coordinates (Map_Name), false: y and x are
	 *            latitude and longitude in millionths of a degree
	 */
	public GeoPoint(int y, int x, boolean mapCoordinates) {
		this(mapCoordinates ? y : y / 1E6, mapCoordinates ? x : x / 1E6, mapCoordinates);
	}

	/**
	 * @param mapCoordinates true: y and x are map coordinates (Map_Name), false: degrees
	 */
	public GeoPoint(double y, double x, boolean mapCoordinates) {
		if (mapCoordinates) {
			Coordinate wgs84 = new CoordinateTransformer(AppConfig.getInstance().Map_Name, WGS84).transformCoordinate(new Coordinate(x, y));
			longitude = wgs84.getX();
			latitude = wgs84.getY();
		} else {
			latitude = y;
			longitude = x;
		}
	}

	/** the map coordinate x (Map_Name) of the point */
	public double getMapX() {
		return toMap().getX();
	}

	/** the map coordinate y (Map_Name) of the point */
	public double getMapY() {
		return toMap().getY();
	}

	private Coordinate toMap() {
		return new CoordinateTransformer(WGS84, AppConfig.getInstance().Map_Name).transformCoordinate(new Coordinate(longitude, latitude));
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

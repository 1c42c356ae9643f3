/*
 * Holds a polygon area as a list of outline routes and a list of hole routes, and adds them to the
 * shared GISObject binary format. toBytes first writes the common header through the superclass,
 * then all outline routes, then all hole routes. fromBytes reads the same sequence back after
 * GISObject.readObject has consumed the format and type bytes. Each route is a two-byte point
 * count followed by an x and a y for every point, each a four-byte value in hundredths.
 */
package com.ixvatro.efa.gis;

import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Area extends GISObject {
	/**
	 * Outer boundaries; getRoute and setRoute treat the first entry as the main outline.
	 */
	private ArrayList<Route> areaRoutes = new ArrayList<Route>();
	/**
	 * Inner cut-outs, serialized after all outline routes.
	 */
	private ArrayList<Route> holeRoutes = new ArrayList<Route>();

	public Area() {
		super();
		// Makes toBytes write the area type byte, which readObject uses to pick this class.
		gisType = GisType.GIS_TYPE_AREA;
	}

	@Override
	public void fromBytes(ByteArrayInputStream bytes) {
		// The common header must be consumed first, since the route data follows it in the stream.
		super.fromBytes(bytes);

		byte[] buffer = new byte[8];

		DataConverter conv = DataConverter.getInstance();

		bytes.read(buffer, 0, 2);
		int areaRoutesSize = conv.getWORD(buffer, 0);

		Route area = new Route();
		for (int j = 0; j < areaRoutesSize; j++) {
			area = new Route();

			bytes.read(buffer, 0, 2);
			int routeSize = conv.getWORD(buffer, 0);

			for (int i = 0; i < routeSize; i++) {
				bytes.read(buffer, 0, 4);
				long x = conv.getDWORD(buffer, 0);
				bytes.read(buffer, 0, 4);
				long y = conv.getDWORD(buffer, 0);

				// Stored integers are hundredths, so a stored x of 1235 becomes 12.35.
				RoutePoint rp = new RoutePoint((double) x / 100.0, (double) y / 100.0);
				area.addPoint(rp);
			}
			areaRoutes.add(area);
		}

		bytes.read(buffer, 0, 2);
		int holeRoutesSize = conv.getWORD(buffer, 0);

		Route hole = new Route();
		for (int j = 0; j < holeRoutesSize; j++) {
			hole = new Route();

			bytes.read(buffer, 0, 2);
			int routeSize = conv.getWORD(buffer, 0);

			for (int i = 0; i < routeSize; i++) {
				bytes.read(buffer, 0, 4);
				long x = conv.getDWORD(buffer, 0);
				bytes.read(buffer, 0, 4);
				long y = conv.getDWORD(buffer, 0);

				RoutePoint rp = new RoutePoint((double) x / 100.0, (double) y / 100.0);
				hole.addPoint(rp);
			}
			holeRoutes.add(hole);
		}
	}

	public void addAreaRoute(Route area) {
		this.areaRoutes.add(area);
	}

	public void addHoleRoute(Route hole) {
		this.holeRoutes.add(hole);
	}

	/**
	 * Throws IndexOutOfBoundsException when there is no outline route.
	 */
	public Route getRoute() {
		return areaRoutes.get(0);
	}

	public void setRoute(Route route) {
		// Replaces every outline route, so any extra outlines added earlier are dropped.
		areaRoutes.clear();
		areaRoutes.add(route);
	}

	/**
	 * Returns the live list, so changes made through it alter this area and what toBytes writes.
	 */
	public ArrayList<Route> getAreaRoutes() {
		return areaRoutes;
	}

	/**
	 * Keeps the given list itself rather than copying its entries.
	 */
	public void setAreaRoutes(ArrayList<Route> areaRoutes) {
		this.areaRoutes = areaRoutes;
	}

	public ArrayList<Route> getHoleRoutes() {
		return holeRoutes;
	}

	public void setHoleRoutes(ArrayList<Route> holeRoutes) {
		this.holeRoutes = holeRoutes;
	}

	@Override
	public void toBytes(ByteArrayOutputStream bytes) throws IOException {
		super.toBytes(bytes);

		DataConverter conv = DataConverter.getInstance();

		Route area;
		Route hole;

		// The route count comes first, matching the order in which fromBytes reads.
		bytes.write(conv.WORDToBytes(areaRoutes.size()));

		for (Route element : areaRoutes) {
			area = element;

			bytes.write(conv.WORDToBytes(area.getNumRoutePoints()));

			for (int i = 0; i < area.getNumRoutePoints(); i++) {
				RoutePoint rp = area.getPoint(i);
				// Values are rounded to the nearest hundredth, so digits past the hundredths are lost;
				// 12.349 is written as 1235.
				long x = Math.round(rp.getX() * 100);
				long y = Math.round(rp.getY() * 100);

				bytes.write(conv.DWORDToBytes(x));
				bytes.write(conv.DWORDToBytes(y));
			}
		}

		// The hole count is written even when it is zero, since fromBytes always reads it.
		bytes.write(conv.WORDToBytes(holeRoutes.size()));

		for (Route element : holeRoutes) {
			hole = element;

			bytes.write(conv.WORDToBytes(hole.getNumRoutePoints()));

			for (int i = 0; i < hole.getNumRoutePoints(); i++) {
				RoutePoint rp = hole.getPoint(i);
				long x = Math.round(rp.getX() * 100);
				long y = Math.round(rp.getY() * 100);

				bytes.write(conv.DWORDToBytes(x));
				bytes.write(conv.DWORDToBytes(y));
			}
		}
	}

	@Override
	public String toString() {
		// Coords lists center x, center y and then the level, and the routes are left out. For
		// example: Name:Lake;ID:7;Coords:12.5,3.0,0;sortKey:0;zIndex:0.
		String s = "Name:" + getName() + ";ID:" + getID() + ";Coords:" + getCenterCoordX() + "," + getCenterCoordY()
				+ "," + getLevel() + ";sortKey:" + getSortKey() + ";zIndex:" + getzIndex();

		if (getAttributes() != null && getAttributes().size() > 0) {
			s += ";Attributes:";
			for (String key : getAttributes().keySet()) {
				String val = getAttributes().get(key);

				// Each pair ends with a comma, so the text ends with one whenever attributes
				// exist.
				s += key + "=" + val + ",";
			}
		}

		return s;
	}

}

package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * A vertex of a path (route, line path, GIS outline) in map coordinates, with the level (floor) it
 * lies on.
 */
public class RoutePoint implements Serializable {

	private static final long serialVersionUID = 1L;

	public double x;

	public double y;

	public short level;

	public RoutePoint(double x, double y) {
		this(x, y, (short) 0);
	}

	public RoutePoint(double x, double y, short level) {
		this.x = x;
		this.y = y;
		this.level = level;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public RoutePoint copy() {
		return new RoutePoint(x, y, level);
	}

	/** Planar distance to the point x,y in map units. */
	public double distanceTo(double x, double y) {
		double dx = this.x - x;
		double dy = this.y - y;
		return Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public String toString() {
		return x + "," + y;
	}
}

package com.ixvatro.efa.util.coords.transformation;

/**
 * A coordinate in one map system: x/y (for WGS84 longitude/latitude in degrees) and a height z.
 */
public class Coordinate {

	private double x;

	private double y;

	private double z;

	public Coordinate() {
	}

	public Coordinate(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}
}

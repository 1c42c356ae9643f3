/*
 * Describes one intermediate route point as an Odv plus an int mot and an interchange duration,
 * with constructors for each combination and a copy method.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;

public class ViaPoint implements Serializable {
	private Odv point;
	/**
	 * Stays -1 unless the three-argument constructor or setMot sets it; interchangeDuration starts
	 * at 0.
	 */
	private int mot = -1;
	private int interchangeDuration = 0;
	
	public ViaPoint() {
		super();
	}
	
	public ViaPoint(final Odv point) {
		this.point = point;
	}

	public ViaPoint(final Odv point, final int interchangeDuration) {
		this.point = point;
		this.interchangeDuration = interchangeDuration;
	}

	public ViaPoint(final Odv point, final int mot, final int interchangeDuration) {
		this.point = point;
		this.mot = mot;
		this.interchangeDuration = interchangeDuration;
	}

	public Odv getPoint() {
		return point;
	}

	public void setPoint(Odv point) {
		this.point = point;
	}

	public int getMot() {
		return mot;
	}

	public void setMot(int mot) {
		this.mot = mot;
	}

	public int getInterchangeDuration() {
		return interchangeDuration;
	}

	public void setInterchangeDuration(int interchangeDuration) {
		this.interchangeDuration = interchangeDuration;
	}

	/**
	 * Calls point.copy, so point must be non-null here; the two int fields are copied by value.
	 */
	public ViaPoint copy() {
		final ViaPoint viaPoint = new ViaPoint();
		viaPoint.point = point.copy();
		viaPoint.mot = mot;
		viaPoint.interchangeDuration = interchangeDuration;
		return viaPoint;
	}
}

/*
 * Holds a dash pattern as two float lengths, the on part and the off part, with plain getters and
 * setters.
 */
package com.ixvatro.efa.gis;

public class GISDash {
	private float dashOn, dashOff;

	public GISDash(float dashOn, float dashOff) {
		this.dashOn = dashOn;
		this.dashOff = dashOff;
	}

	public float getDashOn() {
		return dashOn;
	}

	public void setDashOn(float dashOn) {
		this.dashOn = dashOn;
	}

	public float getDashOff() {
		return dashOff;
	}

	public void setDashOff(float dashOff) {
		this.dashOff = dashOff;
	}

}

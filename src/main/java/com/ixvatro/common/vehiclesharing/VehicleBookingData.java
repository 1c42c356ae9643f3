package com.ixvatro.common.vehiclesharing;

import com.ixvatro.efa.basic.Odv;

import java.util.HashMap;

/**
 * Booking request parameters. -1 in timeFrom or timeTo means the time was not set.
 */
public class VehicleBookingData {

	private Odv odv; // stop point, a-b point, poi, etc.
	
	private long timeFrom = -1, timeTo = -1;
	/**
	 * Final and returned directly by the getter, so callers add attributes by changing this map in
	 * place.
	 */
	private final HashMap<String, String> specialAttributes = new HashMap<String, String>();
	
	public VehicleBookingData() {
		super();
	}

	/**
	 * 
	 * @param timeFrom
	 * @param timeTo
	 */
	public VehicleBookingData(long timeFrom, long timeTo) {
		super();
		this.timeFrom = timeFrom;
		this.timeTo = timeTo;
	}

	/**
	 * @param odv
	 */
	public VehicleBookingData(Odv odv) {
		super();
		this.odv = odv;
	}

	/**
	 * 
	 * @param odv
	 * @param timeFrom
	 * @param timeTo
	 */
	public VehicleBookingData(Odv odv, long timeFrom, long timeTo) {
		super();
		this.odv = odv;
		this.timeFrom = timeFrom;
		this.timeTo = timeTo;
	}

	/**
	 * @return the odv
	 */
	public Odv getOdv() {
		return odv;
	}

	/**
	 * @return the specialAttributes
	 */
	public HashMap<String, String> getSpecialAttributes() {
		return specialAttributes;
	}

	/**
	 * @return the timeFrom
	 */
	public long getTimeFrom() {
		return timeFrom;
	}

	/**
	 * @return the timeTo
	 */
	public long getTimeTo() {
		return timeTo;
	}

	public void setOdv(Odv odv) {
		this.odv = odv;
	}

	/**
	 * @param timeFrom
	 *            the timeFrom to set
	 */
	public void setTimeFrom(long timeFrom) {
		this.timeFrom = timeFrom;
	}

	/**
	 * @param timeTo
	 *            the timeTo to set
	 */
	public void setTimeTo(long timeTo) {
		this.timeTo = timeTo;
	}

}

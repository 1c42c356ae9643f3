package com.ixvatro.efa.content;

/**
 * Numeric codes for transport modes, transfers and walking.
 */
public interface MeansOfTransport {
	public static final int SYSTEM_CHANGE = 96;
	public static final int ASSURED_CONNECT = 98;
	public static final int WALK_PT = 99;
	public static final int WALK_IT = 100;
	// put bike in a parking space
	public static final int PARK_BIKE = 101;
	// transport your bike on mass transit
	public static final int CARRY_BIKE = 102;
	// ride mass transit, get dropped off by family/friends
	public static final int KISS_RIDE = 103;
	// park and ride
	public static final int PARK_RIDE = 104;
	public static final int TAXI = 105;
	public static final int CAR = 106;
	public static final int BIKE = 107;
	/**
	 * Derived from BIKE: 107 * 10 + 1 = 1071.
	 */
	public static final int BIKE_SHIFT = BIKE * 10 + 1;
	/**
	 * Derived from ASSURED_CONNECT: 98 - 1 = 97.
	 */
	public static final int KEEP_SITTING = ASSURED_CONNECT - 1;

}

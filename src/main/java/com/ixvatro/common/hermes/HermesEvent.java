package com.ixvatro.common.hermes;

/**
 * An input event for the Hermes state machine, queued by HermesControl and taken by Hermes#run.
 * Types: 0 position (Odv, Location), 2 timer, 3 new trip (Trip, events), 4 clock changed,
 * 5 current set by user, 6 trip events changed, 7 update interval, 8 max deviation from route,
 * 9 scheduled runnable.
 */
public class HermesEvent {

	private static final String[] NAMES = { "POSITION_UPDATE", "UNUSED", "TIMER_INTERRUPT", "NEW_TRIP",
			"SYSTEM_CLOCK_CHANGED", "NEW_CURRENT_SET_BY_USER", "TRIP_EVENTS_CHANGED", "UPDATE_INTERVAL_SET",
			"MAX_DEVIATION_SET", "SCHEDULED_RUNNABLE" };

	public int eventType;
	private final Object data;
	private final long time;

	private HermesEvent(int eventType, Object data) {
		this.eventType = eventType;
		this.data = data;
		this.time = System.currentTimeMillis();
	}

	/**
	 * A single value is stored as itself, several values as the array.
	 */
	public static HermesEvent create(int type, Object... data) {
		return new HermesEvent(type, data != null && data.length == 1 ? data[0] : data);
	}

	public Object getData() {
		return data;
	}

	/**
	 * @return the time the event was created at, in ms.
	 */
	public long getTime() {
		return time;
	}

	public String eventTypeName() {
		return eventType >= 0 && eventType < NAMES.length ? NAMES[eventType] : "UNKNOWN_" + eventType;
	}

	@Override
	public String toString() {
		return "HermesEvent[" + eventTypeName() + " at " + time + "]";
	}
}

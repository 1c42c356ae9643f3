package com.ixvatro.common.hermes;

import com.ixvatro.efa.basic.TripEvent;

import java.util.List;

/**
 * Ordered lookups over the HermesTripEvents of one trip.
 */
public class TripEventStorage {

	private final List<HermesTripEvent> tripEvents;

	public TripEventStorage(List<HermesTripEvent> tripEvents) {
		this.tripEvents = tripEvents;
	}

	public HermesTripEvent findFirstWithAction(TripEvent.Action action) {
		return findFrom(0, action);
	}

	/**
	 * @return the first event with the action after the given one, or null.
	 */
	public HermesTripEvent findNextWithAction(TripEvent.Action action, HermesTripEvent from) {
		return findFrom(tripEvents.indexOf(from) + 1, action);
	}

	/**
	 * @return how many events from the given one on (itself included) have the action.
	 */
	public int findNumberOfTripEventsWithAction(TripEvent.Action action, HermesTripEvent from) {
		int count = 0;
		for (int i = Math.max(0, tripEvents.indexOf(from)); i < tripEvents.size(); i++) {
			if (action.equals(tripEvents.get(i).getTripEvent().getAction()))
				count++;
		}
		return count;
	}

	public HermesTripEvent next(HermesTripEvent te) {
		int index = tripEvents.indexOf(te);
		return index >= 0 && index + 1 < tripEvents.size() ? tripEvents.get(index + 1) : null;
	}

	public HermesTripEvent previous(HermesTripEvent te) {
		int index = tripEvents.indexOf(te);
		return index > 0 ? tripEvents.get(index - 1) : null;
	}

	private HermesTripEvent findFrom(int start, TripEvent.Action action) {
		for (int i = start; i < tripEvents.size(); i++) {
			if (action.equals(tripEvents.get(i).getTripEvent().getAction()))
				return tripEvents.get(i);
		}
		return null;
	}
}

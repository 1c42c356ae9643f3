package com.ixvatro.efa.http.stat;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;

import java.util.List;

/**
 * Sends one statistics request (StatRequest) per leg of a trip, with the trip's session and request
 * ids, and marks the trip with "stat_requests_sent" so it is counted once.
 */
public class StatHelper implements IHttpListener {

	private final Trip trip;

	public StatHelper(Trip trip) {
		this.trip = trip;
	}

	public void startStatReuqests() {
		List<PartialTrip> legs = trip.getPartialTrips();
		for (int pos = 0; pos < legs.size(); pos++) {
			new StatRequest(legs.get(pos), trip.getSessionId(), trip.getRequestId(), pos, this).start();
		}
		trip.getGenericAttributes().put("stat_requests_sent", "true");
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onAborted(HttpRequest request) {
	}
}

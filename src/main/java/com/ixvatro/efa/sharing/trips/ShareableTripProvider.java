package com.ixvatro.efa.sharing.trips;

import android.content.Context;

import com.ixvatro.common.sharing.ShareableContentProvider;
import com.ixvatro.efa.basic.Trip;

import java.util.List;

/**
 * A way of sharing trips (calendar, Twitter, Facebook, ...): it is given the context and the trips,
 * then share() hands them on.
 */
public interface ShareableTripProvider extends ShareableContentProvider {

	boolean areMultipleTripsSupported();

	void setContext(Context context);

	void setTrips(List<Trip> trips);

	/** True when the trips were handed on. */
	boolean share();
}

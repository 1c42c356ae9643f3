package com.ixvatro.efa.ui.views.trip;

import com.ixvatro.efa.basic.Trip;

/**
 * A horizontal stripe of the parts of a trip that follows the user's progress.
 */
public interface ITripStripeView {

	void clear();

	void onPause();

	void onResume();

	void setTrip(Trip trip);

	void setTripStripeListener(TripStripeView.TripStripeViewClickListener tripStripeListener);
}

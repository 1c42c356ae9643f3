package com.ixvatro.efa.sharing.trips;

import android.content.Context;

/**
 * Base of the providers that share trips as a Facebook post (Facebook SDK dialogs); the app's
 * subclass builds the post. A post carries one trip.
 */
public abstract class TripFacebookProvider implements ShareableTripProvider {

	protected Context context;

	@Override
	public boolean areMultipleTripsSupported() {
		return false;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}
}

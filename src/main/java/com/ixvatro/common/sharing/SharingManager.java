/*
 * Builds a new list on each call of the providers a trip can be shared with; here the list holds
 * only a calendar provider.
 */
package com.ixvatro.common.sharing;

import android.content.Context;

import com.ixvatro.efa.sharing.trips.ShareableTripProvider;
import com.ixvatro.efa.sharing.trips.TripCalendarProvider;

import java.util.ArrayList;

/**
 * Lists the providers trips can be shared with on this device.
 */
public class SharingManager {
	private final Context context;

	public SharingManager(Context context) {
		this.context = context;
	}

	public ArrayList<ShareableTripProvider> getSharableTripProviders() {
		ArrayList<ShareableTripProvider> providers = new ArrayList<ShareableTripProvider>();
		ShareableTripProvider calendar = new TripCalendarProvider();
		// The provider gets the context given to this manager before it is handed out.
		calendar.setContext(context);
		providers.add(calendar);
		return providers;
	}
}

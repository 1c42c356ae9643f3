/*
 * Shows one saved trip result as two stacked text lines, origin above destination, and keeps the
 * bound result so a click or long-press handler can read it back through getOfflineTrip.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.efa.content.OfflineTripResultsManager;

/**
 * A row of the saved (offline) trip results: origin and destination.
 */
public class OfflineTripResultsView extends LinearLayout {

	private final TextView origin;
	private final TextView destination;
	private OfflineTripResultsManager.OfflineTripResults offlineTrip;

	public OfflineTripResultsView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		origin = new TextView(context);
		addView(origin);
		destination = new TextView(context);
		addView(destination);
	}

	public OfflineTripResultsManager.OfflineTripResults getOfflineTrip() {
		return offlineTrip;
	}

	/**
	 * Called on every bind by the adapter, so both texts are replaced rather than appended.
	 */
	public void setOfflineTrip(OfflineTripResultsManager.OfflineTripResults offlineTrip) {
		this.offlineTrip = offlineTrip;
		origin.setText(offlineTrip.getOrigin().getFullName());
		destination.setText(offlineTrip.getDestination().getFullName());
	}
}

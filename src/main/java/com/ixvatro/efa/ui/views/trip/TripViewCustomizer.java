package com.ixvatro.efa.ui.views.trip;

/**
 * Adapts a TripView after it was filled (set in AppConfig.TripView_Customizer).
 */
public abstract class TripViewCustomizer {

	protected TripView tripView;

	public void setTripView(TripView tripView) {
		this.tripView = tripView;
	}

	public abstract void refreshView();
}

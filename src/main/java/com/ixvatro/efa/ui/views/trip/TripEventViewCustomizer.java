package com.ixvatro.efa.ui.views.trip;

import com.ixvatro.efa.basic.TripEvent;

/**
 * Adapts a TripEventView after it was filled with its trip event (set in
 * AppConfig.TripEventView_Customizer).
 */
public abstract class TripEventViewCustomizer {

	protected TripEventView tripEventView;
	protected TripEvent tripEvent;

	public void setTripEventView(TripEventView tripEventView) {
		this.tripEventView = tripEventView;
	}

	public void setTripEvent(TripEvent tripEvent) {
		this.tripEvent = tripEvent;
	}

	public abstract void refreshView();
}

package com.ixvatro.efa.ui.views.departure;

import android.graphics.Canvas;

import com.ixvatro.efa.basic.Departure;

/**
 * Adapts a DepartureView after it was filled (set in AppConfig.DepartureView_Customizer).
 */
public abstract class DepartureViewCustomizer {

	protected DepartureView departureView;

	public void setDepartureView(DepartureView departureView) {
		this.departureView = departureView;
	}

	public abstract void refreshView();

	/**
	 * Draws the time of a departure in a row of the departures tooltip (display type CUSTOM).
	 * @return the x offset after what was drawn; the given offset when nothing was drawn, then the
	 *         tooltip draws the standard time
	 */
	public int drawDepartureTimeForDeparturesTooltip(Canvas canvas, int x, int y, Departure departure, int xOffset) {
		return xOffset;
	}
}

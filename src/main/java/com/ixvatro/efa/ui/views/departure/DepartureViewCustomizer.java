package com.ixvatro.efa.ui.views.departure;

/**
 * Adapts a DepartureView after it was filled (set in AppConfig.DepartureView_Customizer).
 */
public abstract class DepartureViewCustomizer {

	protected DepartureView departureView;

	public void setDepartureView(DepartureView departureView) {
		this.departureView = departureView;
	}

	public abstract void refreshView();
}

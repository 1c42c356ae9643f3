package com.ixvatro.efa.ui.views.departure;

/**
 * Adapts a DepartureHeaderView after its origin was set (set in
 * AppConfig.DepartureHeaderView_Customizer).
 */
public abstract class DepartureHeaderViewCustomiser {

	protected DepartureHeaderView departureHeaderView;

	public void setDepartureHeaderView(DepartureHeaderView departureHeaderView) {
		this.departureHeaderView = departureHeaderView;
	}

	public abstract void refreshView();
}

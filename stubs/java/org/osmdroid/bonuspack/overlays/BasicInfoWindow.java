/*
 * Stand-in for osmbonuspack's BasicInfoWindow (no registry serves osmbonuspack): the bubble of a
 * marker with its title and description, open or closed; the marker draws it. A click on an open
 * bubble goes to the map view's OnInfoWindowsClickListener. It lives beside the project's own
 * osmdroid classes because it takes the project's types.
 */
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.views.MapView;

public class BasicInfoWindow {

	public interface OnInfoWindowsClickListener {
		boolean onInfoWindowClick(Marker marker, MapView mapView);
	}

	private final MapView mapView;
	private boolean isOpen = false;

	public BasicInfoWindow(MapView mapView) {
		this.mapView = mapView;
	}

	public void close() {
		isOpen = false;
		mapView.invalidate();
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void open() {
		isOpen = true;
		mapView.invalidate();
	}
}

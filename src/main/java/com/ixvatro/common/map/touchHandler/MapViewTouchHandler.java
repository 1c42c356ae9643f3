package com.ixvatro.common.map.touchHandler;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.ixvatro.common.map.IMapView;

/**
 * Turns the touch events of a map view into moving and zooming it.
 */
public abstract class MapViewTouchHandler {

	private IMapView mapView;
	/** the last touch point of a drag, (-1, -1) when none */
	private final PointF previousTouchPoint = new PointF(-1, -1);

	public MapViewTouchHandler() {
	}

	public IMapView getMapView() {
		return mapView;
	}

	public PointF getPreviousTouchPoint() {
		return previousTouchPoint;
	}

	public void setMapView(IMapView mapView) {
		this.mapView = mapView;
	}

	public abstract boolean onTouchEvent(MotionEvent event);
}

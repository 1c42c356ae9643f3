/*
 * Snapshot of a MapSurfaceView viewport's center and zoom level, copied at construction and
 * exposed only through getters.
 */
package com.ixvatro.common.map;

import com.ixvatro.efa.basic.Odv;

public class MdvMapViewPort {
	private Odv center;
	private int zoomLevel;

	public MdvMapViewPort(MapSurfaceView.MapViewPort viewPort) {
		center = viewPort.center;
		zoomLevel = viewPort.zoomLevel; 
	}
	
	public Odv getCenter() {
		return center;
	}
	
	public int getZoomLevel() {
		return zoomLevel;
	}
}

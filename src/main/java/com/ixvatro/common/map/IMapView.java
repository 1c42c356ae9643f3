/*
 * Implementations expose a map's configuration, layers, zoom level and size, and accept pans,
 * flings, scale changes and zoom steps, some of them around a touch point. getWidth, getHeight and
 * postInvalidate match the public Android View methods of the same names, so a View subclass
 * already provides them.
 */
package com.ixvatro.common.map;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.RotatableLayer;

import java.util.List;

/**
 * What the touch handlers move and zoom: a map view with its layers.
 */
public interface IMapView {

	public void fling(float velocityX, float velocityY);

	public MapConfiguration getConfig();

	public List<RotatableLayer> getLayers();

	public int getZoomlevel();

	public boolean hasMoved();

	public void setHasMoved(boolean hasMoved);

	public boolean isMapRotationEnabled();

	public void moveView(double deltaX, double deltaY);

	public void moveViewByPixels(double deltaX, double deltaY);

	public void setMoving(boolean isMoving);

	public void setScaleFactor(double scaleFactor, double centerX, double centerY);

	public void zoomIn();

	public void zoomOut();

	public void zoomInToLocation(float touchX, float touchY);

	public void zoomOutFromLocation(float touchX, float touchY);

	public int getWidth();

	public int getHeight();

	public void postInvalidate();
}

/*
 * Stand-in for the Overlay of the modified osmdroid the app was written against (no registry
 * serves it). Beside the stock overlay contract, which the served OverlayManager calls, it keeps
 * what the app's overlays share: the map configuration, the viewport (center in map coordinates,
 * zoom level), the structural level (floor) shown, the zoom levels it appears at, the levels it
 * has objects on and its drawing order; it gets the map's heartbeat. It lives beside the
 * project's own osmdroid classes because it takes the project's types.
 */
package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

import org.osmdroid.views.MapView;

public abstract class Overlay implements MainLoop.HeartbeatListener {

	/** structural level value for "no level chosen" */
	public static final int NO_STRUCTURAL_LEVEL = Integer.MIN_VALUE;

	protected MapConfiguration config;
	protected Context context;
	/** the center of the map, in map coordinates */
	protected Odv center = new Odv();
	protected int zoomlevel;
	/** the structural level shown */
	protected int levelFilter = NO_STRUCTURAL_LEVEL;
	protected int minZoomLevelToAppear = 0;
	protected int maxZoomLevelToAppear = Integer.MAX_VALUE;
	/** the structural levels the overlay has objects on */
	protected ArrayList<Integer> availableLevels = new ArrayList<Integer>();

	private boolean enabled = true;
	private int zOrder = 0;

	public Overlay(Context context) {
		this.context = context;
	}

	public Overlay(MapConfiguration config, Context context) {
		this.config = config;
		this.context = context;
	}

	protected abstract void draw(Canvas canvas, MapView mapView, boolean shadow);

	public ArrayList<Integer> getAvailableLevels() {
		return availableLevels;
	}

	public Context getContext() {
		return context;
	}

	public int getMaxZoomLevelToAppear() {
		return maxZoomLevelToAppear;
	}

	public int getMinZoomLevelToAppear() {
		return minZoomLevelToAppear;
	}

	public int getzOrder() {
		return zOrder;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** The map view was laid out anew around center. */
	public void layoutOccured(Odv center) {
		setNeedsRepaint();
	}

	/** the map view is removed */
	public void onDetach(MapView mapView) {
	}

	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
	}

	/** The map configuration changed. */
	protected void onNewMapConfig() {
	}

	/** The map view shows the objects of the structural level (floor). */
	public void setLevelFilter(int level) {
		levelFilter = level;
		setNeedsRepaint();
	}

	/** The map view has a new configuration. */
	public void setMapConfig(MapConfiguration config) {
		this.config = config;
		onNewMapConfig();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** The map view starts or stops being moved. */
	public void setMoving(boolean isMoving) {
	}

	/**
	 * The overlay changed. The map view draws all overlays whenever it is drawn; an overlay that
	 * changes on its own invalidates the map view.
	 */
	public void setNeedsRepaint() {
	}

	/** The map view has the new size. */
	public void setSize(int width, int height) {
		setNeedsRepaint();
	}

	/** overlays with a higher z order are drawn on top */
	public void setzOrder(int zOrder) {
		this.zOrder = zOrder;
	}

	/** The map view shows center (map coordinates) at the zoom level. */
	public void updateViewport(Odv center, int zoomlevel) {
		this.center.setCoords(center.getCoordX(), center.getCoordY());
		this.zoomlevel = zoomlevel;
		setNeedsRepaint();
	}

	// The stock overlay events, which the served OverlayManager hands to every overlay; an overlay
	// that takes one returns true.

	public boolean onDoubleTap(MotionEvent e, MapView mapView) {
		return false;
	}

	public boolean onDoubleTapEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	public boolean onDown(MotionEvent e, MapView mapView) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, MapView mapView) {
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event, MapView mapView) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event, MapView mapView) {
		return false;
	}

	public boolean onLongPress(MotionEvent e, MapView mapView) {
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapView mapView) {
		return false;
	}

	public void onShowPress(MotionEvent e, MapView mapView) {
	}

	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
		return false;
	}

	public boolean onSingleTapUp(MotionEvent e, MapView mapView) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	public boolean onTrackballEvent(MotionEvent event, MapView mapView) {
		return false;
	}
}

/*
 * Translates touch events into changes on the map view. One finger drags the map, two fingers
 * scale it live around a fixed centre, and a quick second tap zooms in. A fast release flings the
 * map. Pinch state is kept in fields across events: the distance baseline, the pinch centre, the
 * running scale factor and the pan gate. ACTION_DOWN starts a gesture, and ACTION_UP ends it by
 * turning the final scale into at most one zoom step and resetting that state.
 */
package com.ixvatro.common.map.touchHandler;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.ixvatro.common.map.IMapView;

/**
 * This handler changes the mapview according to multi-touch gestures.
 */
public class MapViewMultiTouchHandler extends MapViewTouchHandler {
	/**
	 * With -1 in both coordinates, no pinch centre is fixed yet. It is set on the first two-finger
	 * move and reset to -1 on ACTION_UP.
	 */
	private double zoomCenterX = -1;
	private double zoomCenterY = -1;

	/** Store touchpoint distance for multi-finger gesture analysis */
	private double touchDistance;

	/**
	 * Gesture Variables
	 */
	VelocityTracker velocityTracker = null;

	/**
	 * Time in milliseconds of the previous ACTION_UP, compared with the next release to detect a
	 * double tap.
	 */
	private long lastTabEvent;

	/**
	 * Running pinch scale, reset to 1 on ACTION_DOWN and kept between 0.5 and 2.0 while fingers
	 * move.
	 */
	float currentScaleFactor = 1.0f;

	/**
	 * A two-finger move clears this flag and only ACTION_UP sets it again, so single-finger moves
	 * after a pinch do not pan until a finger is lifted.
	 */
	private boolean fingerRemovedFromDisplaySinceLastZoom = true;

	public MapViewMultiTouchHandler() {
		super();
	}

	/**
	 * The baseline only moves when a step fires, so small changes add up. For example, 300 px
	 * growing to 420 px zooms in once and makes 420 the new baseline.
	 */
	protected void noScalingDuringZoomGesture(MotionEvent event) {
		int x0 = (int) event.getX(0);
		int y0 = (int) event.getY(0);
		int x1 = (int) event.getX(1);
		int y1 = (int) event.getY(1);

		double currentTouchDistance = Math
				.sqrt((double) (x0 - x1) * (x0 - x1) + (double) (y0 - y1) * (y0 - y1));
		// A zero baseline marks the first two-finger sample after a release; it only records the
		// distance.
		if (touchDistance != 0) {
			if (touchDistance - currentTouchDistance > 100.0) {
				// Zoom out
				getMapView().zoomOut();
				touchDistance = currentTouchDistance;
			} else if (touchDistance - currentTouchDistance < -100.0) {
				// Zoom in
				getMapView().zoomIn();
				touchDistance = currentTouchDistance;
			}
		} else {
			touchDistance = currentTouchDistance;
		}
	}

	protected void scalingDuringZoomGesture(MotionEvent event) {
		int x0 = (int) event.getX(0);
		int y0 = (int) event.getY(0);
		int x1 = (int) event.getX(1);
		int y1 = (int) event.getY(1);

		double currentTouchDistance = Math.sqrt((double) (x0 - x1)
				* (x0 - x1) + (double) (y0 - y1) * (y0 - y1));

		// The centre is the midpoint of the two fingers, fixed for the whole pinch. For example,
		// (100,200) and (300,400) give (200,300).
		if (zoomCenterX == -1 && zoomCenterY == -1) {
			zoomCenterX = (x0 + x1) / 2;
			zoomCenterY = (y0 + y1) / 2;

		}

		if (touchDistance != 0) {
			// With baseline 400 and current 440, the factor grows by 0.0025*40 = 0.1.
			currentScaleFactor = (float) (currentScaleFactor - 0.0025 * (touchDistance - currentTouchDistance));

			if (currentScaleFactor > 2.0f) {
				currentScaleFactor = 2.0f;
			}

			if (currentScaleFactor < 0.5f) {
				currentScaleFactor = 0.5f;
			}

			getMapView().setScaleFactor(currentScaleFactor, zoomCenterX,
					zoomCenterY);

			// The baseline follows each move, so every change in distance is added only once.
			touchDistance = currentTouchDistance;
		} else {
			touchDistance = currentTouchDistance;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each gesture gets a fresh tracker, fed every event up to the release.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			velocityTracker = VelocityTracker.obtain();
		}

		if (velocityTracker != null) {
			velocityTracker.addMovement(event);
		}

		IMapView mapView = getMapView();
		PointF prevTouch = getPreviousTouchPoint();

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mapView.setHasMoved(false);
			currentScaleFactor = 1.0f;
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			// a second tap shortly after the last one zooms in
			if (System.currentTimeMillis() - lastTabEvent < 250L) {
				mapView.zoomInToLocation(event.getX(), event.getY());
			}
			getPreviousTouchPoint().set(-1, -1);
			mapView.setMoving(false);
			if (mapView.hasMoved()) {
			}
			mapView.setHasMoved(false);

			touchDistance = 0;

			lastTabEvent = System.currentTimeMillis();

			// Velocity tracking
			if (velocityTracker != null) {
				// Units of 1000 give pixels per second, with each axis capped at 1000. The fling
				// threshold of 600 is therefore in px/s.
				velocityTracker.computeCurrentVelocity(1000, 1000);
				float x = velocityTracker.getXVelocity();
				float y = velocityTracker.getYVelocity();
				velocityTracker.recycle();

				Log.v("MapViewMultiTouchHandler", "x,y " + x
						+ "," + y);
				if (Math.abs(x) > 600 || Math.abs(y) > 600) {

					mapView.fling(x, y);
					Log.v("MapViewMultiTouchHandler",
							"FLING velocity x,y " + x + "," + y);
				}
			}

			// START: Multi Finger Gesture finished
			if (currentScaleFactor != 1) {
				double currentCenterX = mapView.getWidth() / 2;
				double currentCenterY = mapView.getHeight() / 2;

				// Maps the view centre back through the scaled view about the pinch centre. With
				// pinch centre 200, view centre 400 and factor 2, X = 200 + 200/2 = 300.
				double X = zoomCenterX
						+ ((currentCenterX - zoomCenterX) / currentScaleFactor);
				double Y = zoomCenterY
						+ ((currentCenterY - zoomCenterY) / currentScaleFactor);

				// Factors between 0.7 and 1.3 trigger no zoom step, so the map just returns to
				// scale 1.
				if (currentScaleFactor > 1.3) {
					mapView.zoomInToLocation((float) X, (float) Y);
				}
				if (currentScaleFactor < 0.7) {
					mapView.zoomOutFromLocation((float) X, (float) Y);
				}
			}
			zoomCenterX = -1;
			zoomCenterY = -1;
			// Sent on every release with -1 values, even when no pinch happened.
			getMapView().setScaleFactor(-1, zoomCenterX, zoomCenterY);
			// END: Multi Finger Gesture finished

			fingerRemovedFromDisplaySinceLastZoom = true;
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Exactly two pointers scale; any other count falls through to panning.
			if (event.getPointerCount() == 2) {
				scalingDuringZoomGesture(event);

				fingerRemovedFromDisplaySinceLastZoom = false;
			} else {
				if (fingerRemovedFromDisplaySinceLastZoom) {
					if ((prevTouch.x != -1f) && (prevTouch.y != -1f)) {
						// The delta is previous minus current. A finger moving from x 100 to 130
						// gives deltaX -30.
						double deltaX = prevTouch.x - event.getX();
						double deltaY = prevTouch.y - event.getY();
						// ignore small movements
						if ((deltaX <= 10 && deltaX >= -10)
								&& (deltaY <= 10 && deltaY >= -10))
							return true;

						getMapView().setHasMoved(true);
						getMapView().setMoving(true);
						mapView.moveViewByPixels(deltaX, deltaY);

					}
					// The early return for moves within 10 px skips this update. Small moves are
					// therefore measured against the old point until they add up past 10 px.
					prevTouch.set(event.getX(), event.getY());
					mapView.postInvalidate();
				}
			}

		}
		return true;
	}
}

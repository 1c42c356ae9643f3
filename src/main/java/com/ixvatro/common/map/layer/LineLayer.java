/*
 * Draws each added route as a polyline over a rotatable map and lets the user long-press a route
 * to drag it into a bend through the finger. Routes added through addPath sit with their colour in
 * a shared list. drawLayer reprojects a route's points through generatePath only when its cached
 * points are empty or the recalculation flag is set; changes to the viewport, size, rotation,
 * level filter and moving state set that flag. onTouchEvent detects a long press, and routeTouched
 * then picks a path whose cached points lie near the finger and takes an exclusive touch lock on
 * the map view. Later move events update the finger position that drawLayer uses to bend the
 * touched path. The path list, and writes to the recalculation flag, are guarded by locking on the
 * list.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;

import java.util.ArrayList;

public class LineLayer extends RotatableLayer {
	private final static String LOG_TAG = "LineLayer";
	/**
	 * Read only in initPaints, so a change affects layers built afterwards; generatePath also uses
	 * the stroke width set from it as its thinning threshold.
	 */
	public static int LINE_WIDTH = 8;
	/**
	 * Pixel distance, checked separately on each axis, within which a touch hits a cached point,
	 * so the hit area is a square rather than a circle.
	 */
	private static final int DEFAULT_SNAP_RADIUS = 20;

	/**
	 * Pairs a route with its draw colour and caches its screen points; generatePath rebuilds the
	 * cache, and routeTouched hit-tests against whatever was last projected.
	 */
	private class InteractablePath {
		private final Route route;
		private final int color;
		private final Tooltip tooltip = null;
		private final ArrayList<Point> points = new ArrayList<Point>();

		public InteractablePath(Route route, int color) {
			this.route = route;
			this.color = color;
		}
	}

	private int width;
	private int height;
	private Odv center = new Odv();
	private int zoomlevel;
	private double factorX;
	private double factorY;
	final private Context context;
	final private ArrayList<InteractablePath> paths = new ArrayList<InteractablePath>();
	private Paint paint;
	/**
	 * Starts true so the first draw projects every route; drawLayer clears it after a pass only
	 * when not moving and the width is at least 240.
	 */
	private boolean requiresRecalculation = true;
	private boolean isMoving;
	private int levelFilter;

	private TooltipListener tooltipListener = null;

	private MapSurfaceView mapView;

	private boolean touchingMode;

	/**
	 * Position in paths chosen by routeTouched; drawLayer compares it with its loop index, so it
	 * names a list slot rather than a route.
	 */
	private int touchedPathIndex;

	private long touchDownBegin;

	private float touchDownY;

	private float touchDownX;

	private boolean movingOfRouteEnabled = false;

	public LineLayer(Context context, MapConfiguration config) {
		super(config);
		this.context = context;
		initPaints();
	}

	/**
	 * Marking any path touchable enables touch handling for the whole layer until removeAll; the
	 * same route may be added twice, and each entry is drawn.
	 */
	public synchronized void addPath(Route route, int color, boolean isTouchable) {
		if (isTouchable) {
			this.movingOfRouteEnabled = true;
		}
		synchronized (paths) {
			InteractablePath path = new InteractablePath(route, color);
			paths.add(path);
		}
	}

	/**
	 * Matches by reference identity, not equals.
	 */
	protected boolean containsPath(Route route) {

		synchronized (paths) {
			for (int i = paths.size() - 1; i >= 0; --i) {

				InteractablePath path = paths.get(i);
				if (path.route == route) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public void drawLayer(Canvas canvas) {
		// Nothing is drawn, and the repaint flag is left set, unless the inherited scaleFactor is
		// -1.
		if (this.scaleFactor == -1) {
			int canvasHeight = height;
			int canvasWidth = width;
			synchronized (paths) {
				final int N = paths.size();
				for (int j = 0; j < N; ++j) {
					final InteractablePath interpath = paths.get(j);
					try {
						final Route route = interpath.route;
						if (route == null) {
							continue;
						}
						// setColor replaces the paint's whole ARGB value, so the route colour's
						// own alpha decides transparency.
						paint.setColor(interpath.color);
						if (requiresRecalculation || interpath.points.size() == 0) {

							generatePath(interpath, canvasWidth, canvasHeight);
						}

						// The dragged path is drawn as two straight segments, from its first
						// cached point through the finger to its last. An empty point list makes
						// get(0) throw, which the catch below logs.
						if (touchingMode && j == touchedPathIndex) {
							Path antialiasPath = new Path();
							final Point startPoint = interpath.points.get(0);
							final Point endPoint = interpath.points.get(interpath.points.size() - 1);
							antialiasPath.moveTo(startPoint.x, startPoint.y);
							antialiasPath.lineTo(touchDownX, touchDownY);
							antialiasPath.lineTo(endPoint.x, endPoint.y);
							canvas.drawPath(antialiasPath, paint);
						} else {
							Path antialiasPath = new Path();
							for (int i = 0; i < interpath.points.size(); ++i) {
								final Point point = interpath.points.get(i);
								final int pointX = point.x;
								final int pointY = point.y;
								if (i > 0) {
									antialiasPath.lineTo(pointX, pointY);
								} else {
									antialiasPath.moveTo(pointX, pointY);
								}
							}
							canvas.drawPath(antialiasPath, paint);
						}
					} catch (Exception ex) {
						// A failure on one route is logged and the loop moves on to the next
						// route.
						Log.w(LOG_TAG, "Exception: " + ex.toString());
					}
				}
				// The cache stays stale while moving or on canvases narrower than 240 px, so the
				// next draw reprojects again.
				if (!isMoving) {
					if (canvasWidth >= 240) {
						setRequiresRecalculation(false);
					}
				}
			}
			this.setNeedsRepaint(false);
		}
	}

	/**
	 * Each point's pixel offset from the rotation centre is rotated by the layer rotation and
	 * subtracted back from the centre. A point is kept only if it is the first or last point, or
	 * lies more than twice the stroke width from the last kept point on either axis. With the
	 * stroke at 8 the threshold is 16 px, so a point 10 px right of and 12 px below the last kept
	 * point is skipped.
	 */
	protected void generatePath(InteractablePath interpath, int canvasWidth,
			int canvasHeight) {
		final Route route = interpath.route;
		if (route != null) {
			int last_point_x = 0;
			int last_point_y = 0;
			int last_level = 0;

			interpath.points.clear();

			for (int i = 0; i < route.getNumRoutePoints(); ++i) {
				RoutePoint pt = route.getPoint(i);

				double pixelDeltaX = rotationCenterX
						- toPixelX(pt.x);
				double pixelDeltaY = rotationCenterY
						- toPixelY(pt.y);
				double rotatedPixelDeltaX = getRotatedX(pixelDeltaX,
						pixelDeltaY, getRotation());
				double rotatedPixelDeltaY = getRotatedY(pixelDeltaX,
						pixelDeltaY, getRotation());

				int new_point_x = (int) (rotationCenterX - rotatedPixelDeltaX);
				int new_point_y = (int) (rotationCenterY - rotatedPixelDeltaY);

				if ((i == 0 || i == route.getNumRoutePoints() - 1
						|| Math.abs(new_point_x - last_point_x) > paint.getStrokeWidth() * 2 || Math
						.abs(new_point_y - last_point_y) > paint.getStrokeWidth() * 2)) {

					// Keeps a point whose own level, or the previous kept point's level, matches
					// the filter, so segments entering and leaving the filtered level still
					// appear. last_level starts at 0, so with filter 0 the first point passes. A
					// point that is filtered out still becomes the reference for the thinning
					// distance.
					if (pt.level == levelFilter || last_level == levelFilter) {
						final Point p = new Point(new_point_x, new_point_y);
						interpath.points.add(p);
					}
					last_point_x = new_point_x;
					last_point_y = new_point_y;
					last_level = pt.level;
				}
			}
		}
	}

	@Override
	public Odv getCenter() {
		return center;
	}

	@Override
	protected double getFactorX() {
		return factorX;
	}

	@Override
	protected double getFactorY() {
		return factorY;
	}

	@Override
	public int getHeight() {
		return height;
	}

	public TooltipListener getTooltipListener() {
		return tooltipListener;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
	}

	@Override
	void onNewMapConfig() {
		MapConfiguration.ZoomlevelConfiguration zc = config
				.getZoomlevel(zoomlevel);
		if (zc != null) {
			// Pixels per real unit; for example, 4 tiles of 256 px over a real width of 1024 gives
			// 1.0.
			factorX = (zc.numberOfTilesX * 1.0 * zc.tilePixelWidth / zc.realWidth);
			factorY = (zc.numberOfTilesY * 1.0 * zc.tilePixelHeight / zc.realHeight);
		}
		setRequiresRecalculation(true);
		// Reapplies the current centre and zoom level so the map view gets a repaint request.
		this.updateViewport(getCenter(), this.zoomlevel);
	}

	protected void initPaints() {

		paint = new Paint();
		paint.setStrokeWidth(LINE_WIDTH);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
		paint.setAlpha(96);
	}

	protected boolean isMoving() {
		return isMoving;
	}

	/**
	 * Returns true only for the up event that ends a drag, leaving other events to the map. A long
	 * press is a move within 10 px of the down point on both axes, more than 250 ms after down.
	 * For example, down at (100,100), then a move to (105,103) 300 ms later, calls routeTouched.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean eventConsumed = false;

		if (movingOfRouteEnabled) {

			if (touchingMode && event.getAction() == MotionEvent.ACTION_UP) {
				touchDownBegin = -1;
				touchingMode = false;
				if (mapView != null) {
					mapView.acquireExclusiveTouchEventLock(false, null);
				}
				eventConsumed = true;
			} else {
				// While dragging, the stored point follows the finger, so the long-press test
				// below sees no distance and calls routeTouched again on each move.
				if (touchingMode && event.getAction() == MotionEvent.ACTION_MOVE) {
					touchDownX = event.getX();
					touchDownY = event.getY();
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// memorize begin of touchdown
					touchDownBegin = SystemClock.elapsedRealtime();
					touchDownX = event.getX();
					touchDownY = event.getY();
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					float diffX = Math.abs(touchDownX - event.getX());
					float diffY = Math.abs(touchDownY - event.getY());
					float diffT = SystemClock.elapsedRealtime() - touchDownBegin;
					if (diffX < 10 && diffY < 10 && diffT > 250) {
						// route long pressed
						routeTouched(event);
					}
				}
				// Outside touching mode an up event resets state and releases the lock but is not
				// consumed.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					touchDownBegin = -1;
					touchingMode = false;
					if (mapView != null) {
						mapView.acquireExclusiveTouchEventLock(touchingMode,
								null);
					}
				}
			}
		}

		return eventConsumed;

	}

	/**
	 * Also turns touch handling off until another touchable path is added.
	 */
	public void removeAll() {
		this.movingOfRouteEnabled = false;
		synchronized (paths) {
			this.paths.clear();
		}
	}

	/**
	 * Removes every entry for the route by identity; walking backwards keeps the remaining indices
	 * valid while removing.
	 */
	public void removePath(Route route) {
		synchronized (paths) {
			for (int i = paths.size() - 1; i >= 0; --i) {
				final InteractablePath path = paths.get(i);
				if (path.route == route) {
					paths.remove(i);
				}
			}
		}
	}

	@Override
	public void reset() {
		this.removeAll();
	}

	/**
	 * Searches from the newest path, so a later-added path wins where routes overlap; the first
	 * cached point inside the snap radius selects its path.
	 */
	protected boolean routeTouched(MotionEvent event) {

		synchronized (paths) {
			Log.d(LOG_TAG, "paths size: " + paths.size());
			for (int i = paths.size() - 1; i >= 0; --i) {

				final InteractablePath path = paths.get(i);
				Log.d(LOG_TAG, "points size: " + path.points.size());
				for (final Point p : path.points) {
					int diffX = (int) Math.abs(event.getX() - p.x);
					int diffY = (int) Math.abs(event.getY() - p.y);

					if (diffX < DEFAULT_SNAP_RADIUS && diffY < DEFAULT_SNAP_RADIUS) {
						touchingMode = true;
						touchedPathIndex = i;
						if (mapView != null) {
							mapView.acquireExclusiveTouchEventLock(touchingMode, this);
						}

						return true;

					}
				}
			}
		}
		return false;
	}

	protected void setCenter(Odv center) {
		this.center = center;
	}

	protected void setFactorX(double factorX) {
		this.factorX = factorX;
	}

	protected void setFactorY(double factorY) {
		this.factorY = factorY;
	}

	public void setMapView(MapSurfaceView mapView) {
		this.mapView = mapView;
	}

	@Override
	public void setMoving(boolean isMoving) {
		this.isMoving = isMoving;
		if (this.isMoving) {
			setRequiresRecalculation(true);
		}
	}

	public void setLevelFilter(int level) {
		this.levelFilter = level;
		setRequiresRecalculation(true);
	}

	/**
	 * Takes the list lock so flag writes do not interleave with drawLayer's pass over the paths.
	 */
	private void setRequiresRecalculation(boolean requiresRecalculation) {
		synchronized (this.paths) {
			this.requiresRecalculation = requiresRecalculation;
		}
	}

	@Override
	public void setRotation(float rotation) {
		super.setRotation(rotation);

		this.setRequiresRecalculation(true);
		setNeedsRepaint();
	}

	@Override
	public void setSize(int w, int h) {
		super.setSize(w, h);
		this.width = w;
		this.height = h;
		this.setRequiresRecalculation(true);
	}

	public void setTooltipListener(TooltipListener listener) {
		this.tooltipListener = listener;
	}

	/**
	 * The new centre is copied into the existing Odv rather than replacing it. Factors are
	 * recomputed when the zoom level changes or when they have not yet been computed (zero). A
	 * repaint is requested whenever the centre, the new centre and the config are all non-null,
	 * even if nothing changed.
	 */
	@Override
	public void updateViewport(Odv newCenter, int newZoomlevel) {
		int oldZoomlevel = this.zoomlevel;
		if (this.center != null && newCenter != null && config != null) {
			if (getCenter().getCoordX() != newCenter.getCoordX()
					|| getCenter().getCoordY() != newCenter.getCoordY()) {
				this.center.setCoords(newCenter.getCoordX(), newCenter.getCoordY());
				this.setRequiresRecalculation(true);
			}
			if (oldZoomlevel != newZoomlevel || factorX == 0 || factorY == 0) {
				this.zoomlevel = newZoomlevel;
				MapConfiguration.ZoomlevelConfiguration zc = null;
				if (config != null) {
					zc = config.getZoomlevel(newZoomlevel);
				}
				if (zc != null) {
					factorX = (zc.numberOfTilesX * 1.0 * zc.tilePixelWidth / zc.realWidth);
					factorY = (zc.numberOfTilesY * 1.0 * zc.tilePixelHeight / zc.realHeight);
					this.setRequiresRecalculation(true);
				}
			}

			setNeedsRepaint();
		}
	}

	@Override
	public void drawTooltips(Canvas canvas) {

	}
}

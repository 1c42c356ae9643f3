/*
 * Renders a stack of map layers onto a SurfaceView from a separate drawing thread, and turns
 * touches, keys, flings and zoom requests into changes of a shared center coordinate, zoom level
 * and rotation. Center and zoom changes end in updateAllLayers, which pushes the center and zoom
 * level to each layer and marks it for repaint. The thread started by resumeDrawing then draws the
 * background and every visible layer whenever needsRepaint is set and the surface is valid.
 * onHeartbeat lets the layers advance and clears needsRepaint when none of them asks for a frame.
 * Animated scrolls, flings and rotations are posted as Handler steps on the calling thread, and
 * any touch stops scrolling by clearing inScrollingMode, while MapActionListener hears of zoom
 * changes, the layers' merged level list and context menu requests.
 */
package com.ixvatro.common.map;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Scroller;

import com.ixvatro.common.map.layer.GISVectorLayer;
import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.map.touchHandler.MapViewTouchHandler;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.RunningAverage;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@TargetApi(11)
public class MapSurfaceView extends SurfaceView implements IMapView, MainLoop.HeartbeatListener, GlobalDataManager.CurrentOdvListener, Runnable, SurfaceHolder.Callback {

	/**
	 * Pairs a center with a zoom level; setViewport(Odv) records -1 as the zoom level, while
	 * setViewport(Odv, int) records the requested level even when the configuration has no entry
	 * for it.
	 */
	public static class MapViewPort {
		public Odv center;
		public int zoomLevel;
		
		public MapViewPort(Odv center, int zoomlevel) {
			super();
			this.center = center;
			this.zoomLevel = zoomlevel;
		}
	}
	
	/**
	 * Thread running run(); it is created by resumeDrawing and joined by pauseDrawing.
	 */
	private Thread updateThread = null;
	private SurfaceHolder surfaceHolder = null;

	private Odv center = new Odv();

	/**
	 * Copy-on-write, so the drawing thread can iterate the layers while the UI thread adds or
	 * removes them. Index order is draw order, and input handlers walk the list backwards so the
	 * last layer drawn gets events first.
	 */
	private final List<RotatableLayer> layers = new CopyOnWriteArrayList<RotatableLayer>();

	private float rotation = 0;
	private final Point rotationCenter = null; // center of rotation

	private MapViewTouchHandler touchHandler = null;
	private int zoomlevel = AppConfig.getInstance().Map_InitZoomlevel;
	private boolean hasMoved;
	/**
	 * Raised by viewport, rotation and invalidate changes; onHeartbeat is the only place that
	 * clears it, so the drawing loop keeps rendering until a heartbeat finds no layer needing a
	 * repaint.
	 */
	private boolean needsRepaint;

	private GestureDetector gestureDetector = null;

	/**
	 * Set by fling and scrollSmoothlyTo and cleared by every touch; pending animation steps check
	 * it and stop moving the map once it is false.
	 */
	private boolean inScrollingMode = false;
	/**
	 * Last level passed to setStructuralLevel, which also applies it as a filter to vector and
	 * line layers.
	 */
	private int structuralLevel = 0;

	/**
	 * Layer that receives all touch events while movingRoute is true;
	 * acquireExclusiveTouchEventLock sets and clears it together with that flag.
	 */
	private ILayer exclusiveTouchEventsLayer;
	private boolean navigationMode = false;

	/**
	 * True from a touch until 2000 ms pass with no further touch; while it is true,
	 * navigation-mode location updates and zoomToPoint leave the viewport alone.
	 */
	private boolean userIsInteracting = false;

	private boolean movingRoute;

	private MapConfiguration config;

	private MapActionListener listener;
	
	private MapViewPort currentViewPort;
	
	public Handler interactionHandler = null;

	/**
	 * Optional bounds read by checkBorder as minimum X, minimum Y, maximum X, maximum Y; null
	 * allows any movement.
	 */
	public double[] mapBorders = null;

	/**
	 * Posted 2000 ms after each touch and removed and re-posted on the next one, so
	 * userIsInteracting drops to false only after touching stops.
	 */
	private final Runnable runnable = new Runnable() {

		@Override
		public void run() {
			userIsInteracting = false;
			MDVLogger.d("MapSurfaceView", "user is interacting=false");
		}
	};

	/**
	 * Last scroller position seen by a fling step; -1 means no sample yet, so the next step only
	 * records a position without moving the map.
	 */
	int prevFlingX = -1;
	int prevFlingY = -1;

	private boolean isRunning = false;

	/**
	 * Frames per second measured by the drawing loop, averaged over 25 values.
	 */
	private final RunningAverage fps = new RunningAverage(25);

	private boolean isMapRotationEnabled;
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Layout constructor; it always creates the touch handler and interaction handler and leaves
	 * config null until setMapConfiguration is called.
	 */
	public MapSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		surfaceHolder = this.getHolder();
		surfaceHolder.addCallback(this);
		

		this.isMapRotationEnabled = AppConfig.getInstance().Map_RotateToBearing;
		
		this.initTouchHandler();

		interactionHandler = new Handler();
	}

	/**
	 * With touchHandler false neither the touch handler nor interactionHandler is created, so
	 * onTouchEvent skips both the touch handler step and the interaction timeout.
	 */
	public MapSurfaceView(Context context, AttributeSet attrs,
			MapConfiguration config, boolean touchHandler) {
		super(context, attrs);
		
		surfaceHolder = this.getHolder();
		surfaceHolder.addCallback(this);
		
		this.config = config;
		
		this.isMapRotationEnabled = AppConfig.getInstance().Map_RotateToBearing;
		
		if (touchHandler) {
			this.initTouchHandler();

			interactionHandler = new Handler();
		}
	}

	public MapSurfaceView(Context context, MapConfiguration config,
			boolean touchHandler) {
		super(context);
		
		surfaceHolder = this.getHolder();
		surfaceHolder.addCallback(this);
		
		this.config = config;
		
		this.isMapRotationEnabled = AppConfig.getInstance().Map_RotateToBearing;
		
		if (touchHandler) {
			this.initTouchHandler();

			interactionHandler = new Handler();
		}
	}

	/**
	 * touchingMode true routes every following touch to the given layer alone; false clears the
	 * layer and ends that routing.
	 */
	public void acquireExclusiveTouchEventLock(boolean touchingMode,
			ILayer layer) {
		movingRoute = touchingMode;

		if (touchingMode == false) {
			exclusiveTouchEventsLayer = null;
		} else {
			this.exclusiveTouchEventsLayer = layer;
		}
	}

	/**
	 * The current rotation is applied only while rotation is enabled; size and rotation center
	 * reach a layer only through onSizeChanged, not here.
	 */
	public void addLayer(int index, RotatableLayer layer) {
		if (isMapRotationEnabled)
			layer.setRotation(rotation);

		layers.add(index, layer);
	}

	public void addLayer(RotatableLayer layer) {
		if (isMapRotationEnabled)
			layer.setRotation(rotation);

		layers.add(layer);
	}

	/**
	 * Called when movement ends through setMoving(false) to report the levels now offered by the
	 * layers.
	 */
	protected void checkAvailableLevels() {
		ArrayList<Integer> levels = getAvailableLevels();

		if (listener != null) {
			listener.onAvailableLevelsUpdated(this, levels);
		}
	}

	/**
	 * Starts from the configured tiled background color and overrides it for each TiledLayer whose
	 * map type is "sat" or "hyb", so with several tiled layers the last one in the list decides.
	 * The drawing loop calls this on every pass.
	 */
	private int determineBackgroundColor() {
		int color = AppConfig.getInstance().Map_TiledLayer_BackgroundColor;

		for (ILayer layer : layers) {
			if (layer instanceof TiledLayer) {
				String mapType = ((TiledLayer) layer).getMapType();

				if (mapType.equals("sat")) {
					color = AppConfig.getInstance().Map_TiledLayer_Satellite_BackgroundColor;
				} else if (mapType.equals("hyb")) {
					color = AppConfig.getInstance().Map_TiledLayer_Hybrid_BackgroundColor;
				}
			}
		}

		return color;
	}

	/**
	 * Draws in two passes so every layer's tooltips land above all layer content. An exception
	 * ends this frame's drawing early but is not passed on, so the caller still posts the canvas.
	 */
	protected void drawLayers(Canvas canvas) {
		try {
			for (ILayer layer : layers) {
				if (layer.isVisible() && canvas != null) {
					System.currentTimeMillis();

					layer.drawLayer(canvas);
				}
			}

			for (ILayer layer : layers) {
				if (layer.isVisible() && canvas != null) {
					layer.drawTooltips(canvas);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Plays a fling by simulating it in a Scroller that starts at (0, 0) with bounds of ±500 px
	 * and posting one step every 30 ms for its duration; each step moves the map by the pixel
	 * difference between the previous and current scroller position. For a 900 ms fling, 900 / 30
	 * = 30, so 31 steps are posted at 0, 30, ... 900 ms.
	 */
	@Override
	public void fling(float velocityX, float velocityY) {
		prevFlingX = -1;
		prevFlingY = -1;

		inScrollingMode = true;

		final int delay = 30;

		final Handler handler = new Handler();

		final Scroller scroller = new Scroller(getContext());
		scroller.fling(0, 0, (int) velocityX, (int) velocityY, -500, 500, -500,
				500);

		int totalDuration = scroller.getDuration();

		final int runnables = totalDuration / delay;

		for (int i = 0; i <= runnables; i++) {
			// The step with index 0 marks all layers as moving, and the step whose index equals
			// runnables marks them stopped, which triggers the level refresh in setMoving.
			class FlingRunnable implements Runnable {
				int index = 0;

				public FlingRunnable(int index) {
					this.index = index;
				}

				@Override
				public void run() {
					if (index == 0)
						setMoving(true);

					// After a touch has cleared inScrollingMode, each remaining step only reports
					// moving as false and leaves the map where it is.
					if (inScrollingMode == false) {
						handler.removeCallbacks(this);

						setMoving(false);
					} else {
						if (scroller.computeScrollOffset()) {
							if (prevFlingX != -1) {
								// Previous minus current, so the map moves against the scroller's
								// direction of travel; a scroller advancing from 40 to 55 gives
								// deltaX = -15 pixels.
								int deltaX = prevFlingX - scroller.getCurrX();
								int deltaY = prevFlingY - scroller.getCurrY();

								if (Math.abs(deltaX) > 0
										|| Math.abs(deltaY) > 0) {
									moveViewByPixels(deltaX, deltaY);
								}
							}

							prevFlingX = scroller.getCurrX();
							prevFlingY = scroller.getCurrY();
						} else {
							handler.removeCallbacks(this);

							// Once the scroller has finished, the sentinel is restored, and later
							// steps of this fling find the scroller finished too and move nothing.
							prevFlingX = -1;
							prevFlingY = -1;
						}

						// the last runnable ends the movement so the map gets refreshed
						if (index == runnables)
							setMoving(false);

					}
				}
			}

			FlingRunnable fr = new FlingRunnable(i);
			handler.postDelayed(fr, i * delay);
		}

	}

	/**
	 * Resets every layer; the layers themselves stay in the list.
	 */
	public void freeMemory() {
		for (ILayer layer : layers) {
			layer.reset();
		}
	}

	/**
	 * Union of the layers' levels in first-seen order with duplicates dropped; the result is empty
	 * when no layer is present or none reports levels.
	 */
	private ArrayList<Integer> getAvailableLevels() {
		ArrayList<Integer> levels = new ArrayList<Integer>();

		for (ILayer layer : layers) {
			ArrayList<Integer> l = layer.getAvailableLevels();

			for (int i = 0; i < l.size(); i++) {
				if (levels.contains(l.get(i)) == false) {
					levels.add(l.get(i));
				}
			}
		}

		return levels;
	}

	public final Odv getCenter() {
		return center;
	}

	public MapViewPort getCurrentViewPort() {
		return currentViewPort;
	}
	
	@Override
	public MapConfiguration getConfig() {
		return config;
	}

	public GestureDetector getGestureDetector() {
		return gestureDetector;
	}

	@Override
	public List<RotatableLayer> getLayers() {
		return layers;
	}

	public MapConfiguration getMapConfiguration() {
		return config;
	}

	public float getMapRotation() {
		return rotation;
	}

	public int getStructuralLevel() {
		return this.structuralLevel;
	}

	public MapViewTouchHandler getTouchHandler() {
		return touchHandler;
	}

	@Override
	public final int getZoomlevel() {
		return zoomlevel;
	}

	public boolean hasLayers() {
		return layers.isEmpty() == false;
	}

	@Override
	public boolean hasMoved() {
		return hasMoved;
	}

	/**
	 * Picks the multi-touch handler by reflection on API level 5 and above and the single-touch
	 * one below, then binds it to this view; an exception from instantiation is only printed.
	 */
	public void initTouchHandler() {
		int buildVersion = Build.VERSION.SDK_INT;

		if (buildVersion >= 5) {
			try {
				touchHandler = (MapViewTouchHandler) Class
						.forName(
								"com.ixvatro.common.map.touchHandler.MapViewMultiTouchHandler")
						.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				touchHandler = (MapViewTouchHandler) Class
						.forName(
								"com.ixvatro.common.map.touchHandler.MapViewSingleTouchHandler")
						.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		touchHandler.setMapView(this);
	}

	/**
	 * Also raises needsRepaint, so a standard invalidate call makes the drawing thread render the
	 * next frame.
	 */
	@Override
	public void invalidate() {
		needsRepaint = true;
		super.invalidate();
	}

	@Override
	public boolean isMapRotationEnabled() {
		return isMapRotationEnabled;
	}

	public boolean isRunning() {
		return this.isRunning;
	}

	protected boolean isValidCoordinate(double x, double y) {
		return isValidCoordinate(x, y, zoomlevel);
	}

	/**
	 * Returns true when no configuration is set, false when the zoom level has no entry, and
	 * otherwise whether the point lies within that level's real extent with the edges included;
	 * offset 0 and width 1000 accept x from 0 to 1000.
	 */
	protected boolean isValidCoordinate(double x, double y, int zoomlevel) {
		boolean result = true;

		if (config != null) {
			MapConfiguration.ZoomlevelConfiguration level = config.getZoomlevel(zoomlevel);

			if (level == null) {
				result = false;
			} else {
				if (x < level.realOffsetX
						|| x > level.realOffsetX + level.realWidth
						|| y < level.realOffsetY
						|| y > level.realOffsetY + level.realHeight) {
					result = false;
				}
			}
		}

		return result;
	}

	public boolean isValidCoordinate(Odv odv) {
		return isValidCoordinate(odv.getCoordX(), odv.getCoordY(), zoomlevel);
	}

	/**
	 * EXACTLY and AT_MOST both yield the spec size; UNSPECIFIED yields Integer.MAX_VALUE.
	 */
	private int measureHeight(int measureSpec, int width) {
		int result = 0;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}
		// Measure must be at most as big as specified size
		else {
			result = Integer.MAX_VALUE;

			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	/**
	 * Same rule as measureHeight, applied to the width.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}
		// Measure must be at most as big as specified size
		else {
			result = Integer.MAX_VALUE;

			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	/**
	 * Shifts the center in world units and refreshes the layers. A move whose target fails
	 * checkBorder, or whose deltas are both zero, is dropped as a whole rather than clamped to the
	 * border.
	 */
	@Override
	public void moveView(double deltaX, double deltaY) {
		/*
		 * Only move within the map borders, if any are set
		 */
		if (checkBorder(center.getCoordX() + deltaX, center.getCoordY()
				+ deltaY)
				&& (deltaX != 0 || deltaY != 0)) {
			center.setCoordX(center.getCoordX() + deltaX);
			center.setCoordY(center.getCoordY() + deltaY);

			updateAllLayers();
			
			needsRepaint = true;
		}
	}

	/**
	 * Since && binds tighter than ||, the result is true when the point is strictly inside all
	 * four bounds or when no bounds are set; a point exactly on a border is refused.
	 */
	public boolean checkBorder(double x, double y) {
		if (mapBorders != null && x > mapBorders[0] && x < mapBorders[2]
				&& y > mapBorders[1] && y < mapBorders[3] || mapBorders == null)
			return true;

		return false;
	}

	/**
	 * Converts a pixel drag to world units with the current level's world-per-pixel factor
	 * realWidth / (numberOfTilesX * tilePixelWidth): 10240 units over 4 tiles of 256 px gives 10
	 * units per pixel, so a 15 px drag moves 150 units. Without a configuration or a level entry
	 * nothing happens.
	 */
	@Override
	public void moveViewByPixels(double deltaX, double deltaY) {
		if (getConfig() != null) {
			MapConfiguration.ZoomlevelConfiguration zoom = getConfig()
					.getZoomlevel(getZoomlevel());

			if (zoom != null) {
				double factor = zoom.realWidth
						/ (zoom.numberOfTilesX * zoom.tilePixelWidth);

				if (isMapRotationEnabled()) {
					// Consider rotation angle
					float alpha = (float) (getMapRotation() * Math.PI / 180d);
					// The pixel delta is rotated by the map angle so the drag follows the rotated
					// screen axes; at 90° a horizontal drag of 10 px becomes dx = 0, dy = 10.
					double dx = Math.cos(alpha) * deltaX
							- Math.sin(alpha) * deltaY;
					double dy = Math.sin(alpha) * deltaX
							+ Math.cos(alpha) * deltaY;

					MDVLogger.v("MapRotation",
							"rot=" + getMapRotation() + "/" + alpha + ", dx="
									+ dx + ", dy=" + dy);

					this.moveView(dx * factor, dy * factor);
				} else {
					this.moveView(deltaX * factor, deltaY * factor);
				}
			}
		}
	}

	/**
	 * Gives every layer its heartbeat, then leaves needsRepaint true only if at least one layer
	 * reports needing a repaint; with no layers it ends false.
	 */
	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		needsRepaint = true;

		boolean reallyNeedsRepaint = false;

		for (ILayer layer : layers) {
			layer.onHeartbeat(sinceLastHeartbeat);

			if (layer.needsRepaint() == true) {
				reallyNeedsRepaint = true;
			}
		}

		if (reallyNeedsRepaint == false) {
			needsRepaint = false;
		}
	}

	/**
	 * For keys the base view leaves unhandled, the D-pad moves the center by three pixels' worth
	 * of world units at the current level, and any other key is offered to the layers from last to
	 * first until one handles it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = super.onKeyDown(keyCode, event);

		if (isHandled == false) {
			MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevel);
			double step = 3 * (zoom.realWidth / (zoom.numberOfTilesX * zoom.tilePixelWidth));

			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				moveView(step, 0);
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				moveView(-step, 0);
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				moveView(0, -step);
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				moveView(0, step);
			} else {
				for (int i = layers.size() - 1; i >= 0; i--) {
					ILayer layer = layers.get(i);
					isHandled = layer.onKeyDown(keyCode, event);
					if (isHandled)
						break;
				}
			}
		}

		return isHandled;
	}

	/**
	 * An exception while measuring is only printed, and setMeasuredDimension is then not called.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			int w = measureWidth(widthMeasureSpec);
			int h = measureHeight(heightMeasureSpec, w);

			setMeasuredDimension(w, h);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Follows the current location only in navigation mode while the user is not touching the map;
	 * the copied location becomes the new center and the zoom level stays.
	 */
	@Override
	public void onNewCurrentOdv(Odv current) {
		if (navigationMode && userIsInteracting == false) {
			setViewport(current.copy());
		}
	}

	/**
	 * Hidden layers are skipped by drawLayers; onResume shows every layer again, including any
	 * that were hidden before the pause.
	 */
	public void onPause() {
		for (ILayer layer : layers) {
			layer.setVisible(false);
		}
	}

	public void onResume() {
		for (ILayer layer : this.layers) {
			layer.setVisible(true);
		}
	}

	/**
	 * Pushes the new size to every layer and puts each rotation center at the view's middle unless
	 * rotationCenter is set; while either dimension is zero, layers keep their previous size.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (getWidth() != 0 && getHeight() != 0) {
			for (RotatableLayer layer : layers) {
				layer.setSize(getWidth(), getHeight());

				if (rotationCenter == null) {
					layer.setRotationCenter(getWidth() / 2, getHeight() / 2);
				} else {
					layer.setRotationCenter(rotationCenter.x, rotationCenter.y);
				}
			}
		}
	}

	/**
	 * Every touch stops running scroll and fling animations and restarts the 2000 ms interaction
	 * timeout. In route-moving mode the exclusive layer gets the event and it is always reported
	 * handled; otherwise a gesture detector that consumes the event ends handling before layers
	 * and touch handler see it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;

		inScrollingMode = false;

		// mark the user as interacting and restart the timeout that resets it
		userIsInteracting = true;

		if (interactionHandler != null) {
			interactionHandler.removeCallbacks(runnable);
			interactionHandler.postDelayed(runnable, 2000);
		}

		if (movingRoute) {
			exclusiveTouchEventsLayer.onTouchEvent(event);
			updateAllLayers();

			result = true;
		} else {
			boolean needsRepaint = false;

			if (gestureDetector != null) {
				if (gestureDetector.onTouchEvent(event)) {
					return true;
				}
			}

			// forward touch events to layers
			for (int i = layers.size() - 1; i >= 0; i--) {
				// Only the topmost layer that reports a change handles the event; layers below it
				// are skipped.
				ILayer layer = layers.get(i);

				boolean changed = layer.onTouchEvent(event);

				if (changed) {
					needsRepaint = true;
					break;
				}
			}

			// The touch handler sees every event that got this far, even one a layer already
			// handled.
			if (touchHandler != null) {
				boolean changed = touchHandler.onTouchEvent(event);

				if (changed) {
					needsRepaint = true;
				}
			}

			if (needsRepaint) {
				updateAllLayers();
			}

			// Reports the event handled if the base view did or any step changed the map.
			result = (super.onTouchEvent(event) || needsRepaint);
		}

		return result;
	}

	@Override
	public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors error) {
	}

	/**
	 * Stops the drawing loop and blocks until its thread ends, retrying the join whenever it is
	 * interrupted; the loop notices the cleared flag after its current frame and sleep of 10 or 25
	 * ms.
	 */
	public void pauseDrawing() {
		this.isRunning = false;

		if (updateThread != null) {
			boolean retry = true;

			while (retry) {
				try {
					updateThread.join();
					retry = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void removeLayer(ILayer layer) {
		layers.remove(layer);
	}

	/**
	 * Starts a new drawing thread only when none is running; the flag is also false after run()
	 * stopped on a drawing error, so this restarts drawing in that case too.
	 */
	public void resumeDrawing() {
		if (!this.isRunning) {
			this.isRunning = true;

			updateThread = new Thread(this);
			updateThread.start();

			needsRepaint = true;
		}
	}

	/**
	 * Turns toward angle in 6° steps every 10 ms and snaps to it once within 6°; from 0 to 20 the
	 * steps are 6, 12, 18, then a snap to 20. The steps go through setMapRotation, so they change
	 * something only while rotation is enabled, and the final snap sets the layers' rotation
	 * directly.
	 */
	public void rotateSmoothlyTo(final float angle) {
		final float increment = 6;

		final Handler handler = new Handler();

		Runnable rotator = new Runnable() {
			@Override
			public void run() {
				if (rotation < angle - increment) {
					setMapRotation(rotation + increment);
					handler.postDelayed(this, 10);
				} else if (rotation > angle + increment) {
					setMapRotation(rotation - increment);
					handler.postDelayed(this, 10);
				} else {
					rotation = angle;

					for (ILayer layer : layers) {
						layer.setRotation(rotation);
					}

					needsRepaint = true;
				}
			}
		};

		handler.post(rotator);
	}

	/**
	 * A frame is drawn only while the surface is valid and needsRepaint is set, followed by a 10
	 * ms sleep; otherwise the loop sleeps 25 ms and checks again. Any exception while locking,
	 * clearing or posting the canvas ends the loop by clearing isRunning.
	 */
	@Override
	public void run() {
		
		long lastFrameTimestamp = 0;
		
		int backgroundColor;
		
		while (isRunning) {
			backgroundColor = determineBackgroundColor();
			
			if (surfaceHolder.getSurface().isValid() && needsRepaint) {
				// lastFrameTimestamp starts at 0, so the first interval spans the whole clock
				// value and adds 0 to the average.
				long timeSinceLastFrame = System.currentTimeMillis() - lastFrameTimestamp;
				
				lastFrameTimestamp = System.currentTimeMillis();
				Canvas c =null;

				try {
					c = surfaceHolder.lockCanvas();
					
					synchronized (surfaceHolder)
					{
						c.drawColor(backgroundColor);
						drawLayers(c);
					}
					
					surfaceHolder.unlockCanvasAndPost(c);
				} catch (Exception e) {
					isRunning = false;
				}
				
				// Whole milliseconds, so a 40 ms gap records 1000 / 40 = 25; a 0 ms gap is skipped
				// to avoid dividing by zero.
				if (timeSinceLastFrame > 0)
					fps.addValue(1000 / timeSinceLastFrame);
				
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}

			} else {
					try {
						Thread.sleep(25);
					} catch (InterruptedException e) {
					}
			}
		}
	}
	
	/**
	 * Draws the background and visible layers into a new ARGB_8888 bitmap of the view's size on
	 * the calling thread; returns null when the view has no size or the bitmap cannot be
	 * allocated. A drawing error clears isRunning, which also ends the drawing thread's loop.
	 */
	public Bitmap getMapScreenshot() {
		if (getWidth() <= 0 || getHeight() <= 0) return null;
		
		int backgroundColor = determineBackgroundColor();
		
		Canvas c = new Canvas();
		
		Bitmap bitmap = null;
		
		try {
			bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			c = new Canvas(bitmap);
		} catch (OutOfMemoryError e) {
			bitmap = null;
			
			return null;
		} 

			
		// The bitmap is drawn only when the surface is valid; otherwise the blank bitmap is
		// returned.
		if (surfaceHolder.getSurface().isValid()) {
 
			try {
				c.drawColor(backgroundColor);

				drawLayers(c);
			} catch (Exception e) {
				isRunning = false;
			}
				
		} else {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
			}
		}
		
		return bitmap;
	}

	/**
	 * Animates the center to (x, y) one posted step at a time, with fixed per-axis step sizes
	 * chosen so both axes arrive after the same number of steps. Each step goes through
	 * setViewport, so a step outside the current level's extent leaves the center unchanged; a
	 * touch clears inScrollingMode and the next step stops.
	 */
	public void scrollSmoothlyTo(final double x, final double y) {
		inScrollingMode = true;

		final Handler handler = new Handler();

		class Scroller implements Runnable {
			final int MAX_STEPS = 50;

			double metersPerStepX = 10;
			double metersPerStepY = 10;

			int steps = 0;
			int index = 0;

			public Scroller() {
				double diffX = Math.abs(x - center.getCoordX());
				double diffY = Math.abs(y - center.getCoordY());

				// Steps come from the larger axis distance at 10 units each, capped at 50;
				// distances 300 and 100 give 30 steps of 10 and about 3.33 units. When both
				// distances are below 10 there are 0 steps and the first run stops at once.
				steps = (int) Math.max(diffX / metersPerStepX, diffY
						/ metersPerStepY);
				steps = Math.min(steps, MAX_STEPS);

				metersPerStepX = diffX / steps;
				metersPerStepY = diffY / steps;
			}

			@Override
			public void run() {
				double moveX = 0, moveY = 0;

				if (index < steps) {
					// The direction is taken afresh on each step from the live center.
					if (center.getCoordX() < x) {
						moveX = center.getCoordX() + metersPerStepX;
					} else {
						moveX = center.getCoordX() - metersPerStepX;
					}

					if (center.getCoordY() < y) {
						moveY = center.getCoordY() + metersPerStepY;
					} else {
						moveY = center.getCoordY() - metersPerStepY;
					}

					index++;

					// Steps before 30% and after 80% of the run wait 25 ms and the rest 5 ms, so
					// the scroll starts and ends slowly; with 30 steps, indexes below 9 and above
					// 24 are slow.
					double end = 0.8 * steps;
					double start = 0.3 * steps;

					setMoving(true);
					setViewport(moveX, moveY);

					int time = 5;

					if (index < start || index > end) {
						time = 25;
					}

					if (inScrollingMode) {
						handler.postDelayed(this, time);
					} else {
						handler.removeCallbacks(this);

						setMoving(false);
					}
				} else {
					handler.removeCallbacks(this);

					setMoving(false);
				}
			}
		}

		Scroller scroller = new Scroller();

		handler.post(scroller);
	}

	public void setCurrentViewPort(MapViewPort viewPort) {
		this.currentViewPort = viewPort;
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	@Override
	public void setHasMoved(boolean hasMoved) {
		this.hasMoved = hasMoved;
	}

	public void setMapActionListener(MapActionListener listener) {
		this.listener = listener;
	}

	/**
	 * addLayer does not pass the configuration on, so layers added after this call keep whatever
	 * configuration they already have.
	 */
	public void setMapConfiguration(MapConfiguration config) {
		this.config = config;

		for (RotatableLayer layer : layers) {
			layer.setMapConfig(config);
		}
	}

	/**
	 * Ignored while rotation is disabled and for changes of 5° or less; from 10°, a request for
	 * 14° is dropped and one for 16° is applied to every layer.
	 */
	public void setMapRotation(float rotation) {
		if (isMapRotationEnabled) {
			float diffRot = Math.abs(this.rotation - rotation);

			if (diffRot > 5) {
				MDVLogger.v("MapView", "Rotation=" + rotation + ", diff="
						+ diffRot);

				this.rotation = rotation;

				for (ILayer layer : layers) {
					layer.setRotation(rotation);
				}

				updateAllLayers();

				needsRepaint = true;
			}
		}
	}

	public void setMapRotationEnabled(boolean isEnabled) {
		isMapRotationEnabled = isEnabled;
	}

	/**
	 * Forwards the moving state to every layer; stopping also reports the available levels to the
	 * listener.
	 */
	@Override
	public void setMoving(boolean isMoving) {
		for (ILayer layer : this.getLayers()) {
			layer.setMoving(isMoving);
		}

		if (isMoving == false) {
			checkAvailableLevels();
		}
	}

	/**
	 * Registers this view for location updates when turned on and unregisters it when turned off;
	 * updates arrive through onNewCurrentOdv.
	 */
	public void setNavigationMode(boolean navigationMode) {
		this.navigationMode = navigationMode;

		if (navigationMode) {
			GlobalDataManager.getInstance().startLocationListeners(this,
					Long.MAX_VALUE);
		} else {
			GlobalDataManager.getInstance().removeLocationListener(this);
		}
	}

	/**
	 * Passes the scale factor to every layer; a center of -1 on either axis leaves the layers'
	 * zoom centers unchanged.
	 */
	@Override
	public void setScaleFactor(double scaleFactor, double centerX, double centerY) {
		for (ILayer layer : this.layers) {
			layer.setScaleFactor((float) scaleFactor);
			
			if (centerX !=-1 && centerY!=-1){
				layer.setZoomCenter((int)centerX, (int)centerY);
			}
		}
	}

	/**
	 * Vector and line layers take the level as their filter; other layer types are left unchanged.
	 */
	public void setStructuralLevel(int level) {
		structuralLevel = level;

		for (RotatableLayer layer : this.layers) {
			if (layer instanceof GISVectorLayer) {
				((GISVectorLayer) layer).setLevelFilter(level);
			}

			if (layer instanceof LineLayer) {
				((LineLayer) layer).setLevelFilter(level);
			}
		}
	}

	public void setTouchHandler(MapViewTouchHandler touchHandler) {
		this.touchHandler = touchHandler;
	}

	/**
	 * Moves to (x, y) at the current zoom level only when a configuration exists and the point
	 * lies in that level's extent, and returns whether it moved.
	 */
	public boolean setViewport(double x, double y) {
		boolean result = false;

		if (getConfig() != null && isValidCoordinate(x, y)) {
			MDVLogger.d("MapView", "Set center " + x + "," + y);

			Odv center = new Odv();
			center.setCoords(x, y);
			center.setType(Odv.TYPE_ODV_COORD);

			setViewport(center);

			result = true;
		}

		return result;
	}

	/**
	 * Validates against the target zoom level rather than the current one and logs a warning for a
	 * rejected point.
	 */
	public boolean setViewport(double x, double y, int zoomlevel) {
		boolean result = false;

		if (getConfig() != null) {

			if (isValidCoordinate(x, y, zoomlevel) == false) {
				MDVLogger.w("MapView", "Coordinates invalid: " + x + "," + y);
			} else {
				MDVLogger.d("MapView", "Set center " + x + "," + y);

				Odv center = new Odv();
				center.setCoords(x, y);
				center.setType(Odv.TYPE_ODV_COORD);

				setViewport(center, zoomlevel);

				result = true;
			}
		}

		return result;
	}

	/**
	 * Stores the given Odv itself as the center and refreshes the layers, with -1 as the viewport
	 * record's zoom level; without a configuration nothing changes.
	 */
	public void setViewport(Odv center) {
		if (getConfig() == null)
			return;

		needsRepaint = true;
		
		this.center = center;

		currentViewPort = new MapViewPort(center, -1);
		
		updateAllLayers();
		
		MDVLogger.d("MapView", "Viewport updated.");
	}

	/**
	 * The center changes in any case; the zoom level changes, and the listener hears of it, only
	 * when the configuration has that level.
	 */
	public void setViewport(Odv center, int zoomlevel) {
		if (getConfig() == null)
			return;

		needsRepaint = true;
		
		this.center = center;

		MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevel);

		if (zoom != null) {
			this.zoomlevel = zoomlevel;

			if (listener != null) {
				listener.onZoomlevelChanged(this, this.zoomlevel);
			}
		}

		currentViewPort = new MapViewPort(center, zoomlevel);
		
		updateAllLayers();
		
		MDVLogger.d("MapView", "Viewport updated.");
	}

	/**
	 * Keeps the current center; a request for the current level does nothing.
	 */
	public void setZoomlevel(int zoomlevel) {
		if (getConfig() == null || getZoomlevel() == zoomlevel)
			return;

		setViewport(center, zoomlevel);
	}

	/**
	 * Delegates to the listener and returns false when none is set.
	 */
	public boolean showContextMenu(Odv odv, double topLeftX,
			double topLeftY) {
		if (listener != null) {
			return listener.onContextMenuShown(this, odv, topLeftX, topLeftY);
		} else {
			return false;
		}
	}

	/**
	 * Same stepping as rotateSmoothlyTo toward 0°; rotation is disabled only after the snap to 0,
	 * because setMapRotation ignores every step once it is disabled.
	 */
	public void turnRotationOff() {
		final float increment = 6;

		final Handler handler = new Handler();

		Runnable rotator = new Runnable() {
			@Override
			public void run() {
				if (rotation < -increment) {
					setMapRotation(rotation + increment);
					handler.postDelayed(this, 10);
				} else if (rotation > increment) {
					setMapRotation(rotation - increment);
					handler.postDelayed(this, 10);
				} else {
					rotation = 0;

					for (ILayer layer : layers) {
						layer.setRotation(rotation);
					}

					isMapRotationEnabled = false;

					needsRepaint = true;
				}
			}
		};

		handler.post(rotator);
	}

	public void turnRotationOn() {
		isMapRotationEnabled = true;
	}

	/**
	 * Pushes center and zoom level to every layer and marks each for repaint, then sends the
	 * listener the merged level list; center and zoom changes all end here.
	 */
	public void updateAllLayers() {
		for (ILayer layer : this.layers) {
			layer.updateViewport(center, this.zoomlevel);
			layer.setNeedsRepaint();
		}
		
		if (listener != null)
			listener.onAvailableLevelsUpdated(this, getAvailableLevels());
	}

	/**
	 * Moves one level in if the configuration has that level; needsRepaint is raised even when it
	 * does not.
	 */
	@Override
	public void zoomIn() {
		if (config != null) {
			int zoomlevel = +this.zoomlevel;
			zoomlevel++;

			MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevel);

			if (zoom != null) {
				MDVLogger.v("MapView", "Zooming in...");

				setViewport(center, zoomlevel);

				MDVLogger.d("MapView", "Zoom level is now: " + zoomlevel);
			}

			needsRepaint = true;
		}
	}

	/**
	 * The touch is taken 25 px higher, its offset from the view's middle is rotated back by the
	 * map angle, divided by the current level's pixels-per-unit factor and added to the center,
	 * and that point becomes the center at the next level. With 0.1 pixels per unit and no
	 * rotation, a touch 50 px right of the middle moves the center 500 units right. Without
	 * configuration or level entry it falls back to zoomIn.
	 */
	@Override
	public void zoomInToLocation(float touchX, float touchY) {
		MapConfiguration.ZoomlevelConfiguration zoom = null;

		if (config != null) {
			zoom = config.getZoomlevel(zoomlevel);
		}

		if (zoom != null && config != null) {
			double factor_x = (1.0 * zoom.numberOfTilesX * zoom.tilePixelWidth)
					/ zoom.realWidth;
			double factor_y = (1.0 * zoom.numberOfTilesY * zoom.tilePixelHeight)
					/ zoom.realHeight;

			int x, y;

			x = (int) touchX;

			y = ((int) touchY - 25);

			int offX = x - getWidth() / 2;
			int offY = y - getHeight() / 2;

			int rotX = (int) RotatableLayer.getRotatedX(offX, offY,
					-getMapRotation());
			// The rotated X is kept aside, so this rotation reads the original X and Y.
			offY = (int) RotatableLayer.getRotatedY(offX, offY,
					-getMapRotation());
			offX = rotX;

			x = getWidth() / 2 + offX;
			y = getHeight() / 2 + offY;

			int dx = x - getWidth() / 2;
			int dy = y - getHeight() / 2;

			double realDiffX = (1.0 * dx / factor_x);
			double realDiffY = (1.0 * dy / factor_y);

			double realX = center.getCoordX() + realDiffX;
			double realY = center.getCoordY() + realDiffY;

			setViewport(realX, realY, zoomlevel + 1);
		} else {
			zoomIn();
		}
	}

	/**
	 * Same as zoomInToLocation but one level out, and blocked when Map_MaxZoomLevel is set and the
	 * new level would fall below it; with a limit of 3, level 4 may zoom out to 3 while level 3
	 * stays. Without configuration or level entry it falls back to zoomOut.
	 */
	@Override
	public void zoomOutFromLocation(float touchX, float touchY) {
		MapConfiguration.ZoomlevelConfiguration zoom = null;

		if (config != null) {
			zoom = config.getZoomlevel(zoomlevel);
		}

		if (zoom != null && config != null) {
			if (AppConfig.getInstance().Map_MaxZoomLevel == -1
					|| AppConfig.getInstance().Map_MaxZoomLevel <= zoomlevel - 1) {

				double factor_x = (1.0 * zoom.numberOfTilesX * zoom.tilePixelWidth)
						/ zoom.realWidth;
				double factor_y = (1.0 * zoom.numberOfTilesY * zoom.tilePixelHeight)
						/ zoom.realHeight;

				int x, y;

				x = (int) touchX;

				y = ((int) touchY - 25);

				int offX = x - getWidth() / 2;
				int offY = y - getHeight() / 2;

				int rotX = (int) RotatableLayer.getRotatedX(offX, offY,
						-getMapRotation());
				offY = (int) RotatableLayer.getRotatedY(offX, offY,
						-getMapRotation());
				offX = rotX;

				x = getWidth() / 2 + offX;
				y = getHeight() / 2 + offY;

				int dx = x - getWidth() / 2;
				int dy = y - getHeight() / 2;

				double realDiffX = (1.0 * dx / factor_x);
				double realDiffY = (1.0 * dy / factor_y);

				double realX = center.getCoordX() + realDiffX;
				double realY = center.getCoordY() + realDiffY;

				setViewport(realX, realY, zoomlevel - 1);
			}
		} else {
			zoomOut();
		}
	}

	/**
	 * A Map_MaxZoomLevel of -1 means no lower bound; otherwise the level after zooming out must be
	 * at least that value. needsRepaint is raised even when the level does not change.
	 */
	@Override
	public void zoomOut() {
		if (config != null
				&& (AppConfig.getInstance().Map_MaxZoomLevel == -1 || AppConfig
						.getInstance().Map_MaxZoomLevel <= zoomlevel - 1)) {
			int zoomlevel = this.zoomlevel;
			zoomlevel--;

			MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevel);

			if (zoom != null) {
				MDVLogger.v("MapView", "Zooming out...");

				setViewport(center, zoomlevel);

				MDVLogger.d("MapView", "Zoom level is now: " + zoomlevel);
			}

			needsRepaint = true;
		}
	}

	/**
	 * Zooms out, never in, until the point (x, y) shows on screen, keeping the center. From the
	 * current level down to level 1 it converts the point's offset to pixels, rotates it by the
	 * map angle and takes the first level where it lands strictly inside the view; if that is the
	 * current level, or no level fits, the zoom stays.
	 */
	public void zoomToPoint(double x, double y) {
		if (userIsInteracting)
			return;

		try {
			double dx = x - getCenter().getCoordX();
			double dy = y - getCenter().getCoordY();

			for (int i = getZoomlevel(); i > 0; i--) {
				MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(i);

				if (zoom != null) {
					double factor_x = (1.0 * zoom.numberOfTilesX * zoom.tilePixelWidth)
							/ zoom.realWidth;
					double factor_y = (1.0 * zoom.numberOfTilesY * zoom.tilePixelHeight)
							/ zoom.realHeight;

					double pixelDeltaX = (dx * factor_x);
					double pixelDeltaY = (dy * factor_y);

					double px = RotatableLayer.getRotatedX(pixelDeltaX,
							pixelDeltaY, getMapRotation());
					double py = RotatableLayer.getRotatedY(pixelDeltaX,
							pixelDeltaY, getMapRotation());

					pixelDeltaX = px;
					pixelDeltaY = py;

					int pixelX = (int) ((double) getWidth() / 2 + pixelDeltaX);
					int pixelY = (int) ((double) getHeight() / 2 + pixelDeltaY);

					boolean fitX = false;
					boolean fitY = false;

					fitX = (pixelX > 0 && pixelX < getWidth());
					fitY = (pixelY > 0 && pixelY < getHeight());

					boolean visible = fitX && fitY;

					MDVLogger.v("MapView",
							"Zooming to point: " + (visible && zoom.zoomlevelIndex != getZoomlevel()) + " level: "
									+ zoom.zoomlevelIndex + " pixelX: "
									+ pixelX + " pixelY" + pixelY + " deltaX: "
									+ pixelDeltaX + " deltaY: " + pixelDeltaY);

					if (visible && zoom.zoomlevelIndex == getZoomlevel()) {
						break;
					} else if (visible && zoom.zoomlevelIndex != getZoomlevel()) {
						setViewport(getCenter(), zoom.zoomlevelIndex);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

			MDVLogger.e("MapView", "zoomToRoute failed", e);
		}
	}

	public void zoomToLine(Line line) {
		zoomToLine(line, this.getWidth(), getHeight());
	}

	/**
	 * Walking the configuration's level keys from last to first, takes the first level where the
	 * bounding box, scaled by that level's pixel factors, is under availableWidth - 10 and
	 * availableHeight - 50 pixels, and centers on the box there. If no level fits nothing changes.
	 */
	public void zoomToLine(Line line, int availableWidth, int availableHeight) {
		final Rect bb = line.getBoundingBox();

		if (getMapConfiguration() != null) {
			ArrayList<Integer> zoomLevels = new ArrayList<Integer>(
					getMapConfiguration().getZoomlevels().keySet());

			for (int i = getMapConfiguration().getNumberOfZoomlevels() - 1; i >= 0; i--) {
				MapConfiguration.ZoomlevelConfiguration zoom = getMapConfiguration()
						.getZoomlevel(zoomLevels.get(i));

				int bbWidth = (int) (zoom.getPixelToWorldFactorX() * Math
						.abs(bb.right - bb.left));
				int bbHeight = (int) (zoom.getPixelToWorldFactorY() * Math
						.abs(bb.bottom - bb.top));

				boolean fitX = bbWidth < availableWidth - 10;
				boolean fitY = bbHeight < availableHeight - 50;

				if (fitX && fitY) {
					// Integer midpoint; left 1000 and right 3001 give 1000 + 2001 / 2 = 2000.
					int centerX = bb.left + (bb.right - bb.left) / 2;
					int centerY = bb.bottom + (bb.top - bb.bottom) / 2;

					setViewport(centerX, centerY, zoom.zoomlevelIndex);

					updateAllLayers();

					break;
				}
			}
		}
	}

	/**
	 * Same fit search as zoomToLine against the view size; if no level fits it centers on the
	 * path's first point at the current zoom level.
	 */
	public void zoomToPath(Route path) {

		if (getMapConfiguration() != null) {
			boolean zoomlevelChanged = false;

			Rect bb = path.getBoundingBox();

			ArrayList<Integer> zoomLevels = new ArrayList<Integer>(
					getMapConfiguration().getZoomlevels().keySet());

			for (int i = getMapConfiguration().getNumberOfZoomlevels() - 1; i >= 0; i--) {
				MapConfiguration.ZoomlevelConfiguration zoom = getMapConfiguration()
						.getZoomlevel(zoomLevels.get(i));

				int bbWidth = (int) (zoom.getPixelToWorldFactorX() * Math
						.abs(bb.right - bb.left));
				int bbHeight = (int) (zoom.getPixelToWorldFactorY() * Math
						.abs(bb.bottom - bb.top));

				boolean fitX = bbWidth < getWidth() - 10;
				boolean fitY = bbHeight < getHeight() - 50;

				if (fitX && fitY) {
					zoomlevelChanged = true;

					int centerX = bb.left + (bb.right - bb.left) / 2;
					int centerY = bb.bottom + (bb.top - bb.bottom) / 2;

					setViewport(centerX, centerY, zoom.zoomlevelIndex);

					updateAllLayers();

					break;
				}
			}

			if (zoomlevelChanged == false && path.getPoint(0) != null) {
				setViewport(path.getPoint(0).getX(), path.getPoint(0).getY());
			}
		}

	}

	/**
	 * Fits the trip into 40% of the view height minus 50 px, then moves the center by 30% of the
	 * view height in world units. Since larger Y lies lower on screen, the box's middle ends up
	 * 30% above the view's middle, at 20% from the top. If nothing fits it centers on a valid
	 * origin at the current zoom.
	 */
	public void zoomToRouteForAnchor(Trip trip) {

		if (getMapConfiguration() != null) {
			boolean zoomlevelChanged = false;
			Rect bb = trip.getBoundingBox();

			ArrayList<Integer> zoomLevels = new ArrayList<Integer>(
					getMapConfiguration().getZoomlevels().keySet());

			for (int i = getMapConfiguration().getNumberOfZoomlevels() - 1; i >= 0; i--) {
				MapConfiguration.ZoomlevelConfiguration zoom = getMapConfiguration()
						.getZoomlevel(zoomLevels.get(i));

				int bbWidth = (int) (zoom.getPixelToWorldFactorX() * Math
						.abs(bb.right - bb.left));
				int bbHeight = (int) (zoom.getPixelToWorldFactorY() * Math
						.abs(bb.bottom - bb.top));

				double edgeY = getHeight() * 0.4;
				int totalHeightReal = (int) (getHeight() / zoom
						.getPixelToWorldFactorY());

				boolean fitX = bbWidth < getWidth() - 10;
				boolean fitY = bbHeight < edgeY - 50;

				if (fitX && fitY) {
					zoomlevelChanged = true;

					int centerX = bb.left + (bb.right - bb.left) / 2;
					int centerY = bb.bottom + (bb.top - bb.bottom) / 2
							+ (int) (totalHeightReal * 0.3);

					setViewport(centerX, centerY, zoom.zoomlevelIndex);

					updateAllLayers();

					break;
				}
			}

			if (zoomlevelChanged == false) {
				if (trip.getOrigin() != null
						&& trip.getOrigin().hasValidCoordinates()) {
					Odv origin = trip.getOrigin();
					setViewport(origin.getCoordX(), origin.getCoordY());
				}
			}

		}
	}

	public void zoomToRoute(Trip trip) {
		zoomToRoute(trip, getWidth(), getHeight());
	}

	/**
	 * Same fit search as zoomToLine; if no level fits it centers on the trip's origin when that
	 * has valid coordinates, keeping the zoom level.
	 */
	public void zoomToRoute(Trip trip, int availableWidth, int availableHeight) {

		if (getMapConfiguration() != null) {
			boolean zoomlevelChanged = false;
			Rect bb = trip.getBoundingBox();

			ArrayList<Integer> zoomLevels = new ArrayList<Integer>(
					getMapConfiguration().getZoomlevels().keySet());

			for (int i = getMapConfiguration().getNumberOfZoomlevels() - 1; i >= 0; i--) {
				MapConfiguration.ZoomlevelConfiguration zoom = getMapConfiguration()
						.getZoomlevel(zoomLevels.get(i));

				int bbWidth = (int) (zoom.getPixelToWorldFactorX() * Math
						.abs(bb.right - bb.left));
				int bbHeight = (int) (zoom.getPixelToWorldFactorY() * Math
						.abs(bb.bottom - bb.top));

				boolean fitX = bbWidth < availableWidth - 10;
				boolean fitY = bbHeight < availableHeight - 50;

				if (fitX && fitY) {
					zoomlevelChanged = true;

					int centerX = bb.left + (bb.right - bb.left) / 2;
					int centerY = bb.bottom + (bb.top - bb.bottom) / 2;

					setViewport(centerX, centerY, zoom.zoomlevelIndex);

					updateAllLayers();

					break;
				}
			}

			if (zoomlevelChanged == false) {
				if (trip.getOrigin() != null
						&& trip.getOrigin().hasValidCoordinates()) {
					Odv origin = trip.getOrigin();
					setViewport(origin.getCoordX(), origin.getCoordY());
				}
			}
		}
	}

	/**
	 * Variant of zoomToRouteForAnchor using 60% of the view height and a shift of 18% of it, which
	 * puts the box's middle at 32% from the top.
	 */
	public void zoomToRouteForCollapsedBottomSheet(Trip trip) {
		if (getMapConfiguration() != null) {
			int availableWidth = this.getWidth();
			int availableHeight = this.getHeight();

			boolean zoomlevelChanged = false;
			Rect bb = trip.getBoundingBox();

			ArrayList<Integer> zoomLevels = new ArrayList<Integer>(
					getMapConfiguration().getZoomlevels().keySet());

			for (int i = getMapConfiguration().getNumberOfZoomlevels() - 1; i >= 0; i--) {
				MapConfiguration.ZoomlevelConfiguration zoom = getMapConfiguration()
						.getZoomlevel(zoomLevels.get(i));

				int bbWidth = (int) (zoom.getPixelToWorldFactorX() * Math
						.abs(bb.right - bb.left));
				int bbHeight = (int) (zoom.getPixelToWorldFactorY() * Math
						.abs(bb.bottom - bb.top));

				double edgeY = availableHeight * 0.6;
				int totalHeightReal = (int) (getHeight() / zoom
						.getPixelToWorldFactorY());

				boolean fitX = bbWidth < availableWidth - 10;
				boolean fitY = bbHeight < edgeY - 50;

				if (fitX && fitY) {
					zoomlevelChanged = true;

					int centerX = bb.left + (bb.right - bb.left) / 2;
					int centerY = bb.bottom + (bb.top - bb.bottom) / 2
							+ (int) (totalHeightReal * 0.18);

					setViewport(centerX, centerY, zoom.zoomlevelIndex);

					updateAllLayers();

					break;
				}
			}

			if (zoomlevelChanged == false) {
				if (trip.getOrigin() != null
						&& trip.getOrigin().hasValidCoordinates()) {
					Odv origin = trip.getOrigin();
					setViewport(origin.getCoordX(), origin.getCoordY());
				}
			}

		}
	}
	
	/**
	 * Receives context menu requests, the merged level list after viewport or movement changes,
	 * and zoom level changes from setViewport(Odv, int).
	 */
	public interface MapActionListener {
		boolean onContextMenuShown(MapSurfaceView mapView, Odv odv,
				double topLeftX, double topLeftY);

		void onAvailableLevelsUpdated(View mapView, ArrayList<Integer> levels);
		void onZoomlevelChanged(MapSurfaceView mapView, int zoomlevel);
	}
}

/*
 * Renders vector map data (areas and streets) from blocks supplied by GISObjectManager as a
 * rotatable map layer. Blocks arrive through onNewGISObjects and addBlock, which project each
 * route into pixel paths around the current center and file the resulting view objects under the
 * block key; onActiveKeysUpdated drops blocks no longer requested. During a pan gesture the offset
 * only accumulates in deltaX/deltaY and is applied as a canvas translation; when the gesture ends,
 * setMoving bakes it into the paths and requests new data. Rotation rebuilds the screen-space
 * copies through one matrix, and drawLayer paints fills, outlines, streets and captions filtered
 * by level and on-screen visibility.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.gis.Area;
import com.ixvatro.efa.gis.GISBlock;
import com.ixvatro.efa.gis.GISHelper;
import com.ixvatro.efa.gis.GISObjectManager;
import com.ixvatro.efa.gis.OrientatedPath;
import com.ixvatro.efa.gis.Street;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class GISVectorLayer extends RotatableLayer implements ILayer, GISObjectManager.GISObjectUpdateListener
{
	/**
	 * Drawable form of one street: path is the simplified forward pixel polyline, reversedPath the
	 * same points walked backwards, and transformedPath the rotated, screen-space copy that is
	 * actually drawn and tested for visibility.
	 */
	private class LineObject
	{		
		public boolean isVisible;
		public Street street = null;
		public int borderColor = Color.DKGRAY;
		public RectF bounds = new RectF();
		public int color = Color.WHITE;
		public PathEffect effect = null;
		public String label = "";
		public OrientatedPath path = null;
		/**
		 * Pixel length of the simplified forward path, truncated to whole pixels at each segment;
		 * used to decide whether a caption fits.
		 */
		public int pathLength = 0;
		public OrientatedPath reversedPath = null;
		public OrientatedPath transformedPath = null;
		public float width = 16;
	}

	/**
	 * Drawable form of one area: border holds the unrotated pixel outline and transformedBorder
	 * the rotated, screen-space copy that is filled and outlined.
	 */
	private class AreaObject
	{
		public boolean isVisible;
		public Area area = null;
		public OrientatedPath border = null;
		public int borderColor = Color.DKGRAY;
		public RectF bounds = new RectF();
		/**
		 * Caption anchor, the integer average of the outline vertices in pixels, shifted along
		 * with the paths when a pan is applied.
		 */
		public int centerX = 0;
		public int centerY = 0;
		public int color = Color.DKGRAY;
		public String label = "";
		public OrientatedPath transformedBorder = null;
	}

	/**
	 * Streets whose pixel length is at or below this value get no caption.
	 */
	private static final double MIN_STREET_LENGTH_FOR_CAPTION = 100;
	/**
	 * View objects per block key; removeBlock uses these lists to pull a block's objects out of
	 * areaViews, and a non-empty list makes generateAreaViews skip the block.
	 */
	private final HashMap<String, ArrayList<AreaObject>> areasMap = new HashMap<String, ArrayList<AreaObject>>();
	/**
	 * Same per-block bookkeeping for street objects in streetViews.
	 */
	private final HashMap<String, ArrayList<LineObject>> linesMap = new HashMap<String, ArrayList<LineObject>>();
	/**
	 * Private copies of the blocks currently shown, keyed by block key; also used as the lock
	 * around block add and remove.
	 */
	private final ConcurrentHashMap<String, GISBlock> activeBlocks = new ConcurrentHashMap<String, GISBlock>();
	private final ArrayList<AreaObject> areaViews = new ArrayList<GISVectorLayer.AreaObject>();
	private final Context context;
	private Odv center = new Odv();
	private final boolean drawAreaCaptions = true;
	private final boolean drawAreas = true;
	private boolean drawStreetCaptions = true;
	private boolean drawStreets = true;
	private final GISObjectManager gisManager = GISObjectManager.getInstance();
	private boolean isDataLocked = false;
	private boolean isShowingIndoor = true;
	private boolean isShowingOutdoor = false;
	private int layerHeight;
	private int layerWidth;
	/**
	 * Integer.MAX_VALUE means no filter: items of every level are drawn.
	 */
	private int levelFilter = Integer.MAX_VALUE;
	/**
	 * Pending pan offset in screen pixels, applied as a canvas translation while moving and reset
	 * to zero once baked into the paths.
	 */
	private float deltaX, deltaY;
	/**
	 * Pixels per world coordinate unit for the current zoom level.
	 */
	private double factorX, factorY;
	private boolean isMoving;
	private float rotatedDeltaX, rotatedDeltaY;
	private final Paint debugPaint;
	private final Paint textPaint;
	private final Paint textShadowPaint;
	private final Paint streetPaint;
	private final Paint streetShadowPaint;
	private final Paint areaPaint;
	/**
	 * Set while updateRotationOnObjects or updateTranslation rewrite paths; every draw loop checks
	 * it per item and returns early.
	 */
	private boolean isDrawingLocked;
	private int screenWidth;
	private int screenHeight;
	private final View parentView;
	private final ArrayList<LineObject> streetViews = new ArrayList<LineObject>();
	private TooltipListener tooltipListener = null;
	private Street selectedStreet;
	private ArrayList<Street> preferredStreets = null;
	/**
	 * Names of streets that touch a preferred street; when non-null only these labels qualify in
	 * the caption pass.
	 */
	private ArrayList<String> preferredStreetConnections;
	private int zoomlevel;
	
	
	public GISVectorLayer(Context context, View parentView, MapConfiguration config, int tooltipStyle)
	{
		super(config);
		this.context = context;
		this.parentView = parentView;
		setHasIndoorLevels(true);
		// Style configuration loads on a background thread, so the first draws may use whatever
		// GISHelper holds before it finishes.
		startLoadingDrawConfig();

		debugPaint = new Paint();
		debugPaint.setStyle(Style.STROKE);
		debugPaint.setTextSize(14);
		debugPaint.setAntiAlias(true);
		debugPaint.setColor(Color.RED);

		textPaint = new Paint();
		textPaint.setTextSize(14);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.BLACK);
		
		textShadowPaint = new Paint();
		textShadowPaint.setStrokeWidth(4);
		textShadowPaint.setColor(Color.WHITE);
		textShadowPaint.setTextAlign(Align.CENTER);
		textShadowPaint.setTextSize(14);
		textShadowPaint.setStyle(Style.STROKE);

		streetPaint = new Paint();
		streetPaint.setStyle(Style.STROKE);
		streetPaint.setStrokeCap(Cap.ROUND);
		streetPaint.setColor(Color.RED);
		streetPaint.setAntiAlias(true);
		
		streetShadowPaint = new Paint();
		streetShadowPaint.setStyle(Style.STROKE);
		streetShadowPaint.setStrokeCap(Cap.ROUND);
		streetShadowPaint.setColor(Color.DKGRAY);
		streetShadowPaint.setAntiAlias(true);
		
		areaPaint = new Paint();
		areaPaint.setStyle(Style.FILL);
		areaPaint.setColor(Color.DKGRAY);
		areaPaint.setAntiAlias(true);
	}

	/**
	 * Ignores a block whose key is already active. Otherwise it copies the block, builds area and
	 * street views for the current layer size, registers it, and then re-applies rotation,
	 * refreshes the level list and asks for a repaint; the rotation step is needed because the
	 * generate methods only produce unrotated paths.
	 */
	protected void addBlock(GISBlock block)
	{
		synchronized (activeBlocks) {
			if (!activeBlocks.containsKey(block.getKey())) {
				GISBlock newBlock = new GISBlock(block);

				generateAreaViews(newBlock, getWidth(), getHeight());
				generateLineViews(newBlock, getWidth(), getHeight());

				activeBlocks.put(newBlock.getKey(), newBlock);

				updateRotationOnObjects();
				refreshAvailableLevels();
				setNeedsRepaint();

				if (parentView != null) {
					// postInvalidate is used because new blocks can arrive off the UI thread.
					parentView.postInvalidate();
				}
			}
		}
	}

	/**
	 * Records a preferred street and collects the names of other active streets with at least one
	 * route point within 5 world units of its route. Each name is added once, and the inner loop
	 * stops at the first matching point of a street.
	 */
	public void addPreferredStreet(Street preferred)
	{
		if (preferred != null) {
			if (preferredStreets == null) {
				preferredStreets = new ArrayList<Street>();
			}

			if (preferredStreetConnections == null) {
				preferredStreetConnections = new ArrayList<String>();
			}

			preferredStreets.add(preferred);

			synchronized (activeBlocks) {
				for (GISBlock block : activeBlocks.values()) {
					for (Street street : block.getStreets()) {
						if (!preferred.getName().equals(street.getName())) {
							for (RoutePoint rp : street.getRoute().getPoints()) {
								if ((preferred.getRoute().getDistanceTo(rp.x, rp.y) < 5) && (!preferredStreetConnections.contains(street.getName()))) {
									preferredStreetConnections.add(street.getName());
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Resetting both lists to null restores the normal caption rule of one caption per distinct
	 * label.
	 */
	public void clearPreferredStreets()
	{
		preferredStreets = null;
		preferredStreetConnections = null;
	}
	
	
	
	/**
	 * Draws each distinct area label once, at its vertex centroid, wrapped to 100 pixels wide.
	 * Each line is painted twice, a light stroked halo first and the black fill on top, stacked by
	 * the line height taken from the text metrics at entry.
	 */
	public void drawAreaCaptions(Canvas canvas)
	{		
		int lineHeight;
		long begin;
		long durDrawCaption = 0;
		
		lineHeight = (int) (- textPaint.ascent() + textPaint.descent());		
		
		int count = 0;
		begin = System.currentTimeMillis();		
		ArrayList<String> displayedAreas = new ArrayList<String>();
		// Duplicate labels are suppressed by the first occurrence in areaViews order, so which
		// area carries a shared name depends on insertion order.
		synchronized (areaViews) {
			for (AreaObject av : areaViews) {
				if (isDrawingLocked) {
					return;
				}
				if (av.isVisible && (levelFilter == Integer.MAX_VALUE || levelFilter == av.area.getLevel())) {
					if ((av.label.length() != 0) && (!displayedAreas.contains(av.label))) {	
						displayedAreas.add(av.label);
						count++;
						
						textPaint.setTextSize(16);
						textShadowPaint.setTextSize(16);
						textShadowPaint.setColor(0xFFDDDDDD);
						ArrayList<String> lines = TextHelper.wrapText(av.label, textPaint, 100);					
						for (int i=0; i<lines.size(); i++) {
							canvas.drawText(lines.get(i), av.centerX, av.centerY + i*lineHeight, textShadowPaint);
							canvas.drawText(lines.get(i), av.centerX, av.centerY + i*lineHeight, textPaint);
						}
					}
				}
			}
		}
		durDrawCaption += System.currentTimeMillis() - begin;		
		MDVLogger.v("GISVectorLayer", "durDrawAreaCaptions=" + durDrawCaption + "ms for " + count + " captions");
	}
	
	/**
	 * Two passes over the visible areas on the active level: all fills first, then all 2-pixel
	 * outlines, so no later fill can cover an earlier area's border.
	 */
	public void drawAreas(Canvas canvas)
	{
		long durDrawArea;
		long begin;
		int count;
		
		durDrawArea = 0;
		begin = 0;
		begin = System.currentTimeMillis();
		count = 0;
		synchronized (areaViews) {
			begin = System.currentTimeMillis();			
			for (AreaObject av : areaViews) {
				if (isDrawingLocked) {
					return;
				}				
				if (av.isVisible && (levelFilter == Integer.MAX_VALUE || levelFilter == av.area.getLevel())) {
					count ++;
					// A failure drawing one area is logged and the loop continues with the next
					// one.
					try {
						areaPaint.setColor(av.color);
						drawPath(canvas, av.transformedBorder, areaPaint);					
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			for (AreaObject av : areaViews) {
				if (isDrawingLocked) {
					return;
				}
				if (av.isVisible && (levelFilter == Integer.MAX_VALUE || levelFilter == av.area.getLevel())) {				
					streetShadowPaint.setStrokeWidth(2);	
					streetShadowPaint.setColor(av.borderColor);
					drawPath(canvas, av.transformedBorder, streetShadowPaint);				
				}
			}
			
			durDrawArea += System.currentTimeMillis() - begin;			
		}			
		
		String message = "durDrawArea=" + durDrawArea + "ms for " + count + " areas";
		MDVLogger.v("GISVectorLayer", message);
	}
	
	/**
	 * Shares the instance lock with the generate and update methods, so a draw never runs while
	 * one of those is rebuilding paths; outside the visible zoom range nothing is drawn.
	 */
	@Override
	public synchronized void drawLayer(Canvas canvas)
	{
		if (isDrawingLocked) {
			return;
		}

		long begin;

		begin = System.currentTimeMillis();

		if (zoomlevel < getMinVisibleZoomlevel() || zoomlevel > getMaxVisibleZoomlevel()) {
			return;
		}

		canvas.save();
		// The translation shifts everything by the pending pan offset, so a drag moves the drawing
		// without touching any path.
		Matrix m = canvas.getMatrix();
		m.setTranslate(deltaX, deltaY);
		canvas.setMatrix(m);

		// A translucent grey wash is laid down first whenever a specific level other than 0 is
		// selected, so the filtered items stand out against the map below.
		if (levelFilter != 0 && levelFilter != Integer.MAX_VALUE) {
			int color = 0xAA888888;
			canvas.drawColor(color);
		}

		if (drawAreas) {
			drawAreas(canvas);
		}
		
		if (drawStreets) {
			drawLines(canvas);
		}

		// Captions are skipped while moving to keep gesture frames cheap.
		if (drawAreaCaptions && !isMoving) {
			drawAreaCaptions(canvas);
		}
		
		if (!isMoving && drawStreetCaptions) {
			drawLineCaptions(canvas);
		}

		setNeedsRepaint(false);

		canvas.restore();

		MDVLogger.v("GISVectorLayer", "durDrawLayer=" + (System.currentTimeMillis() - begin) + "ms ---------------------");
	}	
	
	/**
	 * Walks the visible streets on the active level and decides which labels qualify for a
	 * caption. With preferred connections set, only their labels qualify; otherwise each non-empty
	 * label qualifies once. A qualifying street also needs more than MIN_STREET_LENGTH_FOR_CAPTION
	 * pixels and more than the label width plus 20 pixels; for example a 150-pixel path passes a
	 * 120-pixel label but not a 140-pixel one.
	 */
	public void drawLineCaptions(Canvas canvas)
	{
		long begin = 0;
		long durDrawCaption = 0;
		
		begin = System.currentTimeMillis();
		int count = 0;

		ArrayList<String> displayedStreets = new ArrayList<String>();
		synchronized (streetViews) {
			for (LineObject sv : streetViews) {
				if (isDrawingLocked) {
					return;
				}
				if (sv.isVisible && (levelFilter == Integer.MAX_VALUE || levelFilter == sv.street.getLevel())) {
					boolean isReadyForDrawing;
					if (preferredStreetConnections != null) {
						isReadyForDrawing = preferredStreetConnections.contains(sv.label);
					} else {
						isReadyForDrawing = ((sv.label.length() != 0) && !displayedStreets.contains(sv.label));
					}
					if (isReadyForDrawing) {
						displayedStreets.add(sv.label);						
						
						if (sv.pathLength > MIN_STREET_LENGTH_FOR_CAPTION) {
							float textWidth = textPaint.measureText(sv.label);
							if (sv.pathLength > textWidth + 20) {
								
								textPaint.setTextSize(16);
								textShadowPaint.setTextSize(16);
								textShadowPaint.setColor(sv.color);

								count++;
							}
						}						
					}
				}
			}
		}

		durDrawCaption += System.currentTimeMillis() - begin;
		
		MDVLogger.v("GISVectorLayer", "durDrawLineCaption=" + durDrawCaption + "ms for " + count + " captions");
	}

	/**
	 * Two passes: every street's casing at width plus 4 in its border color first, then every
	 * street body at its own width, color and path effect, so casings always lie beneath all
	 * street bodies and junctions merge.
	 */
	public void drawLines(Canvas canvas)
	{		
		long durDrawStreet;

		long begin;
		
		durDrawStreet = 0;
		begin = 0;
		begin = System.currentTimeMillis();
		int count = 0;
		synchronized (streetViews) {
			begin = System.currentTimeMillis();
			for (LineObject sv : streetViews) {
				if (isDrawingLocked) {
					return;
				}
				if (sv.isVisible && (levelFilter == Integer.MAX_VALUE || levelFilter == sv.street.getLevel())) {
					float w = sv.width + 4;
					streetShadowPaint.setStrokeWidth(w);
					streetShadowPaint.setColor(sv.borderColor);
					drawPath(canvas, sv.transformedPath, streetShadowPaint);
				}
			}
			for (LineObject sv : streetViews) {
				if (isDrawingLocked) {
					return;
				}
				if (sv.isVisible && (levelFilter == Integer.MAX_VALUE || levelFilter == sv.street.getLevel())) {
					float w = sv.width;

					count++;
					streetPaint.setStrokeWidth(w);
					streetPaint.setColor(sv.color);
					// The effect is set per street, so a null effect clears a dash left by the
					// previous street.
					streetPaint.setPathEffect(sv.effect);
					drawPath(canvas, sv.transformedPath, streetPaint);
				}
			}		
			
			durDrawStreet += System.currentTimeMillis() - begin;				
		}

		String message = "durDrawLines=" + durDrawStreet + "ms for " + count + " lines";

		MDVLogger.v("GISVectorLayer", message);
	}

	protected void drawPath(Canvas canvas, OrientatedPath path, Paint paint)
	{
		canvas.drawPath(path, paint);
	}

	@Override
	public void drawTooltips(Canvas c)
	{
	}

	/**
	 * Appends the points to p as a polyline, keeping the first and last point and any point more
	 * than minDistance away in x or y from the last kept point, and returns the summed segment
	 * length. Example with x = 0,5,20,30, y = 0 and minDistance 10: forward keeps 0, 20, 30 for
	 * length 30; reversed keeps 30, 5, 0, also length 30. Arrays of unequal length or empty arrays
	 * add nothing and return 0.
	 */
	protected int fillPath(int[] x, int[] y, boolean reverse, int minDistance, Path p)
	{
		int oldX = 0;
		int oldY = 0;
		int pathLength = 0;

		if (x.length != y.length) {
			return 0;
		}

		int initial = 0;
		int step;

		if (reverse) {
			initial = x.length - 1;
			step = -1;
		} else {
			initial = 0;
			step = +1;
		}

		// The bounds test in the condition lets the same loop stop at either end, whichever way
		// step runs.
		for (int i = initial; i >= 0 && i < x.length; i = i + step) {
			if (i == initial || i == 0 || i == x.length-1 || (Math.abs(oldX - x[i]) > minDistance || Math.abs(oldY - y[i]) > minDistance)) {
				if (i == initial) {
					p.moveTo(x[i], y[i]);
				} else {
					p.lineTo(x[i], y[i]);

					double distX = x[i] - oldX;
					double distY = y[i] - oldY;
					// The compound assignment truncates each segment length to an int before
					// adding.
					pathLength += Math.sqrt(distX * distX + distY * distY);
				}

				oldX = x[i];
				oldY = y[i];
			}
		}

		return pathLength;
	}

	/**
	 * Projects each route point into pixels around the canvas middle: x = width / 2 + (pointX -
	 * centerX) * factorX. For example width 800, centerX 1000, pointX 1010 and factorX 2 give 400
	 * + 20 = 420. The arrays must hold at least getNumRoutePoints entries.
	 */
	protected void fillPixelCoordinates(Route route, int canvasWidth, int canvasHeight, int[] x, int[] y)
	{
		for (int i = 0; i < route.getNumRoutePoints(); i++) {
			RoutePoint rp = route.getPoint(i);

			double dx = rp.getX() - center.getCoordX();
			double dy = rp.getY() - center.getCoordY();

			double pixelDeltaX = dx * factorX;
			double pixelDeltaY = dy * factorY;

			x[i] = (int) (canvasWidth / 2 + pixelDeltaX);
			y[i] = (int) (canvasHeight / 2 + pixelDeltaY);
		}
	}

	/**
	 * Builds area views for a block unless its key already has a non-empty list. Areas with no
	 * route or fewer than 3 points are skipped, which also keeps the centroid division below from
	 * dividing by zero, and the indoor and outdoor flags filter the rest; with the current flag
	 * values only indoor areas pass.
	 */
	protected synchronized void generateAreaViews(GISBlock block, int canvasWidth, int canvasHeight)
	{
		long durCalculatePixelsCoords = 0;
		long durGeneratePath = 0;
		String key = block.getKey();		

		ArrayList<Area> areas = block.getAreas();

		if (areaViews == null || areas == null) {
			return;
		}
		
		if (areasMap.containsKey(key)) {
			ArrayList<AreaObject> oldList = areasMap.get(key);
			if (oldList.size() > 0) {
				return;
			}
		}
		
		synchronized (areaViews) {
			for (Area area : areas) {
				Route route = area.getRoute();
				if (route == null || route.getNumRoutePoints() < 3) {
					continue;
				}

				if (!isShowingIndoor && GISHelper.isIndoor(area)) {
					continue;
				}

				if (!isShowingOutdoor && !GISHelper.isIndoor(area)) {
					continue;
				}
				
				AreaObject av = new AreaObject();
				av.area = area;
				av.label = area.getName();
				av.border = new OrientatedPath();
				av.transformedBorder = new OrientatedPath();
				
				long begin = System.currentTimeMillis();

				int[] x = new int[route.getNumRoutePoints()];
				int[] y = new int[route.getNumRoutePoints()];

				fillPixelCoordinates(route, canvasWidth, canvasHeight, x, y);
				
				for (int i = 0; i < x.length; i++) {
					av.centerX += x[i];
					av.centerY += y[i];
				}
				
				// Integer division: vertices (0,0), (10,0), (10,10) give a center of (6,3).
				av.centerX /= x.length;				
				av.centerY /= y.length;

				durCalculatePixelsCoords += System.currentTimeMillis() - begin;
				begin = System.currentTimeMillis();
				
				fillPath(x, y, false, 0, av.border);				
				av.transformedBorder.set(av.border);
				updateVisibility(av);
				
				// Only areas GISHelper marks as drawable are kept; the others are built and then
				// dropped.
				if (GISHelper.shouldDraw(area)) {			
					av.color = GISHelper.getColor(area);
					av.borderColor = GISHelper.getBorderColor(area);					
					areaViews.add(av);
					
					ArrayList<AreaObject> list = null;
								
					if (areasMap.containsKey(key)) {
						list = areasMap.get(key);
					} else {
						list = new ArrayList<AreaObject>();
						areasMap.put(key, list);
					}
					if (list != null) {
						if (!list.contains(av)) {
							list.add(av);
						}
					}
					
					durGeneratePath += System.currentTimeMillis() - begin;
				}
			}
		}

		MDVLogger.v("GISVectorLayer", "durCalculateAreaPixelsCoords=" + durCalculatePixelsCoords + "ms, durGeneratePath=" + durGeneratePath + "ms");
	}
	

	/**
	 * Builds street views for a block unless its key already has a non-empty list, applying the
	 * same indoor and outdoor filter as for areas. A street with no route gets no view.
	 */
	protected synchronized void generateLineViews(GISBlock block, int canvasWidth, int canvasHeight)
	{
		long durCalculatePixelsCoords = 0;
		long durGeneratePath = 0;
		String key = block.getKey();
		
		ArrayList<Street> streets = block.getStreets();

		if (streetViews == null || streets == null) {
			return;
		}
		
		if (linesMap.containsKey(key)) {
			ArrayList<LineObject> oldList = linesMap.get(key);
			if (oldList.size() > 0) {
				return;
			}
		}
		
		synchronized (streetViews) {
			for (Street street : streets) {
				Route route = street.getRoute();

				if ((!isShowingIndoor && GISHelper.isIndoor(street)) || (!isShowingOutdoor && !GISHelper.isIndoor(street))) {
					continue;
				}

				LineObject sv = new LineObject();
				sv.street = street;
				sv.label = street.getName();
				sv.path = new OrientatedPath();
				sv.reversedPath = new OrientatedPath();
				sv.transformedPath = new OrientatedPath();
				sv.pathLength = 0;

				long begin = System.currentTimeMillis();

				if (route != null) {
					int[] x = new int[route.getNumRoutePoints()];
					int[] y = new int[route.getNumRoutePoints()];

					fillPixelCoordinates(route, canvasWidth, canvasHeight, x, y);

					durCalculatePixelsCoords += System.currentTimeMillis() - begin;
					begin = System.currentTimeMillis();

					// take care of path direction
					boolean reverse;
					if (x[0] > x[x.length - 1]) {
						reverse = true;
					} else {
						reverse = false;
					}

					// Both directions are built once here, so updateRotationOnObjects can switch
					// to whichever runs left to right after rotation without recomputing.
					sv.pathLength = fillPath(x, y, false, 10, sv.path);
					fillPath(x, y, true, 10, sv.reversedPath);
					if (reverse) {
						sv.transformedPath.set(sv.reversedPath);
					} else {
						sv.transformedPath.set(sv.path);
					}
					updateVisibility(sv);
					
					// Only streets GISHelper marks as drawable are kept, with their color, border
					// color, width and dash effect taken from the loaded style.
					if (GISHelper.shouldDraw(street)) {
						sv.color = GISHelper.getColor(street);
						sv.borderColor = GISHelper.getBorderColor(street);
						sv.width = GISHelper.getWidth(street);
						sv.effect = GISHelper.getEffect(street);
						
						streetViews.add(sv);							
														
						ArrayList<LineObject> list = null;
									
						if (linesMap.containsKey(key)) {
							list = linesMap.get(key);
						} else {
							list = new ArrayList<LineObject>();
							linesMap.put(key, list);
						}
						if (list != null) {
							if (!list.contains(sv)) {																
								list.add(sv);
							}
						}
						
						durGeneratePath += System.currentTimeMillis() - begin;
					}
				}
			}
		}
		MDVLogger.v("GISVectorLayer", "durCalculateStreetPixelsCoords=" + durCalculatePixelsCoords + "ms, durGeneratePath=" + durGeneratePath + "ms");
	}
	
	@Override
	public Odv getCenter()
	{
		return center;
	}

	/**
	 * Undoes the layer rotation on the touch point, converts it to world coordinates and scans
	 * every street of every active block for the smallest route distance. Ties keep the first
	 * street found, and null is returned when no block holds a street.
	 */
	public Street getClosestLine(int pixelX, int pixelY)
	{
		double rotatedX = getRotatedX(pixelX, pixelY, -getRotation());
		double rotatedY = getRotatedY(pixelX, pixelY, -getRotation());

		double worldX = toWorldX((int) rotatedX + getWidth()/2);
		double worldY = toWorldY((int) rotatedY + getHeight()/2);

		Street closest = null;
		double closestDiatance = Double.MAX_VALUE;

		synchronized (activeBlocks) {
			for (GISBlock block : activeBlocks.values()) {
				for (Street street : block.getStreets()) {
					double d = street.getRoute().getDistanceTo(worldX, worldY);

					if (d < closestDiatance) {
						closestDiatance = d;
						closest = street;
					}
				}
			}

			return closest;
		}
	}

	protected Context getContext()
	{
		return context;
	}

	@Override
	protected double getFactorX()
	{
		return factorX;
	}

	@Override
	protected double getFactorY()
	{
		return factorY;
	}

	@Override
	public int getHeight()
	{
		return layerHeight;
	}

	public int getLevelFilter()
	{
		return levelFilter;
	}

	/**
	 * Collects every active street with an exactly equal name, across all blocks, so a name split
	 * over several blocks yields several entries.
	 */
	protected ArrayList<Street> getStreetsByName(String streetName)
	{
		ArrayList<Street> streets = new ArrayList<Street>();

		synchronized (activeBlocks) {
			for (GISBlock block : activeBlocks.values()) {
				for (Street street : block.getStreets()) {
					if (street.getName().equals(streetName)) {
						streets.add(street);
					}
				}
			}

			return streets;
		}
	}

	public TooltipListener getTooltipListener()
	{
		return tooltipListener;
	}

	@Override
	public int getWidth()
	{
		return layerWidth;
	}

	public boolean isDataLocked()
	{
		return isDataLocked;
	}

	public boolean isDrawStreetCaptions()
	{
		return drawStreetCaptions;
	}

	public boolean isDrawStreetsEnabled()
	{
		return drawStreets;
	}

	protected boolean isMoving()
	{
		return isMoving;
	}

	/**
	 * Rejects a rectangle only when it lies wholly beyond one edge; a path partly on screen, such
	 * as left = -50 and right = 10, counts as visible.
	 */
	private boolean isPathVisible(RectF bounds, int screenWidth, int screenHight)
	{
		if (bounds.right < 0) {
			return false;
		}
		if (bounds.left > screenWidth) {
			return false;
		}
		if (bounds.bottom < 0) {
			return false;
		}
		if (bounds.top > screenHight) {
			return false;
		}

		return true;
	}

	/**
	 * Keys not in the new list are collected first and removed in a second pass, so the key set is
	 * not changed while it is being walked.
	 */
	@Override
	public void onActiveKeysUpdated(ArrayList<String> activeKeys)
	{
		synchronized (activeBlocks) {
			ArrayList<String> unusedKeys = new ArrayList<String>();

			for (String key : activeBlocks.keySet()) {
				if (!activeKeys.contains(key)) {
					unusedKeys.add(key);
				}
			}

			for (String key : unusedKeys) {
				removeBlock(key);
			}
		}
	}

	@Override
	public void onHeartbeat(long sinceLastHeartbeat)
	{
	}

	@Override
	public void onNewGISObjects(GISBlock block)
	{
		if (block != null) {
			addBlock(block);			
		}
	}

	@Override
	public void dataSetChange()
	{

	}

	@Override
	void onNewMapConfig()
	{

	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return false;
	}

	/**
	 * Rebuilds every block's views for the current size and center. removeBlock clears the block's
	 * entries in areasMap and linesMap first, which stops addBlock's generate calls from skipping
	 * the block as already built.
	 */
	protected void recreateObjectViews()
	{
		long begin = System.currentTimeMillis();

		synchronized (activeBlocks) {
			for (String key : activeBlocks.keySet()) {
				GISBlock block = activeBlocks.get(key);

				if (block != null) {
					removeBlock(key);
					addBlock(block);
				}
			}
		}

		MDVLogger.v("", "durRecreateObjectViews: " + (System.currentTimeMillis() - begin) + "ms");
	}	
	
	/**
	 * Refills the base class level list in place: it is cleared, left empty outside the visible
	 * zoom range, and otherwise filled with the distinct levels of visible areas and streets,
	 * sorted ascending.
	 */
	protected void refreshAvailableLevels()
	{
		ArrayList<Integer> levels = getAvailableLevels();
		levels.clear();

		
		if (zoomlevel < getMinVisibleZoomlevel() || zoomlevel > getMaxVisibleZoomlevel()) {
			return;
		}

		synchronized (areaViews) {
			for (AreaObject ao : areaViews) {
				if (ao.isVisible && !levels.contains(ao.area.getLevel())) {
					levels.add(ao.area.getLevel());
				}
			}
		}

		synchronized (streetViews) {
			for (LineObject lo : streetViews) {
				if (lo.isVisible && !levels.contains(lo.street.getLevel())) {
					levels.add(lo.street.getLevel());
				}
			}
		}

		Comparator<Integer> comp = new Comparator<Integer>() {
			public int compare(Integer lhs, Integer rhs)
			{
				return lhs - rhs;
			}
		};
		Collections.sort(levels, comp);
	}

	/**
	 * Drops all blocks and view objects; this is the path reset takes when data is not locked.
	 */
	public void removeAll()
	{
		activeBlocks.clear();
		synchronized (areaViews) {
			areaViews.clear();
			areasMap.clear();
		}

		synchronized (streetViews) {
			streetViews.clear();
			linesMap.clear();
		}
	}

	/**
	 * Removes a block and its area and street views; an unknown key changes nothing.
	 */
	private void removeBlock(String key)
	{
		synchronized (activeBlocks) {
			GISBlock block = activeBlocks.get(key);			
			
			if (block != null) {				
				activeBlocks.remove(key);

				ArrayList<AreaObject> areas = areasMap.get(key);
				areasMap.remove(key);
				if (areas != null) {
					synchronized (areaViews) {						
						areaViews.removeAll(areas);
					}					
				}

				ArrayList<LineObject> lines = linesMap.get(key);
				linesMap.remove(key);
				if (lines != null) {
					synchronized (streetViews) {		
						streetViews.removeAll(lines);
					}
				}				
			}
		}
	}
	
	/**
	 * Asks the manager for data around the center with a radius of half the layer diagonal in
	 * world units. For example 800 by 600 pixels at factor 0.5 gives radii 800 and 600, so radius
	 * 1000.
	 */
	public void requestGISData()
	{
		if (getCenter() != null) {
			int radiusX = (int) (getWidth() / getFactorX() / 2);
			int radiusY = (int) (getHeight() / getFactorY() / 2);
			int radius = (int) Math.sqrt(radiusX * radiusX + radiusY * radiusY);

			gisManager.setActiveArea(center, radius, radius, zoomlevel, this);
		} else {
			MDVLogger.v("GISVectorLayer", "requestGISData: no center!");
		}
	}
		
	
	@Override
	public void reset()
	{
		if (!isDataLocked) {
			removeAll();
		}
	}

	protected void setCenter(Odv center)
	{
		this.center = center;
	}
	
	public void setDataLocked(boolean isDataLocked)
	{
		this.isDataLocked = isDataLocked;
	}

	public void setDrawStreetCaptions(boolean drawStreetCaptions)
	{
		this.drawStreetCaptions = drawStreetCaptions;
	}

	public void setDrawStreets(boolean drawStreetsEnabled)
	{
		this.drawStreets = drawStreetsEnabled;
	}

	protected void setFactorX(double factorX)
	{
		this.factorX = factorX;
	}

	protected void setFactorY(double factorY)
	{
		this.factorY = factorY;
	}
	
	public void setLevelFilter(int levelFilter)
	{
		this.levelFilter = levelFilter;
	}

	/**
	 * Acts only on the change from moving to stopped at or above the minimum GIS zoom level: the
	 * pending offset is baked into the paths, the deltas are zeroed so the canvas translation in
	 * drawLayer no longer applies, and new data is requested for the new center.
	 */
	@Override
	public void setMoving(boolean isMoving)
	{
		if (this.isMoving && !isMoving && AppConfig.getInstance().Map_GIS_MinZoomlevel <= zoomlevel) {
			updateTranslation(deltaX, deltaY);

			deltaX = 0;
			deltaY = 0;
			rotatedDeltaX = 0;
			rotatedDeltaY = 0;

			requestGISData();
		}
		this.isMoving = isMoving;
	}

	public void setPreferredStreet(String streetName)
	{
		clearPreferredStreets();

		ArrayList<Street> streets = getStreetsByName(streetName);

		MDVLogger.d("GIS", "Preferred streets: " + streets.size() + " found for '" + streetName + "'.");

		for (int i = 0; i < streets.size(); i++) {
			Street street = streets.get(i);

			addPreferredStreet(street);

			MDVLogger.d("GIS", "Preferred streets: " + (i + 1) + "/" + streets.size());
		}
	}

	/**
	 * While a gesture is in progress the path rebuild is deferred; only the base class rotation is
	 * updated.
	 */
	@Override
	public void setRotation(float rotation)
	{
		super.setRotation(rotation);

		if (!isMoving) {
			updateRotationOnObjects();
			refreshAvailableLevels();
			setNeedsRepaint();
		}
	}

	/**
	 * Non-positive sizes are ignored. Views are rebuilt only when the size actually changes, since
	 * pixel coordinates are projected around the layer's middle.
	 */
	@Override
	public void setSize(int width, int height)
	{
		super.setSize(width, height);

		if (width <= 0 || height <= 0) {
			return;
		}	

		screenWidth = width;
		screenHeight = height;
		
		if (layerWidth != width || layerHeight != height) {
			layerWidth = width;
			layerHeight = height;

			recreateObjectViews();

		
			updateViewport(center, zoomlevel);
		}
	}

	public void setTooltipListener(TooltipListener tooltipListener)
	{
		this.tooltipListener = tooltipListener;
	}
	
	/**
	 * Fetches the style JSON from the configured URL on a new thread; on any failure it logs and
	 * falls back to GISHelper's parameterless loadConfig.
	 */
	protected void startLoadingDrawConfig()
	{
		Thread th = new Thread(new Runnable() {
			public void run()
			{
				try {
					URL url = new URL(AppConfig.getInstance().Map_GIS_MapConfigUrl);
					URLConnection urlConnection = url.openConnection();
					InputStream in = new BufferedInputStream(urlConnection.getInputStream());
					String jsonString = TextHelper.readFully(in);

					GISHelper.loadConfig(jsonString);
				} catch (Exception e) {
					e.printStackTrace();
					GISHelper.loadConfig();
				}
			}
		});
		
		th.start();
	}

	/**
	 * Rebuilds every screen-space path from its unrotated path with one matrix: move the rotation
	 * center to the origin, rotate by the negative layer rotation, then move back, add the rotated
	 * pending offset and subtract half the difference between layer and screen size.
	 */
	protected synchronized void updateRotationOnObjects()
	{
		isDrawingLocked = true;

		long begin = System.currentTimeMillis();

		Matrix matrix = new Matrix();
		matrix.preTranslate(-rotationCenterX, -rotationCenterY);
		matrix.postRotate(-getRotation());
		float dx = (layerWidth - screenWidth)/2;
		float dy = (layerHeight - screenHeight)/2;
		matrix.postTranslate(rotatedDeltaX + rotationCenterX - dx, rotatedDeltaY + rotationCenterY - dy);

		synchronized (streetViews) {
			for (LineObject lo : streetViews) {
				lo.path.transform(matrix, lo.transformedPath);

				// When rotation leaves a street running right to left, its reversed path is used
				// instead, so the drawn path starts at its left end.
				if (lo.transformedPath.isRightToLeft()) {
					lo.reversedPath.transform(matrix, lo.transformedPath);
				}

				updateVisibility(lo);
			}
		}

		synchronized (areaViews) {
			for (AreaObject ao : areaViews) {
				ao.border.transform(matrix, ao.transformedBorder);
				updateVisibility(ao);
			}
		}

		isDrawingLocked = false;

		MDVLogger.v("GISVectorLayer", "durUpdateRotations=" + (System.currentTimeMillis() - begin) + "ms");
	}

	/**
	 * Applies a pixel pan to all geometry: matrix1 shifts the unrotated paths by the raw delta,
	 * while matrix2 shifts the screen-space paths by the delta rotated by the current rotation,
	 * keeping the two copies consistent without a full rebuild.
	 */
	protected synchronized void updateTranslation(double deltaX, double deltaY)
	{
		long begin = System.currentTimeMillis();
		isDrawingLocked = true;

		Matrix matrix1 = new Matrix();
		matrix1.setTranslate((float) deltaX, (float) deltaY);

		Matrix matrix2 = new Matrix();

		double dx = getRotatedX(deltaX, deltaY, getRotation());
		double dy = getRotatedY(deltaX, deltaY, getRotation());
		matrix2.setTranslate((float) dx, (float) dy);

		synchronized (streetViews) {
			for (LineObject lo : streetViews) {
				lo.path.transform(matrix1);
				lo.reversedPath.transform(matrix1);

				lo.transformedPath.transform(matrix2);
				updateVisibility(lo);
			}
		}

		synchronized (areaViews) {
			for (AreaObject ao : areaViews) {
				ao.border.transform(matrix1);
				ao.transformedBorder.transform(matrix2);

				// Caption centers are shifted by the rotated delta, the same as the screen-space
				// outlines.
				ao.centerX += dx;
				ao.centerY += dy;
				
				updateVisibility(ao);
			}
		}

		isDrawingLocked = false;

		MDVLogger.v("GISVectorLayer", "durUpdateTranslation(" + deltaX + "," + deltaY + ")=" + (System.currentTimeMillis() - begin) + "ms");
	}

	/**
	 * Ignores invalid centers, a missing config, and zoom levels below the GIS minimum. At an
	 * unchanged zoom, a center move only grows the pending pan offset: with fx = 0.5 and a move of
	 * +100 units, deltaX drops by 50 pixels. A zoom change instead recomputes the pixel factors
	 * and requests data once the layer has a size.
	 */
	@Override
	public void updateViewport(Odv center, int zoomlevel)
	{
		boolean zoomChanged = false;
		
		if (this.center == null || center == null || !center.hasValidCoordinates() || config == null) {
			return;
		}

		if (AppConfig.getInstance().Map_GIS_MinZoomlevel > zoomlevel) {
			return;
		}

		if (this.zoomlevel != zoomlevel) {
			zoomChanged = true;
		}

		MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevel);

		if (zoom == null) {
			return;
		}		

		if (!zoomChanged) {
			// Same tiles-times-pixels over real-extent formula as factorX below; for example 4
			// tiles of 256 pixels over 2048 units gives 0.5.
			double fx = zoom.tilePixelWidth * zoom.numberOfTilesX / zoom.realWidth;
			double fy = zoom.tilePixelHeight * zoom.numberOfTilesY / zoom.realHeight;

			deltaX -= (center.getCoordX() - this.center.getCoordX()) * fx;
			deltaY -= (center.getCoordY() - this.center.getCoordY()) * fy;

			rotatedDeltaX = (float) getRotatedX(deltaX, deltaY, getRotation());
			rotatedDeltaY = (float) getRotatedY(deltaX, deltaY, getRotation());
			
			MDVLogger.v("GISVectorLayer", "Moving: (" + this.center.getCoordX() + "," + this.center.getCoordY() + ") -> (" + center.getCoordX() + "," + center.getCoordY() + ") = "
					+ deltaX + "," + deltaY);
		}

		// The coordinates are copied into the existing center object, so the caller's Odv is not
		// kept.
		this.center.setCoords(center.getCoordX(), center.getCoordY());

		if (this.zoomlevel != zoomlevel) {
			this.zoomlevel = zoomlevel;						
			
			factorX = 1.0 * zoom.numberOfTilesX * zoom.tilePixelWidth / zoom.realWidth;
			factorY = 1.0 * zoom.numberOfTilesY * zoom.tilePixelHeight / zoom.realHeight;											
			
			if (getWidth() > 0 && getHeight() > 0) {							
				requestGISData();
			}						
		}

		refreshAvailableLevels();
		setNeedsRepaint();
	}
	
	/**
	 * Recomputes the screen bounds of the transformed outline and derives visibility from them
	 * against the layer size.
	 */
	protected void updateVisibility(AreaObject ao)
	{
		ao.transformedBorder.computeBounds(ao.bounds, true);
		ao.isVisible = isPathVisible(ao.bounds, getWidth(), getHeight());
	}
	
	protected void updateVisibility(LineObject lo)
	{
		lo.transformedPath.computeBounds(lo.bounds, true);
		lo.isVisible = isPathVisible(lo.bounds, getWidth(), getHeight());
	}	
}

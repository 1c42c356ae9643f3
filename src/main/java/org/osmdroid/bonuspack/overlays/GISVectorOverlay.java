/*
 * Renders vector GIS data (areas, streets and other lines, and points) as an osmdroid overlay on a
 * MapView. Blocks arrive from the shared GISObjectManager through onNewGISObjects and addBlock,
 * which turns each block's objects into screen-pixel paths held in per-kind lists, in per-block
 * maps keyed by block key, and in one combined list sorted by sort key. draw walks the combined
 * list to paint fills and strokes, then adds captions and points, filtered by the level filter and
 * the current scale. Viewport callbacks (updateViewport, setMoving, setSize, layoutOccured)
 * request data for a radius around the center, and onActiveKeysUpdated drops blocks that are no
 * longer active. The shared lists are guarded by synchronized blocks on the lists themselves, and
 * isDrawingLocked makes drawing loops stop while updateRotationOnObjects rewrites the transformed
 * paths.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.gis.Area;
import com.ixvatro.efa.gis.GISBlock;
import com.ixvatro.efa.gis.GISDash;
import com.ixvatro.efa.gis.GISHelper;
import com.ixvatro.efa.gis.GISObject;
import com.ixvatro.efa.gis.GISObjectManager;
import com.ixvatro.efa.gis.GISPoint;
import com.ixvatro.efa.gis.OrientatedPath;
import com.ixvatro.efa.gis.Street;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Implements GISObjectUpdateListener so the manager can call back onNewGISObjects,
 * onActiveKeysUpdated and dataSetChange. Several fields used below (zoomlevel, center, config,
 * levelFilter) are not declared in this class and come from the Overlay it extends.
 */
public class GISVectorOverlay extends Overlay implements GISObjectManager.GISObjectUpdateListener {

    /**
     * Compared with LineObject.pathLength, which fillPath sums in screen pixels, so a street's
     * path must be longer than 100 px before drawLineCaptions considers it for a caption.
     */
    private static final double MIN_STREET_LENGTH_FOR_CAPTION = 100;

    // ===========================================================
    // Fields
    // ===========================================================
    private final Context context;
    /**
     * Used by spToPx so that text sizes follow the device's scaled density.
     */
    private DisplayMetrics displayMetrics;
    private final MapView mapView;
    private final float screenDensity;
    /**
     * Set from the zoom-level configuration in requestGISData. drawGISViewObjects hides any view
     * whose minScale to maxScale range does not contain it, and compares it with borderMaxScale
     * and textMaxScale to decide whether borders and captions are drawn.
     */
    private double scale;

    // Drawing
    private Bitmap liftIcon;
    private Paint bitmapPaint;
    private final Paint debugPaint;
    private final Paint textPaint;
    private final Paint textShadowPaint;
    private final Paint streetPaint;
    private Paint streetDashPaint;
    private final Paint streetShadowPaint;
    private Paint streetBorderPaint;
    private final Paint areaPaint;
    private Paint areaBorderPaint;
    private final Paint pointPaint;
    private final Paint pointBorderPaint;
    private int gisPointRadius;
    /**
     * Projection cached at the start of draw and in updateViewport; the caption, point and
     * special-case routines read this field rather than asking the MapView, so they see the
     * projection of the frame being drawn.
     */
    private Projection pj;

    // Drawn elements
    private final boolean drawAreaCaptions;
    private final boolean drawAreas;
    private final boolean drawPoints;
    private boolean drawStreetCaptions;
    private boolean drawStreets;
    /**
     * Set to true for the whole of updateRotationOnObjects. While it is set, draw returns at once
     * and every drawing loop breaks or returns at its next element, so no path is painted halfway
     * through being rewritten.
     */
    private boolean isDrawingLocked;
    private boolean hasIndoorLevels;

    // GIS Data
    private final GISObjectManager gisManager;
    private final boolean isShowingIndoor;
    private final boolean isShowingOutdoor;
    /**
     * Holds every area and line view in sort-key order; addBlock re-sorts it after each insert
     * because the generate methods append. Its order is the painting order, so later entries are
     * drawn over earlier ones. Code changing or iterating it synchronizes on the list itself.
     */
    private ArrayList<GISViewObject> gisViewObjectsArray = new ArrayList<GISViewObject>();
    /**
     * Block key to the point views built from that block. generatePointViews skips a block whose
     * entry is a non-empty list, and removeBlock uses the entry to know which views to drop.
     */
    private final HashMap<String, ArrayList<PointObject>> pointsMap = new HashMap<String, ArrayList<PointObject>>();
    /**
     * Block key to the area views built from that block; a non-empty entry makes generateAreaViews
     * skip the block, and removeBlock removes exactly these views from areaViews and the combined
     * list.
     */
    private final HashMap<String, ArrayList<AreaObject>> areasMap = new HashMap<String, ArrayList<AreaObject>>();
    /**
     * Block key to the line views built from that block, used in the same way as areasMap by
     * generateLineViews and removeBlock.
     */
    private final HashMap<String, ArrayList<LineObject>> linesMap = new HashMap<String, ArrayList<LineObject>>();
    /**
     * Block key to the block last accepted by addBlock. Although it is a concurrent map, addBlock,
     * removeBlock, onActiveKeysUpdated and recreateObjectViews also synchronize on it, because
     * each of them performs a check followed by a change that must not interleave with another.
     */
    private final ConcurrentHashMap<String, GISBlock> activeBlocks = new ConcurrentHashMap<String, GISBlock>();

    /**
     * Per-kind lists that the caption routines, drawAreas, drawLines, rotation updates and level
     * refresh iterate. Each is also used as its own lock.
     */
    private final ArrayList<AreaObject> areaViews = new ArrayList<AreaObject>();
    private final ArrayList<LineObject> streetViews;
    /**
     * Point views are kept only here and in pointsMap, never in the combined list, so
     * drawGISViewObjects does not paint them; drawPoints does.
     */
    private final ArrayList<PointObject> pointViews = new ArrayList<PointObject>();

    // Interaction
    private boolean isDataLocked;
    private final TooltipListener tooltipListener;
    private Street selectedStreet;

    private final ArrayList<Street> preferredStreets;
    /**
     * When non-null, drawLineCaptions captions only streets whose label is in this list, and the
     * usual empty-label, duplicate and scale checks are skipped.
     */
    private ArrayList<String> preferredStreetConnections;
    /**
     * Data is requested only while zoomlevel minus GIS_Zoomlevel_Offset is at least this value;
     * every requestGISData call site checks it.
     */
    private int minGISZoomLevel;

    /**
     * Pixel offset of the map since panning started, built up in updateViewport while the zoom
     * level stays the same. setMoving resets it to zero when panning ends.
     */
    private float deltaX, deltaY;
    /**
     * deltaX and deltaY rotated by the map orientation with getRotatedX and getRotatedY;
     * updateRotationOnObjects adds them to its translation.
     */
    private float rotatedDeltaX;
    private float rotatedDeltaY;
    private boolean isMoving;

    // Grid
    private int layerWidth, layerHeight;
    private int screenWidth;
    private int screenHeight;

    // temporary attributes
    private final Point mTempPoint1 = new Point();
    private final Point mTempPoint2 = new Point();

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that built the
     * overlay; refreshAvailableLevels and updateViewport use it to run updateAllOverlays when they
     * are called from another thread.
     */
    Handler handler = new Handler();
    Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Pixels per real-world unit for the current zoom, numberOfTilesX times tilePixelWidth divided
     * by realWidth, recalculated in updateViewport only when the zoom level changes.
     */
    private double factorX;
    private double factorY;

    /**
     * The rotation center is the pivot for the matrix in updateRotationOnObjects; both coordinates
     * start at 0.
     */
    protected final Point mReferencePoint = new Point();
    protected int rotationCenterX = 0, rotationCenterY = 0;

    private boolean needsRepaint;

    private boolean blink;
    private long lastBlinkUpdateTime;

    /**
     * Key is a prefix, an underscore and the object ID. generateAreaViews and generateLineViews
     * consult it to skip an object whose ID already has a view with more route points (for lines,
     * at least as many). removeBlock clears the whole map rather than only the removed block's
     * entries.
     */
    HashMap <String, AreaObject> genereatedUniqueAreasMap = new HashMap<String, AreaObject>();
    HashMap <String, LineObject> genereatedUniqueLinesMap = new HashMap<String, LineObject>();

    /**
     * Keyed by GISPoint.getStopBitmapName(). drawPoints draws the matching bitmap centered on the
     * point, and when no key matches it draws a circle.
     */
    HashMap <String, Bitmap> stopIcons = new HashMap<String, Bitmap>();

    /**
     * Lines whose draw class is in this list are painted in two passes in drawGISViewObjects: the
     * borders of a whole consecutive run of such lines first, then all of their fills.
     */
    String[] streetDrawClasses = new String[]{"1", "2", "3", "4", "5", "6", "9", "11", "13", "14"};

    // ===========================================================
    // Constructors
    // ===========================================================
    public GISVectorOverlay(Context context, MapView parentView, MapConfiguration config) {
        super(context);

        // These display switches are fixed here; the final ones can change only in this
        // constructor.
        this.drawAreaCaptions = true;
        this.drawAreas = true;
        this.drawPoints = true;
        this.drawStreetCaptions = true;
        this.drawStreets = true;
        // The manager is a process-wide singleton, so onDetach aborting its requests affects every
        // user of it.
        this.gisManager = GISObjectManager.getInstance();
        this.isDataLocked = false;
        this.isShowingIndoor = true;
        this.isShowingOutdoor = false;
        this.streetViews = new ArrayList<LineObject>();
        this.tooltipListener = null;
        this.preferredStreets = null;
        this.hasIndoorLevels = false;
        this.lastBlinkUpdateTime = -1;
        // Given in dp here and converted to pixels at the end of the constructor; for example 3 dp
        // at density 2 becomes 6 px.
        this.gisPointRadius = 3; // in dp

        this.context = context;
        this.config = config;
        this.mapView = parentView;
        this.displayMetrics = context.getResources().getDisplayMetrics();
        this.screenDensity = displayMetrics.density;

        // Runs before the paints are set up; it only stores the flag.
        setHasIndoorLevels(true);
        // Starts a background thread and returns at once, so the constructor does not wait for the
        // draw configuration to load.
        startLoadingDrawConfig();

        // Icon that drawSpecialAreaCase draws at the center of draw-class 82 areas.
        this.liftIcon = ImageHelper.getBitmap(context, "elevator_round");
        // Filtering and dithering keep the scaled, rotated bitmaps (lift and stop icons) smooth.
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);

        this.generateStopIcons();

        // Used only to measure the width of the zoom-level text in draw.
        debugPaint = new Paint();
        debugPaint.setStyle(Paint.Style.STROKE);
        debugPaint.setTextSize(18);
        debugPaint.setAntiAlias(true);
        debugPaint.setColor(Color.RED);

        textPaint = new Paint();
        textPaint.setTextSize(14);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);

        // Drawn as a stroke of width 4 before textPaint draws the same text, giving the text a
        // white halo so it stays readable over colored fills.
        textShadowPaint = new Paint();
        textShadowPaint.setStrokeWidth(4);
        textShadowPaint.setColor(Color.WHITE);
        textShadowPaint.setTextAlign(Paint.Align.CENTER);
        textShadowPaint.setTextSize(14);
        textShadowPaint.setStyle(Paint.Style.STROKE);

        streetPaint = new Paint();
        streetPaint.setStyle(Style.STROKE);
        streetPaint.setStrokeCap(Cap.ROUND);
        streetPaint.setColor(Color.RED);
        streetPaint.setAntiAlias(true);

        streetDashPaint = new Paint();
        streetDashPaint.setStyle(Style.STROKE);
        streetDashPaint.setColor(Color.RED);
        streetDashPaint.setAntiAlias(true);

        // Paints street borders: it is set wider than streetPaint and drawn first, so an edge of
        // its color shows on both sides of the fill.
        streetShadowPaint = new Paint();
        streetShadowPaint.setStyle(Style.STROKE);
        streetShadowPaint.setStrokeCap(Cap.ROUND);
        streetShadowPaint.setColor(Color.DKGRAY);
        streetShadowPaint.setAntiAlias(true);

        streetBorderPaint = new Paint();
        streetBorderPaint.setStyle(Style.STROKE);
        streetBorderPaint.setStrokeCap(Cap.ROUND);
        streetBorderPaint.setColor(Color.DKGRAY);
        streetBorderPaint.setAntiAlias(true);

        areaPaint = new Paint();
        areaPaint.setStyle(Style.FILL);
        areaPaint.setColor(Color.DKGRAY);
        areaPaint.setAntiAlias(true);

        // Stroke used for area outlines in drawGISViewObjects, set to width 2 and the area's
        // border color there.
        areaBorderPaint = new Paint();
        areaBorderPaint.setStyle(Style.STROKE);
        areaBorderPaint.setStrokeCap(Cap.ROUND);
        areaBorderPaint.setColor(Color.DKGRAY);
        areaBorderPaint.setAntiAlias(true);

        pointPaint = new Paint();
        pointPaint.setStyle(Style.FILL);
        pointPaint.setColor(Color.RED);
        pointPaint.setAntiAlias(true);

        // Uses FILL, not STROKE: drawPoints draws it as a larger circle under the point circle so
        // that only a ring of it remains visible.
        pointBorderPaint = new Paint();
        pointBorderPaint.setStyle(Style.FILL);
        pointBorderPaint.setColor(Color.RED);
        pointBorderPaint.setAntiAlias(true);

        // Replaces the dp value with pixels; everything after the constructor treats
        // gisPointRadius as pixels.
        this.gisPointRadius = UIHelper.convertDpToPixelAsInt(gisPointRadius, context);
    }

    /**
     * Scales a base size of 14 sp by sp/10 and converts it to pixels. For sp = 15 the ratio is
     * 1.5, giving 21 sp, which at a scaled density of 2 is 42 px.
     */
    private int getFontSizeBasedOnScreenDensity(int sp) {
        float ratio = ((float) sp / 10);
        int fontSize = 14;
        return this.spToPx(fontSize * ratio);
    }

    /**
     * Maps five stop-bitmap names to icons; a point whose name has no entry is drawn as a circle
     * in drawPoints.
     */
    private void generateStopIcons() {
        stopIcons.put("S", ImageHelper.getBitmap(context, "gis_s"));
        stopIcons.put("U", ImageHelper.getBitmap(context, "gis_u"));
        stopIcons.put("US", ImageHelper.getBitmap(context, "gis_us"));
        stopIcons.put("ST", ImageHelper.getBitmap(context, "gis_st"));
        stopIcons.put("UST", ImageHelper.getBitmap(context, "gis_ust"));
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    public int spToPx(float dp) {
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, dp, displayMetrics);
        return px;
    }

    private Odv getCenter() {
        return this.center;
    }

    protected double getFactorX() {
        return factorX;
    }

    protected double getFactorY() {
        return factorY;
    }

    private int getHeight() {
        return this.mapView.getHeight();
    }

    public int getLevelFilter() {
        return levelFilter;
    }

    /**
     * Rotates the vector by the negative of the angle, given in degrees. For (10, 0) and 90
     * degrees, alpha is -π/2, so x = 10·cos(-π/2) − 0 = 0; getRotatedY returns 10·sin(-π/2) = −10
     * for the same input.
     */
    public double getRotatedX(double unrotatedX, double unrotatedY, float rotationAngle) {
        float alpha = (float) (-rotationAngle * Math.PI / 180.0);
        double x = unrotatedX * Math.cos(alpha) - unrotatedY * Math.sin(alpha);
        return x;
    }

    public double getRotatedY(double unrotatedX, double unrotatedY, float rotationAngle) {
        float alpha = (float) (-rotationAngle * Math.PI / 180.0);
        double y = unrotatedX * Math.sin(alpha) + unrotatedY * Math.cos(alpha);
        return y;
    }

    /**
     * The MapView's width is the visible area that isPathVisible tests bounds against.
     */
    private int getWidth() {
        return this.mapView.getWidth();
    }

    /**
     * Removal uses equals, which the view classes do not override, so only the exact view
     * instances that were added are removed.
     */
    private void removeAreaObjects(final ArrayList<AreaObject> objectsToRemove) {
        synchronized (this.gisViewObjectsArray) {
            this.gisViewObjectsArray.removeAll(objectsToRemove);
        }
    }

    private void removeLineObjects(final ArrayList<LineObject> objectsToRemove) {
        synchronized (this.gisViewObjectsArray) {
            this.gisViewObjectsArray.removeAll(objectsToRemove);
        }
    }

    // ===========================================================
    // Methods from SuperClass/Interfaces
    // ===========================================================

    protected void addBlock(final GISBlock block) {
        synchronized (this.activeBlocks) {
            GISBlock oldBlock = this.activeBlocks.get(block.getKey());
            boolean shouldUpdateBlock = false;
            if (oldBlock != null) {
                shouldUpdateBlock = compareBlocks(oldBlock, block);
            }
            if (oldBlock == null || shouldUpdateBlock) {
                if (shouldUpdateBlock) {
                    // Must run before the generate calls: they return early for a key whose
                    // per-block map still has a non-empty list, so without this removal the larger
                    // block would produce no views.
                    this.removeBlock(block.getKey());
                }
                // Views are generated before the block is put into activeBlocks, so the block
                // becomes active only once its views exist.
                GISBlock newBlock = new GISBlock(block);
                this.generateAreaViews(newBlock, getWidth(), getHeight());
                this.generateLineViews(newBlock, getWidth(), getHeight());
                this.generatePointViews(newBlock, getWidth(), getHeight());
                this.activeBlocks.put(newBlock.getKey(), newBlock);
                // Runs after the new views exist, so the available-levels list includes levels
                // from this block.
                this.refreshAvailableLevels();

                synchronized (this.gisViewObjectsArray) {
                    // The generate methods append, so sorting restores sort-key order;
                    // drawGISViewObjects paints in this order, which decides which objects end up
                    // on top.
                    Collections.sort(gisViewObjectsArray, new Comparator<GISViewObject>() {
                        @Override
                        public int compare(GISViewObject lhs, GISViewObject rhs) {
                            return lhs.getSortKey().compareTo(rhs.getSortKey());
                        }
                    });
                }
                this.setNeedsRepaint();
                if (this.mapView != null) {
                    // postInvalidate can be called from any thread; addBlock is reached from
                    // manager callbacks as well as from the UI thread.
                    this.mapView.postInvalidate();
                }
            }
        }
    }

    /**
     * Compares total object counts. For example, 3 points, 2 areas and 5 streets (10) against a
     * block with 11 objects returns true; equal counts return false.
     */
    private boolean compareBlocks(GISBlock oldGisBlock, GISBlock newGisBlock) {
        int oldBlockSize = oldGisBlock.getPoints().size() + oldGisBlock.getAreas().size() + oldGisBlock.getStreets().size();
        int newGisBlockSize = newGisBlock.getPoints().size() + newGisBlock.getAreas().size() + newGisBlock.getStreets().size();
        return newGisBlockSize > oldBlockSize;
    }

    /**
     * Builds a line from (x0, y0) to (x1, y1) with optional arrowheads 5 px long. For (0,0) to
     * (10,0) the unit direction is (1,0) and the normal (0,−1), so the end arrow runs (10,−5),
     * (15,0), (10,5) and back to (10,0). Callers need distinct endpoints, because a zero length
     * makes the division produce NaN coordinates.
     */
    public Path createArrowPath(boolean arrowStart, boolean arrowEnd, float x0, float y0, float x1, float y1) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        final float length = (float) Math.sqrt(dx * dx + dy * dy);
        dx /= length;
        dy /= length;

        final float nx = dy;
        final float ny = -dx;

        Path arrow = new Path();

        arrow.moveTo(x0, y0);

        // The start arrowhead points backwards, from (x0, y0) towards −d, mirroring the end
        // arrowhead.
        if (arrowStart) {
            arrow.lineTo(x0 + 5 * nx, y0 + 5 * ny);
            arrow.lineTo(x0 - 5 * dx, y0 - 5 * dy);
            arrow.lineTo(x0 - 5 * nx, y0 - 5 * ny);
            arrow.lineTo(x0, y0);
        }

        arrow.lineTo(x1, y1);

        if (arrowEnd) {
            arrow.lineTo(x1 + 5 * nx, y1 + 5 * ny);
            arrow.lineTo(x1 + 5 * dx, y1 + 5 * dy);
            arrow.lineTo(x1 - 5 * nx, y1 - 5 * ny);
            arrow.lineTo(x1, y1);
        }

        return arrow;
    }

    /**
     * osmdroid calls this once with shadow set and once without; only the non-shadow call paints.
     * Nothing is drawn outside the overlay's configured zoom range, and nothing while
     * updateRotationOnObjects holds the drawing lock.
     */
    @Override
    protected void draw(Canvas canvas, MapView osmv, boolean shadow) {

        if (shadow || this.isDrawingLocked == true)
            return;

        long begin = System.currentTimeMillis();

        if (zoomlevel >= this.getMinZoomLevelToAppear() && zoomlevel <= this.getMaxZoomLevelToAppear()) {
            canvas.save();
            this.pj = mapView.getProjection();

            //Background
            if (levelFilter != 0 && levelFilter != Integer.MAX_VALUE && levelFilter != Overlay.NO_STRUCTURAL_LEVEL) {
                canvas.drawColor(Color.GRAY);
            }

            // Object Views
            drawGISViewObjects(canvas);

            // Captions of area views
            if (!isMoving)
                drawAreaCaptions(canvas);

            // Captions of street views
            if (!isMoving && drawStreetCaptions) {
                drawLineCaptions(canvas);
            }

            // Points views
            if (!isMoving && zoomlevel > 17) {
                drawPoints(canvas);
            }

            // Debug output of the current zoom level
            streetPaint.setStrokeWidth(20);
            String s = "Zoomlevel " + zoomlevel;
            int length = (int) debugPaint.measureText(s, 0, s.length());
            canvas.drawText(s, this.screenWidth - length - 20, 50, textPaint);

            // Clears the repaint flag that addBlock and updateViewport set.
            this.setNeedsRepaint(false);
            canvas.restore();

            long durDrawLayer = System.currentTimeMillis() - begin;
            MDVLogger.v("GISVectorLayer", "durDrawLayer=" + durDrawLayer + "ms ---------------------");
        }
    }

    /**
     * Paints the sorted combined list. A run of consecutive lines whose draw class is in
     * streetDrawClasses is painted twice: on the first pass only borders, then the index jumps
     * back to the start of the run and a second pass paints only fills. For [area A, S1, S2, area
     * B], the order is A, S1 border, S2 border, S1 fill, S2 fill, B. This puts every border of the
     * run under every fill of the run.
     */
    public void drawGISViewObjects(Canvas canvas) {
        int count = 0;
        // Copied into a list so that contains can be used on the class names.
        ArrayList<String> streetDrawClasses = new ArrayList<String>(Arrays.asList(this.streetDrawClasses));
        synchronized (gisViewObjectsArray) {
            // Index where the current street run started, or −1 when no run is open;
            // streetDrawingMode is true during the fill pass over a run.
            int streetSameZIndex = -1;
            boolean streetDrawingMode = false;
            ArrayList<LineObject> roadsTodraw = new ArrayList<LineObject>();
            int len = gisViewObjectsArray.size();
            // Loops to len inclusive so that a run that reaches the end of the list can still jump
            // back for its fill pass; with no open run, the extra iteration just ends the loop.
            for (int i = 0; i <= len; i++) {
                if (i == len) {
                    if (streetSameZIndex == -1) {
                        break;
                    }
                    // Setting i to start − 1 makes the loop's i++ land on the first view of the
                    // run.
                    i = streetSameZIndex - 1;
                    streetSameZIndex = -1;
                    streetDrawingMode = true;
                    continue;
                }
                GISViewObject view = gisViewObjectsArray.get(i);


                if (isDrawingLocked) {
                    break;
                }

                // Opens a run at the first street-class view found outside the fill pass.
                if (streetDrawClasses.contains(view.getDrawClass()) && streetSameZIndex == -1 && streetDrawingMode == false) {
                    streetSameZIndex = i;
                } else if (streetDrawClasses.contains(view.getDrawClass()) == false && streetSameZIndex != -1) {
                    i = streetSameZIndex - 1;
                    streetSameZIndex = -1;
                    streetDrawingMode = true;
                    continue;
                } else if (!streetDrawClasses.contains(view.getDrawClass()) && streetDrawingMode == true) {
                    streetDrawingMode = false;
                }
                // -----------------------------------------
                view.transformedPath.onDrawCycle(this.mapView.getProjection());
                view.isVisible = isGISObjectVisible(view);
                // check visibility, level and scale
                if (!view.isVisible || scale > view.maxScale || scale < view.minScale) {
                    continue;
                }
                if (view instanceof AreaObject) {
                    // With NO_STRUCTURAL_LEVEL only level-0 areas are shown; otherwise only areas
                    // on exactly the filtered level.
                    if ((levelFilter == Overlay.NO_STRUCTURAL_LEVEL && view.getLevel() == 0) || (levelFilter != Overlay.NO_STRUCTURAL_LEVEL && (levelFilter == view.getLevel()))) {
                        final AreaObject object = (AreaObject) view;
                        count++;
                        final AreaObject ao = (AreaObject) view;
                        areaPaint.setColor(ao.color);

                        // A true return from drawSpecialAreaCase replaces the normal fill; for
                        // example, a lift shaft shows its icon instead of a polygon.
                        if (!drawSpecialAreaCase(canvas, ao, true)) {
                            // EVEN_ODD leaves the hole rings that fillAreaPath appended unfilled.
                            ao.transformedPath.setFillType(Path.FillType.EVEN_ODD);
                            drawPath(canvas, ao.transformedPath, areaPaint);
                        }

                        // Border of area
                        if (scale <= view.borderMaxScale) {
                            areaBorderPaint.setStrokeWidth(2);
                            areaBorderPaint.setColor(ao.borderColor);

                            if (!drawSpecialAreaCase(canvas, ao, false)) {
                                drawPath(canvas, ao.transformedPath, areaBorderPaint);
                            }
                        }
                    }
                } else if (view instanceof LineObject) {
                    final LineObject lo = (LineObject) view;
                    // A line is shown when either its start level or its end level matches, so a
                    // connection between two levels appears on both of them.
                    if ((levelFilter == Overlay.NO_STRUCTURAL_LEVEL && (lo.street.getLevel() == 0 || lo.street.getEndLevel() == 0)) || (levelFilter != Overlay.NO_STRUCTURAL_LEVEL && (levelFilter == lo.street.getLevel() || levelFilter == lo.street.getEndLevel()))) {
                        // Curvature Border
                        if (scale <= view.borderMaxScale) {
                            // Border width covers the line plus a border on each side. With width
                            // 4 m, borderWidth 1 m and 2 px per meter, the shadow is 12 px under
                            // an 8 px fill, leaving a 2 px edge on each side.
                            int borderW = (int) (pj.metersToPixels(lo.width + 2 * lo.borderWidth));
                            streetShadowPaint.setStrokeWidth(borderW);
                            streetShadowPaint.setColor(lo.borderColor);
                            streetShadowPaint.setShader(null);

                            // Inside an open run only borders are drawn; during the fill pass the
                            // border branch does nothing, because the border was already painted
                            // on the first pass.
                            if (streetSameZIndex != -1) {
                                this.drawStreets(canvas, lo, true, streetDrawingMode);
                            } else if (streetDrawingMode == true) {

                            } else if (!drawSpecialLineCase(canvas, lo, true, roadsTodraw)) {
                                // Butt caps keep the border from sticking out past the line's
                                // ends.
                                streetShadowPaint.setStrokeCap(Cap.BUTT);
                                drawPath(canvas, lo.transformedPath, streetShadowPaint);
                            }
                        }

                        // Curvature
                        int w = (int) (pj.metersToPixels(lo.width));
                        count++;
                        streetPaint.setStrokeWidth(w);
                        streetPaint.setColor(lo.color);
                        streetPaint.setShader(null);

                        // streetPaint is shared by all lines, so its path effect is cleared here
                        // unless the line's class keeps a dash in the special-case code (45 or 46
                        // with dashOnSolid above 0, or 10 with a dash).
                        if (("46".equals(lo.getDrawClass()) || "45".equals(lo.getDrawClass())) && lo.dash != null && lo.dashOnSolid > 0) {
                            // do nothing
                        } else if ("10".equals(lo.getDrawClass()) && lo.dash != null) {
                            // do nothing
                        } else streetPaint.setPathEffect(null);

                        // Fills are painted outside an open run: by drawStreets during the fill
                        // pass, or normally for views outside the street classes.
                        if (streetSameZIndex == -1) {
                            if (streetDrawingMode) {
                                this.drawStreets(canvas, lo, false, streetDrawingMode);
                            } else if (!streetDrawClasses.contains(view.getDrawClass())) {
                                if (!drawSpecialLineCase(canvas, lo, false, roadsTodraw)) {
                                    streetPaint.setStrokeCap(Cap.ROUND);
                                    drawPath(canvas, lo.transformedPath, streetPaint);
                                    if (lo.dash != null) {
                                        if (lo.dashOnSolid > 0) {
                                            // The dash overlay is drawn on top of the solid line,
                                            // scaled by dashOnSolid when that is positive; for
                                            // example, an 8 px line with dashOnSolid 0.5 gets 4 px
                                            // dashes centered on it.
                                            streetDashPaint.setStrokeWidth(w * lo.dashOnSolid);
                                        } else {
                                            streetDashPaint.setStrokeWidth(w);
                                        }
                                        streetDashPaint.setColor(lo.signatureColor);

                                        // Dash on and off lengths are given in meters and
                                        // converted to pixels, so the dash pattern scales with the
                                        // zoom.
                                        streetDashPaint.setPathEffect(new DashPathEffect(new float[]{pj.metersToPixels(lo.dash.getDashOn()), pj.metersToPixels(lo.dash.getDashOff())}, 0));
                                        drawPath(canvas, lo.transformedPath, streetDashPaint);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    protected void setNeedsRepaint(boolean b) {
        this.needsRepaint = b;
    }

    /**
     * Draws each eligible area label once, centered on the area's center and wrapped to 100 px
     * lines. Labels are deduplicated by text, so two areas with the same name show a single
     * caption. Integer.MAX_VALUE as the level filter shows captions from every level.
     */
    public void drawAreaCaptions(Canvas canvas) {
        long durDrawCaption = 0;
        long begin;
        // Line height in pixels, from ascent (negative) to descent; wrapped lines are stacked this
        // far apart.
        int numberOfPixels = (int) (-textPaint.ascent() + textPaint.descent());
        int count = 0;
        begin = System.currentTimeMillis();
        ArrayList<String> displayedAreas = new ArrayList<String>();
        Projection proj = this.mapView.getProjection();
        synchronized (this.areaViews) {
            for (AreaObject av : this.areaViews) {
                double centerCoordX = av.area.getCenterCoordX();
                double centerCoordY = av.area.getCenterCoordY();
                if (centerCoordX == -1 && centerCoordY == -1) {
                    return;
                }
                if (isDrawingLocked) {
                    return;
                }
                // Captions are hidden at scales above textMaxScale, and areas with an empty label
                // get none.
                if (isGISObjectVisible(av) && (levelFilter == Integer.MAX_VALUE || levelFilter == av.area.getLevel()) && av.label.length() != 0 && !displayedAreas.contains(av.label) && !(scale > av.textMaxScale)) {
                    displayedAreas.add(av.label);
                    count++;
                    // textPaint is shared, so size and color are set for each area before drawing.
                    textPaint.setTextSize(spToPx(av.textSize));
                    textPaint.setColor(av.textColor);
                    textShadowPaint.setTextSize(spToPx(av.textSize));
                    try {
                        // Area center coordinates are stored as degrees times 1E6 and are divided
                        // back into degrees for the GeoPoint.
                        final Point screenPoint = proj.toPixels(new GeoPoint(centerCoordY / 1E6, centerCoordX / 1E6), this.mTempPoint2);
                        ArrayList<String> lines = TextHelper.wrapText(av.label, textPaint, 100);
                        for (int i = 0; i < lines.size(); i++) {
                            canvas.save();
                            // Rotating the canvas by the negative map orientation about the anchor
                            // keeps the text upright on a rotated map; save and restore undo it
                            // for each line.
                            canvas.rotate(-this.mapView.getMapOrientation(), screenPoint.x, screenPoint.y);
                            // The halo stroke is drawn before the fill text so the fill stays on
                            // top.
                            canvas.drawText(lines.get(i), screenPoint.x, screenPoint.y + i * numberOfPixels, textShadowPaint);
                            canvas.drawText(lines.get(i), screenPoint.x, screenPoint.y + i * numberOfPixels, textPaint);
                            canvas.restore();
                        }
                    } catch (Exception e) {
                        MDVLogger.w("GIS", "Center coordinate invalid: " + centerCoordX + "," + centerCoordY);
                    }
                }
            }
        }
        durDrawCaption = System.currentTimeMillis() - begin;
        final String s = "durDrawAreaCaptions=" + durDrawCaption + "ms for " + count + " captions";
        MDVLogger.v("GISVectorLayer", s);
    }

    /**
     * Paints all area fills first and then all borders in a second loop, so every outline appears
     * above every fill. Integer.MAX_VALUE as the filter shows all levels, and the lock is checked
     * before each area.
     */
    public void drawAreas(Canvas canvas) {
        long begin;
        long durDrawAreas;
        begin = System.currentTimeMillis();
        durDrawAreas = 0;
        int count = 0;
        this.mapView.getProjection();
        synchronized (this.areaViews) {
            begin = System.currentTimeMillis();
            for (AreaObject av : this.areaViews) {
                /*
                 * Area shape (Fill)
                 */
                if (isDrawingLocked) {
                    return;
                }
                av.transformedPath.onDrawCycle(this.mapView.getProjection());
                if (isGISObjectVisible(av) && (levelFilter == Integer.MAX_VALUE || levelFilter == av.area.getLevel())) {
                    count++;
                    try {
                        areaPaint.setColor(av.color);
                        if (!drawSpecialAreaCase(canvas, av, true)) {
                            av.transformedPath.setFillType(Path.FillType.EVEN_ODD);
                            this.drawPath(canvas, av.transformedPath, this.areaPaint);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            for (AreaObject av : this.areaViews) {
                /*
                 * Area border (stroke)
                 */
                if (isDrawingLocked) {
                    return;
                }
                av.transformedPath.onDrawCycle(this.mapView.getProjection());
                if (isGISObjectVisible(av) && (levelFilter == Integer.MAX_VALUE || levelFilter == av.area.getLevel())) {
                    // Borders here use streetShadowPaint at a width of 2 px with the area's border
                    // color.
                    streetShadowPaint.setStrokeWidth(2);
                    streetShadowPaint.setColor(av.borderColor);
                    if (!drawSpecialAreaCase(canvas, av, false)) {
                        drawPath(canvas, av.transformedPath, streetShadowPaint);
                    }
                }
            }
            durDrawAreas += System.currentTimeMillis() - begin;
        }
        final String s = "durDrawArea=" + durDrawAreas + "ms for " + count + " areas";
        MDVLogger.v("GISVectorLayer", s);
    }

    /**
     * Draws each street label once along its path. The caption runs along the forward path when
     * the last point lies to the right of the first on the rotated screen, and along the reversed
     * path otherwise, so the text reads left to right. A label is shown only if the path is longer
     * than MIN_STREET_LENGTH_FOR_CAPTION and longer than the text width plus 20 px.
     */
    public void drawLineCaptions(final Canvas canvas) {
        long durDrawCaption = 0;
        final long begin = System.currentTimeMillis();
        int count = 0;
        ArrayList<String> displayedStreets = new ArrayList<String>();
        synchronized (this.streetViews) {
            for (LineObject sv : this.streetViews) {
                if (isDrawingLocked) {
                    return;
                }
                // Visibility comes from the isVisible flag last computed by updateVisibility or
                // drawGISViewObjects, not from a fresh bounds check.
                if (sv.isVisible && (levelFilter == Integer.MAX_VALUE || levelFilter == sv.street.getLevel() || levelFilter == sv.street.getEndLevel()))
                    if ((this.preferredStreetConnections != null ? this.preferredStreetConnections.contains(sv.label) : (sv.label.length() != 0 && !displayedStreets.contains(sv.label) && !(scale > sv.textMaxScale)))) {
                        displayedStreets.add(sv.label);
                        if (sv.pathLength > MIN_STREET_LENGTH_FOR_CAPTION) {
                            float textWidth = textPaint.measureText(sv.label);
                            if (sv.pathLength > textWidth + 20) {
                                textPaint.setTextSize(spToPx(sv.textSize));
                                textPaint.setColor(sv.textColor);
                                textShadowPaint.setTextSize(spToPx(sv.textSize));
                                sv.reversedPath.onDrawCycle(this.pj);
                                sv.path.onDrawCycle(this.pj);
                                RoutePoint firstPoint = sv.street.getRoute().getPoint(0);
                                RoutePoint lastPoint = sv.street.getRoute().getPoint(sv.street.getRoute().getNumRoutePoints() - 1);
                                final Point point1 = this.pj.toPixels(new GeoPoint(firstPoint.y, firstPoint.x, true), this.mTempPoint1);
                                final Point point2 = this.pj.toPixels(new GeoPoint(lastPoint.y, lastPoint.x, true), this.mTempPoint2);

                                Matrix m = new Matrix();
                                // Rotates the two projected endpoints by the map orientation so
                                // that the left-right test matches what the user sees.
                                m.setRotate(this.mapView.getMapOrientation(), this.getWidth(), this.getHeight());

                                float[] pts1 = new float[]{point1.x, point1.y};
                                m.mapPoints(pts1);
                                float[] pts2 = new float[]{point2.x, point2.y};
                                m.mapPoints(pts2);

                                if (pts2[0] > pts1[0]) {
                                    // The vertical offset of 5 px moves the text below the path
                                    // line.
                                    canvas.drawTextOnPath(sv.label, sv.path, 0, 5, textShadowPaint);
                                    canvas.drawTextOnPath(sv.label, sv.path, 0, 5, textPaint);
                                } else {
                                    canvas.drawTextOnPath(sv.label, sv.reversedPath, 0, 5, textShadowPaint);
                                    canvas.drawTextOnPath(sv.label, sv.reversedPath, 0, 5, textPaint);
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
     * Paints every street border in one loop and every fill in a second one, so no border covers
     * another street's fill. Borders are 4 px wider than the fill, giving a 2 px edge on each
     * side, and setShader adds a level gradient to streets that change level.
     */
    public void drawLines(Canvas canvas) {
        long begin;
        long durDrawStreet;
        begin = System.currentTimeMillis();
        durDrawStreet = 0;
        int count = 0;
        synchronized (this.streetViews) {
            begin = System.currentTimeMillis();
            /*
             * Street background/border
             */
            for (LineObject sv : this.streetViews) {
                if (isDrawingLocked) {
                    return;
                }
                sv.transformedPath.onDrawCycle(this.mapView.getProjection());
                if (isGISObjectVisible(sv) && (levelFilter == Integer.MAX_VALUE || levelFilter == sv.street.getLevel() || levelFilter == sv.street.getEndLevel())) {
                    int w = (int) (pj.metersToPixels(sv.width)) + 4;
                    this.streetShadowPaint.setStrokeWidth(w);
                    this.streetShadowPaint.setColor(sv.borderColor);
                    setShader(sv, this.streetShadowPaint, sv.borderColor);
                    if (!drawSpecialLineCase(canvas, sv, true, null)) {
                        drawPath(canvas, sv.transformedPath, this.streetShadowPaint);
                    }
                }
            }
            /*
             * Street curvature
             */
            for (final LineObject sv : this.streetViews) {
                if (isDrawingLocked) {
                    return;
                }
                sv.transformedPath.onDrawCycle(this.mapView.getProjection());
                if (isGISObjectVisible(sv) && (levelFilter == Integer.MAX_VALUE || levelFilter == sv.street.getLevel() || levelFilter == sv.street.getEndLevel())) {
                    final int w = (int) (pj.metersToPixels(sv.width));
                    count++;
                    this.streetPaint.setStrokeWidth(w);
                    this.streetPaint.setColor(sv.color);
                    // The dash effect is set on the shared streetPaint only for lines that have a
                    // dash.
                    if (sv.dash != null) {
                        this.streetPaint.setPathEffect(new DashPathEffect(new float[]{pj.metersToPixels(sv.dash.getDashOn()), pj.metersToPixels(sv.dash.getDashOff())}, 0));
                    }
                    setShader(sv, this.streetPaint, sv.color);
                    if (!drawSpecialLineCase(canvas, sv, false, null)) {
                        drawPath(canvas, sv.transformedPath, this.streetPaint);
                    }
                }
            }
            durDrawStreet += System.currentTimeMillis() - begin;
        }
        MDVLogger.v("GISVectorLayer", "durDrawLines=" + durDrawStreet + "ms for " + count + " lines");
    }

    /**
     * Draws only points that have a stop-bitmap name or a name and whose level equals the filter
     * exactly; unlike the area and line routines, Integer.MAX_VALUE does not act as a wildcard
     * here. A known stop icon is drawn upright and centered, and anything else is drawn as a
     * circle with a ring.
     */
    public void drawPoints(Canvas canvas) {
        this.mapView.getProjection();
        synchronized (this.pointViews) {
            for (final PointObject po : this.pointViews) {
                if (isDrawingLocked) {
                    return;
                }
                // Just draw points with content
                if ((po.point.getStopBitmapName().isEmpty() && po.point.getName().isEmpty()) || levelFilter != po.point.getLevel()) {
                    continue;
                }
                double centerCoordX = po.point.getCenterCoordX();
                double centerCoordY = po.point.getCenterCoordY();
                try {
                    Point screenPoint = pj.toPixels(new GeoPoint(centerCoordY, centerCoordX, true), this.mTempPoint2);
                    Bitmap b = stopIcons.get(po.point.getStopBitmapName());
                    if (b != null) {
                        canvas.save();
                        canvas.rotate(-this.mapView.getMapOrientation(), screenPoint.x, screenPoint.y);
                        canvas.drawBitmap(b, screenPoint.x - b.getWidth() / 2, screenPoint.y - b.getHeight() / 2, bitmapPaint);
                        canvas.restore();
                    } else {
                        pointPaint.setColor(po.color);
                        pointBorderPaint.setColor(po.borderColor);
                        int width = gisPointRadius;
                        // The ring is a third of the radius: with a 9 px radius the border circle
                        // has radius 12, leaving a 3 px ring.
                        int borderWidth = gisPointRadius / 3;
                        // Only points in the STATE_BEACON_NEARBY state use their configured
                        // colors; all others are drawn light gray with a dark gray ring.
                        if (po.point.getDynamicState() == GISObject.DynamicState.STATE_BEACON_NEARBY) {
                            pointPaint.setColor(po.color);
                            pointBorderPaint.setColor(po.borderColor);
                            canvas.drawCircle(screenPoint.x, screenPoint.y, width + borderWidth, pointBorderPaint);
                            canvas.drawCircle(screenPoint.x, screenPoint.y, width, pointPaint);
                        } else {
                            pointPaint.setColor(Color.LTGRAY);
                            pointBorderPaint.setColor(Color.DKGRAY);
                            canvas.drawCircle(screenPoint.x, screenPoint.y, width + borderWidth, pointBorderPaint);
                            canvas.drawCircle(screenPoint.x, screenPoint.y, width, pointPaint);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    MDVLogger.w("GIS", "Center coordinate invalid: " + centerCoordX + "," + centerCoordY);
                }
            }
        }
    }

    /**
     * All path painting goes through this protected method, so a subclass can change how every
     * path is drawn in one place.
     */
    protected void drawPath(Canvas canvas, final OrientatedPath path, final Paint paint) {
        canvas.drawPath(path, paint);
    }

    /**
     * Callers pass true for the fill pass and false for the border pass. Outside panning, a
     * draw-class 82 area returns true from both calls, so it gets neither fill nor outline, and
     * its icon is drawn only in the fill call. While moving it returns false and the area is drawn
     * as an ordinary polygon.
     */
    private boolean drawSpecialAreaCase(final Canvas canvas, final AreaObject av, final boolean drawBorder) {
        boolean handled = true;

        if (!isMoving && av.getDrawClass().equals("82")) { //lift shaft
            if (drawBorder) {
                canvas.save();
                Point screenPoint = pj.toPixels(new GeoPoint(av.area.getCenterCoordY(), av.area.getCenterCoordX(), true),
                        this.mTempPoint2);
                canvas.rotate(-this.mapView.getMapOrientation(), screenPoint.x, screenPoint.y);
                canvas.drawBitmap(liftIcon, screenPoint.x - liftIcon.getWidth() / 2, screenPoint.y - liftIcon.getHeight() / 2,
                        bitmapPaint);
                canvas.restore();
            }
        } else {
            handled = false;
        }
        return handled;
    }


    /**
     * Paints with whichever paint the caller has prepared: the shadow paint only for a border
     * outside the fill pass, and the fill paint only for a fill during the fill pass. Any other
     * combination paints nothing.
     */
    private void drawStreets(Canvas canvas, LineObject sv, boolean drawBorder, boolean streetDrawingMode) {
        if (drawBorder && streetDrawingMode == false) {
            drawPath(canvas, sv.transformedPath, streetShadowPaint);
        } else if (drawBorder == false && streetDrawingMode == true) {
            drawPath(canvas, sv.transformedPath, streetPaint);
        }
    }

    /**
     * Handles draw classes 45, 46, 10, 66, 65 and 49 and returns true for them, false for every
     * other class. Shared paints have their caps, style and shadow restored after use because
     * later lines reuse the same Paint objects.
     */
    private boolean drawSpecialLineCase(final Canvas canvas, final LineObject sv, final boolean drawBorder, ArrayList<LineObject> roadsTodraw) {
        boolean handled;
        if (sv.getDrawClass().equals("45")) {
            if (drawBorder) {
                setShader(sv, this.streetShadowPaint, sv.borderColor);
                // Butt caps stop the border from extending past the ends; the cap is set back to
                // ROUND afterwards because other lines expect it.
                this.streetShadowPaint.setStrokeCap(Cap.BUTT);
                drawPath(canvas, sv.transformedPath, streetShadowPaint);
                this.streetShadowPaint.setStrokeCap(Cap.ROUND);
            } else {
                setShader(sv, this.streetPaint, sv.color);
                this.streetPaint.setStrokeCap(Cap.BUTT);
                drawPath(canvas, sv.transformedPath, streetPaint);
                this.streetPaint.setStrokeCap(Cap.ROUND);
                int w = (int) pj.metersToPixels(sv.width);
                // A narrower dashed overlay in the signature color is drawn over the solid fill;
                // its width is the fill width times dashOnSolid.
                this.streetDashPaint.setStrokeWidth(w * sv.dashOnSolid);
                streetDashPaint.setColor(sv.signatureColor);
                this.streetDashPaint.setPathEffect(new DashPathEffect(new float[]{pj.metersToPixels(sv.dash.getDashOn()), pj.metersToPixels(sv.dash.getDashOff())}, 0));
                drawPath(canvas, sv.transformedPath, streetDashPaint);
            }
            handled = true;
        } else if (sv.getDrawClass().equals("10") || sv.getDrawClass().equals("66")) {
            // These classes have no border; the fill is drawn directly with the dash pattern
            // converted from meters.
            if (drawBorder) {
            } else {
                int w = (int) (pj.metersToPixels(sv.width));
                this.streetDashPaint.setStrokeWidth(w);
                this.streetDashPaint.setColor(sv.color);
                streetDashPaint.setPathEffect(new DashPathEffect(new float[]{pj.metersToPixels(sv.dash.getDashOn()), pj.metersToPixels(sv.dash.getDashOff())}, 0));
                drawPath(canvas, sv.transformedPath, streetDashPaint);
            }
            handled = true;
        } else if (sv.getDrawClass().equals("65") || sv.getDrawClass().equals("49")) {
            if (drawBorder) {
            } else {
                // Width and dash lengths are used as pixel values without metersToPixels, so these
                // lines keep the same on-screen size at every zoom.
                int w = (int) (sv.width);
                this.streetDashPaint.setStrokeWidth(w);
                this.streetDashPaint.setColor(sv.color);
                streetDashPaint.setPathEffect(new DashPathEffect(new float[]{sv.dash.getDashOn(), sv.dash.getDashOff()}, 0));
                drawPath(canvas, sv.transformedPath, streetDashPaint);
            }
            handled = true;
        } else if (sv.getDrawClass().equals("46")) {
            if (drawBorder) {
                setShader(sv, this.streetShadowPaint, sv.borderColor);
                this.streetShadowPaint.setStrokeCap(Cap.BUTT);
                drawPath(canvas, sv.transformedPath, streetShadowPaint);
                this.streetShadowPaint.setStrokeCap(Cap.ROUND);
            } else {
                setShader(sv, this.streetPaint, sv.color);
                this.streetPaint.setStrokeCap(Cap.BUTT);
                drawPath(canvas, sv.transformedPath, streetPaint);

                int w = (int) pj.metersToPixels(sv.width);
                this.streetDashPaint.setStrokeWidth(w * sv.dashOnSolid);
                streetDashPaint.setColor(sv.signatureColor);
                this.streetDashPaint.setPathEffect(new DashPathEffect(new float[]{pj.metersToPixels(sv.dash.getDashOn()), pj.metersToPixels(sv.dash.getDashOff())}, 0));
                drawPath(canvas, sv.transformedPath, streetDashPaint);

                // Lines carrying an allowed-direction attribute get an arrow along the chord
                // between the transformed path's first and last point. The arrow is centered on
                // the chord's midpoint and half as long as the chord: for ends (0,0) and (100,0)
                // it runs from x = 25 to x = 75.
                if (sv.street.getAttributes().containsKey("ALLOWED_MOT") || sv.street.getAttributes().containsKey("ALLOWED_MOT_FORWARD") || sv.street.getAttributes().containsKey("ALLOWED_MOT_BACKWARD")) {
                    float x0 = (sv.transformedPath.getX0() + sv.transformedPath.getXLast()) / 2.0f;
                    float y0 = (sv.transformedPath.getY0() + sv.transformedPath.getYLast()) / 2.0f;
                    float dx = sv.transformedPath.getXLast() - sv.transformedPath.getX0();
                    float dy = sv.transformedPath.getYLast() - sv.transformedPath.getY0();
                    final float length = (float) Math.sqrt(dx * dx + dy * dy);

                    dx /= length;
                    dy /= length;

                    streetPaint.setShader(null);
                    streetPaint.setColor(Color.BLACK);
                    streetPaint.setShadowLayer(1, 0.1f, 0.1f, Color.WHITE);
                    streetPaint.setStyle(Style.FILL_AND_STROKE);
                    streetPaint.setStrokeWidth(2);
                    streetPaint.setPathEffect(null);

                    canvas.drawLine(x0 - dx * length / 4, y0 - dy * length / 4, x0 + dx * length / 4, y0 + dy * length / 4, streetPaint);
                    boolean endArrow;

                    // Arrow ends are chosen in street direction: on the forward path, ALLOWED_MOT
                    // or ALLOWED_MOT_FORWARD puts a head at the drawn end and ALLOWED_MOT_BACKWARD
                    // at the start. When the reversed path is drawn the roles swap, so the heads
                    // still point the same way along the street.
                    if (sv.usesReversedPath) {
                        if (sv.street.getAttributes().containsKey("ALLOWED_MOT") || sv.street.getAttributes().containsKey("ALLOWED_MOT_BACKWARD")) {
                            endArrow = true;
                        } else {
                            endArrow = false;
                        }
                    } else {
                        if (sv.street.getAttributes().containsKey("ALLOWED_MOT") || sv.street.getAttributes().containsKey("ALLOWED_MOT_FORWARD")) {
                            endArrow = true;
                        } else {
                            endArrow = false;
                        }
                    }

                    Path arrow = createArrowPath(sv.usesReversedPath ? (sv.street.getAttributes().containsKey("ALLOWED_MOT") || sv.street.getAttributes().containsKey("ALLOWED_MOT_FORWARD")) : (sv.street.getAttributes().containsKey("ALLOWED_MOT") || sv.street.getAttributes().containsKey("ALLOWED_MOT_BACKWARD")), endArrow, x0 - dx * length / 4, y0 - dy * length / 4, x0 + dx * length / 4, y0 + dy * length / 4);
                    canvas.drawPath(arrow, streetPaint);

                    // Removes the shadow layer and returns to STROKE so that later lines drawn
                    // with streetPaint are not affected.
                    streetPaint.setShadowLayer(0, 0, 0, Color.LTGRAY);
                    streetPaint.setStyle(Style.STROKE);

                }
                this.streetPaint.setStrokeCap(Cap.ROUND);
            }
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Builds a closed polygon from pixel arrays, then appends each hole route as a further closed
     * subpath. With the EVEN_ODD fill set at draw time the holes stay empty. A vertex is kept if
     * it is the first or last, or moved more than minDistance on either axis from the last kept
     * vertex. With minDistance 0, the value generateAreaViews passes, any change keeps it. Returns
     * the summed outline length in pixels, or 0 with the path untouched when the arrays differ in
     * length.
     */
    protected int fillAreaPath(final int[] x, final int[] y, ArrayList<Route> holeRoutes, final int minDistance, final Path p, int canvasWidth, int canvasHeight) {
        int length;
        if (x.length != y.length) {
            length = 0;
        } else {
            final int initial = 0;
            int step = 1;
            int pathLength = 0;
            int oldX = 0;
            int oldY = 0;
            for (int i = initial; i >= 0 && i < x.length; i += step) {
                if (i == initial || i == 0 || i == x.length - 1 || (Math.abs(oldX - x[i]) > minDistance) || (Math.abs(oldY - y[i]) > minDistance)) {
                    if (i == initial) {
                        p.moveTo(x[i], y[i]);
                    } else {
                        p.lineTo(x[i], y[i]);
                        final double distX = x[i] - oldX;
                        final double distY = y[i] - oldY;
                        // The compound assignment to an int truncates each segment: a 3-4-5 step
                        // adds 5, while a step of length 1.9 adds 1.
                        pathLength += Math.sqrt(distX * distX + distY * distY);
                    }
                    oldX = x[i];
                    oldY = y[i];
                }
            }
            p.close();
            if (holeRoutes.size() > 0) {
                for (Route holeRoute : holeRoutes) {
                    int[] x1 = new int[holeRoute.getNumRoutePoints()];
                    int[] y1 = new int[holeRoute.getNumRoutePoints()];
                    this.fillPixelCoordinates(holeRoute, canvasWidth, canvasHeight, x1, y1);
                    for (int i = 0; i < x1.length; i++) {
                        if (i == 0) {
                            p.moveTo(x1[i], y1[i]);
                        } else {
                            p.lineTo(x1[i], y1[i]);
                        }
                    }
                    p.close();
                }
            }
            length = pathLength;
        }
        return length;
    }

    /**
     * Builds an open polyline in forward or reverse order with the same thinning rule as
     * fillAreaPath; both ends are always kept. With minDistance 10 and x values 0, 5, 20 on one
     * row, 5 is dropped (it moved only 5 px) and 20 is kept as the last point, giving a length of
     * 20.
     */
    protected int fillPath(final int[] x, final int[] y, final boolean reverse, final int minDistance, final Path p) {
        int length;
        if (x.length != y.length) {
            length = 0;
        } else {
            int initial = 0;
            int step = 1;
            if (reverse) {
                initial = x.length - 1;
                step = -1;
            }
            int pathLength = 0;
            int oldX = 0;
            int oldY = 0;
            for (int i = initial; i >= 0 && i < x.length; i += step) {
                if (i == initial || i == 0 || i == x.length - 1 || (Math.abs(oldX - x[i]) > minDistance) || (Math.abs(oldY - y[i]) > minDistance)) {
                    if (i == initial) {
                        p.moveTo(x[i], y[i]);
                    } else {
                        p.lineTo(x[i], y[i]);
                        final double distX = x[i] - oldX;
                        final double distY = y[i] - oldY;
                        pathLength += Math.sqrt(distX * distX + distY * distY);
                    }
                    oldX = x[i];
                    oldY = y[i];
                }
            }
            length = pathLength;
        }
        return length;
    }

    /**
     * The x and y arrays must hold at least route.getNumRoutePoints() entries. Route points store
     * longitude as x and latitude as y. Each projected point is copied out before the shared temp
     * point is reused.
     */
    protected void fillPixelCoordinates(final Route route, int canvasWidth, int canvasHeight, final int[] x, final int[] y) {
        final Projection pj = this.mapView.getProjection();
        for (int i = 0; i < route.getNumRoutePoints(); i++) {
            final RoutePoint rp = route.getPoint(i);
            final Point screenPoint = pj.toPixels(new GeoPoint(rp.y, rp.x, true), this.mTempPoint1);
            x[i] = screenPoint.x;
            y[i] = screenPoint.y;
        }
    }

    /**
     * Creates point views once per block key. Points with neither a stop-bitmap name nor a name
     * are not converted. If no point qualifies, no map entry is created, so a later call for the
     * same key tries again.
     */
    protected synchronized void generatePointViews(GISBlock block, int canvasWidth, int canvasHeight) {
        String key = block.getKey();
        ArrayList<GISPoint> points = block.getPoints();
        if (this.pointViews == null || points == null) {
            return;
        }
        // An existing non-empty list means this block's points were already generated; skipping
        // keeps them from being added twice.
        if (pointsMap.containsKey(key)) {
            ArrayList<PointObject> oldList = pointsMap.get(key);
            if (oldList.size() > 0) {
                return;
            }
        }
        synchronized (this.pointViews) {
            for (GISPoint point : points) {
                if (point.getStopBitmapName().isEmpty() && point.getName().isEmpty()) {
                    continue;
                }
                PointObject po = new PointObject();
                po.point = point;

                this.updateVisibility(po);
                po.color = GISHelper.getColor(point);
                po.borderColor = GISHelper.getBorderColor(point);
                po.width = GISHelper.getWidth(point);
                po.borderWidth = GISHelper.getBorderWidth(point);
                this.pointViews.add(po);

                ArrayList<PointObject> list;
                if (this.pointsMap.containsKey(key)) {
                    list = this.pointsMap.get(key);
                } else {
                    list = new ArrayList<PointObject>();
                    this.pointsMap.put(key, list);
                }

                if (list != null) {
                    // contains relies on identity, so each newly created view is added.
                    if (!list.contains(po)) {
                        list.add(po);
                    }
                }
            }
        }
    }

    /**
     * Converts each area with at least three route points into a pixel polygon (outer ring plus
     * holes) for the current projection. Only areas that GISHelper.shouldDraw accepts are stored
     * and styled. Generation is skipped when the block's key already has area views.
     */
    protected synchronized void generateAreaViews(GISBlock block, int canvasWidth, int canvasHeight) {
        long durCalculatePixelsCoords = 0;

        long durGeneratePath = 0;
        String key = block.getKey();
        ArrayList<Area> areas = block.getAreas();
        if (this.areaViews == null || areas == null) {
            return;
        }
        if (areasMap.containsKey(key)) {
            ArrayList<AreaObject> oldList = areasMap.get(key);
            if (oldList.size() > 0) {
                return;
            }
        }

        synchronized (this.areaViews) {
            for (Area area : areas) {
                long begin;
                Route route = area.getRoute();
                // Fewer than three points cannot enclose an area.
                if (route == null || route.getNumRoutePoints() < 3) { continue; }
                else {
                    final AreaObject av = new AreaObject();
                    av.area = area;
                    av.label = area.getName();
                    av.border = new OrientatedPath();
                    av.transformedPath = new OrientatedPath();
                    String id = area.getID();
                    if (this.genereatedUniqueAreasMap.containsKey(this.zoomlevel + "_" + id)) {
                        AreaObject existingAvOtherLevel = this.genereatedUniqueAreasMap.get(this.zoomlevel + "_" + id);
                        if (existingAvOtherLevel.area.getRoute().getNumRoutePoints() > route.getNumRoutePoints()) {
                            continue;
                        }
                    }

                    begin = System.currentTimeMillis();

                    int[] x = new int[route.getNumRoutePoints()];
                    int[] y = new int[route.getNumRoutePoints()];
                    this.fillPixelCoordinates(route, canvasWidth, canvasHeight, x, y);

                    durCalculatePixelsCoords += System.currentTimeMillis() - begin;
                    begin = System.currentTimeMillis();

                    fillAreaPath(x, y, av.area.getHoleRoutes(), 0, av.border, canvasWidth, canvasHeight);

                    // The untransformed outline stays in border; transformedPath is the copy that
                    // updateRotationOnObjects overwrites and that the draw code paints.
                    av.transformedPath.set(av.border);

                    this.updateVisibility(av);
                    if (GISHelper.shouldDraw(area) == true) {
                        av.color = GISHelper.getColor(area);
                        av.borderColor = GISHelper.getBorderColor(area);
                        av.textColor = GISHelper.getTextColor(area);
                        av.textSize = GISHelper.getTextSize(area);
                        av.textMaxScale = GISHelper.getTextMaxScale(area);
                        av.borderMaxScale = GISHelper.getBorderMaxScale(area);
                        av.maxScale = GISHelper.getMaxScale(area);
                        av.minScale = GISHelper.getMinScale(area);
                        areaViews.add(av);
                        synchronized (this.gisViewObjectsArray) {
                            this.gisViewObjectsArray.add(av);
                        }
                        this.genereatedUniqueAreasMap.put(av.getLevel() + "_" + id, av);
                        ArrayList<AreaObject> list;
                        if (this.areasMap.containsKey(key)) {
                            list = this.areasMap.get(key);
                        } else {
                            list = new ArrayList<AreaObject>();
                            this.areasMap.put(key, list);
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
        }
        MDVLogger.v("GISVectorLayer", "durCalculateAreaPixelsCoords=" + durCalculatePixelsCoords + "ms, durGeneratePath=" + durGeneratePath + "ms");
    }

    /**
     * Converts each street into forward and reversed pixel polylines, both thinned with a 10 px
     * minimum step. It draws whichever runs left to right on screen and copies its style from
     * GISHelper. Generation is skipped when the block's key already has line views.
     */
    protected synchronized void generateLineViews(GISBlock block, int canvasWidth, int canvasHeight) {
        long durCalculatePixelsCoords = 0;

        long durGeneratePath = 0;
        String key = block.getKey();
        ArrayList<Street> streets = block.getStreets();
        if (this.streetViews == null || streets == null) {
            return;
        }
        if (linesMap.containsKey(key)) {
            ArrayList<LineObject> oldList = linesMap.get(key);
            if (oldList.size() > 0) {
                return;
            }
        }

        synchronized (this.streetViews) {
            for (Street street : streets) {
                long begin;
                Route route = street.getRoute();
                String id = street.getID();
                if (this.genereatedUniqueLinesMap.containsKey(this.zoomlevel + "_" + id)) {
                    LineObject existingAvOtherLevel = this.genereatedUniqueLinesMap.get(this.zoomlevel + "_" + id);
                    if (existingAvOtherLevel.street.getRoute().getNumRoutePoints() >= route.getNumRoutePoints()) {
                        continue;
                    }
                }

                LineObject sv = new LineObject();
                sv.street = street;
                sv.label = street.getName();
                sv.path = new OrientatedPath();
                sv.reversedPath = new OrientatedPath();
                sv.transformedPath = new OrientatedPath();
                sv.pathLength = 0;

                begin = System.currentTimeMillis();

                if (route != null) {
                    int[] x = new int[route.getNumRoutePoints()];
                    int[] y = new int[route.getNumRoutePoints()];
                    this.fillPixelCoordinates(route, canvasWidth, canvasHeight, x, y);

                    durCalculatePixelsCoords += System.currentTimeMillis() - begin;
                    begin = System.currentTimeMillis();

                    boolean reverse;
                    // If the first point is to the right of the last, the reversed polyline is
                    // used, so the drawn path always runs from left to right.
                    if (x[0] > x[x.length - 1]) {
                        reverse = true;
                    } else {
                        reverse = false;
                    }

                    // pathLength comes from the forward path; the caption length checks in
                    // drawLineCaptions use this value.
                    sv.pathLength = fillPath(x, y, false, 10, sv.path);
                    fillPath(x, y, true, 10, sv.reversedPath);

                    if (reverse) {
                        sv.transformedPath.set(sv.reversedPath);
                        sv.usesReversedPath = true;
                    } else {
                        sv.transformedPath.set(sv.path);
                        sv.usesReversedPath = false;
                    }


                    this.updateVisibility(sv);
                    sv.color = GISHelper.getColor(street);
                    sv.borderColor = GISHelper.getBorderColor(street);
                    sv.textColor = GISHelper.getTextColor(street);
                    sv.textSize = GISHelper.getTextSize(street);
                    sv.textMaxScale = GISHelper.getTextMaxScale(street);
                    sv.borderMaxScale = GISHelper.getBorderMaxScale(street);
                    sv.maxScale = GISHelper.getMaxScale(street);
                    sv.minScale = GISHelper.getMinScale(street);
                    sv.width = GISHelper.getWidth(street);
                    sv.effect = GISHelper.getEffect(street);
                    sv.dash = GISHelper.getDash(street);
                    sv.signatureColor = GISHelper.getSignatureColor(street);
                    sv.dashOnSolid = GISHelper.getDashOnSolid(street);
                    sv.borderWidth = GISHelper.getBorderWidth(street);

                    streetViews.add(sv);
                    // A street whose end level is below its start level gets its z-index lowered
                    // by one.
                    if (street.getEndLevel() < street.getLevel()) {
                        sv.street.setzIndex(street.getzIndex() - 1);
                    }
                    synchronized (this.gisViewObjectsArray) {
                        this.gisViewObjectsArray.add(sv);
                    }

                    this.genereatedUniqueLinesMap.put(street.getLevel() + "_" + id, sv);
                    ArrayList<LineObject> list;
                    if (this.linesMap.containsKey(key)) {
                        list = this.linesMap.get(key);
                    } else {
                        list = new ArrayList<LineObject>();
                        this.linesMap.put(key, list);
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

        MDVLogger.v("GISVectorLayer", "durCalculateStreetPixelsCoords=" + durCalculatePixelsCoords + "ms, durGeneratePath=" + durGeneratePath + "ms");
    }

    /**
     * Recomputes the exact bounds of the transformed path and tests them against the MapView's
     * current size.
     */
    protected boolean isGISObjectVisible(final GISViewObject o) {
        o.transformedPath.computeBounds(o.bounds, true);
        return this.isPathVisible(o.bounds, getWidth(), getHeight());
    }

    /**
     * Visible unless the bounds lie completely off one side. Bounds touching an edge count as
     * visible: right = 0 passes, right = −1 does not.
     */
    private boolean isPathVisible(final RectF bounds, int screenWidth, int screenHight) {
        return !(bounds.right < 0 || bounds.left > screenWidth || bounds.bottom < 0 || bounds.top > screenHight);
    }

    /**
     * Removes every stored block whose key is not among the active keys. Each incoming key is
     * split on underscores and rebuilt with the overlay's zoomlevel as its first part before the
     * comparison, so each key needs at least two underscores or the split lookup throws.
     */
    @Override
    public void onActiveKeysUpdated(ArrayList<String> originalActiveKeys) {
        synchronized (this.activeBlocks) {
            ArrayList<String> activeKeys = new ArrayList<String>();
            for (String s : originalActiveKeys) {
                String[] splitKey = s.split("_");
                activeKeys.add(this.zoomlevel + "_" + splitKey[1] + "_" + splitKey[2]);
            }
            ArrayList<String> unusedKeys = new ArrayList<String>();
            for (String key : this.activeBlocks.keySet()) {
                if (!activeKeys.contains(key)) {
                    unusedKeys.add(key);
                }
            }
            for (String key : unusedKeys) {
                this.removeBlock(key);
            }
        }
    }

    @Override
    public void onDetach(MapView mapView) {
        super.onDetach(mapView);
        // Stops outstanding requests on the shared manager once the overlay leaves the map.
        this.gisManager.abortRequests();
    }

    @Override
    public void onNewGISObjects(GISBlock block) {
        // Null blocks are ignored; any other block goes through addBlock's size check.
        if (block != null) {
            this.addBlock(block);
        }
    }

    @Override
    public void dataSetChange() {
        this.mapView.postInvalidate();
    }

    /**
     * Rebuilds every view for the current projection and size by removing and re-adding each
     * stored block. Removal comes first because the generate methods skip a key whose views still
     * exist. The keys are copied to an array before the loop.
     */
    protected void recreateObjectViews() {
        final long begin = System.currentTimeMillis();
        synchronized (this.activeBlocks) {
            Object[] keys = this.activeBlocks.keySet().toArray();
            for (Object key : keys) {
                GISBlock block = this.activeBlocks.get((String) key);
                if (block != null) {
                    this.removeBlock((String) key);
                    this.addBlock(block);
                }
            }
        }
        MDVLogger.v("", "durRecreateObjectViews: " + (System.currentTimeMillis() - begin) + "ms");
    }

    /**
     * Refills the shared available-levels list with the distinct levels of currently visible areas
     * and streets (streets by start level only), sorted ascending. Outside the overlay's zoom
     * range the list is left empty. Overlays are then told to update, directly on the main thread
     * or through the handler otherwise.
     */
    protected void refreshAvailableLevels() {
        ArrayList<Integer> levels = this.getAvailableLevels();
        synchronized (levels) {
            levels.clear();
            if (zoomlevel >= this.getMinZoomLevelToAppear() && zoomlevel <= this.getMaxZoomLevelToAppear()) {
                /**
                 * Insert the levels of all visible areas
                 */
                synchronized (this.areaViews) {
                    for (AreaObject ao : areaViews) {
                        if (ao.isVisible && !levels.contains(ao.area.getLevel())) {
                            levels.add(ao.area.getLevel());
                        }
                    }
                }

                /**
                 * Insert the levels of all visible streets
                 */
                synchronized (streetViews) {
                    for (LineObject lo : streetViews) {
                        if (lo.isVisible && !levels.contains(lo.street.getLevel())) {
                            levels.add(lo.street.getLevel());
                        }
                    }
                }

                Comparator<Integer> comp = new Comparator<Integer>() {
                    @Override
                    public int compare(Integer lhs, Integer rhs) {
                        // Sorts ascending by subtraction: levels −1, 2, 0 become −1, 0, 2.
                        return lhs - rhs;
                    }
                };
                Collections.sort(levels, comp);

                if (Looper.myLooper() == Looper.getMainLooper()) {
                    this.mapView.invalidate();
                    this.mapView.updateAllOverlays();
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mapView.updateAllOverlays();
                        }
                    });
                    this.mapView.postInvalidate();
                }
            }
        }
    }

    /**
     * Clears all blocks, views and lookup maps, taking each list's lock in turn but not the lock
     * on activeBlocks.
     */
    public void removeAll() {
        activeBlocks.clear();
        synchronized (areaViews) {
            areaViews.clear();
            genereatedUniqueAreasMap.clear();
            areasMap.clear();
        }
        synchronized (streetViews) {
            streetViews.clear();
            genereatedUniqueLinesMap.clear();
            linesMap.clear();
        }
        synchronized (pointViews) {
            pointViews.clear();
            pointsMap.clear();
        }
        synchronized (gisViewObjectsArray) {
            gisViewObjectsArray.clear();
            genereatedUniqueLinesMap.clear();
        }
    }

    /**
     * Removes a block and its views from every structure: the per-kind lists, the combined draw
     * list and the per-block maps. Both unique-ID maps are cleared entirely whenever area or line
     * views are removed. Points need no removal from the combined list because they are never
     * added to it.
     */
    private void removeBlock(String key) {
        synchronized (this.activeBlocks) {
            GISBlock block = this.activeBlocks.get(key);
            if (block != null) {
                this.activeBlocks.remove(key);

                ArrayList<AreaObject> areas = this.areasMap.get(key);
                this.areasMap.remove(key);
                synchronized (this.areaViews) {
                    if (areas != null) {
                        this.areaViews.removeAll(areas);
                        this.genereatedUniqueAreasMap.clear();
                        this.removeAreaObjects(areas);
                    }
                }
                ArrayList<LineObject> lines = this.linesMap.get(key);
                this.linesMap.remove(key);
                synchronized (this.streetViews) {
                    if (lines != null) {
                        this.streetViews.removeAll(lines);
                        this.genereatedUniqueLinesMap.clear();
                        this.removeLineObjects(lines);
                    }
                }
                ArrayList<PointObject> points = this.pointsMap.get(key);
                this.pointsMap.remove(key);
                synchronized (this.pointViews) {
                    if (points != null) {
                        this.pointViews.removeAll(points);
                    }
                }
            }
        }
    }

    /**
     * Asks the manager for data around the center, using a radius in microdegrees taken from the
     * visible bounding box. Half the latitude span and half the longitude span are combined like a
     * diagonal: half-spans of 1000 and 1500 give sqrt(3,250,000), about 1802. Nothing is requested
     * without a valid center.
     */
    public void requestGISData() {
        if (this.mapView != null && this.mapView.getProjection() != null) {
            if (this.getCenter() != null && this.getCenter().hasValidCoordinates()) {
                int radiusX = Math.abs(mapView.getProjection().getBoundingBox().getLatSouthE6() - mapView.getProjection().getBoundingBox().getLatNorthE6()) / 2;
                int radiusY = Math.abs(mapView.getProjection().getBoundingBox().getLonEastE6() - mapView.getProjection().getBoundingBox().getLonWestE6()) / 2;
                int radius = (int) Math.sqrt(radiusX * radiusX + radiusY * radiusY);

                if (this.config != null) {
                    // Zoom configuration and the level passed to the manager both use the
                    // MapView's zoom minus GIS_Zoomlevel_Offset.
                    MapConfiguration.ZoomlevelConfiguration zoom = this.config.getZoomlevel(this.mapView.getZoomLevel() - AppConfig.getInstance().GIS_Zoomlevel_Offset);
                    if (zoom != null) {
                        // only pass the scale to the manager if the applied zoom level is configured for scaling
                        if (AppConfig.getInstance().GIS_Zoomlevel_ScaleUsingLevels.contains(this.mapView.getZoomLevel() - AppConfig.getInstance().GIS_Zoomlevel_Offset)) {
                            // The manager receives the scale only for levels listed in
                            // GIS_Zoomlevel_ScaleUsingLevels, while the overlay's own scale is
                            // updated whenever a configuration exists.
                            this.gisManager.scale = zoom.scale;
                        }
                        this.scale = zoom.scale;
                    }
                }

                this.gisManager.setActiveArea(this.center, radius, radius, this.zoomlevel - AppConfig.getInstance().GIS_Zoomlevel_Offset, this);
            } else {
                MDVLogger.v("GISVectorLayer", "requestGISData: no center!");
            }
        }
    }

    public void setDataLocked(boolean isDataLocked) {
        this.isDataLocked = isDataLocked;
    }

    public void setDrawStreetCaptions(boolean drawStreetCaptions) {
        this.drawStreetCaptions = drawStreetCaptions;
    }

    public void setDrawStreets(boolean drawStreetsEnabled) {
        this.drawStreets = drawStreetsEnabled;
    }

    public void setHasIndoorLevels(boolean hasIndoorLevels) {

        this.hasIndoorLevels = hasIndoorLevels;
    }

    public void setMinGISZoomLevel(int map_GIS_MinZoomlevel) {
        minGISZoomLevel = map_GIS_MinZoomlevel;
    }

    /**
     * Only the change from moving to stopped matters: it resets the pan offsets and requests data
     * for the new position. Starting a move just sets the flag that makes draw skip captions and
     * points.
     */
    @Override
    public void setMoving(boolean isMoving) {
        if (this.isMoving && !isMoving) {
            deltaX = 0;
            deltaY = 0;
            rotatedDeltaX = 0;
            rotatedDeltaY = 0;
            if (this.minGISZoomLevel <= this.zoomlevel - AppConfig.getInstance().GIS_Zoomlevel_Offset) {
                this.requestGISData();
            }
        }
        this.isMoving = isMoving;
    }

    /**
     * Gives a line that changes level a gradient. Each end fades to black when it lies below the
     * filtered level and to white when above, and keeps the default color on the filtered level.
     * Colors are swapped for a reversed path so they match the street's own direction. For a
     * street from level 0 to 1 with filter 0, the gradient runs from the midpoint (default color)
     * to the last point (white), so the first half stays plain. CLAMP holds the end colors beyond
     * the gradient.
     */
    protected void setShader(LineObject sv, final Paint paint, int defaultColor) {
        if (sv.street.getEndLevel() != Integer.MAX_VALUE && sv.street.getLevel() != sv.street.getEndLevel()) {
            int sourceColor = defaultColor;
            if (sv.street.getLevel() < this.levelFilter) {
                sourceColor = Color.BLACK;
            }
            if (sv.street.getLevel() > this.levelFilter) {
                sourceColor = Color.WHITE;
            }
            int targetColor = defaultColor;
            if (sv.street.getEndLevel() > this.levelFilter) {
                targetColor = Color.WHITE;
            }
            if (sv.street.getEndLevel() < this.levelFilter) {
                targetColor = Color.BLACK;
            }

            if (sv.usesReversedPath) {
                int c = sourceColor;
                sourceColor = targetColor;
                targetColor = c;
            }

            float x0 = (sv.transformedPath.getX0() + sv.transformedPath.getXLast()) / 2.0f;
            float y0 = (sv.transformedPath.getY0() + sv.transformedPath.getYLast()) / 2.0f;
            float xn = sv.transformedPath.getXLast();
            float yn = sv.transformedPath.getYLast();

            // When only the start end differs from the filtered level, the gradient runs from the
            // first point to the midpoint instead, so the fade covers the half nearest that end.
            if ((sourceColor == Color.BLACK || sourceColor == Color.WHITE) && targetColor == defaultColor) {
                x0 = sv.transformedPath.getX0();
                y0 = sv.transformedPath.getY0();
                xn = (sv.transformedPath.getX0() + sv.transformedPath.getXLast()) / 2.0f;
                yn = (sv.transformedPath.getY0() + sv.transformedPath.getYLast()) / 2.0f;
            }

            Shader shader = new LinearGradient(x0, y0, xn, yn, sourceColor, targetColor, Shader.TileMode.CLAMP);
            paint.setShader(shader);
        } else {
            // Lines on a single level get no shader, which also clears any gradient left on the
            // shared paint.
            paint.setShader(null);
        }
    }


    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // Zero or negative sizes are ignored. A real size change rebuilds every view at the new
        // size, recomputes the viewport and requests data if the zoom level allows it.
        if (width > 0 && height > 0) {
            this.screenWidth = width;
            this.screenHeight = height;
            if (layerWidth != width || layerHeight != height) {
                layerWidth = width;
                layerHeight = height;
                this.recreateObjectViews();
                updateViewport(this.mapView.getMapCenterOdv(), this.mapView.getZoomLevel());
                if (this.minGISZoomLevel <= this.zoomlevel - AppConfig.getInstance().GIS_Zoomlevel_Offset) {
                    this.requestGISData();
                }
            }
        }
    }

    /**
     * Downloads the draw configuration JSON from Map_GIS_MapConfigUrl on a new thread and passes
     * it to GISHelper. Any failure, including an unreachable URL or bad JSON, falls back to the
     * no-argument loadConfig.
     */
    protected void startLoadingDrawConfig() {
        Thread th = new Thread(new Runnable() {

            @Override
            public void run() {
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
     * Rebuilds every street and area transformed path from its untransformed path with one matrix.
     * The matrix moves the rotation center to the origin, rotates by the negative map orientation,
     * then moves back by the center plus the rotated pan offset, minus half the difference between
     * layer and screen size. With a layer 1200 px wide on a 1080 px screen, dx is 60. The drawing
     * lock is held for the whole update.
     */
    protected synchronized void updateRotationOnObjects() {
        isDrawingLocked = true;
        long begin = System.currentTimeMillis();
        Matrix matrix = new Matrix();
        matrix.preTranslate(-rotationCenterX, -rotationCenterY);
        matrix.postRotate(-this.mapView.getMapOrientation());
        // The size difference is halved in integer arithmetic before it becomes a float, so an odd
        // difference such as 119 gives 59.
        float dx = (this.layerWidth - this.screenWidth) / 2;
        float dy = (this.layerHeight - this.screenHeight) / 2;
        matrix.postTranslate(rotatedDeltaX + rotationCenterX - dx, rotatedDeltaY + rotationCenterY - dy);

        synchronized (this.streetViews) {
            for (LineObject lo : this.streetViews) {
                lo.path.transform(matrix, lo.transformedPath);
                // If the forward path now runs right to left on screen, the reversed path is
                // transformed instead, so the drawn path keeps reading left to right.
                if (lo.transformedPath.isRightToLeft()) {
                    lo.reversedPath.transform(matrix, lo.transformedPath);
                }
                this.updateVisibility(lo);
            }
        }

        synchronized (this.areaViews) {
            for (AreaObject ao : this.areaViews) {
                ao.border.transform(matrix, ao.transformedPath);
                this.updateVisibility(ao);
            }
        }

        isDrawingLocked = false;
        MDVLogger.v("GISVectorLayer", "durUpdateRotations=" + (System.currentTimeMillis() - begin) + "ms");
    }


    /**
     * Takes the new center only when both coordinates are positive, then requests data if the zoom
     * level allows it.
     */
    @Override
    public void layoutOccured(Odv center) {
        super.layoutOccured(center);
        if (center.getCoordX() > 0 && center.getCoordY() > 0) {
            this.center.setCoords(center.getCoordX(), center.getCoordY());
        }
        if (this.minGISZoomLevel <= this.zoomlevel - AppConfig.getInstance().GIS_Zoomlevel_Offset) {
            this.requestGISData();
        }
    }

    /**
     * Handles zoom and pan. A zoom change stores the new level, recomputes the pixel factors and
     * requests data. A pan at the same zoom adds the center's movement, in pixels, to the
     * accumulated offset. Nothing happens without a center, a configuration and a zoom level at or
     * above minGISZoomLevel; then the levels list is emptied and overlays are told to update.
     */
    @Override
    public void updateViewport(final Odv center, int zoomlevel) {
        MapConfiguration.ZoomlevelConfiguration zoom;
        boolean isZoomLevelChange = false;
        if (this.zoomlevel != zoomlevel) {
            isZoomLevelChange = true;
        }
        if (isZoomLevelChange) {
            this.zoomlevel = zoomlevel;
        }

        if (this.center != null && center != null && center.hasValidCoordinates() && this.config != null && this.minGISZoomLevel <= zoomlevel - AppConfig.getInstance().GIS_Zoomlevel_Offset) {
            this.pj = mapView.getProjection();
            zoom = this.config.getZoomlevel(zoomlevel - AppConfig.getInstance().GIS_Zoomlevel_Offset);
            // A level missing from the configuration ends the update after clearing the one-shot
            // viewport flag.
            if (zoom == null) {
                GlobalDataManager.getInstance().removeGlobalValue("IsComingFromSetViewport");
                return;
            }

            // Zoom is equal, movement
            if (!isZoomLevelChange) {
                // Pixels per real unit for this level. With 4 tiles of 256 px over a real width of
                // 1000, fx is 1.024, so a center move of +100 in x lowers deltaX by 102.4 and
                // content shifts left.
                double fx = (zoom.tilePixelWidth * zoom.numberOfTilesX) / zoom.realWidth;
                double fy = (zoom.tilePixelHeight * zoom.numberOfTilesY) / zoom.realHeight;
                deltaX -= (center.getCoordX() - this.center.getCoordX()) * fx;
                deltaY -= (center.getCoordY() - this.center.getCoordY()) * fy;
                rotatedDeltaX = (float) getRotatedX(this.deltaX, this.deltaY, this.mapView.getMapOrientation());
                rotatedDeltaY = (float) getRotatedY(this.deltaX, this.deltaY, this.mapView.getMapOrientation());

                MDVLogger.v("GISVectorLayer", "Moving: (" + this.center.getCoordX() + "," + this.center.getCoordY() + ") -> (" + center.getCoordX() + "," + center.getCoordY() + ") = " + this.deltaX + "," + deltaY);
            }

            // A coordinate of −1 means no position, so the stored center is kept.
            if (center.getCoordX() != -1 && center.getCoordY() != -1)
                this.center.setCoords(center.getCoordX(), center.getCoordY());

            boolean isComingFromSetViewport;
            // A global flag makes the next update at an unchanged zoom request data once; it is
            // removed here so the request happens only once.
            if (GlobalDataManager.getInstance().hasGlobalValue("IsComingFromSetViewport")) {
                isComingFromSetViewport = true;
            } else {
                isComingFromSetViewport = false;
            }

            if (isZoomLevelChange) {
                // Multiplying by 1.0 first makes the division floating point even if the
                // configuration fields are integers.
                this.factorX = 1.0 * zoom.numberOfTilesX * zoom.tilePixelWidth / zoom.realWidth;
                this.factorY = 1.0 * zoom.numberOfTilesY * zoom.tilePixelHeight / zoom.realHeight;

                if (getWidth() > 0 && getHeight() > 0 && this.minGISZoomLevel <= this.zoomlevel - AppConfig.getInstance().GIS_Zoomlevel_Offset) {
                    this.requestGISData();
                }
            } else if (isComingFromSetViewport) {
                GlobalDataManager.getInstance().removeGlobalValue("IsComingFromSetViewport");
                if (getWidth() > 0 && getHeight() > 0 && this.minGISZoomLevel <= this.zoomlevel - AppConfig.getInstance().GIS_Zoomlevel_Offset) {
                    this.requestGISData();
                }
            }

            this.refreshAvailableLevels();
            this.setNeedsRepaint();
            this.mapView.invalidate();
        } else {
            // No valid center, configuration or zoom level
            this.getAvailableLevels().clear();
            if (Looper.myLooper() == Looper.getMainLooper()) {
                this.mapView.updateAllOverlays();
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mapView.updateAllOverlays();
                    }
                });
            }
            GlobalDataManager.getInstance().removeGlobalValue("IsComingFromSetViewport");
        }
    }

    /**
     * Stores visibility in isVisible, which refreshAvailableLevels and drawLineCaptions read
     * instead of measuring again.
     */
    protected void updateVisibility(AreaObject ao) {
        ao.transformedPath.computeBounds(ao.bounds, true);
        ao.isVisible = isPathVisible(ao.bounds, this.getWidth(), this.getHeight());
    }

    protected void updateVisibility(LineObject lo) {
        lo.transformedPath.computeBounds(lo.bounds, true);
        lo.isVisible = isPathVisible(lo.bounds, this.getWidth(), this.getHeight());
    }

    /**
     * Points keep no visibility state; drawPoints decides per frame from content and level.
     */
    protected void updateVisibility(final PointObject po) {
    }

    // ===========================================================
    // Inner Classes and Interfaces
    // ===========================================================

    private abstract class GISViewObject {
        public OrientatedPath transformedPath;

        public RectF bounds = new RectF();
        public int borderColor = Color.YELLOW;
        public int color = Color.RED;
        public int signatureColor = Color.WHITE;
        public int textColor = Color.BLACK;
        public int textSize = 10;
        public double textMaxScale = 999999, borderMaxScale = 999999, maxScale = 999999;
        public double minScale = 0;
        public boolean isVisible = false;
        public String label = "";

        public abstract String getDrawClass();

        public abstract String getID();

        public abstract int getLevel();

        public abstract Long getSortKey();

        public abstract int getZIndex();
    }

    /**
     * A street view. path and reversedPath are the two directions in untransformed pixels,
     * transformedPath is what gets drawn, and usesReversedPath records which direction that is.
     * width, borderWidth and dash lengths are in meters for most draw classes; dashOnSolid is used
     * only when above 0.
     */
    private class LineObject extends GISViewObject {

        public Street street = null;
        public PathEffect effect = null;
        public GISDash dash = null;
        public OrientatedPath path = null;
        public int pathLength = 0;
        public OrientatedPath reversedPath = null;
        public float dashOnSolid = -1;
        public boolean usesReversedPath = false;
        public float width = 16;
        public float borderWidth = 0;

        public LineObject() {
            super();
            this.borderColor = Color.DKGRAY;
            this.color = Color.WHITE;
        }

        @Override
        public String getDrawClass() {
            // Returns "UNKNOWN" when the street has no DRAW_CLASS attribute, which matches no
            // special case and no street-run class.
            return this.street.getAttributes().containsKey("DRAW_CLASS") ? this.street.getAttributes().get("DRAW_CLASS") : "UNKNOWN";
        }

        @Override
        public int getZIndex() {
            return this.street.getzIndex();
        }

        @Override
        public int getLevel() {
            return this.street.getLevel();
        }

        @Override
        public String getID() {
            return this.street.getID();
        }

        @Override
        public Long getSortKey() {
            return this.street.getSortKey();
        }
    }

    /**
     * An area view. border keeps the untransformed outline, including hole rings, that
     * updateRotationOnObjects transforms into transformedPath.
     */
    private class AreaObject extends GISViewObject {

        public Area area = null;
        public OrientatedPath border = null;

        public AreaObject() {
            super();
            this.borderColor = Color.DKGRAY;
            this.color = Color.DKGRAY;
        }

        @Override
        public String getDrawClass() {
            return this.area.getAttributes().containsKey("DRAW_CLASS") ? this.area.getAttributes().get("DRAW_CLASS") : "UNKNOWN";
        }

        @Override
        public int getZIndex() {
            return this.area.getzIndex();
        }

        @Override
        public int getLevel() {
            return this.area.getLevel();
        }

        @Override
        public String getID() {
            return this.area.getID();
        }

        @Override
        public Long getSortKey() {
            return this.area.getSortKey();
        }
    }

    /**
     * A point view. It returns a null ID and a sort key of 0, and it is never placed in the sorted
     * combined list.
     */
    private class PointObject extends GISViewObject {

        public GISPoint point = null;
        public float width = 5;
        public float borderWidth = 10;
        public boolean isVisible;

        @Override
        public String getDrawClass() {
            return this.point.getAttributes().containsKey("DRAW_CLASS") ? this.point.getAttributes().get("DRAW_CLASS") : "UNKNOWN";
        }

        @Override
        public int getZIndex() {
            return this.point.getzIndex();
        }

        @Override
        public int getLevel() {
            return this.point.getLevel();
        }

        @Override
        public String getID() {
            return null;
        }

        @Override
        public Long getSortKey() {
            return 0L;
        }
    }

}

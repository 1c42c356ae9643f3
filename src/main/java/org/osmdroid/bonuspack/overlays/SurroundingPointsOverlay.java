/*
 * Fetches stops, points of interest and GIS points around the map center with a coordinate request
 * and adds each received object to the map view as a marker, keeping the markers in pointList so
 * they can be found and removed together. Viewport, size, moving and filter-setting calls lead to
 * requestPoints, which aborts the running request and builds a new one. The new request's radius
 * is half the larger side of the visible bounding box, and its filters are chosen by zoom level.
 * Results stream one object at a time into onContentUpdate, which keeps them only while the
 * overlay is enabled and the current request is active. draw paints nothing itself; markers are
 * handed to the map view through addPoint.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.HttpRequestManager;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.RingBuffer;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class SurroundingPointsOverlay extends Overlay
    implements IHttpListener, LiveUpdateListener
{
    /**
     * IDs of started requests, added in requestPoints and walked by setEnabled(false) to cancel
     * them through the request manager.
     */
    private final RingBuffer<Long> requestIDs = new RingBuffer<Long>(100);

    /**
     * When null, onContentUpdate adds stops of any getMajorMot value; otherwise only stops whose
     * getMajorMot is in this list get a marker.
     */
    protected ArrayList<Integer> shownStopMajorMots = null;
    protected boolean showStops = true;
    protected String poiHierarchies = null;

    /**
     * Pixels per real unit at the current zoom level, set by onNewMapConfig; they stay 0 until a
     * zoom configuration is found.
     */
    protected double factorX;
    protected double factorY;

    /**
     * The single request whose streamed content is accepted; replaced by requestPoints and set to
     * null by resetRequest, setMoving and updateViewport.
     */
    private CoordRequest request = null;
    /**
     * Markers added by this overlay, used both for duplicate detection and for bulk removal from
     * the map view.
     */
    private final ArrayList<Marker> pointList = new ArrayList<Marker>();
    private final MapView mapView;
    /**
     * While true, requestPoints does nothing; setMoving starts a request when this goes from true
     * to false.
     */
    private boolean isMoving;
    protected String poiDrawClasses;
    private final String gisPointDrawClasses;
    protected int minZoomlevelToShowPOIs;
    protected int minZoomlevelToShowBusPoints;

    // Width and height of the overlay
    private int width;
    private int height;

    public SurroundingPointsOverlay(MapConfiguration config, Context ctx, MapView parentView,
            String poiDrawClasses, String gisPointDrawClasses)
    {
        super(config, ctx);
        mapView = parentView;
        this.poiDrawClasses = poiDrawClasses;
        this.gisPointDrawClasses = gisPointDrawClasses;
        // A configured value of -1 means unset and falls back to two below the number of zoom
        // levels, e.g. 18 levels gives 16.
        minZoomLevelToAppear = AppConfig.getInstance().Map_Surroundings_MinZoomlevel;
        if (minZoomLevelToAppear == -1)
        {
            minZoomLevelToAppear = config.getNumberOfZoomlevels() - 2;
        }

        // -1 falls back to the stop threshold, so POIs then appear at the same zoom as stops.
        minZoomlevelToShowPOIs = AppConfig.getInstance().Map_Surroundings_POI_MinZoomlevel;
        if (minZoomlevelToShowPOIs == -1)
        {
            minZoomlevelToShowPOIs = minZoomLevelToAppear;
        }

        // This one has no fallback: a value of -1 is kept, and requestPoints then always asks for
        // STOP instead of BUS_POINT.
        minZoomlevelToShowBusPoints = AppConfig.getInstance().Map_Surroundings_BusPoint_MinZoomlevel;
    }

    /**
     * Compares the object's full name without platform to each marker title in a linear scan, so
     * two objects with the same name count as one.
     */
    private boolean containsPoint(Odv odv)
    {
        boolean result = false;
        for (Marker entry : pointList)
        {
            if (odv.getFullNameWithoutPlatform().equals(entry.getTitle()))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    protected void draw(Canvas c, MapView osmv, boolean shadow)
    {

    }
    
    /**
     * Caps the answer at 500 objects and registers this overlay as both HTTP and live listener, so
     * each object arrives through onContentUpdate; subclasses can override to change the request.
     */
    protected CoordRequest generateRequest(Odv center, int radius)
    {
        CoordRequest request = new CoordRequest(center, radius, this, getContext());
        request.setMaxObjectNum(500);
        request.setLiveListener(this);
        return request;
    }

    protected double getFactorX()
    {
        return factorX;
    }

    protected double getFactorY()
    {
        return factorY;
    }

    public int getHeight()
    {
        return height;
    }

    public ArrayList<Integer> getShownStopMajorMots()
    {
        return shownStopMajorMots;
    }

    public int getWidth()
    {
        return width;
    }

    @Override
    public void onAborted(HttpRequest request)
    {
        Log.d("SurroundingPointsOverlay", "Aborted!");
    }

    @Override
    public void onContentUpdate(HttpRequest request)
    {
        // not used here
    }

    /**
     * Synchronized on the overlay like removeAllPoints, so a marker add and a bulk removal never
     * interleave on pointList.
     */
    @Override
    public synchronized void onContentUpdate(Object source, Object newContent)
    {
        if (isEnabled() && request != null && request.isActive())
        {
            if (newContent != null && newContent instanceof Odv)
            {
                Odv odv = (Odv) newContent;
                if (!containsPoint(odv))
                {
                    // Stops are subject to the major-mot list and use the stop threshold; any
                    // other type is added unconditionally with the POI threshold.
                    if ("stop".equals(odv.getType()))
                    {
                        Marker marker;
                        if ((shownStopMajorMots == null) || shownStopMajorMots.contains(odv.getMajorMot()))
                        {
                            marker = mapView.addPoint(odv, 1);
                            marker.setMinZoomLevelToAppear(minZoomLevelToAppear);
                            pointList.add(marker);
                        }
                    }
                    else
                    {
                        Marker marker = mapView.addPoint(odv, 1);
                        marker.setMinZoomLevelToAppear(minZoomlevelToShowPOIs);
                        pointList.add(marker);
                    }
                }
            }
        }
    }

    @Override
    protected void onNewMapConfig()
    {
        MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(this.zoomlevel);
        if (zoom != null)
        {
            // Tiles times tile size over real extent, e.g. 4 tiles of 256 px over a realWidth of
            // 2048 gives factorX 0.5.
            factorX = 1.0 * zoom.numberOfTilesX * zoom.tilePixelWidth / zoom.realWidth;
            factorY = 1.0 * zoom.numberOfTilesY * zoom.tilePixelHeight / zoom.realHeight;
        }
    }

    @Override
    public void onResponseReceived(HttpRequest request)
    {
        @SuppressWarnings("unused")
        CoordRequest request1 = (CoordRequest) request;
        
        // This uses the parameter rather than the field, which may have been reset to null
        // before the response arrived.
        request1.resetResponseHandler();
    }

    /**
     * Removes all icons and cached data
     */
    public synchronized void removeAllPoints()
    {
        // Each marker is taken off the map view before the list is emptied, so no marker stays on
        // the map without a reference.
        for (Marker point : pointList)
        {
            mapView.removePoint(point);
        }
        pointList.clear();
    }

    protected void requestPoints()
    {
        if ((mapView.getMapCenterOdv() != null) && !isMoving)
        {
            // Radii are half the span in microdegrees; e.g. south 48000000 and north 48020000 give
            // latRad 10000, and a lon span of 30000 gives lonRad 15000, so rad becomes 15000.
            int latRad = Math.abs(mapView.getProjection().getBoundingBox().getLatSouthE6() - mapView.getProjection().getBoundingBox().getLatNorthE6()) / 2;
            int lonRad = Math.abs(mapView.getProjection().getBoundingBox().getLonEastE6() - mapView.getProjection().getBoundingBox().getLonWestE6()) / 2;
            
            if (mapView.getZoomLevel() >= minZoomLevelToAppear)
            {
                int rad = 0;

                if (latRad > lonRad)
                {
                    rad = latRad;
                }
                else
                {
                    rad = lonRad;
                }
                
                if (request != null)
                {
                    request.abort();
                }
                request = generateRequest(mapView.getMapCenterOdv(), rad);
                if (showStops)
                {
                    // BUS_POINT replaces STOP only when a threshold is configured and reached;
                    // with threshold 17 at zoom 16 the filter is STOP.
                    if ((mapView.getZoomLevel() >= minZoomlevelToShowBusPoints) && (minZoomlevelToShowBusPoints != -1))
                    {
                        request.addFilter("BUS_POINT");
                    }
                    else
                    {
                        request.addFilter("STOP");
                    }
                }
                // POI, area, GIS and hierarchy filters are only added at the POI threshold, and
                // each only when its class string is non-empty.
                if (mapView.getZoomLevel() >= minZoomlevelToShowPOIs)
                {
                    if (poiDrawClasses != null && poiDrawClasses.length() > 0)
                    {
                        request.addFilter("POI_POINT", poiDrawClasses);
                        request.addFilter("POI_AREA", poiDrawClasses);
                    }
                    if (gisPointDrawClasses != null && gisPointDrawClasses.length() > 0)
                    {
                        String excludedLayers = AppConfig.getInstance().Map_Surroundings_GisPointExcludedLayers;
                        request.addFilter("GIS_POINT", gisPointDrawClasses, excludedLayers);

                    }

                    if (poiHierarchies != null && poiHierarchies.length() > 0)
                    {
                        request.addHierarchy("POI_POINT", poiHierarchies);
                        request.addHierarchy("POI_AREA", poiHierarchies);
                    }
                }
                
                // CALL_A_BIKE is added whenever the configured hierarchy string is a substring of
                // poiHierarchies, regardless of the POI zoom threshold.
                String additionalFilter = AppConfig.getInstance().Map_Surroundings_CallABikePOIHierarchies;
                if(additionalFilter != null && poiHierarchies != null 
                   && poiHierarchies.contains(additionalFilter))
                {
                   request.addFilter("CALL_A_BIKE");
                }
                
                // The ID is stored before start so a later setEnabled(false) can cancel this
                // request too.
                synchronized (requestIDs)
                {
                    requestIDs.add(request.getRequestID());
                }
                // The previous request is aborted before the field is overwritten, so its late
                // content does not reach the map through onContentUpdate.
                request.start();
            }
        }
    }

    public void resetRequest()
    {
        // Unlike setMoving and updateViewport, this also detaches the response handler before
        // dropping the field.
        if (request != null)
        {
            request.abort();
            request.resetResponseHandler();
            request = null;
        }
    }

    /**
     * @see Overlay#setEnabled(boolean)
     */
    @Override
    public void setEnabled(boolean pEnabled)
    {
        super.setEnabled(pEnabled);
        if (!pEnabled)
        {
            // Cancels every remembered ID, including requests that already finished; the request
            // field and existing markers are left as they are.
            for (Long requestID : requestIDs)
            {
                HttpRequestManager.getInstance().cancelRequest(requestID);
            }
        }
    }

    /**
     * Decides whether the view port is still moving or not.
     */
    @Override
    public void setMoving(boolean isMoving)
    {
        super.setMoving(isMoving);
        boolean wasMoving = this.isMoving;
        this.isMoving = isMoving;

        // Any change of moving state aborts the current request; a new one is only started when
        // movement ends at a zoom level at or above the threshold.
        if (request != null)
        {
            request.abort();
            request = null;
        }

        if (wasMoving && !isMoving && (mapView.getZoomLevel() >= minZoomLevelToAppear))
        {
            requestPoints();
        }
    }

    public void setShowStops(boolean showStops)
    {
        this.showStops = showStops;
    }

    public void setPoiDrawClasses(String poiDrawClasses, boolean showStops)
    {
        // Markers are cleared before the new classes are stored, and a fresh request is only
        // issued at or above the stop threshold.
        removeAllPoints();

        this.poiDrawClasses = poiDrawClasses;

        if (mapView.getZoomLevel() >= minZoomLevelToAppear)
        {
            requestPoints();
        }
    }

    public void setPoiDrawClassesAndPoiHierarchies(String poiDrawClassesAndPoiHierarchies,
            boolean showStops)
    {
        removeAllPoints();

        poiDrawClasses = poiDrawClassesAndPoiHierarchies;
        // The same string serves as both draw classes and hierarchies, so both the POI filters and
        // the hierarchies in requestPoints use it.
        poiHierarchies = poiDrawClassesAndPoiHierarchies;

        if (mapView.getZoomLevel() >= minZoomLevelToAppear)
        {
            requestPoints();
        }
    }

    public void setPOIHierarchies(String poiHierarchies, boolean showStops)
    {
        removeAllPoints();

        this.poiHierarchies = poiHierarchies;

        if (mapView.getZoomLevel() >= minZoomLevelToAppear)
        {
            requestPoints();
        }
    }

    public void setShownStopMajorMots(ArrayList<Integer> shownStopMajorMots)
    {
        this.shownStopMajorMots = shownStopMajorMots;
    }

    @Override
    public void setSize(int width, int height)
    {
        super.setSize(width, height);
        this.width = width;
        this.height = height;
        // requestPoints itself checks for a map center and for movement, so a resize during a drag
        // requests nothing.
        requestPoints();
    }

    /**
     * Refreshed the overlay. Drop old request if a new one is needed.
     * 
     * @param center
     *            New MapView center point
     * @param zoomlevel
     *            New MapView zoom level
     */
    @Override
    public void updateViewport(Odv center, int zoomlevel)
    {
        Log.i("KA", "UpdateViewPort SurroundingPointsOverlay: " + center.getCoordX() + " and zoomLevel: " + zoomlevel);
        // The stored level is compared before it is overwritten, so the change is detected only
        // once.
        boolean isZoomLevelChange = (this.zoomlevel != zoomlevel);
        if (isZoomLevelChange)
        {
            this.zoomlevel = zoomlevel;
        }

        // True when the passed level is below the map view's level, e.g. map at 15 and passed 14
        // clears all markers.
        boolean isZoomOut = mapView.getZoomLevel() > zoomlevel;
        boolean viewportChanged = isZoomLevelChange
            || mapView.getMapCenterOdv().getCoordX() != center.getCoordX()
            || mapView.getMapCenterOdv().getCoordY() != center.getCoordY();

        /**
         * Checks if request is needed to be submitted or cancelled
         * and listens to the Zoom Level.
         */
        if (zoomlevel >= minZoomLevelToAppear)
        {
            // Zooming out aborts and clears first, so markers from the closer view do not stay
            // while the wider area is fetched.
            if (isZoomOut)
            {
                if (request != null)
                {
                    request.abort();
                    request = null;
                }
                removeAllPoints();
            }

            if (viewportChanged)
            {
                requestPoints();
            }
        }
        else
        {
            // Below the threshold nothing is requested; the running request is aborted and all
            // markers are removed.
            if (request != null)
            {
                request.abort();
                request = null;
            }
            removeAllPoints();
        }
    }
}

/*
 * Fetches bike and car sharing stations around the map center and adds each streamed object to the
 * map view as a marker. requestPoints builds one coordinate request per enabled vehicle type and
 * puts it in a queue, and nextRequest runs them one at a time; onResponseReceived and onAborted
 * free the slot and start the next. Movement, zooming out or dropping below the zoom threshold
 * aborts the active request and empties the queue. pointList is guarded by its own monitor, and
 * disabling the overlay cancels every remembered request ID.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.HttpRequestManager;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.RingBuffer;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class VehicleSharingOverlay extends Overlay implements IHttpListener, LiveUpdateListener
{
    public static final String LOG_TAG = "VehicleSharingLayer";

    /**
     * The request currently running, or null when idle; nextRequest only starts a new one while
     * this is null.
     */
    private CoordRequest activeRequest;

    protected double factorX;
    protected double factorY;

    /**
     * Width and height of view.
     */
    int height;
    private boolean isMoving;
    /**
     * Pending requests in order; only nextRequest takes from the head, while setMoving and
     * updateViewport clear it.
     */
    private final List<CoordRequest> requestQueue = Collections.synchronizedList(new ArrayList<CoordRequest>());
    private boolean requestBikeStations = true;
    private boolean requestCarStations = true;
    private final RingBuffer<Long> requestIDs = new RingBuffer<Long>(100);
    /**
     * Markers added by this overlay; every access here is done inside synchronized (pointList).
     */
    private ArrayList<Marker> pointList = new ArrayList<Marker>();
    private final MapView mapView;

    /**
     * Width and height of view.
     */
    int width;

    public VehicleSharingOverlay(Context ctx, MapConfiguration config, MapView parentView)
    {
        super(config, ctx);
        mapView = parentView;

        minZoomLevelToAppear = AppConfig.getInstance().Map_VehicleSharing_MinZoomlevel;
        if (minZoomLevelToAppear == -1)
        {
            // -1 means unset and falls back to five below the number of zoom levels, e.g. 18
            // levels gives 13.
            minZoomLevelToAppear = config.getNumberOfZoomlevels() - 5;
        }
    }

    @Override
    protected void draw(Canvas c, MapView osmv, boolean shadow)
    {

    }

    @Override
    protected void onNewMapConfig()
    {
        MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(this.zoomlevel);
        if (zoom != null)
        {
            factorX = 1.0 * zoom.numberOfTilesX * zoom.tilePixelWidth / zoom.realWidth;
            factorY = 1.0 * zoom.numberOfTilesY * zoom.tilePixelHeight / zoom.realHeight;
        }
    }

    protected double getFactorX()
    {
        return factorX;
    }

    protected double getFactorY()
    {
        return factorY;
    }

    /**
     * Tries the point's own icon, then its first tag in lower case, then "map_type_" plus the
     * type, then the bare type; e.g. type station tries map_type_station before station, and the
     * result can still be null.
     */
    protected Bitmap getIcon(PointLayer.InteractablePoint point)
    {
        Bitmap icon = point.getIcon();
        if ((icon == null) && (point.odv.getTags() != null) && !point.odv.getTags().isEmpty())
        {
            icon = ImageHelper.getBitmap(context, point.odv.getTags().get(0).toLowerCase());
        }

        if (icon == null)
        {
            icon = ImageHelper.getBitmap(context, "map_type_" + point.odv.getType());
        }

        if (icon == null)
        {
            icon = ImageHelper.getBitmap(context, point.odv.getType());
        }

        return icon;
    }

    public boolean isRequestBikeStations()
    {
        return requestBikeStations;
    }

    public boolean isRequestCarStations()
    {
        return requestCarStations;
    }

    /**
     * Starts the queue head only when idle and records its ID first; it is called after queueing
     * and after each response or abort, so the queue drains one request at a time.
     */
    private void nextRequest()
    {
        if (activeRequest == null && !requestQueue.isEmpty())
        {
            activeRequest = requestQueue.remove(0);
            synchronized (requestIDs)
            {
                requestIDs.add(activeRequest.getRequestID());
            }

            activeRequest.start();
        }
    }

    @Override
    public void onAborted(HttpRequest request)
    {
        Log.d(LOG_TAG, "Aborted!");
        // An abort frees the slot like a finished response, so the queue keeps draining.
        activeRequest = null;
        nextRequest();
    }

    @Override
    public void onContentUpdate(HttpRequest request)
    {
        // not needed here
    }

    @Override
    public void onContentUpdate(Object source, Object newContent)
    {
        // Objects are accepted only from an enabled overlay while the active request is still
        // active.
        if (isEnabled() && activeRequest != null && activeRequest.isActive())
        {
            if (newContent != null && newContent instanceof Odv)
            {
                Odv odv = (Odv) newContent;
                if (!containsPoint(odv))
                {
                    Marker marker = mapView.addPoint(odv, 1);
                    // Uses the configured value directly, not the fallback computed in the
                    // constructor.
                    marker.setMinZoomLevelToAppear(AppConfig.getInstance().Map_VehicleSharing_MinZoomlevel);
                    synchronized (pointList)
                    {
                        pointList.add(marker);
                    }
                }
            }
        }
    }

    /**
     * Matches by equalsForEFA against each marker's object, holding the overlay monitor and the
     * list lock.
     */
    private synchronized boolean containsPoint(Odv odv)
    {
        synchronized (pointList)
        {
            boolean result = false;
            for (Marker entry : pointList)
            {
                if (odv.equalsForEFA(entry.odv))
                {
                    result = true;
                    break;
                }
            }
            return result;
        }
    }

    @Override
    public void onResponseReceived(HttpRequest request)
    {
        @SuppressWarnings("unused")
        CoordRequest request1 = (CoordRequest) request;
        // Completion frees the slot; e.g. with bike and car queued, the bike response ends and the
        // car request starts.
        activeRequest = null;
        nextRequest();
    }

    public void removeAllPoints()
    {
        // Iterates under the lock that guards clear and add, so a concurrent add during removal
        // is excluded.
        synchronized (pointList)
        {
            for (Marker point : pointList)
            {
                mapView.removePoint(point);
            }

            pointList.clear();
        }
    }

    /**
     * Returns the height.
     * 
     * @return the height
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * Returns the width.
     * 
     * @return the width
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * Requesting a point from the server.
     */
    public void requestPoints()
    {
        if ((mapView.getMapCenterOdv() != null) && !isMoving)
        {
            if (mapView.getZoomLevel() >= minZoomLevelToAppear)
            {
                // Half the larger span of the visible box in microdegrees becomes the search
                // radius.
                int latRad = Math.abs(mapView.getProjection().getBoundingBox().getLatSouthE6() - mapView.getProjection().getBoundingBox().getLatNorthE6()) / 2;
                int lonRad = Math.abs(mapView.getProjection().getBoundingBox().getLonEastE6() - mapView.getProjection().getBoundingBox().getLonWestE6()) / 2;

                int rad = 0;

                if (latRad > lonRad)
                {
                    rad = latRad;
                }
                else
                {
                    rad = lonRad;
                }
                
                // Bike requests filter for CALL_A_BIKE plus bike sharing, car requests for car
                // sharing only; with both types disabled nothing is queued.
                if (requestBikeStations)
                {
                    CoordRequest request = new CoordRequest(mapView.getMapCenterOdv(), rad, this, getContext());
                    request.setMaxObjectNum(500);
                    request.setLiveListener(this);
                    if (mapView.getZoomLevel() >= minZoomLevelToAppear)
                    {
                        request.addFilter("CALL_A_BIKE");
                        request.addVehicleSharing("bike");
                    }
                    requestQueue.add(request);
                }
    
                if (requestCarStations)
                {
                    CoordRequest request = new CoordRequest(mapView.getMapCenterOdv(), rad, this, getContext());
                    request.setMaxObjectNum(500);
                    request.setLiveListener(this);
                    if (mapView.getZoomLevel() >= minZoomLevelToAppear)
                    {
                        request.addVehicleSharing("car");
                    }
                    requestQueue.add(request);
                }

                // If a request is still active, the new ones wait until it responds or is aborted.
                nextRequest();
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

        // Movement aborts the active request and drops everything queued, so no outdated area is
        // fetched afterwards.
        if (activeRequest != null)
        {
            activeRequest.abort();
            activeRequest = null;
        }
        requestQueue.clear();

        if (wasMoving && !isMoving && (mapView.getZoomLevel() >= minZoomLevelToAppear))
        {
            requestPoints();
        }
    }

    public void setRequestBikeStations(boolean requestBikeStations)
    {
        this.requestBikeStations = requestBikeStations;
        // Toggling clears existing markers but requests nothing; the new setting takes effect on
        // the next requestPoints.
        removeAllPoints();
    }

    public void setRequestCarStations(boolean requestCarStations)
    {
        this.requestCarStations = requestCarStations;
        removeAllPoints();
    }

    /**
     * Stores the view size and requests the points for it.
     */
    @Override
    public void setSize(int width, int height)
    {
        super.setSize(width, height);
        this.width = width;
        this.height = height;
        requestPoints();

    }

    @Override
    public void updateViewport(Odv center, int zoomlevel)
    {
        boolean isZoomLevelChange = (this.zoomlevel != zoomlevel);
        if (isZoomLevelChange)
        {
            this.zoomlevel = zoomlevel;
        }

        boolean isZoomOut = mapView.getZoomLevel() > zoomlevel;
        boolean viewportChanged = isZoomLevelChange
            || mapView.getMapCenterOdv().getCoordX() != center.getCoordX()
            || mapView.getMapCenterOdv().getCoordY() != center.getCoordY();

        super.updateViewport(center, zoomlevel);
        /**
         * Checks if request is needed to be submitted or cancelled
         * and listens to the Zoom Level.
         */

        if (zoomlevel >= minZoomLevelToAppear)
        {
            // Zooming out aborts, empties the queue and clears markers before the wider area is
            // requested.
            if (isZoomOut)
            {
                if (activeRequest != null)
                {
                    activeRequest.abort();
                    activeRequest = null;
                }
                requestQueue.clear();

                removeAllPoints();
            }

            if (viewportChanged)
            {
                requestPoints();
            }
        }
        else
        {
            // Below the threshold nothing is requested; active and queued requests are dropped and
            // all markers removed.
            if (activeRequest != null)
            {
                activeRequest.abort();
                activeRequest = null;
            }
            requestQueue.clear();
            removeAllPoints();
        }
    }

    @Override
    public void setEnabled(boolean pEnabled)
    {
        super.setEnabled(pEnabled);
        if (!pEnabled)
        {
            // Cancels every remembered ID through the request manager; the queue and active
            // request are left as they are.
            for (Long requestID : requestIDs)
            {
                HttpRequestManager.getInstance().cancelRequest(requestID);
            }
        }
    }
}

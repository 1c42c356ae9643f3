/*
 * Fetches park-and-ride and bike-and-ride points around the map centre and adds them to the
 * MapView as markers; the overlay itself draws nothing. requestPoints queues one CoordRequest per
 * enabled kind. nextRequest starts them one at a time as activeRequest, and each response or abort
 * starts the next. Points arrive through the live listener in onContentUpdate, where duplicates
 * are dropped. Map movement, zooming out or dropping below the minimum zoom aborts the active
 * request and clears the queue, and the last two also remove the markers.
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

public class ParkAndRideOverlay extends Overlay implements IHttpListener, LiveUpdateListener {
	public static final String LOG_TAG = "ParkAndRideOverlay";
	
	private final MapView mapView;
	private CoordRequest activeRequest;
	/**
	 * Pending requests waiting behind activeRequest, consumed from the front by nextRequest.
	 */
	private final List<CoordRequest> requestQueue = Collections.synchronizedList(new ArrayList<CoordRequest>());
	
	protected double factorX, factorY;
	private boolean requestParkAndRide = true;
	private boolean requestBikeAndRide = true;
	
	/**
	 * IDs of the last 100 started requests, kept so setEnabled(false) can cancel them.
	 */
	private final RingBuffer<Long> requestIDs = new RingBuffer<Long>(100);
	
	int width,height;
	
	private boolean isMoving;
	
	private ArrayList<Marker> pointList;

	public ParkAndRideOverlay(Context ctx, MapConfiguration config, MapView mapView) {
		super(config, ctx);
		
		this.pointList = new ArrayList<Marker>();
		this.mapView = mapView;
		// -1 means "not configured" and falls back to five levels below the level count, e.g. 18
		// levels gives 13.
		this.minZoomLevelToAppear = AppConfig.getInstance().Map_ParkAndRide_MinZoomlevel;
		if(this.minZoomLevelToAppear==-1) {
			minZoomLevelToAppear=config.getNumberOfZoomlevels()-5;
		}
	}

	@Override
	protected void draw(Canvas c, MapView osmv, boolean shadow) {
		// not drawing anything
	}
	
	@Override
	protected void onNewMapConfig() {
		// Unlike the position overlay, the zoom configuration is indexed by zoomlevel without an
		// offset.
		MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevel);
		if(zoom!=null) { 
			factorX = (zoom.numberOfTilesX * 1.0 * zoom.tilePixelWidth) / zoom.realWidth;
			factorY = (zoom.numberOfTilesY * 1.0 * zoom.tilePixelHeight) / zoom.realHeight;
		}
	}

	protected double getFactorX() {
		return factorX;
	}

	protected double getFactorY() {
		return factorY;
	}
	
	protected Bitmap getIcon(PointLayer.InteractablePoint point) {
		// Icon lookup order: the point's own icon, then its first tag lowercased, then "map_type_"
		// plus its type, then the bare type.
		Bitmap icon = point.getIcon();
		if(icon==null && point.odv.getTags()!=null && !point.odv.getTags().isEmpty()) {			
			icon = ImageHelper.getBitmap(context, point.odv.getTags().get(0).toLowerCase());
		}
		if(icon==null) {
			icon = ImageHelper.getBitmap(context, "map_type_"+point.odv.getType());
		}
		if(icon==null) {
			icon = ImageHelper.getBitmap(context, point.odv.getType());
		}
		return icon;
	}	
	
	public boolean isRequestParkAndRide() {
		return requestParkAndRide;
	}

	public boolean isRequestBikeAndRide() {
		return requestBikeAndRide;
	}

	/**
	 * Takes the queue head, records its ID under the buffer's lock and starts it; an empty queue
	 * instead asks the map to redraw.
	 */
	private void nextRequest() {
		if(!requestQueue.isEmpty()) {
			activeRequest = requestQueue.remove(0);
			synchronized(requestIDs) {
				requestIDs.add(activeRequest.getRequestID());
			}
			activeRequest.start();
		} else {
			mapView.postInvalidate();
		}
	}
	
	@Override
	public void onAborted(HttpRequest request) {
		Log.d(LOG_TAG, "Aborted!");
		
		this.activeRequest = null;
		nextRequest();
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		
	}

	@Override
	public synchronized void onContentUpdate(Object source, Object newContent) {
		// Content is accepted only while the overlay is enabled and a request is running, and only
		// if it is an Odv.
		if(this.isEnabled() && activeRequest!=null && activeRequest.isActive() && newContent instanceof Odv) {
			Odv odv = (Odv)newContent;
			if(!containsPoint(odv)) {
				Marker marker = mapView.addPoint(odv, 1);
				marker.setMinZoomLevelToAppear(AppConfig.getInstance().Map_ParkAndRide_MinZoomlevel);
				this.pointList.add(marker);
			}
		}
	}

	private synchronized boolean containsPoint(Odv odv) {
		for(Marker marker: this.pointList) {
			// A point is a duplicate when a marker has the same title as its name without platform
			// and the same AllowedMOT attribute; markers lacking AllowedMOT never match.
			if(odv.getFullNameWithoutPlatform().equals(marker.getTitle())
					&& marker.odv.getAttributes().containsKey("AllowedMOT")
					&& marker.odv.getAttributes().get("AllowedMOT").equals(odv.getAttributes().get("AllowedMOT"))) {
 				return true;
			}
		}
		return false;
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		CoordRequest stopFinderRequest = (CoordRequest)request;
		// The response body is not read here, since points already arrived through the live
		// listener; this only advances the queue.
		this.activeRequest = null;
		nextRequest();
	}

	public synchronized void removeAllPoints() {
		for(Marker point: pointList) {
			mapView.removePoint(point);
		}
		pointList.clear();
		mapView.postInvalidate();
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public void requestPoints() {
		if(mapView.getMapCenterOdv()==null || isMoving || mapView.getZoomLevel()<minZoomLevelToAppear) {
			return;
		}
		// Despite the names, the first span is latitude and the second longitude, both in
		// microdegrees. The radius is half the larger one: spans of 20000 and 30000 give 15000.
		int widthInMicroDegree = Math.abs(mapView.getProjection().getBoundingBox().getLatSouthE6() - mapView.getProjection().getBoundingBox().getLatNorthE6());
		int heightInMicroDegree = Math.abs(mapView.getProjection().getBoundingBox().getLonEastE6() - mapView.getProjection().getBoundingBox().getLonWestE6());
		int radius = widthInMicroDegree/2;
		// use the larger of the two half extents
		if(radius<heightInMicroDegree/2) {
			radius = heightInMicroDegree/2;
		}
		
		if(requestParkAndRide) {
			final CoordRequest createRequest = new CoordRequest(mapView.getMapCenterOdv(), radius, this, getContext());
			createRequest.setMaxObjectNum(500);
			createRequest.setLiveListener(this);
			if(mapView.getZoomLevel()>=minZoomLevelToAppear){
                createRequest.getAdditionalParameters().put("parkingSearchMethod", "RADIAL");
				// The two requests differ only in parkObjMOT_1; both use the same radius as their
				// parking distance.
				createRequest.getAdditionalParameters().put("parkingObjectType", "16");
				createRequest.getAdditionalParameters().put("parkObjMOT_1", "106");
				createRequest.getAdditionalParameters().put("parkingMaxDistance", ""+radius);
			}
			requestQueue.add(createRequest);
		}
		if(requestBikeAndRide) {
			final CoordRequest createRequest = new CoordRequest(mapView.getMapCenterOdv(), radius, this, getContext());
			createRequest.setMaxObjectNum(500);
			createRequest.setLiveListener(this);
			if(mapView.getZoomLevel()>=minZoomLevelToAppear){
                createRequest.getAdditionalParameters().put("parkingSearchMethod", "RADIAL");
				createRequest.getAdditionalParameters().put("parkingObjectType", "16");
				createRequest.getAdditionalParameters().put("parkObjMOT_1", "107");
				createRequest.getAdditionalParameters().put("parkingMaxDistance", ""+radius);
			}
			requestQueue.add(createRequest);
		}
		// Starts a request only if none is running; otherwise the new ones wait in the queue.
		if(activeRequest==null) {
			nextRequest();
		}

	}
	
	@Override
	public void setMoving(boolean isMoving) {
		// Any change in moving state aborts and clears pending work; fetching resumes only on the
		// change from moving to stopped at a sufficient zoom.
		super.setMoving(isMoving);
		boolean wasMoving = this.isMoving;
		this.isMoving = isMoving;
		if(activeRequest!=null) {
			activeRequest.abort();
			activeRequest = null;
		}
		requestQueue.clear();
		if(wasMoving && !isMoving) {
			if(mapView.getZoomLevel()>=minZoomLevelToAppear) {
				requestPoints();
			}
		}
	}

	public void setRequestBikeAndRide(boolean requestBikeAndRide) {
		this.requestBikeAndRide = requestBikeAndRide;
		// Toggling a kind clears all markers but does not request again.
		removeAllPoints();
	}

	public void setRequestParkAndRide(boolean requestParkAndRide) {
		this.requestParkAndRide = requestParkAndRide;
		removeAllPoints();
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		this.width = width;
		this.height = height;
		// A size change triggers a fetch, subject to the guards at the top of requestPoints.
		requestPoints();
	}

	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		boolean isZoomLevelChange = this.zoomlevel!=zoomlevel;
		if(isZoomLevelChange) {
			this.zoomlevel = zoomlevel;
		}
		// Zooming out is detected by comparing the view's current level with the new one, and it
		// discards existing markers before refetching.
		boolean isZoomOut = mapView.getZoomLevel()>zoomlevel;
		// Movement here means a zoom change or a centre different from the view's, read before
		// super.updateViewport runs.
		boolean isMoving = isZoomLevelChange || mapView.getMapCenterOdv().getCoordX()!=center.getCoordX() || mapView.getMapCenterOdv().getCoordY()!=center.getCoordY();
		super.updateViewport(center, zoomlevel);
		if(zoomlevel>=minZoomLevelToAppear) {
			if(isZoomOut) {
				if(activeRequest!=null) {
					activeRequest.abort();
					activeRequest = null;
				}
				requestQueue.clear();
				removeAllPoints();
			}
			if(isMoving) {
				requestPoints();
			}
		} else {
			// Below the minimum zoom, all pending work and every marker are dropped.
			if(activeRequest!=null) {
				activeRequest.abort();
				activeRequest = null;
			}
			requestQueue.clear();
			removeAllPoints();
		}
	}

	@Override
	public void setEnabled(boolean pEnabled) {
		super.setEnabled(pEnabled);
		if(!pEnabled) {
			// Cancels every recorded ID, including requests that already finished; enabling again
			// does not refetch.
			for(Long requestID: requestIDs) {
				HttpRequestManager.getInstance().cancelRequest(requestID);
			}
		}
	}

}

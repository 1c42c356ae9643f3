package com.ixvatro.common.map.layer;

import android.content.Context;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.util.ArrayList;

/**
 * The stops and POIs around the shown part of the map: when the map stops moving at a zoom level
 * of at least Map_Surroundings_MinZoomlevel, they are requested from the journey planner (coord
 * request) and shown as points as they arrive.
 */
public class SurroundingPointsLayer extends PointLayer implements IHttpListener {

	private final String poiDrawClasses;
	private final String gisPointDrawClasses;
	private final int minZoomlevelToShow;
	private final int minZoomlevelToShowPOIs;
	private CoordRequest request;

	public SurroundingPointsLayer(Context context, MapConfiguration config, String poiDrawClasses,
			String gisPointDrawClasses, int tooltipStyle, boolean isMapRotating) {
		super(context, config, tooltipStyle, isMapRotating);
		this.poiDrawClasses = poiDrawClasses;
		this.gisPointDrawClasses = gisPointDrawClasses;
		int min = AppConfig.getInstance().Map_Surroundings_MinZoomlevel;
		if (min == -1 && config != null) {
			min = config.getNumberOfZoomlevels() - 2; // not configured: two levels below the closest
		}
		minZoomlevelToShow = min;
		int minPOIs = AppConfig.getInstance().Map_Surroundings_POI_MinZoomlevel;
		minZoomlevelToShowPOIs = minPOIs == -1 ? minZoomlevelToShow : minPOIs;
	}

	private void abortRequest() {
		if (request != null) {
			request.abort();
			request = null;
		}
	}

	@Override
	public void onAborted(HttpRequest request) {
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		addFoundPoints(request);
	}

	/**
	 * Shows the points the request found so far; results of a request that was replaced or
	 * aborted are dropped.
	 */
	private void addFoundPoints(HttpRequest source) {
		CoordRequest current = request;
		if (source != current) {
			return;
		}
		for (Odv odv : new ArrayList<Odv>(current.getFoundMatches())) {
			if (containsPoint(odv)) {
				continue;
			}
			if (odv.getIcon() == null && getContext() != null) {
				odv.setIcon(ImageHelper.getBitmap(getContext(), "map_type_" + odv.getType()));
			}
			addPoint(odv);
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		addFoundPoints(request);
	}

	private void requestPoints() {
		if (isMoving() || !getCenter().hasValidCoordinates() || getFactorX() == 0
				|| getZoomlevel() < minZoomlevelToShow) {
			return;
		}
		// half the diagonal of the view in world units covers all of it
		int radius = (int) Math.hypot(getWidth() / getFactorX() / 2, getHeight() / getFactorY() / 2);
		abortRequest();
		request = new CoordRequest(getCenter().copy(), radius, this, getContext());
		request.addFilter(CoordRequest.TYPE_STOP);
		if (getZoomlevel() >= minZoomlevelToShowPOIs) {
			if (poiDrawClasses != null && poiDrawClasses.length() > 0) {
				request.addFilter(CoordRequest.TYPE_POI_POINT, poiDrawClasses);
			}
			if (gisPointDrawClasses != null && gisPointDrawClasses.length() > 0) {
				request.addFilter(CoordRequest.TYPE_GIS_POINT, gisPointDrawClasses,
						AppConfig.getInstance().Map_Surroundings_GisPointExcludedLayers);
			}
		}
		request.start();
	}

	/** Loads the icons of the points again, e.g. after the map was in the background. */
	public void resetPointIcons() {
		synchronized (getPoints()) {
			for (InteractablePoint p : getPoints()) {
				if (getContext() != null) {
					p.odv.setIcon(ImageHelper.getBitmap(getContext(), "map_type_" + p.odv.getType()));
				}
			}
		}
		setNeedsRepaint();
	}

	@Override
	public void removeAll() {
		abortRequest();
		super.removeAll();
	}

	@Override
	public void setMoving(boolean isMoving) {
		boolean wasMoving = isMoving();
		super.setMoving(isMoving);
		if (wasMoving && !isMoving) {
			requestPoints();
		}
	}

	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		int oldZoomlevel = getZoomlevel();
		double oldX = getCenter().getCoordX(), oldY = getCenter().getCoordY();
		super.updateViewport(center, zoomlevel);
		if (zoomlevel < minZoomlevelToShow) {
			removeAll();
		} else if (zoomlevel != oldZoomlevel || center != null && (center.getCoordX() != oldX || center.getCoordY() != oldY)) {
			// a new level, or a new place the map was set to without moving (moved maps ask once they stop)
			if (zoomlevel < oldZoomlevel) {
				removeAll(); // zoomed out: the points are requested for the larger area
			}
			requestPoints();
		}
	}
}

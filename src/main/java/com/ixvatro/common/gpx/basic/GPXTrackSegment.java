/*
 * Holds the ordered track points of one GPX track segment and turns them into a Route reprojected
 * from WGS84 decimal degrees.
 */
package com.ixvatro.common.gpx.basic;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GPXTrackSegment implements Serializable
{
	private List<GPXWaypoint>  trackPoints;

	public List<GPXWaypoint> getTrackPoints() {
		return trackPoints;
	}

	public void setTrackPoints(List<GPXWaypoint> trackPoints) {
		this.trackPoints = trackPoints;
	}

	public void addTrackPoint(GPXWaypoint trackPoint) {
		if(trackPoints == null)
			trackPoints = new ArrayList<GPXWaypoint>();
		trackPoints.add(trackPoint);
	}

	/**
	 * Converts each point, in order, into a RoutePoint with x from the transformed longitude and y
	 * from the transformed latitude. A null point list yields an empty Route named mapName. The
	 * transformer's target comes from the configured map name rather than from mapName.
	 */
	public Route toRoute(String mapName)
	{
		ArrayList<RoutePoint> routePoints = new ArrayList<RoutePoint>();

		if(this.getTrackPoints() != null)
		{
			for (GPXWaypoint trackPoint : this.getTrackPoints())
			{
				CoordinateTransformer trans = new CoordinateTransformer( "WGS84[DD.ddddd]", AppConfig.getInstance().Map_Name );

				Coordinate inputCoord = new Coordinate(trackPoint.getLongitude(), trackPoint.getLatitude() );

				Coordinate outCoord = trans.transformCoordinate( inputCoord );

				routePoints.add(new RoutePoint(outCoord.getX(), outCoord.getY()));
			}
		}

		Route route = new Route(mapName);
		route.addPoints(routePoints);
		return route;
	}
}

/*
 * Holds one GPX track: its segments of track points, links, descriptive text and attached
 * elevation data. toRoute flattens every segment's points into a single Route reprojected from
 * WGS84 decimal degrees. getDurationString derives a readable duration from the point timestamps,
 * or else from the elevation data's length.
 */
package com.ixvatro.common.gpx.basic;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import java.util.ArrayList;
import java.util.List;

public class GPXTrack
{
    private String                  description;
    private ElevationData           elevationData;
    private List<GPXLink>           links;
    private String                  name;
    private String                  src;
    private List<GPXTrackSegment>   trackSegments;
    private String                  type;

    public void addLink(GPXLink link) {
        if (links == null)
            links = new ArrayList<GPXLink>();
        links.add(link);
    }

    /**
     * Creates the segment list on first use, so getTrackSegments stays null until a segment is
     * added or set.
     */
    public void addTrackSegment(GPXTrackSegment trackSegment) {
        if (trackSegments == null)
            trackSegments = new ArrayList<GPXTrackSegment>();
        trackSegments.add(trackSegment);
    }

    /**
     * Joins the points of all segments, in order, into one Route named mapName and skips segments
     * without a point list. The transformer's target comes from the configured map name, not from
     * mapName. The segment list must be non-null, since the loop dereferences it.
     */
    public Route toRoute(String mapName)
    {
        ArrayList<RoutePoint> routePoints = new ArrayList<RoutePoint>();

        for (GPXTrackSegment segment : this.getTrackSegments()) {
            if (segment.getTrackPoints() != null) {
                for (GPXWaypoint trackPoint : segment.getTrackPoints()) {

                	// A new transformer is constructed for every point.
                	CoordinateTransformer trans = new CoordinateTransformer( "WGS84[DD.ddddd]", AppConfig.getInstance().Map_Name );
                    Coordinate inputCoord = new Coordinate(trackPoint.getLongitude(), trackPoint.getLatitude() );
                    Coordinate outCoord = trans.transformCoordinate( inputCoord );
                    routePoints.add(new RoutePoint(outCoord.getX(), outCoord.getY()));

                }
            }
        }

        Route route = new Route(mapName);
        route.addPoints(routePoints);
        return route;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Measures from the first point of the first segment to the last point of the last segment, so
     * both of those segments need non-empty point lists. For example, times 1000 and 61000 pass
     * 60000 to DateTimeHelper. If either time is zero or negative, such as when it was never set,
     * or if there are no segments, the duration is estimated from the elevation data's length
     * instead, which then must be set.
     */
    public String getDurationString()
    {
        String durationString = null;

        if(trackSegments != null && trackSegments.size() > 0)
        {
            if(trackSegments != null && trackSegments.size() > 0)
            {
                GPXTrackSegment first = trackSegments.get(0);
                GPXTrackSegment last = trackSegments.get(trackSegments.size() - 1);
                long startTime = first.getTrackPoints().get(0).getTime();
                long endTime = last.getTrackPoints().get(last.getTrackPoints().size() - 1).getTime();
                if(startTime > 0 && endTime > 0)
                    durationString = DateTimeHelper.getDurationString(endTime - startTime, true);
            }
        }
        if(durationString == null)
            durationString = DateTimeHelper.getDurationString(Trip.estimateDuration(getElevationData ().getLength(), 107), true);

        return durationString;

    }

    public ElevationData getElevationData() {
        return elevationData;
    }

    public List<GPXLink> getLinks() {
        return links;
    }

    public String getName() {
        return name;
    }

    public String getSrc() {
        return src;
    }

    public List<GPXTrackSegment> getTrackSegments() {
        return trackSegments;
    }

    public String getType() {
        return type;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setElevationData(ElevationData elevationData) {
        this.elevationData = elevationData;
    }

    public void setLinks(List<GPXLink> links) {
        this.links = links;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setTrackSegments(List<GPXTrackSegment> trackSegments) {
        this.trackSegments = trackSegments;
    }

    public void setType(String type) {
        this.type = type;
    }
}

/*
 * Holds a parsed GPX document's tracks, waypoints and metadata, and converts them into the Trip
 * and Odv types of the efa package. toTrips turns each track into a Trip and each track segment
 * into a PartialTrip. Each PartialTrip's Route gets the segment's points reprojected by a
 * CoordinateTransformer built from the WGS84 decimal-degree spec and the configured map name. The
 * first and last points of a track also become the trip's origin and destination through
 * waypointToOdv. waypointsToOdvs converts the standalone waypoints with the same helper.
 */
package com.ixvatro.common.gpx.basic;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import java.util.ArrayList;
import java.util.List;

public class GPX
{
    public static GPX fromTrip(Trip trip) {
        return null;
    }

    private String                  filename;
    private GPXMetaData             metaData;
    /**
     * Created lazily by addTrack and null until then or until setTracks; toTrips treats null as no
     * tracks.
     */
    private List<GPXTrack>          tracks;
    private List<GPXWaypoint>       wayPoints;

    public void addTrack(GPXTrack track) {
        if(tracks == null)
            tracks = new ArrayList<GPXTrack>();
        tracks.add(track);
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Picks the first non-empty text in this order: track name, track description, metadata name,
     * metadata description. Empty strings count as missing, and null is returned when all four are
     * missing. The track itself must not be null.
     */
    public String getLabelOfTrack(GPXTrack track) {
        String label;
        if(track.getName() != null && track.getName().length() > 0)
            label = track.getName();
        else if(track.getDescription() != null && track.getDescription().length() > 0)
            label = track.getDescription();
        else if(metaData != null && metaData.getName() != null && metaData.getName().length() > 0)
            label = metaData.getName();
        else if(metaData != null && metaData.getDescription() != null && metaData.getDescription().length() > 0)
            label = metaData.getDescription();
        else
            label = null;

        return label;
    }

    public GPXMetaData getMetaData() {
        return metaData;
    }

    public List<GPXTrack> getTracks() {
        return tracks;
    }

    public List<GPXWaypoint> getWayPoints() {
        return wayPoints;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setMetaData(GPXMetaData metaData) {
        this.metaData = metaData;
    }

    public void setTracks(List<GPXTrack> tracks) {
        this.tracks = tracks;
    }

    public void setWayPoints(List<GPXWaypoint> wayPoints) {
        this.wayPoints = wayPoints;
    }

    /**
     * Builds one Trip per track, in track order. A null track list gives an empty list, and so
     * does a failure to create the transformer, which is logged rather than thrown.
     */
    public List<Trip> toTrips() {
        List<Trip> trips;
        if(tracks == null)
            trips = new ArrayList<Trip>(0);
        else
        {
            trips = new ArrayList<Trip>(tracks.size());
            CoordinateTransformer coordTransformer;
            try {
                coordTransformer = new CoordinateTransformer("WGS84[DD.ddddd]", AppConfig.getInstance().Map_Name);
            } catch (Exception ex) {
                MDVLogger.e("Coordinate Transformation", "Error while converting GPX to Trips! Aborting conversion...", ex);
                trips = new ArrayList<Trip>(0);
                return trips;
            }

            for(GPXTrack track : tracks)
            {
                Trip trip = new Trip();
                // The trip is added before it is filled, so a track without segments still yields
                // an empty Trip.
                trips.add(trip);

                trip.setElevationData(track.getElevationData());
                trip.setLabel(getLabelOfTrack(track));

                if(track.getTrackSegments() != null)
                {
                    int trkSegPos = 0;
                    for(GPXTrackSegment trkSeg : track.getTrackSegments())
                    {
                        PartialTrip pt = new PartialTrip ();
                        Route route = new Route();
                        pt.setRoute(route);
                        trip.addPartialTrip(pt);

                        if(trkSeg.getTrackPoints() != null)
                        {
                            int trkPtPos = 0;
                            for(GPXWaypoint trkPt : trkSeg.getTrackPoints())
                            {
                                // Only the first point of the first segment sets an origin, and
                                // only the last point of the last segment sets a destination, each
                                // on its own segment's PartialTrip. With segments of 3 and 2
                                // points, the origin is segment 0 point 0 and the destination is
                                // segment 1 point 1. A one-point track gets an origin but no
                                // destination, because the else-if is skipped.
                                if(trkPtPos == 0 && trkSegPos == 0)
                                    pt.setOrigin(waypointToOdv(trkPt));
                                else if(trkPtPos == trkSeg.getTrackPoints().size() - 1 && trkSegPos == track.getTrackSegments().size() - 1)
                                    pt.setDestination (waypointToOdv(trkPt));

                                // Coordinate takes longitude first, so x is longitude and y is
                                // latitude.
                                Coordinate coord = new Coordinate (trkPt.getLongitude(), trkPt.getLatitude());
                                coord = coordTransformer.transformCoordinate(coord);

                                // Route stores floats, so the transformed doubles are narrowed
                                // here.
                                route.addPoint ((float)coord.getX(), (float)coord.getY());

                                trkPtPos++;
                            }
                        }
                        trkSegPos++;
                    }
                }
            }
        }
        return trips;
    }

    /**
     * Keeps waypoint order and drops any waypoint whose conversion returns null. The transformer
     * built here only serves as a check: if it cannot be created, an empty list is returned, while
     * each waypoint is converted with its own transformer.
     */
    public List<Odv> waypointsToOdvs()
    {
        List<Odv> list;
        if(wayPoints == null)
            list = new ArrayList<Odv>(0);
        else
        {
            list = new ArrayList<Odv>(wayPoints.size());
            CoordinateTransformer coordTransformer;
            try {
                coordTransformer = new CoordinateTransformer("WGS84[DD.ddddd]", AppConfig.getInstance().Map_Name);
            } catch (Exception ex) {
                MDVLogger.e("Coordinate Transformation", "Error while converting GPX to Trips! Aborting conversion...", ex);
                list = new ArrayList<Odv>(0);
                return list;
            }
            for(GPXWaypoint wpt : wayPoints)
            {
                Odv odv = waypointToOdv (wpt);
                if(odv != null)
                    list.add(odv);
            }
        }
        return list;
    }

    /**
     * Creates a new transformer per call and returns null after logging if that fails; toTrips
     * passes such a null on as the origin or destination.
     */
    private Odv waypointToOdv(GPXWaypoint wpt)
    {
        CoordinateTransformer coordTransformer;
        try {
            coordTransformer = new CoordinateTransformer("WGS84[DD.ddddd]", AppConfig.getInstance().Map_Name);
        } catch (Exception ex) {
            MDVLogger.e("Coordinate Transformation", "Error while converting GPX to Trips! Aborting conversion...", ex);
            return null;
        }

        Coordinate coord = new Coordinate (wpt.getLongitude(), wpt.getLatitude());
        coord = coordTransformer.transformCoordinate(coord);

        Odv odv = new Odv(coord.getX(), coord.getY());
        odv.setName(wpt.getName());
        odv.setDescription(wpt.getDescription());
        return odv;
    }
}

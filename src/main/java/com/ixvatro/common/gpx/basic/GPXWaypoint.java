/*
 * A serializable GPX point holding position, altitude, timestamp, descriptive text and links; it
 * is used for track points and for standalone waypoints.
 */
package com.ixvatro.common.gpx.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GPXWaypoint implements Serializable {
    private double      altitude;
    private String      description;
    private double      latitude;
    private List<GPXLink> links;
    private double      longitude;
    /**
     * Stays 0 when never set; GPXTrack.getDurationString treats a non-positive time as missing and
     * falls back to an estimate.
     */
    private long        time;
    private String      name;
    private String      src;
    private String      type;

    /**
     * Leaves latitude, longitude and altitude at 0 until the setters are called.
     */
    public GPXWaypoint() {

    }

    /**
     * Latitude comes first here, whereas the Coordinate built in GPX and GPXTrackSegment takes
     * longitude first.
     */
    public GPXWaypoint (double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Creates the link list on first use. A copy made before then keeps a null list of its own,
     * while copies made afterwards share this list.
     */
    public void addLink(GPXLink link) {
        if (links == null)
            links = new ArrayList<GPXLink>();
        links.add(link);
    }

    /**
     * Shallow copy: the links list is shared with the original, so adding a link to one changes
     * both. The time field is copied as well.
     */
    public GPXWaypoint copy ()
    {
        GPXWaypoint clone = new GPXWaypoint (latitude, longitude);
        clone.altitude = altitude;
        clone.time = time;
        clone.description = description;
        clone.links = links;
        clone.name = name;
        clone.src = src;
        clone.type = type;
        return clone;
    }

    public double getAltitude() {
        return altitude;
    }

    public String getDescription() {
        return description;
    }

    public double getLatitude() {
        return latitude;
    }

    public List<GPXLink> getLinks() {
        return links;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getSrc() {
        return src;
    }

    public long getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLinks(List<GPXLink> links) {
        this.links = links;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }
}

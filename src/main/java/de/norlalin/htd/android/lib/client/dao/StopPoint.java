package de.norlalin.htd.android.lib.client.dao;

import de.norlalin.htd.android.lib.ausk.RouteParameter;

/**
 * Represents a stop (boarding location, station, etc.)
 */
public class StopPoint {

    /**
     * All string fields default to empty, never null.
     */
    protected String name = "";
    protected String code = "";

    protected String city = "";
    protected String shortName = "";

    /**
     * Stays null unless set elsewhere, so callers of getStopDetails must allow for null.
     */
    protected RouteParameter stopDetails = null;


    /** Returns the short form of the stop
     * Note: may return an empty string
     */
    public String getShortName() {
        return shortName;
    }


    /** Code of the stop point
     * Note: may return an empty string
     */
    public String getCode() {
        return code;
    }

    /**
     * Name of the city or town
     * @return City name
     */
    public String getCity() {
        return city;
    }

    /**
     * Stop point name
     * @return Name of the stop point
     */
    public String getName() {
        return name;
    }

    public RouteParameter getStopDetails() {
        return stopDetails;
    }
}

/*
 * Transit line data with name, line number, origin, destination and a stop list; only the name and
 * the deprecated stop list can be read from outside.
 */
package de.norlalin.htd.android.lib.client.dao;

import de.norlalin.htd.android.lib.dbobj.LocationRecord;

import java.util.Vector;

/** Line with name, origin, destination and stops
 *
 */
public class LineRecord {

    protected String name = "";

    protected LocationRecord origin = new LocationRecord();
    protected LocationRecord destination = new LocationRecord();

    protected String lineNumber = "";

    @Deprecated
    public Vector getStops() {
        return stops;
    }

    /**
     * Name of the line
     */
    public String getName() {
        return name;
    }

    /**
     * stops starts as null, not as an empty Vector, so getStops returns null until a subclass
     * assigns it.
     */
    protected Vector stops = null;
}

/*
 * Stop with display prefix, name, code, type, sort key, location, usage, notes and time bounds. It
 * is built empty or through the full constructor, then adjusted with setters. getDisplayName and
 * isEmpty derive their results from prefix, name and location.
 */
package de.norlalin.htd.android.lib.client.dao;

import android.location.Location;

import java.util.Calendar;

/**
 * Represents a stop.
 */
public class StopRecord {

    protected String prefix = "";

    protected String name = "";

    protected String code = "";

    protected int type = 0;
    /**
     * -1 is kept by records built with the empty constructor.
     */
    protected long sortKey = -1;
    protected Location location = null;
    protected String description = "";

    protected PointUsageType usage = PointUsageType.POINT_USAGE_UNKNOWN;
    protected String notes = "";

    protected Calendar validFrom = null;
    protected Calendar validTo = null;

    protected Calendar departure = null;
    protected Calendar arrival = null;

    public StopRecord() {
        //default constructor for empty initialization
    }

    /**
     * Leaves notes, validFrom, validTo, departure and arrival at their defaults.
     */
    public StopRecord(String prefix, String name, Location location, long sortKey, int type, String code, String description, PointUsageType usage) {
        this.prefix = prefix;
        this.name = name;
        this.type = type;
        this.sortKey = sortKey;

        this.code = code;
        this.description = description;
        this.usage = usage;

        this.location = location;
    }

    public String getName() {
        return name;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSortKey() {
        return sortKey;
    }

    public String getDescription() {
        return description;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Prepends the prefix and a space unless the name already starts with it: prefix "Mitte" and
     * name "Rathaus" give "Mitte Rathaus", while "Mitte Rathaus" stays unchanged. An empty prefix
     * always matches, so the name is returned as is; a null name or prefix throws
     * NullPointerException.
     */
    public String getDisplayName() {
        String tmpName = name;
        if(!tmpName.startsWith(prefix)) {
            tmpName = prefix + " " + tmpName;
        }
        return tmpName;
    }

    /** Returns true if no information on the stop is available
     */
    public boolean isEmpty() {
        // True only when location is null and both prefix and name are null or zero-length; e.g. a
        // null location with prefix "" and name "Hbf" gives false. Code, description and the other
        // fields are ignored.
        boolean emptyLocation = (location == null);
        if(!(prefix == null || prefix.length() == 0)
                || !(name == null || name.length() == 0)) {
            emptyLocation = false;
        }
        return emptyLocation;
    }

    public String getNotes() {
        return notes;
    }
}

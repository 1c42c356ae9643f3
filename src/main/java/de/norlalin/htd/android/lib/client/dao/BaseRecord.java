/*
 * Base record whose title, timestamp, category and description are filled by subclasses through
 * protected fields; the public methods only read them.
 */
package de.norlalin.htd.android.lib.client.dao;

import java.util.Calendar;

/** Base class for items offering basic meta data
 *
 */
public class BaseRecord {

    protected String title = "";
    protected long timeMillis = 0;
    protected int count = 0; // deprecated
    protected String category = "";
    protected String description = "";

    public String getTitle() {
        return title;
    }

    /**
     * Builds a new Calendar in the default time zone from timeMillis on every call, so callers can
     * change the result without touching the record; with the default 0 it yields the epoch.
     */
    public Calendar getTimestamp() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);
        return cal;
    }

    /** Deprecated
     */
    @Deprecated
    public int getCount() {
        return count;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

}

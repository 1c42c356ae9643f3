/*
 * Record with a label, four Calendar timestamps, an optional result and a dirty flag; only
 * lastUpdated can be read.
 */
package de.norlalin.htd.android.lib.client.dao;

import de.norlalin.htd.android.lib.ausk.VehicleSegment;

import java.util.Calendar;

/** Record holding a label, several timestamps and an optional information result
 */
public class TimestampedRecord {

    private String label = "";
    /**
     * Each Calendar is set to the construction time in the default time zone, and getLastUpdated
     * hands out the mutable instance itself.
     */
    private Calendar created = Calendar.getInstance();
    private Calendar validFrom = Calendar.getInstance();
    private Calendar validUntil = Calendar.getInstance();
    private Calendar lastUpdated = Calendar.getInstance();

    private VehicleSegment auskunftResult = null;
    private boolean dirty = false;

    public Calendar getLastUpdated()  {
        return lastUpdated;
    }
}

/*
 * Describes a route with origin and destination locations, planned and bounding times, a label, a
 * segment list and selection and cancellation flags. Only the label is public; subclasses use the
 * rest.
 */
package de.norlalin.htd.android.lib.client.dao;

import de.norlalin.htd.android.lib.ausk.VehicleSegment;
import de.norlalin.htd.android.lib.dbobj.LocationRecord;

import java.util.Calendar;
import java.util.Vector;

/**
 * Journey (route information) with origin, destination, times and segments.
 */
public class Journey {

    protected LocationRecord origin = new LocationRecord();
    protected LocationRecord destination = new LocationRecord();

    protected Calendar startTime = null;
    protected Calendar earliestStart = null;
    protected Calendar endTime = null;
    protected Calendar latestEnd = null;

    protected String label = "";

    protected VehicleSegment auskunft = null;

    protected boolean selected = false;

    protected Vector segments = new Vector();

    protected boolean cancelled = false;

    /**
     * Assigns the same values the field initializers already hold; segments, selected and
     * cancelled keep their initializer values.
     */
    public Journey() {
        origin = new LocationRecord();
        destination = new LocationRecord();
        startTime = null;
        earliestStart = null;
        endTime = null;
        latestEnd = null;
        label = "";
        auskunft = null;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Requires both startTime and endTime, which start out null. Integer division truncates:
     * 10:00:00 to 10:45:59 is 2759000 ms, and 2759000 / 60000 gives 45; an end before the start
     * gives a negative result.
     */
    protected int getDurationMinutes() {

        return (int)((endTime.getTimeInMillis() - startTime.getTimeInMillis()) / 60000);
    }
}

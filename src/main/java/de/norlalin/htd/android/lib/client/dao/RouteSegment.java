/*
 * Route segment with label, index, street, city and duration; only duration can be read publicly.
 */
package de.norlalin.htd.android.lib.client.dao;

public class RouteSegment {

    protected String label = "";
    protected int index = 0;
    protected String street = "";

    protected String city = "";

    protected int duration = 0;

    public int getDuration() {
        return duration;
    }
}

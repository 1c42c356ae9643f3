/*
 * Turns one journey element of an XML DOM response into a timestamped record holding a stop text,
 * several date-times, a real-time flag and a VehicleSegment built from a nested element. The
 * constructor walks the direct children once and matches each by exact node name. Unknown names
 * are ignored, and a field whose element is absent keeps its default. HsmResultFragment reads the
 * date-time, vehicle and real-time flag to build its rows, and uses getLastUpdated and
 * getLaterTrip to page the search time backward and forward.
 */
package de.norlalin.htd.android.lib.hsm;

import android.util.Log;

import de.norlalin.htd.android.lib.ausk.VehicleSegment;
import de.norlalin.htd.android.lib.client.dao.TimestampedRecord;
import de.norlalin.htd.android.lib.util.DateUtil;

import java.util.Calendar;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HsmJourney extends TimestampedRecord {
    private String stopText = "";
    /**
     * Each calendar defaults to the moment of construction, so a missing element gives the current
     * time rather than null.
     */
    private Calendar dateTime = Calendar.getInstance();
    private Calendar targetDateTime = Calendar.getInstance();
    private Calendar laterTrip = Calendar.getInstance();
    private Calendar earlierTrip = Calendar.getInstance();
    /**
     * Stays null when no vehicle child is present.
     */
    private VehicleSegment vehicle = null;
    private boolean realtime = false;

    public HsmJourney(Node node) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // Text elements read only the first child's node value; an element with no children
            // is skipped, so its field keeps the default.
            if (children.item(i).getFirstChild() == null
                    && children.item(i).getNodeName().compareTo("fahrzeug") != 0) {
                continue;
            }
            if (children.item(i).getNodeName().compareTo("haltestelleText") == 0) {
                this.stopText = children.item(i).getChildNodes().item(0).getNodeValue();
            } else if (children.item(i).getNodeName().compareTo("fahrzeug") == 0) {
                // Vehicle elements are exempt from the empty-child skip above, so even a childless
                // one is passed to VehicleSegment.
                this.vehicle = new VehicleSegment(children.item(i));
            } else if (children.item(i).getNodeName().compareTo("datumZeit") == 0) {
                this.dateTime = DateUtil.parseXmlDate(children.item(i).getChildNodes().item(0).getNodeValue());
            } else if (children.item(i).getNodeName().compareTo("datumZeitSoll") == 0) {
                this.targetDateTime = DateUtil.parseXmlDate(children.item(i).getChildNodes().item(0).getNodeValue());
            } else if (children.item(i).getNodeName().compareTo("datumZeitFruehereFahrt") == 0) {
                this.earlierTrip = DateUtil.parseXmlDate(children.item(i).getChildNodes().item(0).getNodeValue());
            } else if (children.item(i).getNodeName().compareTo("datumZeitSpaetereFahrt") == 0) {
                this.laterTrip = DateUtil.parseXmlDate(children.item(i).getChildNodes().item(0).getNodeValue());
            } else if (children.item(i).getNodeName().compareTo("istEchtzeitauskunft") == 0) {
                // Boolean.parseBoolean returns true only for "true" in any letter case; any other
                // text yields false.
                this.realtime = Boolean.parseBoolean(children.item(i).getChildNodes().item(0).getNodeValue());
            }
        }
        Log.i(HsmJourney.class.getName(), "hier...");
    }

    /**
     * Returns the time parsed from the earlier-trip element. HsmResultFragment's earlier button
     * uses this value from the first result as the new search time.
     */
    @Override
    public Calendar getLastUpdated() {
        return this.earlierTrip;
    }

    public Calendar getDateTime() {
        return this.dateTime;
    }

    public Calendar getLaterTrip() {
        return this.laterTrip;
    }

    public VehicleSegment getVehicle() {
        return this.vehicle;
    }

    public boolean isRealtime() {
        return this.realtime;
    }
}

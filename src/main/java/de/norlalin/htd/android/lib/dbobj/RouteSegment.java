/*
 * Holds a route segment row whose start and destination are kept as an XML string and parsed only
 * on demand. getSections turns that XML into a two-element LocationRecord array. As a side effect
 * it sets the arrival flag from an ankunft element. isArrival therefore reflects the XML only
 * after getSections has run, and returns true before that.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

import de.norlalin.htd.android.lib.util.TextUtil;
import org.w3c.dom.Node;

/**
 * Definiert ein Fahrz eug (tarifliche Fahrt zwsichen 2 Haltestellen)
 */
public class RouteSegment {
    private int id = 0;
    private int idKvp = 0;
    private int type = 0;

    private String xmlData = "";

    /**
     * Defaults to true and is overwritten only when getSections finds an ankunft element.
     */
    private boolean arrival = true;

    /**
     * Mindest Konstruktor
     * 
     * @param idKvp
     * @param type
     * @param xmlData
     */
    public RouteSegment(int idKvp, int type, String xmlData) {
        this.idKvp = idKvp;
        this.type = type;
        this.xmlData = xmlData;
    }

    /**
     * Konstruktor fuer die Datankbank
     * 
     * @param cursor
     *            mit obj relevanten Daten
     */
    public RouteSegment(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.idKvp = cursor.getInt(cursor.getColumnIndex("id_kvp"));
        this.type = cursor.getInt(cursor.getColumnIndex("typ"));
        this.xmlData = cursor.getString(cursor.getColumnIndex("xml_data"));
    }

    public int getType() {
        return type;
    }

    public int getIdKvp() {
        return this.idKvp;
    }

    public String getXmlData() {
        return xmlData;
    }

    public LocationRecord[] getSections() {
        // Stays null when TextUtil cannot turn the XML into a node, so callers have to check for
        // null.
        LocationRecord[] locations = null;
        Node rootNode = TextUtil.toXmlNode(this.xmlData);
        if (rootNode != null) {
            // Index 0 receives the start element and index 1 the ziel element; a missing element
            // leaves its entry as a default LocationRecord.
            locations = new LocationRecord[] { new LocationRecord(), new LocationRecord() };
            for (int k = 0; k < rootNode.getChildNodes().getLength(); k++) {
                Node node = rootNode.getChildNodes().item(k);
                if (node.getNodeName().compareTo("start") == 0) {
                    locations[0].parseXml(node);
                } else {
                    if (node.getNodeName().compareTo("ziel") == 0) {
                        locations[1].parseXml(node);
                    }
                }
                if (node.getNodeName().compareTo("ankunft") == 0) {
                    // Boolean.parseBoolean yields true only for the text true in any letter case;
                    // any other content clears the flag.
                    this.arrival = Boolean.parseBoolean(node.getTextContent());
                }
            }
        }
        return locations;
    }

    public boolean isArrival() {
        return this.arrival;
    }

}

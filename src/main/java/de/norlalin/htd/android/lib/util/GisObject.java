/*
 * Holds an area and a qual value as raw strings and converts each to a long only when read, giving
 * -1000 whenever StringUtils2.isNumeric rejects the stored text.
 */
package de.norlalin.htd.android.lib.util;

/**
 * Klasse für eine Area und ein Qual
 * 
 */


public class GisObject {

    private String area;
    private String qual;

    public GisObject(String area, String qual) {
        this.area = area;
        this.qual = qual;
    }

    public long getQual() {
        return StringUtils2.isNumeric(qual) ? Long.parseLong(qual) : -1000;
    }

    public long getArea() {
        return StringUtils2.isNumeric(area) ? Long.parseLong(area) : -1000;
    }

    @Override
    public String toString() {
        return "GisObject {qual=" + qual + ", area=" + area + "}";
    }

}

package de.norlalin.htd.android.lib.client.dao;

/**
 * Common part of the timetable configurations of the tariff (addConfig.vba): product (pv), flag
 * bits (type) and the labels of the input fields and radio buttons.
 */
public class ConfigEntry {
    protected int pv = 0;
    protected int type = 0;
    protected String ef1 = "";
    protected String ef2 = "";
    protected String rbHst = "";
    protected String rbAdr = "";
    protected String rbPoi = "";

    public boolean isFlag16() {
        return false;
    }
}

/*
 * Holds summary data for one connection: origin, destination, a time string, transfer count,
 * product, duration and a via stop. All values are set in the constructor and read through
 * getters. toString joins most of them with " # " separators into one line.
 */
package de.norlalin.htd.android.lib.client.dao;

/**
 * Data poor version of a journey which only provides basic information on a journey
 */
public class ConnectionInfo {

    protected int transfers = 0;
    protected int duration = 0;

    protected String origin = "";
    protected String destination = "";
    protected String via = "";
    protected String time = "";
    protected String product = "";

    /**
     * Argument order differs from field order: time comes third, transfers fourth and via last,
     * and swapping two String arguments still compiles.
     */
    public ConnectionInfo(String origin, String destination, String time, int transfers, String product, int duration, String via) {
        this.origin = origin;
        this.destination = destination;
        this.time = time;
        this.transfers = transfers;
        this.product = product;
        this.duration = duration;
        this.via = via;
    }




    public String getTime() {
        return time;
    }

    public int getTransfers() {
        return transfers;
    }

    public String getProduct() {
        return product;
    }

    public String getOrigin() {
        return origin;
    }

    public String getDestination() {
        return destination;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public String toString() {

        // via is left out. Example: origin A, destination B, time 10:15, 1 transfer, product Bus,
        // duration 30 gives "   A # B # 10:15 # 1 # Bus # 30", with three leading spaces.
        String retStr = "   " + origin                  + " # "
                              + destination           + " # "
                              + time                  + " # "
                              + transfers             + " # "
                              + product               + " # "
                              +duration;

        return retStr;
    }

}

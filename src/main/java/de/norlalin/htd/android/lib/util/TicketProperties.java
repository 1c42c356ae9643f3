/*
 * Describes one selectable ticket as a list item, where each of six constructors stamps its own
 * kind from 0 to 5 and stores five of six long values. Several fields are shared between kinds:
 * fromToFlag and zoneOrVfd mean different things depending on kind, so callers must use the
 * accessor that matches the ticket's kind. Most kind-specific accessors only log an error on the
 * wrong kind and still return the field.
 */
package de.norlalin.htd.android.lib.util;

import android.util.Log;

import de.norlalin.htd.android.lib.pauswahl.adapter.ListItem;

public class TicketProperties implements ListItem {

    // IDs
    private int number = 0;
    private String name = "";
    /**
     * Set only by the kind 0 and kind 3 constructors; empty for every other kind.
     */
    public String ticketCode = "";
    /**
     * Stays -1 unless the kind 0 constructor supplies a quantity.
     */
    public int quantity = -1;

    /**
     * Each constructor fills these six slots from its val parameters in order and writes -1 into
     * the slot whose index equals its kind, e.g. kind 2 leaves values[2] at -1.
     */
    private long[] values = new long[6];

    private int kind = -1; // 0..5
    /**
     * From/to requirement for kind 1, VFD-needed as 1 or 0 for kind 2, plain flag as 1 or 0 for
     * kind 4, and 0 for the other kinds.
     */
    private int fromToFlag = 0;
    /**
     * Zone requirement for kind 1, VFD value for kind 2, and 0 for all other kinds.
     */
    private int zoneOrVfd = 0;
    private int routeFlag = 0; // nur bei Kind 1 gesetzt
    private int use = 0; // nur bei Kind 1 gesetzt

    private String fromStation = "";
    private String toStation = "";
    private String route = "";
    private String description = "";
    private String label = "";

    /**
     * Kind 1: val1 goes to slot 0 and val2..val5 to slots 2..5, leaving slot 1 at -1; this is the
     * only kind that sets routeFlag, use and the stations.
     */
    public TicketProperties(int number, String name, long val1, long val2, long val3, long val4, long val5, int fromToFlag,
            int zoneOrVfd, int routeFlag, int use, String fromStation, String toStation, String label, String description) {
        super();
        this.number = number;
        this.name = name;
        this.kind = 1;

        setValues(val1, -1, val2, val3, val4, val5);

        this.fromToFlag = fromToFlag;
        this.zoneOrVfd = zoneOrVfd;
        this.routeFlag = routeFlag;
        this.use = use;
        this.fromStation = fromStation;
        this.toStation = toStation;
        this.description = description;
        this.label = label;
    }

    /**
     * Kind 5: val1..val5 fill slots 0..4 and slot 5 is -1.
     */
    public TicketProperties(int number, String name, long val1, long val2, long val3, long val4, long val5, String label,
            String description) {
        super();
        this.number = number;
        this.name = name;
        this.kind = 5;

        setValues(val1, val2, val3, val4, val5, -1);

        this.description = description;
        this.label = label;
    }

    /**
     * Kind 2: val1, val2 fill slots 0 and 1, val3..val5 fill slots 3..5, slot 2 is -1; needsVFD is
     * kept in fromToFlag as 1 or 0.
     */
    public TicketProperties(int number, String name, long val1, long val2, long val3, long val4, long val5, boolean needsVFD,
            int vfd, Object needsZoneDummy, String label, String description) {
        super();
        this.number = number;
        this.name = name;
        this.kind = 2;

        setValues(val1, val2, -1, val3, val4, val5);

        this.fromToFlag = needsVFD == true ? 1 : 0;
        this.zoneOrVfd = vfd;
        this.description = description;
        this.label = label;
    }

    /**
     * Kind 0: slot 0 is -1 and val1..val5 fill slots 1..5; the only kind that sets quantity and
     * route.
     */
    public TicketProperties(int number, String name, String ticketCode, int quantity, long val1, long val2, long val3, long val4,
            long val5, String route, String label, String description) {
        super();
        this.number = number;
        this.name = name;
        this.ticketCode = ticketCode;
        this.kind = 0;

        setValues(-1, val1, val2, val3, val4, val5);

        this.quantity = quantity;
        this.route = route;
        this.description = description;
        this.label = label;
    }

    /**
     * Kind 3: val1..val3 fill slots 0..2, val4 and val5 fill slots 4 and 5, slot 3 is -1.
     */
    public TicketProperties(int number, String name, String ticketCode, long val1, long val2, long val3, long val4, long val5,
            String label, String description) {
        super();
        this.number = number;
        this.name = name;
        this.kind = 3;

        setValues(val1, val2, val3, -1, val4, val5);

        this.ticketCode = ticketCode;
        this.description = description;
        this.label = label;
    }

    /**
     * Kind 4: slot 4 is -1 and the flag is kept in fromToFlag as 1 or 0.
     */
    public TicketProperties(int number, String name, boolean flag, long val1, long val2, long val3, long val4, long val5,
            String label, String description) {
        super();
        this.number = number;
        this.name = name;
        this.kind = 4;

        setValues(val1, val2, val3, val4, -1, val5);

        this.fromToFlag = flag == true ? 1 : 0;
        this.description = description;
        this.label = label;
    }

    private void setValues(long v1, long v2, long v3, long v4, long v5, long v6) {
        values[0] = v1;
        values[1] = v2;
        values[2] = v3;
        values[3] = v4;
        values[4] = v5;
        values[5] = v6;
    }

    /**
     * Any index outside 0..5 yields -1 instead of throwing, so -1 can mean either a bad index or
     * the kind's empty slot, e.g. getValue(0) on a kind 0 ticket.
     */
    public long getValue(int valnr) {
        long ret = -1;
        switch (valnr) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            ret = values[valnr];
            break;
        }
        return ret;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    /** The list row shows the name, with the label as icon name and the description as colour. */
    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getIcon() {
        return label;
    }

    @Override
    public String getColor() {
        return description;
    }

    /**
     * Meant for kind 2; on other kinds it logs but still reports fromToFlag == 1, which for kind 4
     * is that kind's flag.
     */
    public boolean canBuyMulti() {
        if (kind != 2) {
            Log.e("EjcTicketProp", "Falscher Parametertyp in canBuyMulti(): " + kind);
        }
        return fromToFlag == 1 ? true : false;
    }

    /**
     * This and the next three accessors apply to kind 1 only; for other kinds they log and return
     * the field anyway.
     */
    public int needsFromTo() {
        if (kind != 1) {
            Log.e("EjcTicketProp", "Falscher Parametertyp in needsFromTo(): " + kind);
        }
        return fromToFlag;
    }

    public int needsZone() {
        if (kind != 1) {
            Log.e("EjcTicketProp", "Falscher Parametertyp in needsZone(): " + kind);
        }
        return zoneOrVfd;
    }

    public int needsRoute() {
        if (kind != 1) {
            Log.e("EjcTicketProp", "Falscher Parametertyp in needsRoute(): " + kind);
        }
        return routeFlag;
    }

    public int getUse() {
        if (kind != 1) {
            Log.e("EjcTicketProp", "Falscher Parametertyp in getUse(): " + kind);
        }
        return use;
    }

    /**
     * Unlike the other accessors, answers false for every kind except 4 and does not log.
     */
    public boolean isFlagSet() {
        boolean ret = false;
        if (kind == 4) {
            ret = fromToFlag == 1 ? true : false;
        }
        return ret;
    }

    public int needsVfd() {
        if (kind != 2) {
            Log.e("EjcTicketProp", "Falscher Parametertyp in needsVFD(): " + kind);
        }
        return zoneOrVfd;
    }

    public String getFromStation() {
        return fromStation;
    }

    public String getToStation() {
        return toStation;
    }

    public int getId() {
        return number;
    }

    /**
     * Hands out the internal array itself, so writes by a caller change this ticket's values.
     */
    public long[] getValues() {
        return values;
    }

    public String getRoute() {
        return route;
    }

}

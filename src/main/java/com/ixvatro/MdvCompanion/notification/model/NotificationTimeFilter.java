/*
 * Stores when a line's notifications apply. from and to hold hour*100+minute values as the
 * new-rule presenter builds them, with -1 meaning no bound, and daysOfWeek is a bitmask whose bit
 * 0 is Sunday. It round-trips through Gson JSON and counts as equal when all three numbers match.
 */
package com.ixvatro.MdvCompanion.notification.model;

import com.google.gson.Gson;

import java.io.Serializable;

public class NotificationTimeFilter implements Serializable {

    public int from = -1;
    public int to = -1;
    public int daysOfWeek = -1;

    public NotificationTimeFilter(int from, int to, int daysOfWeek) {
        this.from = from;
        this.to = to;
        this.daysOfWeek = daysOfWeek;
    }

    public static NotificationTimeFilter create(String serializedData) {
        Gson gson = new Gson();
        return gson.fromJson(serializedData, NotificationTimeFilter.class);
    }

    public String serialize() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public boolean equals(Object obj) {
        return  obj != null &&
                obj instanceof NotificationTimeFilter &&
                ((NotificationTimeFilter) obj).from == this.from &&
                ((NotificationTimeFilter) obj).to == this.to &&
                ((NotificationTimeFilter) obj).daysOfWeek == this.daysOfWeek;
    }
}

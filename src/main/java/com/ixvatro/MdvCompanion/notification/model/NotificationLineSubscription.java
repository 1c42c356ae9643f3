/*
 * Describes one line subscription: an id built from the line's net, branch and id, the
 * transport-mode type, a display name, an on/off flag and a time filter. It round-trips through
 * Gson JSON and counts as equal when id and filter match.
 */
package com.ixvatro.MdvCompanion.notification.model;

import com.google.gson.Gson;
import com.ixvatro.efa.basic.Line;

public class NotificationLineSubscription extends NotificationSubscription {

    public String lineId = "";
    public int mot = -1;
    public String lineName = "";
    public boolean isLineEnabled = true;
    public NotificationTimeFilter timeFilter;

    public NotificationLineSubscription(Line line, int from, int to, int daysOfWeek) {
        this.lineId = generateNotificationId(line);
        this.mot = line.getMotType();
        // Uses the line number when the line has no name.
        this.lineName = line.getName() == null ? line.getNumber() : line.getName();
        this.timeFilter = new NotificationTimeFilter(from, to, daysOfWeek);
    }

    private String generateNotificationId(Line line) {
        // There is no separator between branch and id, so the result has the form net:branchid.
        return line.getNet() + ":" + line.getBranch() + line.getId();
    }

    public static NotificationLineSubscription create(String serializedData) {
        Gson gson = new Gson();
        return gson.fromJson(serializedData, NotificationLineSubscription.class);
    }

    public String serialize() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Mode, name and the enabled flags are ignored, so removal from a profile matches on lineId
     * and filter alone.
     */
    @Override
    public boolean equals(Object obj) {
        return  obj != null &&
                obj instanceof NotificationLineSubscription &&
                (((NotificationLineSubscription) obj).lineId.equals(this.lineId) &&
                ((NotificationLineSubscription) obj).timeFilter.equals(this.timeFilter));
    }
}

/*
 * Holds a device's notification profile: ids, device token, OS fields, a push flag and the line
 * subscriptions. It converts to and from JSON with Gson.
 */
package com.ixvatro.MdvCompanion.notification.model;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

public class CompanionNotificationProfile implements Serializable {

    /**
     * Gson reads and writes this private list together with the public fields.
     * getSubscriptionLines returns this same list, so a caller's changes alter the profile.
     */
    private ArrayList<NotificationLineSubscription> subscriptionLines = new ArrayList<>();
    public String profileId = "";
    public String deviceToken = "";
    public String osType = "256";
    public String osVersion = "";
    public boolean isPushNotificationActive = true;

    public static CompanionNotificationProfile create(String serializedData) {
        Gson gson = new Gson();
        return gson.fromJson(serializedData, CompanionNotificationProfile.class);
    }

    public String serialize() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public void addSubscriptionLine(NotificationLineSubscription subLine) {
        this.subscriptionLines.add(subLine);
    }

    public void removeSubscriptionLine(NotificationLineSubscription subLine) {
        // Removes the first entry that is equal by lineId and time filter; if none matches, the
        // list is unchanged.
        this.subscriptionLines.remove(subLine);
    }

    public ArrayList<NotificationLineSubscription> getSubscriptionLines() {
        return this.subscriptionLines;
    }
}

/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics.java): adds the tracker's fields
 * to each hit and queues it locally.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        fields.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    /**
     * Google Analytics' Tracker uses this timeout to start new sessions, but this stub only adds
     * it to every hit.
     */
    public void setSessionTimeout(long sessionTimeout) {
        fields.put("&sessionTimeout", String.valueOf(sessionTimeout));
    }

    public void setAnonymizeIp(boolean anonymize) {
        fields.put("&aip", anonymize ? "1" : "0");
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(fields);
        hit.putAll(params);
        analytics.queue(hit);
    }
}

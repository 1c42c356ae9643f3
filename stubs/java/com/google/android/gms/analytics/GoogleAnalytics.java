/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry serves.
 * Hits are kept in a local queue and dropped when dispatched; nothing leaves the device.
 * Callers: com.ixvatro.common.util.StateManager, de.norlalin.htd.android.lib.ConnectivityRegistry.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final List<Map<String, String>> localHits = new ArrayList<Map<String, String>>();
    private int localDispatchPeriod = 1800;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Seconds between automatic dispatches; 0 or less means only on dispatchLocalHits(). */
    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /** A tracker configured by an XML resource; the resource id stands for its tracking id. */
    public Tracker newTracker(int configResId) {
        return new Tracker(this, String.valueOf(configResId));
    }

    public synchronized void dispatchLocalHits() {
        for (Map<String, String> hit : localHits) {
            Log.d("GoogleAnalytics", "dispatch " + hit);
        }
        localHits.clear();
    }

    /** The hits waiting for dispatch (the stand-in's inspection point). */
    public synchronized List<Map<String, String>> getLocalHits() {
        return new ArrayList<Map<String, String>>(localHits);
    }

    synchronized void queue(Map<String, String> hit) {
        localHits.add(hit);
        if (localDispatchPeriod == 0) {
            dispatchLocalHits();
        }
    }
}

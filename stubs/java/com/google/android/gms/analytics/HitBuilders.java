/*
 * Stand-in for Google Analytics' HitBuilders (see GoogleAnalytics.java): builders of hit
 * parameter maps.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {
        private final Map<String, String> params = new HashMap<String, String>();

        public AppViewBuilder() {
            params.put("&t", "screenview");
        }

        public AppViewBuilder setNewSession() {
            params.put("&sc", "start");
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }

    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<String, String>();

        public EventBuilder() {
            params.put("&t", "event");
        }

        public EventBuilder set(String name, String value) {
            params.put(name, value);
            return this;
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", String.valueOf(value));
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }
}

/*
 * Describes a network plan as public fields that Gson converts to and from JSON. It holds a
 * default label and description, plus optional per-language overrides keyed by a language string.
 * The localized setters create a language entry on first use and then update it in place, so the
 * label and description for one language share one object. Download type and the downloaded flag
 * are plain settable values.
 */
package com.ixvatro.common.util;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;

public class NetworkPlan implements Serializable {
    public static final String DOWNLOAD_TYPE_AUTO = "AUTO";
    public static final String DOWNLOAD_TYPE_ON_DEMAND = "ON_DEMAND";

    public String key = null;
    public NetworkPlanI18n defaultI18n = new NetworkPlanI18n();
    public String downloadUrl = null;
    /**
     * Keyed by the language string passed to the two-argument setters; entries are added here and
     * never removed.
     */
    public HashMap<String, NetworkPlanI18n> i18n = new HashMap<>();
    public long modificationStamp = -1;
    public long officialModificationStamp = -1;
    public String thumbnailUrl = null;
    /**
     * Starts as the automatic type; setDownloadType stores any string without checking it against
     * the two constants.
     */
    public String downloadType = DOWNLOAD_TYPE_AUTO;

    public boolean downloaded = false;

    public static NetworkPlan create(String st) {
        Gson gson = new Gson();
        return gson.fromJson(st, NetworkPlan.class);
    }

    public String serialize() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public void setLabel(String label) {
        defaultI18n.label = label;
    }

    /**
     * Example: setLabel("A", "de") followed by setDescription("B", "de") leaves one "de" entry
     * holding both values, while defaultI18n is untouched.
     */
    public void setLabel(String label, String language) {
        NetworkPlanI18n i18nObj;
        if (i18n.containsKey(language)) {
            i18nObj = i18n.get(language);
        } else {
            i18nObj = new NetworkPlanI18n();
            i18n.put(language, i18nObj);
        }
        i18nObj.label = label;
    }

    public void setDescription(String description) {
        defaultI18n.description = description;
    }

    public void setDescription(String description, String language) {
        NetworkPlanI18n i18nObj;
        if (i18n.containsKey(language)) {
            i18nObj = i18n.get(language);
        } else {
            i18nObj = new NetworkPlanI18n();
            i18n.put(language, i18nObj);
        }
        i18nObj.description = description;
    }

    public String getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(String downloadType) {
        this.downloadType = downloadType;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }


    /*
    Classes
     */

    public class NetworkPlanI18n implements Serializable {
        public String label = null;
        public String description = null;
    }

}

/*
 * Holds an imprint entry as public fields that Gson converts to and from JSON, shaped like the
 * network plan but without official stamp, thumbnail or download type. Label and description go to
 * the default text or, with a language argument, into a per-language entry created on first use
 * and reused after that.
 */
package com.ixvatro.common.util;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;

public class RemoteImprint implements Serializable {
    public String key = null;
    public RemoteImprintI18n defaultI18n = new RemoteImprintI18n();
    public String downloadUrl = null;
    public HashMap<String, RemoteImprintI18n> i18n = new HashMap<>();
    public long modificationStamp = -1;

    public boolean downloaded = false;

    public static RemoteImprint create(String st) {
        Gson gson = new Gson();
        return gson.fromJson(st, RemoteImprint.class);
    }

    /**
     * Gson writes the public non-transient fields, including the downloaded flag and the
     * per-language map, so create can read them back from this string.
     */
    public String serialize() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public void setLabel(String label) {
        defaultI18n.label = label;
    }

    /**
     * Looks the language up first, so an existing entry that may already hold a description is
     * updated rather than replaced.
     */
    public void setLabel(String label, String language) {
        RemoteImprintI18n i18nObj;
        if (i18n.containsKey(language)) {
            i18nObj = i18n.get(language);
        } else {
            i18nObj = new RemoteImprintI18n();
            i18n.put(language, i18nObj);
        }
        i18nObj.label = label;
    }

    public void setDescription(String description) {
        defaultI18n.description = description;
    }

    public void setDescription(String description, String language) {
        RemoteImprintI18n i18nObj;
        if (i18n.containsKey(language)) {
            i18nObj = i18n.get(language);
        } else {
            i18nObj = new RemoteImprintI18n();
            i18n.put(language, i18nObj);
        }
        i18nObj.description = description;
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

    public class RemoteImprintI18n implements Serializable {
        public String label = null;
        public String description = null;
    }

}

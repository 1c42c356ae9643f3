/*
 * Reads values from the application's manifest meta-data through PackageManager. Each getter loads
 * the Bundle again, so nothing but the Context is kept between calls.
 */
package de.norlalin.htd.android.lib.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class MetaDataReader {

    private Context context = null;

    public MetaDataReader(Context ctx) {
        context = ctx;
    }

    /**
     * Falls back to an empty Bundle when the package has no meta-data or the lookup fails, so the
     * getters then return false or null instead of throwing.
     */
    private Bundle loadMetaData() {

        Bundle bundle = new Bundle();
        try {
            ApplicationInfo appinfo = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appinfo.metaData != null) {
                bundle = appinfo.metaData;
            }
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            Log.e(MetaDataReader.class.getName(), "Application with the given package name cannot be found on the system");
            nameNotFoundException.printStackTrace();
        }
        return bundle;
    }

    public boolean getMetaBoolean(String key) {
        // Bundle.getBoolean returns false for a missing key or a value that is not boolean.
        return loadMetaData().getBoolean(key);
    }

    public String getMetaString(String key) {
        // Returns null for a missing key.
        return loadMetaData().getString(key);
    }
}

package de.norlalin.htd.android.lib.config;

import android.content.Context;

/**
 * The library's configuration file (the app's shared preferences "htd_config"): settings that the
 * host app writes before it starts the library, such as targetUrl, the base address of the server
 * (without "/portals/dataportal").
 */
public class ConfigFile {

    public static final String NAME = "htd_config";

    private Context context = null;

    public ConfigFile(Context ctx) {
        context = ctx;
    }

    /** The value the host wrote under the key, or null. */
    public String getValue(String key) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, null);
    }
}

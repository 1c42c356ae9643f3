/*
 * Maps keys to color strings and turns them into Android color ints, falling back to a default the
 * caller supplies.
 */
package de.norlalin.htd.android.lib.client.dao;

import android.graphics.Color;
import android.util.Log;

import de.norlalin.htd.android.lib.util.ColorScheme;

import java.util.HashMap;

/** Resolves color names stored by key
 */
public class ColorPalette {

    protected HashMap colorNames = new HashMap();

    /**
     * Returns defaultColor when the map is null, has no entry for the key, or holds a string
     * Color.parseColor rejects; e.g. "#FF0000" yields opaque red, while an unparseable value is
     * logged and the default comes back.
     */
    public int resolveColor(String key, int defaultColor) {
        String tmpColor = null;
        if (colorNames != null) {
            if (colorNames.containsKey(key)) {
                // The map is untyped, so a value that is not a String throws ClassCastException
                // here.
                tmpColor = (String) colorNames.get(key);
            }
        }

        if (tmpColor != null) {
            try {
                defaultColor = Color.parseColor(tmpColor);
            } catch (IllegalArgumentException iae) {
                // The error is logged under ColorScheme's tag, not this class's.
                Log.e(ColorScheme.class.getSimpleName(), "Invalid color name: " + key + " - " + tmpColor);
            }
        }
        return defaultColor;

    }
}

/*
 * Applies app-wide fonts and colors through static state: a saved monospace typeface, a lazily
 * loaded ColorScheme and an optional text color override. Colors come from styling info that
 * TicketDatabaseHelper loads for the KVP id stored as ACTIVE_KVP in the "HTD" shared preferences;
 * loadColorScheme reloads it, while resolveColor loads it only on first use. The font methods
 * replace Typeface's static MONOSPACE field by reflection, so later reads of Typeface.MONOSPACE in
 * the process see the new face.
 */
package de.norlalin.htd.android.lib.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.util.ColorScheme;

import java.lang.reflect.Field;

/** Controls the look of the application - fonts, colors
 *
 */
public class ThemeManager {

    /**
     * Captures the value Typeface.MONOSPACE has when this class is initialized, so
     * applyMonospaceFont can put that face back after loadMonospaceFont has replaced the field.
     */
    private static Typeface monospaceTypeface = Typeface.MONOSPACE;

    private static ColorScheme colorScheme = null;

    private static String textColorOverride = null;

    //<editor-fold desc="Font Methods">
    protected static void replaceTypefaceField(String fieldName, Typeface newTypeface) {
        try {
            // getDeclaredField looks only at fields declared on Typeface itself, and setAccessible
            // lifts access checks so the static field can be written. Any failure is printed and
            // swallowed, which leaves the font unchanged.
            final Field staticField = Typeface.class
                    .getDeclaredField(fieldName);
            staticField.setAccessible(true);
            staticField.set(null, newTypeface);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void applyMonospaceFont() {
        replaceTypefaceField("MONOSPACE", monospaceTypeface);
    }

    //</editor-fold>

    //<editor-fold desc="Color Methods">

    private static int resolveColor(Context ctx, String colorName, int defaultColor) {
        // Loads only on the first call; when no ACTIVE_KVP is stored, the default ColorScheme
        // stays in place, and this method never reloads it afterwards.
        if (colorScheme == null) {
            colorScheme = new ColorScheme();

            SharedPreferences sharedPref = ctx.getSharedPreferences("HTD", Context.MODE_PRIVATE);
            // -1 means no KVP has been chosen yet.
            int curKvp = sharedPref.getInt("ACTIVE_KVP", -1);
            TicketDatabaseHelper tdh = null;
            if (curKvp != -1) {
                tdh = TicketDatabaseHelper.getInstance(ctx);
                colorScheme = tdh.loadStylingInfo(curKvp);
            }
        }

        return colorScheme.resolveColor(colorName, defaultColor);
    }

    public static boolean setWhiteBackground(Context ctx, View v) {
        boolean success = false;
        if (v != null) {
            v.setBackgroundColor(Color.WHITE);
            success = true;
        }
        return success;
    }

    public static boolean setWhiteText(Context ctx, TextView view) {
        boolean success = false;
        if (view != null) {
            view.setTextColor(Color.WHITE);
            success = true;
        }
        return success;
    }

    /**
     * Unlike resolveColor, this reloads every time, and when no KVP is stored it keeps the current
     * scheme, which may still be null until resolveColor creates a default.
     */
    public static void loadColorScheme(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences("HTD", Context.MODE_PRIVATE);
        int curKvp = sharedPref.getInt("ACTIVE_KVP", -1);
        TicketDatabaseHelper tdh = null;
        if (curKvp != -1) {
            tdh = TicketDatabaseHelper.getInstance(ctx);
            colorScheme = tdh.loadStylingInfo(curKvp);
        }
    }

    public static void loadMonospaceFont(Context ctx) {
        // The font is read from the app's assets; createFromAsset throws if the asset is missing,
        // and nothing here catches it.
        Typeface mono = Typeface.createFromAsset(ctx.getAssets(), "Ubuntu-L.ttf");
        replaceTypefaceField("MONOSPACE", mono);
    }

    public static boolean applyButtonColor(Context ctx, View view) {
        boolean success = false;
        if (view != null) {
            // Gray is used when the scheme gives no usable buttonColor.
            view.setBackgroundColor(resolveColor(ctx, "buttonColor", Color.GRAY));
            success = true;
        }
        return success;
    }

    public static void applyTextColor(Context ctx, TextView view) {
        // Without an override the text is set to white. With one, the string must be accepted by
        // Color.parseColor or IllegalArgumentException propagates, and the view must not be null.
        if (textColorOverride == null) {
            setWhiteText(ctx, view);
        } else {
            view.setTextColor(Color.parseColor(textColorOverride));
        }
    }

    public static void applyBackgroundColor(Context ctx, String colorName, View view) {
        if (view != null) {
            // Transparent is the fallback, so an unknown colorName lets whatever lies behind the
            // view show through.
            view.setBackgroundColor(resolveColor(ctx, colorName, Color.TRANSPARENT));
        }
    }

    /** Allows views to override the default color for text elements
     * @param color
     */
    public static void setTextColorOverride(String color) {
        // Static, so the override applies to every later applyTextColor call until it is set back
        // to null.
        textColorOverride = color;
    }
    //</editor-fold>

}

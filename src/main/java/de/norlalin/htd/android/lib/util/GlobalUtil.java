package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

public class GlobalUtil {
    public static final String[] fieldNames = { "ts", "area", "time", "users", "comf", "qual", "vfd", "from", "to", "zone", "ident", "route" };
    public static int limitB = 10, limitC = 10, limitD = 10, limitE = 10;

    /**
     * Durch 2 teilen bis 1 erreicht ist, dabei wird die Anzahl der Teilungen gezählt.
     * Bei Nichtzweierpotenzen wird abgerundet.
     * Nur bei Zweierpotenzen wird das exakte logarithmische Dualzifern zurückgegeben.
     * Beispiel für log2(6) kommt 2 zurück.
     * 
     * @param value der Zahlenwert um den es geht. value muss > 0 sein!
     * @return das logarithmische Dualzifferndes übergebenen Werts.
     */
    public static int log2(long value) {
        int quo = 0;

        if (value > 0) {
            // Any positive value ends at 1 through integer division, so the loop always stops; the
            // result is the floor of log2, e.g. 6 -> 3 -> 1 gives 2, 1 gives 0.
            while (value != 1) {
                value = value / 2;
                quo++;
            }
        } else {
            // Zero or negative input is only logged; the method still returns 0, the same as
            // log2(1).
            Log.e("EjcGlobal", "getLog2 mit ungültigem 'value' aufgerufen!");
        }
        return quo;
    }

    /** Einer Zahl werden vorne Nullen (0) vorangestellt. */
    public static String formatPadded(int number, int laenge) {
        String s;

        s = Integer.toString(number);
        s = padStringLeft(s, laenge);

        return s;
    }

    /** Die Textlaenge wird vorangestellt (2 Stellig) */
    public static String lengthPrefixed(String s) {
        String result;
        int i;

        i = s.length();
        // A length of 100 or more stays three digits wide, so the prefix is no longer a fixed two
        // digits.
        result = GlobalUtil.padIntZeros(i, 2);
        result = result + s;

        return result;
    }

    /* Vorne mit 0en auffuellen */
    public static String padStringLeft(String s, int laenge) {

        // A string already as long as laenge or longer comes back unchanged, with no truncation;
        // negative numbers get zeros in front of the minus sign.
        while (s.length() < laenge) {
            s = "0" + s;
        }
        return s;
    }


    /** 
     * Baut ein XML-Element zusammen.
     *
     * @param elementName Name des XML-Elements
     * @param content Content
     * @param attrNames Parameter-Namen-Array
     * @param attrValues Parameter-Wert-Array
     */

    public static String buildXmlElement(String elementName, String content, String[] attrNames, String[] attrValues) {
        String element = "<" + elementName;

        // Parameter
        if (attrNames != null && attrValues != null) {
            // With differing lengths all attributes are left out quietly instead of some being
            // written.
            if (attrNames.length == attrValues.length) {
                for (int i = 0; i < attrNames.length; i++) {
                    // Names and values go in without escaping; a quote inside a value ends the
                    // attribute.
                    element += " " + attrNames[i] + "=\"" + attrValues[i] + "\"";
                }
            }
        }
        element += ">";

        // Content
        if (content != null) {
            element += content;
        }
        element += "</" + elementName + ">";

        return element;
    }

    /* Der Wert wird auf der Stelle laenge link mit Nullen aufgefuellt */
    private static String padIntZeros(int i, int l) {
        String s;
        s = Integer.toString(i);
        while (s.length() < l) {
            s = "0" + s;
        }
        return s;
    }

    /** Aktiviert die passende KVP und speichert die aktuelle TM-Version */
    public static void setActiveKvp(Context context, int kvp) {
        Log.e("EjcGlobal", "setAktivKvp: " + kvp);
        SharedPreferences prefs;
        SharedPreferences.Editor edit;

        prefs = context.getSharedPreferences("HTD", Context.MODE_PRIVATE);
        edit = prefs.edit();

        try {
            edit.putInt("ACTIVE_KVP", kvp);
            edit.putString("ACTIVE_TM_VERSION", ConfigManager.getInstance(context).getConfigVersion());
        } catch (NumberFormatException e) {
            Log.e("EjcGlobal", "NumberFormatException in storeTarif");
        }
        // The commit is outside the try, so if reading the config version fails, ACTIVE_KVP is
        // still written.
        edit.commit();

    }

    /** 
     * Prüft, ob das Default-Layout in der VBA aktiv ist 
     */
    public static boolean isDefaultVbaLayout(FragmentActivity activity) {
        boolean defaultLayout = true; // Default-Wert

        try {
            if (GlobalUtil.getHtdPreferences(activity).getInt("_DEFAULT_VBA_LAYOUT", 1) == 1) {
                defaultLayout = true;
            } else {
                defaultLayout = false;
            }
        } catch (Exception e) {
            // auf default-Wert (1) setzen, wenn irgendwas schief gelaufen ist
            SharedPreferences.Editor pref = GlobalUtil.getHtdPreferences(activity).edit();
            pref.putInt("_DEFAULT_VBA_LAYOUT", 1);
            pref.commit();
        }
        return defaultLayout;
    }

    /**
     * Liefert die Tarifstruktur-Version aus den Einstellungen.
     */
    public static int[] getTarifStrukturVersion(Context context) {
        int[] versionOut = { 1, 0, 0 };
        // An empty or missing setting splits into a single empty element that fails to parse, so
        // the default 1.0.0 stays; more than three parts overflow the three-element array.
        String[] version = getHtdPreferences(context).getString("TARIF_STRUKTUR_VERSION", "").split("\\.");
        for (int i = 0; i < version.length; i++) {
            try {
                // Each part that parses replaces its slot on its own, so "2.x" gives 2.0.0.
                versionOut[i] = Integer.parseInt(version[i]);
            } catch (NumberFormatException e) {
                Log.e("EjcGlobal", "Illegal TARIF_STRUKTUR_VERSION TARIF_STRUKTUR_VERSION");
            }
        }
        return versionOut;
    }

    /**
     * Liest eine Boolean-Konfigurations-Liste aus den Einstellungen
     */
    public static boolean[] getBooleanList(Context context, String key, String def) {
        String[] vals = getHtdPreferences(context).getString(key, def).split(",");
        boolean ret[] = new boolean[vals.length];
        for (int i = 0; i < ret.length; i++) {
            try {
                // Boolean.parseBoolean yields false rather than throwing on unknown text, so "yes"
                // turns into false.
                ret[i] = Boolean.parseBoolean(vals[i].trim());
            } catch (Exception e) {
                ret[i] = true; // auf TRUE setzen im Fehlerfall
            }
        }
        return ret;
    }

    public static int lowestSetBitIndex(long val) {
        long b = 1l;
        int bit = 0;

        if (val >= 1l) {
            // The loop only starts when val >= 1, so at least one bit below the sign bit is set
            // and b reaches it, e.g. 12 (binary 1100) stops at b = 4, giving index 2.
            while ((b & val) != b) {
                b *= 2l;
            }
            bit = log2(b);
        }
        // Values below 1 (zero and every negative number) return 0, just like an odd value whose
        // bit 0 is set.
        return bit;
    }

    /**
     * Ermittelt oder erzeugt die SharedPreferences für das HTD-Paket.
     */
    public static SharedPreferences getHtdPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("HTD", Context.MODE_PRIVATE);

        return prefs;
    }

    public static boolean isInteger(String str) {
        boolean ret = false;
        try {
            Integer.parseInt(str);
            ret = true;
        } catch (NumberFormatException e) {
            // nix tun
        }
        return ret;
    }

    public static int indexOfKey(String key) {
        String[] keyList = { "ts", "area", "time", "user", "comf", "qual", "vfd", "von", "nach", "in", "ident", "route" };
        for (int i = 0; i < keyList.length; i++) {
            // These keys are not the same as fieldNames ("user", "von", "nach", "in" against
            // "users", "from", "to", "zone"); only the shared positions line up.
            if (key.compareTo(keyList[i]) == 0)
                return i;
        }
        // An unknown key cannot be told apart from "ts", which also yields 0.
        return 0; // im Fehlerfall gibt es immer 0
    }

}

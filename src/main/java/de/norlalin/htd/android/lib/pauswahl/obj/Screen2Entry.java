/*
 * Turns one JSON entry into a ResponseStatus that carries a filter array and an ordered list of
 * next parameter indices. Filters are read in the fixed order ts, area, time, user, comf, qual,
 * the same order SelectionItem.parseParamType numbers 0 to 5, and each defaults to -1. Each object
 * in nextparam.param is placed by its 1-based pos, and its value key is turned into an index by
 * GlobalUtil.indexOfKey.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.client.dao.ResponseStatus;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.JsonValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Screen2Entry extends ResponseStatus {

    private long[] filters = null;
    private int[] nextParams = null;

    /**
     * id goes into the status code and the title into the message. If a JSONException occurs, an
     * empty entry is returned whose filters and nextParams are null.
     */
    public static Screen2Entry fromJson(int id, JSONObject obj) {
        Screen2Entry entry;
        try {
            entry = new Screen2Entry();
            entry.code = id;

            long[] filters = {
                    JsonValues.getNestedLongOrDefault(obj, "filter", "ts", -1L),
                    JsonValues.getNestedLongOrDefault(obj, "filter", "area", -1L),
                    JsonValues.getNestedLongOrDefault(obj, "filter", "time", -1L),
                    JsonValues.getNestedLongOrDefault(obj, "filter", "user", -1L),
                    JsonValues.getNestedLongOrDefault(obj, "filter", "comf", -1L),
                    JsonValues.getNestedLongOrDefault(obj, "filter", "qual", -1L),
            };

            JSONArray paramArray = obj.getJSONObject("nextparam").getJSONArray("param");
            int[] nextParams = new int[paramArray.length()];
            for (int i = 0; i < paramArray.length(); i++) {
                JSONObject paramObj = paramArray.getJSONObject(i);
				// pos is 1-based, so pos 1 fills index 0; a position that never appears keeps the
				// array default 0.
				nextParams[paramObj.getInt("pos") - 1] = GlobalUtil.indexOfKey(paramObj.getString("value"));
            }

            // The fields are assigned only after every read has succeeded, and the catch replaces
            // the entry, so a failed parse never returns half-set data.
            entry.message = obj.getString("title");
            entry.filters = filters;
            entry.nextParams = nextParams;
        } catch (JSONException e) {
            e.printStackTrace();
            entry = new Screen2Entry();
        }
        return entry;
    }

    public long[] getFilters() {
        return filters;
    }

    public int[] getNextParams() {
        return nextParams;
    }

    @Override
    public String toString() {
        String s = "";
        s += "ID: " + code + " / ";
        s += "Title: " + message + " / ";
        s += "Filter: ";
        s += "[";
        // A null array prints as empty brackets.
        for (int i = 0; filters != null && i < filters.length; i++) {
            s += filters[i] + ", ";
        }
        s += "] / ";
        s += "NextParams: ";
        s += "[";
        for (int i = 0; nextParams != null && i < nextParams.length; i++) {
            s += nextParams[i] + ", ";
        }
        s += "]";
        return s;
    }

}

/*
 * Reads int, long and string values from a JSONObject, either at the top level or one nested
 * object down. Any JSONException is logged and turns into the caller's default.
 */
package de.norlalin.htd.android.lib.util;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonValues {

	public static int getIntOrDefault(JSONObject o, String valueName,
			int defaultValue) {
		try {
			return o.getInt(valueName);
		} catch (JSONException e) {
			Log.i(JsonValues.class.getName(), "valueName: " + valueName + " - "
					+ e.getMessage());
		}

		return defaultValue;
	}

	/**
	 * The default is also returned when the nested object itself is missing or is not an object.
	 */
	public static int getNestedIntOrDefault(JSONObject o, String subObject, String valueName,
			int defaultValue) {
		try {
			return o.getJSONObject(subObject).getInt(valueName);
		} catch (JSONException e) {
			Log.i(JsonValues.class.getName(), "valueName: " + valueName + " - "
					+ e.getMessage());
		}

		return defaultValue;
	}

	public static long getLongOrDefault(JSONObject o, String valueName,
			long defaultValue) {
		try {
			return o.getLong(valueName);
		} catch (JSONException e) {
			Log.i(JsonValues.class.getName(), "valueName: " + valueName + " - "
					+ e.getMessage());
		}

		return defaultValue;
	}

	public static long getNestedLongOrDefault(JSONObject o, String subObject, String valueName,
			long defaultValue) {
		try {
			return o.getJSONObject(subObject).getLong(valueName);
		} catch (JSONException e) {
			Log.i(JsonValues.class.getName(), "valueName: " + valueName + " - "
					+ e.getMessage());
		}

		return defaultValue;
	}

	public static String getStringOrDefault(JSONObject o, String valueName,
			String defaultValue) {
		try {
			String value = o.getString(valueName);

			// org.json returns the text "null" for a JSON null, so a null value gets the default
			// as well. A real string "null" does too.
			if (value.compareTo("null") == 0)
				value = defaultValue;
			
			return value;
		} catch (JSONException e) {
			Log.i(JsonValues.class.getName(), "valueName: " + valueName + " - "
					+ e.getMessage());
		}

		return defaultValue;
	}

	public static String getNestedStringOrDefault(JSONObject o, String subObject, String valueName,
			String defaultValue) {
		try {
			String value = o.getJSONObject(subObject).getString(valueName);

			if (value.compareTo("null") == 0)
				value = defaultValue;
			
			return value;
		} catch (JSONException e) {
			Log.i(JsonValues.class.getName(), "valueName: " + valueName + " - "
					+ e.getMessage());
		}

		return defaultValue;
	}

}

/*
 * First-level list entry built from JSON, holding a title, an optional icon and color, and an
 * ordered array of referenced entry values. fromJson places each entry's value at its 1-based pos.
 * A missing entry array or title, or a non-integer pos or value, throws JSONException.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import android.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.norlalin.htd.android.lib.pauswahl.adapter.ListItem;

public class ScreenItem implements ListItem {
	private String title;
	private String icon;
	private String color;
	private int[] refEntries;

	private ScreenItem(String title, String icon, String color, int[] refEntries) {
		this.title = title;
		this.icon = icon;
		this.color = color;
		this.refEntries = refEntries;
	}

	public static ScreenItem fromJson(JSONObject obj) throws JSONException {
		String title;
		String icon = null;
		String color = null;
		int[] refEntriesScreen2;

		JSONArray entryArray = obj.getJSONArray("entry");
		refEntriesScreen2 = new int[entryArray.length()];
		for (int i = 0; i < entryArray.length(); i++) {
			JSONObject entry = entryArray.getJSONObject(i);
			int pos = entry.getInt("pos") - 1;
			// An out-of-range position is logged and dropped. For example, with three entries pos
			// 4 maps to index 3 and is skipped, and any slot no entry filled stays 0.
			if (pos < 0 || pos >= refEntriesScreen2.length) {
				Log.e("Screen1Item", "Ung\u00fcltige Position des Items: " + entry.toString());
			} else {
				refEntriesScreen2[pos] = entry.getInt("value");
			}
		}

		title = obj.getString("title");
		// isNull is true both for a missing key and for JSON null, so either case leaves the field
		// null.
		if (!obj.isNull("icon")) {
			icon = obj.getString("icon");
		}
		if (!obj.isNull("color")) {
			color = obj.getString("color");
		}
		return new ScreenItem(title, icon, color, refEntriesScreen2);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getIcon() {
		return icon;
	}

	@Override
	public String getColor() {
		return color;
	}

	public int[] getRefEntries() {
		return refEntries;
	}

	@Override
	public String toString() {
		return "Screen1Item [m_title=" + title + ", m_icon=" + icon + ", m_color=" + color + ", m_refEntriesScreen2="
				+ Arrays.toString(refEntries) + "]";
	}

}

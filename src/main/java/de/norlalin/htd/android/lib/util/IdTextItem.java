/*
 * Immutable id/text pair that is built only through fromJson, from a JSON object with "id" and
 * "text" keys.
 */
package de.norlalin.htd.android.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

public class IdTextItem {
	
	private final int itemId;
	private final String itemText;
	
	private IdTextItem(int itemId, String itemText) {
		super();
		this.itemId = itemId;
		this.itemText = itemText;
	}
	

	/**
	 * If either key is missing or id cannot be read as an int, the JSONException is caught and the
	 * item becomes id 0 with empty text.
	 */
	public static IdTextItem fromJson(JSONObject o) {
		IdTextItem idTextItem;
		try {
			int id = o.getInt("id");
			String text = o.getString("text");
			idTextItem = new IdTextItem(id, text);
		}
		catch (JSONException e) {
			idTextItem = new IdTextItem(0, "");
		}
		return idTextItem;
	}
	
	public int getItemId() {
		return itemId;
	}

	public String getItemText() {
		return itemText;
	}
}

/*
 * Builds a titled list of ScreenItem entries from JSON: fromJson reads the title, then each object
 * of the screenItem array in order. A missing key or a malformed item makes fromJson throw
 * JSONException, so no partial Screen is returned. The constructor is private, so instances come
 * only from fromJson.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Screen {

	private String title;

	private List<ScreenItem> items = new ArrayList<ScreenItem>();

	private Screen(String title) {
		this.title = title;
	}

	public static Screen fromJson(JSONObject obj) throws JSONException {
		Screen screen;

		screen = new Screen(obj.getString("title"));

		JSONArray screenItemArray = obj.getJSONArray("screenItem");
		for (int i = 0; i < screenItemArray.length(); i++) {
			screen.addItem(ScreenItem.fromJson(screenItemArray.getJSONObject(i)));
		}

		return screen;
	}

	private void addItem(ScreenItem item) {
		items.add(item);
	}

	public List<ScreenItem> getItems() {
		return items;
	}

	@Override
	public String toString() {
		return "Screen1 [m_title=" + title + ", m_items=" + items + "]";
	}

}

package de.norlalin.htd.android.lib.util;

import org.json.JSONObject;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;

/**
 * Terms and conditions (AGB) entry of a tariff: id (bit of the agbs set), text and the page's URL.
 */
public class AgbEntry {

	private final Integer id;
	private final String text;
	private final String url;

	public AgbEntry(int id, String text, String url) {
		this.id = id;
		this.text = text;
		this.url = url;
	}

	/** An entry of the tariff JSON's agbs.agb list; null when it has no id. */
	public static AgbEntry fromJson(JSONObject json) {
		if (!json.has("id"))
			return null;
		return new AgbEntry(json.optInt("id"), json.optString("text", ""), json.optString("url", ""));
	}

	/**
	 * The region's own terms when the tariff names none: the page agb.html beside the region's
	 * registration URL.
	 */
	public static AgbEntry create(int id, int kvp) {
		String url = "";
		KvpRecord rec = TicketDatabaseHelper.getInstance(AppController.getContext()).getTarif(kvp);
		if (rec != null && rec.getRegUrl() != null)
			url = rec.getRegUrl().replace("register.flow", "") + "agb.html";
		return new AgbEntry(id, "", url);
	}

	public Integer getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getUrl() {
		return url;
	}
}

/*
 * Decides whether the active tariff is external and, only then, supplies an XML element holding
 * the configured assortment id.
 */
package de.norlalin.htd.ipsi;

import android.content.Context;
import android.content.SharedPreferences;

import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;
import de.norlalin.htd.android.lib.util.ConfigManager;

public class AssortmentUtil {

	public static boolean isAssortmentActive(Context ctx) {
		SharedPreferences sharedPrefs = ctx.getSharedPreferences("HTD", Context.MODE_PRIVATE);
		// With no ACTIVE_KVP stored, id 0 is looked up; a missing tariff or an isExternal value
		// other than the exact string true gives false.
		int kvpId = sharedPrefs.getInt("ACTIVE_KVP", 0);
		KvpRecord tarif = TicketDatabaseHelper.getInstance(ctx).getTarif(kvpId);
		if (tarif != null
				&& tarif.getIsExternal() != null
				&& tarif.getIsExternal().equals("true")) {
			return true;
		} else {
			return false;
		}

	}

	public static boolean isAvailable(Context ctx, int tarifId) {

		return false;
	}

	public static String buildAssortmentIdXml(Context ctx) {

		String xmlAssortmentId = "";

		// Example: an external active tariff with configured id 42 gives
		// <ipsAssortmentId>42</ipsAssortmentId>; otherwise the result is the empty string.
		if (isAssortmentActive(ctx)) {
			xmlAssortmentId = "<ipsAssortmentId>" + ConfigManager.getInstance(ctx).getIpsAssortmentId() + "</ipsAssortmentId>";
		}

		return xmlAssortmentId;
	}
}

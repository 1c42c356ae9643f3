/*
 * Switches the active region along one of two paths. If a stored tariff has XML data, it is loaded
 * into the configuration, the region is made active and onFinished runs at once. Otherwise a
 * tariff download starts with this object as its callback, so its messages appear as toasts and
 * its completion triggers the same reload.
 */
package de.norlalin.htd.android.lib.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;
import de.norlalin.htd.android.lib.update.TarifUpdateManager;
import de.norlalin.htd.android.lib.update.UpdateCallback;

/**
 * Switches the active region (KVP): makes it the active one, downloads its tariff when none is
 * stored, then lets the caller reload.
 */
public class FavoriteDetailDialog implements UpdateCallback {

	private final Activity activity;
	private final Context context;
	private final Reloadable reloadable;

	public FavoriteDetailDialog(Activity activity, Context context, Reloadable reloadable) {
		this.activity = activity;
		this.context = context;
		this.reloadable = reloadable;
	}

	public void changeRegion(int kvp) {
		// The counter is set before either path runs, so it already holds the new region while a
		// download is still in progress.
		Counters.kvpId = kvp;
		KvpRecord rec = TicketDatabaseHelper.getInstance(context).getTarif(kvp);
		if (rec != null && StringUtils2.isNotEmpty(rec.getXmlData())) {
			ConfigManager.getInstance(context).loadFromJson(rec.getXmlData());
			GlobalUtil.setActiveKvp(context, kvp);
			onFinished();
		} else {
			// The download reports back only through onMessage and onFinished of this object; the
			// window manager's default display is handed to the downloader.
			new TarifUpdateManager(context, activity.getWindowManager().getDefaultDisplay(), this, true, false)
					.startDownload(kvp);
		}
	}

	@Override
	public void onMessage(String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onFinished() {
		// A null reloadable is accepted: the region still changes and only the reload is skipped.
		if (reloadable != null)
			reloadable.reload();
	}
}

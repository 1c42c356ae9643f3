/*
 * Drives a two-step update with itself as the callback of both steps. start() downloads the
 * organisation list; the first onFinished stores the initial region and starts its tariff
 * download, and the second onFinished ends with RESULT_OK. Any message from either step ends the
 * run with RESULT_ERROR.
 */
package de.norlalin.htd.android.lib.external;

import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.update.TarifUpdateManager;
import de.norlalin.htd.android.lib.update.UpdateCallback;
import de.norlalin.htd.android.lib.update.UpdateManager;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.GlobalUtil;

/**
 * Start function 50 for the host app: loads the organisation list, then the tariff of the
 * connector's initial region, and hands the connector back with the result.
 */
public class SynchronisationHandler implements UpdateCallback {

	private final HTDHiddenActivity activity;
	private final ExternalConnector connector;
	/**
	 * Marks that the tariff step has begun, so the next onFinished ends the run instead of
	 * starting it again.
	 */
	private boolean organisationsDone = false;

	public SynchronisationHandler(HTDHiddenActivity activity, ExternalConnector connector) {
		this.activity = activity;
		this.connector = connector;
	}

	public void start() {
		new UpdateManager(activity, this).downloadOrganisations(false);
	}

	@Override
	public void onFinished() {
		int kvp = connector.getInitialKvp();
		// With no initial region (kvp 0 or less), the tariff step is skipped and the run ends at
		// once with OK.
		if (!organisationsDone && kvp > 0) {
			organisationsDone = true;
			Counters.kvpId = kvp;
			// commit() writes synchronously, so the active region is stored before the tariff
			// download starts.
			GlobalUtil.getHtdPreferences(activity).edit().putInt("ACTIVE_KVP", kvp).commit();
			new TarifUpdateManager(activity, activity.getWindowManager().getDefaultDisplay(), this, false, false)
					.startDownload(kvp);
			return;
		}
		connector.setResult(ExternalConnector.RESULT_OK);
		activity.finishWithConnector(connector);
	}

	@Override
	public void onMessage(String message) {
		connector.setResult(ExternalConnector.RESULT_ERROR);
		activity.finishWithConnector(connector);
	}
}

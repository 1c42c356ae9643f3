/*
 * Runs one GIS lookup for the host app. start() builds a gisQueryTopSeller request from the
 * connector's region, product and coordinate and hands it to a DownloadTask, which reports back
 * through onResult. onResult takes the pending error message from ProcessDataHandler. On success
 * it keeps each configured topseller whose area and quality bits match a returned area, then hands
 * the connector back to the hidden activity with OK or error.
 */
package de.norlalin.htd.android.lib.external;

import java.util.HashMap;
import java.util.List;

import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Entry;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.DownloadTask;
import de.norlalin.htd.android.lib.util.GisObject;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

/**
 * Start function 70 for the host app: asks the GIS service which areas lie at the connector's
 * position and returns the region's topsellers valid there (index + 1 -> name).
 */
public class ExternalFunctionHandler implements DownloadListener {

	private final HTDHiddenActivity activity;
	private final ExternalConnector connector;

	public ExternalFunctionHandler(HTDHiddenActivity activity, ExternalConnector connector) {
		this.activity = activity;
		this.connector = connector;
	}

	public void start() {
		double[] position = connector.getGeoCoordinate();
		if (position == null) {
			// Without a position no request is sent. The empty process name fails the check in
			// onResult, so the connector ends with RESULT_ERROR.
			onResult("");
			return;
		}
		String query = "<gisQueryTopSeller kvpId=\"" + connector.getInitialKvp() + "\" pv=\"" + connector.getPv()
				+ "\" ver=\"3.0.1\" lat=\"" + position[0] + "\" lon=\"" + position[1] + "\"></gisQueryTopSeller>";
		new DownloadTask(this, null, "generic.GisServiceProcess").execute(new String[] { query, null, null });
	}

	@Override
	public void onResult(String processName) {
		String error = ProcessDataHandler.takeErrorMessage();
		// Any other process name, or a non-empty error message, counts as failure.
		if (!processName.equals("generic.GisServiceProcess") || (error != null && error.length() > 0)) {
			connector.setResult(ExternalConnector.RESULT_ERROR);
		} else {
			HashMap<Integer, String> names = new HashMap<Integer, String>();
			List<GisObject> areas = ProcessDataHandler.getAreas();
			List<Screen2Entry> topSellers = ConfigManager.getInstance(activity).getTopSellers();
			for (Screen2Entry topSeller : topSellers) {
				for (GisObject area : areas) {
					// Number n is tested as bit n-1, so area 3 tests 0x4. The area and quality
					// bits must both match for the same area.
					if ((topSeller.getFilters()[1] & (0x1 << (area.getArea() - 1))) != 0
							&& (topSeller.getFilters()[5] & (0x1 << (area.getQual() - 1))) != 0) {
						// Keys are code + 1, so code 0 becomes key 1. A topseller that matches
						// several areas is stored only once.
						names.put(topSeller.getCode() + 1, topSeller.getMessage());
					}
				}
			}
			connector.setTopsellers(names);
			connector.setResult(ExternalConnector.RESULT_OK);
		}
		activity.finishWithConnector(connector);
	}
}

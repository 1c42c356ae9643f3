package com.ixvatro.offline.odvSuggest;

import android.content.Context;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.Place;
import com.ixvatro.offline.data.Stop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The stops of the offline data by name. A filter text reports each stop whose name starts with
 * it (ignoring case) as a new match, then the end of the search; a filter text set before the
 * index is filled is searched once it is.
 */
public class IndexList {

	private final Context context;
	private final String dataDir;
	private final OdvSuggestListener listener;

	private ArrayList<Stop> stops = null;
	private String loadError = null;
	private boolean filled = false;
	private String filterText = null;

	public IndexList(Context context, String dataDir, OdvSuggestListener listener) {
		this.context = context;
		this.dataDir = dataDir;
		this.listener = listener;
	}

	/**
	 * Loads the offline data from dataDir unless DataManager holds it already.
	 */
	public void fillInBackground() {
		new Thread(new Runnable() {
			public void run() {
				fill();

				String text;
				synchronized (IndexList.this) {
					filled = true;
					text = filterText;
				}

				if (text != null)
					search(text);
			}
		}).start();
	}

	private void fill() {
		DataManager dm = DataManager.getInstance();

		try {
			synchronized (dm) {
				if (!dm.isReadyForUse())
					dm.loadData(context, dataDir);

				stops = new ArrayList<Stop>(dm.stops.values());
			}

			Collections.sort(stops, new Comparator<Stop>() {
				public int compare(Stop a, Stop b) {
					return a.name.compareToIgnoreCase(b.name);
				}
			});
		} catch (Exception e) {
			loadError = e.toString();
		}
	}

	public void setFilterText(String text) {
		synchronized (this) {
			filterText = text;

			if (!filled)
				return;
		}

		search(text);
	}

	private void search(String text) {
		if (loadError != null) {
			listener.onOdvSuggestError(text, loadError);
			return;
		}

		String prefix = text.trim().toUpperCase();

		for (Stop stop : stops) {
			if (stop.name.toUpperCase().startsWith(prefix))
				listener.onOdvSuggestNewMatch(text, toOdv(stop));
		}

		listener.onOdvSuggestFinished();
	}

	private Odv toOdv(Stop stop) {
		Odv odv = new Odv();
		odv.setAsStop(stop.name, "" + stop.id);

		Place place = DataManager.getInstance().getPlace(stop.placeId);
		if (place != null)
			odv.setPlaceName(place.name);

		odv.setCoordX(stop.realX);
		odv.setCoordY(stop.realY);
		return odv;
	}
}

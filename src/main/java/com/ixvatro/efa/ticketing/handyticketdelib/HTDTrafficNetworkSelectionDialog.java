/*
 * The constructor takes the configured networks in ascending KVP order and builds a parallel list
 * of display names. A click stores the chosen KVP, keeps the choice in the selected field and
 * dismisses the dialog. The dismiss listener then reports that field, so the listener always runs
 * after the preference is written. A dismissal without a click reports null.
 */
package com.ixvatro.efa.ticketing.handyticketdelib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lets the user choose the traffic network (KVP) the HTD library sells tickets for, out of
 * AppConfig.HandyTicketDETrafficNetworkConfigs. The choice is stored in the app preference
 * Ticketing.HandyTicketDE.UserSelectedTrafficNetwork before the listener hears of it; closing the
 * dialog without a choice reports null.
 */
public class HTDTrafficNetworkSelectionDialog extends AlertDialog {

	/**
	 * Holds the chosen KVP as decimal text.
	 */
	public static final String PREF_SELECTED_TRAFFIC_NETWORK = "Ticketing.HandyTicketDE.UserSelectedTrafficNetwork";

	public static class TrafficNetwork {
		public int kvp;
		public String net;

		public TrafficNetwork(int kvp, String net) {
			this.kvp = kvp;
			this.net = net;
		}
	}

	public interface SelectionDialogListener {
		public void onDialogClosed(TrafficNetwork trafficNetwork);
	}

	/**
	 * Set only by a list click; read by the dismiss listener.
	 */
	private TrafficNetwork selected = null;

	public HTDTrafficNetworkSelectionDialog(final Context context, final SelectionDialogListener listener) {
		super(context);
		setTitle(R.string.handy_ticket_prefs_trafficnetwork);
		// Values of a TreeMap come in ascending KVP order; names below follow that same order.
		final List<TrafficNetwork> networks = new ArrayList<TrafficNetwork>(getAvailableTrafficNetworks(context).values());
		List<String> names = new ArrayList<String>();
		for (TrafficNetwork tn : networks) {
			// The display text is looked up under the config key, e.g. key "abc" gives
			// "HandyTicketDE.TN.abc".
			names.add(I18n.get("HandyTicketDE.TN." + tn.net));
		}
		ListView list = new ListView(context);
		list.setId(R.id.htd_traffic_network_list);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes networks because names were built from it in the same
				// order.
				selected = networks.get(position);
				// For KVP 12 the preference becomes "12".
				ProfileManager.getInstance(context).setAppPreference(PREF_SELECTED_TRAFFIC_NETWORK, String.valueOf(selected.kvp));
				// Dismissing fires the listener below, which reports the selection just set.
				dismiss();
			}
		});
		setView(list);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// After back or an outside touch, selected is still null.
				listener.onDialogClosed(selected);
			}
		});
	}

	/** The configured networks keyed by their KVP id. */
	public static Map<Integer, TrafficNetwork> getAvailableTrafficNetworks(Context context) {
		// A TreeMap keyed by KVP gives the sorted order the dialog relies on.
		Map<Integer, TrafficNetwork> networks = new TreeMap<Integer, TrafficNetwork>();
		Map<String, AppConfig.HandyTicketDETrafficNetworkConfig> configs = AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs;
		if (configs != null) {
			for (Map.Entry<String, AppConfig.HandyTicketDETrafficNetworkConfig> e : configs.entrySet()) {
				// A kvpId that is not an integer throws NumberFormatException; two configs with
				// the same KVP keep only the later one.
				int kvp = Integer.parseInt(e.getValue().kvpId);
				networks.put(kvp, new TrafficNetwork(kvp, e.getKey()));
			}
		}
		return networks;
	}
}

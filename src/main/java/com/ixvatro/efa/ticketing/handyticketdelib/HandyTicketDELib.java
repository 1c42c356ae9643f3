package com.ixvatro.efa.ticketing.handyticketdelib;

import android.content.Context;
import android.content.Intent;

import com.ixvatro.common.R;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.norlalin.htd.android.lib.config.ExternalConnector;

/**
 * Bridge to the embedded HTD library: the trip's fares are offered as tickets, and a purchase is
 * handed to the host, which starts the library (ticket purchase) with an ExternalConnector for the
 * traffic network (KVP) of the trip's first stop. The library sells and keeps the tickets itself.
 */
public class HandyTicketDELib extends MobileTicketing {

	private final Map<String, Integer> stopID2KVP = new HashMap<String, Integer>();
	private Context context;

	/** Lines "stop id;kvp" of the asset stopid2kvp.csv. */
	public void loadStopID2KVP(ArrayList<String> lines) {
		for (String line : lines) {
			String[] f = line.split(";");
			if (f.length >= 2) {
				try {
					stopID2KVP.put(f[0].trim(), Integer.valueOf(f[1].trim()));
				} catch (NumberFormatException e) {
					// header or comment line
				}
			}
		}
	}

	@Override
	public void initStorageBackend(TicketingStorageManager storageManager) {
		context = storageManager.getContext();
	}

	@Override
	public void loadAvailableTickets(Trip trip, Context context, TicketingManager.AvailableTicketsSharedResult sharedResult) {
		List<Ticket> tickets = new ArrayList<Ticket>();
		if (trip != null && trip.getTickets() != null) {
			for (Ticket t : trip.getTickets()) {
				Ticket ticket = new Ticket(t);
				ticket.setPurchasable(true);
				ticket.setOrigin(trip.getFirstStop());
				ticket.setDestination(trip.getLastDestinationStop());
				ticket.setSelectedTicketingBackend(getName());
				ticket.setTicketingBackendIconResId(new int[] { R.drawable.ht_logo });
				tickets.add(ticket);
			}
		}
		sharedResult.addResult(trip, tickets, true);
	}

	/** The KVP of the ticket's origin (or the selected trip's first stop), else the user's choice, else 0. */
	int getKvp(Ticket ticket) {
		Odv origin = ticket.getOrigin();
		if (origin == null) {
			Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
			origin = trip != null ? trip.getFirstStop() : null;
		}
		if (origin != null && stopID2KVP.containsKey(origin.getID())) {
			return stopID2KVP.get(origin.getID());
		}
		String selected = ProfileManager.getInstance().getAppPreference(HTDTrafficNetworkSelectionDialog.PREF_SELECTED_TRAFFIC_NETWORK);
		return selected != null ? Integer.parseInt(selected) : 0;
	}

	/**
	 * Hands the purchase to the host's main activity, which opens the library's purchase (fn 1)
	 * for the ticket's traffic network, after the library's first sync (Companion3SidebarActivity
	 * showHTDLibTicketing, initHTDLib and onActivityResult, which reads the network from the
	 * preference). The library sells the ticket itself: the purchase ends here with none bought.
	 */
	@Override
	public void purchaseTicket(Ticket ticket, MobileTicketingCallback callback) {
		ExternalConnector excon = new ExternalConnector();
		excon.setInitialKvp(getKvp(ticket));
		excon.setStartFunction(ExternalConnector.FUNKTION_TICKETKAUF);
		ProfileManager.getInstance().setAppPreference(HTDTrafficNetworkSelectionDialog.PREF_SELECTED_TRAFFIC_NETWORK, String.valueOf(excon.getInitialKvp()));
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME, excon);
		callback.startIntent(intent);
		callback.exceptionThrown(null);
	}

	@Override
	public boolean supportsPurchasedTicketsManagement() {
		return false;
	}
}

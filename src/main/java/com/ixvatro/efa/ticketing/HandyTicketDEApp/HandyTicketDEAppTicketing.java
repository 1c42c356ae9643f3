package com.ixvatro.efa.ticketing.HandyTicketDEApp;

import android.content.Context;
import android.content.Intent;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.PurchaseTicketException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands purchases over to the external HandyTicket app of the traffic network: the trip's fares
 * are offered, and a purchase starts the app configured for the KVP of the trip's first stop
 * (AppConfig.HandyTicketDETrafficNetworkConfigs, external version: appId is the app's package).
 * The app sells the ticket itself.
 */
public class HandyTicketDEAppTicketing extends MobileTicketing {

	private final Map<String, String> stopID2KVP = new HashMap<String, String>();

	/** Lines "stop id;kvp" of the asset stopid2kvp.csv. */
	public void loadStopID2KVP(ArrayList<String> lines) {
		for (String line : lines) {
			String[] f = line.split(";");
			if (f.length >= 2) {
				stopID2KVP.put(f[0].trim(), f[1].trim());
			}
		}
	}

	@Override
	public void loadAvailableTickets(Trip trip, Context context, TicketingManager.AvailableTicketsSharedResult sharedResult) {
		List<Ticket> tickets = new ArrayList<Ticket>();
		if (trip != null && trip.getTickets() != null) {
			Odv origin = trip.getFirstStop();
			String kvp = origin != null ? stopID2KVP.get(origin.getID()) : null;
			for (Ticket t : trip.getTickets()) {
				Ticket ticket = new Ticket(t);
				ticket.setPurchasable(kvp != null);
				ticket.setTrafficNetworkId(kvp);
				ticket.setSelectedTicketingBackend(getName());
				ticket.setTicketingBackendIconResId(new int[] { R.drawable.ht_logo });
				tickets.add(ticket);
			}
		}
		sharedResult.addResult(trip, tickets, true);
	}

	@Override
	public void purchaseTicket(Ticket ticket, MobileTicketingCallback callback) {
		AppConfig.HandyTicketDETrafficNetworkConfig config = null;
		if (AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs != null) {
			for (AppConfig.HandyTicketDETrafficNetworkConfig c : AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.values()) {
				if (c.kvpId.equals(ticket.getTrafficNetworkId()) && c.appId != null) {
					config = c;
				}
			}
		}
		if (config == null) {
			callback.exceptionThrown(new PurchaseTicketException("No HandyTicket app for traffic network " + ticket.getTrafficNetworkId()));
			return;
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(config.appId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.ixvatro.ticketing.MissingAppPackage", config.appId);
		intent.putExtra("com.ixvatro.ticketing.MissingAppName", config.name);
		callback.startIntent(intent);
		// The app sells the ticket; here the purchase ends with the hand-over.
		callback.ticketPurchased(ticket);
	}
}

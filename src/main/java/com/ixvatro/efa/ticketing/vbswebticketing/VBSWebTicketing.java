package com.ixvatro.efa.ticketing.vbswebticketing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.PurchaseTicketException;
import com.ixvatro.efa.ticketing.vbswebticketing.requests.VBSTicketingListPurchasedTicketsRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Web shop ticketing: the trip's fares that the shop sells (asset vbsticketing_tickets.csv maps a
 * fare key to the shop page of the article) are bought in the shop's web pages, and the customer
 * center, reached by logging in, lists the purchased tickets.
 */
public class VBSWebTicketing extends MobileTicketing {

	private final VBSWebTicketingSettings settings;
	private final Map<String, String> ticketMapping = new HashMap<String, String>();

	public VBSWebTicketing(VBSWebTicketingSettings settings) {
		this.settings = settings;
	}

	/** Lines "fare key;shop page URL". */
	public void loadTicketMapping(ArrayList<String> lines) {
		for (String line : lines) {
			String[] f = line.split(";");
			if (f.length >= 2) {
				ticketMapping.put(f[0].trim(), f[1].trim());
			}
		}
	}

	@Override
	public void loadAvailableTickets(Trip trip, Context context, TicketingManager.AvailableTicketsSharedResult sharedResult) {
		List<Ticket> tickets = new ArrayList<Ticket>();
		if (trip != null && trip.getTickets() != null) {
			for (Ticket t : trip.getTickets()) {
				if (ticketMapping.containsKey(t.getKey())) {
					Ticket ticket = new Ticket(t);
					ticket.setPurchasable(true);
					ticket.setSelectedTicketingBackend(getName());
					tickets.add(ticket);
				}
			}
		}
		sharedResult.addResult(trip, tickets, true);
	}

	@Override
	public void purchaseTicket(Ticket ticket, MobileTicketingCallback callback) {
		String url = ticketMapping.get(ticket.getKey());
		if (url == null) {
			callback.exceptionThrown(new PurchaseTicketException("The shop does not sell " + ticket.getName()));
			return;
		}
		callback.startIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		// The shop's pages sell the ticket; here the purchase ends with the hand-over.
		callback.ticketPurchased(ticket);
	}

	/** Logs in to the customer center and opens it in the browser. */
	public void openCustomerCenter(final Context context) {
		new VBSTicketingListPurchasedTicketsRequest(settings.getEmail(), settings.getPassword(),
				new VBSTicketingListPurchasedTicketsRequest.VBSTicketingListTicketsListener() {
					@Override
					public void onSuccess(String redirectUrl) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}

					@Override
					public void onFailure(int errorCode, String errorText) {
						Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
					}
				}).start();
	}
}

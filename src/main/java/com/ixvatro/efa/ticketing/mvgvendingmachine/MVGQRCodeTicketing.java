package com.ixvatro.efa.ticketing.mvgvendingmachine;

import android.content.Context;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Vending machine orders: a trip's fare is not sold in the app. "Purchasing" it prepares the order
 * code that a ticket vending machine reads (as a QR code) to sell and print the ticket, which is
 * paid there. Only the last order is kept, and it is shown right away.
 */
public class MVGQRCodeTicketing extends MobileTicketing {

	public static final String ATTRIBUTE_ORDER_CODE = "MVGQRCode.OrderCode";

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
				tickets.add(ticket);
			}
		}
		sharedResult.addResult(trip, tickets, true);
	}

	/** The order code: fare key, units and the stops' ids, separated by '|'. */
	@Override
	public void purchaseTicket(Ticket ticket, MobileTicketingCallback callback) {
		ticket.addAttribute(ATTRIBUTE_ORDER_CODE, ticket.getKey() + "|" + ticket.getUnits()
				+ "|" + (ticket.getOrigin() != null ? ticket.getOrigin().getID() : "")
				+ "|" + (ticket.getDestination() != null ? ticket.getDestination().getID() : ""));
		callback.ticketPurchased(ticket);
	}

	@Override
	public boolean singleTicketPurchaseOnly() {
		return true;
	}

	@Override
	public boolean displayTicketAfterPurchase() {
		return true;
	}
}

/*
 * Asks an AvailableTicketsLoader for the trip's tickets. The loaded tickets are marked not
 * purchasable, tagged with this backend's name and added to the shared result. A loading failure
 * reaches the shared result as an AvailableTicketsLoadingException.
 */
package com.ixvatro.efa.ticketing.atlas;

import android.content.Context;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;

import java.util.List;

/**
 * The Atlas backend lists the tickets of the mobile ticketing service. It has no sale channel of
 * its own here, so a purchase is refused.
 */
public class AtlasTicketing extends MobileTicketing {

	@Override
	public void loadAvailableTickets(final Trip trip, Context context, final TicketingManager.AvailableTicketsSharedResult sharedResult) {
		// A new loader for each call, so concurrent trips do not share loader state.
		AvailableTicketsLoader loader = new AvailableTicketsLoader();
		loader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {
			@Override
			public void onTicketLoadingStarted() {
			}

			@Override
			public void onTicketsLoaded(List<Ticket> tickets, String trafficNetworkId, AvailableTicketsLoader loader) {
				for (Ticket t : tickets) {
					t.setPurchasable(false);
					// The manager finds the backend of a ticket by this name.
					t.setSelectedTicketingBackend(getName());
				}
				sharedResult.addResult(trip, tickets, true);
			}

			@Override
			public void onTicketsLoadingFailed(Exception e) {
				sharedResult.reportError(new AvailableTicketsLoadingException(e));
			}
		});
		// Returns at once; the result arrives later through the callback above.
		loader.loadTickets(context, trip);
	}
}

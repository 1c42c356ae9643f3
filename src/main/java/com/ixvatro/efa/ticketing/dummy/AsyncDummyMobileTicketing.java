/*
 * Runs each call through later(), which starts a new thread, sleeps DELAY milliseconds and then
 * runs the task. Results therefore reach the shared result or callback on that background thread,
 * not on the caller's. Loading copies the trip's fares under this backend's name; a purchase ends
 * in the base class refusal.
 */
package com.ixvatro.efa.ticketing.dummy;

import android.content.Context;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A backend for trying the ticketing screens: it answers on a background thread after a delay,
 * offers the trip's fares and sells nothing (every purchase fails).
 */
public class AsyncDummyMobileTicketing extends MobileTicketing {

	/**
	 * Delay in milliseconds, so one second.
	 */
	private static final long DELAY = 1000L;

	private void later(final Runnable r) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(DELAY);
				} catch (InterruptedException e) {
					// An interrupted sleep drops the task, so no result or callback is ever
					// delivered.
					return;
				}
				r.run();
			}
		}).start();
	}

	@Override
	public void loadAvailableTickets(final Trip trip, Context context, final TicketingManager.AvailableTicketsSharedResult sharedResult) {
		later(new Runnable() {
			@Override
			public void run() {
				List<Ticket> tickets = new ArrayList<Ticket>();
				if (trip != null && trip.getTickets() != null) {
					for (Ticket t : trip.getTickets()) {
						// Works on a copy so the trip's own fares keep their backend.
						Ticket ticket = new Ticket(t);
						ticket.setSelectedTicketingBackend(getName());
						tickets.add(ticket);
					}
				}
				sharedResult.addResult(trip, tickets, true);
			}
		});
	}

	@Override
	public void purchaseTicket(final Ticket ticket, final MobileTicketingCallback callback) {
		later(new Runnable() {
			@Override
			public void run() {
				// The qualified super call reaches MobileTicketing's refusal from inside the
				// Runnable.
				AsyncDummyMobileTicketing.super.purchaseTicket(ticket, callback);
			}
		});
	}
}

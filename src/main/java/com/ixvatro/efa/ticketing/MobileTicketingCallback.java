package com.ixvatro.efa.ticketing;

import android.content.Intent;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

/**
 * Asynchronous result channel from a backend to the ticketing manager. Every method does nothing
 * here, so a caller overrides only the results it waits for.
 */
public class MobileTicketingCallback {

	public void exceptionThrown(MobileTicketingException exception) {
	}

	public void startIntent(Intent intent) {
	}

	public void ticketPurchased(Ticket ticket) {
	}

	public void ticketOptionsVerified(Ticket ticket, Boolean result, String description) {
	}
}

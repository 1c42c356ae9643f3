/*
 * A failure to load purchased tickets, carrying either a message or the underlying cause.
 */
package com.ixvatro.efa.ticketing.exceptions;

public class PurchasedTicketsLoadingException extends MobileTicketingException {

	private static final long serialVersionUID = 1L;

	public PurchasedTicketsLoadingException(String message) {
		super(message);
	}

	public PurchasedTicketsLoadingException(Throwable cause) {
		super(cause);
	}
}

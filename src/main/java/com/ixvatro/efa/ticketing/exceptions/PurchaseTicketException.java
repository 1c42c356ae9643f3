/*
 * A failed or refused purchase, carrying either a message or the underlying cause.
 */
package com.ixvatro.efa.ticketing.exceptions;

public class PurchaseTicketException extends MobileTicketingException {

	private static final long serialVersionUID = 1L;

	public PurchaseTicketException(String message) {
		super(message);
	}

	public PurchaseTicketException(Throwable cause) {
		super(cause);
	}
}

package com.ixvatro.efa.ticketing.exceptions;

/**
 * Base of every error a ticketing backend reports to the manager and the UI.
 */
public class MobileTicketingException extends Exception {

	private static final long serialVersionUID = 1L;

	public MobileTicketingException(String message) {
		super(message);
	}

	public MobileTicketingException(Throwable cause) {
		super(cause);
	}
}

/*
 * A ticket-loading failure, carrying either a message or a wrapped cause, reported to the manager.
 */
package com.ixvatro.efa.ticketing.exceptions;

public class AvailableTicketsLoadingException extends MobileTicketingException {

	private static final long serialVersionUID = 1L;

	public AvailableTicketsLoadingException(String message) {
		super(message);
	}

	public AvailableTicketsLoadingException(Throwable cause) {
		super(cause);
	}
}

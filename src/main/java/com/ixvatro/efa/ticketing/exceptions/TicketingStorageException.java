/*
 * A failure reading or writing stored tickets, with a message or the wrapped cause.
 */
package com.ixvatro.efa.ticketing.exceptions;

public class TicketingStorageException extends MobileTicketingException {

	private static final long serialVersionUID = 1L;

	public TicketingStorageException(String message) {
		super(message);
	}

	public TicketingStorageException(Throwable cause) {
		super(cause);
	}
}

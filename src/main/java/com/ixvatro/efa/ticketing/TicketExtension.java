package com.ixvatro.efa.ticketing;

import java.io.Serializable;

/**
 * Backend specific payload a ticket carries along (see Ticket.setTicketExtension).
 */
public class TicketExtension implements Serializable {

	private static final long serialVersionUID = 1L;
}

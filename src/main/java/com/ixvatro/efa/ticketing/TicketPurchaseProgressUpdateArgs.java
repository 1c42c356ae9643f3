/*
 * Carries one purchase progress event to TicketingListener: a state code and, depending on the
 * stage, one purchased ticket, a list of purchased tickets or an exception.
 */
package com.ixvatro.efa.ticketing;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;

public class TicketPurchaseProgressUpdateArgs {
		
	public static final int PURCHASE_STARTED = 0;
	public static final int PURCHASE_FINISHED = 1;
	public static final int PURCHASED_A_TICKET = 2;
	
	int state = -1;
	Ticket purchasedTicket;
	List<Ticket> purchasedTickets;
	/**
	 * No constructor sets it, so it stays null unless setException is called.
	 */
	private MobileTicketingException exception;
	
	public TicketPurchaseProgressUpdateArgs (int aState) {
		state = aState;
	}
	
	/**
	 * Keeps the list reference as it is passed in.
	 */
	public TicketPurchaseProgressUpdateArgs (int aState, List<Ticket> tickets) {
		state = aState;
		this.purchasedTickets = tickets;
	}
	
	public MobileTicketingException getException() {
		return exception;
	}
	public Ticket getPurchasedTicket() {
		return purchasedTicket;
	}
	public List<Ticket> getPurchasedTickets() {
		return purchasedTickets;
	}
	public int getState() {
		return state;
	}
	public void setException(MobileTicketingException exception) {
		this.exception = exception;
	}
	public void setPurchasedTicket(Ticket purchasedTicket) {
		this.purchasedTicket = purchasedTicket;
	}
	public void setPurchasedTickets(List<Ticket> purchasedTickets) {
		this.purchasedTickets = purchasedTickets;
	}
	public void setState(int state) {
		this.state = state;
	};
}

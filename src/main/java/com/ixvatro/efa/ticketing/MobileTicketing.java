package com.ixvatro.efa.ticketing;

import android.content.Context;

import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.PurchaseTicketException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One ticketing provider: loads the tickets it sells for a trip, buys them and, when it supports
 * it, manages the purchased ones. Results go to the manager's shared results or to the callback
 * handed in. The manager keys backends by getName(), so tickets carry that name as their selected
 * backend.
 */
public abstract class MobileTicketing {

	protected Locale locale = Locale.getDefault();

	/** Backends that keep no tickets need no storage. */
	public void initStorageBackend(TicketingStorageManager storageManager) throws TicketingStorageException {
	}

	public abstract void loadAvailableTickets(Trip trip, Context context, TicketingManager.AvailableTicketsSharedResult sharedResult);

	/** Backends with no sale channel in the app refuse the purchase. */
	public void purchaseTicket(Ticket ticket, MobileTicketingCallback callback) {
		callback.exceptionThrown(new PurchaseTicketException(getName() + " sells no tickets in this app"));
	}

	public boolean supportsPurchasedTicketsManagement() {
		return false;
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public boolean userIsAuthenticated() {
		return true;
	}

	public boolean purchaseRequiresAdditionalOptions(Ticket ticket) {
		return ticket.getTicketOptions() != null && ticket.getTicketOptions().size() > 0;
	}

	public boolean ticketOptionActive(Ticket ticket, TicketOption ticketOption) {
		return true;
	}

	/** Offers no choices unless a backend has a list for the option. */
	public void loadDataForTicketOption(Context context, Ticket ticket, TicketOption ticketOption, GenericCollectionLoaderListener listener) {
		listener.onCollectionLoadingStarted();
		listener.onCollectionLoadingFinished(new ArrayList<String>());
	}

	/** The options are valid when each of them has its data selected. */
	public void ticketOptionsAreValid(Ticket ticket, MobileTicketingCallback callback) {
		boolean valid = true;
		if (ticket.getTicketOptions() != null) {
			for (TicketOption to : ticket.getTicketOptions()) {
				valid = valid && to.isValid();
			}
		}
		callback.ticketOptionsVerified(ticket, valid, null);
	}

	public void updateTicketOptions(Ticket ticket) {
	}

	/** Backends without purchased ticket management answer with an empty list. */
	public void loadPurchasedTickets(TicketingManager.PurchasedTicketsSharedResult sharedResult) throws MobileTicketingException {
		sharedResult.addResult(new ArrayList<Ticket>());
	}

	public void deletePurchasedTicket(Ticket ticket) throws MobileTicketingException {
		throw new MobileTicketingException(getName() + " does not manage purchased tickets");
	}

	public List<ITicketingManager.TicketActions> getTicketActions(Ticket ticket) {
		return new ArrayList<ITicketingManager.TicketActions>();
	}

	/** The available ticket a purchased one was bought from; here the ticket itself. */
	public Ticket findTicket(Ticket ticket) {
		return ticket;
	}

	public boolean displayTicketAfterPurchase() {
		return false;
	}

	public boolean genericAvailableTicketsPresent() {
		return false;
	}

	public boolean singleTicketPurchaseOnly() {
		return false;
	}

	public void trafficNetworkChanged(Context context) {
	}

	public void teardown() {
	}
}

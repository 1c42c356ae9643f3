package com.ixvatro.efa.ticketing.HandyTicketDE;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketOption;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.PurchaseTicketException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.HandyTicketDEPurchaseRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The HandyTicket web service backend: sells the tickets of the mobile ticketing service through
 * HandyTicket purchase requests (POST to AppConfig.HandyTicketDEBaseURL) in the customer's name,
 * and keeps the bought tickets in the ticketing storage.
 */
public class HandyTicketDE extends MobileTicketing {

	/** Requests are only sent while this is set (HandyTicketRequest.start). */
	public static boolean EXECUTE_REQUESTS_FOR_DEBUGGING_ONLY = true;

	private final HandyTicketDESettings settings;
	private TicketingStorageManager storageManager;
	private List<Ticket> purchasedTickets = new ArrayList<Ticket>();
	private List<Ticket> availableTickets = new ArrayList<Ticket>();
	private List<String> places = new ArrayList<String>();

	public HandyTicketDE(HandyTicketDESettings settings) {
		this.settings = settings;
	}

	@Override
	public void initStorageBackend(TicketingStorageManager storageManager) throws TicketingStorageException {
		this.storageManager = storageManager;
		purchasedTickets = storageManager.loadPurchasedTickets(getName());
	}

	@Override
	public void loadAvailableTickets(final Trip trip, final Context context, final TicketingManager.AvailableTicketsSharedResult sharedResult) {
		AvailableTicketsLoader loader = new AvailableTicketsLoader();
		loader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {
			@Override
			public void onTicketLoadingStarted() {
			}

			@Override
			public void onTicketsLoaded(final List<Ticket> tickets, String trafficNetworkId, AvailableTicketsLoader loader) {
				for (Ticket t : tickets) {
					t.setPurchasable(true);
					t.setSelectedTicketingBackend(getName());
					t.setTicketingBackendIconResId(new int[] { R.drawable.ht_logo });
				}
				availableTickets = tickets;
				places = loader.getPlaces();
				// The manager's own load before the purchased tickets (it passes no context) fills its
				// cache only: its answer for no trip must not replace the list a page asked for its trip.
				// The answer is handed over on the main thread, where the pages draw the shared lists;
				// when both loads ask for no trip, the later one adds no tickets to the first one's list.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						sharedResult.addResult(trip, sharedResult.getTicketsOfTrip(trip) == null ? tickets : new ArrayList<Ticket>(), context != null);
					}
				});
			}

			@Override
			public void onTicketsLoadingFailed(Exception e) {
				sharedResult.reportError(new AvailableTicketsLoadingException(e));
			}
		});
		loader.loadTickets(context, trip);
	}

	/** Origin, destination and via are chosen from the places of the last load. */
	@Override
	public void loadDataForTicketOption(Context context, Ticket ticket, TicketOption ticketOption, GenericCollectionLoaderListener listener) {
		listener.onCollectionLoadingStarted();
		List<String> data = new ArrayList<String>();
		if (ticketOption.type.equals("origin") || ticketOption.type.equals("destination") || ticketOption.type.equals("via")) {
			data.addAll(places);
		}
		listener.onCollectionLoadingFinished(data);
	}

	@Override
	public boolean userIsAuthenticated() {
		return settings.getAlias() != null && settings.getAlias().length() > 0;
	}

	@Override
	public void purchaseTicket(final Ticket ticket, final MobileTicketingCallback callback) {
		new HandyTicketDEPurchaseRequest(settings, ticket, new IHttpListener() {
			@Override
			public void onResponseReceived(HttpRequest request) {
				HandyTicketDEPurchaseRequest purchase = (HandyTicketDEPurchaseRequest) request;
				ticket.addAttribute("soldTicketId", purchase.getSoldTicketId());
				ticket.setValidFrom(purchase.getValidFrom());
				ticket.setValidTo(purchase.getValidTo());
				ticket.setPurchasedAt(new Date(DateTimeHelper.now()));
				try {
					synchronized (HandyTicketDE.this) {
						purchasedTickets.add(ticket);
						storageManager.savePurchasedTickets(getName(), purchasedTickets);
					}
				} catch (TicketingStorageException e) {
					callback.exceptionThrown(e);
					return;
				}
				callback.ticketPurchased(ticket);
			}

			@Override
			public void onAborted(HttpRequest request) {
				String error = ((HandyTicketDEPurchaseRequest) request).getError();
				callback.exceptionThrown(new PurchaseTicketException(error != null ? error : "Purchase failed (" + request.getReturnCode() + ")"));
			}

			@Override
			public void onContentUpdate(HttpRequest request) {
			}
		}).start();
	}

	@Override
	public boolean supportsPurchasedTicketsManagement() {
		return true;
	}

	@Override
	public synchronized void loadPurchasedTickets(TicketingManager.PurchasedTicketsSharedResult sharedResult) throws MobileTicketingException {
		sharedResult.addResult(new ArrayList<Ticket>(purchasedTickets));
	}

	@Override
	public synchronized void deletePurchasedTicket(Ticket ticket) throws MobileTicketingException {
		purchasedTickets.remove(ticket);
		storageManager.savePurchasedTickets(getName(), purchasedTickets);
	}

	@Override
	public List<ITicketingManager.TicketActions> getTicketActions(Ticket ticket) {
		return Arrays.asList(ITicketingManager.TicketActions.DELETE, ITicketingManager.TicketActions.REPURCHASE);
	}

	/** The available ticket with the same id, so a repurchase gets fresh options. */
	@Override
	public Ticket findTicket(Ticket ticket) {
		for (Ticket t : availableTickets) {
			if (t.getUid() != null && t.getUid().equals(ticket.getUid())) {
				return t;
			}
		}
		return ticket;
	}

	@Override
	public boolean displayTicketAfterPurchase() {
		return true;
	}

	@Override
	public void teardown() {
		storageManager = null;
	}
}

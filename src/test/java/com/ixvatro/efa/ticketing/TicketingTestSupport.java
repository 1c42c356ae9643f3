/*
 * Shared helpers for ticketing tests. A test gets a reset, wired TicketingManager from use, gives
 * it a one-fare trip from trip(), listens through a Recorder, and polls with waitFor until the
 * recorded result shows up; find then searches view trees for widgets of a type.
 */
package com.ixvatro.efa.ticketing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.MdvCompanionAppConfig;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** The flavour's configuration for the stand-in server, as the app's start makes it, with these backends in the shared manager. */
public final class TicketingTestSupport {

	public static final String ALIAS = "01701234567";

	private TicketingTestSupport() {
	}

	/**
	 * TicketingManager comes from a shared getInstance, so state left by earlier tests is removed
	 * after teardown: the cart, the backend list and the backend map. This happens before
	 * createTicketingBackend, so afterwards only the given backends exist. The server URL is set
	 * before CompanionAppConfig.init, and the config's backend list is set from the same array
	 * that the manager builds from.
	 */
	public static TicketingManager use(String... backends) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ProfileManager.getInstance(app);
		MdvCompanionAppConfig.SERVER_URL = StandInServer.start().baseUrl();
		CompanionAppConfig.init(new MdvCompanionAppConfig());
		GlobalDataManager.getInstance().setContext(app);
		AppConfig config = AppConfig.getInstance();
		config.Ticketing_Backends = backends;
		TicketingManager tm = (TicketingManager) TicketingManager.getInstance();
		tm.teardown();
		tm.ticketsInShoppingCart.clear();
		tm.ticketingBackends.clear();
		tm.ticketingBackendsMap.clear();
		tm.createTicketingBackend(backends);
		tm.inject(app);
		return tm;
	}

	/** A trip whose fares belong to the traffic network "vrr" of the stand-in's ticket data. */
	public static Trip trip() {
		Trip trip = new Trip();
		Ticket fare = new Ticket();
		fare.setName("Preisstufe A");
		fare.setKey("SINGLE_TICKET");
		fare.setFare(3.0f);
		fare.setTrafficNetworkId("vrr");
		trip.addTicket(fare);
		return trip;
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of at most 20 ms of sleep give the 10-second bound. The condition is tested
		// after each idle, so work posted to the main looper runs before the check.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not reached");
	}

	/** Records the purchase results the manager reports. */
	public static class Recorder implements ITicketingManager.TicketingListener {
		/**
		 * volatile, so the test thread polling in waitFor sees values written by callbacks that
		 * run on other threads.
		 */
		public volatile MobileTicketingException purchaseError;
		public volatile Ticket purchased;

		public void onTicketPurchaseFinished(Ticket ticket, MobileTicketingException e) {
			// Only the error is kept; a null e leaves purchaseError null.
			purchaseError = e;
		}

		public void onTicketPurchaseProgressUpdate(TicketPurchaseProgressUpdateArgs args) {
			// Only the PURCHASED_A_TICKET state records a ticket; other progress states are
			// ignored.
			if (args.getState() == TicketPurchaseProgressUpdateArgs.PURCHASED_A_TICKET) {
				purchased = args.getPurchasedTicket();
			}
		}

		public void onAuthenticationStatusChange(boolean isAuthenticated) {
		}

		public void onTicketPlacedInShoppingCart() {
		}

		public void onShoppingCartChanged(List<ShoppingCart.ShoppingCartItem> items) {
		}

		public void onPurchasedTicketsLoaded(List<Ticket> tickets) {
		}

		public void onAvailableTicketsLoaded(List<Ticket> tickets) {
		}

		public void onTicketingError(MobileTicketingException e) {
		}

		public void onStartIntent(android.content.Intent intent) {
		}
	}

	/**
	 * Searches depth first, parent before children. A match that is also a ViewGroup is still
	 * searched, so nested matches are all returned, in tree order.
	 */
	public static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}
}

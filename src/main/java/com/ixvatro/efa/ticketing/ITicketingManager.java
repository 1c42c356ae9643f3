/*
 * Declares the contract between the app and a mobile ticketing backend: setup and teardown,
 * settings screens, loading available and purchased tickets, a shopping cart, the purchase flow
 * and the views the UI embeds. Most work methods return void and report results and failures
 * through TicketingListener instances registered with addTicketingListener. Those listeners get
 * purchase progress as TicketPurchaseProgressUpdateArgs and failures as MobileTicketingException.
 * The manager also holds two pieces of selection state, the ticket about to be purchased and the
 * displayed ticket, each with a setter and a getter.
 */
package com.ixvatro.efa.ticketing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;
import java.util.Map;

public interface ITicketingManager {

	/**
	 * Values handed out by getTicketActions for a given ticket.
	 */
	public static enum TicketActions {
		DELETE,
		REPURCHASE		
	} 
	
	// implement the interface in all classes which need to be notified about ticketing events
	public interface TicketingListener {
		/**
		 * The flag carries the new state, so a listener does not have to query the manager.
		 */
		public void onAuthenticationStatusChange(boolean isAuthenticated);		
		
		// called after a ticket was placed in the shopping cart
		public void onTicketPlacedInShoppingCart();
		
		/**
		 * The args hold a state code from TicketPurchaseProgressUpdateArgs and, depending on it,
		 * one ticket, a ticket list or an exception.
		 */
		public void onTicketPurchaseProgressUpdate(TicketPurchaseProgressUpdateArgs args);
		
		/**
		 * The exception parameter lets this one callback report both a finished purchase and a
		 * failed one.
		 */
		public void onTicketPurchaseFinished(Ticket ticket, MobileTicketingException ticketingException);		
		
		// called when the content of the shopping cart has changed
		public void onShoppingCartChanged(List<ShoppingCart.ShoppingCartItem> shoppingCartItems);

		/**
		 * Purchased and available tickets arrive through separate callbacks because
		 * loadPurchasedTickets and loadAvailableTickets return nothing.
		 */
		public void onPurchasedTicketsLoaded(List<Ticket> tickets);

		public void onAvailableTicketsLoaded(List<Ticket> tickets);
		
		/**
		 * Errors that are not tied to one purchase are reported here.
		 */
		public void onTicketingError(MobileTicketingException ticketingException);
		
		/**
		 * Lets the manager have the listening UI start an Intent, since the manager itself is only
		 * given a Context.
		 */
		public void onStartIntent(Intent intent);
	}

	
	/**
	 * Takes the parent Context and reports setup failure by throwing MobileTicketingException.
	 */
	public abstract void inject(Context parentContext) throws MobileTicketingException;

	/**
	 * Settings are exchanged as PreferenceCategory lists, the same type createPreferenceCategories
	 * returns.
	 */
	public abstract void loadSettings(List<PreferenceCategory> preferencesCategories);
	public abstract void saveSettings(List<PreferenceCategory> preferencesCategories, SharedPreferences sharedPreferences);	
	// called to get the additional sections of the settings dialog
	public abstract List<PreferenceCategory> createPreferenceCategories(Context context, PreferenceScreen root);
	
	public abstract void teardown();
	
	public abstract View createHeaderViewForTickets(Context context, List<Ticket> currentlyAvailableTicketsInTrip);
	
	public abstract void clearShoppingCart();
	
	
	// background tasks
	public abstract void loadPurchasedTickets ();
	public abstract boolean purchaseRequiresAdditionOptions(Ticket ticket);
	public abstract void trafficNetworkChanged(Context parentContext);
	/**
	 * Returns nothing; the loaded tickets are delivered through onAvailableTicketsLoaded.
	 */
	public abstract void loadAvailableTickets(Trip trip, Context parentContext);
	public abstract void updateTicketOptions(Ticket ticket);
	/**
	 * Reports its outcome through the given progress listener, not through a return value.
	 */
	public abstract void verifyTicketOptions(Ticket ticket, IGenericProgressListener progressListener);
	
	public abstract void purchaseTickets ();
	
	// the ticket which is currently about to be purchased
	public abstract void setTicketAboutToPurchase(Ticket ticket);
	public abstract Ticket getTicketAboutToPurchase();
	
	public abstract void addToCart(Ticket ticket);
	public abstract void removeTicketFromShoppingCart(Ticket ticket);
	public abstract void deletePurchasedTicket(Ticket ticket);
	/**
	 * Unlike the other ticket actions, this one returns a Ticket.
	 */
	public abstract Ticket purchaseTicketAgain(Ticket ticket);
	
	public abstract Ticket getDisplayedTicket();
	public abstract void setDisplayedTicket(Ticket ticket);
	
	
	/**
	 * Answered per backend name, so a manager with several backends can answer differently for
	 * each.
	 */
	public abstract boolean supportsPurchasedTicketsManagement(String backendName);
	
	public abstract boolean displayTicketAfterPurchase(Ticket ticket);
	
	// key integration points in the UI
	public abstract View createTicketOptionsView(Context parentContext, Ticket ticket, AdditionalTicketOptionCallback callback);
	public abstract LinearLayout createTicketView(Context parentContext, Ticket ticket, MobileTicketingUI.TicketDetailsViewCallback callback);
	public abstract View createGenericTicketPurchaseButton (final Context parentContext, final List<Ticket> ticketRequests);	
	public abstract LinearLayout createShoppingCartDisclaimerView(Context parentContext);
	
	public abstract Dialog createAuthenticationView(Context parentContext, AuthenticatorCallback authenticatorPurchaseTicketListener, Ticket ticketRequest);
	/**
	 * Results go to the given GenericCollectionLoaderListener, not to the TicketingListener
	 * callbacks.
	 */
	public abstract void loadDataForTicketOption(Context parentContext, int ticketOptionID, GenericCollectionLoaderListener collectionLoaderListener, Map<String, String> parameters);
		
	public abstract void addTicketingListener(final TicketingListener listener);
	public abstract void removeTicketingListener(final TicketingListener listener);
	
	public abstract boolean isPurchasingGoingOn();	
	public abstract boolean showButtonbarOnAdditionalTicketOptionsActivity();	

	public abstract List<ShoppingCart.ShoppingCartItem> getTicketsInShoppingCart ();
	public abstract List<TicketingManager.TicketingBackend> getTicketingBackends();	
	/**
	 * Returns the TicketActions values that apply to the given ticket.
	 */
	public abstract List<TicketActions> getTicketActions(final Ticket ticket);
	
	
	public abstract boolean isTicketingEnabled();
	public abstract boolean userIsAllowedToUseTicketingSystem(String username);
	
	public abstract boolean isTicketOptionEnabled(Ticket ticket, TicketOption ticketOption);
	public abstract boolean genericAvailableTicketsPresent();
	
	public abstract boolean additionalTicketOptionsFooterViewEnabled(final Ticket ticket);

}

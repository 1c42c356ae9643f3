/*
 * Serves as the base for a ticketing backend that leaves product sync, listener registration,
 * ticket adjustment and purchase to subclasses through abstract hooks. loadAvailableTickets either
 * loads tickets through AvailableTicketsLoader or, while backendInitialized is false, starts
 * initialisation on the UI thread. Initialisation finishes here only when syncProductsIfNessesary
 * reports that no sync is running, and the activity is then recreated. purchaseTicket refuses to
 * buy until backendInitialized is true. The library listener is added on each load and purchase
 * and removed in teardown.
 */
package com.ixvatro.efa.ticketing.eosuptradelib;

import android.app.Activity;
import android.content.Context;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;
import com.ixvatro.template.TicketingBaseActivity;

import java.util.List;

public abstract class EOSUptradeLib extends MobileTicketing
{	
	public static Activity activity;
	public static String EOSUPTRADE_DERIVED_CLASS = null;
	
	protected Context context;
	
	/**
	 * Set to true by initEOSUptradeBackend once no sync is needed. Until then, loading starts
	 * initialisation instead of loading tickets, and purchases are rejected.
	 */
	protected boolean backendInitialized = false;
	/**
	 * When true, the next loadAvailableTickets call loads tickets even with a null trip or an
	 * uninitialised backend.
	 */
	protected boolean loadTicketsOnceAnyway = false;
	
	/**
	 * Thrown by tryToPurchaseTicket, and purchaseTicket passes it to the callback wrapped in a
	 * MobileTicketingException. As a non-static inner class, it can only be created with an
	 * enclosing EOSUptradeLib instance.
	 */
	public class MDVEOSProductNotFoundException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public MDVEOSProductNotFoundException()
		{
			super();
		}

		public MDVEOSProductNotFoundException(String detailMessage)
		{
			super(detailMessage);
		}
	}
	
	public EOSUptradeLib()
	{	
		backendInitialized = false;
		loadTicketsOnceAnyway = false;
	}
	
	@Override
	public void initStorageBackend(TicketingStorageManager storageManager) throws TicketingStorageException
	{
	}

	/**
	 * Needs TicketingBaseActivity.currentTicketingActivity to be non-null because the work runs on
	 * its UI thread. If syncProductsIfNessesary returns true, the flag is left false and the
	 * activity is not recreated. Any exception is only logged, which also leaves the backend
	 * uninitialised.
	 */
	protected void initEOSUptradeBackend()
	{
		TicketingBaseActivity.currentTicketingActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					if(syncProductsIfNessesary() == false) //if not syncing, perform local data initialisation	
					{
						MDVLogger.d("TicketingEOS", "Products already synced");
						backendInitialized = true;
						TicketingBaseActivity.currentTicketingActivity.recreateActivity();
					}
				}
				catch(Exception ex)
				{
					MDVLogger.e("TicketingEOS", ex.getMessage(), ex);
				}
			}
		});
	}
	
	@Override
	public void loadAvailableTickets(final Trip trip,final Context context, final TicketingManager.AvailableTicketsSharedResult result)
	{
		this.context = context;
		
		// Here the listener gets a null context, while purchaseTicket passes the application
		// context.
		addTickeosLibraryListener(null);		
		
		// tickets are also loaded once while loadTicketsOnceAnyway is set, even without an initialized backend
		if((trip != null && backendInitialized) || loadTicketsOnceAnyway)
		{
			AvailableTicketsLoader atl = new AvailableTicketsLoader();
			atl.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback()
			{
				@Override
				public void onTicketLoadingStarted()
				{
				}
				
				@Override
				public void onTicketsLoaded(List<Ticket> tickets, String requestKey, AvailableTicketsLoader loader)
				{
					// Each ticket is bound to this backend alone, as its only backend and as the
					// selected one, before the subclass adjusts it.
					for(Ticket t : tickets)
					{
						t.setTicketingBackends(new String[] {getName()});
						t.setSelectedTicketingBackend(getName());
					}
					
					updateTicketProperties(tickets, trip);
					
					result.addResult(trip, tickets, true);
					// Cleared only on success, so after a failed load the next call still forces a
					// load.
					loadTicketsOnceAnyway = false;
				}
				
				@Override
				public void onTicketsLoadingFailed(Exception ex)
				{
					result.reportError(new AvailableTicketsLoadingException(ex));
				}
			});
			atl.loadTickets(context, trip);
		}
		else
		{
			// Reached when the trip is null or the backend is not ready. With an initialised
			// backend and a null trip, nothing happens and no result is reported.
			if(!backendInitialized)
				initEOSUptradeBackend();
		}
	}
	
	protected abstract boolean syncProductsIfNessesary();
	protected abstract void addTickeosLibraryListener(Context context);
	protected abstract void removeTickeosLibraryListener();
	protected abstract void updateTicketProperties(List<Ticket> tickets, Trip trip);
	protected abstract boolean tryToPurchaseTicket(Ticket ticket) throws MDVEOSProductNotFoundException;
	
	@Override
	public void purchaseTicket(Ticket ticket, MobileTicketingCallback mobileTicketingCallback)
	{
		if(TicketingBaseActivity.currentTicketingActivity != null)
			addTickeosLibraryListener(TicketingBaseActivity.currentTicketingActivity.getApplicationContext());
		
		// When the backend is not initialised, the callback gets an exception and
		// tryToPurchaseTicket is never called.
		if(!backendInitialized)
		{
			mobileTicketingCallback.exceptionThrown(new MobileTicketingException("Ticketing not initialized! Cannot purchase Ticket!"));
			return;
		}
		else
		{
			try
			{
				// Only a true return reaches ticketPurchased. A false return reports nothing to
				// the callback.
				if(tryToPurchaseTicket(ticket))
					mobileTicketingCallback.ticketPurchased(ticket);
			}
			catch(MDVEOSProductNotFoundException mdvProductNotFoundException)
			{
				mobileTicketingCallback.exceptionThrown(new MobileTicketingException(mdvProductNotFoundException));
			}
		}
	}

	@Override
	public boolean supportsPurchasedTicketsManagement()
	{
		return false;
	}
	
	@Override
	public void teardown()
	{
		removeTickeosLibraryListener();
	}
}

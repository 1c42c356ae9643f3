/*
 * Builds deep-link URIs for an external ticketing app and launches them through an ACTION_VIEW
 * intent. loadAvailableTickets runs an AvailableTicketsLoader for a trip. It stamps each returned
 * ticket with the trip's stops, the backend name and the logo, and keeps the loader's place names
 * in the shared places field, which loadDataForTicketOption later offers for origin and
 * destination options. The isTripCalcTicketing flag, fixed at construction, decides how tickets
 * are marked on load and which of the two inner parameter classes purchaseTicket uses to build the
 * URI. In trip-calculation mode, purchase relies on loadAvailableTickets having set validFrom
 * first.
 */
package com.ixvatro.efa.ticketing.sbbmobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixvatro.common.R;
import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketOption;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SBBMobileTicketing extends MobileTicketing 
{
	/**
	 * Sent as the accessid parameter in every URI that purchaseTicket builds; it is public and
	 * non-final, so it can be assigned before a purchase.
	 */
	public static String SBB_ACCESSID = "YOUR_SBB_ACCESS_ID";	
	
	/**
	 * Article ids compared with Ticket.getUid(); these three get a forced travel date in
	 * purchaseTicket and date or time pickers in the UI class.
	 */
	public final static String TICKET_ID_TAGESTICKET_ZENTRUM = "53";
	public final static String TICKET_ID_TAGESTICKET = "55";
	public final static String TICKET_ID_EINZELTICKET = "61";
	/**
	 * Last URI built by purchaseTicket, readable by subclasses through the getter; null until the
	 * first purchase.
	 */
	private String currentTicketPurchaseUri;
	/**
	 * True gives timetable links and non-purchasable tickets; false gives direct ticket links and
	 * purchasable tickets.
	 */
	private final boolean isTripCalcTicketing;
	/**
	 * Place names from the most recent successful ticket load; it starts empty, so option lists
	 * are empty before any load.
	 */
	private List<String> places = new ArrayList<String>();
	
	protected String getCurrentTicketPurchaseUri() {
		return currentTicketPurchaseUri;
	}

	/**
	 * Defaults to direct ticket purchase mode.
	 */
	public SBBMobileTicketing()
	{
		this.isTripCalcTicketing=false;
	}

	public SBBMobileTicketing(boolean isTripCalcTicketing)
	{
		this.isTripCalcTicketing=isTripCalcTicketing;
	}
	
	/**
	 * Does nothing, since this backend reports no purchased-ticket management.
	 */
	@Override
	public void initStorageBackend(TicketingStorageManager ticketStorageManager) {
			
	}

	@Override
	public void loadAvailableTickets(final Trip trip, Context context, final TicketingManager.AvailableTicketsSharedResult sharedResult) {
		AvailableTicketsLoader loader=new AvailableTicketsLoader();
		loader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {
			
			@Override
			public void onTicketLoadingStarted() {
			}
			
			@Override
			public void onTicketsLoaded(List<Ticket> tickets, String trafficNetworkId, AvailableTicketsLoader loader) 
			{
					// Replaced on each load, so a later load for another trip overwrites the
					// earlier names.
					places=loader.getPlaces();					
					
					for(Ticket t:tickets){
						// In trip-calculation mode validFrom comes from the trip's planned
						// departure, which purchaseTicket later needs for the time parameter.
						if(isTripCalcTicketing){
							t.setPurchasable(false);
							t.setValidFrom(new Date(trip.getPlannedDepartureStamp()));
						}else{
							t.setPurchasable(true);
						}
						t.setOrigin(trip.getFirstStop());
						// A via is set only when the trip has exactly one via index, and it is the
						// origin name of that partial trip; zero or several vias leave it unset.
						if (trip.getViaIndices()!=null && trip.getViaIndices().size()==1)
							t.setVia(trip.getPartialTrip(trip.getViaIndices().get(0)).getOrigin().getFullName());						
						t.setDestination(trip.getLastDestinationStop());
						t.setSelectedTicketingBackend(getName());
						t.setTicketingBackendIconResId(new int[]{R.drawable.sbb_logo});
					}
					
					// Hands the processed list to the shared result object; load failures go
					// through reportError instead.
					sharedResult.addResult(trip, tickets,true);
			}			
			
			@Override
			public void onTicketsLoadingFailed(Exception e) {
				sharedResult.reportError(new AvailableTicketsLoadingException(e));
			}
		});
		loader.loadTickets(context,trip);
	}

	@Override
	public boolean purchaseRequiresAdditionalOptions(Ticket ticket) {
		return true;
		
	}

	@Override
	public boolean supportsPurchasedTicketsManagement() {
		return false;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void purchaseTicket(Ticket ticket,MobileTicketingCallback mobileTicketingCallback) {
        // This branch calls getValidFrom().getTime() without a null check, so it needs validFrom
        // to have been set, as loadAvailableTickets does in this mode.
        if (isTripCalcTicketing){
                TripCalculationPurchaseParams params=new TripCalculationPurchaseParams();
                params.url="sbbmobileb2c";
                params.accessID=SBB_ACCESSID;
                params.time=ticket.getValidFrom().getTime();

                if(ticket.getOrigin()!=null)
                        params.fromName=ticket.getOrigin().getFullName();
                if(ticket.getDestination()!=null)
                        params.toName=ticket.getDestination().getFullName();
                if(ticket.getVia()!=null)
                        params.viaName=ticket.getVia();	

                // URLEncoder turns spaces into '+' and this replace turns them back into spaces,
                // e.g. "Bern Bahnhof" -> "Bern+Bahnhof" -> "Bern Bahnhof"; a literal plus in a
                // name is already encoded as %2B and stays that way.
                currentTicketPurchaseUri=params.toString().replace("+", " ");
        }else{
                TicketPurchaseParams params=new TicketPurchaseParams();
                params.url="sbbmobileb2c";
                params.accessID=SBB_ACCESSID;
                params.article=ticket.getUid();

                params.travelDate=ticket.getValidFrom();
        	// The traveltime parameter is formatted from validFrom as HH:mm, like traveldate, which
        	// also comes from validFrom.
        	params.travelTime=ticket.getValidFrom();

                if(ticket.getUnits()!=null)
                        params.zones=Integer.parseInt(ticket.getUnits());
                if(ticket.getOrigin()!=null)
                        params.fromName=ticket.getOrigin().getFullName();
                if(ticket.getDestination()!=null)
                        params.toName=ticket.getDestination().getFullName();

                //force travel date for day and single tickets:
        	if ((TICKET_ID_TAGESTICKET.equals(ticket.getUid()) || TICKET_ID_TAGESTICKET_ZENTRUM.equals(ticket.getUid()) || TICKET_ID_EINZELTICKET.equals(ticket.getUid()) )
                    && params.travelDate==null) {
                        // Runs only when validFrom gave no date; both fields get the current
                        // moment, e.g. a ticket with uid "61" and a null validFrom gets today's
                        // date and the current time.
                        params.travelDate=Calendar.getInstance().getTime();
                        params.travelTime=Calendar.getInstance().getTime();	
                }

                currentTicketPurchaseUri=params.toString().replace("+", " ");
        }

		MDVLogger.d(this.getName(),"Calling SBBMobile with uri:" + currentTicketPurchaseUri);

		// FLAG_ACTIVITY_CLEAR_TASK is set, and the two extras carry the target app's package id
		// and display name alongside the URI.
		Intent i=new Intent(android.content.Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.putExtra("com.ixvatro.ticketing.MissingAppPackage", "ch.sbb.mobile.android.b2c");
		i.putExtra("com.ixvatro.ticketing.MissingAppName", "SBB mobile");
		
		i.setData(Uri.parse(currentTicketPurchaseUri));
		mobileTicketingCallback.startIntent(i);
		// Reported right after the intent is handed off, without waiting for any result from the
		// external app.
		mobileTicketingCallback.ticketPurchased(ticket);
	}

	@Override
	public void loadDataForTicketOption(Context context, Ticket ticket,	TicketOption ticketOption, GenericCollectionLoaderListener listener) {
		// Completes synchronously; origin and destination options get the cached places, and any
		// other type gets an empty list.
		listener.onCollectionLoadingStarted();
		
		List<String>data=new ArrayList<String>();
		if (ticketOption.type.equals("origin") || ticketOption.type.equals("destination")){
			data.addAll(places);
		}
		
		listener.onCollectionLoadingFinished(data);
	}

	@Override
	public void ticketOptionsAreValid(Ticket ticket, MobileTicketingCallback mobileTicketingCallback) {
		// Ends true only if every option is valid, and once false it stays false; an empty option
		// list yields true.
		boolean retVal=true;	
		
		for (TicketOption to:ticket.getTicketOptions()) {
			if (retVal && to.isValid()){
				retVal=true;				
			}else {
				retVal=false;
			}
		}
		
		mobileTicketingCallback.ticketOptionsVerified(ticket, retVal, null);		
	}
	
	class TicketPurchaseParams {
		public String article;
		public Date travelDate;
		public Date travelTime;
		public String fromName;
		public String toName;
		public String url;
		public String accessID;
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm");
		public int zones=-1; //default: no zones
		
		
		@Override
		public String toString() {
			StringBuffer sb=new StringBuffer();
			sb.append(url).append("://").append("ticket").append("?article=").append(article);
			if (travelDate!=null)
				sb.append("&traveldate=").append(dateFormat.format(travelDate));
			if (travelTime!=null)
				sb.append("&traveltime=").append(timeFormat.format(travelTime));
			// A zone count of 0 is still appended.
			if (zones>-1) 
				sb.append("&zones=").append(zones);
			if (fromName!=null){
        			String encodedFromName=fromName;
        			try {
        				encodedFromName=URLEncoder.encode(fromName, "utf-8");
        			} catch (UnsupportedEncodingException e) {}
                		sb.append("&from=").append(encodedFromName);
				}
			if (toName!=null) {
            			String encodedToName=toName;
            			try {
                			encodedToName=URLEncoder.encode(toName, "utf-8");
                		} catch (UnsupportedEncodingException e) {}
                		sb.append("&to=").append(encodedToName);
	    	}
			sb.append("&accessid=").append(accessID);
			return sb.toString();
		}
	}

	class TripCalculationPurchaseParams {
		public String url;
		public String accessID;
		public String directsearch="true";
		public String timemode="departure";
		public long time;
		public String fromName;
		public String toName;
		public String viaName;
		
		@Override
		public String toString() {
			StringBuffer sb=new StringBuffer();
			sb.append(url).append("://").append("timetable").append("?directsearch=").append(directsearch);
			// For example, 1700000000123 ms becomes 1700000000, and the millisecond remainder is
			// dropped.
			sb.append("&time=").append(time/1000); //needs seconds and not milliseconds
			if (fromName!=null){
        			String encodedFromName=fromName;
        			try {
        				encodedFromName=URLEncoder.encode(fromName, "utf-8");
        			} catch (UnsupportedEncodingException e) {}
                		sb.append("&from=").append(encodedFromName);
				}
			if (toName!=null) {
            			String encodedToName=toName;
            			try {
                			encodedToName=URLEncoder.encode(toName, "utf-8");
                		} catch (UnsupportedEncodingException e) {}
                		sb.append("&to=").append(encodedToName);
	    	}
			if (viaName!=null) {
            			String encodedViaName=viaName;
            			try {
                			encodedViaName=URLEncoder.encode(viaName, "utf-8");
                		} catch (UnsupportedEncodingException e) {}
                		sb.append("&via=").append(encodedViaName);
	    	}
			sb.append("&timemode=").append(timemode);
			sb.append("&accessid=").append(accessID);
			return sb.toString();
		}
	}

}

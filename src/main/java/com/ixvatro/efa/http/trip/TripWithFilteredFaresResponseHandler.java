/*
 * Reads ticket and fare data out of a trip response parsed with SAX. It fills an adult and a child
 * Ticket from the elements under each ticket element, and adds the priced ones to the list the
 * caller passes in. startElement pushes each local name onto xPath, starts a new Trip at each trip
 * element, and starts a new ticket pair at each ticket element. endElement picks a branch from the
 * end of the path, then pops the last name. The active flag gates every callback, so after abort
 * nothing more is parsed, not even by the superclass.
 */
package com.ixvatro.efa.http.trip;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TripWithFilteredFaresResponseHandler extends EfaResponseHandler {
	// --------------------------------------------------------------------------------------------------
	// private
	private boolean active=true;
	private String requestID, serverID, sessionID;
	/**
	 * Replaced at each /ts/tp start tag; tariff zones and the partial-trip count used for ticket
	 * indices come from the trip held here.
	 */
	private Trip currentTrip=null;
	private PartialTrip currentPartialTrip;
	private final TurnInstruction currentTurnInstruction=null;
	private PartialTrip interchangeFootwalk;
	private final HashMap<String,String> genericAttributes=null;
	private final LiveUpdateListener liveListener=null;
	/**
	 * Maps a partial-trip index to the adult tickets valid on it; cleared at each new trip so
	 * indices from different trips don't mix.
	 */
	private final HashMap<Integer,ArrayList<Ticket>>  partialTripTickets=new HashMap<>();
	private final TurnInstruction previousTurnInstruction=null;
	private String currentTimeString,currentDateString,currentRTTimeString,currentRTDateString,nextDepTimeString,nextDepDateString;
	/**
	 * The caller's list, filled in place; tickets from every trip in the response end up here.
	 */
	private final ArrayList<Ticket> tickets;
	/**
	 * A new pair is created at each tc start tag; each child element writes to one of them or to
	 * both.
	 */
	private Ticket currentTicketAdult, currentTicketChild;
	private String currentAttributeKey;
	private HttpRequest request;
	/**
	 * Local names from the root down to the current element, joined by slashes, e.g.
	 * "/r/ts/tp/tcs/tc/fa"; the endsWith checks match whatever lies above /ts.
	 */
	private String xPath="";
	/**
	 * Reset at each start tag and appended in characters, because SAX may deliver one text node in
	 * several chunks.
	 */
	private String innerText;

	private String currentParameterName;

	private Odv currentPassedStop;
	private Odv currentPoint;
	private Link currentLink;
	private Note currentNote;

	// --------------------------------------------------------------------------------------------------
	// public
	public TripWithFilteredFaresResponseHandler(final ArrayList<Ticket> tickets) {
		this.tickets=tickets;
	}

	public TripWithFilteredFaresResponseHandler(final ArrayList<Ticket> tickets, final HttpRequest request) {
		this(tickets);
		this.request=request;
	}
	// --------------------------------------------------------------------------------------------------
	// update methods
	public void abort(){
		// Cannot be undone; isActive reports false from here on.
		this.active=false;
	}
	@Override
	public void characters(final char[] ch, final int start, final int length) throws SAXException {
		if (active){
			super.characters(ch, start, length);
			innerText=innerText+new String(ch,start,length);
		}
	}
	@Override
	public void endDocument() throws SAXException {
		if(active){
			super.endDocument();
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		if (active){
			super.endElement(uri, localName, qName);
			// The raw name text becomes both keys: for a text X the adult key is X, or X.Taxi, and
			// the child key is X.Child.
			if(xPath.endsWith("/ts/tp/tcs/tc/n")){
				final String name=Ticket.getTranslatedName(innerText);
				final String nameChild=Ticket.getTranslatedNameChild(innerText);
				String taxiKey="";
				// The ".Taxi" suffix goes only on the adult key, and only when the partial trip's
				// mot is 105. When currentPartialTrip is not set, no suffix is added.
				if (AppConfig.getInstance().Ticket_SpecificNamingForTaxi && currentPartialTrip!=null && currentPartialTrip.getMot()==105)
					taxiKey+=".Taxi";
				currentTicketAdult.setName(name);
				currentTicketAdult.setKey(innerText+taxiKey);
				currentTicketChild.setName(nameChild);
				currentTicketChild.setKey(innerText+".Child");
			}
			else if(xPath.endsWith("/ts/tp/tcs/tc/fa")){
				// Blank text leaves the adult fare as it was; text that won't parse (e.g. "2,50")
				// sets -1, which the tc branch treats as unpriced, while "2.50" gives 2.5.
				if (innerText.trim().length()>0)
					try{
						final float fare=Float.parseFloat(innerText.trim());
						currentTicketAdult.setFare(fare);
					}catch(final NumberFormatException e){
						currentTicketAdult.setFare(-1);
					}
			}	
			else if(xPath.endsWith("/ts/tp/tcs/tc/net")){
				final String net=(innerText.trim());
				currentTicketAdult.setTrafficNetworkId(net);
				currentTicketChild.setTrafficNetworkId(net);
			}	
			else if(xPath.endsWith("/ts/tp/tcs/tc/pe")){
				final String person=(innerText.trim());
				currentTicketAdult.setPerson(person);
				currentTicketChild.setPerson(person);
			}	
			else if(xPath.endsWith("/ts/tp/tcs/tc/fc")){
				if (innerText.trim().length()>0)
					try{
						final float fare=Float.parseFloat(innerText.trim());
						currentTicketChild.setFare(fare);
					}catch(final NumberFormatException e){
						currentTicketChild.setFare(-1);
					}
			}	
			else if(xPath.endsWith("/ts/tp/tcs/tc/ua")){
				// Non-blank text is stored trimmed as the adult's units; blank text sets them to
				// null.
				if (innerText.trim().length()>0)
					try{
						final String units=(innerText.trim());
						currentTicketAdult.setUnits(units);
					}catch(final NumberFormatException e){
						currentTicketAdult.setUnits(null);
					}
			else
				currentTicketAdult.setUnits(null);
			}	
			else if(xPath.endsWith("/ts/tp/tcs/tc/uc")){
							if (innerText.trim().length()>0)
								try{
									final String units=(innerText.trim());
									currentTicketChild.setUnits(units);
								}catch(final NumberFormatException e){
									currentTicketAdult.setUnits(null);
								}
				else
					currentTicketChild.setUnits(null);
					}	
			else if(xPath.endsWith("/ts/tp/tcs/tc/un")){
				// The text is not trimmed here, unlike net and pe.
				currentTicketAdult.setUnitName(innerText);
				currentTicketChild.setUnitName(innerText);
			}	
			else if(xPath.endsWith("/ts/tp/tcs/tc/id")){
				// id and ida both set the adult uid, so whichever of them ends last wins.
				currentTicketAdult.setUid((innerText));
			}
			else if(xPath.endsWith("/ts/tp/tcs/tc/ida")){
				currentTicketAdult.setUid((innerText));
			}
			else if(xPath.endsWith("/ts/tp/tcs/tc/idc")){
				currentTicketChild.setUid((innerText));
			}			
			else if(xPath.endsWith("/ts/tp/tcs/tc/cat")){

				currentTicketAdult.setCategory((innerText));
				currentTicketChild.setCategory((innerText));
			}			

			else if(xPath.endsWith("/ts/tp/zs/z")){
				// Appends each zone text, untrimmed, to the current trip's zone list.
				currentTrip.getTariffZones().add(innerText);
			}	

			else if(xPath.endsWith("/ts/tp/tcs/tc/ix") || xPath.endsWith("/ts/tp/tcs/tc/fromPR")){
				try{
					// Non-numeric text throws here and the empty catch skips the element. With the
					// config flag set, the adult ticket is listed on every partial trip from this
					// index up to the count minus one: for a count of 3 and index 1, that is
					// indices 1 and 2.
					final Integer firstIndex=new Integer(innerText);
					//Lese, dass das Ticket erst ab dem aktuellen PT gültig ist
					if(AppConfig.getInstance().Ticketing_UseVirtualTicketsOnAllPartialTrips)
						for(int i=firstIndex;i<currentTrip.getPartialTripCount();i++){
							ArrayList<Ticket> ptTicketList;
							if (!partialTripTickets.containsKey(i)){
								ptTicketList=new ArrayList<Ticket>();
								partialTripTickets.put(i,ptTicketList);
							}
							else
								ptTicketList=partialTripTickets.get(i);
							// Indices are filled in ascending order, so when both ix and fromPR
							// are given, the second pass stops at the first index already holding
							// this ticket.
							if (ptTicketList.contains(currentTicketAdult))
								break;
							ptTicketList.add(currentTicketAdult);
						}
				}catch(final Exception e){					
				}
			}	
			else if(xPath.endsWith("/ts/tp/tcs/tc/toPR")){
				try{
					if(AppConfig.getInstance().Ticketing_UseVirtualTicketsOnAllPartialTrips)
						//Lese, dass das Ticket bis zum aktuellen PT gültig ist
						new Integer(innerText);
				}catch(final Exception e){
				}
			}	

			else if(xPath.endsWith("/ts/tp/tcs/tc")){
				// Only a fare above zero counts, so -1 from a bad value is dropped. An adult
				// ticket whose name contains the single-ticket identifier goes to the front, so a
				// later such ticket lands ahead of an earlier one. Child tickets always go to the
				// end.
				if (currentTicketAdult.getFare()>0){
					if (AppConfig.getInstance().Ticket_SingleTicketIdentifier!=null && currentTicketAdult.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier)){
						tickets.add(0, currentTicketAdult);
					}
					else
						tickets.add(currentTicketAdult);
				}
				if (currentTicketChild.getFare()>0){
					tickets.add(currentTicketChild);
				}
			}				
			// Pops the last name to match the push in startElement, e.g. "/a/b/c" becomes "/a/b".
			// Skipping it on any end tag would break every later suffix check.
			final StringBuilder sb=new StringBuilder(xPath);
			sb.delete(xPath.lastIndexOf("/"), xPath.length());
			xPath=sb.toString();

		}
	}
	// --------------------------------------------------------------------------------------------------
	// get methods
	public String getRequestID() {
		return(requestID);
	}

	public String getServerID() {
		return(serverID);
	}

	public String getSessionID() {
		return(sessionID);
	}
	public boolean isActive(){
		return active;
	}
	// --------------------------------------------------------------------------------------------------
	// response parsing
	@Override
	public void startDocument() throws SAXException {
		if (active)
			super.startDocument();
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes att) throws SAXException {
		if (active){
			super.startElement(uri, localName, qName, att);
			// Without this reset, the text of the previous element would prefix the next one.
			this.innerText="";
			// Uses localName, not qName, so a namespace prefix does not affect matching.
			xPath+="/"+localName;
			if(xPath.endsWith("/ts/tp")){					
				currentTrip=new Trip();
				// Clears the per-trip index map so tickets listed for one trip don't carry over to
				// the next.
				partialTripTickets.clear();
			}
			else if(xPath.endsWith("/ts/tp/tcs/tc")){
				currentTicketAdult=new Ticket();
				currentTicketChild=new Ticket();
			}
		}
	}
}

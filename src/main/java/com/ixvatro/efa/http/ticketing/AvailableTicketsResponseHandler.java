/*
 * SAX handler that turns the ticketing service's XML into Ticket objects and into lookup lists of
 * areas, places, users and titles. startElement clears the text buffer and sets list flags or
 * creates the current ticket or area. characters collects text, and endElement stores that text
 * according to the tag name and the flags. Tickets are added to the list given in the constructor,
 * so the caller sees them there as parsing goes on. The if-chains are order-sensitive:
 * ticket-field branches are tested first, so a name, area or user inside a tickets block goes to
 * the current ticket rather than to the lookup lists.
 */
package com.ixvatro.efa.http.ticketing;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.http.EfaResponseHandler;
import com.ixvatro.efa.ticketing.TicketOption;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AvailableTicketsResponseHandler extends EfaResponseHandler {
	private static final String TAG_AREA = "area";
	private static final String TAG_AREAS = "areas";
	private static final String TAG_CURRENCY = "currency";
	private static final String TAG_FARE = "fare";
	private static final String TAG_FROM = "from";
	private static final String TAG_ID = "id";
	private static final String TAG_KEY = "key";
	private static final String TAG_NAME = "name";	
	private static final String TAG_ORGID = "orgId";
	private static final String TAG_PLACE = "place";
	private static final String TAG_PLACES = "places";
	private static final String TAG_TICKET = "ticket";
	private static final String TAG_TICKETS = "tickets";
	private static final String TAG_TITLE = "title";
	private static final String TAG_TITLES = "titles";
	private static final String TAG_TO = "to";
	private static final String TAG_USER = "user";
	private static final String TAG_USERS = "users";
	private static final String TAG_VALID_FROM = "validFrom";
	private static final String TAG_VALID_TO = "validTo";
	private static final String TAG_VERSION = "version";
	private static final String TAG_VIA = "via";
	
	private boolean inAreasList;
	private boolean inPlacesList; 
	private boolean inTicketsList;
	private boolean inTitlesList;
	private boolean inUsersList;

	String version = null;
	List<Ticket> tickets;
	Ticket currentTicket = null;
	List<String> currentArea = null;
	/**
	 * LinkedHashMap keeps areas in document order, keyed by each area's name.
	 */
	Map<String,List<String>> areas = new LinkedHashMap<String,List<String>>();
	List<String> places = new ArrayList<String>();
	List<String> users = new ArrayList<String>();
	List<String> titles = new ArrayList<String>();
	
	/**
	 * Holds only the text since the most recent start tag, because startElement replaces it; the
	 * text is stored untrimmed, including any whitespace the parser reports.
	 */
	protected StringBuffer currentBuffer = new StringBuffer();

	public AvailableTicketsResponseHandler(List<Ticket> tickets) {
		this.tickets = tickets;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		currentBuffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if(localName.equals(TAG_TICKETS)) {
			inTicketsList = false;
		} else if(localName.equals(TAG_ID) && inTicketsList) {
			currentTicket.setUid(currentBuffer.toString());
		} else if(localName.equals(TAG_NAME) && inTicketsList) {
			currentTicket.setName(currentBuffer.toString());
		} else if(localName.equals(TAG_FARE) && inTicketsList) {
			// Float.valueOf throws NumberFormatException, not SAXException, when the fare text is
			// not a number.
			currentTicket.setFare(Float.valueOf(currentBuffer.toString()));
		} else if(localName.equals(TAG_CURRENCY) && inTicketsList) {
			currentTicket.setCurrencyCode(currentBuffer.toString());
		} else if(localName.equals(TAG_AREA) && inTicketsList) {
			currentTicket.setTariffArea(currentBuffer.toString());
		} else if(localName.equals(TAG_FROM) && inTicketsList) {
			TicketOption originOption = new TicketOption(currentTicket, currentBuffer.toString());
			// Route options from from, to and via are created with -1 as their argument; only the
			// time option below gets a string resource.
			originOption.initAsOrigin(-1);
			currentTicket.addTicketOption(originOption);

		} else if(localName.equals(TAG_USER) && inTicketsList) {
			currentTicket.setOwnerType(currentBuffer.toString());	
			
		}else if(localName.equals(TAG_TO) && inTicketsList) {
			TicketOption destinationOption = new TicketOption(currentTicket, currentBuffer.toString());
			destinationOption.initAsDestination(-1);
			currentTicket.addTicketOption(destinationOption);
		} else if(localName.equals(TAG_VIA) && inTicketsList) {
			TicketOption viaOption = new TicketOption(currentTicket, currentBuffer.toString());
			viaOption.initAsVia(-1);
			currentTicket.addTicketOption(viaOption);

		} else if(localName.equals(TAG_VALID_FROM) && inTicketsList) {
			TicketOption validDateFromOption = new TicketOption(currentTicket, currentBuffer.toString());
			validDateFromOption.initAsValidDateFrom(-1);
			currentTicket.addTicketOption(validDateFromOption);
			// When validFrom reads "dateTime" (any case), a second option for the start time is
			// added after the date option.
			if(currentBuffer.toString().equalsIgnoreCase("dateTime")) {
				TicketOption validTimeFromOption = new TicketOption(currentTicket, currentBuffer.toString());
				validTimeFromOption.initAsValidTimeFrom(R.string.time);
				currentTicket.addTicketOption(validTimeFromOption);
			}
		} else if(localName.equals(TAG_VALID_TO) && inTicketsList) {
			TicketOption validTimeToOption = new TicketOption(currentTicket, currentBuffer.toString());
			validTimeToOption.initAsValidTimeTo(-1);
			currentTicket.addTicketOption(validTimeToOption);

		} else if(localName.equals(TAG_ORGID) && inTicketsList) {
			currentTicket.setOrgId(currentBuffer.toString());

		} else if(localName.equals(TAG_VERSION)) {
			version = currentBuffer.toString();
		} else if(localName.equals(TAG_AREAS)) {
			inAreasList = false;
		} else if(localName.equals(TAG_NAME) && inAreasList) {
			// The area's list is stored under its name when the name element closes; places that
			// close later still land in it, because the map holds the same list object.
			areas.put(currentBuffer.toString(), currentArea);
		} else if(localName.equals(TAG_PLACES) && !inAreasList) {
			inPlacesList = false;

		}else if(localName.equals(TAG_PLACE) && inAreasList) {
			currentArea.add(currentBuffer.toString());
		} else if(localName.equals(TAG_PLACE) && inPlacesList) {
			places.add(currentBuffer.toString());
		} else if(localName.equals(TAG_USERS)) {
			inUsersList = false;
		} else if(localName.equals(TAG_USER) && inUsersList) {
			users.add(currentBuffer.toString());
		} else if(localName.equals(TAG_TITLES)) {
			inTitlesList = false;
		} else if(localName.equals(TAG_TITLE)) {
			titles.add(currentBuffer.toString());
		} else if(localName.equals(TAG_KEY)) {
			// The key goes to the most recently started ticket, whether or not the tickets block
			// is still open.
			currentTicket.setKey(currentBuffer.toString());
		}
	}

	public Map<String,List<String>> getAreas() {
		return areas;
	}

	public List<String> getPlaces() {
		return places;
	}

	public List<String> getTitles() {
		return titles;
	}

	public List<String> getUsers() {
		return users;
	}

	public String getVersion() {
		return version;
	}

	public void setAreas(Map<String,List<String>> areas) {
		this.areas = areas;
	}

	public void setPlaces(List<String> places) {
		this.places = places;
	}

	public void setUsers(List<String> users) {
		this.users = users;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		// A fresh buffer for every element keeps a parent's text from mixing with its children's
		// text.
		currentBuffer = new StringBuffer();
		
		if(localName.equals(TAG_TICKETS)) {
			inTicketsList = true;
		} else if(localName.equals(TAG_TICKET)) {
			this.currentTicket = new Ticket();
			// The ticket is added to the shared list right away and filled in afterwards as its
			// child elements close.
			tickets.add(currentTicket);
		} else if(localName.equals(TAG_AREAS)) {
			inAreasList = true;
		} else if(localName.equals(TAG_AREA)) {
			// A new area list is created for every area start tag, including tariff-area elements
			// inside tickets.
			currentArea = new ArrayList<String>();
		} else if(localName.equals(TAG_PLACES)) {
			inPlacesList = true;
		} else if(localName.equals(TAG_USERS)) {
			inUsersList = true;
		} else if(localName.equals(TAG_TITLES)) {
			inTitlesList = true;
		}
	}
}

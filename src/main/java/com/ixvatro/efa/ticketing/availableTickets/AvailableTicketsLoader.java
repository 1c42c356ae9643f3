/*
 * Sends one AvailableTicketsRequest with this loader as listener and turns its answer into
 * tickets. loadTickets picks the network id, reports the start and fires the request.
 * onResponseReceived parses the raw XML, stamps each ticket with that id, replaces places and
 * hands the list to the callback. An aborted request is reported as a failure. The network id is a
 * field, so calling loadTickets again before an answer arrives changes the id stamped on the
 * earlier answer's tickets.
 */
package com.ixvatro.efa.ticketing.availableTickets;

import android.content.Context;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.ticketing.AvailableTicketsRequest;
import com.ixvatro.efa.http.ticketing.AvailableTicketsResponseHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Loads the tickets the mobile ticketing service sells for a trip: one AvailableTicketsRequest
 * for the traffic network of the trip's fares (none without a trip), parsed by
 * AvailableTicketsResponseHandler.
 */
public class AvailableTicketsLoader implements IHttpListener {

	public interface AvailableTicketsLoaderCallback {
		public void onTicketLoadingStarted();

		public void onTicketsLoaded(List<Ticket> tickets, String trafficNetworkId, AvailableTicketsLoader loader);

		public void onTicketsLoadingFailed(Exception e);
	}

	private AvailableTicketsLoaderCallback callback;
	private String trafficNetworkId;
	private List<String> places = new ArrayList<String>();

	public void setCallback(AvailableTicketsLoaderCallback callback) {
		this.callback = callback;
	}

	public List<String> getPlaces() {
		return places;
	}

	public void loadTickets(Context context, Trip trip) {
		// Reset so that a trip without any network id sends null, not the previous trip's id.
		trafficNetworkId = null;
		if (trip != null && trip.getTickets() != null) {
			for (Ticket t : trip.getTickets()) {
				// The first fare with an id wins: for ids null, A, B the request uses A.
				if (t.getTrafficNetworkId() != null) {
					trafficNetworkId = t.getTrafficNetworkId();
					break;
				}
			}
		}
		// The callback is optional; every report checks it for null.
		if (callback != null) {
			callback.onTicketLoadingStarted();
		}
		new AvailableTicketsRequest(this, trafficNetworkId).start();
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		List<Ticket> tickets = new ArrayList<Ticket>();
		AvailableTicketsResponseHandler handler = new AvailableTicketsResponseHandler(tickets);
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace processing on, so the handler receives local names.
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(new StringReader(((AvailableTicketsRequest) request).getRawResponse())));
		} catch (Exception e) {
			if (callback != null) {
				callback.onTicketsLoadingFailed(e);
			}
			return;
		}
		// Parsed tickets get the network id the request was made for.
		for (Ticket t : tickets) {
			t.setTrafficNetworkId(trafficNetworkId);
		}
		places = handler.getPlaces();
		if (callback != null) {
			callback.onTicketsLoaded(tickets, trafficNetworkId, this);
		}
	}

	@Override
	public void onAborted(HttpRequest request) {
		if (callback != null) {
			// The HTTP return code goes into the message.
			callback.onTicketsLoadingFailed(new Exception("Loading the available tickets failed (" + request.getReturnCode() + ")"));
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}
}

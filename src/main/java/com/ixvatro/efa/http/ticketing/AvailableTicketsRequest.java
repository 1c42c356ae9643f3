/*
 * Fetches the list of available tickets from the mobile ticketing service and hands the raw
 * response text to a listener. Parsing is not done here: callers keep an
 * AvailableTicketsResponseHandler and a ticket list on the request through the setters.
 */
package com.ixvatro.efa.http.ticketing;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;

import java.util.ArrayList;
import java.util.List;

public class AvailableTicketsRequest extends HttpGetRequest implements IHttpListener {
	private String rawResponse;
	private AvailableTicketsResponseHandler handler;
	private List<Ticket> tickets = new ArrayList<Ticket>();
	private IHttpListener listener = null;
		
	public AvailableTicketsRequest(IHttpListener listener, String trafficNetworkId) {
		this.listener = listener;
		// Retries are turned off, so any abort goes straight to the listener.
		super.setMaxRetries(0);
		String baseUrl = AppConfig.getInstance().MobileTicketingServiceBaseUrl;
		if( trafficNetworkId != null && trafficNetworkId.length() > 0) {
			// The network id is joined with '&', not '?', so the configured base URL has to carry
			// a query string already.
			baseUrl += "&kvpid="+trafficNetworkId;
		}
		setBaseUrl(baseUrl);
	}

	public AvailableTicketsResponseHandler getHandler() {
		return handler;
	}

	public String getRawResponse() {
		return rawResponse;
	}

	public List<Ticket> getTickets() {
		return tickets;
	}

	@Override
	public void onAborted(HttpRequest request) {
		setReturnCode(request.getReturnCode());
		if(listener != null)
			listener.onAborted(this);
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		try {
			// Any failure while reading the body is logged and handled like an abort, so the
			// listener gets either onResponseReceived or onAborted for this request.
			rawResponse = request.getResponseAsString();
			if(listener != null)
				listener.onResponseReceived(this);
		} catch(Exception e) {
			MDVLogger.e(AvailableTicketsRequest.class.getSimpleName(), e.getLocalizedMessage(), e);
			onAborted(request);
		}
	}

	public void setHandler(AvailableTicketsResponseHandler handler) {
		this.handler = handler;
	}

	public void setTickets(List<Ticket> tickets) {
		this.tickets = tickets;
	}

	@Override
	public void start() {
		String url = generateUrl();
		// At most one trailing slash is removed before sending.
		if(url.endsWith("/")) {
			url = url.substring(0, url.length() -1);
		}
		setActive(true);
		HttpRequest.request(url, this);
	}
}

/*
 * Builds the request for one ticket purchase and reads the server's answer. generateRequest adds
 * plain alias/PIN authentication for process "purchaseTicket" and a "ticket" element whose
 * children are one "option" element per ticket option. The response parser drives PurchaseHandler,
 * which keeps the id and validity of the returned ticket element. The getters read those values
 * from the handler, so they stay null until a response containing a ticket element has been
 * parsed.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;
import com.ixvatro.efa.ticketing.TicketOption;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Buys one ticket: process "purchaseTicket" with the ticket and its options. The server answers
 * with the sold ticket's id and validity, or with an error (a purchase that is not paid for is
 * refused).
 */
public class HandyTicketDEPurchaseRequest extends HandyTicketRequest {

	private final Ticket ticket;
	/**
	 * One handler per request; its fields are what the getters return.
	 */
	private final PurchaseHandler handler = new PurchaseHandler();

	public HandyTicketDEPurchaseRequest(HandyTicketDESettings settings, Ticket ticket, IHttpListener listener) {
		super(settings, listener);
		this.ticket = ticket;
	}

	@Override
	public HandyTicketDEDefaultHandler getResponseHandler() {
		return handler;
	}

	public String getSoldTicketId() {
		return handler.soldTicketId;
	}

	public Date getValidFrom() {
		return handler.validFrom;
	}

	public Date getValidTo() {
		return handler.validTo;
	}

	@Override
	public XmlElement generateRequest() {
		XmlElement root = super.generateRequest();
		setAuthentication(settings.getAlias(), AUTHENTIFICATION_TYPE_PLAIN, settings.getPin(), "purchaseTicket");
		XmlElement t = new XmlElement("ticket", "ISO-8859-2");
		t.setAttribute("id", ticket.getUid());
		t.setAttribute("name", ticket.getName());
		// The fare is sent as Java's text form of the number.
		t.setAttribute("fare", String.valueOf(ticket.getFare()));
		if (ticket.getTicketOptions() != null) {
			for (TicketOption to : ticket.getTicketOptions()) {
				XmlElement o = new XmlElement("option", "ISO-8859-2");
				o.setAttribute("type", to.type);
				// String.valueOf turns an unselected option into the text "null".
				o.setAttribute("value", String.valueOf(to.selectedData));
				t.addChild(o);
			}
		}
		// The ticket goes under the data element of the base request, and the whole root is
		// returned.
		getData().addChild(t);
		return root;
	}

	/**
	 * Each "ticket" element overwrites the fields, so with several the last one wins.
	 */
	static class PurchaseHandler extends HandyTicketDEDefaultHandler {
		String soldTicketId;
		Date validFrom;
		Date validTo;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			// Without namespace processing localName is empty, so the qualified name is used.
			String name = localName.length() > 0 ? localName : qName;
			if (name.equals("ticket")) {
				// The pattern has no zone, so the times are read in the device's default time
				// zone.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				soldTicketId = attributes.getValue("id");
				try {
					validFrom = format.parse(attributes.getValue("validFrom"));
					validTo = format.parse(attributes.getValue("validTo"));
				} catch (ParseException e) {
					// A wrong date format aborts parsing as a SAX error instead of leaving a
					// half-filled result.
					throw new SAXException(e);
				}
			}
		}
	}
}

/*
 * Text is gathered per element between its start and end tags. The code and message are kept for
 * reading through the getters once the parse has finished.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the error state every HandyTicket response carries: the error attribute of
 * mserviceResponse (-1 when there is none) and the text of its error element.
 */
public class HandyTicketDEDefaultHandler extends DefaultHandler {

	private int errorCode = -1;
	private String error = null;
	private final StringBuilder text = new StringBuilder();

	public int getErrorCode() {
		return errorCode;
	}

	public String getError() {
		return error;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Clearing here keeps only the text seen since the latest start tag, which for a leaf
		// element such as error is its full content.
		text.setLength(0);
		// Without namespace processing localName is empty, so qName is used.
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("mserviceResponse")) {
			String code = attributes.getValue("error");
			if (code != null && code.length() > 0) {
				// E.g. error="5" gives 5; a non-numeric value makes parseInt throw
				// NumberFormatException, which ends the parse.
				errorCode = Integer.parseInt(code);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("error")) {
			error = text.toString();
		}
	}
}

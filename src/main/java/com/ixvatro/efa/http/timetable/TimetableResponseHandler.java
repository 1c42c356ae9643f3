/*
 * SAX handler that tracks the current element path as a slash-joined string of local names. It
 * keeps the text of the element ending the path /ttb/dl/ur as the file URL. Each callback does
 * work only while active. abort() stops further processing, and TimetableRequest checks isActive
 * after parsing to decide whether to report a result.
 */
package com.ixvatro.efa.http.timetable;

import com.ixvatro.efa.http.EfaResponseHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TimetableResponseHandler extends EfaResponseHandler {
	private String fileURL;
	private String innerText;
	private boolean active;
	private String xPath;

	public TimetableResponseHandler() {
		super();
		active = true;
		xPath = "";
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if(active) {
			super.characters(ch, start, length);
			// Text is appended because SAX may deliver one element's text in several chunks.
			// startElement resets it, so it holds the text since the last start tag.
			innerText += new String(ch, start, length);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		if(active) {
			super.endDocument();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if(active) {
			super.endElement(uri, localName, qName);

			// The path is checked before its last segment is removed, so it still names the
			// closing element, for example "/r/ttb/dl/ur".
			if(xPath.endsWith("/ttb/dl/ur")) {
				fileURL = innerText;
			}

			// Removes the last segment, so "/a/b" becomes "/a", keeping the path in step with
			// element nesting.
			StringBuilder sb = new StringBuilder(xPath);
			sb.delete(xPath.lastIndexOf("/"), xPath.length());
			xPath = sb.toString();
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if(active) {
			super.startElement(uri, localName, qName, attributes);
			innerText = "";
			xPath += "/" + localName;

		}
	}

	public void abort() {
		active = false;
	}

	public boolean isActive() {
		return active;
	}

	public String getFileURL() {
		return fileURL;
	}

}

/*
 * A SAX handler that turns the service entries of a line-stop XML reply into Line objects appended
 * to a list the caller supplies. startElement extends a slash-separated path of local element
 * names and starts a new Line at each services/sv element. endElement matches the still-extended
 * path to copy the collected text into that Line, then trims the last step. innerText is reset at
 * each element start, so it holds only text read since the latest opening tag.
 */
package com.ixvatro.efa.http.linedetail;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LineDetailResponseHandler extends EfaResponseHandler {
	//--------------------------
	// Fields
	//--------------------------
	private boolean active = true;
	private String innerText;
	private Line currentLine = null;
	/**
	 * Path of the open elements, e.g. '/x/services/sv/nu' while inside a number element.
	 */
	private String xPath = "";
	private ArrayList<Line> linesArray = null;

	//--------------------------
	// Constructor
	//--------------------------
	public LineDetailResponseHandler(ArrayList<Line> linesArray) {
		this.linesArray = linesArray;
	}
	
	//--------------------------
	// XML Parsing
	//--------------------------
	@Override
	public void characters(char[] ch, int start, int length)
	throws SAXException {
		if (active) {
			super.characters(ch,start,length);
			// SAX may deliver one element's text in several chunks, so the chunks are appended
			// rather than assigned.
			innerText += new String(ch, start, length);
		}
	}
	
	@Override
	public void endDocument()
	throws SAXException {
		if (active) {
			super.endDocument();
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	throws SAXException {			
		if (active) {
			super.startElement(uri, localName, qName, attributes);
			innerText="";
			xPath += "/"+localName;
			
			// Matches by suffix, so an sv element under services starts a Line at any depth.
			if (xPath.endsWith("/services/sv")) {
				currentLine = new Line();
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
	throws SAXException {
		if (active) {
			super.endElement(uri, localName, qName);
			
			//--------------------------
			// Line
			//--------------------------
			if (xPath.endsWith("/services/sv")) {
				linesArray.add(currentLine);
			} else if (xPath.endsWith("/services/sv/nu")) {
				currentLine.setNumber(innerText);
			} else if (xPath.endsWith("/services/sv/n")) {
				currentLine.setName(innerText);
			} else if (xPath.endsWith("/services/sv/des")) {
				currentLine.setDestination(innerText);
			} else if (xPath.endsWith("/services/sv/de")) {
				currentLine.setDescription(innerText);
			} else if (xPath.endsWith("/services/sv/co") && (AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT || AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT)) {
				currentLine.setMotType(Integer.parseInt(innerText));
			} else if (xPath.endsWith("/services/sv/ty") && (AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT==false && AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT==false)) {
				currentLine.setMotType(Integer.parseInt(innerText));
			} else if (xPath.endsWith("/services/sv/dv/li")) {
				currentLine.setId(innerText);
			} else if (xPath.endsWith("/services/sv/dv/branch")) {
				currentLine.setBranch(innerText);
			} else if (xPath.endsWith("/services/sv/dv/su")) {
				currentLine.setExtension(innerText);
			} else if (xPath.endsWith("/services/sv/dv/pr")) {
				currentLine.setProject(innerText);
			} else if (xPath.endsWith("/services/sv/dv/dct")) {
				currentLine.setDirection(innerText);
			} else if (xPath.endsWith("/services/sv/dv/ne")) {
				currentLine.setNet(innerText);
			}
			
			StringBuilder sb = new StringBuilder(xPath);
			// Drops the last '/name' step, e.g. '/x/services/sv/nu' becomes '/x/services/sv'; a
			// slash is always present because startElement added one.
			sb.delete(xPath.lastIndexOf("/"), xPath.length());
			xPath = sb.toString();
		}
	}
}

/*
 * A SAX handler that turns the m entries under ms in a line-finder XML reply into Line objects
 * appended to the caller's list. startElement extends a slash-separated path of local element
 * names and opens a new Line at each ms/m element. endElement copies the text collected since the
 * latest opening tag into the matching field, then trims the path. A Line is added to the list
 * when its m element closes.
 */
package com.ixvatro.efa.http.linefinder;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LineFinderResponseHandler extends EfaResponseHandler {
	//--------------------------
	// Fields
	//--------------------------
	private boolean active = true;
	private String innerText;
	private ArrayList<Line> linesArray = null;
	private Line currentLine = null;
	/**
	 * Path of open elements, e.g. '/x/ms/m/dv/li' while inside an li element.
	 */
	private String xPath = "";

	//--------------------------
	// Constructor
	//--------------------------
	public LineFinderResponseHandler(ArrayList<Line> linesArray) {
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
			// Text of one element may arrive in several chunks, so the chunks are concatenated.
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
			
			// Suffix match, so an m directly under ms opens a Line at any depth.
			if (xPath.endsWith("/ms/m")) {
				currentLine = new Line();
			}			
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
	throws SAXException {
		if (active) {
			super.endElement(uri, localName, qName);
			
			if (xPath.endsWith("/ms/m")) {
				linesArray.add(currentLine);
			} else if (xPath.endsWith("/ms/m/nu")) {
				currentLine.setNumber(innerText);
			} else if (xPath.endsWith("/ms/m/n")) {
				currentLine.setName(innerText);
			} else if (xPath.endsWith("/ms/m/des")) {
				currentLine.setDestination(innerText);
			} else if (xPath.endsWith("/ms/m/de")) {
				currentLine.setDescription(innerText);
			} else if (xPath.endsWith("/ms/m/co") && (AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT || AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT)) {
				currentLine.setMotType(Integer.parseInt(innerText));
			} else if (xPath.endsWith("/ms/m/ty") && (AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT==false && AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT==false)) {
				currentLine.setMotType(Integer.parseInt(innerText));
			} else if (xPath.endsWith("/ms/m/dv/li")) {
				// first two characters are the branch, the rest the line id
				if (innerText.length()>2) {
					currentLine.setBranch(innerText.substring(0,2));
					currentLine.setId(innerText.substring(2,innerText.length()));
				}
				// Direction gets the full li text in every case, e.g. '04123'; a dct element
				// closed later in the same entry replaces it.
				currentLine.setDirection(innerText);
			} else if (xPath.endsWith("/ms/m/dv/su")) {
				currentLine.setExtension(innerText);
			} else if (xPath.endsWith("/ms/m/dv/pr")) {
				currentLine.setProject(innerText);
			} else if (xPath.endsWith("/ms/m/dv/dct")) {
				currentLine.setDirection(innerText);
			} else if (xPath.endsWith("/ms/m/dv/ne")) {
				currentLine.setNet(innerText);
			}
			
			StringBuilder sb = new StringBuilder(xPath);
			// Removes the last '/name' step, e.g. '/x/ms/m/nu' becomes '/x/ms/m', restoring the
			// path of the parent element.
			sb.delete(xPath.lastIndexOf("/"), xPath.length());
			xPath = sb.toString();
		}
	}
}

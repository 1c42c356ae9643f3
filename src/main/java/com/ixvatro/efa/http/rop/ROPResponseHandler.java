/*
 * Turns the SAX events of a ROP XML response into Line objects appended to a list owned by the
 * caller. startElement extends a slash-separated path of local names and resets the text buffer,
 * and characters accumulates the element text. endElement maps the text of known elements under
 * /lns/li onto the current Line and then trims the path. A Line is created at each li start and
 * appended when that element closes.
 */
package com.ixvatro.efa.http.rop;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ROPResponseHandler extends EfaResponseHandler {

    private String innerText;
    /**
     * Always true here; every override forwards to the base handler only while it is set.
     */
    private boolean active = true;
    private Line currentLine = null;
    private ArrayList<Line> linesArray = null;
    private String xPath = "";

    public ROPResponseHandler(ArrayList<Line> linesArray) {
	super();
	this.linesArray = linesArray;
    }

    @Override
    public void characters(char[] ch, int start, int length)
	    throws SAXException {
	if (active) {
	    super.characters(ch, start, length);
	    innerText += new String(ch, start, length);
	}
    }

    @Override
    public void endDocument() throws SAXException {
	if (active) {
	    super.endDocument();
	}
    }

    @Override
    public void endElement(String uri, String localName, String qName)
	    throws SAXException {
	if (active) {
	    super.endElement(uri, localName, qName);
	    // The path still ends with the element being closed, so these suffix checks match that
	    // element. /lns/li/dv/li is told apart from /lns/li because its suffix includes dv.
	    if (xPath.endsWith("/lns/li")) {
		linesArray.add(currentLine);
	    } else if (xPath.endsWith("/lns/li/nu")) {
		currentLine.setNumber(innerText);
	    } else if (xPath.endsWith("/lns/li/routeDesc")) {
		currentLine.setDescription(innerText);
	    } else if (xPath.endsWith("/lns/li/dct")) {
		currentLine.setDestination(innerText);
	    } else if (xPath.endsWith("/lns/li/dv/dct")) {
		currentLine.setDirection(innerText);
	    } else if (xPath.endsWith("/lns/li/dv/li")) {
		// Text longer than two characters is split, so "AB123" gives branch "AB" and id "123";
		// shorter text only sets the direction.
		if (innerText.length() > 2) {
		    currentLine.setBranch(innerText.substring(0, 2));
		    currentLine
			    .setId(innerText.substring(2, innerText.length()));
		}
		currentLine.setDirection(innerText);
	    } else if (xPath.endsWith("/lns/li/dv/su")) {
		currentLine.setExtension(innerText);
	    } else if (xPath.endsWith("/lns/li/dv/ne")) {
		currentLine.setNet(innerText);
	    } else if (xPath.endsWith("/lns/li/dv/pr")) {
		currentLine.setProject(innerText);
	    } else if (xPath.endsWith("/lns/li/valid")) {
		currentLine.setValidity(innerText);
	    } else if (xPath.endsWith("/lns/li/spTr")) {
		currentLine.setLineVersion(innerText);
	    } else if (xPath.endsWith("/lns/li/co")) {
		// The co and motType elements are alternatives: co sets the type when either force-type
		// flag is on, and motType sets it only when neither flag is on.
		if (AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT
			|| AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT) {
		    currentLine.setMotType(Integer.parseInt(innerText));
		}
	    } else if (xPath.endsWith("/lns/li/motType")) {
		if (!AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT
			&& !AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT) {
		    currentLine.setMotType(Integer.parseInt(innerText));
		}
	    }
	    // Drops the last segment so the path names the parent again; for example /x/lns/li/nu
	    // becomes /x/lns/li.
	    StringBuilder sb = new StringBuilder(xPath);
	    sb.delete(xPath.lastIndexOf("/"), xPath.length());
	    xPath = sb.toString();
	}
    }

    @Override
    public void startElement(String uri, String localName, String qName,
	    Attributes attributes) throws SAXException {
	if (active) {
	    super.startElement(uri, localName, qName, attributes);
	    innerText = "";
	    xPath += "/" + localName;

	    if (xPath.endsWith("/lns/li")) {
		currentLine = new Line();
	    }
	}
    }
}

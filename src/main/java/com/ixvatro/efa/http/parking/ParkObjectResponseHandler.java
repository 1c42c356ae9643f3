/*
 * A SAX handler that tracks the current element path in xPath and, at each end tag, copies text
 * from elements under /efa/pos/po into an Odv. A given Odv is filled in place; otherwise a new Odv
 * is made for each po element. When a po element ends, the listener is notified, the live listener
 * gets a copy, and the current object is cleared. abort sets active to false, which turns every
 * callback into a no-op.
 */
package com.ixvatro.efa.http.parking;

import android.util.Log;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ParkObjectResponseHandler extends EfaResponseHandler {

	private String currentAttribute;
	private Odv currentParkObject;
	private String innerText;
	private boolean active = true;
	private LiveUpdateListener liveListener = null;
	private String mapName = null;
	/**
	 * Built from local names, for example "/efa/pos/po/r/c" inside the coordinates element;
	 * startElement appends a segment and endElement removes the last one.
	 */
	private String xPath = "";
	private Odv parkingObject;
	private boolean doNotOverrideCoords=false;
	private final LiveUpdateListener listener;


	public ParkObjectResponseHandler(Odv data, LiveUpdateListener l) {
		this.parkingObject = data;
		listener=l;
	}

	public void abort() {
		active = false;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if(active) {
			super.characters(ch, start, length);
			// innerText is reset at every start tag, so at an end tag it holds the text since the
			// most recent start tag, which for a leaf element is just its own content.
			innerText += new String(ch, start, length);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		if(active) {
			Log.d("Xml Parsing", "Finished Xml parsing for COORD");
			super.endDocument();
		}
 }

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if(active) {			
			super.endElement(uri, localName, qName);
			if (xPath.equals("/efa/pos/po/n")) { //parking object name
				currentParkObject.setName(innerText);
			} else if(xPath.equals("/efa/pos/po/r/id")) {
				currentParkObject.setID(innerText);
			} else if(xPath.equals("/efa/pos/po/r/stateless")) {
				currentParkObject.setStatelessID(innerText);
			} else if (xPath.equals("/efa/pos/po/r/c")) { //parking object position
				// Expects "x,y", so "123.5,456.0" gives setCoords(123.5, 456.0); any other number
				// of parts leaves the coordinates unchanged, and a non-numeric part makes
				// parseDouble throw.
				String[] coords = innerText.split(",");
				if ((coords.length == 2) && !doNotOverrideCoords) {
					double mapX = Double.parseDouble(coords[0]);
					double mapY = Double.parseDouble(coords[1]);
					currentParkObject.setCoords(mapX, mapY);
					currentParkObject.setMapName(this.mapName);
				}
			} else if (xPath.equals("/efa/pos/po/attrs/attr/n")) {
				// The attribute name is remembered for the following v element, so an n element
				// has to come before its v.
				currentAttribute = innerText;
			} else if (xPath.equals("/efa/pos/po/attrs/attr/v")) {
				// For this key, an existing value on the given parking object is extended with
				// "-.-"; existing "A" and text "B" give "A-.-B". When an object was given,
				// currentParkObject is that same object.
				if(currentAttribute.equalsIgnoreCase("POI_HIERARCHY_KEY")){
					if(parkingObject!=null&&parkingObject.getAttributes()!=null&&parkingObject.getAttributes().containsKey(currentAttribute)) {
						String hierarchies = parkingObject.getAttributes().get(currentAttribute);
						hierarchies+="-.-"+innerText;
						currentParkObject.getAttributes().put(currentAttribute, hierarchies);
					}
					else {
						currentParkObject.getAttributes().put(currentAttribute, innerText);
					}
					
				}
				else {
					currentParkObject.getAttributes().put(currentAttribute, innerText);
				}
				
			} else if(xPath.equals("/efa/pos/po/realtime/free")) {
				currentParkObject.getAttributes().put("PARKING_RT_FREE", innerText);
			} else if(xPath.equals("/efa/pos/po/realtime/occ")) {
				currentParkObject.getAttributes().put("PARKING_RT_OCC", innerText);
			} else if(xPath.equals("/efa/pos/po/realtime/oct")&&innerText!="") {
				currentParkObject.getAttributes().put("PARKING_RT_OCC_TREND", innerText);
			}
			else if (xPath.equals("/efa/pos/po")) { //parking object finished
				if(listener!=null){
					// The listener receives this handler as the content, with a null sender.
					listener.onContentUpdate(null, this);
				}
				if(this.getLiveListener()!=null) {
					// The live listener gets a copy, so later writes to the Odv do not reach it.
					this.liveListener.onContentUpdate(null, currentParkObject.copy());
				}
				currentParkObject = null;
			}
			StringBuilder builder = new StringBuilder(xPath);
			// Drops the last path segment, for example "/efa/pos/po/n" becomes "/efa/pos/po".
			builder.delete(xPath.lastIndexOf("/"), xPath.length());
			xPath = builder.toString();
		}
	}

	protected LiveUpdateListener getLiveListener() {
		return liveListener;
	}
	
	public boolean isActive() {
		return active;
	}

	protected void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

	@Override
	public void startDocument() throws SAXException {
		if(active) {
			super.startDocument();
			Log.d("Xml Parsing", "Starting Xml parsing for COORD");
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if(active) {
			super.startElement(uri, localName, name, attributes);
			innerText = "";
			xPath += "/" + localName;
			if (xPath.equals("/efa/pos/po")) {
				// A given object is reused for every po element, so several po entries in one
				// reply all write into the same Odv.
				if(parkingObject != null) { //parking object given, fill that one
					currentParkObject = parkingObject;
				} else { //new parking object
					currentParkObject = new Odv();
				}
			}
		}
	}

	/**
	 * If set to true, coordinates in the response do not override the coordinates of the parking object.
	 */
	public void setDoNotOverrideCoords(boolean doNotOverrideCoords) {
		this.doNotOverrideCoords = doNotOverrideCoords;
	}

}

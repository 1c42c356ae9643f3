/*
 * Requests GIS features for a bounding box from a WFS endpoint in GeoJSON form and parses them
 * with GeoJSONHandler. start builds the URL, marks the request active and registers this object as
 * the HTTP listener. onResponseReceived parses the reply into foundMatches while onContentUpdate
 * relays each object to the live listener under the key. Afterwards the HTTP listener passed to
 * the constructor is told of the response if the handler is still active. The collected objects
 * stay available through getFoundMatches.
 */
package com.ixvatro.efa.gis.json;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.gis.GISObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class GisVectorWFSRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {
	public static final String URL_BASE  = AppConfig.getInstance().Map_GIS_BaseUrl;
	private GisVectorJSONHandler handler;
	private String key;
	
	private Odv leftUpper = null;
	private Odv rightLower = null;
	
	private final ArrayList<GISObject> foundMatches = new ArrayList<GISObject>();
	
	/**
	 * Only a positive value adds a scale parameter; the default -1 leaves it out.
	 */
	public double scale = -1;
	
	public GisVectorWFSRequest(String key, double left, double top, double right, double bottom, IHttpListener listener) {
		this(key, new Odv(left, top), new Odv(right, bottom), listener);
	}
	
	public GisVectorWFSRequest(String key, Odv leftUpper, Odv rightLower, IHttpListener listener) {
		super(null);
		this.setKey(key);
		this.leftUpper = leftUpper;
		this.rightLower = rightLower;
		// The caller's listener is kept through the superclass rather than in a field, and
		// onAborted and onResponseReceived read it back from there.
		this.setHttpListener(listener);
		// Set additional parameter
		HashMap<String,String> additionalParameters = new HashMap<String,String>();
		this.setAdditionalParameters(additionalParameters);
	}
	
	@Override
	public void onContentUpdate(Object source, Object newContent) {
		// Only GeoJSONHandler updates are forwarded, and that is the only handler this class
		// creates.
		if(source instanceof GeoJSONHandler) {
			if(this.getLiveListener() != null)
				this.getLiveListener().onContentUpdate(this.getKey(), newContent);
		}
	}
	
	@Override
	public String generateUrl() {
		String url = URL_BASE;
	
		// The parameters follow URL_BASE directly, with no separator added between them.
		url += "request=GetFeature&service=wfs&version=1.0.0&OUTPUTFORMAT=GeoJSON";
		url += "&typename=GisAll&srsname=" + AppConfig.getInstance().Map_Name;		
		
		// bbox order is left, top, right, bottom, so corners (x1, y1) and (x2, y2) give
		// bbox=x1,y1,x2,y2.
		url += "&bbox=" + leftUpper.getCoordX() + "," + leftUpper.getCoordY() + "," + rightLower.getCoordX() + "," + rightLower.getCoordY();
		url += "&ClipRange=-1";
		
		if(scale > 0)
			url += "&scale=" + scale;
		
		// Add Additional Parameters
		url += "&" + generateAdditionalParameterString();
		
		return url;
	}
	
	public String getKey() {
		return key;
	}

	@Override
	public void onAborted(HttpRequest request) {
		MDVLogger.e("GIS Vector WFS", "Request aborted!");
		// The return code is copied from the underlying request before the listener is notified,
		// so the listener can read it from this object.
		setReturnCode(request.getReturnCode());
		if (this.getHttpListener() != null) {
			this.getHttpListener().onAborted(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if(this.isActive()) {
			
			handler = new GeoJSONHandler();

			handler.setLiveListener(this);
			long begin = System.currentTimeMillis();
			InputStream is = request.getInputStream();
			handler.parseResponse(is, foundMatches);
			MDVLogger.v("GIS Vector WFS", "Parsing took " + (System.currentTimeMillis() - begin) + "ms.");
			// A handler that was deactivated during parsing suppresses the callback to the HTTP
			// listener.
			if(handler.isActive())
			{
				// Notify listener
				if (this.getHttpListener() != null) {
					this.getHttpListener().onResponseReceived(this);
				}
			}
		}
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public void start() {
		String url = generateUrl();
		// The request is marked active before it is sent, because replies are ignored while it is
		// inactive.
		this.setActive(true);
		HttpRequest.request(url, this);		
	}

	public ArrayList<GISObject> getFoundMatches() {
		// Returns the list itself, so any later response keeps appending to the list the caller
		// holds.
		return foundMatches;
	}
	
	
}

/*
 * Builds and runs an HTTP GET for GIS vector data around a point or inside a bounding box, then
 * parses the reply into GISObject instances. Constructors store the location and register numbered
 * filters as extra query parameters; start builds the URL with generateUrl, marks the request
 * active and passes itself as the HTTP listener. When a response arrives, onResponseReceived picks
 * a handler by responseType. The handler fills foundMatches and reports each object through
 * onContentUpdate, which forwards it to the live listener under this request's key. After parsing,
 * the outer listener is told only if the handler is still active. setResponseType must be called
 * before start so that the URL and the handler agree.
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

public class GISVectorJSONRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {
	public static final String URL_BASE  = AppConfig.getInstance().Map_GIS_BaseUrl;
	private GisVectorJSONHandler handler;
	/**
	 * Passed to the live listener with every parsed object so the listener can tell requests
	 * apart; the point constructors leave it null.
	 */
	private String key;
	protected final String coordOutputFormat = AppConfig.getInstance().Map_Name;
	/**
	 * Shared by every response this request handles; the parser appends to it and nothing here
	 * clears it.
	 */
	private final ArrayList<GISObject> foundMatches = new ArrayList<GISObject>();
	private final int maxObjectNum = Integer.MAX_VALUE;
	/**
	 * Running counter that numbers the filter parameters, so the first filter gets suffix 1.
	 */
	private int numberOfFilters = 0;
	private Odv odv = null;
	private byte[] response;
	private int radius = 0;
	private Odv leftUpper = null;
	private Odv rightLower = null;
	
	private final IHttpListener listener;
	private String responseType = "EFAGIS";
	
	public GISVectorJSONRequest(Odv odv, int radius, String drawClassesLines, String drawClassesAreas, IHttpListener listener) {
		super(null);
		
		// radius must be set before addFilter runs, because each filter copies the current value
		// into its radius_N parameter.
		this.odv = odv;
		this.radius = radius;
		this.listener = listener;
		// Set additional parameter
		HashMap<String,String> additionalParameters = new HashMap<String,String>();
		this.setAdditionalParameters(additionalParameters);
		
		this.addFilter("STREETNAME", drawClassesLines);
		this.addFilter("POI_AREA", drawClassesAreas);
		this.addFilter("GIS_AREA", drawClassesAreas);
	}
	
	public GISVectorJSONRequest(Odv odv, int radius, IHttpListener listener) {
		super(null);
		
		this.odv = odv;
		this.radius = radius;
		this.listener = listener;
		// Set additional parameter
		HashMap<String,String> additionalParameters = new HashMap<String,String>();
		this.setAdditionalParameters(additionalParameters);
		
		this.addFilter("STREETNAME");
		this.addFilter("POI_AREA");
		this.addFilter("GIS_AREA");
	}
	
	public GISVectorJSONRequest(String key, Odv leftUpper, Odv rightLower, String drawClassesLines, String drawClassesAreas, IHttpListener listener) {
		super(null);
		this.setKey(key);
		// These constructors never set radius, so every filter is sent with radius 0.
		this.leftUpper = leftUpper;
		this.rightLower = rightLower;
		this.listener = listener;
		// Set additional parameter
		HashMap<String,String> additionalParameters = new HashMap<String,String>();
		this.setAdditionalParameters(additionalParameters);
		
		this.addFilter("STREETNAME", drawClassesLines);
		this.addFilter("POI_AREA", drawClassesAreas);
		this.addFilter("GIS_AREA", drawClassesAreas);
	}
	
	public GISVectorJSONRequest(String key, Odv leftUpper, Odv rightLower, IHttpListener listener) {
		super(null);
		this.setKey(key);
		this.leftUpper = leftUpper;
		this.rightLower = rightLower;
		this.listener = listener;
	
		// Set additional parameter
		HashMap<String,String> additionalParameters = new HashMap<String,String>();
		this.setAdditionalParameters(additionalParameters);
		
		this.addFilter("STREETNAME");
		this.addFilter("POI_AREA");
		this.addFilter("GIS_AREA");
	}
	
	public GISVectorJSONRequest(String key, double left, double top, double right, double bottom, String drawClassesLines, String drawClassesAreas, IHttpListener listener) {
		// left and top form the upper-left corner, right and bottom the lower-right one.
		this(key, new Odv(left, top), new Odv(right, bottom), drawClassesLines, drawClassesAreas, listener);
	}
	
	public GISVectorJSONRequest(String key, double left, double top, double right, double bottom, IHttpListener listener) {
		this(key, new Odv(left, top), new Odv(right, bottom), listener);
	}
	
	@Override
	public void abort() {
		super.abort();
		// The handler exists only after a response has arrived, so an earlier abort runs only the
		// superclass part.
		if(handler != null)
			handler.abort();
	}
	
	public void addFilter(String type)
	{
		// Filters get consecutive suffixes, so the three constructor calls yield type_1, type_2
		// and type_3, each with a matching radius_N.
		this.numberOfFilters++;
		this.getAdditionalParameters().put("type_" + this.numberOfFilters, type);
		this.getAdditionalParameters().put("radius_" + this.numberOfFilters, "" + radius);
	}
	
	public void addFilter(String type, String drawClasses)
	{
		this.numberOfFilters++;
		this.getAdditionalParameters().put("type_" + this.numberOfFilters, type);
		this.getAdditionalParameters().put("radius_" + this.numberOfFilters, "" + radius);
		// With null drawClasses only type_N and radius_N are sent for this filter.
		if(drawClasses != null)
			this.getAdditionalParameters().put("inclDrawClasses_" + this.numberOfFilters, drawClasses);
	}
	
	@Override
	public String generateUrl() {
		String url = URL_BASE;
		if(!url.endsWith("/"))
			url += "/";
		// GeoJSON output is fetched from XML_COORD_REQUEST, and every other response type from
		// XSLT_COORD_REQUEST.
		if(this.responseType.equals("GeoJSON"))
			url += "XML_COORD_REQUEST?";
		else
			url += "XSLT_COORD_REQUEST?";
	
		// Add Points
		if(leftUpper != null && rightLower != null) {
			url += "boundingBox=1";
			// %3A is the URL-encoded colon, so a corner (x, y) on map M is sent as x%3Ay%3AM.
			url += "&boundingBoxLU=" + leftUpper.getCoordX() + "%3A" + leftUpper.getCoordY() + "%3A" + leftUpper.getMapName();
			url += "&boundingBoxRL=" + rightLower.getCoordX() + "%3A" + rightLower.getCoordY() + "%3A" + rightLower.getMapName();
		} else {	
			url += "coord=" + odv.getCoordX() + "%3A" + odv.getCoordY() + "%3A" + odv.getMapName() + "%3A";
		}

		// Add Default
		url += "&coordListOutputFormat=STRING&max=" + Integer.MAX_VALUE + "&inclFilter=1";
		
		// Add Output coord map
		url += "&coordOutputFormat=" + this.coordOutputFormat;
		
		// Add Additional Parameters
		url += "&" + generateAdditionalParameterString();
		
		return url;
	}
	
	public String getKey() {
		return key;
	}

	public Odv getOdv() {
		return odv;
	}

	public byte[] getResponse() {
		return response;
	}
	
	public String getResponseType() {
		return responseType;
	}

	@Override
	public void onAborted(HttpRequest request) {
		MDVLogger.e("GIS Vector JSON", "Request aborted!");
		setReturnCode(request.getReturnCode());
		if (listener != null) {
			listener.onAborted(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {}

	@Override
	public void onContentUpdate(Object source, Object newContent) {
		// GeoJSONHandler extends GisVectorJSONHandler, so updates from either handler pass this
		// check and are forwarded, tagged with this request's key.
		if(source instanceof GisVectorJSONHandler) {
			if(this.getLiveListener() != null)
				this.getLiveListener().onContentUpdate(this.getKey(), newContent);
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if(this.isActive()) {
			
			
			// A new handler is made for each response and kept in a field so that abort can reach
			// the one that is parsing.
			if(this.responseType.equals("GeoJSON")) {
				handler = new GeoJSONHandler();
			} else {
				handler = new GisVectorJSONHandler();
			}
			handler.setLiveListener(this);
			long begin = System.currentTimeMillis();
			InputStream is = request.getInputStream();
			handler.parseResponse(is, foundMatches);
			MDVLogger.v("GIS Vector JSON", "Parsing took " + (System.currentTimeMillis() - begin) + "ms.");
			// The outer listener hears of the response only while the handler still reports itself
			// active, so a handler aborted in the meantime suppresses this callback.
			if(handler.isActive())
			{
				// Notify listener
				if (listener != null) {
					listener.onResponseReceived(this);
				}
			}
		}
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setResponse(byte[] response) {
		this.response = response;
	}
	
	public void setResponseType(String responseType) {
		this.responseType = responseType;
	}

	@Override
	public void start() {
		String url = generateUrl();
		// The request is marked active before it is sent, because onResponseReceived ignores
		// replies while the request is inactive.
		this.setActive(true);
		HttpRequest.request(url, this);	
	}
}

/*
 * Sends a GET parking-object request for one Odv, or for none, and parses the XML reply with
 * ParkObjectResponseHandler, which fills the given Odv in place. This class is both the HTTP
 * listener and the handler's live-update listener. abort stops both the request and a handler that
 * is still running. The outer listener gets onResponseReceived only if the request was active when
 * the reply arrived and the handler was not aborted during parsing.
 */
package com.ixvatro.efa.http.parking;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordResponseHandler;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.HashMap;

public class ParkObjectRequest extends HttpGetRequest implements
		IHttpListener,LiveUpdateListener {
	private ParkObjectResponseHandler handler;
	private Odv parkingObject = null;
	int type = -1;
	private boolean doNotOverrideCoords=false;
	private final IHttpListener listener;
	public ParkObjectRequest(Odv data, IHttpListener h) {
		super(null);
		this.parkingObject = data;
		listener=h;
		HashMap<String, String> hashMap = new HashMap<String, String>();
		this.setAdditionalParameters(hashMap);
	}

	@Override
	public void abort() {
		super.abort();
		if(handler!=null) {
			handler.abort();
		}
	}

	@Override
	public String generateUrl() {
		String activeConfig = ProfileManager.getInstance().getActiveEfaKey();
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(activeConfig).ParkingObjectRequest_BaseUrl;

		// Falls back to the general BaseUrl when no parking-specific one is configured; a '/' is
		// then added if needed, so a base ending in "/efa" becomes
		// ".../efa/XML_PARKOBJECT_REQUEST?language=...".
		if (baseUrl == null) {
			baseUrl = AppConfig.getInstance().EfaConfigs.get(activeConfig).BaseUrl;
		}

		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}

		baseUrl += "XML_PARKOBJECT_REQUEST?";

		baseUrl += "language=";
		baseUrl += I18n.usedLanguage;

		if (parkingObject != null) {
			// paID is added only when an Odv was passed in.
			baseUrl += "&paID=" + parkingObject.getID();
		}
		String params = this.generateAdditionalParameterString();

		if (params != null && params.length() > 0)
			baseUrl += "&" + params;

		String additionalParams = AppConfig.getInstance().EfaConfigs.get(activeConfig).ParkingObjectRequest_AdditionalParameters;

		if (additionalParams != null) {
			// Configured extra parameters may start with '&' or not; the separator is added only
			// when it is missing.
			if (!additionalParams.startsWith("&")) {
				baseUrl += "&";
			}
			baseUrl += additionalParams;
		}
		
		return baseUrl;
	}

	public Odv getParkingObject() {
		return parkingObject;
	}

	@Override
	public void onAborted(HttpRequest caller) {
		if(listener!=null){
			// Forwards with this request as caller, not the lower-level caller.
			listener.onAborted(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest caller) {

	}
	
	@Override
	public void onContentUpdate(Object sender, Object newContent) {
		// Only updates sent by a CoordResponseHandler are passed on; ParkObjectResponseHandler
		// calls onContentUpdate with a null sender, so its updates stop here.
		if(sender instanceof CoordResponseHandler) {
			if(listener!=null){
				listener.onContentUpdate(this);
			}
		}
	}

	@Override
	public void onResponseReceived(HttpRequest caller) {
		// A reply that arrives after abort is ignored.
		if(isActive()) {
			// A new handler is created for each reply, and the coordinate flag and live listener
			// are copied into it before parsing.
			handler = new ParkObjectResponseHandler(parkingObject, this);
			handler.setDoNotOverrideCoords(doNotOverrideCoords);
			handler.setLiveListener(this.getLiveListener());
			HttpRequest.parseXmlResponse(caller.getInputStream(), handler);
			// If abort() ran during parsing, the handler is inactive and the outer listener is not
			// told.
			if(handler.isActive()) {
				if(listener!=null){
					listener.onResponseReceived(this);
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
	
	@Override
	public void start() {
		String url = generateUrl();
		this.setActive(true);
		HttpRequest.request(url, this);
	}


}

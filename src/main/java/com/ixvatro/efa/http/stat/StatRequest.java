/*
 * Builds and sends a GET request to the XML_STAT_REQUEST service for one trip leg, and acts as its
 * own HTTP listener so it can retry aborted requests before passing results on. start() builds the
 * URL from the active profile's config and the leg's PartialTrip, then hands it to
 * HttpRequest.request with this object as the callback. An abort leads to up to three freshly
 * built requests. Responses, content updates and the final abort go to the listener given at
 * construction.
 */
package com.ixvatro.efa.http.stat;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.profile.ProfileManager;

import java.net.URLEncoder;
import java.util.Calendar;

/**
 * A {@link StatRequest} implements a GET query on the XML_STAT_REQUEST service 
 * for a certain jpUnit, a single leg of a trip, described by a {@link PartialTrip}.
 */
public class StatRequest extends HttpGetRequest implements IHttpListener {
	
	private PartialTrip partialTrip;
	private IHttpListener listener;
	/**
	 * Counts the retries already issued against the fixed limit of 3 in onAborted; it is never
	 * reset, so one instance retries at most three times in its life.
	 */
	private int retries = 0;
	
	private String sessionId;
	private String requestId;
	/**
	 * Zero or more leg position, sent unchanged as legPos.
	 */
	private int pos;
	
	public StatRequest(PartialTrip pt, String sessionId, String requestId, int pos, IHttpListener listener) {
		super();
		
		this.partialTrip = pt;
		
		this.sessionId = sessionId;
		this.requestId = requestId;
		this.pos = pos;
		
		this.listener = listener;
		setBaseUrl(HttpRequest.BASE_URL);

	}

	@Override
	public void onAborted(HttpRequest request) {
		// perform another request as long as 3 retries are not reached
		if(isActive() && retries < 3) {
			++retries;
			// The URL is rebuilt instead of reused, so each retry sends a new cTime.
			String url = generateUrl();
			
			setActive(true);
			HttpRequest.request(url, this);
			// The retry is reported after the new request has been issued, and the count is
			// zero-based: the first retry reports 0 of 3.
			if(listener instanceof IHttpStateListener) {
				((IHttpStateListener)listener).onRetry(request, retries-1, 3);
			}
		} else {
			// Reached when retries are used up or the request is no longer active; the inner
			// request's return code is copied onto this wrapper because the listener receives this
			// object, not the inner request.
			setReturnCode(request.getReturnCode());
			if(listener != null)
				listener.onAborted(this);
		}	
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		// Forwards the inner HttpRequest rather than this wrapper, so the listener reads content
		// from the object that was actually sent; listener must be non-null here.
		listener.onContentUpdate(request);		
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		listener.onResponseReceived(request);		
	}
	
	public void start(String url) {
		setActive(true);
		HttpRequest.request(url, this);
	}
	
	public void start() {
		String url = generateUrl();
		start(url);
	}

	public String generateUrl() {

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		// The stat-specific base URL from the active profile's config takes priority, with BaseUrl
		// as the fallback; a slash is added so the service name joins as a path segment.
		String url = AppConfig.getInstance().EfaConfigs.get(efaKey).StatRequest_BaseUrl; 			
		if( url == null) url = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		if(!url.endsWith("/")) url +="/";
		
		url += "XML_STAT_REQUEST?"; 
		url += "command=wStat&pool=ALLJPPAY";
		url += "&seID=" + sessionId;
		url += "&";
		url += "reqID=" + requestId;
		url += "&clientID=ultraLite&clientIP=&elem=jpUnit";
		url += "&legPos=" + pos;
		url += "&legFrom=" + URLEncoder.encode(partialTrip.getOrigin().getName());
		// For mot values of 96 or higher, fixed ID strings replace the stop IDs, while the stop
		// names are still sent.
		url += "&legFromID=" + (partialTrip.getMot() < 96
				 ? partialTrip.getOrigin().getID() : "99999997");
		url += "&legTo=" + URLEncoder.encode(partialTrip.getDestination().getName());
		url += "&legToID=" + (partialTrip.getMot() < 96
				 ? partialTrip.getDestination().getID() : "99999998");
		url += "&legTime=";
		url += "&tripTime=";
		url += "&jpUnit=";
		// The line parameter is left out when the line has no name, whereas opCode below is always
		// sent, empty when the attribute is missing.
		if(partialTrip.getLine().getName() != null)
			url += "&line=" + URLEncoder.encode(partialTrip.getLine().getName());
		String opCode = partialTrip.getGenericAttributes().get("operatorCode");
		url += "&opCode=" + (opCode == null ? "" : opCode);
		url += "&opName=";
		url += "&divaCode=";
		
		// timestamps are packed as yyyyMMddHHmmss numbers
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(partialTrip.getDepartureStamp());
		long year = c.get(Calendar.YEAR);
		long month = c.get(Calendar.MONTH) + 1;
		long day =  c.get(Calendar.DAY_OF_MONTH);
		long hr =  c.get(Calendar.HOUR_OF_DAY);
		long min =  c.get(Calendar.MINUTE);
		long sec =  c.get(Calendar.SECOND);
		// Because 10e9 is 1e10, 10e7 is 1e8 and so on, each field fills its own digit pair; for
		// example, hour 14, minute 5 and second 9 give 140000 + 500 + 9 = 140509 as the last six
		// digits, and month has 1 added because Calendar months start at 0.
		double tmp = (year * 10e9) + (month * 10e7) + (day * 10e5)
						+ (hr * 10e3) + (min * 10e1) + (sec);
		long startTime = (long) tmp;
		url += "&startTime=" + startTime;

		c.setTimeInMillis(partialTrip.getArrivalStamp());
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH) + 1;
		day =  c.get(Calendar.DAY_OF_MONTH);
		hr =  c.get(Calendar.HOUR_OF_DAY);
		min =  c.get(Calendar.MINUTE);
		sec =  c.get(Calendar.SECOND);
		tmp = (year * 10e9) + (month * 10e7) + (day * 10e5)
						+ (hr * 10e3) + (min * 10e1) + (sec);
		long arrivalTime = (long) tmp;
		url += "&endTime=" + arrivalTime;
		
		url += "&userName=";
		
		// cTime is the current time from DateTimeHelper, packed the same way as the leg times.
		c.setTimeInMillis(DateTimeHelper.now());
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH) + 1;
		day =  c.get(Calendar.DAY_OF_MONTH);
		hr =  c.get(Calendar.HOUR_OF_DAY);
		min =  c.get(Calendar.MINUTE);
		sec =  c.get(Calendar.SECOND);
		tmp = (year * 10e9) + (month * 10e7) + (day * 10e5)
						+ (hr * 10e3) + (min * 10e1) + (sec);
		long dateTime = (long) tmp;
		url += "&cTime=" + dateTime;



		// Extra parameters are appended as-is directly after the cTime value, so the configured
		// string must begin with its own '&'.
		String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).StatRequest_AdditionalParameters; 
		if(permanentParameters != null) {
			url += permanentParameters;
		}
		
		return url;
	}
}

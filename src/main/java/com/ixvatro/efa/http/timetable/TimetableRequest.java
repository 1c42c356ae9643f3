/*
 * Builds a timetable query for one line, sends it, parses the XML reply and hands the listener a
 * full link to the timetable file. setLine must be called before start, because generateUrl reads
 * the line's IDs. The reply goes through a fresh TimetableResponseHandler, which records the file
 * URL. buildTimetableLink then joins that URL onto the configured base. An aborted or failed
 * request is resent up to three times while still active, and later failures reach the listener's
 * onAborted. abort() stops both the HTTP request and any parse in progress.
 */
package com.ixvatro.efa.http.timetable;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.profile.ProfileManager;

public class TimetableRequest extends HttpGetRequest implements IHttpListener {
	private byte[] response;
	private IHttpListener listener = null;
	private Line line;
	private String cookie;
	private String timetableLink;
	private TimetableResponseHandler handler;
	
	/**
	 * Counts resends made from onAborted and is capped at 3. Nothing in this class resets it, so
	 * the cap covers the object's whole life.
	 */
	private int retries = 0;

	public TimetableRequest(IHttpListener listener) {
		this.listener = listener;
	}

	@Override
	public void abort() {
		super.abort();
		if(handler != null) {
			handler.abort();
		}
	}
	
	/**
	 * Falls back to the general BaseUrl when no timetable-specific base is configured, then joins
	 * base and link with exactly one slash. For example, base "srv/efa" with link "/a.pdf" gives
	 * "srv/efa/a.pdf".
	 */
	private String buildTimetableLink(String link) {
		String efa = ProfileManager.getInstance().getActiveEfaKey();
		String timeTableBaseUrl = AppConfig.getInstance().EfaConfigs.get(efa).TimeTableRequest_BaseUrl;
		if(timeTableBaseUrl == null) {
			timeTableBaseUrl = AppConfig.getInstance().EfaConfigs.get(efa).BaseUrl;
		}
		
		if(!timeTableBaseUrl.endsWith("/"))
			timeTableBaseUrl += "/";
		
		if(link.startsWith("/")) 
			link = link.substring(1);
		
		return timeTableBaseUrl + link;
	}

	@Override
	public String generateUrl() {
		String efa = ProfileManager.getInstance().getActiveEfaKey();
		String timeTableBaseUrl = AppConfig.getInstance().EfaConfigs.get(efa).TimeTableRequest_BaseUrl;
		if(timeTableBaseUrl == null) {
			timeTableBaseUrl = AppConfig.getInstance().EfaConfigs.get(efa).BaseUrl;
		}

		if(!timeTableBaseUrl.endsWith("/"))
			timeTableBaseUrl += "/";
		String url = timeTableBaseUrl + "XML_TTB_REQUEST?";
		url += "language=";
		url += I18n.usedLanguage;
		url += "&";
		url += "command=direct";
		url += "&";
		String lineID;
		// An ID containing ':' is used as-is, otherwise the EFA line ID is used. Spaces become '+'
		// for the query string, so "x:1 2" becomes "x:1+2".
		if(line.getId() != null && line.getId().contains(":"))
			lineID = line.getId().replace(" ", "+");
		else
			lineID = line.getEfaLineID().replace(" ", "+");

		// charAt(0) requires a non-empty ID. A leading ':' is dropped, so ":x:1" is sent as "x:1".
		if(':' == lineID.charAt(0))
			lineID = lineID.substring(1);

		url += "line="+lineID;
		url += "&";
		url += "outputFormat=1";
		url += "&";
		url += "contentFilter=TimingPoints";

		return url;
	}

	public String getCookie() {
		return cookie;
	}

	public Line getLine() {
		return line;
	}

	/**
	 * Valid only after a response reached a listener, since timetableLink is set nowhere else. One
	 * trailing '&' is trimmed, so "a?b=1&" becomes "a?b=1".
	 */
	public String getTimetableLink() {
		if(timetableLink.endsWith("&"))
			timetableLink = timetableLink.substring(0, timetableLink.length()-1);
		return timetableLink;
	}

	@Override
	public void onAborted(HttpRequest request) {
		// Resends while the request is still active. The state listener sees the attempt index
		// retries-1 (0, 1, 2) out of 3.
		if(isActive() && retries < 3) {
			retries++;
			String url = generateUrl();
			this.setActive(true);	
			HttpRequest.request(url, this);
			if(listener instanceof IHttpStateListener) {
				IHttpStateListener stateListener = (IHttpStateListener) listener;
				stateListener.onRetry(request, retries-1, 3);
			}
		} else {
			// Reached once retries are used up or the request is inactive. The last return code is
			// copied onto this request before the listener is told.
			setReturnCode(request.getReturnCode());
			if (listener != null)
				listener.onAborted(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (isActive()) {
			// The cookie is captured from the headers before the body is read.
			cookie = request.getConnectionHeader("Set-Cookie");

			handler = new TimetableResponseHandler();
			long loadingTime = System.currentTimeMillis();
			response = HttpRequest.readStreamToArray(request.getInputStream());
			HttpRequest.parseXmlResponse(response, handler);
			// The handler is inactive if abort() ran during parsing. In that case the listener is
			// not notified.
			if(handler.isActive()) {
				loadingTime = System.currentTimeMillis() - loadingTime;
				Log.v("TimetableRequest", "Parsing took " + loadingTime + "ms.");
				
				setReturnCode(request.getReturnCode());
				if (listener != null) {
					// The link is built only when a listener exists. It comes from the text the
					// handler found at the /ttb/dl/ur element.
					timetableLink = buildTimetableLink(handler.getFileURL());
					listener.onResponseReceived(this);
				}
			}
		}
	}

	public void setLine(Line line) {
		this.line = line;
	}

	@Override
	public void start() {
		String url = generateUrl();
		this.setActive(true);	
		HttpRequest.request(url, this);
	}
}

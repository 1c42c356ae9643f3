/*
 * Builds a line-stop timetable query for one line against the active profile's server, sends it,
 * and parses the XML reply into a list of Line objects. start builds the URL and issues the
 * request with this object as callback. onResponseReceived refills the list through
 * LineDetailResponseHandler and then notifies the caller's listener. onAborted resends the same
 * kind of URL up to three more times before passing the failure on.
 */
package com.ixvatro.efa.http.linedetail;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

public class LineDetailRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {
	//--------------------------
	// Fields
	//--------------------------
	private final IHttpListener listener;
	private Line line;
	/**
	 * Filled in place by the response handler and cleared on every response, so a caller holding
	 * the reference from getLines sees its contents change.
	 */
	private ArrayList<Line> linesArray = new ArrayList<Line>();
	/**
	 * Counts resends after aborts and is never reset, so one instance makes at most four attempts
	 * in total.
	 */
	private int retries = 0;
	
	//--------------------------
	// Constructor
	//--------------------------
	public LineDetailRequest(Line line, IHttpListener listener) {
		super(null);
		this.line = line;
		this.listener = listener;
	}
	
	@Override
	public String generateUrl() {
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String base = AppConfig.getInstance().EfaConfigs.get(efaKey).LineDetailRequest_BaseUrl;
		// Falls back to the profile's general base URL when no line-detail-specific one is
		// configured.
		if (base==null) base = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
			
		String req = base;
		if (!req.endsWith("/")) req = req+"/";
        req = req + "XML_LINESTOP_REQUEST?";
        
        //-------------------------
        // stopReqType
		//-------------------------
        req = req + "stopReqType=TTB"; req = req+"&";
        
        //-------------------------
        // line
		//-------------------------
        if (line != null) req = req + "line="+line.getEfaLineID();
        
        // Appends the line finder's additional parameters, not a line-detail setting.
        String addition = AppConfig.getInstance().EfaConfigs.get(efaKey).LineFinderRequest_AdditionalParameters;
        if (addition != null) req = req + "&" + addition;
        
        // Only spaces are escaped, e.g. a line ID 'a b' becomes 'a%20b'; other reserved characters
        // pass through unchanged.
        return req.replaceAll(" ", "%20");
	}
	
	@Override
	public void onAborted(HttpRequest request) {
		// With retries at 0, 1 and 2 the request is resent, while at 3, or once the request is no
		// longer active, the failure goes to the listener with the last HTTP return code.
		if (isActive() && retries<3) {
			// retry
			retries++;
			String url = generateUrl();
			setActive(true);
			HttpRequest.request(url, this);
		} else {
			setReturnCode(request.getReturnCode());
			if (listener!=null) listener.onAborted(this);
		}
	}
	
	@Override
	public void onContentUpdate(HttpRequest request) {
		
	}
	
	@Override
	public void onResponseReceived(HttpRequest request) {
		// Clearing first keeps lines from an earlier response out of this result, since the
		// handler only appends.
		linesArray.clear();
		LineDetailResponseHandler handler = new LineDetailResponseHandler(linesArray);
		byte[] b = HttpRequest.readStreamToArray(request.getInputStream());
		HttpRequest.parseXmlResponse(b, handler);
		
		// The listener is told after parsing, so getLines already holds the new lines.
		if (listener!=null) listener.onResponseReceived(this);
	}
	
	@Override
	public void onContentUpdate(Object source, Object newContent) {
		if (listener!=null) listener.onContentUpdate(this);
	}
	
	//--------------------------
	// Methods
	//--------------------------
	@Override
	public void start() {
		String url = this.generateUrl();
		setActive(true);
		HttpRequest.request(url, this);
	}
	
	//--------------------------
	// Accessor
	//--------------------------
	public ArrayList<Line> getLines() {
		// The lock is released on return, so it does not guard later reads of the returned list.
		synchronized (linesArray) {
			return this.linesArray;
		}
	}
}

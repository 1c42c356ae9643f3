/*
 * Builds a line-finder query for the active profile's server, sends it, and parses the XML reply
 * into a list of Line objects via LineFinderResponseHandler. start issues the request with this
 * object as callback. onResponseReceived clears and refills the list, then notifies the caller's
 * listener. onAborted resends up to three times before reporting the failure with the last return
 * code.
 */
package com.ixvatro.efa.http.linefinder;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

/**
 * This request gets an array of Line-objects
 * 
 */
public class LineFinderRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {
	//--------------------------
	// Fields
	//--------------------------
	private final IHttpListener listener;
	private boolean requestAllLines;
	private Line line;
	private ArrayList<Line> linesArray = new ArrayList<Line>();
	private final ArrayList<Odv> possibleMatches = new ArrayList<Odv>();
	/**
	 * Never reset, so one instance makes at most four attempts: the first plus three resends.
	 */
	private int retries = 0;
	
	//--------------------------
	// Constructor
	//--------------------------
	public LineFinderRequest(IHttpListener listener) {
		super(null);
		this.listener = listener;
	}
	
	@Override
	public String generateUrl() {
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String base = AppConfig.getInstance().EfaConfigs.get(efaKey).LineFinderRequest_BaseUrl;
		// Prefers a line-finder-specific base URL and falls back to the profile's general one.
		if (base==null) base = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		
		String req = base;
		if (req.endsWith("/")==false) req += "/";
        req = req + "XML_LINEFINDER_REQUEST?";        
        // Each fixed parameter ends in '&', so configured additional parameters follow directly
        // with no separator of their own; without them the URL ends in '&'.
        req = req + "mergeSup=1"; req = req + "&";
        req = req + "mergeDir=1"; req = req + "&";
        req = req + "mergeProj=1"; req = req + "&";
        req = req + "hideBannerInfo=1"; req = req + "&";
        req = req + "hideGeneralInfo=1"; req = req + "&";
        req = req + "reqType=1"; req = req + "&";
        String addition = AppConfig.getInstance().EfaConfigs.get(efaKey).LineFinderRequest_AdditionalParameters;
        if (addition != null) req = req + addition;
		
        // Spaces are not escaped here, unlike in the line-detail request.
        return req;
	}
	
	public ArrayList<Line> getLines() {
		// The lock is released on return, so it does not guard later reads of the returned list.
		synchronized (linesArray) {
			return linesArray;
		}
	}
	
	//--------------------------
	// Accessor
	//--------------------------
	public ArrayList<Odv> getPossibleMatches() {
		return possibleMatches;
	}
	
	@Override
	public void onAborted(HttpRequest request) {
		// With retries at 0, 1 and 2 the request is resent; at 3, or once inactive, the listener
		// receives onAborted.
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
	public void onContentUpdate(Object source, Object newContent) {
		if (listener!=null) listener.onContentUpdate(this);
	}
	
	@Override
	public void onResponseReceived(HttpRequest request) {
		// The handler only appends, so clearing keeps earlier results out of this one.
		linesArray.clear();
		LineFinderResponseHandler handler = new LineFinderResponseHandler(linesArray);
		byte[] b = HttpRequest.readStreamToArray(request.getInputStream());
		HttpRequest.parseXmlResponse(b, handler);
		
		// Called after parsing, so the listener sees the complete new list through getLines.
		if (listener!=null) listener.onResponseReceived(this);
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
}

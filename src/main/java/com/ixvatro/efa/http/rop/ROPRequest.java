/*
 * Builds and runs a line-search GET request against the configured EFA backend, then gives the
 * parsed lines to a listener. start() builds the URL from the active profile's config, the search
 * text and the mode, and sends it with this object as the HTTP callback. An XML response fills the
 * shared linesArray through ROPResponseHandler before the listener is told. Aborts are retried
 * before they are passed on, and callers read results with getLines() once onResponseReceived
 * fires.
 */
package com.ixvatro.efa.http.rop;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.profile.ProfileManager;

import java.net.URLEncoder;
import java.util.ArrayList;

public class ROPRequest extends HttpGetRequest implements
	IHttpListener, LiveUpdateListener {

    private int retries = 0;
    /**
     * Sent as lineReqType only when non-null; it is public, so callers can change or clear it
     * before start().
     */
    public String lineReqType = "ROP";
    private ArrayList<Line> linesArray = new ArrayList<Line>();
    private final IHttpListener listener;
    private String mode = null;
    private String searchText = null;

    public ROPRequest(String searchText, IHttpListener listener) {
	super(null);
	this.searchText = searchText;
	this.mode = "line";
	this.listener = listener;
    }

    public ROPRequest(String searchText, String mode, IHttpListener listener) {
	super(null);
	this.searchText = searchText;
	this.mode = mode;
	this.listener = listener;
    }

    @Override
    public String generateUrl() {

	String efaKey = ProfileManager.getInstance().getActiveEfaKey();

	String url = null;
	// The ROP-specific base URL takes precedence, and the general BaseUrl is the fallback.
	url = AppConfig.getInstance().EfaConfigs.get(efaKey).ROPRequest_BaseUrl;
	if (url == null) {
	    url = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
	}
	if (!url.endsWith("/")) {
	    url += "/";
	}
	url += "XML_ROP_REQUEST?";
	url += "language=";
	url += I18n.usedLanguage;
	url += "&";
	if (lineReqType != null) {
	    url += "lineReqType=" + lineReqType;
	    url += "&";
	}
	url += "mode=" + mode;
	url += "&";

	if (searchText != null && !"".equals(searchText)) {
	    // Only the modes "odv" and "line" carry the search text; with any other mode this block
	    // adds just a trailing "&".
	    if (mode.equals("odv")) {
		url += "name_rop=" + encodeParam(searchText);
	    } else if (mode.equals("line")) {
		url += "lineName=" + encodeParam(searchText);
	    }
	    // The search text is percent-encoded; this replace still covers any spaces in the whole
	    // URL built so far.
	    url = url.replace(" ", "%20");
	    url += "&";
	}
	// mergeSup
	if (AppConfig.getInstance().ROPRequest_MergeSupplement) {
	    // Skipped when the URL built so far, including the encoded search text, already contains
	    // mergeSup.
	    if (!url.contains("mergeSup")) {
		url += "mergeSup=0";
		url += "&";
	    }
	}

	String additionalParams = generateAdditionalParameterString();
	if (additionalParams != null) {
	    url += additionalParams;

	}

	url += "&";

	String permanentParameters = AppConfig.getInstance().EfaConfigs
		.get(efaKey).ROPRequest_AdditionalParameters;
	if (permanentParameters != null) {
	    url += permanentParameters;
	}

	url += "&";

	return url;
    }

    /**
     * URLEncoder writes spaces as '+', so they are rewritten to %20; for example "S 1" becomes
     * "S%201". If the configured charset name is rejected, the platform-default encoder is used
     * instead.
     */
    private static String encodeParam(String value) {
	try {
	    return URLEncoder.encode(value, HttpRequest.URL_CHARSET_NAME).replace("+", "%20");
	} catch (Exception e) {
	    return URLEncoder.encode(value).replace("+", "%20");
	}
    }

    public ArrayList<Line> getLines() {
	synchronized (linesArray) {
	    return linesArray;
	}
    }

    @Override
    public void onAborted(HttpRequest caller) {
	// Resends the regenerated URL up to three times while the request is active, so there are at
	// most four attempts. After that, or once the request is inactive, the caller's return code is
	// copied and the listener receives this request.
	if (this.isActive() && retries < 3) {
	    retries++;
	    String url = generateUrl();
	    setActive(true);
	    HttpRequest.request(url, this);
	} else {
	    setReturnCode(caller.getReturnCode());
	    if (listener != null) {
		listener.onAborted(this);
	    }
	}
    }

    @Override
    public void onContentUpdate(HttpRequest caller) {
	// not used!
    }

    @Override
    public void onContentUpdate(Object sender, Object content) {
	if (listener != null) {
	    listener.onContentUpdate(this);
	}
    }

    @Override
    public void onResponseReceived(HttpRequest caller) {

	// Cleared first because the handler appends into this same list, which getLines() exposes.
	linesArray.clear();

	ROPResponseHandler handler = new ROPResponseHandler(linesArray);
	byte[] b = HttpRequest
		.readStreamToArray(caller.getInputStream());
	HttpRequest.parseXmlResponse(b, handler);
	if (listener != null) {
	    listener.onResponseReceived(this);
	}
    }

    @Override
    public void start() {
	String url = generateUrl();
	HttpRequest.request(url, this);
    }

}

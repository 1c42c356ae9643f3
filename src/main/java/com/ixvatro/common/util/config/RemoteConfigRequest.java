/*
 * Fetches a remote configuration over HTTP GET and parses the XML response into a new AppConfig.
 * start registers the request as its own HTTP listener. onResponseReceived builds the config and
 * then passes the request to the outer listener, which reads the result through getRemoteConfig.
 */
package com.ixvatro.common.util.config;

import android.util.Xml;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;

public class RemoteConfigRequest extends HttpGetRequest implements IHttpListener {

	private AppConfig remoteConfig;

	public class RemoteAppConfig extends AppConfig {
	}

	public RemoteConfigRequest(String url, IHttpListener listener) {
		super(url, listener);
		remoteConfig = null;
	}

	public AppConfig getRemoteConfig() {
		return remoteConfig;
	}

	/**
	 * remoteConfig stays null here and the outer listener is not notified.
	 */
	@Override
	public void onAborted(HttpRequest r) {
		MDVLogger.e("RemoteConfig", "Remote config could not be loaded! Code: " + r.getReturnCode());
	}

	@Override
	public void onContentUpdate(HttpRequest r) {
	}

	@Override
	public void onResponseReceived(HttpRequest r) {
		// Responses that arrive while the request is inactive are dropped and leave remoteConfig
		// unchanged.
		if (!isActive())
			return;
		remoteConfig = new RemoteAppConfig();
		RemoteConfigResponseHandler handler = new RemoteConfigResponseHandler(remoteConfig);
		byte[] response = HttpRequest.readStreamToArray(r.getInputStream());
		HttpRequest.parseXmlResponse(response, Xml.Encoding.UTF_8, handler);
		if (getHttpListener() != null)
			getHttpListener().onResponseReceived(this);
	}

	@Override
	public void start() {
		String url = getUrl();
		setActive(true);
		HttpRequest.request(url, RemoteConfigRequest.this);		
	}
}

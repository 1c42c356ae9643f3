/*
 * Fetches the region list as JSON and turns each entry under "items" into a Region kept on this
 * request. start builds the URL from the active profile's settings and registers this object as
 * its own HTTP listener. onResponseReceived parses the body, appends to the list and then forwards
 * to the outer listener. After a parse error the abort path runs first, and the outer listener
 * still receives onResponseReceived afterwards.
 */
package com.ixvatro.efa.http.outdooractive;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.outdooractive.Region;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Does a request to the Outdooractive server to retrieve all supported regions
 */
public class OutdoorActiveRegionsRequest extends HttpPostRequest implements IHttpListener {
	
	private static final String LOG_TAG = "OutdoorActiveRegionsRequest";
	/**
	 * Filled by onResponseReceived and never cleared, so a repeated response on the same instance
	 * adds duplicates.
	 */
	private ArrayList<Region> regions = new ArrayList<Region>();
	private final IHttpListener listener;
	
	public OutdoorActiveRegionsRequest(IHttpListener h) {
		super();
		listener = h;
	}
	
	@Override
	public String generateUrl() {
		String activeConfig = ProfileManager.getInstance().getActiveEfaKey();
		// The regions endpoint reads the same categories base URL setting from the active
		// profile's configuration.
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(activeConfig).OutdoorActiveCategoriesRequest_BaseUrl;
		// Appends the regions endpoint path to the base URL.
		baseUrl += "/@@rrp.comm.outdooractive-regions.json";
		return baseUrl;
	}
	
	public ArrayList<Region> getRegions(){
		return regions;
	}
	
	@Override
	public void onAborted(HttpRequest caller) {
		Log.w(LOG_TAG, "onAborted: "+caller.getReturnCode());
		if (listener != null) {
			listener.onAborted(caller);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest caller) {}

	@Override
	public void onResponseReceived(HttpRequest caller) {
		InputStream is = caller.getInputStream();
		// The whole body is read into memory as one String before parsing.
		String jtext = new String(HttpRequest.readStreamToArray(is));
		try {
			JSONObject obj = new JSONObject(jtext);
			if (obj.has("items")) {
				JSONArray regionItems = obj.getJSONArray("items");
				for (int i = 0; i < regionItems.length(); i++) {
					JSONObject regionItem = regionItems.getJSONObject(i);
					Region r = new Region();
					// Missing keys leave the Region's defaults in place; the Region is added
					// regardless.
					if (regionItem.has("_id")) {
						r.set_Id(regionItem.getString("_id"));
					}
					if(regionItem.has("id")) {
						r.setId(regionItem.getString("id"));
					}
					if (regionItem.has("title")) {
						r.setTitle(regionItem.getString("title"));
					}
					regions.add(r);
				}
			}
		} catch (JSONException exc) {
			// Regions parsed before the error remain in the list, and the outer listener gets
			// onAborted here and onResponseReceived below.
			onAborted(this);
			exc.printStackTrace();
		}
		if (listener != null) {
			listener.onResponseReceived(this);
		}

	}
	
	@Override
	public void start() {
		String url = generateUrl();
		this.setActive(true);
		HttpRequest.request(url, this);
	}
}

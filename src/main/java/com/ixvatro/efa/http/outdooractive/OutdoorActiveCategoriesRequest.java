/*
 * Fetches the category list as JSON and turns each entry under "items" into a Category kept on
 * this request. start builds the URL from the active profile's settings and passes this object to
 * HttpRequest.request as its own listener. onResponseReceived parses the body, appends to the list
 * and then forwards to the outer listener given to the constructor. After a parse error the abort
 * path runs first, and the outer listener still receives onResponseReceived afterwards.
 */
package com.ixvatro.efa.http.outdooractive;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.outdooractive.Category;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Does a request to the Outdooractive server to retrieve all supported categories
 */
public class OutdoorActiveCategoriesRequest extends HttpPostRequest implements IHttpListener {
	
	private static final String LOG_TAG = "OutdoorActiveCategoriesRequest";
	/**
	 * Filled by onResponseReceived and never cleared, so a second response on the same instance
	 * appends to the entries already there.
	 */
	private ArrayList<Category> categories = new ArrayList<Category>();
	private final IHttpListener listener;
	
	public OutdoorActiveCategoriesRequest(IHttpListener h) {
		super();
		listener = h;
	}
	
	@Override
	public String generateUrl() {
		String activeConfig = ProfileManager.getInstance().getActiveEfaKey();
		// The base URL is looked up in the configuration entry for the currently active profile
		// key.
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(activeConfig).OutdoorActiveCategoriesRequest_BaseUrl;
		baseUrl += "/@@rrp.comm.outdooractive-categories.json";
		return baseUrl;
	}
	
	public ArrayList<Category> getCategories(){
		return categories;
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
		// The whole body is read into memory as one String before parsing starts.
		String jtext = new String(HttpRequest.readStreamToArray(is));
		try {
			JSONObject obj = new JSONObject(jtext);
			if (obj.has("items")) {
				JSONArray categoryItems = obj.getJSONArray("items");
				for (int i = 0; i < categoryItems.length(); i++) {
					JSONObject categoryItem = categoryItems.getJSONObject(i);
					Category c = new Category();
					// Each key is optional; an item without one keeps the Category's default for
					// that field, and the Category is added either way.
					if (categoryItem.has("_id")) {
						c.set_Id(categoryItem.getString("_id"));
					}
					if(categoryItem.has("id")) {
						c.setId(categoryItem.getString("id"));
					}
					if (categoryItem.has("name")) {
						c.setName(categoryItem.getString("name"));
					}
					categories.add(c);
				}
			}
		} catch (JSONException exc) {
			// Reports the abort to the outer listener with this request as caller; categories
			// parsed before the error stay in the list, and onResponseReceived still fires below,
			// so a listener can get both calls.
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
		// Marked active before the request is sent.
		this.setActive(true);
		HttpRequest.request(url, this);
	}
}

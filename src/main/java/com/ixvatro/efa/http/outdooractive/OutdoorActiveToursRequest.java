/*
 * Builds a filtered tour query URL, fetches JSON and parses each item into a Tour with its rating,
 * elevation and image id. generateUrl reads the filter fields when start runs, so applyFilter has
 * to be called before start for the filters to count. With the defaults of -1 and empty lists, no
 * filter parameters are added. Each response clears the previous tours first, and the outer
 * listener is told after parsing even when parsing failed.
 */
package com.ixvatro.efa.http.outdooractive;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.outdooractive.Category;
import com.ixvatro.efa.basic.outdooractive.Region;
import com.ixvatro.efa.basic.outdooractive.Tour;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Does a request to the Outdooractive server to retrieve all tours matching the desired categories and regions and in a given range
 */
public class OutdoorActiveToursRequest extends HttpPostRequest implements IHttpListener {
	
	private static final String LOG_TAG = "OutdoorActiveToursRequest";
	/**
	 * -1 means no limit; any other value, 0 included, is sent as a parameter.
	 */
	private int maxDistanceFilter = -1;
	private int maxRiseFilter = -1;
	/**
	 * applyFilter may set this to null, which generateUrl treats the same as an empty list.
	 */
	private ArrayList<Category> categoriesFilter = new ArrayList<Category>();
	private ArrayList<Region> regionsFilter = new ArrayList<Region>();
	private ArrayList<Tour> tours = new ArrayList<Tour>();
	private final IHttpListener listener;
	
	public OutdoorActiveToursRequest(IHttpListener h) {
		super();
		listener = h;
	}

	@Override
	public String generateUrl() {
		String activeConfig = ProfileManager.getInstance().getActiveEfaKey();
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(activeConfig).OutdoorActiveCategoriesRequest_BaseUrl;
		// Every parameter except region is followed by '&', and a trailing '&' is trimmed at the
		// end; with no filters at all the URL ends in '?', which is kept.
		baseUrl += "/rrp.comm.outdooractive-tours.json?";
		if (maxDistanceFilter != -1) {
			// The distance is multiplied by 1000 before sending, so a value of 5 becomes
			// maxLength=5000.
			baseUrl += "maxLength="+maxDistanceFilter*1000+"&";
		} 
		if (maxRiseFilter != -1) {
			baseUrl += "maxAscent="+maxRiseFilter+"&";
		}
		if (categoriesFilter != null) {
			if (categoriesFilter.size() != 0) {
				baseUrl += "category=";
				for (Category category : categoriesFilter) {
					// A comma goes before every entry whose first index in the list is not 0, so
					// ids 3, 7 and 9 give category=3,7,9& here.
					if (categoriesFilter.indexOf(category) != 0) {
						baseUrl += ",";
					}
					baseUrl += category.getId();
				}
				baseUrl += "&";
			}
		}
		if (regionsFilter != null) {
			if (regionsFilter.size() != 0) {
				baseUrl += "region=";
				for (Region region : regionsFilter) {
					if (regionsFilter.indexOf(region) != 0) {
						baseUrl += ",";
					}
					baseUrl += region.getId();
				}
			}	
		}
		// Example: maxDistance 5 and maxRise 300 with no lists leaves
		// "...?maxLength=5000&maxAscent=300&", and this trims the last '&'.
		if (baseUrl.charAt(baseUrl.length()-1) == '&') {
			baseUrl = baseUrl.substring(0, baseUrl.length()-1);
		}
		return baseUrl;
	}
	
	public ArrayList<Tour> getTours(){
		return tours;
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
	
	/**
	 * Parse a json response to get all available tours. Only attributes that exist and are not null are set on a tour.
	 */
	@Override
	public void onResponseReceived(HttpRequest caller) {
		InputStream is = caller.getInputStream();
		String jtext = new String(HttpRequest.readStreamToArray(is));
		// Cleared before parsing so the list reflects only the latest response.
		tours.clear();
		try {
			JSONObject object = new JSONObject(jtext);
			if(object.has("items")) {
				JSONArray items = object.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = (JSONObject) items.get(i);
					Tour tour = new Tour();
					// A field is set only when its key exists and is not JSON null; a present
					// value that is not numeric makes optInt return -1.
					if(item.has("id") && !item.isNull("id")) {
						tour.setId(item.optString("id", ""));
					}
					// Checked after "id" and written through the same setter, so when both keys
					// exist the "_id" value wins.
					if(item.has("_id") && !item.isNull("_id")) {
						tour.setId(item.optString("_id", ""));
					}
					if(item.has("title") && !item.isNull("title")) {
						tour.setTitle(item.optString("title", ""));
					}
					if(item.has("duration") && !item.isNull("duration")) {
						tour.setDuration(item.optInt("duration", -1));
					}
					if(item.has("length") && !item.isNull("length")) {
						tour.setLength(item.optInt("length", -1));
					}
					if(item.has("primaryImage") && !item.isNull("primaryImage")) {
						// getJSONObject throws if the value is not an object, which sends the
						// whole parse to the catch; tours added before that item remain in the
						// list.
						JSONObject pImage = item.getJSONObject("primaryImage");
						if(pImage.has("id") && !pImage.isNull("id")) {
							tour.setImageId(pImage.optString("id", ""));
						}
					}
					if(item.has("rating") && !item.isNull("rating")) {
						JSONObject rating = item.getJSONObject("rating");
						if(rating.has("difficulty") && !rating.isNull("difficulty")) {
							tour.setDifficulty(rating.optInt("difficulty", -1));
						}
						if(rating.has("technique") && !rating.isNull("technique")) {
							tour.setTechnique(rating.optInt("technique", -1));
						}
						if(rating.has("qualityOfExperience") && !rating.isNull("qualityOfExperience")) {
							tour.setQualityOfExperience(rating.optInt("qualityOfExperience", -1));
						}
						if(rating.has("landscape") && !rating.isNull("landscape")) {
							tour.setLandscape(rating.optInt("landscape", -1));
						}
						if(rating.has("condition") && !rating.isNull("condition")) {
							tour.setCondition(rating.optInt("condition", -1));
						}
						
					}
					if(item.has("elevation") && !item.isNull("elevation")) {
						JSONObject elevation = item.getJSONObject("elevation");
						if(elevation.has("maxAltitude") && !elevation.isNull("maxAltitude")) {
							tour.setMaxAltitude(elevation.optInt("maxAltitude", -1));
						}
						if(elevation.has("ascent") && !elevation.isNull("ascent")) {
							tour.setAscent(elevation.optInt("ascent", -1));
						}
						if(elevation.has("descent") && !elevation.isNull("descent")) {
							tour.setDescent(elevation.optInt("descent", -1));
						}
						if(elevation.has("minAltitude") && !elevation.isNull("minAltitude")) {
							tour.setMinAltitude(elevation.optInt("minAltitude", -1));
						}
					}
					tours.add(tour);
				}
			}
		} catch (JSONException exc) {
			// The outer listener gets onAborted here and still gets onResponseReceived below, with
			// any tours parsed before the error.
			onAborted(this);
			exc.printStackTrace();
		}
		if (listener != null) {
			listener.onResponseReceived(this);
		}
	}
	
	/**
	 * Store the filter attributes used to generate the request URL.
	 */
	public void applyFilter(int maxDistance, int maxRise, ArrayList<Category> categories, ArrayList<Region> regions) {
		// References are stored as given, so changes the caller makes to these lists before start
		// are reflected in the URL.
		maxDistanceFilter = maxDistance;
		maxRiseFilter = maxRise;
		categoriesFilter = categories;
		regionsFilter = regions;
	}
	
	@Override
	public void start() {
		String url = generateUrl();
		this.setActive(true);
		HttpRequest.request(url, this);
	}
}

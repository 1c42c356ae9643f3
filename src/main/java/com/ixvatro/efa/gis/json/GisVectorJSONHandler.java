package com.ixvatro.efa.gis.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.gis.GISObject;
import com.ixvatro.efa.gis.GISPoint;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Parser of the GIS vector answer of the journey planner (XSLT_COORD_REQUEST), and base of
 * GeoJSONHandler, which reads the polygons and lines of the same feature collection
 * ("mapObjects"/"features"). This class reads its point objects: each Point feature becomes a
 * GISPoint (properties gisId, niveau), added to the results and passed to the live listener. After
 * abort() nothing more is read.
 */
public class GisVectorJSONHandler {

	private static final String LOG_TAG = "GisVectorJSON";

	private boolean active = true;

	private LiveUpdateListener liveListener = null;

	public void parseResponse(InputStream in, ArrayList<GISObject> results) {
		parseResponse(HttpRequest.readStreamToArray(in), results);
	}

	public void parseResponse(byte[] response, ArrayList<GISObject> results) {
		try {
			if (isActive() && response != null) {
				parse(new JsonParser().parse(new String(response, "UTF-8")), results);
			}
		} catch (Exception ex) {
			MDVLogger.e(LOG_TAG, "Parsing failed: " + ex);
		}
	}

	protected void parse(JsonElement json, ArrayList<GISObject> results) throws java.io.IOException {
		JsonArray features = json.getAsJsonObject().get("mapObjects").getAsJsonObject().get("features").getAsJsonArray();
		for (int i = 0; i < features.size() && isActive(); i++) {
			JsonObject feature = features.get(i).getAsJsonObject();
			JsonObject geometry = feature.get("geometry").getAsJsonObject();
			if (!"Point".equals(geometry.get("type").getAsString())) {
				continue;
			}
			JsonArray coords = geometry.get("coordinates").getAsJsonArray();
			JsonObject properties = feature.get("properties").getAsJsonObject();
			GISPoint point = new GISPoint();
			if (properties.has("gisId")) {
				point.setID(properties.get("gisId").getAsString());
			}
			point.setCenterCoordX(coords.get(0).getAsDouble());
			point.setCenterCoordY(coords.get(1).getAsDouble());
			point.setLevel(properties.has("niveau") ? properties.get("niveau").getAsInt() : 0);
			results.add(point);
			if (liveListener != null) {
				liveListener.onContentUpdate(this, point);
			}
		}
	}

	public void abort() {
		active = false;
	}

	public boolean isActive() {
		return active;
	}

	public LiveUpdateListener getLiveListener() {
		return liveListener;
	}

	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}
}

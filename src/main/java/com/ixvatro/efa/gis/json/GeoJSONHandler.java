/*
 * Parses a GeoJSON feature collection, nested under mapObjects.features, into Area, Street and
 * GISPoint objects according to the geometry types Polygon, LineString and Point. Each object is
 * appended to the caller's result list and then passed at once to the live listener, so consumers
 * can draw while parsing continues. Property lookups copy fields such as gisId, drawClass, name1,
 * niveau, zIndex and sortKey onto the object, with defaults for the optional ones. Any exception,
 * including one caused by a missing required property, is caught in parseResponse, and the results
 * keep what was parsed up to that point.
 */
package com.ixvatro.efa.gis.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.gis.Area;
import com.ixvatro.efa.gis.GISObject;
import com.ixvatro.efa.gis.GISPoint;
import com.ixvatro.efa.gis.Street;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class GeoJSONHandler extends GisVectorJSONHandler {

	private static final String LOG_TAG = "GeoJSON";
	
	@Override
	public void parseResponse(byte[] response, ArrayList<GISObject> results) {}
		
	@Override
	public void parseResponse(InputStream in, ArrayList<GISObject> results)
	{
		try{			
			if(isActive()) {
				// The stream is decoded as UTF-8 and read into one JSON tree before any feature is
				// handled.
				JsonElement json = new JsonParser().parse(new JsonReader(new InputStreamReader(in, "UTF-8")));
				this.parse(json, results);
				MDVLogger.v(LOG_TAG, "END");
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	protected void parse(JsonElement json, ArrayList<GISObject> results) throws IOException,
			JsonParseException {
		
		// Activity is checked once here, before the feature loop starts.
		if(isActive()) {
						
			MessageDigest md = null;
			try {
				md = MessageDigest.getInstance("SHA-1");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return;
			}
			
			// Expects a root object shaped as {mapObjects: {features: [...]}}; any other shape
			// throws and ends the whole parse.
			JsonArray collection = json.getAsJsonObject().get("mapObjects").getAsJsonObject().get("features").getAsJsonArray();
			
			for(int i = 0; i < collection.size(); i++){
				JsonObject value = collection.get(i).getAsJsonObject();
				JsonObject geometry = value.get("geometry").getAsJsonObject();
				
				// Each feature carries geometry.type, geometry.coordinates and a properties
				// object; the three type checks below are independent, so a feature of any other
				// type adds nothing.
				String type = geometry.get("type").getAsString();
				
				JsonArray coords = geometry.get("coordinates").getAsJsonArray();
				
				JsonObject properties = value.get("properties").getAsJsonObject();
				if(type.equals("Polygon")) {
					// class, gisId and drawClass are required for polygons, because calling
					// getAsString on a missing property throws and stops the parse.
					String polygonType = properties.get("class").getAsString();
					String mapName = properties.get("gisId").getAsString();
					String drawClass = properties.get("drawClass").getAsString();
					
					// The values -1, -1 mark an area that has no center property.
					double centerCoordX = -1;
					double centerCoordY = -1;
					
					if(properties.has("center")){
						JsonArray centerCoordsArray = properties.get("center").getAsJsonArray();
						centerCoordX = centerCoordsArray.get(0).getAsDouble();
						centerCoordY = centerCoordsArray.get(1).getAsDouble();
					}
					
					String name = "";
					if(properties.has("name1")) {
						name = properties.get("name1").getAsString();
					}
					int level = 0;
					if(properties.has("niveau")) {
						level = properties.get("niveau").getAsInt();
					}

					int zIndex = 0;
					if(properties.has("zIndex")) {
						zIndex = properties.get("zIndex").getAsInt();
					}
					
					long sortKey = 0;
					if(properties.has("sortKey")) {
						sortKey = properties.get("sortKey").getAsLong();
					}
					
					Area a = new Area();
					a.setID(mapName);
					a.setName(name);
					a.setLevel(level);
					a.setzIndex(zIndex);
					a.setSortKey(sortKey);
			
					a.getAttributes().put("DRAW_CLASS", drawClass);
					a.setCenterCoordX(centerCoordX);
					a.setCenterCoordY(centerCoordY);

					// Polygon coordinates are nested one level deeper than a line's: an array of
					// rings, each a list of [x, y] pairs.
					for(int j = 0; j < coords.size(); j++){
						JsonArray coord = coords.get(j).getAsJsonArray();
						Route r = new Route();
				
						for(int k = 0; k < coord.size(); k++){
							JsonArray point = coord.get(k).getAsJsonArray();
							r.addPoint(point.get(0).getAsDouble(), point.get(1).getAsDouble());
						}
						
						// the first ring is the outline, all further rings are holes
						if(j == 0){
							a.addAreaRoute(r);
						}
						else {
							a.addHoleRoute(r);
						}	
					}

					// The object is added to results before the live listener sees it, so a
					// listener that reads the list already finds it there.
					results.add(a);
					if(this.getLiveListener() != null)
						this.getLiveListener().onContentUpdate(this, a);

				}
				if(type.equals("LineString")) {
					String streetType = properties.get("class").getAsString();
					Street street = new Street();
								
					String mapName = properties.get("gisId").getAsString();
					street.setID(mapName);
					String drawClass = properties.get("drawClass").getAsString();
					street.getAttributes().put("DRAW_CLASS", drawClass);
					String name= "";
					
					if(properties.has("name1")) {
						name = properties.get("name1").getAsString();
					}
					street.setName(name);
					
					int level = 0;
					// startNiveau takes precedence over niveau as the start level; with neither
					// property the street stays on level 0.
					if(properties.has("startNiveau")) {
						level = properties.get("startNiveau").getAsInt();
					} else if(properties.has("niveau")) {
						level = properties.get("niveau").getAsInt();
					}
					
					street.setLevel(level);
					
					int zIndex = 0;
					if(properties.has("zIndex")) {
						zIndex = properties.get("zIndex").getAsInt();
					}
					
					street.setzIndex(zIndex);
					
					long sortKey = 0;
					if(properties.has("sortKey")) {
						sortKey = properties.get("sortKey").getAsLong();
					}
	
					street.setSortKey(sortKey);
					
					// Without endNiveau the end level stays Integer.MAX_VALUE, which matches
					// Street's own default.
					int endLevel = Integer.MAX_VALUE;
					if(properties.has("endNiveau")) {
						endLevel = properties.get("endNiveau").getAsInt();
					}
					street.setEndLevel(endLevel);
					
					// At most one access attribute is stored: allowed wins, then allowedForward,
					// and allowedBackward is used only when neither of the others is present.
					if(properties.has("allowed")) {
						int allowed = properties.get("allowed").getAsInt();
						street.getAttributes().put("ALLOWED_MOT", allowed + "");
					} else {
						if(properties.has("allowedForward")) {
							int allowed = properties.get("allowedForward").getAsInt();
							street.getAttributes().put("ALLOWED_MOT_FORWARD", allowed + "");
						} else if(properties.has("allowedBackward")) {
							int allowed = properties.get("allowedBackward").getAsInt();
							street.getAttributes().put("ALLOWED_MOT_BACKWARD", allowed + "");
						}
					}
					
					Route r = new Route();
									
					// LineString coordinates are a flat list of [x, y] pairs, so [[1,2],[3,4]]
					// gives a two-point route.
					for(int k = 0; k < coords.size(); k++){
						JsonArray point = coords.get(k).getAsJsonArray();
						r.addPoint(point.get(0).getAsDouble(), point.get(1).getAsDouble());
					}
	
					street.setRoute(r);
					results.add(street);
					if(this.getLiveListener() != null)
						this.getLiveListener().onContentUpdate(this, street);
					
				}
				if(type.equals("Point")) {
					String streetType = "";
					// Unlike polygons and lines, points treat class, gisId and drawClass as
					// optional.
					if(properties.has("class")) {
						streetType = properties.get("class").getAsString();
					}
					GISPoint point = new GISPoint();
		
					if(properties.has("gisId")) {
						String mapName = properties.get("gisId").getAsString();
						point.setID(mapName);
					}
					
					
					if(properties.has("drawClass")) {
						String drawClass = properties.get("drawClass").getAsString();
						point.getAttributes().put("DRAW_CLASS", drawClass);
					}
					
					// Point coordinates are a single [x, y] pair, stored as the center rather than
					// as a route.
					point.setCenterCoordX(coords.get(0).getAsDouble());
					point.setCenterCoordY(coords.get(1).getAsDouble());
					
					String bitmapName = "";
					// Entrance flags are appended in a fixed order, so a point with subway and
					// tram flags gets the bitmap name UT.
					if(properties.has("entrance_subway")) {
						bitmapName += "U";
					}
					if(properties.has("entrance_light")) {
						bitmapName += "S";
					}
					if(properties.has("entrance_tram")) {
						bitmapName += "T";
					}
					
					int level = 0;
					if(properties.has("niveau")) {
						level = properties.get("niveau").getAsInt();
					}
					
					point.setLevel(level);
					point.setStopBitmapName(bitmapName);
					
					// Only an array-valued name property is used, and only its first entry; points
					// do not read name1.
					if(properties.has("name")) {
						JsonElement temp = properties.get("name");
						if(temp.isJsonArray())
						{
							JsonArray names = properties.getAsJsonArray("name");
							if(names.size() > 0) {
								String n = names.get(0).getAsString();
								point.setName(n);
							}
						}
					}
					// points without entrance marker and without name are skipped
					if(bitmapName.isEmpty() && point.getName().isEmpty())
						continue;
					results.add(point);
					if(this.getLiveListener() != null)
						this.getLiveListener().onContentUpdate(this, point);
				}
			}
		}
	}
}

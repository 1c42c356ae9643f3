/*
 * Converts the trip model to and from org.json objects, with one pair of static methods per type.
 * A trip holds an ordered array of partial trips. Each partial trip has an origin and destination
 * Odv, an optional turn-instruction array and an optional route of x/y points, and the conversions
 * call each other down that tree. Readers use get* for required keys, which throw JSONException
 * when absent, and opt* for optional ones, which yield an empty string or null instead. Writers
 * use the key names the readers look up, apart from lineID, which only the writer uses.
 */
package com.ixvatro.efa.json;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper
{

	/**
	 * Required keys are coordX, coordY, id, isVisible, omc, placeID, plannedTime, realTime,
	 * poolIndex and type; description, mapName, name and placeName fall back to an empty string. A
	 * realTime of -1 is kept as is, and FindJourneysRequestJSON reads it as no real time.
	 */
	public static Odv odvFromJSON(JSONObject jOdv)
			throws JSONException
	{
		Odv odv = new Odv();

		odv.setCoordX(jOdv.getDouble("coordX"));
		odv.setCoordY(jOdv.getDouble("coordY"));
		odv.setDescription(jOdv.optString("description"));
		odv.setID(jOdv.getString("id"));
		odv.setVisible(jOdv.getBoolean("isVisible"));
		odv.setMapName(jOdv.optString("mapName"));
		odv.setName(jOdv.optString("name"));
		odv.setOmc(jOdv.getInt("omc"));
		odv.setPlaceID(jOdv.getInt("placeID"));
		odv.setPlaceName(jOdv.optString("placeName"));
		odv.setPlannedTime(jOdv.getLong("plannedTime"));
		odv.setRealTime(jOdv.getLong("realTime"));
		odv.setPoolIndex(jOdv.getInt("poolIndex"));
		odv.setType(jOdv.getString("type"));

		return odv;
	}

	/**
	 * In org.json, putting a null value removes the key, so a null description, mapName, name or
	 * placeName is left out and comes back as an empty string through odvFromJSON; a null id or
	 * type makes odvFromJSON throw.
	 */
	public static JSONObject odvToJSON(Odv odv)
			throws JSONException
	{
		JSONObject jOdv = new JSONObject();

		jOdv.put("coordX", odv.getCoordX());
		jOdv.put("coordY", odv.getCoordY());
		jOdv.put("description", odv.getDescription());
		jOdv.put("id", odv.getID());
		jOdv.put("isVisible", odv.isVisible());
		jOdv.put("mapName", odv.getMapName());
		jOdv.put("name", odv.getName());
		jOdv.put("omc", odv.getOmc());
		jOdv.put("placeID", odv.getPlaceID());
		jOdv.put("placeName", odv.getPlaceName());
		jOdv.put("plannedTime", odv.getPlannedTime());
		jOdv.put("realTime", odv.getRealTime());
		jOdv.put("poolIndex", odv.getPoolIndex());
		jOdv.put("type", odv.getType());

		return jOdv;
	}

	public static PartialTrip partialTripFromJSON(JSONObject jParTrip)
			throws JSONException
	{
		PartialTrip partialTrip = new PartialTrip();

		partialTrip.setDestination(odvFromJSON(jParTrip.getJSONObject("destination")));
		partialTrip.setOrigin(odvFromJSON(jParTrip.getJSONObject("origin")));
		partialTrip.setTowardsText(jParTrip.optString("towardsText"));
		partialTrip.setLineName(jParTrip.getString("lineName"));
		partialTrip.setMot(jParTrip.getInt("mot"));

		// turnInstructions and route may be absent; the partial trip then keeps whatever its
		// constructor set.
		JSONArray jTurnInstructions = jParTrip.optJSONArray("turnInstructions");
		if (jTurnInstructions != null)
		{
			for (int i = 0; i < jTurnInstructions.length(); i++)
			{
				JSONObject jTurnInstruction = jTurnInstructions.getJSONObject(i);
				// Appends to the list returned by getTurnInstructions, keeping array order.
				partialTrip.getTurnInstructions().add(JSONHelper.turnInstructionFromJSON(jTurnInstruction));
			}
		}

		JSONObject jRoute = jParTrip.optJSONObject("route");
		if (jRoute != null)
		{
			partialTrip.setRoute(JSONHelper.routeFromJson(jRoute));
		}

		return partialTrip;
	}

	public static JSONObject partialTripToJSON(PartialTrip parTrip)
			throws JSONException
	{
		JSONObject jParTrip = new JSONObject();

		jParTrip.put("origin", JSONHelper.odvToJSON(parTrip.getOrigin()));
		jParTrip.put("destination", JSONHelper.odvToJSON(parTrip.getDestination()));
		// lineID is written, but partialTripFromJSON does not read it, so it is not restored on
		// the way back.
		jParTrip.put("lineID", parTrip.getLineID());
		jParTrip.put("lineName", parTrip.getLineName());
		jParTrip.put("towardsText", parTrip.getTowardsText());
		jParTrip.put("mot", parTrip.getMot());

		JSONArray jTurnInstuctions = new JSONArray();
		for (TurnInstruction ti : parTrip.getTurnInstructions())
		{
			jTurnInstuctions.put(JSONHelper.turnInstructionToJSON(ti));
		}
		// Always written, as an empty array when there are no instructions; the reader accepts
		// both that and a missing key.
		jParTrip.put("turnInstructions", jTurnInstuctions);

		jParTrip.put("route", JSONHelper.routeToJSON(parTrip.getRoute()));

		return jParTrip;
	}

	public static Route
			routeFromJson(JSONObject jRoute)
					throws JSONException
	{
		// routeToJSON stores no map name, so the parsed route takes the one from the app
		// configuration.
		Route route = new Route(AppConfig.getInstance().Map_Name);

		// points is required; an empty array yields a route without points.
		JSONArray jPoints = jRoute.getJSONArray("points");

		for (int i = 0; i < jPoints.length(); i++)
		{
			route.addPoint(routePointFromJSON(jPoints.getJSONObject(i)));
		}

		return route;
	}

	public static RoutePoint routePointFromJSON(JSONObject jRoutePoint)
			throws JSONException
	{
		double x = jRoutePoint.getDouble("x");
		double y = jRoutePoint.getDouble("y");

		return new RoutePoint(x, y);
	}

	public static JSONObject routePointToJSON(RoutePoint routePoint)
			throws JSONException
	{
		JSONObject jRoute = new JSONObject();

		jRoute.put("x", routePoint.getX());
		jRoute.put("y", routePoint.getY());

		return jRoute;
	}

	public static JSONObject routeToJSON(Route route)
			throws JSONException
	{
		JSONObject jRoute = new JSONObject();

		JSONArray jPoints = new JSONArray();

		for (RoutePoint rp : route.getPoints())
			jPoints.put(routePointToJSON(rp));

		jRoute.put("points", jPoints);

		return jRoute;
	}

	public static Trip tripFromJSON(JSONObject jTrip)
			throws JSONException
	{
		Trip trip = new Trip();

		// Partial trips are added in array order; a missing partialTrips key throws.
		JSONArray jParTrips = jTrip.getJSONArray("partialTrips");
		for (int i = 0; i < jParTrips.length(); i++)
		{
			JSONObject jParTrip = jParTrips.getJSONObject(i);
			trip.addPartialTrip(partialTripFromJSON(jParTrip));
		}

		return trip;
	}

	public static JSONObject tripToJSON(Trip trip)
			throws JSONException
	{
		JSONObject outer = new JSONObject();

		JSONArray jPartTrips = new JSONArray();
		for (PartialTrip parTrip : trip.getPartialTrips())
		{
			JSONObject jParTrip = partialTripToJSON(parTrip);
			jPartTrips.put(jParTrip);
		}
		outer.put("partialTrips", jPartTrips);

		return outer;
	}

	/**
	 * Reached only through partialTripFromJSON; action and locationName are optional, while
	 * distance, x and y are required.
	 */
	private static TurnInstruction
			turnInstructionFromJSON(JSONObject jTurnInstruction)
					throws JSONException
	{
		TurnInstruction ti = new TurnInstruction();

		ti.setAction(jTurnInstruction.optString("action"));
		// distance, x and y are narrowed to float, so a value such as 0.1234567891 comes back as
		// about 0.12345679.
		ti.setDistance((float) jTurnInstruction.getDouble("distance"));
		ti.setLocationName(jTurnInstruction.optString("locationName"));
		ti.setX((float) jTurnInstruction.getDouble("x"));
		ti.setY((float) jTurnInstruction.getDouble("y"));

		return ti;
	}

	public static JSONObject
			turnInstructionToJSON(TurnInstruction ti)
					throws JSONException
	{
		JSONObject jTI = new JSONObject();

		jTI.put("action", ti.getAction());
		jTI.put("distance", ti.getDistance());
		jTI.put("locationName", ti.getLocationName());
		jTI.put("x", ti.getX());
		jTI.put("y", ti.getY());

		return jTI;
	}
}

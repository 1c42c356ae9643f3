/*
 * Sends a journey-matching query as a JSON POST and turns the reply into a map of VehicleInfo
 * keyed by journey identifier. request(List) builds the body from a list of Odv points, and
 * request(String) posts it with this object as its own HTTP listener. The HTTP layer then calls
 * onResponseReceived or onAborted. These refill the shared lines map and pass this object on to
 * the listener given at construction, whose callbacks can read the result through getLines.
 */
package com.ixvatro.efa.json;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.AppConfig.EfaConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.VehicleInfo;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindJourneysRequestJSON extends HttpPostRequest implements IHttpListener
{
	// ------------------Constants / Fields

	private static final String LOG_TAG = "FindJourneyRequestJSON";

	private static final long DISCARD_TIME = 240000;

	/**
	 * Shared between the response callback, which clears and refills it, and getLines; both lock
	 * on this map object. Keys are journey identifiers, so a duplicate identifier in one reply
	 * keeps only its last entry.
	 */
	volatile Map<String, VehicleInfo> lines = new HashMap<String, VehicleInfo>();
	/**
	 * Random number from 0 to 99, used only to tag the log lines of one request and its response.
	 */
	private int requestID = 0;

	/**
	 * May be null; every notification checks for it first.
	 */
	private final IHttpListener listener;

	// ------------------Constructor

	public FindJourneysRequestJSON(IHttpListener listener)
	{
		this.listener = listener;
	}

	// ------------------Methods

	@Override
	public String
			generateUrl()
	{
		// The journey matcher runs beside the journey planner: its address comes from the active
		// EFA configuration.
		EfaConfig config = AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey());
		// A base such as base/efa gets a slash, giving base/efa/FIND_JOURNEYS; a base already
		// ending in a slash is used as is.
		String url = config.BaseUrl;
		if (!url.endsWith("/"))
			url += "/";
		return url + "FIND_JOURNEYS";
	}

	public Map<String, VehicleInfo>
			getLines()
	{
		synchronized (this.lines)
		{
			// The lock covers only reading the reference; the caller gets the same map that a
			// later response clears and refills under this lock.
			return this.lines;
		}
	}

	@Override
	public void onAborted(final HttpRequest request)
	{
		Log.w(FindJourneysRequestJSON.LOG_TAG, "onAborted: " + request.getReturnCode());
		// Copies the return code first so the listener, which receives this object rather than the
		// inner request, can read it.
		setReturnCode(request.getReturnCode());
		if (listener != null)
			listener.onAborted(this);
	}

	@Override
	public void onContentUpdate(final HttpRequest request)
	{
	}

	@Override
	public void onResponseReceived(final HttpRequest request)
	{
		String response = new String(HttpRequest.readStreamToArray(request.getInputStream()));
		Log.d(FindJourneysRequestJSON.LOG_TAG, "requestID " + this.requestID + " response length: " + response.length());

		// Short replies are logged in full, longer ones only by length.
		if (response.length() < 1000)
			Log.d(FindJourneysRequestJSON.LOG_TAG, "server's response: " + response);

		try
		{
			synchronized (lines)
			{
				// The map is emptied before parsing, so if a JSONException occurs midway it holds
				// only the entries read up to that point when the listener gets onAborted.
				lines.clear();

				JSONArray outer = new JSONArray(response);

				for (int i = 0; i < outer.length(); i++)
				{
					// Every element must carry JourneyIdentifier, LineDirection, LineText and an
					// integer MatchQuality; a missing key raises JSONException and aborts the
					// whole reply.
					JSONObject dataHolder = outer.getJSONObject(i);

					String journeyIdentifier = dataHolder.getString("JourneyIdentifier");

					String lineDirection = dataHolder.getString("LineDirection");
					String lineText = dataHolder.getString("LineText");
					int quality = dataHolder.getInt("MatchQuality");

					VehicleInfo vehicleInfo = new VehicleInfo(journeyIdentifier, lineDirection, lineText, quality);

					lines.put(journeyIdentifier, vehicleInfo);
				}

				Log.d(FindJourneysRequestJSON.LOG_TAG, "Number of lines: " + lines.size());

				// The listener runs while the lock is held, so a response arriving on another
				// thread cannot refill the map during the callback.
				if (this.listener != null)
					listener.onResponseReceived(this);
			}
		}
		catch (JSONException e)
		{
			Log.e(FindJourneysRequestJSON.LOG_TAG, e.getLocalizedMessage());
			e.printStackTrace();
			if (this.listener != null)
				listener.onAborted(this);
		}
	}

	public void
			request(final List<Odv> currentOdvs)
	{
		JSONObject outer;
		try
		{
			outer = new JSONObject();

			// An empty list still sends a request, with both arrays empty.
			JSONArray coordinates = new JSONArray();
			// The empty arrays are attached first and filled below; org.json keeps the same array
			// instances, so the later puts appear in the body.
			outer.put("Coordinates", coordinates);

			// add DataTimestamps
			JSONArray dataTimestamps = new JSONArray();
			outer.put("DataTimestamps", dataTimestamps);

			outer.put("MapName", "MVTT");

			outer.put("RequestTimestamp", DateTimeHelper.jsonDate(System.currentTimeMillis(), false));

			// odvs are added in reverse order, the current time stands in for a missing real time
			for (int i = currentOdvs.size() - 1; i >= 0; i--)
			{
				// Example: points A, B, C give Coordinates [[Cx,Cy],[Bx,By],[Ax,Ay]] and
				// DataTimestamps in the same order, so index k of both arrays describes one point.
				Odv odv = currentOdvs.get(i);

				JSONArray odvCoord = new JSONArray();
				odvCoord.put(odv.getCoordX());
				odvCoord.put(odv.getCoordY());
				coordinates.put(odvCoord);

				if (odv.getRealTime() == -1)
					dataTimestamps.put(DateTimeHelper.jsonDate(System.currentTimeMillis(), false));
				else
					dataTimestamps.put(DateTimeHelper.jsonDate(odv.getRealTime(), false));
			}

			String requestString = outer.toString();
			Log.d(FindJourneysRequestJSON.LOG_TAG, "payload: " + requestString);

			this.request(outer.toString());
		}
		catch (JSONException e)
		{
			// A JSONException ends the method before the POST, so nothing is sent and the listener
			// is not told.
			Log.e(FindJourneysRequestJSON.LOG_TAG, e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	public void
			request(final String jsonData)
	{
		synchronized (FindJourneysRequestJSON.class)
		{
			// A fresh Random per call; the id is not unique, and two requests may share one.
			this.requestID = new Random().nextInt(100);
		}

		Log.d(FindJourneysRequestJSON.LOG_TAG, "requesting data... requestID: " + this.requestID);

		// Passes this object as the HTTP listener, so replies reach onResponseReceived or
		// onAborted here before the outer listener hears of them.
		HttpPostRequest.request(generateUrl(), jsonData.getBytes(), null, this);
	}
}

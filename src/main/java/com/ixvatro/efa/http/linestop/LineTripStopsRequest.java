/*
 * Loads the stop times of one trip and then adds stop details taken from that trip's line. start
 * sends the trip stop-times request; its reply fills stopSequence and then starts a one-direction
 * LineStopsRequest for the same line, with this object as its listener. That second reply comes
 * back into onResponseReceived, which tells the two apart by type, copies MOTs, serving lines and
 * tariff zones onto the matching trip stops by stop ID, and only then notifies the listener.
 * Aborts from either stage arrive in onAborted.
 */
package com.ixvatro.efa.http.linestop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

public class LineTripStopsRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener{
	private final IHttpListener listener;
	
	private int retries=0;
	/**
	 * Provides the departure time, line and trip code used in the URL and the line used by the
	 * follow-up request.
	 */
	private PartialTrip partialTrip = null;
	private Odv stop = null;
	
	/**
	 * Cleared and refilled by each trip stop-times response, then added to in place by the line
	 * stops response.
	 */
	private final ArrayList<Odv> stopSequence=new ArrayList<Odv>();
	
	public LineTripStopsRequest(PartialTrip pt, Odv firstStop, IHttpListener listener)
	{
		super(null);
		
		this.partialTrip = pt;
		this.stop = firstStop;
		this.listener=listener;
	}
	
	@Override
	public String generateUrl()
	{
		
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
	    String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).LineTripStopsRequest_BaseUrl;
	    if (baseUrl==null)
		    baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;

		String url = baseUrl;

		if(!url.endsWith("/"))
			url=url+"/";
		
		url=url+"XML_TRIPSTOPTIMES_REQUEST?";
		
		long date = partialTrip.getDepartureStamp();
		if (date>0)
		{
			url=url+"date="+DateTimeHelper.getDateAsInt(date);
			url=url+"&";
			url=url+"time="+DateTimeHelper.getTimeAsInt(date);
			url=url+"&";
		}

		Line line=partialTrip.getLine();
		if (line!=null) {
			String line_number = line.getEfaLineID().replace(" ", "%20");
			url=url+"line=";
			url=url+line_number;
			url=url+"&";
		}
		if ((stop!=null)&&(stop.getType().equals(Odv.TYPE_ODV_STOP)))
		{
			url=url+"stopID="+stop.getID();
			url=url+"&";
		}
		url=url+"tStOTType=all&";
		url=url+"useRealtime=1&";
		url=url+"tripCode="+partialTrip.getTripCode();
		url=url+"&";
		url=url+"coordListOutputFormat=STRING";
		url=url+"&";
		url=url+"outputFormat=JSON";
		url=url+"&";
		String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).LineTripStopsRequest_AdditionalParameters;
		if (permanentParameters!=null)
			url+=permanentParameters;
		
		return  url;
	}
	
	public ArrayList<Odv> getStopSequence()
	{
		return this.stopSequence;
	}
	
	private void notifyListener()
	{
		if(listener!=null)
			listener.onResponseReceived(this);
	}

	@Override
	public void onAborted(HttpRequest request) 
	{
		// Uses the same retry rule as LineStopsRequest: up to 3 re-sends while active, after which
		// the listener gets this object.
		if(isActive() && retries <3){
			retries++;
			String url=generateUrl();
			setActive(true);
			HttpRequest.request(url,this);
		}else{
			this.setReturnCode(request.getReturnCode());
			if(listener!=null)
				listener.onAborted(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) 
	{
		
	}

	@Override
	public void onContentUpdate(Object source,Object newContent)
	{
		if(listener!=null)
			listener.onContentUpdate(this);
	}

	@Override
	public void onResponseReceived(HttpRequest request)
	{
		if (request instanceof LineStopsRequest)
		{
			parseLineStopsResponse((LineStopsRequest) request);
			this.notifyListener();
		}
		else {
			parseTripStopsResponse(new String(HttpRequest.readStreamToArray(request.getInputStream())));

			LineStopsRequest lsr = new LineStopsRequest(partialTrip.getLine(),true,this);
			lsr.start();
		}
	}
	
	/**
	 * Uses the line at index 0 of the line stops request, which holds the sequence of the
	 * requested line. Each trip stop takes data from the first line stop with an equal ID; values
	 * are appended, so entries the trip stop already has may occur twice.
	 */
	private void parseLineStopsResponse(LineStopsRequest request) 
	{
		Line line = request.getLines().get(0);
		ArrayList<Odv> allLineStops = line.getLineStopSequence().getStops();
		for(Odv stop : this.stopSequence)
		{
			for(Odv s : allLineStops)
			{
				if(stop.getID().equals(s.getID()))
				{
					stop.getAvailableMots().addAll(s.getAvailableMots());
					stop.getServingLines().addAll(s.getServingLines());
					stop.getTariffZones().addAll(s.getTariffZones());
					break;
				}
			}
		}
	}
	
	/**
	 * The name, platform and planned time are taken only from the fields present. "nameWO"
	 * overrides "name", and the ref's "platform" overrides "platformName".
	 */
	private void parseTripStopsResponse(String response) 
	{
		stopSequence.clear();
		
		JsonElement jElement;
		JsonObject jObject;
		JsonObject stopObj;
		JsonArray stopSeq;
		JsonObject refObj;
		
		JsonParser parser=new JsonParser();
		jElement=parser.parse(response);
		jObject=jElement.getAsJsonObject();
		
		stopSeq = jObject.getAsJsonArray("stopSeq");	
		for (JsonElement stopElem : stopSeq)
		{
			stopObj = stopElem.getAsJsonObject();
			
			Odv stop = new Odv();
			if(stopObj.get("name") != null) stop.setName(stopObj.get("name").getAsString());
			if(stopObj.get("nameWO") != null) stop.setName(stopObj.get("nameWO").getAsString());
			if(stopObj.get("place") != null) stop.setPlaceName(stopObj.get("place").getAsString());
			if(stopObj.get("omc") != null) stop.setOmc(stopObj.get("omc").getAsInt());
			if(stopObj.get("placeID") != null) stop.setPlaceID(stopObj.get("placeID").getAsInt());
			if(stopObj.get("platformName") != null) stop.setPlatformString(stopObj.get("platformName").getAsString());
			if(stopObj.get("desc") != null) stop.setDescription(stopObj.get("desc").getAsString());
			
			JsonElement refElem = stopObj.get("ref");
			refObj = refElem.getAsJsonObject();
			if(refObj.get("id") != null) stop.setID(refObj.get("id").getAsString());
			if(refObj.get("platform") != null) stop.setPlatformString(refObj.get("platform").getAsString());
			if(refObj.get("coords") != null) 
			{
				String[] coords = refObj.get("coords").getAsString().split(",");
				// Coordinates are set only when the text splits into exactly two parts.
				if( coords.length == 2 )
					stop.setCoords(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
			}
			if (refObj.get("arrDateTime")!=null)
			{
				String s = refObj.get("arrDateTime").getAsString();
				long dt = DateTimeHelper.parseDate(s, "yyyyMMdd HH:mm");
				stop.setPlannedTime(dt);
			}
			
			int delay = 0;
			// arrDelay is read as whole minutes, and a non-numeric value throws
			// NumberFormatException. For example, a planned time of 10:00 with "3" gives a real
			// time of 10:03.
			if(refObj.get("arrDelay") != null) 
			{
				String s = refObj.get("arrDelay").getAsString();
				delay = Integer.parseInt(s);
			}			
			if(refObj.get("arrDelay") != null) 
			{
				String s = refObj.get("arrDelay").getAsString();
				// The real time is the planned time plus the delay in minutes (60000 ms each).
				if (s.length() > 0)
					stop.setRealTime(stop.getPlannedTime()+60000L*delay);
			}
			
			stopSequence.add(stop);
		}
	}

	@Override
	public void start() 
	{
		String url = generateUrl();
		HttpRequest.request(url, this);
	}
}

/*
 * Fetches live vehicle positions as a JSON array over HTTP GET and turns each entry into a Veloc.
 * generateUrl builds the query from the active profile's configuration. It asks either for one
 * line, when built from a Line or a PartialTrip, or filters by minimum delay, mode codes and a
 * bounding box; configured extra parameters are appended in both cases. start sends the request
 * with this object as its own listener. onResponseReceived parses the reply into vehicles and then
 * tells the caller's listener. onAborted sends the request again up to three times before it
 * passes the abort on.
 */
package com.ixvatro.efa.http.veloc;

import android.graphics.Point;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Veloc;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashSet;

public class VelocRequest extends HttpGetRequest implements IHttpListener,LiveUpdateListener{
// --------------------------------------------------------------------------------------------------
final private IHttpListener listener;
/**
 * Counts retries after an abort; nothing resets it, so the limit of three covers the whole life of
 * this object.
 */
private int retries=0;
private int delaySeconds=0;
private HashSet<Integer> filteringMotCodes;
private Point minPoint,maxPoint;
/**
 * When set, the line query replaces the delay, mode and box filters entirely.
 */
private Line line;
private PartialTrip pt;
/**
 * Filled by onResponseReceived and only ever added to, so a retried or restarted request adds to
 * the same list.
 */
private ArrayList<Veloc> vehicles = new ArrayList<>();

// --------------------------------------------------------------------------------------------------
public VelocRequest(final int delaySeconds, final HashSet<Integer> filteringMotCodes, final Point minPoint, final Point maxPoint, final IHttpListener listener) {
	super(null);
	this.delaySeconds=delaySeconds;
	this.filteringMotCodes=filteringMotCodes;
	this.listener=listener;
	this.minPoint=minPoint;
	this.maxPoint=maxPoint;
}

public VelocRequest(final int delaySeconds, final HashSet<Integer> filteringMotCodes, final IHttpListener listener) {
	super(null);
	this.delaySeconds=delaySeconds;
	this.filteringMotCodes=filteringMotCodes;
	this.listener=listener;
}

/**
 * Leaves delaySeconds at 0 and the filters null; with a line set, generateUrl ignores them anyway.
 */
public VelocRequest(final Line line,final IHttpListener listener){
	super(null);
	this.line=line;
	this.listener=listener;
}

public VelocRequest(final PartialTrip pt,final IHttpListener listener){
	super(null);
	this.pt=pt;
	// pt must not be null; if its line is null, generateUrl takes the filter branch with no
	// filters set.
	this.line=pt.getLine();
	this.listener=listener;
}

// --------------------------------------------------------------------------------------------------
@Override
public String generateUrl(){
	final String efaKey=ProfileManager.getInstance().getActiveEfaKey();
	// A line-specific base URL is used when configured; otherwise the general BaseUrl of the same
	// profile is used.
	String baseUrl=AppConfig.getInstance().EfaConfigs.get(efaKey).VelocRequest_BaseUrl;
	if (baseUrl==null)
		baseUrl=AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
	boolean addVeloc=true;
	String url=baseUrl;
	// A base ending in "?" is taken as already naming the endpoint; otherwise a slash is ensured
	// and "VELOC?" added, so ".../efa" becomes ".../efa/VELOC?".
	if (url.endsWith("?"))
			addVeloc=false;
	if (addVeloc){
		if (!url.endsWith("/"))
			url+="/";
		url+="VELOC?";
	}
	if (line !=null){
		final String network=line.getNet();
		final String id=line.getId();
		final String direction=line.getDirection();
		final String project=line.getProject();
		final String branch=line.getBranch();
		// For project P, net N, branch B, id 7 and direction H this gives "LineID=P-N-B7-H-". The
		// space replacement runs over the whole URL built so far, base included.
		url+="LineID="+project+"-"+network+"-"+branch+id+"-"+direction+"-";
		url=url.replace(" ", "%20");
		url+="&";
	}
	else{
		if (delaySeconds!=0){
			url+="MinDelaySeconds="+delaySeconds;
			url+="&";
		}
		if (filteringMotCodes!=null && filteringMotCodes.size()>0){
			String filteringCodes="";
			// Joins the codes with commas and drops the last one, so {1, 3} gives "1,3"; the order
			// follows the HashSet's iteration.
			for(final Integer i:filteringMotCodes){
				filteringCodes+=i;
				filteringCodes+=",";
			}
			filteringCodes=filteringCodes.substring(0, filteringCodes.length()-1);
			url+="ModCode="+filteringCodes;
			url+="&";
		}
		// Both corners are needed; with only one, no box is sent.
		if (minPoint!=null && maxPoint!=null){
			url+="MinX=" + minPoint.x;
			url+="&";
			url+="MinY=" + minPoint.y;
			url+="&";
			url+="MaxX=" + maxPoint.x;
			url+="&";
			url+="MaxY=" + maxPoint.y;
			url+="&";
		}
	}
	final String permanentParameters=AppConfig.getInstance().EfaConfigs.get(efaKey).VelocRequest_AdditionalParameters;
	if (permanentParameters!=null){
		// Appended as given after the trailing "&"; without it the URL ends in "&" or "?".
		url+=permanentParameters;
	}

	return(url);
}
public Line getLine(){
	return this.line;
}
public PartialTrip getPartialTrip(){
	return this.pt;
}

public ArrayList<Veloc> getVehicles(){
	synchronized (vehicles){
		// Returns the internal list itself, not a copy.
		return(vehicles);
	}	
}

public ArrayList<Veloc> getVehiclesWithRealtime(){
	synchronized (vehicles){
		// Builds a new list of only the vehicles flagged as realtime-capable, taken while holding
		// the list's lock.
		final ArrayList<Veloc> vehiclesWithRealtime = new ArrayList<>();
		for (final Veloc vel:vehicles)
			if (vel.isRealtimeAvailable())
				vehiclesWithRealtime.add(vel);
		return(vehiclesWithRealtime);
	}	
}
// --------------------------------------------------------------------------------------------------
@Override
public void onAborted(final HttpRequest request){
	// retry up to three times before reporting the abort
	if (isActive() && retries<3){
		// Each retry rebuilds the URL from the current fields and registers this object again, so
		// a later success still arrives through onResponseReceived.
		retries++;
		final String url=generateUrl();
		setActive(true);
		HttpRequest.request(url,this);
	}
	else{
		// Takes the return code from the failed request and forwards the abort with this object as
		// its source.
		setReturnCode(request.getReturnCode());
		if (listener!=null) listener.onAborted(this);
	}
}

@Override
public void onContentUpdate(final HttpRequest request){
}
@Override
public void onContentUpdate(final Object source, final Object newContent){
	// inform our own listener
	if (listener!=null) listener.onContentUpdate(this);
}

@Override
public void onResponseReceived(final HttpRequest request){
	final String response=new String(HttpRequest.readStreamToArray(request.getInputStream()));
	final JsonElement jElement = new JsonParser().parse(response);
	// The top-level value must be a JSON array; Gson throws on any other shape.
	final JsonArray jArray = jElement.getAsJsonArray();
	for (final JsonElement element : jArray){
		final Veloc veloc=new Veloc();
		final JsonObject jVehicle = element.getAsJsonObject();

		if (jVehicle.has("CurrentStop")){
			// Only the part before the first "#" is used as the stop ID, so "A#B" yields "A".
			final String[] currentStopInfo=jVehicle.get("CurrentStop").getAsString().split("#");
			final Odv currentStopOdv = new Odv();
			currentStopOdv.setID(currentStopInfo[0]);
			veloc.setCurrentStop(currentStopOdv);
		}
		if (jVehicle.has("NextStop")){
			final String[] nextStopInfo=jVehicle.get("NextStop").getAsString().split("#");
			final Odv nextStopOdv = new Odv();
			nextStopOdv.setID(nextStopInfo[0]);
			veloc.setNextStop(nextStopOdv);
		}

		final Odv currentLocation = new Odv();
		// Commas become decimal points, so "8,4" is read as 8.4; latitude is stored as Y and
		// longitude as X. Both keys are required.
		currentLocation.setCoordY(Double.parseDouble(jVehicle.get("Latitude").getAsString().replace(",", ".")));
		currentLocation.setCoordX(Double.parseDouble(jVehicle.get("Longitude").getAsString().replace(",", ".")));
		veloc.setCurrentLocation(currentLocation);

		// Both keys must be present; an explicit JSON null in either skips the previous location.
		if (!jVehicle.get("LatitudeBefore").isJsonNull() && !jVehicle.get("LongitudeBefore").isJsonNull()){
			final Odv previousLocation = new Odv();
			previousLocation.setCoordY(Double.parseDouble(jVehicle.get("LatitudeBefore").getAsString().replace(",", ".")));
			previousLocation.setCoordX(Double.parseDouble(jVehicle.get("LongitudeBefore").getAsString().replace(",", ".")));
			veloc.setPreviousLocation(previousLocation);
		}
		if (jVehicle.get("IsAtStop")!=null)
			veloc.setAtStop(jVehicle.get("IsAtStop").getAsBoolean());
		if (jVehicle.get("RealtimeAvailable")!=null)
			veloc.setRealtimeAvailable(jVehicle.get("RealtimeAvailable").getAsInt()==1);
		if (jVehicle.has("ProductIdentifier"))
			veloc.setProductIdentifier(jVehicle.get("ProductIdentifier").getAsString());
		// ID, JourneyIdentifier and ModCode are read without a presence check.
		veloc.setId(jVehicle.get("ID").getAsString());
		veloc.setTripCode(jVehicle.get("JourneyIdentifier").getAsString());
		if (jVehicle.get("DirectionText") !=null)
			veloc.setDirectionText(jVehicle.get("DirectionText").getAsString());
		if (!jVehicle.get("LineText").isJsonNull())
			veloc.setLineText(jVehicle.get("LineText").getAsString());
		veloc.setMot(jVehicle.get("ModCode").getAsInt());
		if (jVehicle.has("Delay"))
			veloc.setDelay(jVehicle.get("Delay").getAsInt());
		vehicles.add(veloc);
	}

	// Runs only after the whole array is parsed; an exception midway leaves the earlier entries in
	// vehicles and skips this call.
	if (listener!=null) listener.onResponseReceived(this);
}

// --------------------------------------------------------------------------------------------------
@Override
public void start(){
	// Does not reset retries or clear vehicles from any earlier run.
	final String url=generateUrl();
	setActive(true);
	HttpRequest.request(url,this);	
}
}

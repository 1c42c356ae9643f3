/*
 * Builds trip requests for a server described by an EfaConfig, collects the trips streamed back
 * into one shared list and passes each trip and each outcome to a TripListenerListener. A base
 * call through one of the requestTrips overloads records origin, destination, vias, time and
 * direction in the last* fields. The earlier, later, first-of-day, last-of-day, line-exclusion and
 * relaxed-settings requests reuse those fields and throw IllegalStateException when no base
 * request exists. When a response arrives, the trips are sorted, or, while the alternatives chain
 * is active and nothing came back, the next relaxed request is started instead. Raw responses are
 * cached in SharedPreferences under origin/destination parameter keys and pruned against recent
 * and favourite connections.
 */
package com.ixvatro.efa.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.AppConfig.EfaConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.http.trip.TripResponseHandler;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class implements the logic to fire various kind of trip requests.
 */
public class TripHelper implements IHttpListener, LiveUpdateListener {

    /**
     * Origin of the last base request. Every follow-up request checks it and rebuilds its
     * TripRequest from it together with lastDestination.
     */
    private Odv lastOrigin;
    private Odv lastDestination;
	/**
	 * Vias of the last base request; may be null. requestTripsWalkOnly sets it to null.
	 */
	private List<ViaPoint> lastVias;
    /**
     * Requested time in milliseconds. -1 is replaced by the current time here, and this value is
     * written as the prefix of each cached result.
     */
    private long lastTimestamp;
    private boolean lastIsArrival;
    /**
     * Written from the caller's thread and from threads that parse responses, so it is only read
     * and written through the synchronized accessors.
     */
    private long lastServerContact;
    private TripListenerListener listener;
    /**
     * The one request the helper treats as current. Each request method replaces it, and every
     * callback compares its source to it by identity so that results of replaced requests are
     * dropped.
     */
    private TripRequest tripRequest;
    /**
     * Cleared by the base and relaxed requests, appended to as trips arrive, and sorted when the
     * response completes. getTrips hands out this same list.
     */
    private final ArrayList<Trip> trips;
    /**
     * Holds only the newest timeout timer. Callbacks cancel it once the server has answered.
     */
    private Timer timeoutTimer;
    /**
     * Set true only by the methods that also start the timeout timer. It is cleared in onAborted
     * and onResponseReceived, and only when the request matches and a listener is set.
     */
    private boolean isRequestRunning;
    /**
     * Time from beginRequest, which startTimeoutTimer sets, to the abort or response callback.
     */
    private long lastRequestDuration;
    private long beginRequest;
    /**
     * State of the fallback chain: null when off, then "WalkDuration", "MOTs" or
     * "MobilityRestrictions". onResponseReceived advances it when a request returns no trips.
     */
    private String settingsAlternativesMode;
    /**
     * When non-null, several overloads and getCurrentBaseUrl use this config instead of the one
     * looked up from the active profile key.
     */
    private EfaConfig efaConfig;
    /**
     * When true, the parameters that ProfileManager.addTripParameter would add from the profile
     * are left out of new requests.
     */
    private boolean ignorePersistentParameters;
    private boolean doNotShowTripsBeforeCalcTime;
    /**
     * Defaults to true, so every request that checks it asks for the companion via calculation
     * parameters.
     */
    private boolean useCompanionViaCalculationParameters;
    /**
     * When true, trips from first-of-day and last-of-day requests go to the listener but not into
     * trips, and those requests keep the existing list and fallback state.
     */
    private boolean isFirstLastTreatedDifferently;

    /**
     * Name of the private SharedPreferences file that holds cached responses.
     */
    private static final String LAST_TRIP_RESULTS_PREF_NAME = "TripRequest.LastResults";

    /**
     * Entries use the key "originParams;destinationParams" and the value
     * "timestamp####responseXml". getLastTripResultStamp and loadLastTripResults split the value
     * on "####" again.
     */
    private final SharedPreferences lastTripResults;

    /**
     * Sets the defaults, then stores a fixed config that overrides the active profile config for
     * base URL lookup and for the overloads that check it. lastServerContact starts at
     * construction time.
     */
    public TripHelper(Context context, EfaConfig efaConfig, TripListenerListener listener) {
        this.efaConfig = null;
        ignorePersistentParameters = false;
        isRequestRunning = false;
        lastIsArrival = false;
        lastServerContact = System.currentTimeMillis();
        this.listener = null;
        settingsAlternativesMode = null;
        tripRequest = null;
        trips = new ArrayList<Trip>();
        doNotShowTripsBeforeCalcTime = false;
        useCompanionViaCalculationParameters = true;
        isFirstLastTreatedDifferently = true;
        this.efaConfig = efaConfig;
        this.listener = listener;
        lastTripResults = context.getSharedPreferences(LAST_TRIP_RESULTS_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Leaves efaConfig null, so every request resolves its config from the profile's active EFA
     * key at call time.
     */
    public TripHelper(Context context, TripListenerListener listener) {
        this.efaConfig = null;
        ignorePersistentParameters = false;
        isRequestRunning = false;
        lastIsArrival = false;
        lastServerContact = System.currentTimeMillis();
        this.listener = null;
        settingsAlternativesMode = null;
        tripRequest = null;
        trips = new ArrayList<Trip>();
        doNotShowTripsBeforeCalcTime = false;
        useCompanionViaCalculationParameters = true;
        isFirstLastTreatedDifferently = true;
        this.listener = listener;
        lastTripResults = context.getSharedPreferences(LAST_TRIP_RESULTS_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Aborts only a request that reports itself active. The timer and isRequestRunning are left
     * alone here; onAborted resets them when it is called for this request.
     */
    public void abort()
    {
        if(tripRequest != null && tripRequest.isActive())
            tripRequest.abort();
    }

    /**
     * Scans the current request's additional parameters for the four accessibility keys and
     * returns true as soon as one of them has exactly the value "true". For example,
     * {"wheelchair":"false","noElevators":"true"} gives true. Requires a current tripRequest.
     */
    public boolean areMobilityOptionsEnabled()
    {
        HashMap<String, String> params = tripRequest.getAdditionalParameters();
        for(Iterator<String> keys = params.keySet().iterator(); keys.hasNext();)
        {
            String key = keys.next();
            String value = params.get(key);
            if(key.equals("noSolidStairs") || key.equals("noEscalators") || key.equals("noElevators") || key.equals("wheelchair"))
            {
                if(value.equals("true"))
                    return true;
                continue;
            }
        }

        return false;
    }

    /**
     * Returns true as soon as any parameter key begins with "exclMOT_", whatever its value, so
     * {"exclMOT_3":"0"} still counts. Requires a current tripRequest.
     */
    public boolean areMOTsExcluded()
    {
        HashMap<String, String> params = tripRequest.getAdditionalParameters();
        for(Iterator<String> keys = params.keySet().iterator(); keys.hasNext();)
        {
            String key = keys.next();
            if(key.startsWith("exclMOT_"))
                return true;
        }

        return false;
    }

    // fake a trip response from an XML string
    public void fakeTripRequest(String tripResponse)
    {
        // The handler receives the current tripRequest and this helper as live listener.
        // onContentUpdate keeps only trips whose source is that current tripRequest, and they are
        // added to trips there rather than to the throwaway list passed in.
        TripResponseHandler trh = new TripResponseHandler(new ArrayList<Trip>(), tripRequest);
        trh.setLiveListener(this);
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        // The encoding comes from the active profile config, not from the efaConfig field.
        String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
        byte[] b = null;
        try
        {
            b = tripResponse.getBytes(encoding);
        }
        catch(Exception ex)
        {
            // If the configured encoding name is unknown or missing, the string is encoded with
            // the platform default charset instead.
            b = tripResponse.getBytes();
        }
        HttpRequest.parseXmlResponse(b, trh);
        // Reports code 0 right after parsing. The trips are not sorted or cached here, and the
        // timer and isRequestRunning are left untouched.
        if(listener != null)
            listener.onTripRequestFinished(0);
    }

    /**
     * A fixed efaConfig wins over the active profile config. Within the chosen config, a null
     * TripRequest_BaseUrl falls back to the general BaseUrl.
     */
    protected String getCurrentBaseUrl()
    {
        EfaConfig efaConfig = this.efaConfig;
        if(efaConfig == null)
        {
            String efaKey = ProfileManager.getInstance().getActiveEfaKey();
            efaConfig = AppConfig.getInstance().EfaConfigs.get(efaKey);
        }
        String baseUrl = efaConfig.TripRequest_BaseUrl;
        if(baseUrl == null)
            baseUrl = efaConfig.BaseUrl;
        return baseUrl;
    }

    public EfaConfig getEfaConfig()
    {
        return efaConfig;
    }

    public long getLastRequestDuration()
    {
        return lastRequestDuration;
    }

    /**
     * Synchronized together with setLastServerContact, because trip callbacks and the cache loader
     * may update the value from other threads.
     */
    public synchronized long getLastServerContact()
    {
        return lastServerContact;
    }

    public String getLastServerID()
    {
        // Returns "unknown" before any request has been built.
        return tripRequest == null ? "unknown" : tripRequest.getLastServerID();
    }

    public String getLastTripParameters()
    {
        // Returns the query part of the current request's URL, including the leading "?", so a URL
        // ending in "?a=1&b=2" gives "?a=1&b=2". With no current request it returns an empty
        // string.
        String s = "";
        if(tripRequest != null)
        {
            String url = tripRequest.generateUrl();
            s = url.substring(url.indexOf("?"));
        }
        return s;
    }

    public long getLastTripResultStamp(Odv origin, Odv destination)
    {
        // Stays -1 when no entry exists, because an empty string splits into one column. It also
        // stays -1 when the stored value splits into more than two columns, or when the prefix
        // fails to parse and the exception is caught.
        long stamp = -1;
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
        try
        {
            // Builds the same key that updateLastTripResults writes, using the active profile's
            // URL encoding, so a lookup only matches entries stored under that encoding.
            String key = origin.getParameterString("origin", encoding) + ";" +
                    destination.getParameterString("destination", encoding);
            String cols[] = lastTripResults.getString(key, "").split("####");
            if(cols.length == 2)
            {
                stamp = Long.parseLong(cols[0]);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return stamp;
    }

    public TripListenerListener getListener()
    {
        return listener;
    }

    public Map<String, String> getParametersFromURLString(String requestURL)
    {
        // Takes the text after the first "?" and splits it on "&" and "=". For example,
        // "x?a=1&b=2" gives {a=1, b=2}. Every parameter must contain "=", and values are kept as
        // written, without URL decoding. A later duplicate key overwrites an earlier one.
        String url[] = requestURL.split("\\?");
        String splittedParams[] = url[1].split("\\&");

        Map<String, String> parameters = new HashMap<String, String>();

        for(String s : splittedParams)
        {
            String[] keyValuePair = s.split("=");
            parameters.put(keyValuePair[0], keyValuePair[1]);
        }

        return parameters;
    }

    public String getSettingsAlternativesMode()
    {
        return settingsAlternativesMode;
    }

    /**
     * Returns the live list, not a copy. Later requests clear, append to and sort this same list.
     */
    public ArrayList<Trip> getTrips()
    {
        return trips;
    }

    public boolean isDoNotShowTripsBeforeCalcTime()
    {
        return doNotShowTripsBeforeCalcTime;
    }

    public boolean isFirstLastTreatedDifferently()
    {
        return isFirstLastTreatedDifferently;
    }

    public boolean isLastResultStored(Odv origin, Odv destination)
    {
        // Returns false when either end is null; otherwise it checks the same origin/destination
        // key that updateLastTripResults uses.
        boolean b = false;
        if(origin != null && destination != null)
        {
            String efaKey = ProfileManager.getInstance().getActiveEfaKey();
            String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
            String key = origin.getParameterString("origin", encoding) + ";" +
                    destination.getParameterString("destination", encoding);
            b = lastTripResults.contains(key);
        }
        return b;
    }

    public boolean isRequestRunning()
    {
        return isRequestRunning;
    }

    public boolean isShortWalkDurationSet()
    {
        // Read outside the try, so this still needs a current tripRequest. Inside the try, a
        // missing or non-numeric value makes parseInt throw, and the swallowed exception gives
        // false. For example, "45" gives true, while "60" or an absent key gives false.
        HashMap<String, String> additionalParameters = tripRequest.getAdditionalParameters();
        try
        {
            String duration = additionalParameters.get("trITMOTvalue100");
            if(Integer.parseInt(duration) < 60)
                return true;
        }
        catch(Exception ex) { }
        return false;
    }

    // display a trip from a memory cache
    public void loadLastTripResults(ArrayList<Trip> trips)
    {
        // Each cached trip goes through onContentUpdate with the current tripRequest as source, so
        // it passes the source check and is re-added and announced through the normal path,
        // including the first/last filtering. onTripRequestFinished is not called here.
        this.trips.clear();
        for(Trip trip : trips)
            onContentUpdate(tripRequest, trip);
    }

    // load and display the last trip from preferences
    public void loadLastTripResults(final Odv origin, final Odv destination)
    {
        // The preference read and the XML parse run on a new thread, so the listener's callbacks
        // arrive on that thread rather than on the caller's.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String efaKey = ProfileManager.getInstance().getActiveEfaKey();
                String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
                try
                {
                    String key = origin.getParameterString("origin", encoding) + ";" +
                            destination.getParameterString("destination", encoding);
                    // With no entry, cols is a single empty string and parseLong throws. The outer
                    // catch then reports -4.
                    String[] cols = lastTripResults.getString(key, "").split("####");
                    // Restores the base-request state, so earlier and later follow-ups work on
                    // cached results. lastVias keeps whatever value it already had.
                    lastOrigin = origin;
                    lastDestination = destination;
                    lastTimestamp = Long.parseLong(cols[0]);
                    lastIsArrival = false;
                    // The fresh TripRequest is not started here. It serves as the source identity
                    // that onContentUpdate checks and as the state that follow-up requests
                    // require.
                    tripRequest = new TripRequest(origin, destination, TripHelper.this);
                    TripResponseHandler trh = new TripResponseHandler(new ArrayList<Trip>(), tripRequest);
                    trh.setLiveListener(TripHelper.this);
                    String xmlEncoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
                    byte[] b = null;
                    try
                    {
                        // cols[1] holds the response text. If the XML encoding name fails, the
                        // platform default charset is used.
                        b = cols[1].getBytes(xmlEncoding);
                    }
                    catch(Exception ex)
                    {
                        b = cols[1].getBytes();
                    }
                    HttpRequest.parseXmlResponse(b, trh);
                    // Finishes with code 0 without sorting or re-caching, and without touching
                    // isRequestRunning or the timer.
                    if(listener != null)
                        listener.onTripRequestFinished(0);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    // -4 reports any failure while loading or parsing the cached result.
                    if (listener != null)
                        listener.onTripError(-4);
                }
            }});
        t.start();
    }

    @Override
    public void onAborted(HttpRequest request)
    {
        // Callbacks from replaced requests are ignored. With no listener set, the flags and the
        // timer are not reset either.
        if(request == tripRequest && listener != null)
        {
            setLastServerContact(System.currentTimeMillis());
            lastRequestDuration = System.currentTimeMillis() - beginRequest;
            isRequestRunning = false;
            if(timeoutTimer != null)
                timeoutTimer.cancel();
            // Passes on the request's own return code, unlike the fixed -3 sent by the timeout and
            // the -4 sent by the cache loader.
            listener.onTripError(request.getReturnCode());
        }
    }

    /**
     * Left empty because trips arrive through the two-argument overload below.
     */
    @Override
    public void onContentUpdate(HttpRequest request)
    {
    }

    @Override
    public void onContentUpdate(Object source, Object newContent)
    {
        // The source is compared by identity, so trips from an aborted or replaced request are
        // discarded.
        if((newContent instanceof Trip) && source == tripRequest)
        {
        	setLastServerContact(System.currentTimeMillis());
            // if a trip has arrived, the server is there for sure!
        	if(timeoutTimer != null)
                timeoutTimer.cancel();

        	//this is the configuration option to show first and last trip results
        	if(listener != null && AppConfig.getInstance().TripRequest_StoreLastAndFirstTrips)
            {
                // With the app-wide flag set, every trip is kept, whatever tag the request
                // carries.
                Trip trip = (Trip)newContent;
                trips.add(trip);
                listener.onNewTrip(trip);
            }
            else if(listener != null)
            {
                // The tag is only set by requestFirstTrip and requestLastTrip. For other requests
                // it is null, and both equalsIgnoreCase checks are false.
                String tripRequestType = (String)((TripRequest)source).getTag();
                Trip trip = (Trip)newContent;
                
                //first and last trip results are not added into `trips` when they are treated differently
                if((!isFirstLastTreatedDifferently) || !(("LastTripRequest".equalsIgnoreCase(tripRequestType)) || ("FirstTripRequest".equalsIgnoreCase(tripRequestType))))
                {
                    // For example, a trip from a request tagged "LastTripRequest" is skipped here
                    // when isFirstLastTreatedDifferently is true, and added when it is false.
                    // Either way the listener receives it below.
                    trips.add(trip);
                }
                listener.onNewTrip(trip);
            }
        }
    }

    @Override
    public void onResponseReceived(HttpRequest request)
    {
    	// Only the current request counts, and only when a listener is set; otherwise nothing here
    	// runs.
    	if (request == tripRequest && listener != null) {
    		setLastServerContact(System.currentTimeMillis());
        	lastRequestDuration = System.currentTimeMillis() - beginRequest;
        	isRequestRunning = false;
    		if(timeoutTimer != null)
				timeoutTimer.cancel();

    		// The fallback chain continues only while a mode is set and no trip arrived.
    		// WalkDuration moves to MOTs when exclMOT_ keys exist, and otherwise to
    		// MobilityRestrictions when accessibility options are on. MOTs moves to
    		// MobilityRestrictions. Each retry copies the parameters of the request that just
    		// finished, so earlier relaxations carry over.
    		if (settingsAlternativesMode != null && trips.size() == 0) {
    			if (settingsAlternativesMode.equals("WalkDuration"))
    				if (areMOTsExcluded()) {
    					settingsAlternativesMode = "MOTs";
						// requestTripWithAllMOTs needs a non-null list, so an empty one replaces
						// null vias. The return skips onTripRequestFinished, which leaves one
						// finish call for the whole chain.
						requestTripWithAllMOTs(lastVias != null ? lastVias : new ArrayList<ViaPoint>());
						return;
    				} else if (areMobilityOptionsEnabled()) {
						settingsAlternativesMode = "MobilityRestrictions";
						requestTripWithoutMobilityOptions();
						return;
					}

				if (settingsAlternativesMode.equals("MOTs"))
					if (areMobilityOptionsEnabled()) {
						settingsAlternativesMode = "MobilityRestrictions";
						requestTripWithoutMobilityOptions();
						return;
					}
    		}
    		
        	// Orders trips by realtime departure and, on a tie, by realtime arrival, using the
        	// sign of the millisecond difference cast to int. For example, departures at 08:00 and
        	// 08:05 put the 08:00 trip first.
        	Comparator<Trip> comparator = new Comparator<Trip>() {

                @Override
                public int compare(Trip t1, Trip t2) {
                	if (t1.getRealtimeDepartureStamp() - t2.getRealtimeDepartureStamp() != 0)
                		return (int) (t1.getRealtimeDepartureStamp() - t2.getRealtimeDepartureStamp());
                	else
                		return (int) (t1.getRealtimeArrivalStamp() - t2.getRealtimeArrivalStamp());
                }
            };
            Collections.sort(trips, comparator);
            // Code 0 is reported after sorting, so the listener sees the ordered list.
            listener.onTripRequestFinished(0);
            // finally store the last query and its results
            if(trips != null && trips.size() > 0)
                updateLastTripResults(lastOrigin, lastDestination, request);
        }
    }

    // delete unused last trip results
    protected void removeUnusedLastTripResults()
    {
        // The keys are copied to an array first, so entries can be removed while looping.
        Object[] keys = lastTripResults.getAll().keySet().toArray();

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;

        for(int i = 0; i < keys.length; i++)
        {
            String key = (String)keys[i];
            // The two halves of the stored key are compared with parameter strings rebuilt from
            // each connection, using the active profile's URL encoding.
            String cols[] = key.split(";");
            String originParams = cols[0];
            String destParams = cols[1];

            // check if the last trip result is referenced in the last connections
            boolean isStillUsed = false;
            // A key is kept if any recent connection has the same origin and destination strings.
            ArrayList<Connection> conns = ProfileManager.getInstance().getLastTrips();
            for(Connection con : conns)
            {
                String o = con.getOrigin().getParameterString("origin", encoding);
                String d = con.getDestination().getParameterString("destination", encoding);
                if(o.equals(originParams) && d.equals(destParams))
                {
                    isStillUsed = true;
                    break;
                }
            }
            if(!isStillUsed)
            {
                // check if it is referenced in the favorite connections
                ArrayList<FavoriteConnection> favCons = ProfileManager.getInstance().getFavoriteTrips();
                for(FavoriteConnection fcon : favCons)
                {
                    String o = fcon.getOrigin().getParameterString("origin", encoding);
                    String d = fcon.getDestination().getParameterString("destination", encoding);
                    if(o.equals(originParams) && d.equals(destParams))
                    {
                        isStillUsed = true;
                        break;
                    }
                }
            }
            if(!isStillUsed)
                lastTripResults.edit().remove(key).commit();
        }
    }

    // request some trips calculated earlier in respect to earlier requestTrip call
    public void requestEarlierTrips(int count)
    {
        // Requires a prior base request; otherwise it throws.
        if(tripRequest == null || lastOrigin == null||lastDestination == null)
        {
            throw new IllegalStateException("No normal trip request was calculated previously!");
        }

        // With no trips, the method returns without doing anything.
        if(trips.size() != 0)
        {
            // there must exist a public transport trip
            setLastServerContact(System.currentTimeMillis());
            String efaKey = ProfileManager.getInstance().getActiveEfaKey();
            EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
            Trip first = null;
            for(Trip trip : trips)
            {
                // The first public-transport trip in the list serves as the starting candidate.
                // Without one, TripCalculationException is thrown.
                if(!trip.isIndividualTransportTrip())
                {
                    first = trip;
                    break;
                }
            }
            if(first == null)
                throw new TripCalculationException("No public transport trip !");
            // find the trip, that arrives as early as possible
            for(Trip trip : trips)
            {
                // Keeps the public-transport trip with the earliest realtime arrival.
                if(!trip.isIndividualTransportTrip() && trip.getRealtimeArrivalStamp() < first.getRealtimeArrivalStamp())
                    first = trip;
            }
            // the optimal call time is one minute before this arrival time
            long calcTime = first.getRealtimeArrivalStamp() - 60000;
            // For example, an earliest arrival of 09:12:00 gives 09:11:00, which setCalcTime below
            // uses as an arrival time. This request neither clears trips nor starts the timeout
            // timer, so new trips are appended to the list.
            tripRequest = new TripRequest(lastOrigin, lastDestination, this);
            if(lastVias != null)
            {
            	for(ViaPoint via : lastVias)
            		tripRequest.addViaPoint(via);
            }
            tripRequest.setBaseUrl(getCurrentBaseUrl());
            // Session, realtime and permanent parameters come from the active profile config,
            // while the base URL follows getCurrentBaseUrl.
            tripRequest.setRequiresEFASession(efa.RequiresSession);
            tripRequest.setUseRealtime(efa.UseRealtime);
            tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
            tripRequest.setNumberOfTrips(count);
            // These fixed values are put in before the profile parameters are added.
            tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
            tripRequest.getAdditionalParameters().put("calcMonoPTTrip", "1");
            tripRequest.getAdditionalParameters().put("calcMonoTrip", "1");
            tripRequest.getAdditionalParameters().put("noAlt", "1");
            if(useCompanionViaCalculationParameters)
                tripRequest.setUseCompanionViaCalculationParameters(true);
            if(!ignorePersistentParameters)
                ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(), null);
            tripRequest.setLiveListener(this);
            tripRequest.setCalcTime(calcTime, true);
            tripRequest.start();
        }
    }

    /**
     * Use this to request the first connection of the given day
     * @param date the day to be request

     * @param endOfTheDayHour less than (<) the hour of the end of the day

     * @param endOfTheDayMinute less than (<) the minute of the end of the day

     * @param singleResult tells whether there should be only one result or more
     */
    public void requestFirstTrip(long date, int endOfTheDayHour, int endOfTheDayMinute, boolean singleResult)
    {
        // Requires a prior base request; otherwise it throws.
        if(tripRequest == null || lastOrigin == null||lastDestination == null)
        {
            throw new IllegalStateException("No normal trip request was calculated previously!");
        }
        setLastServerContact(System.currentTimeMillis());

        //when first last results should not be treated specially we act like in requestTrips so we clear all settings
        if(!isFirstLastTreatedDifferently){
            settingsAlternativesMode = null;
            trips.clear();
        }

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

        // Keeps the date's day, seconds and milliseconds but replaces the hour and minute. For
        // example, a date at 14:23:45 with (3, 0) gives 03:00:45 on the same day, used below as a
        // departure time.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        cal.set(Calendar.HOUR_OF_DAY, endOfTheDayHour);
        cal.set(Calendar.MINUTE, endOfTheDayMinute);
        long calcTime = cal.getTimeInMillis();


        tripRequest = new TripRequest(lastOrigin, lastDestination, this);
        if(lastVias != null)
        {
            for(ViaPoint via : lastVias)
                    tripRequest.addViaPoint(via);
        }
        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setRequiresEFASession(efa.RequiresSession);
        tripRequest.setUseRealtime(efa.UseRealtime);
        tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
        //if only one result is requested
        if(singleResult)
        {
            tripRequest.setNumberOfTrips(1);
        }
        tripRequest.getAdditionalParameters().put("useProxFootSearch", "0");
        tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
        tripRequest.getAdditionalParameters().put("calcMonoPTTrip", "0");
        if(useCompanionViaCalculationParameters)
            tripRequest.setUseCompanionViaCalculationParameters(true);
        if(!ignorePersistentParameters)
            ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(),
                    AppConfig.getInstance().TripRequest_FirstLastTrip_ExcludeParameters);
        tripRequest.setLiveListener(this);
        tripRequest.setCalcTime(calcTime, false);
        // The tag is what onContentUpdate checks to keep these trips out of the list.
        tripRequest.setTag("FirstTripRequest");
        // Starts without the timeout timer and without setting isRequestRunning.
        tripRequest.start();
    }

    public void requestFirstTrip(long date, int endOfTheDayHour, int endOfTheDayMinute)
    {
        // Defaults to a single result.
        requestFirstTrip(date, endOfTheDayHour, endOfTheDayMinute, true);
    }

    public void requestLastTrip(long date, int endOfTheDayHour, int endOfTheDayMinute)
    {
        // Defaults to a single result.
        requestLastTrip(date,endOfTheDayHour,endOfTheDayMinute,true);
    }


    /**
     * Use this to request the last connection of the given day
     * @param date the day to be request

     * @param endOfTheDayHour less than (<) the hour of the end of the day

     * @param endOfTheDayMinute less than (<) the minute of the end of the day

     * @param singleResult tells whether there should be only one result or more
     */
    public void requestLastTrip(long date, int endOfTheDayHour, int endOfTheDayMinute,boolean singleResult)
    {
        // Requires a prior base request; otherwise it throws.
        if(tripRequest == null || lastOrigin == null||lastDestination == null)
        {
            throw new IllegalStateException("No normal trip request was calculated previously!");
        }
        setLastServerContact(System.currentTimeMillis());

        //when first last results should not be treated specially we act like in requestTrips so we clear all settings
        if(!isFirstLastTreatedDifferently){
            settingsAlternativesMode = null;
            trips.clear();
        }

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

        // Moves to the next calendar day before setting hour and minute. For example, any time on
        // one day with (3, 0) gives 03:00 the next day, used below as an arrival time.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, endOfTheDayHour);
        cal.set(Calendar.MINUTE, endOfTheDayMinute);
        long calcTime = cal.getTimeInMillis();


        tripRequest = new TripRequest(lastOrigin, lastDestination, this);
        if(lastVias != null)
        {
            for(ViaPoint via : lastVias)
                tripRequest.addViaPoint(via);
        }
        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setRequiresEFASession(efa.RequiresSession);
        tripRequest.setUseRealtime(efa.UseRealtime);
        tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
        //if only one result is requested
        if(singleResult)
        {
            tripRequest.setNumberOfTrips(1);
        }
        tripRequest.getAdditionalParameters().put("useProxFootSearch", "0");
        tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
        tripRequest.getAdditionalParameters().put("calcMonoPTTrip", "0");
        if(useCompanionViaCalculationParameters)
            tripRequest.setUseCompanionViaCalculationParameters(true);
        if(!ignorePersistentParameters)
            ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(),
                    AppConfig.getInstance().TripRequest_FirstLastTrip_ExcludeParameters);
        tripRequest.setLiveListener(this);
        tripRequest.setCalcTime(calcTime, true);
        // The tag is what onContentUpdate checks to keep these trips out of the list.
        tripRequest.setTag("LastTripRequest");
        tripRequest.start();
    }

    // request some trips calculated later in respect to earlier requestTrip call
    public void requestLaterTrips(int count)
    {
        // Requires a prior base request; otherwise it throws.
        if(tripRequest == null || lastOrigin == null||lastDestination == null)
        {
            throw new IllegalStateException("No normal trip request was calculated previously!");
        }

        // With no trips, the method returns without doing anything.
        if(trips.size() != 0)
        {
            setLastServerContact(System.currentTimeMillis());
            String efaKey = ProfileManager.getInstance().getActiveEfaKey();
            EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

            // Takes the last list element, which after the sort in onResponseReceived is the
            // latest departure, whatever kind of trip it is.
            Trip last = trips.get(trips.size() - 1);
            // the call time is one minute after the departure time of the last trip
            long calcTime = last.getRealtimeDepartureStamp() + 60000;
            // For example, a last departure at 10:40 gives a departure time of 10:41. Trips are
            // not cleared and no timer starts, so new trips are appended.
            tripRequest = new TripRequest(lastOrigin, lastDestination, this);
            if(lastVias != null)
            {
            	for(ViaPoint via : lastVias)
            		tripRequest.addViaPoint(via);
            }
            tripRequest.setBaseUrl(getCurrentBaseUrl());
            tripRequest.setRequiresEFASession(efa.RequiresSession);
            tripRequest.setUseRealtime(efa.UseRealtime);
            tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
            tripRequest.setNumberOfTrips(count);
            tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
            // These flags are set to "0" here, where requestEarlierTrips sets them to "1".
            tripRequest.getAdditionalParameters().put("calcMonoPTTrip", "0");
            tripRequest.getAdditionalParameters().put("calcMonoTrip", "0");
            tripRequest.getAdditionalParameters().put("noAlt", "1");
            if(useCompanionViaCalculationParameters)
                tripRequest.setUseCompanionViaCalculationParameters(true);
            if(!ignorePersistentParameters)
                ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(), null);
            tripRequest.setLiveListener(this);
            tripRequest.setCalcTime(calcTime, false);
            tripRequest.start();
        }
    }

    /**
     * Request another trip with the same origin as the old one, but with the end
     * INCLUDING the same final walk, but shifted to an earlier time
     * @param trip the trip to request another trip earlier for
     * @param pt the correspondent partial trip
     */
    public void requestShiftedTripEarlier(Trip trip, PartialTrip pt)
    {
        // Keeps the trip's origin, ends at this partial trip's destination and arrives one minute
        // before it. For example, a leg arriving at 12:30 gives an arrival time of 12:29.
        Odv origin = trip.getOrigin();
        Odv dest = pt.getDestination();
        long time = pt.getArrivalStamp() - 60000;
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
        HashMap<String, String> forcedParams = new HashMap<String, String>();
        forcedParams.put("noAlt", "1");
        forcedParams.put("calcOneDirection", "1");
        // Goes through the core request, so the last* fields, the list and the fallback chain are
        // replaced. The forced values override profile parameters for this request only.
        requestTrips(origin, dest, null, time, true, 1, efa, forcedParams, null);
    }

    /**
     * Request another trip with the same end as the old one, but with the origin
     * INCLUDING the same early walk, but shifted to a later time
     * @param trip the trip to request another trip later for
     * @param pt the correspondent partial trip
     */
    public void requestShiftedTripLater(Trip trip, PartialTrip pt)
    {
        // Starts at this partial trip's origin, keeps the trip's destination and departs one
        // minute after the leg. For example, a leg leaving at 07:15 gives 07:16.
        Odv origin = pt.getOrigin();
        Odv dest = trip.getDestination();
        long time = pt.getDepartureStamp() + 60000;
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
        HashMap<String, String> forcedParams = new HashMap<String, String>();
        forcedParams.put("noAlt", "1");
        forcedParams.put("calcOneDirection", "1");
        // Goes through the core request, so the last* fields, the list and the fallback chain are
        // replaced.
        requestTrips(origin, dest, null, time, false, 1, efa, forcedParams, null);
    }


    /**
     * This is a high level request to retrieve a list of trips for
     * the given origin- and destination points and a time frame.
     * @param origin starting point of the trip
     * @param destination ending point of the trip
     * @param vias List of vias points
     * @param timestamp the requested time, -1 for the current time
     * @param isArrival if true, the timestamp is the arrival time, otherwise departure time
     */
    public void requestTrips(Odv origin, Odv destination, List<ViaPoint> vias, long timestamp, boolean isArrival) {
        // A count of -1 leaves the number of trips to the app default.
        requestTrips(origin, destination, vias, timestamp, isArrival, -1);
    }

    protected void requestTrips(Odv origin, Odv destination, List<ViaPoint> vias, long timestamp, boolean isArrival, EfaConfig efa) {
        // No forced or removed parameters, and the count comes from the app default.
        requestTrips(origin, destination, vias, timestamp, isArrival, -1, efa, null, null);
    }

    public void requestTrips(Odv origin, Odv destination, List<ViaPoint> vias, long timestamp, boolean isArrival, int numberOfTrips) {
        // With a fixed config, the call goes through the overload that passes -1, so the app
        // default count is used.
        if (efaConfig != null) {
            requestTrips(origin, destination, vias, timestamp, isArrival, efaConfig);
            return;
        }
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
        requestTrips(origin, destination, vias, timestamp, isArrival, numberOfTrips, efa, null, null);
    }

    protected void requestTrips(Odv origin, Odv destination, List<ViaPoint> vias, long timestamp, boolean isArrival, int numberOfTrips, EfaConfig efa, HashMap<String, String> whitelistParameters, ArrayList<String> blacklistParameters)
    {
        // A running request is aborted before its state is replaced, so its late callbacks fail
        // the identity checks.
        if(tripRequest != null)
            tripRequest.abort();
        setLastServerContact(System.currentTimeMillis());
        settingsAlternativesMode = null;
        trips.clear();
        lastOrigin = origin;
        lastDestination = destination;
        lastVias = vias;
        lastTimestamp = timestamp;
        lastIsArrival = isArrival;

        // Only the stored timestamp is replaced by now; setCalcTime below receives the timestamp
        // exactly as passed.
        if (lastTimestamp == -1)
            lastTimestamp = System.currentTimeMillis();

        tripRequest = new TripRequest(origin, destination, this);
        if (vias != null) {
            for (ViaPoint via : vias)
                tripRequest.addViaPoint(via);
        }
        // The base URL comes from the config passed in rather than from getCurrentBaseUrl, so this
        // config also wins over the efaConfig field.
        tripRequest.setBaseUrl(efa.TripRequest_BaseUrl != null ? efa.TripRequest_BaseUrl : efa.BaseUrl);
        tripRequest.setRequiresEFASession(efa.RequiresSession);
        tripRequest.setUseRealtime(efa.UseRealtime);
        tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
        tripRequest.setLiveListener(this);

        // A positive count wins. Otherwise the app default is used unless it is -1, in which case
        // no count is set.
        if (numberOfTrips > 0) {
            tripRequest.setNumberOfTrips(numberOfTrips);
        } else if (AppConfig.getInstance().TripRequest_DefaultNumberOfTrips != -1)
            tripRequest.setNumberOfTrips(AppConfig.getInstance().TripRequest_DefaultNumberOfTrips);

        if (useCompanionViaCalculationParameters)
            tripRequest.setUseCompanionViaCalculationParameters(true);
        if (doNotShowTripsBeforeCalcTime)
            tripRequest.setDoNotShowTripsBeforeCalcTime(true);
        tripRequest.setCalcTime(timestamp, isArrival);

        // Parameters are applied in three steps: profile parameters, then forced values overwrite
        // them, then blacklisted keys are removed. For example, a profile noAlt=0 with forced
        // noAlt=1 ends as 1, and blacklisting noAlt removes it.
        if (!ignorePersistentParameters)
            ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(), null);

        if (whitelistParameters != null) {
            Iterator<String> iter = whitelistParameters.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String val = whitelistParameters.get(key);
                tripRequest.getAdditionalParameters().put(key, val);
            }
        }

        if (blacklistParameters != null) {
            for (String key : blacklistParameters) {
                tripRequest.getAdditionalParameters().remove(key);
            }
        }

        // Set before start, so isRequestRunning is already true when the callbacks run.
        isRequestRunning = true;
        tripRequest.start();
        startTimeoutTimer();
        // With the app's logging support on, the full request URL is written to the log.
        if(AppConfig.getInstance().HERMES_Support_Enabled){
            String url = tripRequest.generateUrl();
            Log.d("TripHelper", "fire a trip request: " + url);
        }
        return;
    }

    public void requestTrips(Odv origin, Odv destination, long timestamp, boolean isArrival)
    {
        // A fixed config wins. Neither branch passes vias, and both use the default count.
        if (efaConfig != null) {
            requestTrips(origin, destination, null, timestamp, isArrival, efaConfig);
            return;
        }
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
        requestTrips(origin, destination, null, timestamp, isArrival, efa);
    }

    /**
     * This is a high level request to retrieve a list of trips for
     * the given origin- and destination points and a time frame.
     * @param forcedAdditionalParamters additional parameters, that are only used in the current request (not saved in the profile)
     */
    public void requestTrips(Odv origin, Odv destination, long timestamp, boolean isArrival, HashMap<String, String> forcedAdditionalParamters)
    {
        // Delegates with null vias.
        requestTrips(origin, destination, null, timestamp, isArrival, forcedAdditionalParamters);
    }

    /**
     * This is a high level request to retrieve a list of trips for
     * the given origin, trough and destination points and a time frame.
     * @param forcedAdditionalParamters additional parameters, that are only used in the current request (not saved in the profile)
     * @param vias List of via points
     */
    public void requestTrips(Odv origin, Odv destination, List<ViaPoint> vias, long timestamp, boolean isArrival, HashMap<String, String> forcedAdditionalParamters)
    {
        if (efaConfig != null) {
            // The forced parameters act as a whitelist, so they override profile parameters for
            // this request only.
            requestTrips(origin, destination, vias, timestamp, isArrival, -1, efaConfig, forcedAdditionalParamters, null);
            return;
        }
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
        requestTrips(origin, destination, vias, timestamp, isArrival, -1, efa, forcedAdditionalParamters, null);
    }


    // request the trips for an origin-destination pair for various EFA
    public void requestTrips(Odv origin, Odv destination, long timestamp, boolean isArrival, String efaKeys[])
    {
        // Configs with unknown keys are skipped. Each remaining pass goes through the core
        // request, which aborts and replaces tripRequest and clears trips.
        for(String key : efaKeys)
        {
            EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(key);
            if(efa != null)
                requestTrips(origin, destination, null, timestamp, isArrival, efa);
        }
    }

    public void requestTripsAndTryDifferentSettings()
    {
        // Starts the fallback chain. If the longer-walk request returns no trips,
        // onResponseReceived goes on with the later steps. Requires a prior base request.
        settingsAlternativesMode = "WalkDuration";
        requestTripWithLongerWalks();
    }

    /**
     * This is a high level request to retrieve one walk only trip for
     * the given origin and destination.
     */
    public void requestTripsWalkOnly(Odv origin, Odv destination)
    {
        // -1 stands for the current time.
        requestTripsWalkOnly(origin, destination, -1);
    }

    /**
     * This is a high level request to retrieve one walk only trip for
     * the given origin and destination.
     */
    public void requestTripsWalkOnly(Odv origin, Odv destination, long timestamp)
    {
        // Bypasses the core path, so profile parameters are not applied.
        if(tripRequest != null)
            tripRequest.abort();
        settingsAlternativesMode = null;
        trips.clear();
        lastOrigin = origin;
        lastDestination = destination;
        lastVias = null;
        // -1 is stored as the current time, so follow-up requests have a real timestamp.
        lastTimestamp = timestamp != -1 ? timestamp : System.currentTimeMillis();
        lastIsArrival = false;
        tripRequest = new TripRequest(origin, destination, this);
        // Session, realtime and permanent parameters are not set here, unlike the other requests.
        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setLiveListener(this);
        // For -1, the helper's own current time is used as the departure time.
        if(timestamp != -1)
        {
            tripRequest.setCalcTime(timestamp, false);
        } else
        {
            tripRequest.setCalcTime(DateTimeHelper.now(), false);
        }
        tripRequest.setNumberOfTrips(1);
        // Fixed parameters ask for a single trip, with trITMOTvalue100 at 60.
        tripRequest.getAdditionalParameters().put("itOptionsActive", "1");
        tripRequest.getAdditionalParameters().put("computeMonomodalTripPedestrian", "1");
        tripRequest.getAdditionalParameters().put("onlyITPedestrian", "1");
        tripRequest.getAdditionalParameters().put("trITMOTvalue100", "60");
        isRequestRunning = true;
        tripRequest.start();
        startTimeoutTimer();
    }

    /**
     * This is a high level request to retrieve a list of trips for
     * the given origin- and destination points and a time frame
     * but without the use of a specific line.
     * This requires that a normal trip request was initiated previously.
     * @param line the line identifyer (name) that should be excluded (this is the name used
     * 		  e.g. inside Trip or Element)
     */
    public void requestTripsWithoutLine(String line)
    {
        // Requires a prior base request; otherwise it throws.
        if(tripRequest == null || lastOrigin == null || lastDestination == null)
        {
            throw new IllegalStateException("No normal trip request was calculated previously!");
        }

        if(tripRequest != null)
            tripRequest.abort();

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
        trips.clear();
        setLastServerContact(System.currentTimeMillis());
        // the proper request parameters are extracted from the last request
        HashMap<String, String> params = tripRequest.getAdditionalParameters();
        // The previous request's parameter map is reused and changed in place. selLine and
        // mustExcl are added only when absent, while mustExclLine is replaced on every call, so
        // only the latest line is excluded.
        if(!params.containsKey("selLine"))
            params.put("selLine", "1");
        if(!params.containsKey("mustExcl"))
            params.put("mustExcl", "1");
        // Spaces are written as %20, so "U 6" becomes "U%206".
        params.put("mustExclLine", line.replaceAll(" ", "%20"));
        // Vias from the base request are not added again here.
        tripRequest = new TripRequest(lastOrigin, lastDestination, this);
        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setRequiresEFASession(efa.RequiresSession);
        tripRequest.setUseRealtime(efa.UseRealtime);
        tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
        tripRequest.setAdditionalParameters(params);
        tripRequest.setLiveListener(this);
        // Reuses the time and direction of the last base request.
        tripRequest.setCalcTime(lastTimestamp, lastIsArrival);
        isRequestRunning = true;
        tripRequest.start();
        startTimeoutTimer();
    }

    /**
     * This is a high level request to retrieve a list of trips for
     * the given origin- and destination points without any excluded means of transport
     */
    public void requestTripWithAllMOTs(@NonNull List<ViaPoint> vias)
    {
        // Requires a prior base request; otherwise it throws.
        if(tripRequest == null || lastOrigin == null || lastDestination == null)
            throw new IllegalStateException("No normal trip request was calculated previously!");
        if(tripRequest != null)
            tripRequest.abort();
        setLastServerContact(System.currentTimeMillis());
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
        trips.clear();
        // The old parameters are read before tripRequest is replaced, then copied into a new map.
        HashMap<String, String> params = tripRequest.getAdditionalParameters();
        tripRequest = new TripRequest(lastOrigin, lastDestination, this);
        // The vias passed in are used instead of lastVias. An empty list adds none.
        if (vias.size() > 0)
            for(ViaPoint via : vias)
            tripRequest.addViaPoint(via);
        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setRequiresEFASession(efa.RequiresSession);
        tripRequest.setUseRealtime(efa.UseRealtime);
        tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
        tripRequest.setLiveListener(this);
        tripRequest.setCalcTime(lastTimestamp, lastIsArrival);
        HashMap<String, String> filteredParams = new HashMap<String, String>();
        // Copies every parameter except those starting with "exclMOT_". For example, {exclMOT_0=1,
        // noAlt=1} becomes {noAlt=1}. Profile parameters are not reapplied.
        for(Iterator<String> keys = params.keySet().iterator(); keys.hasNext();)
        {
            String key = keys.next();
            if(!key.startsWith("exclMOT_"))
                filteredParams.put(key, params.get(key));
        }

        tripRequest.setAdditionalParameters(filteredParams);
        isRequestRunning = true;
        tripRequest.start();
        startTimeoutTimer();
        return;
    }

    /**
     * before calling this, a normal trip request must be generated!
     */
    public void requestTripWithAllMOTs()
    {
        // Uses an empty via list, so vias from the base request are dropped.
        requestTripWithAllMOTs(new ArrayList<ViaPoint>());
    }

    /**
     * This is a high level request to retrieve a list of trips for
     * the given origin- and destination points but with longer walks allowed.
     */
    public void requestTripWithLongerWalks()
    {
        // Requires a prior base request; otherwise it throws.
        if(tripRequest == null || lastOrigin == null || lastDestination == null)
            throw new IllegalStateException("No normal trip request was calculated previously!");
        if(tripRequest != null)
            tripRequest.abort();
        setLastServerContact(System.currentTimeMillis());
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
        trips.clear();
        // The old parameters are read before tripRequest is replaced.
        HashMap<String, String> params = tripRequest.getAdditionalParameters();
        tripRequest = new TripRequest(lastOrigin, lastDestination, this);
        if(lastVias != null)
        {
            for(ViaPoint via : lastVias)
                tripRequest.addViaPoint(via);
        }
        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setRequiresEFASession(efa.RequiresSession);
        tripRequest.setUseRealtime(efa.UseRealtime);
        tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
        tripRequest.setLiveListener(this);
        tripRequest.setCalcTime(lastTimestamp, lastIsArrival);
        HashMap<String, String> filteredParams = new HashMap<String, String>();
        // Copies everything except trITMOTvalue100, then sets it to "60". For example, a previous
        // "20" becomes "60", after which isShortWalkDurationSet returns false.
        for(Iterator<String> keys = params.keySet().iterator(); keys.hasNext();)
        {
            String key = keys.next();
            if(!key.equals("trITMOTvalue100"))
                filteredParams.put(key, params.get(key));
        }

        filteredParams.put("trITMOTvalue100", "60");
        tripRequest.setAdditionalParameters(filteredParams);
        isRequestRunning = true;
        tripRequest.start();
        startTimeoutTimer();
        return;
    }

    /**
     * before calling this, a normal trip request must be generated!
     */
    public void requestTripWithoutMobilityOptions()
    {
        // Requires a prior base request; otherwise it throws.
        if(tripRequest == null || lastOrigin == null || lastDestination == null)
            throw new IllegalStateException("No normal trip request was calculated previously!");
        if(tripRequest != null)
            tripRequest.abort();
        setLastServerContact(System.currentTimeMillis());
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
        trips.clear();
        // The old parameters are read before tripRequest is replaced.
        HashMap<String, String> params = tripRequest.getAdditionalParameters();
        tripRequest = new TripRequest(lastOrigin, lastDestination, this);
        if(lastVias != null)
        {
            for(ViaPoint via : lastVias)
                tripRequest.addViaPoint(via);
        }
        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setRequiresEFASession(efa.RequiresSession);
        tripRequest.setUseRealtime(efa.UseRealtime);
        tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
        tripRequest.setLiveListener(this);
        tripRequest.setCalcTime(lastTimestamp, lastIsArrival);
        HashMap<String, String> filteredParams = new HashMap<String, String>();
        // Copies every parameter except the four accessibility keys, so areMobilityOptionsEnabled
        // then returns false for the new request.
        for(Iterator<String> keys = params.keySet().iterator(); keys.hasNext();)
        {
            String key = keys.next();
            if(!key.equals("noSolidStairs") && !key.equals("noEscalators") && !key.equals("noElevators") && !key.equals("wheelchair"))
                filteredParams.put(key, params.get(key));
        }

        tripRequest.setAdditionalParameters(filteredParams);
        isRequestRunning = true;
        tripRequest.start();
        startTimeoutTimer();
        return;
    }

    /**
     * Store last Results, so that it could be re-used later
     * @param context
     * @return true on success
     */
    public boolean saveConnectionTripResults(Context context)
    {
        // Delegates with the current last* state and request; the result comes from that manager.
        return OfflineTripResultsManager.getInstance().saveConnectionTripResults(context, lastOrigin, lastDestination, tripRequest);
    }

    public void setDoNotShowTripsBeforeCalcTime(boolean doNotShowTripsBeforeCalcTime)
    {
        this.doNotShowTripsBeforeCalcTime = doNotShowTripsBeforeCalcTime;
    }

    public void setEfaConfig(EfaConfig efaConfig)
    {
        this.efaConfig = efaConfig;
    }

    public void setFirstLastTreatedDifferently(boolean isFirstLastTreatedDifferently)
    {
        this.isFirstLastTreatedDifferently = isFirstLastTreatedDifferently;
    }

    public void setIgnorePersistentParameters(boolean ignorePersistentParameters)
    {
        this.ignorePersistentParameters = ignorePersistentParameters;
    }

    public synchronized void setLastServerContact(long millis)
    {
        // Synchronized together with getLastServerContact.
        lastServerContact = millis;
    }

    public void setListener(TripListenerListener listener)
    {
        this.listener = listener;
    }

    public void setUseCompanionViaCalculationParameters(boolean useCompanionViaCalculationParameters)
    {
        this.useCompanionViaCalculationParameters = useCompanionViaCalculationParameters;
    }

    /**
     * Only the newest timer is kept in timeoutTimer; starting one cancels the previous one. If it
     * fires, the current request is aborted and the listener gets error -3 on the timer thread. A
     * response, an abort or an arriving trip cancels it.
     */
    protected void startTimeoutTimer()
    {
    	// beginRequest is set only here, so lastRequestDuration only measures requests that
    	// started a timer. Other requests leave the previous start time in place.
    	beginRequest = System.currentTimeMillis();
        if(timeoutTimer != null)
            timeoutTimer.cancel();
        timeoutTimer = new Timer();
        // Each Timer gets its own thread. When the task runs, it reads tripRequest at that moment
        // and aborts whatever request is current then.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task itself does not clear isRequestRunning.
                tripRequest.abort();
                if(listener != null)
                    listener.onTripError(-3);
            }
        }, HttpRequest.CONNECTION_TIMEOUT);
    }

    protected void updateLastTripResults(Odv origin, Odv destination, HttpRequest request) {
        // Nothing is cached for a null origin or a current-position origin.
        if (origin == null || origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION))
            return;
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
        try {
            String key = origin.getParameterString("origin", encoding) + ";" +
                    destination.getParameterString("destination", encoding);
            // The caller passes the current tripRequest, so the cast holds for the call in
            // onResponseReceived.
            byte response[] = ((TripRequest) request).getResponse();
            String s = null;
            String xmlEncoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
            try {
                // Decoded with the XML encoding, falling back to the platform default charset.
                s = new String(response, xmlEncoding);
            } catch (Exception ex) {
                s = new String(response);
            }
            // The value is the timestamp and the response joined by "####". For example,
            // lastTimestamp 1000 gives "1000####<response>". commit writes synchronously.
            lastTripResults.edit().putString(key, lastTimestamp + "####" + s).commit();
            // Also keeps the latest response text in the global store under "TripResponse".
            GlobalDataManager.getInstance().saveGlobalValue("TripResponse", s);
        } catch (Exception ex) {
            android.util.Log.e("TripHelper", "Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
        // Pruning runs even when storing failed.
        removeUnusedLastTripResults();
    }

    /**
     * onNewTrip is called for each accepted trip. onTripError receives -3 on timeout, -4 when
     * loading a cached result fails, or the request's return code after an abort.
     * onTripRequestFinished is always called with 0 in this class.
     */
    public static interface TripListenerListener
    {

        public abstract void onNewTrip(Trip trip);

        public abstract void onTripError(int i);

        public abstract void onTripRequestFinished(int i);
    }
}

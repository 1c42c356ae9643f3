/*
 * Builds, starts and tracks departure requests for one stop, gathering the departures that arrive
 * as live updates and reporting them to a single DepartureListener. Each request method aborts the
 * previous request, clears the shared departures list, configures a new DepartureRequest, starts
 * it and arms a timeout timer. Abort and response callbacks act only for the request currently
 * held. When a response brings no departures while a fallback mode is set, onResponseReceived
 * reissues the request with relaxed settings, moving from WalkDuration to MOTs to
 * MobilityRestrictions. The relaxing variants replay the stored origin, time, arrival flag and
 * previous parameters, so a normal request must run first.
 */
package com.ixvatro.efa.content;

import android.content.Context;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.AppConfig.EfaConfig;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class DepartureHelper implements IHttpListener, LiveUpdateListener {
	
	/**
	 * Receives one call per departure as it streams in, one call with 0 once a response completes
	 * and the list is sorted, and an error code on abort or -3 on timeout.
	 */
	public interface DepartureListener {
		public void onNewDeparture(Departure newItem);
		public void onDepartureRequestFinished(int result);
		public void onDepartureError(int returnCode);
	};
	
	/**
	 * Callbacks from any other request object are ignored, and the relaxing variants copy this
	 * request's parameters as the base for the next one.
	 */
	private DepartureRequest departureRequest = null;
	// departures found by the current request
	private  final ArrayList<Departure> departures = new ArrayList<Departure>();
	/**
	 * Set true just before each start and false in onAborted and onResponseReceived.
	 */
	private boolean isRequestRunning = false;
	/**
	 * Origin, time and arrival flag of the last fresh request, replayed by the relaxing variants.
	 */
	private Odv lastOrigin;
	private long lastTimestamp;
	private boolean lastIsArrival = false;
 	/**
 	 * Stamped at each request start and on each callback, so it holds the time of the latest
 	 * activity.
 	 */
 	private long lastServerContact = System.currentTimeMillis(); // accessed via synchronized getter/setter
	private DepartureListener listener = null;
	/**
	 * Null for a plain request; "WalkDuration", "MOTs" or "MobilityRestrictions" record how far
	 * the empty-result fallback chain has gone.
	 */
	private String settingsAlternativesMode = null; 
	
	/**
	 * Optional override; when null, getCurrentBaseUrl looks up the active profile's config
	 * instead.
	 */
	private AppConfig.EfaConfig efaConfig = null;
	private Timer timeoutTimer;
	
	/**
	 * With a null listener, onAborted and onResponseReceived return without changing any state,
	 * and live departures are dropped instead of stored.
	 */
	public DepartureHelper(Context ctx, DepartureListener listener) {
		this.listener = listener;
	}

	/**
	 * Nothing happens unless a current request exists and reports itself active.
	 */
	public void abort() {
		if (departureRequest != null && departureRequest.isActive()) {
			departureRequest.abort();
	 	}
	}

	/**
	 * Returns true when any of the four accessibility keys in the current parameters has the exact
	 * value "true", and false when no request exists yet.
	 */
	public boolean areMobilityOptionsEnabled() {
		if (departureRequest != null) {
			HashMap<String, String> parameters = departureRequest.getAdditionalParameters();
			for (Iterator<String> iterator = parameters.keySet().iterator(); iterator.hasNext();) {
				String item = iterator.next();
				String value = parameters.get(item);
				if ( (item.equals("noSolidStairs") || item.equals("noEscalators") || item.equals("noElevators") || item.equals("wheelchair") ) && value.equals("true")) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Only the key prefix matters: any exclMOT_ key counts, whatever its value.
	 */
	public boolean areMOTsExcluded() {
		if (departureRequest != null) {
			HashMap<String, String> parameters = departureRequest.getAdditionalParameters();
			for (Iterator<String> iterator = parameters.keySet().iterator(); iterator.hasNext();) {
				String item = iterator.next();
				if (item.startsWith("exclMOT_")) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The config set through setEfaConfig wins over the active profile's config. Within that
	 * config, the departure-specific URL wins over the general one. For example, if
	 * DepartureRequest_BaseUrl is null, BaseUrl is returned.
	 */
	protected String getCurrentBaseUrl() {
		EfaConfig config = efaConfig;
		if (config == null) {
			String key = ProfileManager.getInstance().getActiveEfaKey();
			config = AppConfig.getInstance().EfaConfigs.get(key);
		}
		String url = config.DepartureRequest_BaseUrl;
		if (url == null) {
			url = config.BaseUrl;
		}
		
		return url;
	}
	
	/**
	 * Returns the live list itself, which the next request clears and refills.
	 */
	public ArrayList<Departure> getDepartures() {
		return departures;
	}
	
	public synchronized long getLastServerContact() {
		return lastServerContact;
	}
	
	public String getSettingsAlternativesMode() {
		return settingsAlternativesMode;
	}
	
	public boolean isRequestRunning() {
		return isRequestRunning;
	}
	
	/**
	 * A missing or non-numeric value makes parseInt throw, which gives false. For example, "45"
	 * gives true, while "60" or an absent key gives false.
	 */
	public boolean isShortWalkDurationSet() {
		if (departureRequest != null) {
			HashMap<String, String> parameters = departureRequest.getAdditionalParameters();
			try {
				String value = parameters.get("trITMOTvalue100");
				int intValue = Integer.parseInt(value);
				if (intValue < 60) {
					return true;
				}
			}
			catch (Exception exc) {
			}
		}
		return false;
	}
	
	/**
	 * Because replaced requests are aborted after departureRequest already points to the new one,
	 * their abort callbacks fail the identity check and raise no error.
	 */
	@Override
	public void onAborted(HttpRequest request) {
		if (request == departureRequest && listener != null) {
			setLastServerContact(System.currentTimeMillis());
			isRequestRunning = false;
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
			listener.onDepartureError(request.getReturnCode());
		}
	}
	
	@Override
	public void onContentUpdate(HttpRequest request) {
	}
	
	@Override
	public void onContentUpdate(Object sender, Object newContent) {
		// Each departure is appended and forwarded at once. The first one cancels the timeout, so
		// a slow but streaming response is not cut off.
		if (newContent instanceof Departure) {
			setLastServerContact(System.currentTimeMillis());
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
			if (listener != null) {
				Departure newDeparture = (Departure)newContent;
				departures.add(newDeparture);
				listener.onNewDeparture(newDeparture);
			}
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// Only the current request is handled. With an empty result and an active fallback mode,
		// each branch below starts a relaxed request and returns early, so the listener is not
		// told the search finished.
		if (request == departureRequest && listener != null) {
			setLastServerContact(System.currentTimeMillis());
			isRequestRunning = false;
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
			// WalkDuration first drops exclMOT_ filters if any exist, otherwise it drops mobility
			// options. MOTs drops mobility options. MobilityRestrictions, or nothing left to
			// relax, falls through to finish with an empty list.
			if (settingsAlternativesMode != null && departures.size() == 0) {
				if (settingsAlternativesMode.equals("WalkDuration")) {
					if (areMOTsExcluded()) {
						// next request: include all MOTs
						settingsAlternativesMode = "MOTs";
						requestDeparturesWithAllMOTs();
						return;
					}
					else if (areMobilityOptionsEnabled()) {
						// next request: disable mobility option
						settingsAlternativesMode = "MobilityRestrictions";
						requestDeparturesWithoutMobilityOptions();
						return;
					}
				}
				else if (settingsAlternativesMode.equals("MOTs")) {
					if (areMobilityOptionsEnabled()) {
						// next request: disable mobility option
						settingsAlternativesMode = "MobilityRestrictions";
						requestDeparturesWithoutMobilityOptions();
						return;
					}
				}
			}
			// Sorts ascending by realtime departure time before the single finish call.
			Collections.sort(departures, new Comparator<Departure>() {
		        public int compare(Departure item1, Departure item2) {
		            return (int)(item1.getRealtimeDepartureTime() - item2.getRealtimeDepartureTime());
		        }
		    });
			// 0 is reported even when the list is empty.
			listener.onDepartureRequestFinished(0);
		}
	}
	
	/**
	 * Passes -1, which adds no limit parameter because only positive limits are sent.
	 */
	public void requestDepartures(Odv origin, long departureTime, boolean isArrival) {
		requestDepartures(origin, departureTime, isArrival, -1);
	}
	
	/**
	 * Starts a fresh search: it resets the fallback mode and stores origin, time and arrival flag
	 * for the relaxing variants.
	 */
	public void requestDepartures(Odv origin, long departureTime, boolean isArrival, int limit) {

                // The old request is aborted before it is replaced; its later callbacks no longer
                // match departureRequest.
                if (departureRequest != null) {
                        departureRequest.abort();
                }
		setLastServerContact(System.currentTimeMillis());
                departures.clear();
                settingsAlternativesMode = null;
                String activeEfa = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig config = AppConfig.getInstance().EfaConfigs.get(activeEfa);

		// keep values for consecutive requests
		this.lastOrigin = origin;
		this.lastTimestamp = departureTime;
		this.lastIsArrival = isArrival;
		
		// -1 means now for the stored time, but the request itself still receives departureTime
		// unchanged.
		if (lastTimestamp == -1) {
			lastTimestamp = System.currentTimeMillis();
		}

                departureRequest = new DepartureRequest(origin, this);
		departureRequest.setBaseUrl(getCurrentBaseUrl());
		departureRequest.setLiveListener(this);
		// A stored useRealtime preference overrides the config: 1 enables realtime, any other
		// value disables it. Without the preference, config.UseRealtime decides.
		if (ProfileManager.getInstance().getEfaPreferences().contains("useRealtime")) {
			if (ProfileManager.getInstance().getEfaPreferences().getInt("useRealtime", 1) == 1) {
				departureRequest.setUseRealtime(true);
			}
			else {
				departureRequest.setUseRealtime(false);
			}
		}
		else {
			departureRequest.setUseRealtime(config.UseRealtime);
		}
                departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
                departureRequest.setDepartureTime(departureTime, isArrival);
                ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());

		// Only a positive limit is added; 0 or -1 leaves the key out.
		if (limit > 0) {
			departureRequest.getAdditionalParameters().put("limit", "" + limit);
		}
		
		// The timer is armed right after start. If no answer comes within
		// HttpRequest.CONNECTION_TIMEOUT, the request is aborted and -3 is reported.
		isRequestRunning = true;
                departureRequest.start();
                startTimeoutTimer();
	}

	/**
	 * Like requestDepartures but sets no base URL or realtime flag, turns off all-stops and
	 * stop-point use, forces proximity foot search off and sends no limit.
	 */
	public void requestDeparturesForBusPoints(Odv origin, long departureTime, boolean isArrival) {
		settingsAlternativesMode = null;
		
		if (departureRequest != null) {
			departureRequest.abort();
		}
		setLastServerContact(System.currentTimeMillis());
		departures.clear();
		String activeEfa = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig config = AppConfig.getInstance().EfaConfigs.get(activeEfa);

		// keep values for consecutive requests
		this.lastOrigin = origin;
		this.lastTimestamp = departureTime;
		this.lastIsArrival = isArrival;
		
		if (lastTimestamp == -1) {
			lastTimestamp = System.currentTimeMillis();
		}

		departureRequest = new DepartureRequest(origin, this);
		departureRequest.setLiveListener(this);
		departureRequest.setUseAllStops(false);
		departureRequest.setUseStopPoints(false);
		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		departureRequest.setDepartureTime(departureTime, isArrival);
		ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());

		HashMap<String, String> parameters = departureRequest.getAdditionalParameters();
		HashMap<String, String> newInputParameters = new HashMap<String, String>();

		// Copies every parameter except useProxFootSearch and limit, so the forced values below
		// replace them and no limit survives.
		for (Iterator<String> iterator = parameters.keySet().iterator(); iterator.hasNext();) {
			String key = iterator.next();
			if (key.equals("useProxFootSearch") == false && key.equals("limit") == false) {
				newInputParameters.put(key, parameters.get(key));
			}
		}
		newInputParameters.put("useProxFootSearch", "0");
		newInputParameters.put("plSpec_dm", "1");
		// The three name keys are added only when the origin has a non-empty area, a non-empty
		// divaPlatform and a STOPPOINT_GLOBAL_ID attribute. Otherwise only useProxFootSearch and
		// plSpec_dm are forced.
		if (!"".equals(origin.getAdditionalStopInformation().area) && !"".equals(origin.getAdditionalStopInformation().divaPlatform) && origin.getAttributes().containsKey("STOPPOINT_GLOBAL_ID")) {
			newInputParameters.put("nameArea_dm", origin.getAdditionalStopInformation().area);
			newInputParameters.put("nameKey_dm", origin.getAdditionalStopInformation().divaPlatform);
			newInputParameters.put("nameEx_dm", origin.getAttributes().get("STOPPOINT_GLOBAL_ID"));
		}
		departureRequest.setAdditionalParameters(newInputParameters);

		isRequestRunning = true;
		departureRequest.start();
		startTimeoutTimer();
	}
	
	/**
	 * special request modes
	 */
	
	public void requestDeparturesWithAllMOTs() {
        // Throws IllegalStateException without an earlier request and origin.
        // settingsAlternativesMode is left unchanged so the fallback chain can continue.
        if (departureRequest == null || lastOrigin == null) {
                throw new IllegalStateException("No normal departure request was calculated previously!");
        }

        if (departureRequest != null) {
                departureRequest.abort();
        }
		setLastServerContact(System.currentTimeMillis());
        departures.clear();
        String activeEfa = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig config = AppConfig.getInstance().EfaConfigs.get(activeEfa);

        // keep additional parameters
        HashMap<String, String> oldParameters = departureRequest.getAdditionalParameters();
        departureRequest = new DepartureRequest(lastOrigin, this);
		departureRequest.setLiveListener(this);
		departureRequest.setBaseUrl(getCurrentBaseUrl());
		if (ProfileManager.getInstance().getEfaPreferences().contains("useRealtime")) {
			if (ProfileManager.getInstance().getEfaPreferences().getInt("useRealtime", 1) == 1) {
				departureRequest.setUseRealtime(true);
			}
			else {
				departureRequest.setUseRealtime(false);
			}
		}
		else {
			departureRequest.setUseRealtime(config.UseRealtime);
		}
        departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
        departureRequest.setDepartureTime(lastTimestamp, lastIsArrival);

        // reset MOT parameters
		HashMap<String, String> newParameters = new HashMap<String, String>();
		// Drops every exclMOT_ key and keeps the rest; for example, {exclMOT_5=1, limit=20}
		// becomes {limit=20}.
		for (Iterator<String> iterator = oldParameters.keySet().iterator(); iterator.hasNext();) {
			String key = iterator.next();
			if (key.startsWith("exclMOT_") == false) { // remove MOT filters
				newParameters.put(key, oldParameters.get(key));
			}
		}
		departureRequest.setAdditionalParameters(newParameters);

		isRequestRunning = true;
		departureRequest.start();
		startTimeoutTimer();
	}

	/**
	 * Entry to the fallback chain: it marks WalkDuration, then retries with longer walks. If that
	 * also returns nothing, onResponseReceived moves on.
	 */
	public void requestDeparturesWithDifferentSettings() {
		settingsAlternativesMode = "WalkDuration";
		requestDeparturesWithLongerWalks();
	}
	
	/**
	 * Reuses the stored origin, time and arrival flag and the previous parameters; only the walk
	 * duration changes.
	 */
	public void requestDeparturesWithLongerWalks() {
        if (departureRequest == null || lastOrigin == null) {
                throw new IllegalStateException("No normal trip request was calculated previously!");
        }

        if (departureRequest != null) {
                departureRequest.abort();
        }
		setLastServerContact(System.currentTimeMillis());
        departures.clear();
        String activeEfa = ProfileManager.getInstance().getActiveEfaKey();
        EfaConfig config = AppConfig.getInstance().EfaConfigs.get(activeEfa);

        // keep additional parameters
        HashMap<String, String> oldParameters = departureRequest.getAdditionalParameters();

        departureRequest = new DepartureRequest(lastOrigin, this);
		departureRequest.setLiveListener(this);
		departureRequest.setBaseUrl(getCurrentBaseUrl());
		if (ProfileManager.getInstance().getEfaPreferences().contains("useRealtime")) {
			if (ProfileManager.getInstance().getEfaPreferences().getInt("useRealtime", 1) == 1) {
				departureRequest.setUseRealtime(true);
			}
			else {
				departureRequest.setUseRealtime(false);
			}
		}
		else {
			departureRequest.setUseRealtime(config.UseRealtime);
		}
        departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
        departureRequest.setDepartureTime(lastTimestamp, lastIsArrival);
		
		// allow longer walks
		HashMap<String, String> newParameters = new HashMap<String, String>();
		for (Iterator<String> iterator = oldParameters.keySet().iterator(); iterator.hasNext();) {
			String key = iterator.next();
			if (key.equals("trITMOTvalue100") == false) { // remove the current walk duration
				newParameters.put(key, oldParameters.get(key));
			}
		}
		// Forced to 60 whatever it was, so 15 becomes 60 and isShortWalkDurationSet then returns
		// false.
		newParameters.put("trITMOTvalue100", "60");
		
		departureRequest.setAdditionalParameters(newParameters);

		isRequestRunning = true;
		departureRequest.start();
		startTimeoutTimer();
    }

	/**
	 * Removes exactly the four keys that areMobilityOptionsEnabled checks, so that check turns
	 * false and the chain ends after this request.
	 */
	public void requestDeparturesWithoutMobilityOptions() {
	        if (departureRequest == null || lastOrigin == null) {
	                throw new IllegalStateException("No normal trip request was calculated previously!");
	        }

	        if (departureRequest != null) {
	                departureRequest.abort();
	        }
			setLastServerContact(System.currentTimeMillis());
	        departures.clear();
	        String activeEfa = ProfileManager.getInstance().getActiveEfaKey();
	        EfaConfig config = AppConfig.getInstance().EfaConfigs.get(activeEfa);

	        // keep additional parameters
	        HashMap<String, String> oldParameters = departureRequest.getAdditionalParameters();
	        departureRequest = new DepartureRequest(lastOrigin, this);
			departureRequest.setLiveListener(this);
			departureRequest.setBaseUrl(getCurrentBaseUrl());
			if (ProfileManager.getInstance().getEfaPreferences().contains("useRealtime")) {
				if (ProfileManager.getInstance().getEfaPreferences().getInt("useRealtime", 1) == 1) {
					departureRequest.setUseRealtime(true);
				}
				else {
					departureRequest.setUseRealtime(false);
				}
			}
			else {
				departureRequest.setUseRealtime(config.UseRealtime);
			}
	        departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
	        departureRequest.setDepartureTime(lastTimestamp, lastIsArrival);
			
			// disable mobility options
			HashMap<String, String> newParameters = new HashMap<String, String>();
			// Every other key, including any exclMOT_ filters still present, is carried over
			// unchanged.
			for (Iterator<String> iterator = oldParameters.keySet().iterator(); iterator.hasNext();) {
				String key = iterator.next();
				if (key.equals("noSolidStairs") == false && key.equals("noEscalators") == false && key.equals("noElevators") == false && key.equals("wheelchair") == false) { // drop mobility-related params
					newParameters.put(key, oldParameters.get(key));
				}
			}
			
			departureRequest.setAdditionalParameters(newParameters);

			isRequestRunning = true;
			departureRequest.start();
			startTimeoutTimer();
	    }

	/**
	 * A fresh search that resets the fallback mode and stores origin, time and arrival flag, then
	 * forces proximity foot search off.
	 */
	public void requestDeparturesWithoutProxFootwalk(Odv origin, long departureTime, boolean isArrival, int limit) {
		// request again without proximity foot search
		settingsAlternativesMode = null;

		if (departureRequest != null) {
			departureRequest.abort();
		}
		setLastServerContact(System.currentTimeMillis());

		// keep values for consecutive requests
		this.lastOrigin = origin;
		this.lastTimestamp = departureTime;
		this.lastIsArrival = isArrival;

		departures.clear();
		String activeEfa = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig config = AppConfig.getInstance().EfaConfigs.get(activeEfa);

		departureRequest = new DepartureRequest(origin, this);
		departureRequest.setLiveListener(this);
		departureRequest.setBaseUrl(getCurrentBaseUrl());
		if (ProfileManager.getInstance().getEfaPreferences().contains("useRealtime")) {
			if (ProfileManager.getInstance().getEfaPreferences().getInt("useRealtime", 1) == 1) {
				departureRequest.setUseRealtime(true);
			}
			else {
				departureRequest.setUseRealtime(false);
			}
		}
		else {
			departureRequest.setUseRealtime(config.UseRealtime);
		}

		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		departureRequest.setDepartureTime(departureTime, isArrival);
		ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());

		HashMap<String, String> parameters = departureRequest.getAdditionalParameters();
		HashMap<String, String> newInputParameters = new HashMap<String, String>();

		for (Iterator<String> iterator = parameters.keySet().iterator(); iterator.hasNext();) {
			String key = iterator.next();
			if (key.equals("useProxFootSearch") == false && key.equals("limit") == false) {
				newInputParameters.put(key, parameters.get(key));
			}
		}
		// The limit is written as its decimal text with no range check.
		newInputParameters.put("limit", ""+ limit);
		newInputParameters.put("useProxFootSearch", "0");
		departureRequest.setAdditionalParameters(newInputParameters);

		isRequestRunning = true;
		departureRequest.start();
		startTimeoutTimer();
	}

	/**
	 * Same flow as requestDeparturesWithoutProxFootwalk, but a limit of -1 is left out, and stop
	 * searching plus assigned-stop removal are switched on.
	 */
	public void requestDeparturesWithoutAssignedStops(Odv origin, long departureTime, boolean isArrival, int limit) {
		// request again without assigned stops
		settingsAlternativesMode = null;

		if (departureRequest != null) {
			departureRequest.abort();
		}
		setLastServerContact(System.currentTimeMillis());

		// keep values for consecutive requests
		this.lastOrigin = origin;
		this.lastTimestamp = departureTime;
		this.lastIsArrival = isArrival;

		departures.clear();
		String activeEfa = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig config = AppConfig.getInstance().EfaConfigs.get(activeEfa);

		departureRequest = new DepartureRequest(origin, this);
		departureRequest.setLiveListener(this);
		departureRequest.setBaseUrl(getCurrentBaseUrl());
		if (ProfileManager.getInstance().getEfaPreferences().contains("useRealtime")) {
			if (ProfileManager.getInstance().getEfaPreferences().getInt("useRealtime", 1) == 1) {
				departureRequest.setUseRealtime(true);
			}
			else {
				departureRequest.setUseRealtime(false);
			}
		}
		else {
			departureRequest.setUseRealtime(config.UseRealtime);
		}

		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		departureRequest.setDepartureTime(departureTime, isArrival);
		ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());

		HashMap<String, String> parameters = departureRequest.getAdditionalParameters();
		HashMap<String, String> newInputParameters = new HashMap<String, String>();

		for (Iterator<String> iterator = parameters.keySet().iterator(); iterator.hasNext();) {
			String key = iterator.next();
			if (key.equals("useProxFootSearch") == false && key.equals("limit") == false) {
				newInputParameters.put(key, parameters.get(key));
			}
		}

		if (limit != -1)
			newInputParameters.put("limit", ""+ limit);

		newInputParameters.put("useProxFootSearch", "0");
		// These two flags are set together with useProxFootSearch=0 on every call of this method.
		newInputParameters.put("doNotSearchForStops", "1");
		newInputParameters.put("deleteAssignedStops_dm", "1");
		departureRequest.setAdditionalParameters(newInputParameters);

		isRequestRunning = true;
		departureRequest.start();
		startTimeoutTimer();
	}
	
	/**
	 * Synchronized together with the getter, so a reader on another thread sees the latest stamp.
	 */
	public synchronized void setLastServerContact(long lastServerContact) {
		this.lastServerContact = lastServerContact;
	}

	public EfaConfig getEfaConfig() {
		return efaConfig;
	}

	public void setEfaConfig(EfaConfig efaConfig) {
		this.efaConfig = efaConfig;
	}

	protected void startTimeoutTimer() {
		// a pending timeout of a previous request must not abort the new one
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		// A fresh Timer is needed per request because a cancelled java.util.Timer refuses new
		// tasks.
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimerTask() {			
			@Override
			public void run() {
				// Runs on the timer thread and aborts whichever request departureRequest holds at
				// that moment. The listener gets -3 rather than a code from the request.
				departureRequest.abort();
				if (listener != null) {
					listener.onDepartureError(-3);
				}
			}
		}, HttpRequest.CONNECTION_TIMEOUT);
	}
}

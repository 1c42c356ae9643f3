/*
 * Builds an EFA trip query from origin, destination, optional via points, a time and option flags,
 * then sends it. The reply is parsed by a TripResponseHandler into the shared trips list. Each
 * trip is stamped with the session ID, the request ID and its position before the listener is
 * told. Origin and destination must be set before generateUrl or start. Aborted or failed requests
 * are resent up to three times while active. The server ID from the handler is kept for both
 * success and final failure.
 */
package com.ixvatro.efa.http.trip;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

public class TripRequest extends HttpGetRequest implements IHttpListener {

	private byte[] response;
	private TripResponseHandler handler;

	protected long calcTime = 0;
	/**
	 * Read from the config once, when the object is created.
	 */
	protected final String coordOutputFormat = AppConfig.getInstance().Map_Name;
	protected Odv destination = null;
	protected boolean isArrivalTime = false;
	private IHttpListener listener = null;
	/**
	 * The three constructors that take no listener or take origin and destination replace this
	 * with the configured count. The listener-only constructor keeps 4.
	 */
	protected int numberOfTrips = 4;
	protected Odv origin = null;

	private int retries = 0;

	/**
	 * Final and shared. Each response handler fills this same list, and getTrips returns it
	 * directly.
	 */
	private final ArrayList<Trip> trips = new ArrayList<Trip>();
	private boolean useRealtime = true;
	private boolean doNotShowTripsBeforeCalcTime = false;
	private boolean useCompanionViaCalculationParameters = false;
	protected List<ViaPoint> viaPoints = null;
	private String lastServerID = "unknown"; 

	public TripRequest() {
		this.numberOfTrips = AppConfig.getInstance().TripCalculation_NumberOfTrips;
		setBaseUrl(HttpRequest.BASE_URL);
	}

	/**
	 * Sets neither the base URL nor the configured trip count. Those must come from elsewhere
	 * before generateUrl runs.
	 */
	public TripRequest(IHttpListener listener) {
		this.listener = listener;
	}

	public TripRequest(Odv origin, Odv destination, IHttpListener listener) {
		this.origin = origin;
		this.destination = destination;
		this.listener = listener;
		this.numberOfTrips = AppConfig.getInstance().TripCalculation_NumberOfTrips;
		setBaseUrl(HttpRequest.BASE_URL);
	}

	public TripRequest(Odv origin, Odv destination, List<Odv> vias, IHttpListener listener) {
		this.origin = origin;
		this.destination = destination;
		this.listener = listener;
		this.numberOfTrips = AppConfig.getInstance().TripCalculation_NumberOfTrips;
		setBaseUrl(HttpRequest.BASE_URL);
	}

	@Override
	public void abort() {
		super.abort();
		if(handler != null)
			handler.abort();
	}

	/**
	 * Creates the list on first use. The order of adds sets the via1, via2 numbering in the URL.
	 */
	public void addVia(Odv via, int selectedMot, int interchangeTime) {
		if(viaPoints == null)
			viaPoints = new ArrayList<ViaPoint>();

		ViaPoint vp = new ViaPoint(via, selectedMot, interchangeTime);
		viaPoints.add(vp);
	}

	public void addViaPoint(ViaPoint viaPoint) {
		if(viaPoints == null)
			viaPoints = new ArrayList<ViaPoint>();
		viaPoints.add(viaPoint);
	}

	@Override
	public String generateUrl() {
		String url = getBaseUrl();
		if (!url.endsWith("/"))
			url += "/";
		url += "XML_TRIP_REQUEST2?";

		// When the server needs a session, zero IDs are sent for both the session and the request.
		if(requiresEFASession) {
			url += "sessionID=0";
			url += "&";
			url += "requestID=0";
			url += "&";
		}

		url += "language=";
		url += I18n.usedLanguage;
		url += "&";

		// A count of zero or less leaves the parameter out.
		if (numberOfTrips > 0) {
			url += "calcNumberOfTrips=" + numberOfTrips;
			url += "&";
		}

		url += "coordListOutputFormat=STRING";

		url += "&";
		url += "coordOutputFormat="+coordOutputFormat;

		url += "&";
		url += "coordOutputFormatTail=0";

		url += "&";

		if (useRealtime) {
			url += "useRealtime=1";
			url += "&";
		}

		url += "locationServerActive=1";
		url += "&";

		// Time is zero-padded to four digits, e.g. 945 becomes "0945" and 5 becomes "0005".
		if (calcTime > 0) {
			int time = DateTimeHelper.getTimeAsInt(calcTime);
			String sTime = "" + time;
			while (sTime.length() < 4) {
				sTime = "0" + sTime;
			}
			url += "itdTime=" + sTime + "&";

			// Date and time are sent only when calcTime is positive.
			int date = DateTimeHelper.getDateAsInt(calcTime);
			url += "itdDate=" + date + "&";
		}

		// Added when no time is given, or when either the config or the instance flag hides trips
		// before the calc time.
		if (calcTime <= 0 || AppConfig.getInstance().TripCalculation_DoNotShowTripsBeforeCalcTime || doNotShowTripsBeforeCalcTime) {
			url += "calcOneDirection=1&";
		}

		if (isArrivalTime) {
			url += "itdTripDateTimeDepArr=arr&";
		}

		// Origin comes first, then destination. Both must be non-null.
		url += origin.getParameterString("origin", HttpRequest.URL_CHARSET_NAME);
		url += "&";
		url += destination.getParameterString("destination", HttpRequest.URL_CHARSET_NAME);

		if(viaPoints != null) {
			// Companion mode sends each via under the same name "via". A via with a dwell time
			// adds dwellTimeMinutes and computationType=SEQUENCE. A via without one adds SEQUENCE
			// only when it is the sole via, so two vias without dwell times send no
			// computationType.
			if(useCompanionViaCalculationParameters) {
				for(int i=0; i<viaPoints.size(); i++) {
					url += "&";
					ViaPoint via = viaPoints.get(i);
					url += via.getPoint().getParameterString("via", HttpRequest.URL_CHARSET_NAME);
					if(via.getInterchangeDuration() > 0) {
						url += "&";
						url += "dwellTimeMinutes="+via.getInterchangeDuration();
						url += "&";
						url += "computationType=SEQUENCE";
					} else {
						if(viaPoints.size() == 1) {
							url += "&";
							url += "computationType=SEQUENCE";
						}
					}
				}
			} else {
				// The default mode numbers the vias. For example, one via with mot 2 and dwell 5
				// adds "addViaPos=1", "computationType=sequenceex", the via1 point parameters,
				// "mot_via1=2" and "dwellTime_via1=5". A mot of -1 is left out.
				url += "&";
				url += "addViaPos=1";

				url += "&";
				url += "computationType=sequenceex";
				for(int i=0; i<viaPoints.size(); i++) {
					ViaPoint via = viaPoints.get(i);
					String viaNumber = "via"+(i+1);
					url += "&";
					url += via.getPoint().getParameterString(viaNumber, HttpRequest.URL_CHARSET_NAME);
					if(via.getMot() != -1) {
						url += "&";
						url += "mot_"+viaNumber +"="+via.getMot();
					}
					if(viaPoints.get(i).getInterchangeDuration() > 0) {
						url += "&";
						url += "dwellTime_"+viaNumber +"="+via.getInterchangeDuration();
					}
				}
			}
		}

		// Additional parameters come after all built ones, and the permanent ones come last.
		String addPars = generateAdditionalParameterString();
		if(addPars != null && addPars.length() > 0) {
			url += "&";
			url += addPars;
		}
		if(getPermanentAdditionalParameterString() != null) {
			url += "&";
			url += getPermanentAdditionalParameterString();
		}

		return url;
	}

	public long getCalcTime() {
		return calcTime;
	}

	public Odv getDestination() {
		return destination;
	}

	public String getLastServerID() {
		return lastServerID;
	}

	public IHttpListener getListener() {
		return listener;
	}

	public int getNumberOfTrips() {
		return numberOfTrips;
	}

	public Odv getOrigin() {
		return origin;
	}

	public byte[] getResponse() {
		return response;
	}

	public ArrayList<Trip> getTrips() {
		return trips;
	}

	public boolean isDoNotShowTripsBeforeCalcTime() {
		return doNotShowTripsBeforeCalcTime;
	}

	public boolean isUseRealtime() {
		return useRealtime;
	}

	@Override
	public void onAborted(HttpRequest request) {
		// Same retry scheme as TimetableRequest: up to three resends while active, reporting
		// attempt indexes 0 to 2 of 3.
		if(isActive() && retries < 3) {
			retries++;
			String url = generateUrl();
			this.setActive(true);	
			HttpRequest.request(url, this);
			if(listener instanceof IHttpStateListener) {
				IHttpStateListener stateListener = (IHttpStateListener) listener;
				stateListener.onRetry(request, retries-1, 3);
			}
		} else {
			setReturnCode(request.getReturnCode());
			// The handler is null if no response was ever parsed, so "unknown" is kept.
			lastServerID = handler != null ? handler.getServerID() : "unknown";
			if (listener != null)
				listener.onAborted(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (isActive()) {
			// A new handler is created for each response. It fills the shared trips list and
			// receives the live listener.
			handler = new TripResponseHandler(trips, this);
			handler.setLiveListener(getLiveListener());
			long loadingTime = System.currentTimeMillis();
			response = HttpRequest.readStreamToArray(request.getInputStream());
			HttpRequest.parseXmlResponse(response, handler);
			// Skipped entirely if abort() deactivated the handler while it was parsing.
			if(handler.isActive()) {
				loadingTime = System.currentTimeMillis() - loadingTime;
				Log.v("TripRequest", "Parsing took " + loadingTime + "ms.");
				lastServerID = handler.getServerID();

				// Each trip gets its list index as its result index, along with the shared session
				// and request IDs from this response.
				for (int i = 0; i < trips.size(); i++) {
					Trip trip = trips.get(i);
					trip.setSessionId(handler.getSessionID());
					trip.setRequestId(handler.getRequestID());
					trip.setResultIndex(i);
				}
				setReturnCode(request.getReturnCode());
				if (listener != null)
					listener.onResponseReceived(this);
			}
		}
	}

	/**
	 * A calcTime of zero or less sends no itdTime or itdDate and forces calcOneDirection.
	 */
	public void setCalcTime(long calcTime, boolean isArrivalTime) {
		this.calcTime = calcTime;
		this.isArrivalTime = isArrivalTime;
	}

	public void setDestination(Odv destination) {
		this.destination = destination;
	}

	public void setDoNotShowTripsBeforeCalcTime(boolean doNotShowTripsBeforeCalcTime) {
		this.doNotShowTripsBeforeCalcTime = doNotShowTripsBeforeCalcTime;
	}

	public void setListener(IHttpListener listener) {
		this.listener = listener;
	}

	public void setNumberOfTrips(int numberOfTrips) {
		this.numberOfTrips = numberOfTrips;
	}

	public void setOrigin(Odv origin) {
		this.origin = origin;
	}

	public void setUseCompanionViaCalculationParameters(boolean useCompanionViaCalculationParameters) {
		this.useCompanionViaCalculationParameters = useCompanionViaCalculationParameters;
	}

	public void setUseRealtime(boolean useRealtime) {
		this.useRealtime = useRealtime;
	}

	@Override
	public void start() {
		String url = generateUrl();

		// Tracking events are sent before the request. This reads the origin and destination, so
		// both must be non-null here as well.
		StateManager.getInstance().trackEvent("TripRequest", "OriginType", origin.getType(), 1);
		String desc = origin.getFullName() + " ["+origin.getType() + ";" + origin.getID()+"]";
		StateManager.getInstance().trackEvent("TripRequest", "Origin", desc, 1);

		StateManager.getInstance().trackEvent("TripRequest", "DestinationType", destination.getType(), 1);
		desc = destination.getFullName() + " ["+destination.getType() + ";" + destination.getID()+"]";
		StateManager.getInstance().trackEvent("TripRequest", "Destination", desc, 1);

		String parString = ProfileManager.getInstance().getTripParameterString();
		StateManager.getInstance().trackEvent("TripRequest", "Settings", parString, 1);
		
		this.setActive(true);
		HttpRequest.request(url, this);
	}

	/**
	 * Sends the given URL without building it or tracking it. A retry from onAborted still sends
	 * generateUrl's URL instead.
	 */
	public void start(String url) {
		this.setActive(true);
		HttpRequest.request(url, this);
	}

	public String toDescriptiveString() {
		// Requires origin and destination to be set, since their names are read directly.
		return "CalcTime: "+ DateTimeHelper.getTimeStringHHMMSS(calcTime)+" orig: "+getOrigin().getFullName() + " dest: "+getDestination().getFullName() + " parameters: "+ getAdditionalParametersAsString();
	}
}

/*
 * Builds and sends a request that asks the server to price a trip that has already been
 * calculated, for a given list of fare zones, and gathers the tickets it returns. generateUrl
 * turns the trip's legs into numbered "pr" parameters and puts language, network and zone
 * parameters in front of them. Before that it drops leading and trailing walking legs and
 * artificial interchanges. start sends that URL through HttpRequest with this object as the
 * listener. onResponseReceived parses the XML response and then hands this request to the caller's
 * listener, while onAborted either resends a regenerated URL or forwards the abort. generateUrl
 * reads trip and zones, which only the trip-and-zones constructor sets.
 */
package com.ixvatro.efa.http.trip;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TripRequestWithFilteredFares extends TripRequest implements IHttpListener
{
	

    private byte[] response;
    protected long calcTime = 0;
    protected final String coordOutputFormat = AppConfig.getInstance().Map_Name;
    protected Odv destination = null;
    protected boolean isArrivalTime = false;
    private IHttpListener listener=null;
    /**
     * Starts at 4; the constructors that read the configuration replace it with the configured
     * trip count.
     */
    protected int numberOfTrips = 4;
    protected Odv origin = null;
    /**
     * Retry counter for onAborted, which resends only while the counter is below 3 and increments
     * it on each resend.
     */
    private int retries = 3;
    
    private final ArrayList<Trip> trips = new ArrayList<Trip>();
	

	/**
	 * Cleared at the start of each response and then handed to the response handler, so tickets
	 * from an earlier response never carry over.
	 */
	private final ArrayList<Ticket> tickets = new ArrayList<Ticket>();

    private boolean useRealtime = true;
    private boolean doNotShowTripsBeforeCalcTime = false;
    private boolean useCompanionViaCalculationParameters = false;
    protected List<ViaPoint> viaPoints = null;
    private String lastServerID= "unknown";
	private Trip trip;
	private ArrayList<String> zones;
    
    
    /**
     * Takes the trip count from the configuration and points the request at the shared base URL.
     */
    public TripRequestWithFilteredFares()
    {
    	super();
    	numberOfTrips =  AppConfig.getInstance().TripCalculation_NumberOfTrips;
		this.setBaseUrl(HttpRequest.BASE_URL);
    }
    
    /**
     * Sets only the listener here; the trip count keeps its default of 4 and no base URL is set by
     * this constructor.
     */
    public TripRequestWithFilteredFares(IHttpListener l)
    {
    	listener = l;
    }
    
    
    /**
     * Stores the endpoints that getOrigin, getDestination and toDescriptiveString read; trip and
     * zones are left null.
     */
    public TripRequestWithFilteredFares(Odv origin,
            Odv destination, List<Odv> vias,
            IHttpListener l)
    {
    	this.origin = origin;
		this.destination = destination;
		listener =l;
        numberOfTrips =  AppConfig.getInstance().TripCalculation_NumberOfTrips;
		this.setBaseUrl(HttpRequest.BASE_URL);
    }
    
    /**
     * The only constructor that sets trip and zones, the two inputs generateUrl depends on.
     */
    public TripRequestWithFilteredFares(Trip trip, ArrayList<String> zones, IHttpListener l)
    {
    	this.trip = trip;
		listener = l;
		// Copies the zone list, so later changes to the caller's list don't alter the zone
		// parameters of this request.
		this.zones = new ArrayList<String> (zones);
        numberOfTrips =  AppConfig.getInstance().TripCalculation_NumberOfTrips;
		this.setBaseUrl(HttpRequest.BASE_URL);
    }
    
    
	@Override
    public void abort()
    {
        super.abort();
    }
	
    @Override
    public void addVia(Odv via, int mot, int interchangeDuration)
    {
        // The via list is created lazily on the first added via and stays null until then;
        // addViaPoint follows the same rule.
        if (viaPoints == null)
        {
            viaPoints = new ArrayList<ViaPoint>();
        }
        ViaPoint viaPoint = new ViaPoint(via, mot, interchangeDuration);
        viaPoints.add(viaPoint);
    }
    
    @Override
    public void addViaPoint(ViaPoint viaPoint)
    {
        if (viaPoints == null)
        {
            viaPoints = new ArrayList<ViaPoint>();
        }
        viaPoints.add(viaPoint);
    }
    
    @Override
    public String generateUrl()
    {
        String url = getBaseUrl();
        // Adds a slash only when the base lacks one, so the request name always follows a single
        // separator from a base without a trailing slash.
        if (!url.endsWith("/"))
        {
            url += "/";
        }
        
       
        
        url += "XML_ADDFARES2TRIP_REQUEST?";
        
        // When an EFA session is required, session and request IDs of 0 are sent ahead of the
        // other parameters.
        if (requiresEFASession)
        {
        
			url += "sessionID=0";
	    	url += "&";
	    	
	        url = url+"requestID=0"+"&";
        }
        
        url +=  "language="+I18n.usedLanguage;
    	url += "&";
    	url +=  "network=vvs";
    	
    	url += "&";
    	
    	// Adds one "zone=" parameter per zone, in list order; duplicates are sent as given and an
    	// empty list adds none. Each parameter ends with "&", which the leg parameters written
    	// below rely on.
    	for (String z : zones)
        {
    		url +=  "zone="+z;
        	url += "&";
        }
    	
    	
    	ArrayList<PartialTrip> partialTrips = new ArrayList<PartialTrip>();
    	ArrayList<PartialTrip> partialTripsToRemove = new ArrayList<PartialTrip>();
    	// Works on a separate list, so removing legs below does not touch the list that holds the
    	// trip's legs.
    	partialTrips.addAll(trip.getPartialTrips());
    	
    	// first remove walks and drive walks from the beginning
    	for (int i = 0; i < partialTrips.size() && (partialTrips.get(i).getMot()== 99 || partialTrips.get(i).getMot() == 100); i++)
    	{
    		// The loop stops at the first leg whose mode is not 99 or 100, so only the run at the
    		// start is collected; walks between vehicle legs stay.
    		partialTripsToRemove.add(partialTrips.get(i));
    	}
    	
    	// then remove walks and drive walks from the end
    	for (int i = partialTrips.size()-1; i >= 0 && (partialTrips.get(i).getMot()== 99 || partialTrips.get(i).getMot() == 100); i--)
		{
			partialTripsToRemove.add(partialTrips.get(i));
		}
    	
    	// remove all artificial interchanges
    	for (int i = 0; i < partialTrips.size(); i++)
		{
			if (partialTrips.get(i).isArtificialInterchange())
				partialTripsToRemove.add(partialTrips.get(i));
		}
    	
    	// For a trip made only of walking legs, each leg is collected twice, once per direction.
    	// removeAll still drops them all and leaves no legs, so no pr parameters are written.
    	if (partialTripsToRemove.size() > 0)
    		partialTrips.removeAll(partialTripsToRemove);
    	
    	// Counts only the legs that are written, so pr numbers stay contiguous: legs A→B, B→B, B→C
    	// become pr1 and pr2.
    	int tripNumber = 0;
    	for (int j = 1; j <= partialTrips.size(); j++)
    	{
    		PartialTrip pt = partialTrips.get(j-1);
    		if (!pt.getOrigin().getID().equals(pt.getDestination().getID()))
        	{
    			tripNumber++;
        		// One Calendar is reused and reset to each point's planned time just before its
        		// hour and minute are read, in the default time zone.
        		Calendar cal = Calendar.getInstance();
	    		Odv startOdv = pt.getOrigin();
	    		cal.setTimeInMillis(startOdv.getPlannedTime());
	    		url +=  "pr"+tripNumber+"OID="+startOdv.getID();
	    		url += "&";
	    		// Area and platform are optional and are sent only when they are non-null and
	    		// non-empty; the same rule applies to the destination and to each passed stop.
	    		if (startOdv.getArea() != null && !"".equals(startOdv.getArea()))
	    		{
		    		url +=  "pr"+tripNumber+"OArea="+startOdv.getArea();
		    		url += "&";
	    		}
	    		if (startOdv.getDivaPlatform() != null && !"".equals(startOdv.getDivaPlatform()))
	    		{
		    		url +=  "pr"+tripNumber+"OPlatform="+startOdv.getDivaPlatform();
		    		url += "&";
	    		}
		    	url +=  "pr"+tripNumber+"ODate="+DateTimeHelper.getDateString(startOdv.getPlannedTime(), "yyyyMMdd");
		    	url += "&";
		    	// The time is sent as four digits, hour then minute, each zero padded; 9:05
		    	// becomes "0905" and seconds are dropped.
		    	url +=  "pr"+tripNumber+"OTime="+String.format("%02d", cal.get(Calendar.HOUR_OF_DAY))+String.format("%02d", cal.get(Calendar.MINUTE));
		    	url += "&";
		    	Odv destOdv = pt.getDestination();
	    		cal.setTimeInMillis(destOdv.getPlannedTime());
		    	url +=  "pr"+tripNumber+"DID="+destOdv.getID();
		    	url += "&";
		    	
		    	if (destOdv.getArea() != null && !"".equals(destOdv.getArea()))
	    		{
		    		url +=  "pr"+tripNumber+"DArea="+destOdv.getArea();
		    		url += "&";
	    		}
		    	
		    	if (destOdv.getDivaPlatform() != null && !"".equals(destOdv.getDivaPlatform()))
	    		{
		    		url +=  "pr"+tripNumber+"DPlatform="+destOdv.getDivaPlatform();
		    		url += "&";
	    		}
		    	
		    	url +=  "pr"+tripNumber+"DDate="+DateTimeHelper.getDateString(destOdv.getPlannedTime(), "yyyyMMdd");
		    	url += "&";
		    	url +=  "pr"+tripNumber+"DTime="+String.format("%02d", cal.get(Calendar.HOUR_OF_DAY))+String.format("%02d", cal.get(Calendar.MINUTE));
		    	url += "&";
		    	Line line = pt.getLine();
		    	// The line parameter is skipped when the line's EFA ID is the literal "::::".
		    	if (!"::::".equals(line.getEfaLineID())){
		    		url +=  "pr"+tripNumber+"L="+line.getEfaLineID();
		    		url += "&";
				}
		    	if (pt.getTripCode()!= null && !"".equals(pt.getTripCode()))
		    	{
		    			url +=  "pr"+tripNumber+"tC="+pt.getTripCode();
		    			url += "&";
		    	}
		    	
		    	// Passed stops are numbered from 1 within their own leg, giving names such as
		    	// pr1sS1ID and pr1sS2ID.
		    	for (int i = 1; i <= pt.getPassedStops().size(); i++)
		    	{
		    		Odv passedStop = pt.getPassedStops().get(i-1);
		    		cal.setTimeInMillis(passedStop.getPlannedTime());
		    		url +=  "pr"+tripNumber+"sS"+i+"ID="+passedStop.getID();
			    	url += "&";
			    	if (passedStop.getArea() != null && !"".equals(passedStop.getArea()))
		    		{
			    		url +=  "pr"+tripNumber+"sS"+i+"Area="+passedStop.getArea();
			    		url += "&";
		    		}
			    	if (passedStop.getDivaPlatform() != null && !"".equals(passedStop.getDivaPlatform()))
		    		{
			    		url +=  "pr"+tripNumber+"sS"+i+"Platform="+passedStop.getDivaPlatform();
			    		url += "&";
		    		}
			    	// Time values of -1, 0 and a third fixed sentinel all count as absent. The
			    	// first stop sends only its departure time. If that time is absent, the code
			    	// falls through to the branches below.
			    	if (i == 1 && passedStop.getAdditionalStopInformation().departurePlannedTime != -1 
			    			&& passedStop.getAdditionalStopInformation().departurePlannedTime != 0 
			    			&& passedStop.getAdditionalStopInformation().departurePlannedTime != -62170160400000l)
			    	{
			    		cal.setTimeInMillis(passedStop.getAdditionalStopInformation().departurePlannedTime);
			    		url +=  "pr"+tripNumber+"sS"+i+"DepDate="+DateTimeHelper.getDateString(passedStop.getAdditionalStopInformation().departurePlannedTime, "yyyyMMdd");
				    	url += "&";
				    	url +=  "pr"+tripNumber+"sS"+i+"DepTime="+String.format("%02d", cal.get(Calendar.HOUR_OF_DAY))+String.format("%02d", cal.get(Calendar.MINUTE));
				    	url += "&";
			    	}
			    	else if (i-1 == pt.getPassedStops().size() - 1 
			    			&& passedStop.getAdditionalStopInformation().arrivalPlannedTime != -1 
			    			&& passedStop.getAdditionalStopInformation().arrivalPlannedTime != 0 
			    			&& passedStop.getAdditionalStopInformation().arrivalPlannedTime != -62170160400000l )
			    	{
			    		// Reached for the last stop, or for a single-stop leg whose stop lacks a
			    		// departure time; only the arrival time is sent.
			    		cal.setTimeInMillis(passedStop.getAdditionalStopInformation().arrivalPlannedTime);
			    		url +=  "pr"+tripNumber+"sS"+i+"ArrDate="+DateTimeHelper.getDateString(passedStop.getAdditionalStopInformation().arrivalPlannedTime, "yyyyMMdd");
				    	url += "&";
				    	url +=  "pr"+tripNumber+"sS"+i+"ArrTime="+String.format("%02d", cal.get(Calendar.HOUR_OF_DAY))+String.format("%02d", cal.get(Calendar.MINUTE));
				    	url += "&";
			    	}
			    	else
			    	{
			    		// Middle stops, and a first stop that lacks a departure time and isn't
			    		// handled by the arrival branch, get every time that is present; a stop
			    		// with neither time gets no time parameters.
			    		if (passedStop.getAdditionalStopInformation().departurePlannedTime != -1 
					    		&& passedStop.getAdditionalStopInformation().departurePlannedTime != 0 
					    		&& passedStop.getAdditionalStopInformation().departurePlannedTime != -62170160400000l)
				    	{
				    		cal.setTimeInMillis(passedStop.getAdditionalStopInformation().departurePlannedTime);
				    		url +=  "pr"+tripNumber+"sS"+i+"DepDate="+DateTimeHelper.getDateString(passedStop.getAdditionalStopInformation().departurePlannedTime, "yyyyMMdd");
					    	url += "&";
					    	url +=  "pr"+tripNumber+"sS"+i+"DepTime="+String.format("%02d", cal.get(Calendar.HOUR_OF_DAY))+String.format("%02d", cal.get(Calendar.MINUTE));
					    	url += "&";
				    	}
			    		if (passedStop.getAdditionalStopInformation().arrivalPlannedTime != -1 
				    			&& passedStop.getAdditionalStopInformation().arrivalPlannedTime != 0 
				    			&& passedStop.getAdditionalStopInformation().arrivalPlannedTime != -62170160400000l)
			    		{
			    			cal.setTimeInMillis(passedStop.getAdditionalStopInformation().arrivalPlannedTime);
			    			url +=  "pr"+tripNumber+"sS"+i+"ArrDate="+DateTimeHelper.getDateString(passedStop.getAdditionalStopInformation().arrivalPlannedTime, "yyyyMMdd");
			    			url += "&";
			    			url +=  "pr"+tripNumber+"sS"+i+"ArrTime="+String.format("%02d", cal.get(Calendar.HOUR_OF_DAY))+String.format("%02d", cal.get(Calendar.MINUTE));
			    			url += "&";
			    		}
			    	}
		    	}
        	}
    	}
    	
    	
    	// The generated parameters come first, then the permanent ones, and each is appended only
    	// when present.
    	String additional = this.generateAdditionalParameterString();
		if (additional != null && additional.length() > 0 )
		{
			url += "&";
			url += additional;
		}
		if (getPermanentAdditionalParameterString()!= null)
		{
			url += "&";
			url += getPermanentAdditionalParameterString();
		}
    	// Only spaces are escaped; any other characters in IDs, zones or parameters pass through
    	// as they are.
    	return url.replaceAll(" ", "%20");
        
    }


    @Override
    public long getCalcTime()
    {
        return calcTime;
    }

    
    @Override
    public Odv getDestination()
    {
        return destination;
    }

  

    @Override
    public String getLastServerID()
    {
        return this.lastServerID;
    }


    @Override
    public IHttpListener getListener()
    {
        return listener;
    }

	


	@Override
	public int getNumberOfTrips()
    {
        return numberOfTrips;
    }

    @Override
    public Odv getOrigin()
    {
        return origin;
    }

   

    @Override
    public byte[] getResponse()
    {
        return response;
    }

    @Override
    public ArrayList<Trip> getTrips()
    {
        return trips;
    }

	public ArrayList<Ticket> getTickets() 
	{
		return tickets;
	}

    @Override
    public boolean isDoNotShowTripsBeforeCalcTime()
    {
        return doNotShowTripsBeforeCalcTime;
    }


    @Override
    public boolean isUseRealtime()
    {
        return useRealtime;
    }

    @Override
    public void onAborted(HttpRequest request)
    {
        // Resends only while the request is still active and fewer than 3 retries have been used,
        // regenerating the URL from the current trip and zones.
        if (isActive() && retries < 3)
        {
            retries++;
            String url = generateUrl();

            setActive(true);
            HttpRequest.request(url, this);
            if (listener instanceof IHttpStateListener)
            {
                IHttpStateListener notify = (IHttpStateListener) listener;
                // State listeners get the retry count from before this increment, so when retries
                // goes from 0 to 1 the listener sees 0, with 3 as the maximum.
                notify.onRetry(request, retries - 1, 3);
            }
        }
        else
        {
            // Copies the return code of the failed request onto this object, because the listener
            // receives this request rather than the HttpRequest.
            this.setReturnCode(request.getReturnCode());
            if (listener != null)
            {
                listener.onAborted(this);
            }
        }
    }

    @Override
    public void onContentUpdate(HttpRequest request)
    {

    }

    @Override
    public void onResponseReceived(HttpRequest request)
    {
    	// Cleared before parsing, so a response without tickets leaves the list empty rather than
    	// keeping older entries.
    	tickets.clear();
    	
    	// The handler is given this request as well as the tickets list.
    	TripWithFilteredFaresResponseHandler handler = new TripWithFilteredFaresResponseHandler(tickets, this);
        byte[] b = HttpRequest.readStreamToArray(request.getInputStream());
        HttpRequest.parseXmlResponse(b, handler);
        
        // The listener is called only after parsing has finished, so it sees the state left by
        // this response; it receives this object, not the HttpRequest.
        if (listener != null)
        {
            listener.onResponseReceived(this);
        }
        
    }

    @Override
    public void setCalcTime(long calcTime, boolean isArrivalTime)
    {
        // isArrivalTime records whether calcTime is an arrival time rather than a departure time.
        this.calcTime = calcTime;
        this.isArrivalTime = isArrivalTime;
    }

    @Override
    public void setDestination(Odv destination)
    {
        this.destination = destination;
    }

    @Override
    public void setDoNotShowTripsBeforeCalcTime(boolean showTripsBeforeCalcTime)
    {
        this.doNotShowTripsBeforeCalcTime = showTripsBeforeCalcTime;
    }

    

    @Override
    public void setListener(IHttpListener listener)
    {
        this.listener = listener;
    }

   
    @Override
    public void setNumberOfTrips(int numberOfTrips)
    {
        this.numberOfTrips = numberOfTrips;
    }

    @Override
    public void setOrigin(Odv origin)
    {
        this.origin = origin;
    }

    @Override
    public void setUseCompanionViaCalculationParameters(boolean useCompanionViaCalculationParameters)
    {
        this.useCompanionViaCalculationParameters = useCompanionViaCalculationParameters;
    }

    @Override
    public void setUseRealtime(boolean useRealtime)
    {
        this.useRealtime = useRealtime;
    }

    @Override
    public void start()
    {
        // Unlike start(String), this does not call setActive(true); isActive is what gates
        // resending in onAborted.
        String url = generateUrl();

        HttpRequest.request(url, this);
    }
    
    @Override
    public void start(String url)
    {
        // Marks the request active before sending, which onAborted checks before it resends.
        setActive(true);
        HttpRequest.request(url, this);
    }

    @Override
    public String toDescriptiveString()
    {
        // Needs origin and destination to be set, through the origin-destination constructor or
        // the setters; calcTime is shown as hours, minutes and seconds.
        return "CalcTime: " + DateTimeHelper.getTimeStringHHMMSS(calcTime) 
            + " orig: " + this.getOrigin().getFullName() + " dest: " + 
            this.getDestination().getFullName() + " parameters: " +this.getAdditionalParametersAsString();
    }

}

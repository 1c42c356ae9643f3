package com.ixvatro.common.hermes;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.ixvatro.common.hermes.policies.CyclePathPolicy;
import com.ixvatro.common.hermes.policies.HermesPolicy;
import com.ixvatro.common.hermes.policies.PrivateTransportPolicy;
import com.ixvatro.common.hermes.policies.PublicTransportPolicy;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.tracking.TrackingService;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.IGlobalDataManager;
import com.ixvatro.common.util.RingBuffer;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.VehicleInfo;
import com.ixvatro.efa.util.TwoReturnValues;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * The main class of the Hermes module. This is a finite state machine (FSM).
 * Every event put on an event queue is processed on a thread other than the UI thread. 
 * An HermesEvent can be a GPS event or an alarm manager event.
 * At every result or warning a call-back is notified. Afterwards a policy might
 * further refine events - there are multiple ways to process, depending
 * on if the user walks, rides bike, ...
 */
public class Hermes implements Runnable{
	private static final int ALLOWED_BACKWARDS_ROUTE_SEGMENTS = 3;
	
	private static final long INITPHASE_DURATION_ON_ROUTE = 2*60*1000;
	private static final double ORIGIN_OF_TRIP_TOO_FAR_AWAY_TRESHOLD = 500.0; // 500m
	private static final float MAX_ACCURACY_TRESHOLD = 30.0f;
	private static final float IGNORE_ACCURACY_TRESHOLD = 2000.0f;
	public static final int INDEX_OF_FIRST_TRIP_EVENT = 1;
	static final String LOG_TAG = "Hermes";	
	private static final double ALLOWED_DEVIATION_FROM_ROUTE = 30;
	private static final double MAX_DEVIATION_FROM_ROUTE = 40;
	public static final int RECALCULATION_REASON_OFF_ROUTE = 0;
	public static final int RECALCULATION_REASON_DELAYED = 1;
	public static final int RECALCULATION_REASON_TOO_EARLY = 2;
	public static final int RECALCULATION_REASON_HAS_MISSED_VEHICLE = 3;
	public static final int RECALCULATION_REASON_NOT_REACHABLE = 4;

	
	
	public static class TripEventStates {
		public boolean aheadOfRouteInformed = false;
		public boolean approachingInformed = false;
		public boolean delayedInformed = false;
		public boolean speedUpInformed = false;
		public boolean hasMissedVehicleInformed = false;
		public boolean isTooEarlyInformed = false;
		public boolean earlierTripPossible = false;
		public boolean isNotReachableInformed = false;
	}

	static class CoordRequestListener implements IHttpListener {
		@Override
		public void onAborted(HttpRequest request) {}

		@Override
		public void onContentUpdate(HttpRequest request) {}

		@Override
		public void onResponseReceived(HttpRequest request) {}
	}

	
	
	// the trip events of the current trip
	List<HermesTripEvent> tripEventsOfCurrentTrip = new ArrayList<HermesTripEvent>();
	// the points of the route of the current trip
	private List<RoutePoint> routePointsPoints = new ArrayList<RoutePoint>();
	
	private long currentTime = 0;
	private long startTime = 0;
	
	// current Policy that is used
	private HermesPolicy policy = null;
	// a reference to the context. The application owns this pointer.
	private final Context context;
	
	private final IGlobalDataManager manager;
	// this callback is used to communicate with the outside world (the app). 
	HermesCallback callback;
	TripEventStorage tripEventStorage = null;
	
	// a queue of events that are to be processed by the Hermes FSM. 
	private final BlockingQueue<HermesEvent> eventQueue;
	// target TripEvent is the TripEvent we expect the user to arrive next
	volatile HermesTripEvent ted = null;
	private volatile HermesTripEvent tet = null;
	
	// the TripEvent for which we last received an ENTER_VEHICLE message.
	volatile HermesTripEvent currentEvent = null;
	
	// used for calculation of ATD
	private Long tetApproachingTime = -1l;
	Double tedDistance = Double.MAX_VALUE;
	
	private long updateInterval;
	
	private long lastAccuratePosUpdate = android.os.SystemClock.elapsedRealtime();
	private long lastInaccuratePosUpdate = android.os.SystemClock.elapsedRealtime();
	
	private int previousIndexOfMinTripPoint = -1;
	
	private int movingBackwardsCounter = 0;
	private long timeOfFirstTripEvent;
	private long newTripSelectedAt;
	
	private long tripSelectedTime = 0;
	
	// 50, 10 seems reasonable. Problem is, that older accuracy 
	// readings overwrite the current ones.
	RingBuffer<Float> accuracyBuffer = new RingBuffer<Float>(50);
	private HermesTripEvent approachingTripEvent;
	
	private int previousApproachingTripEventIndex = -1;
	private RingBuffer<TwoReturnValues<RoutePoint,Double>> closestPointHistory;
	private double maxDeviationFromRoute = MAX_DEVIATION_FROM_ROUTE;
	
	private long localClockOffsetToNTPServer;

	
	final CurrentPositionObserver currentPositionObserver;
	private int currentTripEventIndex;

	private static int INSTANCE_COUNTER = 0;

	/**
	 * Constructs a Hermes object by setting all relevant members.
	 * @param context the App context. Used for updating the view.
	 * @param events a BlockingQueue in which incoming events are added to.
	 * @param listener a listener which is called whenever a result or warning is 
	 * 	to be delivered to the live application
	 */
	public Hermes(final Context context, IGlobalDataManager manager, final BlockingQueue<HermesEvent> events, HermesCallback listener){
		if(manager == null || events == null || listener == null){
			throw new IllegalArgumentException("Don't give me null parameters!");
		}
		Log.d(LOG_TAG , "HERMES C'tor called at " +System.currentTimeMillis());
		
		this.context = context;
		synchronized (this) {
			INSTANCE_COUNTER ++;
			Log.d(LOG_TAG , "INSTANCE_COUNTER: " + INSTANCE_COUNTER);
		}
		
		this.manager = manager;
		this.eventQueue = events;
		this.callback = listener;
		
		initDataStructures();
		this.currentPositionObserver = new CurrentPositionObserver(context);
	}

	/**
	 * @param te
	 * @param distance in meters.
	 */
	public void approachingTripEventDistance(HermesTripEvent te,  	double distance) {
		final int teIndex = tripEventsOfCurrentTrip.indexOf(te);
		// Approaching is reported at most once per event, and only for an event further along the
		// trip than the last one reported. indexOf returns -1 for an event that is not in the
		// list, so such an event is never reported.
		Log.d(LOG_TAG , "PROGRESS called with te: " + te + " distance: " + distance + " teIndex: " + teIndex + " " + previousApproachingTripEventIndex);

		
		if(teIndex > this.previousApproachingTripEventIndex 
				&& !te.isApproached()){
			te.setApproached(true);
			Log.i(LOG_TAG, "MESSAGE: Approaching in "+distance+"m trip event "+te.toString() +
					" equal? " + te.equals(approachingTripEvent)
					);
			this.
			callback.onResult(HermesListener.MessageHeaders.APPROACHING_TRIP_EVENT_DISTANCE, 
					te,
					distance);
			
			this.approachingTripEvent = te;
			this.previousApproachingTripEventIndex = teIndex;
			locationUpdatesIntervalCheck();

		} 
	}
	/**
	 * 
	 * @param te
	 * @param approachingTime in minutes
	 */
	public void approachingTripEventTime(HermesTripEvent te, long approachingTime) {
		final int teIndex = tripEventsOfCurrentTrip.indexOf(te);
		Log.d(LOG_TAG , "PROGRESS called with te: " + te + " approachingTime: " + approachingTime + " teIndex: "+teIndex+" prev: " + previousApproachingTripEventIndex);
		// This uses the same once-only, forward-only rule as approachingTripEventDistance. Both
		// methods share previousApproachingTripEventIndex, so a distance message and a time
		// message never both fire for the same or an earlier event.
		if(teIndex > this.previousApproachingTripEventIndex
				&& !te.isApproached()){
			// we have not approached this TripEvent yet
			te.setApproached(true);
			Log.i(LOG_TAG, "MESSAGE: Approaching in "+approachingTime+"min trip event "+te.toString() +
					" equal? " + te.equals(approachingTripEvent));
			this.
			callback.onResult(HermesListener.MessageHeaders.APPROACHING_TRIP_EVENT_TIME, te, approachingTime);
			approachingTripEvent = te;
			this.previousApproachingTripEventIndex = teIndex;
			locationUpdatesIntervalCheck();
		} 
	}
	
	/**
	 * This returns -1 until the history is at least half full (5 of the 10 entries after
	 * initDataStructures). The caller takes the max with maxDeviationFromRoute, so the -1 never
	 * reaches a threshold directly.
	 */
	private double averageOfPreviousDistancesFromRoute() {

		double average;
		// The capacity is halved with integer division. With a capacity of 10, an average is
		// produced from the 5th stored result on.
		if(closestPointHistory.size() < closestPointHistory.getCapacity()/2){
			average = -1;			
		} else{
			
			double sumDistances = 0;
			for(TwoReturnValues<RoutePoint,Double> pastResult : closestPointHistory){
				sumDistances += pastResult.secondValue;
			}
			average = sumDistances/closestPointHistory.size();
		}
		return average;
	}

	/**
	 * Calculates the road segment, where a point is closest to.
	 * @param currentOdv The point to which the road segment closest point should be found. 
	 * Can be static or moving (current coordinate).
	 * @return An object with the following semantics: 
	 * first value: the road segment where the point is closest to
	 * second value: the distance between point and closest point
	 */
	protected TwoReturnValues<RoutePoint,Double> closestPointOnRoute(Odv currentOdv) {
		// This is a point-to-segment projection over every consecutive pair of route points. It
		// treats the coordinates as planar, so the distance is in whatever units getCoordX and
		// getCoordY use. With fewer than two route points the loop does not run, and the result is
		// (0,0) at distance Double.MAX_VALUE.
		TwoReturnValues<RoutePoint,Double> result = new TwoReturnValues<RoutePoint,Double>();
		int indexOfMinTripPoint = 0;
		double minDistance = Double.MAX_VALUE;
		double ipX = 0 ;
		double ipY = 0 ;
		
		// calculate the point on the route segment (point2point) which
		// has the smallest distance to the currentPosition.
		for(int i = 0; i< routePointsPoints.size()-1; i++){
			RoutePoint point1 = routePointsPoints.get(i);
			RoutePoint point2 = routePointsPoints.get(i+1);
			double p1xC = currentOdv.getCoordX()-point1.x;
			double p1yC = currentOdv.getCoordY()-point1.y;
			double p2xp1x = point2.x-point1.x;
			double p2yp1y = point2.y-point1.y;
			
			//projection of point1 to point2
			double dot = p1xC*p2xp1x + p1yC*p2yp1y;
			double lenSQ = p2xp1x*p2xp1x+p2yp1y*p2yp1y;
			// A zero-length segment (two equal points) gives lenSQ 0, and param becomes NaN or
			// infinite. NaN fails both comparisons and falls through to the interpolation branch.
			double param = dot / lenSQ;
			
			double xx;
			double yy;
			
			// The projection is clamped to the segment. For example, with point1 (0,0), point2
			// (10,0) and the position (15,3), param is 1.5 and the closest point is point2, giving
			// a distance of sqrt(25+9) ≈ 5.83.
			if (param < 0){
				xx = point1.x;
				yy = point1.y;
			} else if (param > 1) {
				xx = point2.x;
				yy = point2.y;
			} else {
				xx = point1.x + param * p2xp1x;
				yy = point1.y + param * p2yp1y;
			}

			double x = currentOdv.getCoordX();
			double y = currentOdv.getCoordY();
			double distance = Math.sqrt((x-xx)*(x-xx)+(y-yy)*(y-yy));
			
			// The strict less-than keeps the first segment on ties, so the lowest index wins when
			// two segments are equally close.
			if(distance < minDistance){
				minDistance = distance;
				ipX = xx;
				ipY = yy;
				indexOfMinTripPoint = i;
			}
		}
		
		//If the closest point of one routesegment has the lowest distance for more than n times 
		//consective, we assume, that we are moving backwards on the route 
		//or our GPS signal is getting worse
		if(indexOfMinTripPoint < previousIndexOfMinTripPoint){
			this.movingBackwardsCounter++;
		}
		else if(indexOfMinTripPoint > previousIndexOfMinTripPoint) {
			//user has progressed to the next segment. Reset counter.
			movingBackwardsCounter = 0;
		}
		// This is updated on every call, including calls for inaccurate positions, so inaccurate
		// fixes also move the backwards counter.
		previousIndexOfMinTripPoint = indexOfMinTripPoint;
		
		float x= (float) currentOdv.getCoordX();
		float y= (float) currentOdv.getCoordY();
		
		result.firstValue = new RoutePoint(ipX,ipY);
		result.secondValue = minDistance;

		// minVector is built but never read or returned.
		Route minVector = new Route();
		minVector.addPoint(new RoutePoint(x, y));
		minVector.addPoint(new RoutePoint((float) ipX, (float) ipY));
		
		return result;
	}
	
	
	protected boolean destinationReached(){
		if(currentEvent == null){
			return false;
		} else {
			// The second-to-last event counts as the destination. This means the trip list is
			// expected to end with one trailing event, such as REACHED_DESTINATION, and to have at
			// least two entries.
			HermesTripEvent lastReasonable = tripEventsOfCurrentTrip.get(tripEventsOfCurrentTrip.size()-2);
			return currentEvent.equals(lastReasonable);
		}
	}

	/**
	 * If the user wants to go by public transport to his destination
	 * the actual route might differ from the originally planned route
	 * (due to PT delays)
	 * If the user walks to the next stage, the original route may be much different, 
	 * because the user might walk the shortcut path.
	 * We have to set up the Hermes instance appropriately depending on the 
	 * given situation the user is in.
	 * @param start from where on the Hermes should do the policy evaluation
	 */
	protected void determinePolicy(int start){
		HermesPolicy newPolicy;
		// Both flags start true and can only be cleared. The trip counts as cycling only if every
		// relevant event from start on is a mot of 99..102 or 107 that is not 99 or 100.
		// STARTING_AT and REACHED_DESTINATION are skipped.
		boolean isInPrivateVehicle = true;
		boolean isCycling = true;
		for(int i = start ; i<this.tripEventsOfCurrentTrip.size(); i++){
			HermesTripEvent te = tripEventsOfCurrentTrip.get(i);
			if(te.getTripEvent().getAction().equals(TripEvent.Action.STARTING_AT) || te.getTripEvent().getAction().equals(TripEvent.Action.REACHED_DESTINATION)){
				// ignore. We don't care
			} else if (te.getTripEvent().getMot() >= 99 && te.getTripEvent().getMot() <= 102 || te.getTripEvent().getMot() == 107){
				if (te.getTripEvent().getMot() == 100 || te.getTripEvent().getMot() == 99){
					// bicycle
					if(isInPrivateVehicle ){
						isCycling = false;
					}
				}
			} else {
				// walk, public transport -> isInPrivateVehicle becomes false.
				isInPrivateVehicle = false;
				isCycling = false;
			}			
		}
		// The current policy is cleaned up below, and only when the class changes.
		
		Log.d(LOG_TAG, "Private transport mode: "+isInPrivateVehicle+" cyclePath: "+isCycling + " #tripEventsOfCurrentTrip "+tripEventsOfCurrentTrip.size());
		if(isCycling){
			newPolicy = new CyclePathPolicy(this);
		} else if(isInPrivateVehicle){
			newPolicy = new PrivateTransportPolicy(this);
		} else {
			newPolicy = new PublicTransportPolicy(this, tripEventStorage);
		}
		String oldSimpleName = "null";
		if(policy != null){
			oldSimpleName = policy.getClass().getSimpleName();
		}
		if(policy != null)
			Log.i(LOG_TAG, "index: "+start+" Changed policy from "+ oldSimpleName + " to "+newPolicy.getClass().getSimpleName());
		else
			Log.i(LOG_TAG, "index: "+start+" Changed policy from null to "+newPolicy.getClass().getSimpleName());
		// A new policy object is created on every call, but it replaces the old one only on first
		// use or when its class differs. Otherwise it is discarded.
		if(policy == null){
			// first initialization of policy.
			policy = newPolicy;
		}
		if(!policy.getClass().equals(newPolicy.getClass())){
			// if newPolicy is of different class than policy, we must clean up policies and assign newPolicy to policy
			policy.cleanup();
			policy = newPolicy;
		}
	}

	public RingBuffer<Float> getAccuracyBuffer() {
		return accuracyBuffer;
	}
	
	public HermesCallback getCallback() {
		return callback;
	}

	public HermesTripEvent getCurrentEvent() {
		return currentEvent;
	}
	
	public int getCurrentTripEventIndex() {
		return currentTripEventIndex;
	}
	
	public long getLastAccuratePosUpdate() {
		return lastAccuratePosUpdate;
	}

	public long getLastInaccuratePosUpdate() {
		return lastInaccuratePosUpdate;
	}
	
	public double getMaxDeviationFromRoute() {
		return maxDeviationFromRoute;
	}

	protected HermesPolicy getPolicy() {
		return policy;
	}
	public int getPreviousIndexOfMinTripPoint() {
		return previousIndexOfMinTripPoint;
	}
	
	public List<RoutePoint> getRoutePoints() {
		return routePointsPoints;
	}

	public HermesTripEvent getTed() {
		return ted;
	}

	public Double getTedDistance() {
		return tedDistance;
	}
	
	public HermesTripEvent getTet() {
		return tet;
	}
	
	public Long getTetApproachingTime() {
		return tetApproachingTime;
	}
	
	public List<HermesTripEvent> getTripEventsOfCurrentTrip() {
		return tripEventsOfCurrentTrip;
	}
	
	public CurrentPositionObserver getCurrentPositionObserver() {
		return currentPositionObserver;
	}
	
	public long getTripSelectedTime(){
		return tripSelectedTime;
	}

	public long getUpdateInterval() {
		return updateInterval;
	}
	
	
	protected void handle(HermesEvent event) {
		if(event == null){
			throw new IllegalArgumentException("Event is null.");
		} 
		if(event.getData() == null){
			throw new IllegalArgumentException("Event has no data set.");
		}
		
		Log.i(LOG_TAG, "_______________________________________"+event.eventTypeName()+"_______________________________________________________________");
		long begin = android.os.SystemClock.elapsedRealtime();
		// The event types are numbered 0 and 2..9. Type 1 and unknown types fall through silently.
		// Type 7 writes updateInterval directly and does not go through handleUpdateIntervalSet.
		switch (event.eventType) {
			case 0: // position update
				// we have a position update
				Object[] data = (Object[]) event.getData();
				Odv odv = (Odv) data[0];
				Location loc = (Location) data[1];
				// This runs before the accuracy split, so the origin check sees every fix. The
				// check itself drops fixes of 500 m accuracy or worse.
				originOfTripFarAway(odv, loc);
				callback.onResult(HermesListener.MessageHeaders.CURRENT_POSITION_UPDATE, odv, loc);
				// A fix counts as accurate only at 30 m or better. An accuracy of exactly 30.0
				// takes the accurate path.
				if(loc.getAccuracy() > MAX_ACCURACY_TRESHOLD){
					handleInaccuratePosUpdate(odv, loc, event.getTime());
				} else {
					handleAccuratePosUpdate(odv, loc, event.getTime());
				}
				break;
			case 2: // timer interrupt
				handleTimerInterrupt();
				break;
				
			case 3: // new trip
				event.getData();
				Object[] tripData = (Object[])event.getData();
				Trip trip = (Trip)tripData[0];
				List<HermesTripEvent> events = (List<HermesTripEvent>)tripData[1];
				handleNewTrip(trip, events);
				break;
				
			case 4: // system clock changed
				handleSystemClockChanged();
				break;
				
			case 5: // new current set by user
				handleNewCurrentSetByUser((HermesTripEvent)event.getData());
				break;
			
			case 6: // trip event update
				handleTripEventChanged((List<HermesTripEvent>) event.getData());
				break;
			
			case 7: // update interval set
				updateInterval = (Long)event.getData();
				break;
			
			case 8: // max deviation from route set
				Float meters = (Float) event.getData();
				Log.i(LOG_TAG , "User adjusted max deviation from " +
						this.maxDeviationFromRoute + " to "+ meters);
				
				this.maxDeviationFromRoute = meters;
				break;
				
			case 9: // scheduled runnable
				final Runnable runnable = (Runnable) event.getData();
				this.handleScheduledRunnable(runnable);
				break;
		}
		Log.d(LOG_TAG, "____________________________ BENCHMARK Hermes#handle took"+(android.os.SystemClock.elapsedRealtime()-begin)+"______________________________________");

	}

	protected void handleAccuratePosUpdate(Odv odv, Location loc, long eventTime) {
		long beginBenchmark = android.os.SystemClock.elapsedRealtime();
		
		accuracyBuffer.add(loc.getAccuracy());

		Log.i(LOG_TAG, "Handling accurate position update:  acc/provider"+loc.getAccuracy()+"/"+loc.getProvider() +" "+odv.toString()+ " at: "+DateTimeHelper.getTimeStringLong(eventTime));
		
		setLastAccuratePosUpdate(android.os.SystemClock.elapsedRealtime());
		
		TwoReturnValues<RoutePoint,Double> result = closestPointOnRoute(odv);
		
		this.getCallback().onResult(HermesListener.MessageHeaders.CLOSEST_POINT_ON_ROUTE_CALCULATED, result);
		
		// The average is floored at maxDeviationFromRoute. It is taken before the current result
		// is added, so the current point does not affect its own baseline.
		double avgOfPrevDistFromRoute = Math.max(averageOfPreviousDistancesFromRoute(), this.maxDeviationFromRoute);
		closestPointHistory.add(result);
		
		boolean avgGTmaxDev = avgOfPrevDistFromRoute > this.maxDeviationFromRoute;
		// For example, with maxDeviationFromRoute at 40, the baseline is at least 40, so the
		// current distance must exceed 60 to count as far from the average. The 10.0 floor only
		// matters when the max deviation is below 10.
		boolean distGTavg = result.secondValue > 1.5*Math.max(avgOfPrevDistFromRoute, 10.0 );
		boolean movingBackwards = this.movingBackwardsCounter >= ALLOWED_BACKWARDS_ROUTE_SEGMENTS ;
		
		Log.d(LOG_TAG , 
			"mind: " +result.secondValue+
			" pAVG: " + avgOfPrevDistFromRoute +
			" bwc: " + movingBackwardsCounter+ 
			" avgGTmaxDev: " + avgGTmaxDev+
			" distGTavg: " + distGTavg + " mBW: " + movingBackwards +
			" maxDeviation: " + this.maxDeviationFromRoute
		);
		
		// These flags are only logged here. Off-route handling is left to the policy.
		policy.accuratePosUpdate(result, odv, loc);
		currentPositionObserver.addCurrentPosition(odv);
		Log.d(LOG_TAG, "BENCHMARK handleAccuratePosUpdate took " + (android.os.SystemClock.elapsedRealtime()-beginBenchmark));

		
	}
	
	private void handleInaccuratePosUpdate(Odv odv, Location loc, long time) {
		TwoReturnValues<RoutePoint, Double> result = closestPointOnRoute(odv);
		this.getCallback().onResult(HermesListener.MessageHeaders.CLOSEST_POINT_ON_ROUTE_CALCULATED, result);
		policy.inaccuratePosUpdate(result, odv, loc);
	}
	
	
	private void trackEvent(HermesTripEvent event) {
		// Tracking always reports the top-level parent, so sub-events are tracked under their
		// parent's action and line.
		while(event.getParent() != null){
			event = event.getParent();
		}
		
		String action = event.getTripEvent().getActionName();
		// The tracked label names the activity that follows the event. For example, after
		// ENTER_VEHICLE the user is waiting, and after EXIT_VEHICLE the user is riding.
		if (action.equals("ENTER_VEHICLE"))
			action = "WAIT";
		else if (action.equals("EXIT_VEHICLE"))
			action = "RIDE";
		else if (action.equals("WALK_ARRIVE"))
			action = "WALK";

		Intent service = new Intent(context,TrackingService.class);
		service.putExtra("Action", action);
		service.putExtra("LineID", event.getTripEvent().getLineID());
		context.startService(service);
	}
	
	private void trackTimedEvent() {
		Intent service = new Intent(context,TrackingService.class);
		context.startService(service);
	}
	
	private void stopTracking() {
		Intent service = new Intent(context,TrackingService.class);
		context.stopService(service);
	}

	private void handleNewCurrentSetByUser(HermesTripEvent tripEvent) {
		HermesTripEvent previous = currentEvent;
		if (previous != null && previous.getParent() != null)
			previous = previous.getParent();
			
		// The event must be in the current list. Otherwise indexOf gives -1 and get(-1) throws.
		int indexOfEvent = tripEventsOfCurrentTrip.indexOf(tripEvent);
		currentEvent = tripEventsOfCurrentTrip.get(indexOfEvent);
		currentTripEventIndex = indexOfEvent;
		// TODO assert that user can only manually set to top-level TripEvents
		if(currentEvent.getChilds().size()>0){
			// selected TripEvent has subTEs. Select first sub TE as current.
			currentEvent = currentEvent.getChilds().get(0);
			currentTripEventIndex = tripEventsOfCurrentTrip.indexOf(currentEvent);
		} 
		
		trackEvent(currentEvent);
		
		// When leaving a vehicle-related event, the policy re-matches that event's location
		// against the current time.
		if (previous != null && (previous.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE) || previous.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)))
			policy.matchTripEventToPosition(previous.getTripEvent().getLocation(), hermesTime());
		
		if (tripEvent.getTripEvent().getAction() == TripEvent.Action.REACHED_DESTINATION) {
			trackTimedEvent();
			stopTracking();
		}
	}

	protected void handleNewTrip(Trip trip, List<HermesTripEvent> events){
		Log.i(LOG_TAG, "Handling new trip event");
		// The list is used as given, not copied. It needs at least two entries for
		// INDEX_OF_FIRST_TRIP_EVENT and the size()-2 lookup below.
		tripEventsOfCurrentTrip = events;
		HermesTripEvent first = tripEventsOfCurrentTrip.get(INDEX_OF_FIRST_TRIP_EVENT);
		trackEvent(first);
		
		tripEventStorage = new TripEventStorage(tripEventsOfCurrentTrip);
		
		routePointsPoints = trip.generateRoutePoints();
		tripSelectedTime = android.os.SystemClock.elapsedRealtime();
		
		// This must run after the new route is set and before determinePolicy. It resets the
		// current index to -1 and clears the closest-point history, so nothing from the previous
		// trip leaks into the new one.
		initDataStructures();
		determinePolicy(0);

		timeOfFirstTripEvent = first.getTripEvent().getTime();
		
		currentPositionObserver.reset();
		callback.onResult(HermesListener.MessageHeaders.NEW_TRIP_SELECTED, tripEventsOfCurrentTrip);
		this.newTripSelectedAt = android.os.SystemClock.elapsedRealtime();
		
		HermesTripEvent last = tripEventsOfCurrentTrip.get(tripEventsOfCurrentTrip.size()-2);
		long now = hermesTime();
		// A trip is reported as past when hermesTime is already beyond the second-to-last event's
		// time.
		if(now> last.getTripEvent().getTime()){
			callback.onResult(HermesListener.MessageHeaders.PAST_TRIP);
		}
	}
	
	private void handleScheduledRunnable(Runnable runnable) {
		Log.d(LOG_TAG , "Executing a runnable"); 
		runnable.run();
	}

	private void handleSystemClockChanged() {
	}

	protected void handleTimerInterrupt() {
		Log.i(LOG_TAG, "Handling timer interrrupt");
		callback.onResult(HermesListener.MessageHeaders.NO_CURRENT_POSITION);
		this.policy.matchTripEventToTime();
		//TODO 
		// What behaviour must be undefined?
		// If the user stops moving, he might:
		// a) walk away from his current position
		// b) ride a bus/train/plane -> we use old vehicle info for a looong time
	}

	private void handleTripEventChanged(List<HermesTripEvent> te) {
		// Optional Case:
		// If the changed TripEvent is the index-nth in the list, then notify all
		// listeners so that they might add some info to the users, as in
		// "previous stage delayed"
		
		boolean realtimeUpdate = false;
		if(this.policy != null){
			// if the total number of TripEvents change, we bail out.
			if(te.size() != this.tripEventsOfCurrentTrip.size()){
				return;
			}
			
			for(int i = 0; i < this.tripEventsOfCurrentTrip.size() ;i++){
				final TripEvent newEvent = te.get(i).getTripEvent();				
				final TripEvent outDatedEvent = this.tripEventsOfCurrentTrip.get(i).getTripEvent();
				
				if(outDatedEvent.isITEvent() || newEvent.isITEvent()){
					// ignore IT TripEvents. We don't care.
					continue;
				}
				
				// OK. Here we assume, that we cannot compare the values or TripEvents, 
				// to decide whether a HermesTripEvent changed.
				boolean somethingChanged = false;
				final long newTime = newEvent.getTime();
				final long oldTime = outDatedEvent.getTime();
				if(newTime != oldTime ){
					somethingChanged = true;
					outDatedEvent.setTime(newTime);
					// This writes back the event's own planned time, so the planned time never
					// changes here.
					outDatedEvent.setPlannedTime(outDatedEvent.getPlannedTime());
				}
				
				// Line changes are only detected when both line IDs are non-null. A line added to
				// or removed from an event does not count as a change.
				if (outDatedEvent.getLineID() != null && newEvent.getLineID() != null) {
					if(!outDatedEvent.getLineID().equals(newEvent.getLineID())){
						// The line has changed: take over the line related members
						// so that the contents of the TripEvent and
						// Hermes' internal state stay consistent.
						somethingChanged = true;
						outDatedEvent.setLineID(newEvent.getLineID());
						outDatedEvent.setLineName(newEvent.getLineName());
						outDatedEvent.setLongLineName(newEvent.getLongLineName());
						outDatedEvent.setMot(newEvent.getMot());
						outDatedEvent.setNotes(newEvent.getNotes());
						// The old realtime flag is kept rather than copied from the new event.
						outDatedEvent.setRealtimeMonitored(outDatedEvent.isRealtimeMonitored());
						outDatedEvent.setDuration(newEvent.getDuration());
						outDatedEvent.setDistance(newEvent.getDistance());
						outDatedEvent.setChildEvents(newEvent.getChildEvents());
						outDatedEvent.setBookingInfo(newEvent.getBookingInfo());
						outDatedEvent.setAttributes(newEvent.getAttributes());
					}
				}
				Log.d(LOG_TAG, "#tripEventChanged?"+
						" new: " + newEvent +
						" current: " + outDatedEvent +
						" newTime: " + newTime + 
						" oldTime: " + oldTime);
				
				if(somethingChanged){
					realtimeUpdate = true;
					this.policy.tripEventChanged(this.tripEventsOfCurrentTrip.get(i));
				}
			}
			
		}
		if(realtimeUpdate)
			this.callback.onResult(HermesListener.MessageHeaders.REALTIME_UPDATE);
	}

	private void handleUpdateIntervalSet(Object data) {
		// The sleep request is made only if an accurate fix arrived within the last 2 minutes
		// (120000 ms). Non-positive intervals are ignored.
		boolean aliveButInactive = (android.os.SystemClock.elapsedRealtime() - lastAccuratePosUpdate ) < INITPHASE_DURATION_ON_ROUTE;
		Log.d(LOG_TAG , 
				"Update interval going to sleep? "
				+ aliveButInactive );
		if(aliveButInactive ){

			final long updateInterval = (Long) data;
			if(updateInterval <= 0){ 
				return; 
			} 
			this.getCallback().gotoSleep(updateInterval, true);
		} else {
			// user is not on route. Do not call gotoSleep.
		}
	}

	
	/**
	 * Hermes' time can be 
	 * <li> simulation time
	 * <li> system time
	 * <li> NTP time
	 */
	public long hermesTime() {
		TwoReturnValues<Long, Long> result = toLocaleTime();
		return result.firstValue;
	}
	
	private void initDataStructures() {
		// This resets all per-trip progress state. The route, the trip events and the policy are
		// left in place.
		closestPointHistory = new RingBuffer<TwoReturnValues<RoutePoint,Double>>(10);
		currentEvent = null;
		currentTripEventIndex = -1;
		ted = null;
		setTet(null);
		setLastAccuratePosUpdate(android.os.SystemClock.elapsedRealtime());
		setLastInaccuratePosUpdate(android.os.SystemClock.elapsedRealtime());
			
		previousApproachingTripEventIndex = -1;
		this.previousIndexOfMinTripPoint = -1;
		this.movingBackwardsCounter = 0;
	}

	protected void locationUpdatesIntervalCheck() {
		if (ted == null || ted.getTripEvent().getAction() == null){
			// Interval code 0 is used while walking or about to board, and 1 otherwise.
			// userInsideCorrectVehicle requests code 2.
			callback.requestLocationUpdatesInterval(1);
		} else if (ted.getTripEvent().getAction().equals(TripEvent.Action.WALK_ARRIVE)
				|| ted.getTripEvent().getAction().equals(TripEvent.Action.WALK_PT)
				|| ted.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {

			callback.requestLocationUpdatesInterval(0);
			} else {
				callback.requestLocationUpdatesInterval(1);
			}
	}
	
	public List<HermesTripEvent> nearbyTripEvents(Odv currentOdv) {		
		StringBuilder builder = new StringBuilder();
		int indexOfCurrentTripEvent;
		indexOfCurrentTripEvent = currentTripEventIndex;
		// With no current event yet, the search starts from index 1. This skips index 0 as well.
		if(indexOfCurrentTripEvent == -1){
			// no current trip event has been calculated yet. Discard all Trip Events.
			indexOfCurrentTripEvent = 0;
		}
		double nearestTripEventDistance = Double.MAX_VALUE;
	
		Route r = new Route();
		r.setPoints(this.getRoutePoints());
		
		// calculate the distances from current location to the trip event
		for(int i = 0; i < tripEventsOfCurrentTrip.size(); i++){
			HermesTripEvent event = tripEventsOfCurrentTrip.get(i);
			if(event.getTripEvent().getAction().equals(TripEvent.Action.REACHED_DESTINATION)){
				continue;
			}
			double distance = r.estimateLengthBetween(currentOdv, event.getTripEvent().getLocation());
			event.setDistanceFromCurrentPosition(distance);
			this.currentPositionObserver.addDistance(i, distance);
		}
		
		// find the smallest distance among the trip events after the current one
		for(int i = indexOfCurrentTripEvent + 1; i< tripEventsOfCurrentTrip.size(); i++){
			HermesTripEvent event = tripEventsOfCurrentTrip.get(i);
			if(event.getTripEvent().getAction().equals(TripEvent.Action.REACHED_DESTINATION)){
				continue;
			}
			// A negative distance is excluded, so an event whose distance could not be estimated
			// is never chosen as nearest.
			if(event.getDistanceFromCurrentPosition() < nearestTripEventDistance
					&&
					event.getDistanceFromCurrentPosition() >= 0.0){
				nearestTripEventDistance = event.getDistanceFromCurrentPosition();
			}
		}
		List<HermesTripEvent> result = new ArrayList<HermesTripEvent>();
		// consider all trip events after the current trip event, because
		// the user might actually be ahead of his actual current trip position
		for(int i = indexOfCurrentTripEvent + 1; i< tripEventsOfCurrentTrip.size(); i++){
			HermesTripEvent event = tripEventsOfCurrentTrip.get(i);
			if(event.getTripEvent().getAction().equals(TripEvent.Action.REACHED_DESTINATION)){
				// ignore REACHED_DESTINATION. It makes no sense to calculate the distance
				// of this TripEvent 
				continue;
			}
			// Every later event within 5 of the nearest one is returned. For example, with a
			// nearest distance of 100, events at 103 and 104.9 are included but 105 is not.
			final double delta = 5;
			double distance = event.getDistanceFromCurrentPosition();
			if(distance < nearestTripEventDistance + delta
					&&
					distance >= 0.0){
				result.add(event);
			}
		}
		StringBuilder sb = new StringBuilder("Calculated nearbyTripEvents: ");
		for(HermesTripEvent trv : result){
			sb.append("["+trv.getTripEvent().toShortString() +" "+ trv.getDistanceFromCurrentPosition()+"]");
		}
		Log.i(LOG_TAG, sb.toString());
		callback.onResult(HermesListener.MessageHeaders.DISTANCES_OF_TRIPEVENTS_TO_CURRENT_LOCATION_CALCULATED, result, currentOdv);
		Log.i(LOG_TAG, builder.toString());
		return result;
	}
	
	
	/**
	 * Sets the new current TripEvent.
	 * Calculates automatically the new target TripEvent.
	 * Checks whether the destination TripEvent has been reach and if so provides the user with an ACK.
	 * @param te
	 */
	public void newCurrent(HermesTripEvent te) {
		final int index;
		index = tripEventsOfCurrentTrip.indexOf(te);
		
		final int currentIndex;
		// With no current event, index 0 is the reference. A first event at index 1 therefore
		// counts as a single step.
		if(this.currentTripEventIndex == -1){
			// it's our first TripEvent
			currentIndex = 0;
		} else {
			currentIndex = this.currentTripEventIndex;
		}
		
		// Set next target. If the current trip event is the last, set next
		// to the current one.
		int nextIndex = index + 1;
		// This is clamped so the last event becomes its own next event.
		nextIndex = Math.min(nextIndex, tripEventsOfCurrentTrip.size()-1);
		HermesTripEvent next = tripEventsOfCurrentTrip.get(nextIndex);
		
		// All three branches apply the same update, so the offset only changes the logging. An
		// index of -1 (event not in the list) also lands in one of them.
		if(index == currentIndex){
			// progress not possible
			int offset = index - currentIndex;
			Log.i(LOG_TAG, "PROGRESS: index: " + index +
					" currentIndex: " + currentIndex+" Offset: "+offset
					);			
			
			te.setCurrent(true);
			this.currentEvent = te;
			this.currentTripEventIndex = index;
			this.callback.onResult(HermesListener.MessageHeaders.CURRENT_CALCULATED, te, next);
		} else if(Math.abs(index - currentIndex) == 1){
			int offset = index - currentIndex;
			Log.i(LOG_TAG, "PROGRESS: index: " + index +
					" currentIndex: " + currentIndex+" Offset: "+offset
					);			
			
			te.setCurrent(true);
			this.currentEvent = te;
			this.currentTripEventIndex = index;
			
			this.callback.onResult(HermesListener.MessageHeaders.CURRENT_CALCULATED, te, next);
		} else if(Math.abs(index - currentIndex) > 1){
			
			// the user might have skipped some trip events.
			int offset = index - currentIndex;
			Log.i(LOG_TAG, "PROGRESS: index: " + index +
					" currentIndex: " + currentIndex+" Offset: "+offset
					);			
			te.setCurrent(true);
			this.currentEvent = te;
			this.currentTripEventIndex = index;
			this.callback.onResult(HermesListener.MessageHeaders.CURRENT_CALCULATED, te, next);
			Log.i(LOG_TAG, "weird. It seems, that we skipped some trip events...");
		}
		
		trackEvent(te);
		if(destinationReached()){
			// all TripEvents have been set to current.
			this.callback.onResult(HermesListener.MessageHeaders.DESTINATION_REACHED, te);
		}
		// The policy is re-evaluated from the previous current index, not from the newly set
		// index.
		determinePolicy(currentIndex);
	}

	
	/**
	 * Finds the Trip Event which is nearest in time from now on.
	 * @return the TripEvent and the offset to now in milliseconds.
	 */
	public TwoReturnValues<HermesTripEvent,Long> nextTripEventByTime() {
	
		int indexOfCurrentTripEvent;
		indexOfCurrentTripEvent = currentTripEventIndex;
		if(indexOfCurrentTripEvent == -1){
			// no current trip event has been calculated yet. Discard all Trip Events.
			indexOfCurrentTripEvent = 0;
		}

		long offset = 0;
		TwoReturnValues<Long, Long> localeTimes = toLocaleTime();
		long now = localeTimes.firstValue;
		long timeWarp = localeTimes.secondValue;
		
		HermesTripEvent result = null;
		// nextTripEvent is never used.
		HermesTripEvent nextTripEvent = new HermesTripEvent(null);
		long minOffset = Long.MAX_VALUE;
		for(int i = indexOfCurrentTripEvent + 1; i< tripEventsOfCurrentTrip.size(); i++){
			HermesTripEvent event = tripEventsOfCurrentTrip.get(i);
			
			if(event.getTripEvent().getAction().equals(TripEvent.Action.STARTING_AT)
					|| event.getTripEvent().getAction().equals(TripEvent.Action.REACHED_DESTINATION)
					|| event.getTripEvent().getAction().equals(TripEvent.Action.WALK)
					){
				continue;
			}
			final long eventTime;
			
			// The real time is used when it is positive, and the planned time otherwise. Both are
			// shifted by timeWarp into simulation time.
			if(event.getTripEvent().getTime() > 0){
				eventTime = event.getTripEvent().getTime() + timeWarp;
			} else {
				eventTime = event.getTripEvent().getPlannedTime() + timeWarp;
			}
			offset = eventTime - now;
			// Only events at or after now are candidates. When none is found, the result is null
			// with an offset of Long.MAX_VALUE.
			if(offset >= 0){
				// next target is in the future. Ahead of us
				Log.i(LOG_TAG, "i: "+i+" currentIndex: "+indexOfCurrentTripEvent+" eventTime: "+new Date(eventTime)+" now: "+new Date(now)+" offset: "+offset +" "+event.getTripEvent().toShortString());
				if(offset < minOffset){
					minOffset = offset;
					result = event;
				}
			}
		}
		if(result != null){
			Log.i(LOG_TAG, "Calculated nextTripEventByTime " 
					+ result.getTripEvent().toShortString()
					+ " offset: "+minOffset
					);
			
		} else {
			// no trip event in the future found; null is returned.
			Log.i(LOG_TAG, "Calculated nextTripEventByTime: nothing found.");

		}
		return new TwoReturnValues<HermesTripEvent, Long>(result, minOffset);
	}

	protected void noMatchForVehicle() {
	}

	private void originOfTripFarAway(Odv odv, Location loc){
		// if origin of trip is more than 500m away, provide the use with a notice.
		if( (android.os.SystemClock.elapsedRealtime() - newTripSelectedAt < 60000)
			&& 
			currentTripEventIndex < INDEX_OF_FIRST_TRIP_EVENT){		
			
			if(loc.getAccuracy() >= ORIGIN_OF_TRIP_TOO_FAR_AWAY_TRESHOLD){
				// accuracy is not good enough. Do not check for origin of trip being far away
				return;
			}
			
			newTripSelectedAt = -1;
			// only the first trip event is checked
			for(HermesTripEvent te : tripEventsOfCurrentTrip){
				// Only the first list entry is examined, because every path ends in a break. A
				// missing location or a non-positive coordinate skips the check.
				if (te.getTripEvent().getLocation() == null){
					break;
				}
				if (te.getTripEvent().getLocation().getCoordX() <= 0 || te.getTripEvent().getLocation().getCoordY() <= 0 ){
					break;
				}
				double distance = te.getTripEvent().getLocation().distanceTo(odv);
				Log.d(LOG_TAG , "TOOFAR: "+distance +" "+ te.getTripEvent().toLongerString());
				if(distance > ORIGIN_OF_TRIP_TOO_FAR_AWAY_TRESHOLD){
					callback.onResult(HermesListener.MessageHeaders.ORIGIN_OF_TRIP_TOO_FAR_AWAY, distance);
				}
				break;
			}
		} else {
			// user has already progressed. Do not distract him
		}
	}
	
	public void recalculate (int recalculationReason, HermesTripEvent event, Object... data){
		Log.d(LOG_TAG , "Recalculate: reason: "+recalculationReason+" given #data "+data.length);
		switch (recalculationReason) {
		case RECALCULATION_REASON_OFF_ROUTE:
			callback.onResult(HermesListener.MessageHeaders.STATUS_OFF_TRACK, event);
			break;
		case RECALCULATION_REASON_DELAYED:
			if(!event.isInformedAboutDelay()){
				// we should set this flag right here because
				// callback#onResult(...) could take so long to return that
				// we will in the meantime get another vehicle update message,
				// which again triggers delayUpdate calculation, which again calls
				// onResult()
				event.setInformedAboutDelay(true);
				Log.d(LOG_TAG , "Delay is critical. Informing listeners.");
				callback.onResult(HermesListener.MessageHeaders.STATUS_DELAYED, true);
			} else {
				Log.d(LOG_TAG , "Delay has been already propagated for TED: "+event.getTripEvent().toShortString());
			}
			break;
		case RECALCULATION_REASON_TOO_EARLY:
			if(!event.informedAboutTooEarly){
				event.setInformedAboutTooEarly(true);
				Log.d(LOG_TAG , "Too early. Informing listeners.");
				callback.onResult(HermesListener.MessageHeaders.STATUS_TOO_EARLY, "");
			}
			break;
		case RECALCULATION_REASON_HAS_MISSED_VEHICLE:
			if(!event.informedAboutMissedVehicle){
				event.setInformedAboutMissedVehicle(true);
				Log.d(LOG_TAG , "Delay is critical. Informing listeners.");
				callback.onResult(HermesListener.MessageHeaders.STATUS_HAS_MISSED_VEHICLE, event);
			}
			break;
		case RECALCULATION_REASON_NOT_REACHABLE:
			if(!event.informedAboutNotReachable ){
				// The notice is sent only when more than one ENTER_VEHICLE event is counted. The
				// flag is set in both cases, so the check runs once per event.
				int futureExitVehicleEvents = tripEventStorage.findNumberOfTripEventsWithAction(TripEvent.Action.ENTER_VEHICLE, event);
				if(futureExitVehicleEvents > 1){
					Log.d(LOG_TAG, "Next trip event not reachable. inform listeners");
					callback.onResult(HermesListener.MessageHeaders.STATUS_NOT_REACHABLE, event);
				} else {
					// do nothing. The enter vehicle trip event is still in the far future.
					Log.d(LOG_TAG, "a future trip event not reachable, but we are not interested in.");
				}
				event.setInformedAboutNotReachable(true);
			}
			break;
		default:
			throw new IllegalArgumentException("Given recalculationReason is unknown: "+recalculationReason);
		}
	}

	public void run(){
		
		// An interruption is logged and ends the loop, so the thread exits.
		while (true) {
			HermesEvent he;
			try {
				he = eventQueue.take();
				Log.d(LOG_TAG, "EventQueue#take: "+System.currentTimeMillis()+ " " + he+" queue size: "+eventQueue.size());
				long begin = android.os.SystemClock.elapsedRealtime();
				Log.d(LOG_TAG, " >>>>>>>>>>>>>>>>>>>>>>>> " + he.eventTypeName()+" "+DateTimeHelper.getTimeStringLong(begin) +" instancec: "+INSTANCE_COUNTER );

				handle(he);

				Log.d(LOG_TAG, "BENCHMARK Hermes#run " + he.eventTypeName() + " "+DateTimeHelper.getTimeStringLong(begin) +" took: "+(android.os.SystemClock.elapsedRealtime() - begin)+" instances: "+INSTANCE_COUNTER);

			} catch (InterruptedException e) {
				Log.e(LOG_TAG , "-------------------->>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> WARNING: Interrupted HERMES thread <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
				e.printStackTrace();
				Thread.currentThread().interrupt();
				return;
			}
		}

	}

	public void scheduleRunnable(long timestamp, Runnable runnable) {
		this.callback.scheduleRunnable(timestamp,runnable);
	}

	public void setCallback(HermesCallback callback) {
		this.callback = callback;
	}

	protected void setCurrentEvent(HermesTripEvent currentEvent) {
		this.currentEvent = currentEvent;
		currentTripEventIndex = tripEventsOfCurrentTrip.indexOf(currentEvent);
	}

	public void setLastAccuratePosUpdate(long lastAccuratePosUpdate) {
		this.lastAccuratePosUpdate = lastAccuratePosUpdate;
	}

	public void setLastInaccuratePosUpdate(long lastInaccuratePosUpdate) {
		this.lastInaccuratePosUpdate = lastInaccuratePosUpdate;
	}

	// this is called to adapt hermesTime calculation when we use NTP corrected time
	public void setLocalClockOffsetToNTPServer(long clockOffsetNTPServer){
		Log.d(LOG_TAG, "at "+System.currentTimeMillis() + ": offset clock ==> NTP time "+clockOffsetNTPServer);
		this.localClockOffsetToNTPServer = clockOffsetNTPServer;
	}

	protected void setPolicy(HermesPolicy policy) {
		this.policy = policy;
	}
	
	public void setRoutePoints(List<RoutePoint> routePoints) {
		this.routePointsPoints = routePoints;
	}
	
	
	
	public void setTed(HermesTripEvent ted) {
		this.ted = ted;
	}	
	
	public void setTedDistance (Double dist){
		this.tedDistance = dist;
	}
	
	public void setTet(HermesTripEvent tet) {
		this.tet = tet;
	}

	public void setTetApproachingTime(Long approachingTime) {
		this.tetApproachingTime = approachingTime;
	}

	public void setTime(long startTime, long currentTime) {
		Log.i(LOG_TAG, "startTime: "+new Date(startTime)+ " currentTime: "+new Date(currentTime));
		this.currentTime = currentTime;
		this.startTime = startTime;
	}
	
	public void setTripEventsOfCurrentTrip(List<HermesTripEvent> tripEventsOfCurrentTrip) {
		if (tripEventsOfCurrentTrip == null)
			throw new IllegalArgumentException("Don't give me a null.");
		
		this.tripEventsOfCurrentTrip = tripEventsOfCurrentTrip;
		timeOfFirstTripEvent = tripEventsOfCurrentTrip.get(INDEX_OF_FIRST_TRIP_EVENT).getTripEvent().getTime();
	}
	

	
	public void shutdown(final Context context) {
		Log.d(LOG_TAG , "HERMES is shutting down...");
		if(policy != null){
			policy.cleanup();
		}
		stopTracking();
		this.initDataStructures();
	}

	public TwoReturnValues<Long, Long> toLocaleTime() {
		TwoReturnValues<Long, Long> result  = new TwoReturnValues<Long, Long>();
		
		long now = System.currentTimeMillis();
		// An offset of 0 means no NTP correction is applied. A set currentTime overrides both the
		// system and NTP time.
		if(this.localClockOffsetToNTPServer != 0){
			now = (System.currentTimeMillis() + localClockOffsetToNTPServer);
		}
		long timeWarp = 0;
		// timeWarp shifts trip times into simulation time. For example, with startTime at 10:00
		// and the first event at 08:30, the events are shifted by +90 minutes.
		if(startTime != 0){
			timeWarp = startTime - timeOfFirstTripEvent;
		}
		if(currentTime != 0){
			now = currentTime;
		}
		
		result.firstValue = now; 
		result.secondValue = timeWarp;
		return result;
	}

	protected void userInsideCorrectVehicle() {
		callback.requestLocationUpdatesInterval(2);
	}

	protected void userInsideWrongVehicle() {
	}

	/**
	 * Called to let Hermes know, if the user is riding the expected vehicle.
	 * @param vehicleInfos
	 */
	public void vehicleInformationReceived(Map<String, VehicleInfo> vehicleInfos){
		String linename = "";
		String towards = "";
		
		// currentEvent must be set. Otherwise ted is dereferenced next, so it must be set as well.
		// When neither case matches, empty strings are compared, which match only a vehicle whose
		// line and towards text are both empty.
		if(currentEvent.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)){
			// user is about to enter the vehicle
			linename = currentEvent.getTripEvent().getDisplayLineName();
			towards = currentEvent.getTripEvent().getTowardsText();
		
		} else if(ted.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)){
			// user has entered the vehicle.
			linename = ted.getTripEvent().getDisplayLineName();
			towards = ted.getTripEvent().getTowardsText();
		}

			for(Map.Entry<String, VehicleInfo> entry : vehicleInfos.entrySet()){
				VehicleInfo vehicle = entry.getValue();
				// A match quality above 700 counts as a detected vehicle. Line and direction are
				// then compared ignoring case.
				if(vehicle.getMatchQuality() > 700){
					// we have probably found the vehicle
					if(linename.equalsIgnoreCase(vehicle.getLineName())
							&& towards.equalsIgnoreCase(vehicle.getTowards())){
						Log.d(LOG_TAG, "Great. User has entered the correct vehicle: line "+linename +" towards: "+towards+" quality: "+vehicle.getMatchQuality());

						userInsideCorrectVehicle();
					} else {
						Log.d(LOG_TAG, "Damn. User has entered a incorrect vehicle: line "+linename +" towards: "+towards+" quality: "+vehicle.getMatchQuality());
						userInsideWrongVehicle();
					}
				} else {
					Log.d(LOG_TAG, "No match for vehicle: line "+linename +" towards: "+towards+" quality: "+vehicle.getMatchQuality());

					noMatchForVehicle();
				}
			}

			this.callback.onResult(HermesListener.MessageHeaders.NEW_VEHICLE_INFO, vehicleInfos);
	}


}

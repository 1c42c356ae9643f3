package com.ixvatro.common.hermes.policies;

import android.location.Location;
import android.os.SystemClock;

import com.ixvatro.common.hermes.CurrentPositionObserver;
import com.ixvatro.common.hermes.Hermes;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.hermes.RouteHelper;
import com.ixvatro.common.hermes.TripEventStorage;
import com.ixvatro.common.hermes.VehicleVerifier;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.VehicleInfo;
import com.ixvatro.efa.util.TwoReturnValues;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PublicTransportPolicy implements HermesPolicy {

	private static final int TIMESPAN_BETWEEN_ENTER_VEHICLE_GOTO_SLEEP_MESSAGE = 240000;

	private static final String LOG_TAG = "PublicTransportPolicy";
	
	private static final int TIMESPAN_WAKEUP_BEFORE_NEXT_TRIP_EVENT = 240000;

	private static final int TOO_EARLY_TRESHOLD = 180000;
	
	private static final int DURATION_BEFORE_GOING_TO_SLEEP = 10 * 60000;	

	private final TripEventStorage tripEventStorage;
		
	private float accuracy;

	/**
	 * Distance to ted, the length of a line from currentPosition to TED. can be null until TED is discovered for the first time.
	 */
	private Double tedDistance;
	
	/**
	 * Pointer to Hermes object, used to set TED, query its status and call callback methods.
	 */
	protected Hermes hermes;

	private HermesTripEvent ted = null;
	/**
	 * The corresponding index of TED, which must be refreshed in many policy calls.
	 */
	private int tedIndex = -1;

	VehicleVerifier vehicleVerifier = null;
	
	/**
	 * The currentPos that came from the matchTripEventToPosition call. It is remembered here, because
	 * the check whether the user entered a vehicle needs to know where the user is.
	 */
	private Odv currentPos = null;
	
	/**
	 * Latest time when a position update was received. 
	 */
	private long latestPositionUpdate = -1;
	
	RouteHelper routeHelper = null;

	private double distanceFromRoute = -1;

    public PublicTransportPolicy(Hermes hermes, TripEventStorage tripEventStorage) {
		this.hermes = hermes;
		this.tripEventStorage = tripEventStorage;
		this.routeHelper = new RouteHelper(hermes);
	}
    
    @Override
	public void accuratePosUpdate(TwoReturnValues<RoutePoint, Double> result,
			Odv currentOdv, Location currentLocation) {
    	distanceFromRoute = result.secondValue;
    	accuracy = currentLocation.getAccuracy();
		matchTripEventToPosition(currentOdv, hermes.hermesTime());
	}
    
    /**
     * Executed within a finished timespan after the user enters a vehicle and the last position update was closer than 60 seconds
     * @param enterVehicleEvent
     */
    private void checkUserEnteredVehicle(final HermesTripEvent enterVehicleEvent) {
		/*
		 * Check that the user is getting on the right vehicle. Must be closer than
		 * 100 meters to the stop, and a new position update must be near the time of this runnable instance.
		 */
    	boolean recentPosition = hermes.hermesTime() - latestPositionUpdate < 60000 ? true : false; 
    	Log.d(LOG_TAG, "#checkUserEnteredVehicle: "+recentPosition);
    	if (recentPosition) {
    		double distance = currentPos.distanceTo(enterVehicleEvent.getTripEvent().getLocation());

    		Log.d(LOG_TAG, "#checkUserEnteredVehicle distance: "+distance);
    		// Triggers a recalculation when the user is still within 100 m of the boarding stop
    		// after the check delay.
    		if (distance < 100)
    			hermes.recalculate(3,enterVehicleEvent);
    	}
    }

	/**
	 * Checks whether the user is still at the station of the previous event although
	 * the vehicle should have left it already.
	 * 
	 * @param currentPos the current position from the map Matcher.
	 * @param time The time when currentPos was determined
	 */
	private void checkUserInsidePerfectVehicle(Odv currentPos,
			long time, TwoReturnValues<Long, Long> localTimes) {
		/*
		 * check if we are exiting the vehicle AND leaving the station soon
		 */
		try {
			if (ted.getTripEvent().getAction() != null
					&& ted.getTripEvent().getAction()
							.equals(TripEvent.Action.EXIT_VEHICLE)) {
				Log.d(LOG_TAG, "Are we leaving the station?");
				if (tedIndex < 1)
					Log.w(LOG_TAG, "WARNING tedindex is: " + tedIndex + " set it to 1.");
				// Uses the storage's previous event instead of tedIndex, so the tedIndex warning
				// above has no effect.
				HermesTripEvent enter_vehicle = tripEventStorage.previous(ted);
				if (enter_vehicle != null) {
					if (enter_vehicle.getTripEvent().getLocation() != null && currentPos != null) {
						int distanceFromCurPosToPrev = enter_vehicle
								.getTripEvent().getLocation()
								.distanceTo(currentPos);
						long previousTime = enter_vehicle.getTripEvent()
								.getTime() + localTimes.secondValue;
						long timeFromPrevious = time - previousTime;
						// Twice the approaching radius is counted as still at the boarding stop.
						boolean stillInStationLocation = distanceFromCurPosToPrev <= 2.0 * CurrentPositionObserver.APPROACHING_RADIUS_OF_TRIP_EVENT ? true
								: false;
						// At least 180000 ms past the planned departure, including the local
						// offset.
						boolean stilInStationTime = timeFromPrevious >= TOO_EARLY_TRESHOLD ? true
								: false;
						boolean stillInStation = stillInStationLocation
								&& stilInStationTime ? true : false;
						String msg = "stillInStation: " + stillInStation
								+ " previousTime: "
								+ DateTimeHelper.getTimeStringLong(previousTime)
								+ " distanceFromCurPosToPrev: "
								+ distanceFromCurPosToPrev
								+ " stillInStationLocation: "
								+ stillInStationLocation
								+ " stillInStationTime: " + stilInStationTime;
						Log.d(LOG_TAG, msg);
						if (stillInStation) {
							hermes.recalculate(
									3, ted);
						}
					}
				}
			}
		} catch (Exception e) {
			MDVLogger.e("PublicTransportPolicy", "EXCEPTION THROWN: "
					+ e.getLocalizedMessage());
		}
	}

	/**
	 * Stops the vehicle verifier, if one is running.
	 */
	@Override
	public void cleanup() {
		MDVLogger.d(LOG_TAG, "cleaning up...");
		if (vehicleVerifier != null) {
			vehicleVerifier.stop();
			vehicleVerifier = null;
		}
	}

	/**
	 * 
	 * @param timeToTED - negative means, that we are late, just as the system time is counting down.
	 *            
	 */
	protected void constraintsInApproachingArea(long timeToTED) {
		boolean timeAlarm = false;

		Log.i(LOG_TAG, "tedDistance < APPROACHING_RADIUS_OF_TRIP_EVENT");
		if (ted.getTripEvent().getAction()
				.equals(TripEvent.Action.ENTER_VEHICLE)) {
			// Clamped to 1, so when tedIndex is 0 or 1 the event at index 1 is read rather than
			// the one before TED.
			int index = Math.max(1, tedIndex - 1);
			HermesTripEvent previousEvent = hermes.getTripEventsOfCurrentTrip().get(index);
			if (previousEvent != null
					&& (previousEvent.getTripEvent().getAction().equals(
							TripEvent.Action.WALK_ARRIVE) || previousEvent
							.getTripEvent().getAction()
							.equals(TripEvent.Action.WALK_PT))) {
				// The walk radii are looked up with the clamped index of the previous event, not
				// with tedIndex.
				if (tedDistance < hermes.getCurrentPositionObserver().approachingRadiusWalk(index)) {
					hermes.approachingTripEventDistance(previousEvent,
							tedDistance);
				} else if (tedDistance < hermes.getCurrentPositionObserver().snappingRadiusWalk(index)) {
					newCurrent(previousEvent);
					timeAlarm = true;
				}
			}
			
		}
		if (!timeAlarm) {
			// The window runs from 240000 ms late to 120000 ms early.
			if (timeToTED > -TIMESPAN_WAKEUP_BEFORE_NEXT_TRIP_EVENT && timeToTED < 2 * 60 * 1000) {
				Log.i(LOG_TAG, "Your vehicle will arrive shortly.");
				hermes.approachingTripEventTime(ted,
						timeToTED);				
				if (!hermes.getCurrentPositionObserver().isApproaching(tedIndex)) {
					Log.d(LOG_TAG, "In approaching area, but not approaching anymore. Maybe we should fire a snapping event.");
					
				}
			}
		}
	}

	/**
	 * 
	 * @param currentPos - currentPos as provided by matchTripEventToPosition. The same as this.currentPos
	 * @param timeToTED - negative means, that we are late.
	 */
	protected void constraintsInSnappingArea(Odv currentPos,
			long timeToTED) {
		/*
		 * Inside an enter vehicle, way too late: System time is already
		 * arrival and our delay is critical: Recalculate route
		 */
		float delay;
		if (timeToTED < -5 * 60 * 1000 && ted.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)
					&& delayIsCritical(currentPos, timeToTED) == 1.0f) {
			Log.d(LOG_TAG,
					"Delayed and outside vehicle. Will recalculate.");
			hermes.recalculate(1, ted, timeToTED);
		}
		/*
		 * The user is arriving late.
		 */
		else if (timeToTED <= -60000) {
			delay = delayIsCritical(currentPos, timeToTED);
			Log.d(LOG_TAG,
					"We are delayed. but in snapping radius. critical? "
							+ delay);
			if (delay == 1.0f) {
				hermes.recalculate(1, ted, timeToTED);

			} else{
				if (!ted.isApproached()){
					Log.d(LOG_TAG,"weird having a current without approaching: " + ted);
					hermes.approachingTripEventTime(ted, timeToTED);			
				}
				newCurrent(ted);
			}
		}
		/*
		 * System time within time window, user is checking in.
		 */
		else if (timeToTED > -60000 && timeToTED <= 60000) {
			Log.d(LOG_TAG, "In time and in place. Well done.");
			if (!ted.isApproached()){
				Log.d(LOG_TAG,"weird having a current without approaching: " + ted);
				hermes.approachingTripEventTime(ted, timeToTED);			
			}
			newCurrent(ted);
		}
		/*
		 * The system is indicating soon arrival for the vehicle.
		 */
		else if (timeToTED > 0 && timeToTED < 60 * 2 * 1000
				&& ted.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {
			Log.i(LOG_TAG, "Alarm: Your vehicle will arrive shortly");
			hermes.approachingTripEventTime(ted, timeToTED);			
		} else if (timeToTED > 60 * 1000) {
			Log.i(LOG_TAG, "We are too early ["
					+ ((timeToTED - 60000.0) / 1000.0) + "]s");
			// The first part of the condition adds nothing, because PASS_THROUGH_STOP already
			// differs from ENTER_VEHICLE.
			if (!ted.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE) && ted.getTripEvent().getAction().equals(TripEvent.Action.PASS_THROUGH_STOP)){
				if (!ted.isApproached())
					hermes.approachingTripEventTime(ted, timeToTED);
				Log.d(LOG_TAG,"passing through stop too early: " + ted);
				newCurrent(ted);
			}
		}
	}

	/**
	 * @param currentPos
	 * @param timeToTED - negative means, that we are late, just as the system time is counting down.
	 */
	private void constraintsOutsideApproachingArea(
			Odv currentPos, long timeToTED) {
		/*
		 * Outside the approaching area, but still critical delayed: Should recalculate!
		 */
		if (timeToTED < -5 * 60 * 1000
				&& delayIsCritical(currentPos, timeToTED) == 1.0) {
			Log.d(LOG_TAG, "Not in the inner circle and delay is critical. Recalculate.");
			hermes.recalculate(1, ted, timeToTED);
		}
		
		/*
		 * Is the tripevent still reachable?
		 */
		boolean isTripEventReachable = hermes.getCurrentPositionObserver().isTripEventReachable(
				tedDistance, timeToTED);
		
		if (!isTripEventReachable){
			hermes.recalculate(4, ted);
		}
	}

	/**
	 * Returns 1 if the delay is critical, 0.5 if it might be critical, otherwise 0.
	 * 
	 * @param currentPos
	 * @param delay
	 *            , negative means a delay, positive means
	 *            we are early.
	 */
	public float delayIsCritical(Odv currentPos,
			long delay) {
		boolean retVal = false;
		float result = 0f;
		// Shadows the field and is clamped to at least 1, so a TED missing from the list (indexOf
		// -1) or at index 0 starts the search from index 1.
		final int tedIndex = Math.max(1, hermes
                .getTripEventsOfCurrentTrip().indexOf(ted));
		if (ted == null) {
			MDVLogger
					.e(LOG_TAG, "TED is null, that should not happen!");
		} else {
		if (ted.getTripEvent().getMot() == 99 || ted.getTripEvent().getMot() == 100) {// only check if walk_pt or walk
			for (int i = tedIndex; i < hermes.getTripEventsOfCurrentTrip().size(); i++) {
				// search the next enter vehicle
				HermesTripEvent te = hermes
						.getTripEventsOfCurrentTrip().get(i);
				if (te.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {
					double distance = currentPos.distanceTo(te.getTripEvent().getLocation());
					long timeLeft = te.getTripEvent().getTime()
							- hermes.hermesTime();
					// 1.11 m/s is the walking speed used here; requiredTime is only logged.
					double requiredTime = 1000 * (distance / 1.11);
					// Speed in m/s needed to reach the next boarding stop; e.g. 222 m with 100000
					// ms left needs 2.22 m/s, which is not above 2.22, so the result is 0.5. When
					// timeLeft is zero the speed is infinite; when it is negative the vehicle has
					// left, which is critical as well.
					double requiredSpeed = distance / (0.001 * timeLeft);
						if (requiredSpeed > 2.22 || timeLeft < 0)
							result = 1.0f;
						else if (requiredSpeed > 1.11)
							result = 0.5f;
					
						Log.d(LOG_TAG, "No time left: " + retVal + " maxSpeed: "+1.11 + " required speed: " + requiredSpeed + " distance: " + distance + " timeLeft: " + timeLeft +"[ms] requiredTime: " + requiredTime + "[ms]" + " enter_vehicle: " + te.getTripEvent().getTime() + " hermesTime: " + hermes.hermesTime());
					break;
				}
			}
		} else if (ted.getTripEvent().getAction()
				.equals(TripEvent.Action.WALK_ARRIVE)
				|| ted.getTripEvent().getAction()
						.equals(TripEvent.Action.EXIT_VEHICLE)) {
			if (tedIndex < hermes.getTripEventsOfCurrentTrip().size() - 1) {
				HermesTripEvent next = hermes
						.getTripEventsOfCurrentTrip().get(tedIndex + 1);
				if (next.getTripEvent().getAction()
						.equals(TripEvent.Action.ENTER_VEHICLE)) {
					long diffToNext = next.getTripEvent().getTime()
							- ted.getTripEvent().getTime();
					// An exit or arrival is critical when the delay, taken as an absolute value,
					// is at least the planned gap to the following boarding; e.g. a 300000 ms gap
					// with a delay of -300000 gives 1.0.
					retVal = diffToNext <= Math.abs(delay) ? true : false;
					Log.d(LOG_TAG, "diffToNext: " + diffToNext
							+ " delay: " + delay + " critical: " + retVal);
					if (retVal) {
						result = 1.0f;
					} 
				}
			}
		}
		Log.d(LOG_TAG, "delayIsCritical?: " + retVal + " result: " + result);
		}
		// Only 0, 0.5 or 1.0 is ever returned, so callers can compare with == safely.
		return result;
	}

	/**
	 * 
	 * @param timeToTED
	 */
	protected void enablingSleepingMode(long timeToTED) {
	    /* Enable sleeping mode:
	     *  - if still inside a vehicle for long enough
	     *  - if waiting long enough for the next vehicle.
	     */
		
		boolean longEnoughInsideVehicle = ted.getTripEvent().getAction()
				.equals(TripEvent.Action.EXIT_VEHICLE)
				&& timeToTED > DURATION_BEFORE_GOING_TO_SLEEP ? true : false;
		boolean waitingLongEnough = ted.getTripEvent()
				.getAction().equals(TripEvent.Action.ENTER_VEHICLE)
				&& timeToTED > DURATION_BEFORE_GOING_TO_SLEEP ? true : false;
		if ((longEnoughInsideVehicle || waitingLongEnough) && tedIndex >= 1) {
			// Only reached when tedIndex >= 1, and the event one
			// before TED is what gets read as the boarding point.
			HermesTripEvent enterVehicle = hermes.getTripEventsOfCurrentTrip().get(tedIndex - 1);
			long time = hermes.hermesTime() - enterVehicle.getTripEvent().getTime();
			// Sleep is only requested once more than 240000 ms have passed since the previous
			// event's scheduled time, so the sleep message never fires right after boarding.
			if (time > TIMESPAN_BETWEEN_ENTER_VEHICLE_GOTO_SLEEP_MESSAGE){
					// Wakes up ahead of TED by the same 240000 ms margin; e.g. timeToTED 900000
					// gives a sleep of 660000 ms.
					long sleep = timeToTED - TIMESPAN_BETWEEN_ENTER_VEHICLE_GOTO_SLEEP_MESSAGE;
				Log.d(LOG_TAG, "TED: " + ted.getTripEvent().toShortString() + " timeToTed: " + timeToTED + " going to sleep: " + sleep + " longEnoughInsideVehicle: " + longEnoughInsideVehicle + " waitingLongEnough: " + waitingLongEnough);
			// The verifier is stopped before sleeping, but the field is kept, so a later cleanup()
			// stops it again.
			if (vehicleVerifier != null) {
				// stop any incoming callbacks.
				vehicleVerifier.stop();
			}				
			hermes.getCallback().gotoSleep(sleep,true);
			}
		}
	}

	protected HermesTripEvent getTed() {
		return ted;
	}

	@Override
	public boolean ignoresPastTrips() {
		return false;
	}

	@Override
	public void inaccuratePosUpdate(
			TwoReturnValues<RoutePoint, Double> result,
			Odv currentOdv, Location currentLocation) {
		matchTripEventToPosition(currentOdv, hermes.hermesTime());
	}

	private void initVehicleVerifier() {
		vehicleVerifier = new VehicleVerifier(
				new VehicleVerifier.VehicleVerifierListener() {
					@Override
					public void onVehicleFound(
							final Map<String, VehicleInfo> feasibleLines) {
                        // The map is copied under its own lock, so it can be logged and handed on
                        // while the verifier keeps changing the original.
                        final Map<String, VehicleInfo> result = new HashMap<String, VehicleInfo>();
						synchronized (feasibleLines) {
							for (Map.Entry<String, VehicleInfo> entry : feasibleLines
									.entrySet()) {
								result.put(entry.getKey(),
										new VehicleInfo(entry.getValue()));
							}
						}
						StringBuffer sb = new StringBuffer();
						for (Map.Entry<String, VehicleInfo> entry : result
								.entrySet()) {
							VehicleInfo vi = entry.getValue();
							sb.append(vi.toShortString());
						}
						Log.d(LOG_TAG, "Received vehicles: "
								+ sb.toString());
						sb.delete(0, sb.length());
                        hermes.vehicleInformationReceived(result);
					}
				});
		vehicleVerifier.start();
	}

	/**
	 * Matching function when the user is traveling with a vehicle. 
	 * @param currentPos
	 * @param time
	 * @param localTimes
	 * @param timeToTED
	 */
	private void matchTripEventPositionVehicle(Odv currentPos,
			long time, TwoReturnValues<Long, Long> localTimes, long timeToTED) {
		long begin = SystemClock.elapsedRealtime();
		Log.d(LOG_TAG, "Vehicle mode.");
		double snappingRadius = CurrentPositionObserver.getSnappingRadius(ted);
		double approachingRadius = hermes.getCurrentPositionObserver().getApproachingRadius(PublicTransportPolicy.this.ted);
		
		// inside snapping area
		if (tedDistance < snappingRadius) {
			constraintsInSnappingArea(currentPos, timeToTED);
		} else if (tedDistance <= approachingRadius) {
			constraintsInApproachingArea(timeToTED);
		} else if (tedDistance > approachingRadius) {
			constraintsOutsideApproachingArea(currentPos, timeToTED);
		}
		
		checkUserInsidePerfectVehicle(currentPos, time, localTimes);
		Log.d(LOG_TAG, "BENCHMARK PublicTransportPolicy#matchTripEventToPositionVehicle took "
				+ (SystemClock.elapsedRealtime() - begin));
	}

	@Override
	public void matchTripEventToPosition(final Odv currentPos,
			final long time) {
		// A copy is kept because checkUserEnteredVehicle reads it later from a scheduled runnable,
		// after the caller may have changed the Odv it passed in.
		this.currentPos = currentPos.copy();
		latestPositionUpdate = time;

		long benchmarkBegin = SystemClock.elapsedRealtime();
		
		List<HermesTripEvent> results = hermes.nearbyTripEvents(currentPos);
		for (HermesTripEvent result : results) {
			// Every nearby event is processed in turn, and Hermes and these fields are overwritten
			// each time, so the last one processed stays as TED.
			hermes.setTed(result);
			hermes.setTedDistance(result.getDistanceFromCurrentPosition());
			
			this.ted = result;
			this.tedDistance = result.getDistanceFromCurrentPosition();
			this.tedIndex = hermes.getTripEventsOfCurrentTrip().indexOf(ted);	
			
			Log.d(LOG_TAG, ">>>>>>>>>>>>>> PROCESSING TED: " +this.ted +" current: "+hermes.getCurrentEvent());
		/*
		 * If there is a current event and its action is ENTER_VEHICLE, EXIT_VEHICLE or PASS_THROUGH_STOP, then
		 * TED is switched to the event following the current one, unless TED is an EXIT_VEHICLE.
		 */
		TwoReturnValues<Long,Long> timesstamps = hermes.toLocaleTime();
		// secondValue of toLocaleTime() is added to the scheduled time so that it can be compared
		// with the position time.
		long tedTime = ted.getTripEvent().getTime() + timesstamps.secondValue;	
		long timeToTED =  tedTime - time;
		
			// While the user is boarded, exited or passing through a stop, TED moves to the event
			// after the current one, and tedIndex and the Hermes TED follow it.
			if (hermes.getCurrentEvent() != null && (hermes.getCurrentEvent().getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE) || hermes.getCurrentEvent().getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE) || hermes.getCurrentEvent().getTripEvent().getAction().equals(TripEvent.Action.PASS_THROUGH_STOP))) {
					
					int indexOfCurrentTripEvent = hermes.getTripEventsOfCurrentTrip().indexOf(
						hermes.getCurrentEvent());
				if (indexOfCurrentTripEvent < hermes.getTripEventsOfCurrentTrip().size() - 1) {
					HermesTripEvent next = hermes.getTripEventsOfCurrentTrip().get(
							indexOfCurrentTripEvent + 1);
					if (this.ted != next && !this.ted.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
						double nextDistance = next.getTripEvent().getLocation().distanceTo(currentPos);
							hermes.setTedDistance(nextDistance);
							hermes.setTed(next);
							this.ted = next;
							this.tedIndex = indexOfCurrentTripEvent + 1;
							this.tedDistance = nextDistance;
							Log.d(LOG_TAG, "nextDistance="+nextDistance+" TED changed! to " + this.ted);
					}
				}
				}
	
		// Unreachable as written: ted was just set from a non-null list element and was already
		// dereferenced above.
		if (this.ted == null) {
			Log.e(LOG_TAG,
					"WARNING: TED IS NULL, BUT IT SHOULDN't BE!");
			return;
		}
		
		Log.i(LOG_TAG, "tedTime: "+DateTimeHelper.getTimeStringLong(tedTime) + " timeOfPos: "+DateTimeHelper.getTimeStringLong(time) + " timelag: "+timeToTED);
		Log.i(LOG_TAG, "MOT of ted: "+this.ted.getTripEvent().getMot());

		/*
		 * Determine whether walking or vehicle mode
		 */
		if (ted.getTripEvent().getMot() == 99
				|| (ted.getTripEvent().getMot() == 100)) {
			matchTripEventToPositionWalk(currentPos, timeToTED );
		} else {
			matchTripEventPositionVehicle(currentPos, time, timesstamps, timeToTED);
			enablingSleepingMode(timeToTED);
		}
		Log.d(LOG_TAG, "<<<<<<<<<<<<<< PROCESSING TED DONE");
		}
		// Resets the route-check flags after all events are processed, so routeCheck can run again
		// on the next position update.
		for (HermesTripEvent hermesTripEvent : results) {
			hermesTripEvent.setRouteChecked(false);
			HermesTripEvent parent = hermesTripEvent.getParent();
			if (parent != null)
				parent.setRouteChecked(false);				
		}
		Log.d(LOG_TAG, "BENCHMARK PublicTransportPolicy#matchTripEventToPostion took "
						+ (SystemClock.elapsedRealtime() - benchmarkBegin));
	}

	/**
	 * Matches position to event according to speed of a walking person.
	 * 
	 * @param currentPos
	 * @param timeToTED
	 */
	private void matchTripEventToPositionWalk(Odv currentPos,
			long timeToTED) {
		Log.d(LOG_TAG, "Walking mode.");
		long begin = SystemClock.elapsedRealtime();
        float sum = 0;
		for (float f : hermes.getAccuracyBuffer()) {
			sum += f;
		}
		// Divides by the buffer's capacity rather than its fill level, so a buffer that is only
		// partly filled pulls the average down.
		float average = sum / hermes.getAccuracyBuffer().getCapacity();
		Log.i(LOG_TAG,"collected accuracy: " +hermes.getAccuracyBuffer().toString() + "average: "+ average);
		double snappingRadius = 10;
		double approachingRadius = 10;
		
		// With a poor average fix of more than 10 m, the radii are widened to 60 m and the
		// approaching constant.
		if (average > 10) {// using accuracy for decision.
			snappingRadius = 60;
			approachingRadius = CurrentPositionObserver.APPROACHING_RADIUS_OF_TRIP_EVENT;
		} else {
			/* if TED is of walkarrive or walk_pt and it has more than one upcoming event, then use larger snapping radius.
			 */
			boolean isWalkArrive = ted.getTripEvent().getAction().equals(TripEvent.Action.WALK_ARRIVE) || 
									ted.getTripEvent().getAction().equals(TripEvent.Action.WALK_PT);
			// True only when at least two events follow TED.
			boolean hasMoreThanOneFollowing = tedIndex < hermes.getTripEventsOfCurrentTrip().size()-2;
			if (isWalkArrive && hasMoreThanOneFollowing) {
				snappingRadius = hermes.getCurrentPositionObserver().snappingRadiusWalk(tedIndex);
				approachingRadius = hermes.getCurrentPositionObserver().approachingRadiusWalk(tedIndex);
			}
		}

		Log.i(LOG_TAG, "snapping radius: " + 10.0 + "-->" + snappingRadius
				+ " approaching radius: " + 10.0  + "-->" + approachingRadius);
		if (tedDistance < snappingRadius) {
            if (timeToTED < -5 * 60 * 1000 && delayIsCritical(currentPos, timeToTED) == 1.0f) {
                Log.i(LOG_TAG, "Heavily delayed. Will recalculate.");
                hermes.recalculate(1,
                        ted, timeToTED);
            } else if (timeToTED < -60 * 1000) {
                Log.i(LOG_TAG, "A little delayed.");
                newCurrent(ted);
                if (delayIsCritical(currentPos, timeToTED) > 0.0) {
                    sendOutSpeedUpMessage(ted, timeToTED);
                }
            } else if (timeToTED >= -60 * 1000 && timeToTED <= +60 * 1000) {
                Log.i(LOG_TAG, "In time and in place. Well done.");
                newCurrent(ted);
            } else if (timeToTED > 60 * 1000) {
                Log.i(LOG_TAG, "Too early. But in place.");
                hermes.approachingTripEventDistance(ted,
                        tedDistance);
                newCurrent(ted);
                /*
                 * If the user is connecting two vehicles that are arriving delayed,
                 * check if he can make it by asking for a recalculation.
                 */
				if (timeToTED > TOO_EARLY_TRESHOLD) {
					Log.i(LOG_TAG, "So recalculating for an earlier connection");
					hermes.recalculate(2,
							ted, timeToTED);
				}
            }
		} else if (tedDistance < approachingRadius) {
			// Check if time constraints matched.
			if (delayIsCritical(currentPos, timeToTED) == 1.0f) {
				Log.i(LOG_TAG, "Delay is critical, recalculating");
				hermes.recalculate(1, ted,// is walking
						timeToTED);
			} else {
				Log.i(LOG_TAG, "Approaching tripevent: " + tedDistance + "m "
						+ ted);
				hermes.approachingTripEventDistance(ted,	tedDistance);
				// Targets the second-to-last event, i.e. the final exit before the last arrival,
				// when the time is up to 30 s late.
				if (tedIndex == hermes.getTripEventsOfCurrentTrip().size() - 2// its indexed by 0, but size by 1 
						&& ted.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)
						&& timeToTED >= -30 * 1000 && timeToTED < 0) {
					newCurrent(ted);
				}
			}
		} else if (tedDistance > approachingRadius) {
			float delayIsCritical = delayIsCritical(currentPos, timeToTED);
			if (delayIsCritical == 1.0f) {


				Log.i(LOG_TAG,
						"Not in inner circle. But delay is critical.");
				hermes.recalculate(
						1,
						ted, timeToTED);
			} else if (delayIsCritical == 0.5f) {
				Log.i(LOG_TAG,
						"Not in inner circle. But delay might be critical. Send out speed-up message");
				sendOutSpeedUpMessage(ted, timeToTED);
			}
		}
		
		 // -1 means no accurate update has arrived yet, since only accuratePosUpdate sets
		 // distanceFromRoute.
		 if (distanceFromRoute != -1) {
				/*
				 * Check if route is correct. If TED is not yet a walkArrive, then use its parent.
				 */
				HermesTripEvent walkArrive = null;
				boolean isWalkArrive = TripEvent.Action.WALK_ARRIVE.equals(ted.getTripEvent().getAction());
				if (isWalkArrive)
					walkArrive = ted;
				boolean parentIsWalkArrive = ted.getParent() != null && TripEvent.Action.WALK_ARRIVE.equals(ted.getParent().getTripEvent().getAction()); 
				if (parentIsWalkArrive)
					walkArrive = ted.getParent();
				// The route is checked at most once for each walk-arrive event until the flags are
				// reset at the end of matchTripEventToPosition.
				if (walkArrive != null && !walkArrive.isRouteChecked()) {
					Log.d(LOG_TAG, "route helper: "+routeHelper+" distanceFromRoute: "+distanceFromRoute+" accuracy: "+accuracy + " walkArrive: "+walkArrive);
					routeHelper.routeCheck(distanceFromRoute, accuracy, walkArrive);
					walkArrive.setRouteChecked(true);
				}
			}
		Log.d(LOG_TAG, "BENCHMARK PublicTransportPolicy#matchTripEventToPositionWalk took "
				+ (SystemClock.elapsedRealtime() - begin));
	}

	@Override
	public void matchTripEventToTime() {
	}

	private void newCurrent(final HermesTripEvent te) {
		hermes.newCurrent(te);
		/*
		 * Check if the user has entered the right vehicle.
		 */
		if (TripEvent.Action.ENTER_VEHICLE.equals(te.getTripEvent().getAction())) {
			/*
			 * schedule the check between one and two minutes after entering, but not after the next event.
			 */
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					checkUserEnteredVehicle(te);
				}
			};
			HermesTripEvent nextEvent = tripEventStorage.next(te);
			// The vehicle check runs between 60000 and 120000 ms after now, and earlier when the
			// next event is near; e.g. a next event 90000 ms later gives 90000 ms, and one 30000
			// ms later is raised to 60000 ms. nextEvent must not be null.
			long offset = Math.min(nextEvent.getTripEvent().getTime() - te.getTripEvent().getTime(), 120000);
			if (offset < 60000)
				offset = 60000;
			long scheduledTime = hermes.hermesTime() + offset;
			Log.d(LOG_TAG, "Having an enter vehicle event, schedule entered vehicle runnable at: "+DateTimeHelper.getTimeString(scheduledTime,null)+" now: "+DateTimeHelper.getTimeString(hermes.hermesTime(),null) + " nextEvent: "+nextEvent.toString()+" given: "+te.toString()+" offset: "+offset);
			hermes.scheduleRunnable(scheduledTime, runnable);
		}
	}

	private void sendOutSpeedUpMessage(HermesTripEvent event, long timeToTED) {
		if (event.getParent() != null) {
			HermesTripEvent walkEvent = event.getParent();
			// The speed-up message is sent at most once for each parent walk event. It carries the
			// field ted, not the event that was passed in.
			if (!walkEvent.isInformedAboutSpeedUp()) {
				walkEvent.setInformedAboutSpeedUp(true);
				hermes.getCallback().onResult(
						HermesListener.MessageHeaders.SPEED_UP,
						ted, timeToTED);
			}
		}
	}

	protected void setHermes(Hermes hermes) {
		this.hermes = hermes;
	}

	public void setTed(HermesTripEvent ted) {
		this.ted = ted;
	}

	@Override
	public boolean supportsInaccuratePositionUpdates() {
		return true;
	}

	@Override
	public void tripEventChanged(final HermesTripEvent te) {
	}

}

/*
 * Cycling variant of the private transport policy: it matches the rider to a single current trip
 * event by distance along the route, instead of acting on every nearby event. Each accurate
 * position update stores the route distance and GPS accuracy and runs matchTripEventToPosition,
 * which sets isOffTrack through the route helper. After that it may announce, once, the stop
 * before the final destination; otherwise it may ask the callback to sleep. Inaccurate updates are
 * forwarded only when their accuracy is within 100. Between calls it keeps the off-track flag, the
 * destination-announced flag and the inherited ted fields.
 */
package com.ixvatro.common.hermes.policies;

import android.location.Location;
import android.os.SystemClock;

import com.ixvatro.common.hermes.CurrentPositionObserver;
import com.ixvatro.common.hermes.Hermes;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.util.TwoReturnValues;

public class CyclePathPolicy extends PrivateTransportPolicy implements HermesPolicy {
  
  private static final String LOG_TAG = "CyclePathPolicy";
  
  /**
   * Written by each matchTripEventToPosition; while it is true, accuratePosUpdate never sends the
   * callback to sleep.
   */
  private boolean isOffTrack = false;
  /**
   * Starts false and is only ever set to true, so the destination-soon message fires at most once
   * per policy instance.
   */
  private boolean informedAboutDestination;
  
  public CyclePathPolicy(Hermes hermes) {
    super(hermes);
  }
  
  
  /**
   * The route distance and accuracy must be stored before matching, because routeCheck reads them.
   */
  @Override
  public void accuratePosUpdate(TwoReturnValues<RoutePoint, Double> result, Odv currentOdv, Location currentLocation) {
    Log.d(LOG_TAG, "accuratePosUpdate");
    this.distanceFromRoute = result.secondValue;
    this.accuracy = currentLocation.getAccuracy();
    matchTripEventToPosition(currentOdv, hermes.hermesTime());
    try {
      // Treats the second-to-last trip event as the destination and the last one as the final
      // destination. With fewer than two events, get throws, the exception is logged below and the
      // sleep check still runs.
      HermesTripEvent destination = hermes.getTripEventsOfCurrentTrip().get(hermes.getTripEventsOfCurrentTrip().size() - 2);
      HermesTripEvent finalDestination = hermes.getTripEventsOfCurrentTrip().get(hermes.getTripEventsOfCurrentTrip().size() - 1);
      // Fires when the destination has valid coordinates, is closer than 100 by Odv.distanceTo, is
      // nearer than the final destination and has not been announced yet. Example: 80 to the
      // destination and 300 to the final one triggers it, and the return then skips the sleep
      // check for this update.
      if (destination.getTripEvent().getLocation() != null
          && destination.getTripEvent().getLocation().hasValidCoordinates()
          && currentOdv.distanceTo(destination.getTripEvent().getLocation()) < 100
          && currentOdv.distanceTo(finalDestination.getTripEvent().getLocation()) > currentOdv.distanceTo(destination.getTripEvent().getLocation())
          && !informedAboutDestination) {
        this.informedAboutDestination = true;
        hermes.getCallback().onResult(HermesListener.MessageHeaders.DESTINATION_WILL_BE_REACHED_SOON, destination);
        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
      Log.e(LOG_TAG, e.getLocalizedMessage());
    }
    long updateInterval = hermes.getUpdateInterval();
    // Sleep is only considered for update intervals over 60000. Sleep is then requested for that
    // interval unless the last match found the rider off track.
    boolean willGotoSleep = updateInterval > 60000;
    Log.d(LOG_TAG, "updateInterval: " + updateInterval + " will goto sleep: " + willGotoSleep + " offTrack: " + isOffTrack);    
    if (willGotoSleep && !isOffTrack) {
      hermes.getCallback().gotoSleep(updateInterval, true);
    }
  }
  
  /**
   * Precondition: at least one trip event, else get(0) throws. Builds a route from Hermes' route
   * points and measures lengths along it, from the first event to the current position and to each
   * event. It walks the events in order and advances while an event is no farther along than the
   * position and no nearer the start than the current pick; the first event that fails stops the
   * walk. Example: events at 0, 200 and 450 with the position at 300 yields the event at 200.
   */
  private HermesTripEvent estimateCurrentTripEvent() {
    // take the HermesTripEvent that is closest to the current position and is
    // not "in front of" the current position (closer to the destination)
    HermesTripEvent current = hermes.getTripEventsOfCurrentTrip().get(0);
    Route route =  new Route();
    route.setPoints(hermes.getRoutePoints());
    double distanceToStartFromCurrentPosition = route.estimateLengthBetween(hermes.getTripEventsOfCurrentTrip().get(0).getTripEvent().getLocation(), GlobalDataManager.getInstance().getCurrentOdv());
    for (HermesTripEvent event : hermes.getTripEventsOfCurrentTrip()) {
      double distanceToStartThisTripEvent = route.estimateLengthBetween(hermes.getTripEventsOfCurrentTrip().get(0).getTripEvent().getLocation(), event.getTripEvent().getLocation());
      double distanceToStartFromCurrentTripEvent = route.estimateLengthBetween(hermes.getTripEventsOfCurrentTrip().get(0).getTripEvent().getLocation(), current.getTripEvent().getLocation());
      if (distanceToStartThisTripEvent <= distanceToStartFromCurrentPosition // this place is not after our position
          && distanceToStartThisTripEvent >= distanceToStartFromCurrentTripEvent) {
        current = event;        
      } else {
        break;
      }
    }
    return current;
  }
  
  @Override
  public void matchTripEventToPosition(Odv odv, long time) {
    Log.d(LOG_TAG, "matchTripEventToPosition");
    long benchmarkBegin = SystemClock.elapsedRealtime();    
    // Its returned list is not used here; the call is made before the events' distances from the
    // current position are read below.
    hermes.nearbyTripEvents(odv);    
    HermesTripEvent currentTripEvent = estimateCurrentTripEvent();
    // The event after the current one, or the current one itself when it is the last in the trip.
    HermesTripEvent nextTripEvent = currentTripEvent;
    if (hermes.getTripEventsOfCurrentTrip().indexOf(currentTripEvent) + 1 < hermes.getTripEventsOfCurrentTrip().size()) {
      nextTripEvent = hermes.getTripEventsOfCurrentTrip().get(hermes.getTripEventsOfCurrentTrip().indexOf(currentTripEvent) + 1);
    }
    if (currentTripEvent == null || nextTripEvent == null)
      return;
    // Only this check sets isOffTrack; the result of the second routeCheck further down is
    // discarded.
    isOffTrack = routeHelper.routeCheck(distanceFromRoute, accuracy, currentTripEvent);
    hermes.setTed(currentTripEvent);
    hermes.setTedDistance(currentTripEvent.getDistanceFromCurrentPosition());    
    tedIndex = hermes.getTripEventsOfCurrentTrip().indexOf(hermes.getTed());
    ted = currentTripEvent;
    // routeIndex and tedRoutePointIndex are only logged.
    int routeIndex = hermes.getPreviousIndexOfMinTripPoint(); 
    int tedRoutePointIndex = hermes.getTed().getTripEvent().getRoutePointIndex();
    Log.d(LOG_TAG, "Ahead of route: routeIndex: " + routeIndex + " tedRouteIndex: " + tedRoutePointIndex);
    // Three cases, tried in order. Within the snapping radius of the next event, that event is
    // announced and becomes current. Within the approaching radius it is only announced. Otherwise
    // the estimated current event is muted and made current if it is not current already. The
    // equality checks keep newCurrent from being repeated.
    if (nextTripEvent.getDistanceFromCurrentPosition() < CurrentPositionObserver.getSnappingRadius(nextTripEvent)) {
      Log.i(LOG_TAG, "In place. Well done.");
      nextTripEvent.setAudible(true);
      hermes.approachingTripEventDistance(nextTripEvent, nextTripEvent.getDistanceFromCurrentPosition());
      if (!nextTripEvent.equals(hermes.getCurrentEvent())) {
        hermes.newCurrent(nextTripEvent);
      }
    } else if (nextTripEvent.getDistanceFromCurrentPosition() < hermes.getCurrentPositionObserver().getApproachingRadius(nextTripEvent)) {
      Log.i(LOG_TAG, "Approaching tripevent: " + nextTripEvent.getDistanceFromCurrentPosition() + "m " + nextTripEvent);
      nextTripEvent.setAudible(true);
      hermes.approachingTripEventDistance(nextTripEvent, nextTripEvent.getDistanceFromCurrentPosition());
    } else if (!currentTripEvent.equals(hermes.getCurrentEvent())) {
      currentTripEvent.setAudible(false);
      hermes.newCurrent(currentTripEvent);
    }
    HermesTripEvent cycleArrive = null;
    // A CYCLING_ARRIVE event, found as ted or as ted's parent, gets one extra route check guarded
    // by its routeChecked flag.
    boolean isCycleArrive = TripEvent.Action.CYCLING_ARRIVE.equals(ted.getTripEvent().getAction());
    if (isCycleArrive) cycleArrive = ted;
    boolean hasCycleArriveAsParent = ted.getParent() != null && TripEvent.Action.CYCLING_ARRIVE.equals(ted.getParent().getTripEvent().getAction()); 
    if (hasCycleArriveAsParent) cycleArrive = ted.getParent();
    if (cycleArrive != null && !cycleArrive.isRouteChecked()) {
      routeHelper.routeCheck(distanceFromRoute, accuracy, cycleArrive);
      cycleArrive.setRouteChecked(true); // only check once
    }
    // Clears the flag on the current event and its parent at the end of every pass. Since ted is
    // the current event, the guard above only spans the current pass.
    currentTripEvent.setRouteChecked(false);
    HermesTripEvent p = currentTripEvent.getParent();
    if (p != null)
      p.setRouteChecked(false);
    Log.d(LOG_TAG, "BENCHMARK PrivateTransportPolicy#matchTripEventToPostion took" + (SystemClock.elapsedRealtime() - benchmarkBegin));
  }
  
  @Override
  public boolean ignoresPastTrips() {
    return true;
  }
  
  @Override
  public void inaccuratePosUpdate(TwoReturnValues<RoutePoint, Double> result, Odv currentOdv, Location currentLocation) {
    // Android reports accuracy as a radius in metres. Updates with accuracy over 100 are dropped;
    // the rest are handled like accurate ones.
    if (currentLocation.getAccuracy() <= 100) {
      accuratePosUpdate(result, currentOdv, currentLocation);
    }
  }

  @Override
  public boolean supportsInaccuratePositionUpdates() {
    // Reports false to callers; inaccuratePosUpdate above still handles updates whenever it is
    // invoked.
    return false;
  }
  
}

/*
 * Position-driven base policy. Each accurate update stores the route distance and accuracy, and
 * then every trip event Hermes reports as nearby is compared against its snapping and approaching
 * radii and is announced or made current. Timer interrupts, inaccurate updates, cleanup and
 * trip-event changes are ignored. The protected fields are shared with subclasses such as
 * CyclePathPolicy, which replaces the matching step.
 */
package com.ixvatro.common.hermes.policies;

import android.location.Location;
import android.os.SystemClock;

import com.ixvatro.common.hermes.CurrentPositionObserver;
import com.ixvatro.common.hermes.Hermes;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.hermes.RouteHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.util.TwoReturnValues;

import java.util.List;

public class PrivateTransportPolicy implements HermesPolicy {

  protected String LOG_TAG = "PrivateTransportPolicy";
  
  protected RouteHelper routeHelper = null;
  
  /**
   * Set from the second value of each position result before matching; it stays null until the
   * first accurate update.
   */
  protected Double distanceFromRoute;
  protected float accuracy;
  
  /**
   * After a pass, ted and tedIndex hold the last nearby event processed, and Hermes' ted and ted
   * distance match it.
   */
  protected HermesTripEvent ted;
  protected int tedIndex;
  
  protected final Hermes hermes;
  
  public PrivateTransportPolicy(Hermes hermes) {
    this.hermes = hermes;
    // Built once per policy and used for every route check.
    routeHelper = new RouteHelper(hermes);
  }
  
  @Override
  public void accuratePosUpdate(TwoReturnValues<RoutePoint, Double> result, Odv  currentOdv, Location currentLocation) {
    
    this.distanceFromRoute = result.secondValue;
    this.accuracy = currentLocation.getAccuracy();
    
    matchTripEventToPosition(currentOdv, hermes.hermesTime());
  }
  
  @Override
  public void cleanup() {
    
  }
  
  @Override
  public boolean ignoresPastTrips() {
    return false;
  }
  
  /**
   * Inaccurate updates are dropped here; subclasses may override this to forward them.
   */
  @Override
  public void inaccuratePosUpdate(TwoReturnValues<RoutePoint, Double> result, Odv  currentOdv, Location currentLocation) {

  }

  @Override
  public void matchTripEventToPosition(Odv odv, long time) {
    Log.d(LOG_TAG, "matchTripEventToPosition");
    long benchmarkBegin = SystemClock.elapsedRealtime();
    // Each nearby event, in list order, becomes Hermes' ted in turn. An empty list leaves the pass
    // with nothing to do but log.
    List<HermesTripEvent> result = hermes.nearbyTripEvents(odv);
    for (HermesTripEvent hermesTripEvent : result) {
      hermes.setTed(hermesTripEvent);
      hermes.setTedDistance(hermesTripEvent.getDistanceFromCurrentPosition());    
      tedIndex = hermes.getTripEventsOfCurrentTrip().indexOf(hermes.getTed());
      ted = hermesTripEvent;
      int routeIndex = hermes.getPreviousIndexOfMinTripPoint(); 
      int tedRoutePointIndex = hermes.getTed().getTripEvent().getRoutePointIndex();
      Log.d(LOG_TAG, "Ahead of route: routeIndex: " + routeIndex + " tedRouteIndex: " + tedRoutePointIndex);
      // Inside the snapping radius the event is announced and made current. Between the snapping
      // and approaching radii it is only announced. Farther away, nothing happens.
      if (hermes.getTedDistance() < CurrentPositionObserver.getSnappingRadius(ted)) {
        Log.i(LOG_TAG, "In place. Well done.");
        hermes.approachingTripEventDistance(hermes.getTed(), hermes.getTedDistance());
        hermes.newCurrent(hermes.getTed());
      } else if (hermes.getTedDistance() < hermes.getCurrentPositionObserver().getApproachingRadius(ted)) {
        Log.i(LOG_TAG, "Approaching tripevent: " + hermes.getTedDistance() + "m " + hermes.getTed());
        hermes.approachingTripEventDistance(hermes.getTed(), hermes.getTedDistance());
      }
      // A WALK_ARRIVE event, either the event itself or its parent, is route-checked at most once
      // per pass. For example, two nearby events that share a WALK_ARRIVE parent trigger a single
      // check.
      HermesTripEvent walkArrive = null;
      boolean isWalkArrive = TripEvent.Action.WALK_ARRIVE.equals(ted.getTripEvent().getAction());
      if (isWalkArrive) walkArrive = ted;
      boolean hasWalkArriveAsParent = ted.getParent() != null && TripEvent.Action.WALK_ARRIVE.equals(ted.getParent().getTripEvent().getAction()); 
      if (hasWalkArriveAsParent) walkArrive = ted.getParent();
      if (walkArrive != null && !walkArrive.isRouteChecked()) {
        routeHelper.routeCheck(distanceFromRoute, accuracy, walkArrive);
        walkArrive.setRouteChecked(true); // only check once
      }    
    }
    // Runs only after all events are handled, so the once-only guard covers the whole pass and is
    // clear for the next one.
    for (HermesTripEvent hermesTripEvent : result) {
      hermesTripEvent.setRouteChecked(false);
      HermesTripEvent p = hermesTripEvent.getParent();
      if (p != null)
        p.setRouteChecked(false);    
    }
    Log.d(LOG_TAG, "BENCHMARK PrivateTransportPolicy#matchTripEventToPostion took" + (SystemClock.elapsedRealtime() - benchmarkBegin));
  }
  
  /**
   * Timer interrupts are ignored; this policy reacts only to position.
   */
  @Override
  public void matchTripEventToTime() {
    Log.d(LOG_TAG, "Ignore timer interrupt in private policy.");
  }
  
  @Override
  public boolean supportsInaccuratePositionUpdates() {
    return true;
  }
  
  @Override
  public void tripEventChanged(HermesTripEvent te) {
    
  }

}

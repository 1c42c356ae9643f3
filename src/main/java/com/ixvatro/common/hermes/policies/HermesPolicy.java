package com.ixvatro.common.hermes.policies;

import android.location.Location;

import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.util.TwoReturnValues;

public interface HermesPolicy {

  /**
   * Position update from current position. Position has not high accuracy.
   */
  public void inaccuratePosUpdate(TwoReturnValues<RoutePoint, Double> result, Odv currentOdv, Location currentLocation);

  /**
   * Position update from the current position with high accuracy.
   */
  public void accuratePosUpdate(TwoReturnValues<RoutePoint, Double> result, Odv currentOdv, Location currentLocation);

  /**
   * matching based on the current position.
   * 
   * @param odv current position
   * @param time hermes time
   */
  public void matchTripEventToPosition(Odv odv, long time);


  /**
   * Is called if timer interrupt time has been over
   */
  void matchTripEventToTime();

  public boolean ignoresPastTrips();

  /**
   * Durations are in milliseconds: 2 min and 1 min.
   */
  public static final double APPROACHING_ALARM_TIME = 2 * 60 * 1000;
  public static final double SNAPPING_TIME_OF_TRIP_EVENT = 1 * 60 * 1000;
  public static final double SNAPPING_TIME_OF_TRIP_EVENT_WALK = 1 * 60 * 1000;

  /**
   * Stated speed is 1.11; the unit is not fixed by this code.
   */
  public static final double MAX_POSSIBLE_PRIVATE_TRANSPORT_SPEED = 1.11;  
  /**
   * Both are in milliseconds: 2 min and 30 s.
   */
  public static final long ALLOWED_TIMESPAN_WITHOUT_LOCATION_UPDATES_INTERPOLATE = 2 * 60 * 1000; 
  public static final long ALLOWED_TIMESPAN_WITHOUT_LOCATION_UPDATES = 30 * 1000;
  // how many positions away from the route geometry are allowed
  public static final int ALLOWED_POSITIONS_OFF_ROUTE = 10;
  
  void cleanup();

  boolean supportsInaccuratePositionUpdates();

  /**
   * called when hermes is informed about a tripevent change.
   * @param te
   */
  void tripEventChanged(HermesTripEvent te);
}

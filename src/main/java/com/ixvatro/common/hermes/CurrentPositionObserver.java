/*
 * Keeps a device's recent positions and, per trip event index, a rolling window of distances.
 * Positions come in through addCurrentPosition, are pruned by age and count, and are read back by
 * interpolateCurrentPosition. Distances come in through addDistance and are read by isApproaching,
 * which also stores its statistics in fields that the getters return and which drives the radius
 * choice in approachingRadiusWalk and snappingRadiusWalk. Explicit timestamps must use the
 * SystemClock.elapsedRealtime clock so they can mix with the no-argument overloads.
 */
package com.ixvatro.common.hermes;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.util.TwoReturnValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CurrentPositionObserver {
	private static final String LOG_TAG = "TripObserver";
	private static final double VEHICLE_SPEED = 10.0;

	public static final double APPROACHING_RADIUS_OF_TRIP_EVENT_WALK = 10.0;

	public static final double APPROACHING_RADIUS_OF_TRIP_EVENT_CYCLING = 50.0;
	public final static Double APPROACHING_RADIUS_OF_TRIP_EVENT = 60.0;

	public static final double SNAPPING_RADIUS_OF_TRIP_EVENT = 60.0;
	public static final double SNAPPING_RADIUS_TRIP_EVENT_WALK = 10.0;

	public static final double SNAPPING_RADIUS_OF_TRIP_EVENT_CYCLING = 20.0;
	private static final long LOCATION_HISTORY_LENGTH = 2 * 60 * 1000; // 2min;

	/**
	 * Maps an event index to its latest distances, oldest first, with at most 20 kept per index.
	 */
	Map<Integer, List<Double>> eventsDistances = new TreeMap<Integer, List<Double>>();
	/**
	 * Pairs of millisecond timestamp and position, oldest first. Copy-on-write lets
	 * addCurrentPosition remove entries while it iterates over a snapshot.
	 */
	List<TwoReturnValues<Long, Odv>> locationHistory = new CopyOnWriteArrayList<TwoReturnValues<Long, Odv>>();

	private Context context;
	private boolean isRecording = false;
	private double stdVar;
	private double recentAvg;
	private double recentAvgHist;

	public CurrentPositionObserver(Context context) {
		this.context = context;

	}

	/**
	 * Appends the sample, drops samples more than two minutes older than timeStamp, and then trims
	 * to the newest 50. Example: with timeStamp 200000, a sample at 60000 is 140000 ms old and is
	 * removed.
	 */
	public void addCurrentPosition(long timeStamp, Odv odv) {
		TwoReturnValues<Long, Odv> trv = new TwoReturnValues<Long, Odv>();
		trv.firstValue = timeStamp;
		trv.secondValue = odv;
		locationHistory.add(trv);

		if (locationHistory.size() == 1)
			return;

		for (TwoReturnValues<Long, Odv> element : locationHistory) {
			long time = element.firstValue;

			if ((timeStamp - time) > LOCATION_HISTORY_LENGTH)
				locationHistory.remove(element);

		}

		while (locationHistory.size() > 50) {
			locationHistory.remove(0);
		}
	}

	public void addCurrentPosition(Odv odv) {
		long realTime = SystemClock.elapsedRealtime();
		addCurrentPosition(realTime, odv);
	}

	/**
	 * Slides a 20-distance window for the event. isApproaching returns false until the window is
	 * full.
	 */
	public void addDistance(int eventIndex, double d) {
		List<Double> l = eventsDistances.get(eventIndex);
		if (l == null) {
			l = new ArrayList<Double>();
			eventsDistances.put(eventIndex, l);
		}

		l.add(d);
		if (l.size() > 20) {
			l.remove(0);
		}
	}

	public double approachingRadiusWalk(int eventIndex) {
		return determineRadius(eventIndex, APPROACHING_RADIUS_OF_TRIP_EVENT_WALK, APPROACHING_RADIUS_OF_TRIP_EVENT);

	}

	/**
	 * Calling this refreshes stdVar, recentAvg and recentAvgHist once the event's window is full.
	 */
	private double determineRadius(int eventIndex, double walkRadius, double otherRadius) {
		if (isApproaching(eventIndex))
			return walkRadius;
		else
			return otherRadius;
	}

	/**
	 * Chooses by the trip event's mot value. 99 or 100 give 10 and 107 gives 50. Exiting with mot
	 * 1 gives 120, exiting with mot 4 gives 90, and anything else gives 60.
	 */
	public double getApproachingRadius(HermesTripEvent ted) {
		if (ted.getTripEvent().getMot() != 99 && ted.getTripEvent().getMot() != 100)
			if (ted.getTripEvent().getMot() == 107)
				return APPROACHING_RADIUS_OF_TRIP_EVENT_CYCLING;
			else if (ted.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)
					&& (ted.getTripEvent().getMot() == 1))
				return 2 * APPROACHING_RADIUS_OF_TRIP_EVENT;
			else if (ted.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)
					&& ted.getTripEvent().getMot() == 4)
				return 1.5 * APPROACHING_RADIUS_OF_TRIP_EVENT;
			else
				return APPROACHING_RADIUS_OF_TRIP_EVENT;
		else
			return APPROACHING_RADIUS_OF_TRIP_EVENT_WALK;

	}

	public List<Double> getDistancesOfEvent(int indexOfTripEvent) {

		return eventsDistances.get(indexOfTripEvent);
	}

	public double getRecentAvg() {
		return recentAvg;
	}

	public double getRecentAvgHist() {
		return recentAvgHist;
	}

	/**
	 * Uses the same mot split without the exit cases: 99 or 100 give 10, 107 gives 20, and others
	 * give 60.
	 */
	public static double getSnappingRadius(HermesTripEvent ted) {
		if (ted.getTripEvent().getMot() != 99 && ted.getTripEvent().getMot() != 100)
			if (ted.getTripEvent().getMot() == 107)
				return SNAPPING_RADIUS_OF_TRIP_EVENT_CYCLING;
			else
				return SNAPPING_RADIUS_OF_TRIP_EVENT;
		else
			return SNAPPING_RADIUS_TRIP_EVENT_WALK;

	}

	public double getStdVar() {
		return stdVar;
	}

	public Odv interpolateCurrentPosition() {
		long realTime = SystemClock.elapsedRealtime();
		return interpolateCurrentPosition(realTime);
	}

	/**
	 * Extrapolates linearly from the newest sample. The returned Odv carries only coordinates,
	 * except in the one-sample case, which returns the stored object itself.
	 */
	public Odv interpolateCurrentPosition(long timestamp) {
		// we can't get the current position
		if (locationHistory.isEmpty())
			return null;

		// we can't interpolate, but we can return a position
		if (locationHistory.size() == 1) {
			return locationHistory.get(0).secondValue;
		}

		Odv v = new Odv();
		double sX = 0, sY = 0;
		for (int i = 0; i < locationHistory.size(); i++) {
			TwoReturnValues<Long, Odv> entry = locationHistory.get(i);
			TwoReturnValues<Long, Odv> entry1 = null;
			if (i < locationHistory.size() - 1)
				entry1 = locationHistory.get(i + 1);

			if (entry1 != null) {
				// assume that we are travelling in a straightline between the
				// points.
				sX += entry1.secondValue.getCoordX() - entry.secondValue.getCoordX();
				sY += entry1.secondValue.getCoordY() - entry.secondValue.getCoordY();
			}
		}

		TwoReturnValues<Long, Odv> first = locationHistory.get(0);
		TwoReturnValues<Long, Odv> last = locationHistory.get(locationHistory.size() - 1);
		// The summed step differences telescope to last minus first, so velocity is net
		// displacement per millisecond over the history's span.
		double dt = last.firstValue - first.firstValue;

		double vX = sX / dt;
		double vY = sY / dt;

		// now that we have the mean velocity in last dt millis, interpolate for
		// current time.
		double dt_new = timestamp - last.firstValue;
		// Example: (0, 0) at 0 ms and (10, 0) at 1000 ms, with timestamp 1500, give vX 0.01 and
		// dt_new 500, so newX is 15.
		double newX = last.secondValue.getCoordX() + (vX * dt_new);
		double newY = last.secondValue.getCoordY() + (vY * dt_new);
		v.setCoordX(newX);
		v.setCoordY(newY);

		return v;
	}

	/**
	 * Compares the mean of the older half of the window with the mean of the newer half, and
	 * stores the newer half's spread and both normalised means.
	 */
	public boolean isApproaching(int eventIndex) {
		List<Double> l = eventsDistances.get(eventIndex);
		if (l == null) {
			Log.d(LOG_TAG, "weird: no distances for eventIndex: " + eventIndex);
			return false;
		} else if (l.size() < 20) {
			Log.d(LOG_TAG, "Not enough elements to perform calculation. Returning false.");
			return false;
		}

		double x1 = 0.0;
		double x2 = 0.0;
		// With the window capped at 20, half is 10. x2 takes the older half and x1 the newer.
		int half = l.size() / 2;
		for (int i = 0; i < l.size(); i++) {
			double d = l.get(i);

			if (i < half)
				x2 += d;
			else
				x1 += d;
		}

		x1 = x1 / half;
		x2 = x2 / half;

		double v = 0.0;
		for (int i = half; i < l.size(); i++) {
			v += (l.get(i) - x1) * (l.get(i) - x1);
		}

		v = Math.sqrt(v / half);
		stdVar = v;

		// Scaling both means to shares of their sum makes the test independent of the distance
		// scale.
		double sum = x1 + x2;
		x1 = x1 / sum;
		x2 = x2 / sum;

		recentAvg = x1;
		recentAvgHist = x2;

		// Example: an older mean of 100 and a newer mean of 80 give shares 0.556 and 0.444. Since
		// 0.444 × 1.1 = 0.489 ≤ 0.556, the result is true if stdVar exceeds 1.5.
		boolean approaching = x1 * 1.1 <= x2 && v > 1.5;

		Log.d(LOG_TAG, "approaching: " + approaching + " eventIndex: " + eventIndex + " avg: " + x1 + " avgHist: " + x2
				+ " stdVar: " + v + "  " + Arrays.toString(l.toArray(new Double[] {})));
		return approaching;
	}

	/**
	 * Treats timeStamp as a duration in milliseconds. Example: 300 over 20000 ms needs speed 15, a
	 * ratio of 1.5, so it is reachable; over 10000 ms it needs 30, a ratio of 3, so it is not.
	 */
	public boolean isTripEventReachable(Double distance, long timeStamp) {
		double t2 = timeStamp / 1000.0;

		double avalTi = VEHICLE_SPEED;
		double reqSp = distance / t2;
		reqSp = Math.abs(reqSp);

		double div = reqSp / avalTi;
		boolean reachable = div < 2.0;

		Log.d(LOG_TAG, "reachable: " + reachable + " requiredSpeed: " + reqSp + " available speed: " + avalTi
				+ " distance: " + distance + " secs: " + t2);

		return reachable;
	}

	/**
	 * stdVar and both averages keep their last values until isApproaching computes again.
	 */
	public void reset() {
		eventsDistances.clear();
		locationHistory.clear();
	}

	public double snappingRadiusWalk(int eventIndex) {
		return determineRadius(eventIndex, SNAPPING_RADIUS_TRIP_EVENT_WALK, SNAPPING_RADIUS_OF_TRIP_EVENT);

	}

}

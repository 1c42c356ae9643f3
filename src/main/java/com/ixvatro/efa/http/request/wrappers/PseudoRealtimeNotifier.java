/*
 * Rechecks a trip in progress against fresh trip queries and against a delay estimated from the
 * device position, and tells a listener when the plan changed or a connection can no longer be
 * made. Each scheduled RealtimeCheckTask run rebuilds concatenatedTrip from the legs already
 * behind the traveller. It then either builds a delayed copy of the current leg or queries that
 * leg through TripHelper. The answer comes back in onTripRequestFinished, and evaluatePartialTrip
 * queries the next public leg, so the chain moves leg by leg until the trip ends or a connection
 * fails. All steps share currentTrip, concatenatedTrip and the index fields, and
 * updateTripProgress sets where each run starts.
 */
package com.ixvatro.efa.http.request.wrappers;

import android.content.Context;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.util.TwoReturnValues;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PseudoRealtimeNotifier implements TripHelper.TripListenerListener {

    private static final String CLAZZ = "PseudoRealtimeNotifier";

    /**
     * Period in seconds for repeating checks started with startChecking.
     */
    private static final int UPDATE_INTERVAL = 60;

    /**
     * Rebuilt at the start of every run and filled leg by leg in trip order; it replaces
     * currentTrip once the chain reaches the end with changes.
     */
    public Trip concatenatedTrip;

    /**
     * Index in currentTrip of the leg now being compared; a run sets it just before its first leg,
     * and a request error resets it to -1.
     */
    private int currentlyBeingCheckedPartialTripIndex = -1;
    /**
     * Index of the first leg found to differ during the current run, or -1 while none has.
     */
    private int indexOfFirstPTWithChanges = -1;
    /**
     * True only while the first leg of a run is the vehicle the traveller is on;
     * evaluatePartialTrip clears it, so later legs never use it.
     */
    private boolean isInVehicle = false;

    private final ScheduledExecutorService scheduler;

    /**
     * Set only by updateTripProgress; until then it is 0, so runs start at the first leg.
     */
    private int indexOfCurrentPartialTrip;

    private final Odv origin;

    private final Odv destination;

    long requestTime;

    boolean isArrival;

    Trip currentTrip;

    private final IRealtimeNotifierListener listener;

    TripHelper tripHelper;

    /**
     * Set by stopChecking so that a run taking its turn afterwards returns at once.
     */
    private boolean isStopped;

    public PseudoRealtimeNotifier(final Context context, final Odv origin, final Odv destination, final long requestTime, final boolean isArrival, final Trip currentTrip, final IRealtimeNotifierListener listener) {
        this.origin = origin;
        this.destination = destination;
        this.requestTime = requestTime;
        this.isArrival = isArrival;
        this.currentTrip = currentTrip;
        this.listener = listener;

        // A single thread means check runs never overlap each other.
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.tripHelper = new TripHelper(context, this);

    }

    /**
     * pt is the fresh or delayed version of a leg and officialPT the planned one; the planned leg
     * is what goes into concatenatedTrip, while pt's times drive the feasibility test.
     */
    protected void evaluatePartialTrip(PartialTrip pt, PartialTrip officialPT) {
        boolean hasSomethingChanged = false;
        this.concatenatedTrip.addPartialTrip(officialPT);

        // Inside the vehicle, a later arrival counts as a change without setting the index here;
        // the check further down fills the index only if it is still -1.
        if (this.isInVehicle && pt.getArrivalStamp() > officialPT.getArrivalStamp()) {
            hasSomethingChanged = true;
        } else if (!officialPT.timeInvariant(pt)) {
            // A timing difference overwrites any index set earlier in the run.
            this.indexOfFirstPTWithChanges = this.currentlyBeingCheckedPartialTripIndex;
            hasSomethingChanged = true;
        } else if (officialPT.hasRealtimeChanged(pt)) {
            hasSomethingChanged = true;
        }

        if (hasSomethingChanged) {
            // check whether the next public transport partial trip can still be reached
            PartialTrip nextPT = null;
            long interchangeTime = 0;
            // Walks forward from the following leg, adding the durations of individual-transport
            // legs, until it meets a public leg or runs out of legs.
            int ix = this.currentlyBeingCheckedPartialTripIndex + 1;
            do {
                if (this.currentTrip.getPartialTripCount() > ix) {
                    nextPT = this.currentTrip.getPartialTrip(ix);
                } else {
                    nextPT = null;
                }

                if (nextPT != null) {
                    if (nextPT.isIndividualTransport()) {
                        interchangeTime += nextPT.getArrivalStamp() - nextPT.getDepartureStamp();
                    }
                } else {
                    // With no public leg left there is nothing to miss, so the sum is dropped and
                    // the test below is skipped.
                    interchangeTime = 0;
                }
                ix++;
            } while (nextPT != null && nextPT.isIndividualTransport());

            if (nextPT != null) {
                // Example: pt arrives at 10:00, a 5-minute walk follows and the next bus leaves at
                // 10:03; 10:05 is past 10:03, so the listener is told and the chain stops here.
                if (pt.getArrivalStamp() + interchangeTime > nextPT.getDepartureStamp()) {
                    this.listener.onTripNotFeasibleAnymore(this.currentTrip, officialPT, pt, nextPT, interchangeTime);
                    return;
                }
            }

            if (this.indexOfFirstPTWithChanges == -1) {
                this.indexOfFirstPTWithChanges = this.currentlyBeingCheckedPartialTripIndex;
            }
        }

        // manage individual transport (as it is real time unaware, but probably we
        // have some time set -> transfer this)
        // 1. get next non-individual transport trip
        PartialTrip nextPTToCheck = null;
        // Only when legs remain: advance past the individual-transport legs, shifting each and
        // appending it, and stop on the next public leg or the last leg.
        if (this.currentlyBeingCheckedPartialTripIndex < this.currentTrip.getPartialTripCount() - 1) {
            do {
                this.currentlyBeingCheckedPartialTripIndex++;

                nextPTToCheck = this.currentTrip.getPartialTrip(this.currentlyBeingCheckedPartialTripIndex);

                if (nextPTToCheck.isIndividualTransport()) {
                    // 2. add connection time and move to concatenated trip
                    if (this.concatenatedTrip.getPartialTripCount() > 0) {
                        PartialTrip previous = this.concatenatedTrip.getPartialTrip(this.concatenatedTrip.getPartialTripCount() - 1);
                        // Example: the last appended leg arrives at 10:07 and a walk is planned
                        // 10:05 to 10:10; the shift is +2 minutes, giving 10:07 to 10:12.
                        long transferedDelay = previous.getArrivalStamp() - nextPTToCheck.getDepartureStamp();

                        nextPTToCheck.getOrigin().setRealTime(nextPTToCheck.getDepartureStamp() + transferedDelay);
                        nextPTToCheck.getDestination().setRealTime(nextPTToCheck.getArrivalStamp() + transferedDelay);
                    }

                    this.concatenatedTrip.addPartialTrip(nextPTToCheck);
                }
            } while (nextPTToCheck.isIndividualTransport() && this.currentlyBeingCheckedPartialTripIndex < this.currentTrip.getPartialTripCount() - 1);
        }

        this.isInVehicle = false;
        // A public leg follows, so it is queried at its real-time departure; the answer re-enters
        // through onTripRequestFinished and continues the chain.
        if (nextPTToCheck != null && !nextPTToCheck.isIndividualTransport()) {
            // 3. query for next trip
            this.tripHelper.requestTrips(nextPTToCheck.getOrigin().copy(), nextPTToCheck.getDestination().copy(), null, nextPTToCheck.getOrigin().getRealTime(), false, 1);
        } else {
            // The trip's end was reached; the listener hears of changes only if some leg differed.
            if (this.indexOfFirstPTWithChanges != -1) {
                if (this.listener != null) {
                    this.listener.onTripsNeedsChanges(this.concatenatedTrip, this.currentTrip, this.indexOfFirstPTWithChanges);
                }

                // Later runs compare against the merged trip.
                this.currentTrip = this.concatenatedTrip;
            }
        }
    }

    /**
     * Returns null without a valid current position; otherwise the next stop ahead and the delay,
     * with the delay being now minus the planned time interpolated by distance between the last
     * stop passed and the next one.
     */
    public TwoReturnValues<Odv, Long> getDelayBasedOnCurrentPosition(PartialTrip pt) {
        // calculate actual distance by always traversing across routepoints
        Odv current = GlobalDataManager.getInstance().getCurrentOdv();
        if (current == null || !current.hasValidCoordinates()) {
            return null;
        }

        TwoReturnValues<Odv, Long> ret = new TwoReturnValues<Odv, Long>();
        long now = DateTimeHelper.now();

        RoutePoint rp1 = pt.getRoute().getClosestPointTo((float)current.getCoordX(), (float)current.getCoordY());
        int rp1Index = pt.getRoute().indexOf(rp1);

        // find non-future stop
        RoutePoint rp0 = null;
        int rp0Index = -1;
        long rp0Time = 0;
        Odv stop0 = null;

        // Searches back from the closest point, inclusive, for a point within reach of a stop;
        // with none, the leg's start and origin are used.
        for (int i = rp1Index; i >= 0; i--) {
            RoutePoint rp = pt.getRoute().getPoint(i);

            Odv passedStop = this.getPassedStopCloseTo(pt, rp);
            if (passedStop != null) {
                rp0 = rp;
                rp0Index = i;
                rp0Time = passedStop.getPlannedTime();
                stop0 = passedStop;
                break;
            }
        }
        if (rp0 == null) {
            rp0 = pt.getRoute().getPoint(0);
            rp0Index = pt.getRoute().indexOf(rp0);
            rp0Time = pt.getOrigin().getPlannedTime();
            stop0 = pt.getOrigin();
        }

        RoutePoint rp2 = null;
        int rp2Index = -1;
        long rp2Time = 0;
        Odv stop2 = null;

        // find future stop
        for (int i = rp1Index; i < pt.getRoute().getNumRoutePoints(); i++) {
            RoutePoint rp = pt.getRoute().getPoint(i);

            Odv passedStop = this.getPassedStopCloseTo(pt, rp);
            // Excludes stop0, so a stop at the current point is not taken as both the last and the
            // next stop.
            if (passedStop != null && passedStop != stop0) {
                rp2 = rp;
                rp2Index = i;
                rp2Time = passedStop.getPlannedTime();
                stop2 = passedStop;
                break;
            }
        }

        if (rp2 == null) {
            rp2 = pt.getRoute().getPoint(pt.getRoute().getNumRoutePoints() - 1);
            rp2Index = pt.getRoute().indexOf(rp2);
            rp2Time = pt.getDestination().getPlannedTime();
            stop2 = pt.getDestination();
        }

        // calculate the percentage of distance
        int totalDistance = 0, remainingDistance = 0;

        // The loop covers every segment from rp0 up to and including the last segment into rp2.
        for (int i = rp0Index; i < rp2Index; i++) {
            RoutePoint r1 = pt.getRoute().getPoint(i);
            RoutePoint r2 = pt.getRoute().getPoint(i+1);

            if (r1 == rp1) {
                remainingDistance = 0;
            }
            double dist = r1.distanceTo(r2.x, r2.y);

            totalDistance += dist;
            remainingDistance += dist;
        }

        // Example: segments of 100, 100 and 200 with rp1 at the start of the last give 200 of 400
        // remaining, so 0.5; stops planned 10:00 and 10:10 put the vehicle at 10:05, and at 10:07
        // the delay is 2 minutes in DateTimeHelper.now() units. A zero total gives NaN here, and
        // the next line then falls back to rp0Time.
        double percentage = 1 - (1.0 * remainingDistance / totalDistance);

        // calculate time
        long plannedTime = totalDistance > 0 ?  (long)(rp0Time + (rp2Time - rp0Time) * percentage) : rp0Time;

        // get delay until now (/ guesstimated time)
        long calculatedDelay = (now - plannedTime);

        MDVLogger.d(CLAZZ, "Pseudo real-time: " + 100 * percentage + "% between " + stop0.getName() + " and " + stop2.getName() + ": " + calculatedDelay / 1000 + "s delay");

        ret.firstValue = stop2;
        ret.secondValue = calculatedDelay;
        return ret;
    }

    /**
     * Returns the first passed stop, in the leg's own order, lying under 60 distance units from
     * the route point, or null.
     */
    private Odv getPassedStopCloseTo(PartialTrip pt, RoutePoint rp) {
        for (Odv stop : pt.getPassedStops()) {
            if (stop.distanceTo((float)rp.x, (float)rp.y) < 60) {
                return stop;
            }
        }

        return null;
    }

    @Override
    public void onNewTrip(Trip trip) {
    }

    /**
     * The run itself sets the index again before use, so this only ends the current chain.
     */
    @Override
    public void onTripError(int errorCode) {
        // reset the currently checked partial trip
        this.currentlyBeingCheckedPartialTripIndex = -1;
    }

    @Override
    public void onTripRequestFinished(int errorCode) {
        // Only the first returned trip's first leg is used; with no trips, or an
        // individual-transport first leg, the chain ends without telling the listener.
        if (this.tripHelper.getTrips().size() > 0) {
            Trip trip = this.tripHelper.getTrips().get(0);
            PartialTrip pt = trip.getPartialTrip(0);

            if (!pt.isIndividualTransport()) {
                // Copy of the planned leg at the index being checked, taken from currentTrip.
                PartialTrip officialPT = this.currentTrip.getPartialTrip(this.currentlyBeingCheckedPartialTripIndex).copy();

                this.evaluatePartialTrip(pt, officialPT);
            }
        }
    }

    private final class RealtimeCheckTask implements Runnable {

        @Override
        public void run() {
            if (isStopped) {
                return;
            }

            int index;
            // Per-run reset so that changes from an earlier run do not carry over.
            indexOfFirstPTWithChanges = -1;

            // copy previous part of trip
            concatenatedTrip = new Trip();
            concatenatedTrip.setAddData(currentTrip.getAddData());
            concatenatedTrip.setGenericAttributes(currentTrip.getGenericAttributes());

            // Legs before the current one are taken over unchanged.
            for (index = 0; index < indexOfCurrentPartialTrip; index++) {
                concatenatedTrip.addPartialTrip(currentTrip.getPartialTrip(index));
            }

            // One less, because the loop increments before reading.
            currentlyBeingCheckedPartialTripIndex = indexOfCurrentPartialTrip - 1;
            PartialTrip pt = null;

            // Skips individual-transport legs, appending them, until a public leg or the last leg.
            do {
                currentlyBeingCheckedPartialTripIndex++;

                pt = currentTrip.getPartialTrip(currentlyBeingCheckedPartialTripIndex);
                if (pt.isIndividualTransport()) {
                    concatenatedTrip.addPartialTrip(pt);
                }
            } while (pt.isIndividualTransport() && currentlyBeingCheckedPartialTripIndex < currentTrip.getPartialTripCount() - 1);

            if (pt != null) {
                // True only if no walking legs were skipped first.
                isInVehicle = (indexOfCurrentPartialTrip == currentlyBeingCheckedPartialTripIndex);

                // guesstimate delay if in trip
                TwoReturnValues<Odv, Long> ret = getDelayBasedOnCurrentPosition(pt);
                // Only a delay above one minute on a public leg is acted on without a query.
                if (ret != null && ret.secondValue > 60 * 1000 && !pt.isIndividualTransport()) {
                    MDVLogger.d(CLAZZ, "Pseudo real-time: triggered delay");
                    // create a pseudo-real-time delayed object
                    PartialTrip updatedPT = pt.copy();
                    updatedPT.getDestination().setRealTime(updatedPT.getPlannedArrivalStamp() + ret.secondValue);

                    boolean firstAffectedStopFound = false;
                    // Stops from the returned next stop onward, compared by reference, get the
                    // delay added to their planned time.
                    for (index = 0; index < updatedPT.getPassedStops().size(); index++) {
                        Odv passedStop = updatedPT.getPassedStops().get(index);
                        if (passedStop == ret.firstValue) {
                            firstAffectedStopFound = true;
                        }
                        if (firstAffectedStopFound) {
                            passedStop.setRealTime(passedStop.getPlannedTime() + ret.secondValue);
                        }
                    }

                    // The delayed copy serves as both sides, so no query is made for this leg and
                    // evaluation moves on to the following legs.
                    evaluatePartialTrip(updatedPT, updatedPT);
                    return;
                }

                // otherwise, start a real-time request to validate
                tripHelper.setDoNotShowTripsBeforeCalcTime(true);

                // wrap trip into proper trip request
                Odv origin = pt.getOrigin().copy();
                long time = pt.getOrigin().getRealTime();
                // In the vehicle, the query starts from the running trip itself, named by line and
                // trip code, at the present time instead of at the boarding stop.
                if (isInVehicle) {
                    origin = new Odv();
                    origin.setAsTrip(pt.getLineID(), pt.getTripCode());
                    time = DateTimeHelper.now();
                }

                tripHelper.requestTrips(origin, pt.getDestination().copy(), null, time, false, 1);
            }
        }
    }


    /**
     * Schedules one run without delay on the shared scheduler.
     */
    public synchronized void startCheck() {
        try {
            Runnable rtCheck = new RealtimeCheckTask();

            this.scheduler.schedule(rtCheck, 0, TimeUnit.SECONDS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts the check loop.
     *
     * @param delay Delay in seconds
     * @param repeats Repeat every UPDATE_INTERVAL seconds
     *
     */
    public synchronized void startChecking(long delay, boolean repeats) {
        // Each call adds another schedule on the same thread; after stopChecking the scheduler
        // rejects new tasks, and that exception is caught and printed.
        try {
            Runnable rtCheck = new RealtimeCheckTask();

            if (repeats) {
                this.scheduler.scheduleAtFixedRate(rtCheck, delay, UPDATE_INTERVAL, TimeUnit.SECONDS);
            } else {
                this.scheduler.schedule(rtCheck, delay, TimeUnit.SECONDS);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The flag is set before shutdown so a queued run that still starts does nothing; the
     * scheduler cannot be restarted afterwards.
     */
    public synchronized void stopChecking() {
        isStopped = true;

        this.scheduler.shutdownNow();
    }

    /**
     * A running request for the old trip is cut before the trip and start index are swapped.
     */
    public synchronized void updateTripProgress(Trip currentTrip, int indexOfCurrentPartialTrip) {
        if (this.tripHelper.isRequestRunning()) {
            this.tripHelper.abort();
        }

        this.currentTrip = currentTrip;
        this.indexOfCurrentPartialTrip = indexOfCurrentPartialTrip;
    }

    /**
     * onTripNotFeasibleAnymore reports a leg whose arrival plus walking time misses the next
     * public leg; onTripsNeedsChanges hands over the merged trip and the index of its first
     * changed leg.
     */
    public interface IRealtimeNotifierListener {
        public void onTripNotFeasibleAnymore(Trip oldTrip, PartialTrip officialPT, PartialTrip pt, PartialTrip nextPT, long interchangeTime);
        public void onTripsNeedsChanges(Trip newTrip, Trip oldTrip, int indexOfFirstPTWithChanges);
    }

}

/*
 * Connects the app to a Hermes worker that runs on its own thread. Location fixes, realtime trip
 * changes, missing fixes, wall-clock jumps, due runnables and settings go to Hermes as numbered
 * HermesEvent objects on a bounded queue that both sides share. Hermes results come back through
 * onResult and are passed to every registered HermesListener. Main-loop heartbeats drive all
 * timing: pending wake-up calls run first, then, about every 2 s while awake, the periodic checks
 * run, and about every minute the slow loop runs. turnOn must come first, since it starts the
 * thread, registers the location listener and sends the start event; turnOff undoes this.
 */
package com.ixvatro.common.hermes;

import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.os.SystemClock;

import com.ixvatro.common.hermes.HermesListener.MessageHeaders;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGlobalDataManager;
import com.ixvatro.common.util.IMainLoop;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.http.request.wrappers.PseudoRealtimeNotifier;
import com.ixvatro.efa.json.JSONHelper;
import com.ixvatro.efa.util.TwoReturnValues;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/*
 * This class wraps Hermes and provides it useful data and actions.
 */
public class HermesControl implements MainLoop.HeartbeatListener, HermesCallback,
        PseudoRealtimeNotifier.IRealtimeNotifierListener {

    // == Constants
    public static final int LOCATION_UPDATES_FINEST = 0;
    public static final int LOCATION_UPDATES_COMMON = 1;
    public static final int LOCATION_UPDATES_COARSE = 2;
    /**
     * Minimum elapsed-realtime gap, in ms, between two periodic passes in onHeartbeat.
     */
    private static final int LOOP_INTERVAL_FAST     = 2000;
    /**
     * Serves both as the age after which a missing position is reported to Hermes and as the
     * minimum period of runSlowLoop.
     */
    private static final int LOOP_INTERVAL_SLOW     = 60000;    // 60 sec
    private static final int TIMER_FREQUENCY        = 15000;
    private static final String LOG_TAG = "HermesControl";
    /**
     * Static, so one value covers every instance; turnOn sets it, and it gates serializeTrip and
     * whether turnOff deletes the log directory.
     */
    public static boolean DEBUGGING_MODE_ENABLED = false;

    // == Public members
    public int numberOfAvailableSatellites;
    public long lastStatusUpdate;
    public boolean isGPSFix;

    // == Private members
    private HermesTripEvent arrivalTripEvent;
    /**
     * Null until turnOn and again after turnOff; turnOn starts a new thread only when this is null
     * or dead.
     */
    private Thread hermesThread;
    /**
     * Wall-clock time of the previous periodic pass; it starts at 0, so the first pass sees diff
     * == now and reports no clock change.
     */
    private long lastRun;
    private long lastTimer = SystemClock.elapsedRealtime();
    /**
     * Elapsed-realtime time of the last periodic pass; it starts at 0, so the first heartbeat
     * after turnOn passes the 2 s test.
     */
    private long heartbeat;
    private long slowLoopLastRun;
    /**
     * Elapsed realtime of the last accepted Odv; it starts at 0, so until the first fix arrives
     * every periodic pass after 60 s of uptime sends event 2.
     */
    private long latesPosUpdateTimestamp;
    private boolean isSleeping;
    /**
     * Random value plus the current time, from the constructor; equals and hashCode rely only on
     * it.
     */
    private int objectID = -1;
    /**
     * Searched by findPossibleEarlierTrip under a lock on the list itself; setTrips swaps in the
     * caller's list object.
     */
    private List<Trip> trips = new ArrayList<Trip>();
    private List<RoutePoint> tripPoints;
    private Hermes hermes;
    /**
     * Copy-on-write, so informListeners iterates a snapshot while other threads add or remove
     * listeners.
     */
    private volatile List<HermesListener> listeners = new CopyOnWriteArrayList<HermesListener>();

    // == Protected members
    protected volatile Trip currentTrip = null;
    /**
     * onHeartbeat does nothing until turnOn sets this.
     */
    protected boolean isRunning = false;
    protected IMainLoop mainLoop = null;
    protected IGlobalDataManager manager;
    protected long currentArrivalStamp = 0L;
    protected Odv currentDestination = null;
    protected Odv currentOrigin = null;
    protected long currentDepartureStamp = 0L;
    protected int currentNumberOfPartialTrips = 0;

    // == Private members (could be protected members)
    BlockingQueue<HermesEvent> eventQueue = new ArrayBlockingQueue<HermesEvent>(30);
    /**
     * Registered by turnOn and wakeUp, removed by gotoSleep and turnOff.
     */
    GlobalDataManager.CurrentOdvListener hermesLocationListener = new GlobalDataManager.CurrentOdvListener() {
        @Override
        public void onNewCurrentOdv(Odv current) {
            // The validity and change tests use the manager's current Odv, while the stored copy
            // is taken from the argument.
            Odv odv = manager.getCurrentOdv();
            // A repeated or coordinate-less Odv is ignored, so Hermes only sees changed, valid
            // positions.
            if (odv.hasValidCoordinates()
                    && (currentOdv == null || !currentOdv.equals(odv))) {
                currentOdv = current.copy();
                currentLocation = manager.getCurrentLocation();

                // -1 marks a missing time; it is replaced with Hermes' own clock so the event
                // still carries a usable time.
                if (currentOdv.getRealTime() == -1L) {
                    currentOdv.setRealTime(hermes.hermesTime());
                    Log.d(LOG_TAG, "WARNING: received Odv with invalid time. Set real time to: " + hermes.hermesTime());
                }
                // Set even when the location turns out to be null below, so no event 2 follows,
                // although no event 0 is sent either.
                latesPosUpdateTimestamp = SystemClock.elapsedRealtime();

                if (currentLocation == null) {
                    Log.w(LOG_TAG, "Location is null!");
                }
                else {
                    // Fixes from the GPS provider are also copied into currentLocationGPS; set
                    // copies the values, so the final field object stays the same.
                    if (currentLocation.getProvider().equalsIgnoreCase("GPS")) {
                        currentLocationGPS.set(currentLocation);
                    }
                    // new position for Hermes
                    produceEvent(0, currentOdv, currentLocation);
                }
            }
        }

        @Override
        public void onUpdatesStopped(LocationErrors error) {
        }
    };
    private volatile Odv currentOdv = null;    // current real location (from Hermes' perspective)
    private volatile Location currentLocation = null;    // current real location (from Hermes' perspective)
    private final Location currentLocationGPS = new Location("GPS");
    /**
     * One shared instance is queued by every gotoSleep; it runs on the heartbeat thread inside
     * onHeartbeat.
     */
    Runnable wakeUpRunnable = new Runnable() {
        @Override
        public void run() {
            wakeUp();
        }
    };
    NoiseMaker noiseMaker = null;
    /**
     * Due times here are compared against Hermes time, and due items are handed to Hermes as event
     * 9 rather than run here.
     */
    List<HermesRunnable> scheduledRunnables = Collections.synchronizedList(new ArrayList<HermesRunnable>());
    /**
     * Pairs of an elapsed-realtime deadline and a runnable that onHeartbeat runs itself while
     * isRunning; turnOff clears it.
     */
    private final List<TwoReturnValues<Long, Runnable>> looperQueue =
            Collections.synchronizedList(new ArrayList<TwoReturnValues<Long, Runnable>>());

    public HermesControl(Context context, IGlobalDataManager globalDataManager, IMainLoop mainLoop) {
        this.manager = globalDataManager;
        this.mainLoop = mainLoop;
        // Hermes receives the same event queue and this object as its callback, which closes the
        // producer/consumer loop.
        hermes = new Hermes(context, manager, eventQueue, this);
        objectID = new Random().nextInt() + (int) System.currentTimeMillis();
        this.mainLoop.addListener(this);
    }

    /**
     * Copies only the manager and the listener list reference, so both objects share one list;
     * hermes and mainLoop stay null and objectID stays -1.
     */
    public HermesControl(HermesControl orig) {
        this.manager = orig.getManager();
        this.listeners = orig.getListeners();
    }

    public HermesTripEvent getNextTripEvent() {
        return hermes.getTed();
    }

    @Override
    public int hashCode() {
        return objectID;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is objectID alone: null or non-HermesControl arguments are unequal, and two
        // objects with the same id are equal.
        return !(o == null || !(o instanceof HermesControl)) && objectID == ((HermesControl) o).getObjectID();
    }

    private int getObjectID() {
        return objectID;
    }

    /*
     * Called when realtime data changes the given trip.
     * The trip events are regenerated from the trip and handed to Hermes.
     */
    @Override
    public void onTripsNeedsChanges(Trip trip, Trip currentTrip, int indexOfFirstPartialTripThatChanged) {
        Log.d(LOG_TAG, "realtime has changed");
        // Trip events are rebuilt from the changed trip and sent as event 6, so Hermes swaps in
        // the new schedule on its own thread.
        List<TripEvent> tripEvents = TripEvent.generateFromTrip(trip, true);
        // realtime change
        produceEvent(6, HermesTripEvent.generateFromTripEvents(tripEvents));
    }


    @Override
    public void onResult(MessageHeaders msg, Object... data) {
        // For these three messages a TripEvent in the first slot is located in Hermes' list only
        // for logging; indexOf gives -1 when absent.
        if (msg.equals(MessageHeaders.APPROACHING_TRIP_EVENT_DISTANCE)
                || msg.equals(MessageHeaders.APPROACHING_TRIP_EVENT_TIME)
                || msg.equals(MessageHeaders.CURRENT_CALCULATED)) {

            if (data.length > 0 && data[0] instanceof TripEvent) {
                TripEvent te = (TripEvent) data[0];
                int teIndex = hermes.getTripEventsOfCurrentTrip().indexOf(te);
                Log.i(LOG_TAG, "HERMES was eager: " + msg + " TripEvent index: " + teIndex);
            }
        } else {
            Log.i(LOG_TAG, "HERMES was eager: " + msg + " length: " + data.length);
        }

        informListeners(msg, data);
    }

    public List<HermesTripEvent> getTripEventsOfCurrentTrip() {
        return hermes.getTripEventsOfCurrentTrip();
    }

    /**
     * Returns the first trip in list order that departs (realtime) after Hermes now, before the
     * current trip, and passes timeInvariant. Example: now 10:00, current trip at 10:20; 09:55 is
     * skipped, 10:10 is returned. Returns null without a current trip or a match.
     */
    @Override
    public Trip findPossibleEarlierTrip() {
        if (currentTrip == null)
            return null;

        synchronized (trips) {
            for (Trip trip : trips) {
                Log.d(LOG_TAG, "current: " + currentTrip.toFormattedString() + " trip: " + trip.toFormattedString()
                        + " ht: " + DateTimeHelper.getTimeString(hermes.hermesTime(), null));

                if (trip.getRealtimeDepartureStamp() > hermes.hermesTime()
                        && trip.getRealtimeDepartureStamp() < currentTrip.getRealtimeDepartureStamp()
                        && trip.timeInvariant(currentTrip)) {
                    Log.d(LOG_TAG, "Found an earlier trip: " + trip.toFormattedString());
                    return trip;
                }
            }
        }

        Log.d(LOG_TAG, "No appropriate trip found. Returning null.");

        return null;
    }

    @Override
    public void onTripNotFeasibleAnymore(Trip currentTrip, PartialTrip partialTripToBlame,
                                         PartialTrip newPartialTrip, PartialTrip impossiblePartialTrip,
                                         long interchangeDur) {
        Log.d(LOG_TAG, "realtime update invalidates trip.");

        // Inform the user about an invalid trip only once
        if (arrivalTripEvent != null && !(arrivalTripEvent.isInformedAboutNotFeasibleTrip())) {
            arrivalTripEvent.setInformedAboutNotFeasibleTrip(true);

            onResult(MessageHeaders.TRIP_NOT_FEASIBLE_ANYMORE,
                    currentTrip, partialTripToBlame, newPartialTrip, impossiblePartialTrip, interchangeDur);
        }
    }

    /**
     * Blocks while the queue is full; if interrupted, the event is dropped after its stack trace
     * is printed.
     */
    private void produceEvent(int event, Object... data) {
        HermesEvent he = HermesEvent.create(event, data);
        try {
            Log.d(LOG_TAG, "EventQueue#put: " + DateTimeHelper.getTimeStringLong(System.currentTimeMillis()) + " " + he + " size: " + eventQueue.size());
            eventQueue.put(he);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    class HermesRunnable {
        public Runnable runnable;
        public long executionTimestamp;
    }


    /**
     * A null message is rejected; an exception from one listener ends delivery for this call, so
     * later listeners miss the message.
     */
    protected void informListeners(MessageHeaders message, Object... data) {
        if (message == null)
            throw new IllegalArgumentException("Must send out a valid message.");
        long begin = SystemClock.elapsedRealtime();
        ListIterator<HermesListener> iter = listeners.listIterator();
        try {
            while (iter.hasNext()) {
                HermesListener hermesListener = iter.next();
                hermesListener.onSomethingHappened(message, data);
            }
            Log.d(LOG_TAG, "BENCHMARK HermesControl#informListeners took" + (SystemClock.elapsedRealtime() - begin));
        }
        catch (Exception e) {
            handleException(e);
        }
    }

    private void handleException(Exception e) {
        if (e.getLocalizedMessage() != null) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
        } else {
            Log.e(LOG_TAG, "localized message is null");
        }
        e.printStackTrace();
    }

    private IGlobalDataManager getManager() {
        return manager;
    }

    /**
     * Holds this object's lock for the whole pass, the same lock runSlowLoop uses.
     */
    @Override
    public void onHeartbeat(long sinceLastHeartbeat) {
        synchronized (this) {
            if (isRunning) {
                synchronized (looperQueue) {
                    for (Iterator <TwoReturnValues<Long, Runnable>> iterLoop = looperQueue.iterator(); iterLoop.hasNext();) {
                        TwoReturnValues<Long, Runnable> event = iterLoop.next();
                        // Deadlines must be strictly passed; the runnable runs while both locks
                        // are held, and removal goes through the iterator inside the list's own
                        // lock.
                        if (SystemClock.elapsedRealtime() > event.firstValue) {
                            event.secondValue.run();
                            iterLoop.remove();
                        }
                    }
                }

                // Heartbeats closer than 2 s apart do only the wake-up step above.
                if (SystemClock.elapsedRealtime() - heartbeat >= LOOP_INTERVAL_FAST) {
                    heartbeat = SystemClock.elapsedRealtime();
                    // While sleeping only the looperQueue step runs, which is how the queued
                    // wake-up call still fires.
                    if (!isSleeping) {

                        if (SystemClock.elapsedRealtime() - lastTimer >= TIMER_FREQUENCY) {
                        }

                        // Check if we got an odv recently (if thats not the case inform Hermes)
                        if (SystemClock.elapsedRealtime() - latesPosUpdateTimestamp > LOOP_INTERVAL_SLOW) {
                            produceEvent(2, System.currentTimeMillis());
                            lastTimer = SystemClock.elapsedRealtime();
                        }

                        // Hand runnables that are due over to Hermes
                        List<Runnable> dueRunnables = new ArrayList<Runnable>();
                        synchronized (scheduledRunnables) {
                            for (Iterator<HermesRunnable> iter = scheduledRunnables.iterator(); iter.hasNext();) {
                                HermesRunnable hermesRunnable = iter.next();
                                // Due items are collected under the list lock and queued after it
                                // is released, so a blocking put does not hold that lock.
                                if (hermesRunnable.executionTimestamp < hermes.hermesTime()) {
                                    dueRunnables.add(hermesRunnable.runnable);
                                    iter.remove();
                                }
                            }
                        }
                        for (Runnable dueRunnable : dueRunnables) {
                            produceEvent(9, dueRunnable);
                        }

                        // Detect system clock changes
                        long now = System.currentTimeMillis();
                        long diff = now - lastRun;
                        // diff == now only on the first pass (lastRun 0). Example: lastRun
                        // 1,000,000, now 1,070,000 gives 70,000 > 60,000, so event 4 is sent. A
                        // sleep longer than 60 s also counts, since lastRun is not updated while
                        // sleeping; backward jumps give a negative diff and are not reported.
                        if (diff != now && diff > 60000) {
                            Log.i(LOG_TAG, "Warning: System clock changed from: " + lastRun + " to: " + now);
                            produceEvent(4, now);
                        }
                        lastRun = now;

                        if (SystemClock.elapsedRealtime() - slowLoopLastRun > LOOP_INTERVAL_SLOW) {
                            slowLoopLastRun = SystemClock.elapsedRealtime();
                            runSlowLoop();
                        }
                    }
                }
            }
        }
    }

    /**
     * Once the arrival event's time is more than 600,000 ms (10 min) in the past on the wall
     * clock, listeners get PAST_TRIP and control sleeps with no timed wake-up.
     */
    protected synchronized void runSlowLoop() {
        // check if the last trip event is in the past. if so, inform hermes user that
        // we're done.
        if (arrivalTripEvent != null
                && (System.currentTimeMillis() - arrivalTripEvent.getTripEvent().getTime()) > 10 * 60000) {
            onResult(MessageHeaders.PAST_TRIP);
            gotoSleep(Long.MAX_VALUE, false);
        }
    }

    @Override
    public void requestLocationUpdatesInterval(final int updateInterval) {
    }

    public HermesTripEvent getCurrentTripEvent() {
        return hermes.getCurrentEvent();
    }

    public int getCurrentTripEventIndex() {
        return hermes.getCurrentTripEventIndex();
    }

    /**
     * Re-registers the location listener and reports power save off, whether or not control was
     * asleep.
     */
    public void wakeUp() {
        Log.i(LOG_TAG, "Waking up HERMESControl.");
        if (isSleeping) {
            isSleeping = false;
        }
        manager.startLocationListeners(hermesLocationListener, Long.MAX_VALUE);
        informListeners(MessageHeaders.POWER_SAVE_MODE_OFF);
    }

    /**
     * Listeners are told first, with the duration and the flag as data; then location updates stop
     * and a wake-up call is queued.
     */
    @Override
    public void gotoSleep(long sleep, boolean informListeners) {
        // 1. Notify the user
        informListeners(MessageHeaders.POWER_SAVE_MODE_ON, sleep, informListeners);

        // 2. Turn off GPS
        manager.removeLocationListener(hermesLocationListener);

        // 3. Set internal state
        isSleeping = true;

        // 4. Schedule a runnable to wake Hermes up later on
        long now = SystemClock.elapsedRealtime();
        // Clamps so now + sleep cannot overflow; with sleep = Long.MAX_VALUE the deadline is
        // Long.MAX_VALUE, which onHeartbeat's strict test never passes.
        TwoReturnValues<Long, Runnable> wakeUpCall = new TwoReturnValues<Long, Runnable>(
                sleep > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + sleep, wakeUpRunnable);
        looperQueue.add(wakeUpCall);

        Log.d(LOG_TAG, "Going to sleep. Will wake up at: "
                + DateTimeHelper.getTimeStringLong(hermes.hermesTime() + sleep)
                + ". That's in " + sleep + "[ms] runnable added to queue: " + wakeUpRunnable);
    }

    public void setTrips(List<Trip> trips) {
        this.trips = trips;
    }

    public boolean isSleeping() {
        return isSleeping;
    }

    public boolean isGPSFix() {
        return isGPSFix;
    }

    public int numberOfListeners() {
        return listeners.size();
    }

    /**
     * Null is rejected; a listener already present by equals is ignored, so none is added twice.
     */
    public void addListener(HermesListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("You MUST provide a listener.");
        }

        if (listeners.contains(listener)) {
            Log.d(LOG_TAG, "The given listener " + listener.getClass()
                    + " is already in the list. Ignore it.");
        } else {
            StringBuffer debugMsg = new StringBuffer();
            debugMsg.append("Add a new listener: ").append(listener.getClass()).append(" [");
            for (HermesListener l : listeners) {
                debugMsg.append(l.getClass()).append(" ");
            }
            debugMsg.append("]");
            Log.i(LOG_TAG, debugMsg.toString());
            listeners.add(listener);
        }
    }

    /**
     * Null is ignored; removal uses the list's equals matching.
     */
    public void removeListener(HermesListener listener) {
        if (listener != null) {
            listeners.remove(listener);
            String msg = "Removing a listener: " + listener.getClass() + ". Makes total: "
                    + listeners.size() + "[";

            for (HermesListener l : listeners) {
                msg += l.getClass() + " ";
            }
            msg += "]";
            
            Log.i(LOG_TAG, msg);
        }
    }

    public void setCurrentTrip(Trip current) {
        this.currentTrip = current;
    }

    /**
     * Stores the trip under the global key "SelectedTrip" before telling listeners it was chosen.
     */
    public void earlierTripChoosen(Trip trip) {
        manager.saveGlobalValue("SelectedTrip", trip);
        informListeners(MessageHeaders.BEST_TRIP_CHOSEN, trip);
    }

    /**
     * -1 when there is no Hermes instance, as after the copy constructor.
     */
    public long getHermesTime() {
        return hermes != null ? hermes.hermesTime() : -1;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Always unhooks from the main loop and location updates and clears both runnable lists;
     * thread shutdown and TURNED_OFF happen only if a thread was started.
     */
    public void turnOff(Context context) {
        Log.i(LOG_TAG, "Turning off HermesControl...");
        mainLoop.removeListener(this);
        scheduledRunnables.clear();

        if (hermesThread != null) {
            Log.i(LOG_TAG, "Interrupting HERMES thread.");
            hermes.shutdown(context);
            hermesThread.interrupt();
            hermesThread = null;
            isRunning = false;
            isSleeping = false;
            informListeners(MessageHeaders.TURNED_OFF);
        }
        requestLocationUpdatesInterval(LOCATION_UPDATES_COMMON);
        manager.removeLocationListener(hermesLocationListener);
        // Slows the main loop back from the 300 set by turnOn.
        mainLoop.setPeriod(3000);
        looperQueue.clear();
        if (!DEBUGGING_MODE_ENABLED) {
            Log.deleteLogDir();
        }
    }

    /**
     * Sets up sound output first, so the NoiseMaker is a listener before TURNED_ON is sent.
     */
    public void turnOn(HermesSettings hermesSettings, Context context, TextToSpeechEngine ttsEngine,
                       Trip selectedTrip, List<HermesTripEvent> tripEvents, boolean debuggingModeEnabled) {
        initSoundSystem(hermesSettings, context, ttsEngine);
        turnOn(debuggingModeEnabled, selectedTrip, tripEvents, hermesSettings);
    }

    public void turnOn(boolean debuggingEnabled, Trip data, List<HermesTripEvent> hermesTripEvents, HermesSettings hermesSettings) {
        DEBUGGING_MODE_ENABLED = debuggingEnabled;
        manager.adjustFineListenerLocationUpdatesParameters(2000);
        Log.i(LOG_TAG, "Turning on HermesControl: Let's have some fun!" + DateTimeHelper.getDateString(System.currentTimeMillis(), null, false));
        // A repeated turnOn keeps a live thread but still resends the start event and resets the
        // current trip.
        if (hermesThread == null || !hermesThread.isAlive()) {
            Log.i(LOG_TAG, "Starting new HERMES thread");
            hermesThread = new Thread(hermes);
            hermesThread.start();
            isRunning = true;
            isSleeping = false;
        }
        mainLoop.setPeriod(300);
        informListeners(MessageHeaders.TURNED_ON);
        currentTrip = data;
        // in debugging mode the trip is dumped into the HERMES folder, where the log files go too
        serializeTrip(data);

        List<HermesTripEvent> tripEvents = hermesTripEvents;
        // Needs at least two trip events, or get(-1) throws; with five events, index 3 is taken.
        arrivalTripEvent = tripEvents.get(tripEvents.size() - 2);

        // all needed Objects are gathered
        Object[] data2 = {data, hermesTripEvents};

        // 1. get hermes to work
        produceEvent(3, data2);

        // 2. spread the listeners web throughout this desolate country
        manager.startLocationListeners(hermesLocationListener, Long.MAX_VALUE);
        requestLocationUpdatesInterval(LOCATION_UPDATES_FINEST);
        // Reported to listeners, but start-up continues either way.
        if (!manager.checkGPSAvailable()) {
            informListeners(MessageHeaders.GPS_NOT_ENABLED);
        }
        // route deviation threshold
        produceEvent(8, hermesSettings.maxDeviationFromRoute);
    }

    // ==============================================================================
    // == Hermes Settings
    // ==============================================================================
    public void initSoundSystem(HermesSettings hermesSettings, Context context, TextToSpeechEngine ttsEngine) {
        // Check if we must instantiate a new noise maker
        if (noiseMaker != null) {
            // A previous NoiseMaker is detached first, so changing settings never leaves two sound
            // listeners.
            removeListener(noiseMaker);
            noiseMaker = null;
        }

        // Only the vibrate and speech settings create a NoiseMaker; any other value leaves none,
        // so listeners get no sound output. Speech also passes the TTS engine.
        if (hermesSettings.soundSettings == HermesSettings.SOUND_SETTINGS_VIBRATE) {
            noiseMaker = new NoiseMaker(context, null);
            noiseMaker.setVibrateEnabled(true);
        } else if (hermesSettings.soundSettings == HermesSettings.SOUND_SETTINGS_SPEECH) {
            // TTS = Text To Speech
            noiseMaker = new NoiseMaker(context, ttsEngine);
            noiseMaker.setVibrateEnabled(true);
        }

        if (noiseMaker != null) {
            noiseMaker.setSpeakWelcomeMessage(hermesSettings.speakWelcomeMessage);
        }
        if (noiseMaker != null) {
            addListener(noiseMaker);
        }
    }

    public void setHermesTime(long startTime, long currentTime) {
        hermes.setTime(startTime, currentTime);
    }

    /**
     * Goes through the queue as event 5, so Hermes applies it on its own thread in order with
     * other events.
     */
    public void setNewCurrent(HermesTripEvent hte) {
        // new current trip event
        HermesEvent he = HermesEvent.create(5, hte);
        try {
            eventQueue.put(he);
        } catch (InterruptedException e) {
            handleException(e);
        }
    }

    public void forceNewHermesEvent(HermesTripEvent tripEvent) {
        // Unlike setNewCurrent, this calls Hermes directly on the caller's thread, bypassing the
        // queue.
        hermes.newCurrent(tripEvent);
    }

    public void lowBattery() {
        informListeners(MessageHeaders.LOW_BATTERY);
    }

    /**
     * The timestamp is in Hermes time; the runnable reaches Hermes on the first awake periodic
     * pass after that time, never while asleep or stopped.
     */
    @Override
    public void scheduleRunnable(long executionTimeStamp, Runnable runnable) {
        HermesRunnable hr = new HermesRunnable();
        hr.executionTimestamp = executionTimeStamp;
        hr.runnable = runnable;
        scheduledRunnables.add(hr);
        Log.d(LOG_TAG, "running runnable at: "
                + executionTimeStamp + " now: "
                + hermes.hermesTime() + " size of queue" + scheduledRunnables);
    }

    // ==============================================================================
    // == Historic Data Dump
    // ==============================================================================
    public static synchronized void serializeTrip(final Trip trip) {
        // Only in debugging mode: a new thread writes the trip as JSON to the HERMES folder on
        // external storage, named by shortName with ".tdat", replacing any file of that name. The
        // method lock covers only starting the thread.
        if (DEBUGGING_MODE_ENABLED) {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    File externalDir = Environment.getExternalStorageDirectory();
                    if (externalDir != null) {
                        final File dataFolder = new File(externalDir + File.separator + "HERMES");
                        try {
                            if (!dataFolder.exists()) {
                                dataFolder.mkdirs();
                            }

                            JSONObject jsonTrip = JSONHelper.tripToJSON(trip);

                            String fileName = trip.shortName() + ".tdat";
                            File tripDataFile = new File(dataFolder, fileName);

                            FileWriter fw = new FileWriter(tripDataFile);
                            BufferedWriter bw = new BufferedWriter(fw);
                            bw.write(jsonTrip.toString());
                            bw.close();
                            fw.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            t.start();
        }
    }

    public void setRouteDeviationDistance(long maxDistanceFromRoute) {
        // route deviation threshold
        produceEvent(8, (float) maxDistanceFromRoute);
    }

    public void setUpdateRate(long seconds) {
        // realtime update rate
        produceEvent(7, seconds);
    }

    public List<RoutePoint> getTripPoints() {
        return tripPoints;
    }

    public void setTripPoints(List<RoutePoint> tripPoints) {
        this.tripPoints = tripPoints;
    }

    public List<HermesListener> getListeners() {
        // Returns the live list, which copies made with the copy constructor share.
        return listeners;
    }

    public void setListeners(List<HermesListener> listeners) {
        // Replaces the list that informListeners iterates; its thread-safety then depends on the
        // given list.
        this.listeners = listeners;
    }
}

/*
 * Holds app-wide runtime state as a lazily created singleton. The state covers the current
 * position from beacons and the network and GPS providers, device orientation, a string-keyed
 * exchange map, the line list, addInfo notes and community disruption reports.
 * startLocationListeners registers a listener with an expiry time and starts the providers on the
 * first registration. A Handler then runs refreshCurrentOdvListeners every 5 s to drop expired
 * listeners and stop the providers once none remain. Each fix passes through setCurrentLocation,
 * which converts WGS84 into the configured map system and calls informOdvListeners. HTTP responses
 * for notes, lines and reports all arrive at onResponseReceived, which updates the caches and
 * notifies DisruptionUpdateListeners of unseen entries.
 */
package com.ixvatro.common.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixvatro.common.beacons.BeaconManager;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;
import com.ixvatro.efa.http.linefinder.LineFinderRequest;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.GetReportsResponse;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.social.disruptions.messages.GetReportsMessage;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalDataManager implements IGlobalDataManager, SensorEventListener, IHttpListener {
    /**
     * Period in milliseconds between expiry sweeps of registered position listeners: 5000 ms, so
     * an expired listener can stay registered for up to about 5 s past its deadline.
     */
    private static final int CURRENT_POSITION_LISTENER_CHECK_INTERVAL = 5000;

    private static final String LOG_TAG = "GlobalDataManager";

    public static final String INTERACTIVE_NETPLAN_POINTS = "INTERACTIVE_NETPLAN_POINTS";

    private static GlobalDataManager instance = null;

    /**
     * Creates the instance on first call. The constructor is private, so all shared state is
     * reached through this method. The first call needs AppConfig and I18n ready, because the
     * constructor reads them.
     */
    public static GlobalDataManager getInstance() {
        if (instance == null) instance = new GlobalDataManager();
        return instance;
    }

    /**
     * bearing, pitch and roll hold the three values of the last orientation sensor event (azimuth,
     * pitch, roll in degrees), written by onSensorChanged.
     */
    private float bearing = 0;
    private ExtendedLocationListener coarseListener = null;
    private Context context = null;
    private CoordinateTransformer coordTransformer = null;
    /**
     * Receives every position update and the final stop notice. It is never stored in
     * currentOdvListeners, so it neither keeps the providers running nor expires.
     */
    private CurrentOdvListener passiveCurrentOdvListener = null;

    /**
     * Maps each active listener to its absolute expiry time in epoch milliseconds, or to
     * Long.MAX_VALUE when it has no time limit. The map also serves as the lock for all listener
     * bookkeeping.
     */
    private final HashMap<CurrentOdvListener, Long> currentOdvListeners;
    private final ArrayList<DisruptionUpdateListener> disruptionListeners;

    /**
     * Created in startLocationListeners on the thread that registers the first listener, and null
     * before that; pause and resume check for null for this reason.
     */
    private Handler currentOdvHandler;
    private long disruptionUpdateInterval;

    /**
     * Fallback position returned by getCurrentOdv when no source has valid coordinates. It is
     * tagged DUMMY, which getCurrentOdvDebugString reports as NO POSITION.
     */
    private Odv dummyOdv = new Odv();
    /**
     * Shared store for values passed between components; under the key Reports it holds the latest
     * community report list, which onResponseReceived uses to tell new reports from known ones.
     */
    private final HashMap<String, Object> exchangeData;
    private Location fakeLocation = null;
    private ExtendedLocationListener fineListener = null;

    private final ArrayList<Line> lines;
    private Runnable refreshCurrentOdvListeners;
    private ArrayList<Note> notes;

    /**
     * Epoch milliseconds of the last successful addInfo response; stays -1 until the first one
     * arrives.
     */
    private long noteUpdateTimestamp = -1;
    private float pitch = 0;
    private float roll = 0;
    /**
     * Reset to false when a notes refresh starts and set to true when a note or report in a
     * response was not in the previous data.
     */
    private boolean lastNotesUpdateContainedNewEntries;

    /**
     * stopReportsMap is keyed by stop ID and lineReportsMap by EFA line ID. Both are null until
     * the first report response and are rebuilt as new maps on each one.
     */
    private HashMap<String, ArrayList<Report>> stopReportsMap;
    private HashMap<String, ArrayList<Report>> lineReportsMap;

    /**
     * Reused scratch coordinate; setCurrentLocation overwrites its x, y and z on every fix instead
     * of allocating a new one.
     */
    protected Coordinate transformCoord;

    /**
     * True from refreshLines until the line finder request either answers or aborts.
     */
    public boolean isRefreshingLines = false;

    private GlobalDataManager() {
        currentOdvListeners = new HashMap<>();
        disruptionListeners = new ArrayList<>();
        exchangeData = new HashMap<>();
        lines = new ArrayList<>();

        notes = new ArrayList<>();

        transformCoord = new Coordinate();

        // Must run before anything reads coarseListener or fineListener, because
        // getBestAvailableListener dereferences both without null checks.
        initLocationListeners();

        dummyOdv = new Odv();
        dummyOdv.setType(Odv.TYPE_ODV_CURRENT_POSITION);
        dummyOdv.setCoords(-1,-1);
        dummyOdv.getTags().add("DUMMY");

        // If the transformer cannot be built, coordTransformer stays null. Each fix then throws
        // inside setCurrentLocation's try block and takes the stop finder fallback path.
        try {
            coordTransformer = new CoordinateTransformer("WGS84[DD.ddddd]", AppConfig.getInstance().Map_Name);
        } catch (Exception ex) {
            Log.e("Coordinate Transformation", ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Compares by equals, so adding the same listener twice keeps a single entry and the listener
     * is notified once per note.
     */
    public void addDisruptionListener(DisruptionUpdateListener listener) {
        if (!disruptionListeners.contains(listener)) {
            disruptionListeners.add(listener);
        }
    }

    /**
     * Requests location updates from the GPS subsystem for the given period. If the GPS subsystem
     * is currently active, the new values will override the old ones. Otherwise location updates
     * will be started with the given parameters.
     *
     * @param milliseconds         time period between updates in milliseconds.
     */
    @Override
    public void adjustFineListenerLocationUpdatesParameters(long milliseconds) {
        // Callbacks go to the calling thread's looper when it has one, otherwise to the main
        // looper. Removing before requesting replaces any existing GPS registration instead of
        // adding a second one. A minimum distance of 0 means updates are driven by time only. Any
        // exception, such as a missing location permission or a null context, is logged and
        // swallowed, which leaves GPS updates stopped.
        try {
            Looper l = Looper.myLooper();
            if (l == null) {
                l = Looper.getMainLooper();
            }

            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            lm.removeUpdates(getFineListener());
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, milliseconds, 0,
                    getFineListener(), l);
        } catch (Exception e) {
            com.ixvatro.common.hermes.Log.e("GlobalDataManager", e.getLocalizedMessage());
            return;
        }
    }

    @Override
    public boolean checkGPSAvailable() {
        // Checks only the GPS provider; isLocationServiceEnabled also accepts the network
        // provider.
        LocationManager manager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gpsStatus = manager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gpsStatus;
    }

    public BeaconManager getBeaconManager() {
        return beaconManager;
    }

    public float getBearing() {
        return bearing;
    }

    public LocationListener getCoarseListener() {
        return coarseListener;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the raw Location of the fresher provider, or null when neither qualifies. Beacons
     * and fakeLocation are not consulted here, unlike in getCurrentOdv.
     */
    @Override
    public Location getCurrentLocation() {
        Location loc = null;
        ExtendedLocationListener listener = getBestAvailableListener();
        if (listener != null) loc = listener.currentLocation;

        return loc;
    }

    /**
     * Prefers GPS over network, but a provider only qualifies if it is marked available and its
     * last Odv is at most positionLifetime (60 000 ms) old. Example: a GPS fix 70 s old and an
     * available network fix 10 s old gives coarseListener.
     */
    private ExtendedLocationListener getBestAvailableListener() {
        if (fineListener.isAvailable() && !fineListener.isPositionOutdated()) return fineListener;
        else if (coarseListener.isAvailable() && !coarseListener.isPositionOutdated()) return coarseListener;
        else return null;
    }

    /**
     * Returns the shared Odv object of the winning source, not a copy, so callers that change it
     * change the cached position; stopLocationListeners relies on this when it resets the
     * coordinates.
     */
    @Override
    public Odv getCurrentOdv() {
        Odv current = null;

        // if there is a valid positions using beacons, we prefer them over GPS / Network-Triangulation
        if (beaconManager != null) {
            current = beaconManager.getCurrentOdv();
        }

        // A beacon position is used only if it has valid coordinates and is at most 60 000 ms old.
        // Example: a beacon Odv stamped 90 s ago gives 90 000 > 60 000, so GPS or network is
        // tried, and then dummyOdv.
        if (current == null || !current.hasValidCoordinates() || DateTimeHelper.now() - current.getRealTime() > LOCATION_PROVIDER_LIFETIME_DURATION) {
            ExtendedLocationListener listener = getBestAvailableListener();
            if (listener != null) current = listener.currentOdv;

            if (current == null || !current.hasValidCoordinates()) {
                current = dummyOdv;
            }
        }

        if (current != null) {
            // The name is written on every call, so whichever object wins carries the current
            // localized label, even after a language change.
            current.setName(I18n.get("CurrentLocation"));
        }
        return current;
    }

    /**
     * Accuracy of the current location.
     *
     * @return float
     */
    public float getCurrentOdvAccuracy() {
        // The accuracy comes from whichever source won the beacon, GPS or network priority in
        // getCurrentOdv; for provider fixes it is Location.getAccuracy as stored by
        // setCurrentLocation.
        Odv odv = getCurrentOdv();
        return odv == null ? 0 : (float) odv.getAccuracy();
    }

    /**
     * Builds a diagnostic text from the beacon debug output plus a label for the source in use.
     * The label repeats getCurrentOdv's freshness test so that it matches the chosen source, and
     * it tells GPS from network by the FINE and COARSE tags set in initLocationListeners.
     */
    public String getCurrentOdvDebugString() {
        Odv current = null;
        String s = "";

        // if there is a valid positions using beacons, we prefer them over GPS / Network-Triangulation
        if (beaconManager != null) {
            current = beaconManager.getCurrentOdv();
            s += beaconManager.getDebugString();
        }

        if (current == null || !current.hasValidCoordinates() || DateTimeHelper.now() - current.getRealTime() > LOCATION_PROVIDER_LIFETIME_DURATION) {
            current = getCurrentOdv();
            if (current.getTags().contains("FINE")) s += " (using GPS)";
            else if (current.getTags().contains("COARSE")) s += " (using WIFI/CELL)";
            else s += " (using NO POSITION)";
        } else {
            s += " (using beacons)";
        }

        return s;
    }

    public Location getFakeLocation() {
        return fakeLocation;
    }

    public LocationListener getFineListener() {
        return fineListener;
    }

    /**
     * Returns null both for a missing key and for a key stored with null, since HashMap allows
     * null values; hasGlobalValue tells the two apart.
     */
    @Override
    public synchronized Object getGlobalValue(String key) {
        return exchangeData.get(key);
    }

    public long getLastNoteUpdateTimestamp() {
        return noteUpdateTimestamp;
    }

    /**
     * Returns the live list; each line finder response clears and refills this same object.
     */
    public ArrayList<Line> getLines() {
        return lines;
    }

    @Override
    public LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public boolean isCoarseAvailable() {
        return coarseListener.isAvailable();
    }

    @Override
    public boolean isFineAvailable() {
        return fineListener.isAvailable();
    }

    /**
     * Set by an aborted addInfo request and cleared by the next successful addInfo response.
     */
    private boolean addInfoRequestFailed = false;

    public boolean isAddInfoRequestFailed() {
        return addInfoRequestFailed;
    }

    /**
     * Returns the live reference; each addInfo response replaces the field with a new list, so a
     * reference held by a caller keeps the older notes.
     */
    public ArrayList<Note> getNotes() {
        return notes;
    }

    public ArrayList<Note> getNotesForLine(Line line) {
        return getNotesForLine(line, null);
    }

    /**
     * Matches by the string from DisruptionUtil.createIdentifierForLine, not by Line equality.
     * newNotes lets a caller filter a list other than the cached one, and null means the cached
     * notes. A note with several concerned lines that match is added only once because of the
     * contains check. An empty input yields an empty list.
     */
    public ArrayList<Note> getNotesForLine(Line line, List<Note> newNotes) {
        List<Note> notesToUse;
        if (newNotes == null) notesToUse = notes;
        else notesToUse = newNotes;

        ArrayList<Note> notes = new ArrayList<>();

        if (notesToUse.size() > 0) {
            for (Note note : notesToUse) {
                for (Line curLine : note.getConcernedLines()) {
                    String curIdentifier = DisruptionUtil.createIdentifierForLine(curLine);
                    String lineIdentifier = DisruptionUtil.createIdentifierForLine(line);

                    if (curIdentifier.equals(lineIdentifier) && !notes.contains(note)) {
                        notes.add(note);
                    }
                }
            }
        }

        return notes;
    }

    /**
     * Works like getNotesForLine on the cached notes, but first keeps only notes whose provider
     * equals the given one exactly. Notes with a null provider never match, and neither does a
     * null argument.
     */
    public ArrayList<Note> getNotesForLineWithProvider(Line line, String provider) {
        List<Note> notesToUse = notes;
        ArrayList<Note> notes = new ArrayList<>();

        if (notesToUse.size() > 0) {
            for (Note note : notesToUse) {
                if (note.getProvider() != null && note.getProvider().equals(provider)) {
                    for (Line curLine : note.getConcernedLines()) {
                        String curIdentifier = DisruptionUtil.createIdentifierForLine(curLine);
                        String lineIdentifier = DisruptionUtil.createIdentifierForLine(line);

                        if (curIdentifier.equals(lineIdentifier) && !notes.contains(note)) {
                            notes.add(note);
                        }
                    }
                }
            }
        }

        return notes;
    }

    /**
     * Case-sensitive String.equals filter. Notes without a provider are never returned, and a null
     * argument yields an empty list.
     */
    public ArrayList<Note> getNotes(String provider) {
        ArrayList<Note> notes = new ArrayList<>();
        for (Note note : this.notes) {
            if (note.getProvider() != null && note.getProvider().equals(provider)) {
                notes.add(note);
            }
        }
        return notes;
    }

    public CurrentOdvListener getPassiveCurrentOdvListener() {
        return passiveCurrentOdvListener;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }

    public boolean hasGlobalValue(String key) {
        return exchangeData.containsKey(key);
    }

    /**
     * Both listeners get the 60 000 ms lifetime. The FINE and COARSE tags are the only way
     * getCurrentOdvDebugString can tell which provider produced a position.
     */
    protected void initLocationListeners() {
        coarseListener = new ExtendedLocationListener();
        coarseListener.currentOdv.getTags().add("COARSE");
        coarseListener.positionLifetime = LOCATION_PROVIDER_LIFETIME_DURATION;

        fineListener = new ExtendedLocationListener();
        fineListener.currentOdv.getTags().add("FINE");
        fineListener.positionLifetime = LOCATION_PROVIDER_LIFETIME_DURATION;

        refreshCurrentOdvListeners = new Runnable() {
            @Override
            public void run() {
                synchronized (currentOdvListeners) {
                    long now = System.currentTimeMillis();
                    // Works on a snapshot array so entries can be removed from the map inside the
                    // loop without a ConcurrentModificationException.
                    Object[] listeners = currentOdvListeners.keySet().toArray();
                    MDVLogger.d("GPS", "Active listeners: " + (listeners == null ? 0 : listeners.length));
                    for (int i = listeners.length - 1; i >= 0; i--) {
                        CurrentOdvListener listener = (CurrentOdvListener) listeners[i];
                        // Entries stored with Long.MAX_VALUE never fall below now. Example: a
                        // listener registered at t=1000 for 30 000 ms expires at 31 000, and the
                        // first sweep after that tells it TIMEOUT and drops it.
                        long listensUntil = currentOdvListeners.get(listener);

                        if (listensUntil < now) {
                            // listener needs to be removed...
                            listener.onUpdatesStopped(CurrentOdvListener.LocationErrors.TIMEOUT);
                            currentOdvListeners.remove(listener);
                        }
                    }

                    // Once the map is empty, the providers stop and the runnable does not repost
                    // itself, so sweeping ends until startLocationListeners creates a new Handler.
                    // The passive listener is then told NONE.
                    if (currentOdvListeners.size() == 0) {
                        stopLocationListeners();
                        if (passiveCurrentOdvListener != null)
                            passiveCurrentOdvListener.onUpdatesStopped(CurrentOdvListener.LocationErrors.NONE);
                    } else {
                        // Reschedules itself every 5000 ms for as long as any listener remains.
                        currentOdvHandler.postDelayed(refreshCurrentOdvListeners,
                                CURRENT_POSITION_LISTENER_CHECK_INTERVAL);
                    }
                }
            }
        };
    }


    /**
     * Checks if location services are active, i.e. at least one listener is registered
     *
     * @return boolean indicating that location services is active
     */
    public boolean isLocationServiceActive() {
        // Counts listeners with and without a time limit. The passive listener is not counted.
        return currentOdvListeners.size() > 0;
    }

    /**
     * True when either the network or the GPS provider is enabled; this gives the same result as
     * locationServicesEnabled.
     */
    public boolean isLocationServiceEnabled() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Linear scan using Note.equals. A null list yields false, so every note in a response counts
     * as new when there is no previous list.
     */
    protected boolean isNoteContained(ArrayList<Note> list, Note note) {
        boolean ret = false;
        if (list != null) {
            for (Note n : list) {
                if (n.equals(note)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Linear scan using Report.equals. On the first report response, the Reports global value is
     * still unset, so every report is treated as new and announced.
     */
    protected boolean isReportContained(ArrayList<Report> list, Report report) {
        boolean ret = false;
        if (list != null) {
            for (Report n : list) {
                if (n.equals(report)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Evaluates both providers with the non-short-circuit operator and returns true if either is
     * enabled.
     */
    public boolean locationServicesEnabled() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        return gps | network;
    }

    /**
     * Listeners run synchronously on the thread delivering the HTTP response. They must not add or
     * remove disruption listeners from inside the callback, because this list is being iterated
     * directly.
     */
    protected void notifyListeners(Note note) {
        for (DisruptionUpdateListener listener : disruptionListeners) {
            listener.onNewNote(note);
        }
    }

    protected void notifyListeners(Report report) {
        for (DisruptionUpdateListener listener : disruptionListeners) {
            listener.onNewReport(report);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Only line finder and addInfo aborts change state. An aborted report request has no effect
     * here, and the one-shot additionalHttpListener is not informed.
     */
    @Override
    public void onAborted(HttpRequest request) {
        if (request instanceof LineFinderRequest)
            isRefreshingLines = false;
        else if (request instanceof AddInfoRequest) addInfoRequestFailed = true;
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
    }

    /**
     * Dispatches by request type. Any request that is neither addInfo nor line finder is parsed as
     * a community report response, which covers the post sent by refreshReports.
     */
    @Override
    public void onResponseReceived(HttpRequest request) {
        if (request instanceof AddInfoRequest) {
            AddInfoRequest ai = (AddInfoRequest) request;
            addInfoRequestFailed = false;

            // The comparison must run against the old list before the field is replaced; reversing
            // the order would make every note look already known, so none would be announced.
            for (Note n : ai.getNotes()) {
                if (!isNoteContained(notes, n)) // not seen before
                {
                    lastNotesUpdateContainedNewEntries = true;
                    notifyListeners(n);
                }
            }
            // Replaces the list wholesale, so notes missing from the response disappear without
            // any notification.
            notes = ai.getNotes();
            noteUpdateTimestamp = System.currentTimeMillis();
        } else if (request instanceof LineFinderRequest) {
            LineFinderRequest lfr = (LineFinderRequest) request;

            // Refills the existing list in place so references obtained from getLines see the new
            // content.
            lines.clear();
            for (Line ln : lfr.getLines()) {
                lines.add(ln);
            }

            // Every line starts as not selected. The map is stored only when the profile has no
            // notification lines yet, so an existing user selection is never overwritten.
            HashMap<Line, Boolean> notificationLinesHashMap = new HashMap<>();
            for (Line ln : lines) {
                notificationLinesHashMap.put(ln, false);
            }

            if (ProfileManager.getInstance().getNotificationLines() == null || ProfileManager.getInstance().getNotificationLines().size() == 0) {
                ProfileManager.getInstance().updateNotificationLines(notificationLinesHashMap);
            }

            isRefreshingLines = false;
        } else { // DISRUPTIONS

            try {
                // Any parse or stream exception is printed and ignored, which leaves the previous
                // reports, lookup maps and notes flag unchanged.
                GetReportsResponse response = GetReportsMessage.parseResponse(request.getInputStream());

                // For error code 14 the stored community ID is removed. Later calls to
                // refreshReports send nothing as long as getMobileCommunityID returns null.
                if (response.getErrorCode() == 14) {
                    ProfileManager.getInstance().removeMobileCommunityID();
                } else {
                    // The previous list is read before the new one is saved, so the loop below can
                    // tell new reports from known ones.
                    ArrayList<Report> oldReports = (ArrayList<Report>) GlobalDataManager.getInstance().
                            getGlobalValue("Reports");
                    getInstance().saveGlobalValue("Reports", response.getReportList());
                    createFastAccessToReports(response.getReportList());

                    for (Report r : response.getReportList()) {
                        if (!isReportContained(oldReports, r)) // not seen before
                        {
                            lastNotesUpdateContainedNewEntries = true;
                            notifyListeners(r);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The additional listener is one-shot: it gets the first response (the addInfo answer when
        // refreshNotes set it) and is then cleared. The fragment listener gets every response.
        if (additionalHttpListener != null && (request instanceof AddInfoRequest || !additionalHttpListenerWaitsForNotes)) {
            additionalHttpListener.onResponseReceived(request);
            additionalHttpListener = null;
        }

        if (fragmentHttpListener != null) {
            fragmentHttpListener.onResponseReceived(request);
        }
    }

    /**
     * Searches the EFA-ID keys by substring. A key qualifies when it contains the line's net, its
     * branch joined with its id, and a colon followed by its direction. Example: net n1, branch 9,
     * id 01 and direction R require n1, 901 and :R. Escalator and elevator reports are excluded,
     * and a line with a null id yields an empty list. The loop iterates a shallow clone of the
     * map.
     */
    public ArrayList<Report> getDisruptionReportsForLine(Line line) {
        ArrayList<Report> disruptionReports = new ArrayList<>();
        if (lineReportsMap != null && line.getId() != null) {

            @SuppressWarnings("unchecked")
            HashMap<String, ArrayList<Report>> map = (HashMap<String, ArrayList<Report>>) lineReportsMap.clone();

            for (Iterator<String> it = map.keySet().iterator(); it.hasNext(); ) {
                String efaId = it.next();

                if (efaId == null) continue;

                if (efaId.contains(line.getNet()) && efaId.contains(line.getBranch() + line.getId()) && efaId.contains(":" + line.getDirection())) {
                    ArrayList<Report> tempReports = map.get(efaId);

                    for (int i = 0; i < tempReports.size(); i++) {
                        Report rep = tempReports.get(i);
                        if (!"ESCALATOR".equals(rep.getContent())) {
                            if (!"ELEVATOR".equals(rep.getContent())) {
                                disruptionReports.add(rep);
                            }
                        }
                    }
                }
            }
        }
        return disruptionReports;
    }

    /**
     * Uses an exact key lookup of each public-transport leg's line ID; individual-transport legs
     * are skipped. Two legs with the same line ID add the same reports twice. Escalator and
     * elevator reports are excluded.
     */
    public ArrayList<Report> getDisruptionReportsForTrip(Trip trip) {
        ArrayList<Report> reports = new ArrayList<>();
        if (lineReportsMap != null) {
            for (PartialTrip pt : trip.getPartialTrips()) {
                if (!pt.isIndividualTransport()) {
                    if (lineReportsMap.containsKey(pt.getLineID())) {
                        ArrayList<Report> tempReports = lineReportsMap.get(pt.getLineID());
                        if (tempReports != null) {
                            for (int i = 0; i < tempReports.size(); i++) {
                                Report rep = tempReports.get(i);
                                if (!"ESCALATOR".equals(rep.getContent())) {
                                    if (!"ELEVATOR".equals(rep.getContent())) {
                                        reports.add(rep);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return reports;
    }

    /**
     * The exact opposite filter of the line lookups: only reports whose content is ESCALATOR or
     * ELEVATOR, for the stop's ID.
     */
    public ArrayList<Report> getElevatorReportsForStop(Odv stop) {
        ArrayList<Report> elevatorReports = new ArrayList<>();

        if (stopReportsMap != null) {
            if (stopReportsMap.containsKey(stop.getID())) {
                ArrayList<Report> tempReports = stopReportsMap.get(stop.getID());
                for (int i = 0; i < tempReports.size(); i++) {
                    Report rep = tempReports.get(i);
                    if ("ESCALATOR".equals(rep.getContent()) || "ELEVATOR".equals(rep.getContent())) {
                        elevatorReports.add(rep);
                    }
                }
            }
        }

        return elevatorReports;
    }

    /**
     * On a hit, returns the list stored in the map itself, so changes by the caller alter the
     * cached data. On a miss, it returns a new empty list.
     */
    public ArrayList<Report> getReportsForStop(Odv stop) {
        ArrayList<Report> reports = new ArrayList<>();

        if (stopReportsMap != null) {
            if (stopReportsMap.containsKey(stop.getID())) {
                reports = stopReportsMap.get(stop.getID());
            }
        }

        return reports;
    }

    /**
     * Each report is filed only under its first referenced stop and its first referenced line. A
     * report with several lines is not found through the others. Reports from earlier responses
     * vanish because both maps start empty on each call.
     */
    private void createFastAccessToReports(ArrayList<Report> reportList) {
        stopReportsMap = new HashMap<>();
        lineReportsMap = new HashMap<>();
        for (Report rep : reportList) {

            if (rep.getReferencedStops() != null) {
                Odv stop = rep.getReferencedStops().get(0);
                if (stopReportsMap.containsKey(stop.getID())) {
                    ArrayList<Report> reports = stopReportsMap.get(stop.getID());
                    reports.add(rep);
                    stopReportsMap.put(stop.getID(), reports);
                } else {
                    ArrayList<Report> reports = new ArrayList<>();
                    reports.add(rep);
                    stopReportsMap.put(stop.getID(), reports);
                }
            }
            if (rep.getReferencedLines() != null) {
                Line line = rep.getReferencedLines().get(0);
                if (lineReportsMap.containsKey(line.getEfaLineID())) {
                    ArrayList<Report> reports = lineReportsMap.get(line.getEfaLineID());
                    reports.add(rep);
                    lineReportsMap.put(line.getEfaLineID(), reports);
                } else {
                    ArrayList<Report> reports = new ArrayList<>();
                    reports.add(rep);
                    lineReportsMap.put(line.getEfaLineID(), reports);
                }
            }
        }
    }

    /**
     * Only orientation sensor events are used; values 0 to 2 are stored as bearing, pitch and
     * roll, and other sensor types are ignored.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            bearing = event.values[0];
            pitch = event.values[1];
            roll = event.values[2];
        }
    }

    /**
     * Stops only the expiry sweep; providers keep delivering fixes and listeners stay registered.
     * resumeLocationListeners restarts the sweep.
     */
    public void pauseLocationListeners() {
        if (currentOdvHandler != null)
            currentOdvHandler.removeCallbacks(refreshCurrentOdvListeners);
    }

    /* Disruption related */

    public void refreshLines() {
        // The flag is cleared again in onResponseReceived or onAborted for the line finder
        // request.
        LineFinderRequest lfr = new LineFinderRequest(this);
        lfr.start();
        isRefreshingLines = true;
    }

    /**
     * Does the same as refreshNotes but without requesting community reports.
     */
    public void refreshAddInfoNotes() {
        lastDisruptionUpdate = System.currentTimeMillis();
        lastNotesUpdateContainedNewEntries = false;

        currentAddInfoRequest = new AddInfoRequest(this);
        currentAddInfoRequest.start();
    }

    /**
     * Calls the addInfo web service, which requests notes for lines and stations.
     * After retrieval from the server, the listeners are informed about new notes
     * so that the ui can be updated accordingly.
     */
    public void refreshNotes() {
        // Records the time and clears the new-entries flag before either request starts, so the
        // flag afterwards reflects only this round of responses.
        lastDisruptionUpdate = System.currentTimeMillis();
        lastNotesUpdateContainedNewEntries = false;

        currentAddInfoRequest = new AddInfoRequest(this);
        currentAddInfoRequest.start();

        // refresh MCC reports too...
        refreshReports();
    }

    /**
     * additionalHttpListener is one-shot: onResponseReceived clears it after delivery, and so does
     * a stop finder abort in setCurrentLocation.
     */
    private IHttpListener additionalHttpListener;
    /**
     * When true, responses other than addInfo skip additionalHttpListener, so it waits for the
     * notes answer.
     */
    private boolean additionalHttpListenerWaitsForNotes;
    private IHttpListener fragmentHttpListener;
    private AddInfoRequest currentAddInfoRequest;
    private long lastDisruptionUpdate;

    public AddInfoRequest getCurrentAddInfoRequest() {
        return currentAddInfoRequest;
    }

    /**
     * With the wait flag off, the next response of any type, including a line finder answer, goes
     * to this listener.
     */
    public void setAdditionalHttpListener(IHttpListener listener) {
        additionalHttpListener = listener;
        additionalHttpListenerWaitsForNotes = false;
    }

    public void setFragmentHttpListener(IHttpListener listener) {
        fragmentHttpListener = listener;
    }

    /**
     * The listener is installed before the requests start so that a fast addInfo response cannot
     * arrive before it is set.
     */
    public void refreshNotes(IHttpListener listener) {
        additionalHttpListener = listener;
        additionalHttpListenerWaitsForNotes = true;
        refreshNotes();
    }

    /**
     * When no community ID is known, no request is sent. The listener then stays installed and
     * receives whichever response arrives next.
     */
    public void refreshReports(IHttpListener listener) {
        additionalHttpListener = listener;
        additionalHttpListenerWaitsForNotes = false;
        refreshReports();
    }

    /**
     * Requests the disruption reports of the mobile community for the current user,
     * if a mobile community id is known.
     */
    public void refreshReports() {
        // Nothing is sent without a community ID. The JSON payload is posted to the showReports
        // endpoint, and the answer comes back through onResponseReceived's report branch.
        String userId = ProfileManager.getInstance().getMobileCommunityID();

        if (userId != null) {
            try {
                JSONObject json = GetReportsMessage.createJson(userId, true);
                String requestUrl = AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl + "/showReports/";

                HttpPostRequest.request(requestUrl, json.toString().getBytes(), null, this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void removeDisruptionListener(DisruptionUpdateListener listener) {
        if (disruptionListeners.contains(listener)) {
            disruptionListeners.remove(listener);
        }
    }

    /**
     * Locks both this object and exchangeData.
     */
    public synchronized Object removeGlobalValue(String key) {
        synchronized (exchangeData) {
            return exchangeData.remove(key);
        }
    }

    /**
     * Tells the listener NONE before removing it. The providers keep running until the next sweep
     * finds the map empty.
     */
    @Override
    public void removeLocationListener(CurrentOdvListener listener) {
        synchronized (currentOdvListeners) {
            if (listener != null) {
                listener.onUpdatesStopped(CurrentOdvListener.LocationErrors.NONE);
                currentOdvListeners.remove(listener);
            }
        }
    }

    /**
     * Like removeLocationListener, but the stop callback can be suppressed; a null listener is
     * ignored.
     */
    public void removeLocationListener(CurrentOdvListener listener, boolean informListener) {
        synchronized (currentOdvListeners) {
            if (listener != null) {
                if (informListener) listener.onUpdatesStopped(CurrentOdvListener.LocationErrors.NONE);
                currentOdvListeners.remove(listener);
            }
        }
    }

    /**
     * Informs all registered listeners that updates stopped and removes them.
     */
    public void removeLocationListeners() {
        // The providers are not stopped here; the next scheduled sweep sees the empty map and
        // stops them.
        synchronized (currentOdvListeners) {
            for (CurrentOdvListener listener : currentOdvListeners.keySet()) {
                listener.onUpdatesStopped(CurrentOdvListener.LocationErrors.NONE);
            }

            currentOdvListeners.clear();
        }
    }

    /**
     * Removes all listeners registered for a limited time, without informing them.
     */
    public void removeLocationListenersWithTimeLimit() {
        // Drops every entry whose expiry is not Long.MAX_VALUE, without any callback. Entries are
        // collected first and removed afterwards so the key iterator is not invalidated.
        synchronized (currentOdvListeners) {
            List<CurrentOdvListener> listenersToRemove = new ArrayList<CurrentOdvListener>(currentOdvListeners.size());
            Iterator<CurrentOdvListener> iter = currentOdvListeners.keySet().iterator();

            while (iter.hasNext()) {
                CurrentOdvListener listener = iter.next();

                if (currentOdvListeners.get(listener) != Long.MAX_VALUE) {
                    listenersToRemove.add(listener);
                }
            }

            for (CurrentOdvListener listener : listenersToRemove) {
                currentOdvListeners.remove(listener);
            }
        }
    }

    /**
     * Posts the sweep immediately rather than after the interval, so listeners that expired while
     * paused are dropped at once. It does nothing before the first registration or when no
     * listener is left.
     */
    public void resumeLocationListeners() {
        synchronized (currentOdvListeners) {
            if (currentOdvHandler != null && currentOdvListeners.size() > 0)
                currentOdvHandler.post(refreshCurrentOdvListeners);
        }
    }

    @Override
    public synchronized void saveGlobalValue(String key, Object obj) {
        exchangeData.put(key, obj);
    }

    private BeaconManager beaconManager = null;
    /**
     * Beacon position changes trigger informOdvListeners, which runs getCurrentOdv's priority
     * again, so a beacon update may still report a GPS position. The argument must not be null,
     * since it is used right away.
     */
    public void setBeaconManager(BeaconManager beaconManager) {
        this.beaconManager = beaconManager;
        this.beaconManager.addLocationListener(new CurrentOdvListener() {
            @Override
            public void onNewCurrentOdv(Odv current) {
                informOdvListeners();
            }

            @Override
            public void onUpdatesStopped(CurrentOdvListener.LocationErrors error) {
            }
        });
    }

    public void setContext(Context context) {
        this.context = null;
        this.context = context;
    }

    /**
     * Stores the raw fix and its accuracy, then converts longitude, latitude and altitude into the
     * map system. On success, the Odv is stamped with the current time and listeners are notified.
     * On any exception, including a null transformer, the coordinates go to a stop finder request
     * instead.
     */
    public void setCurrentLocation(final ExtendedLocationListener locListener, final Location location) {
        locListener.currentLocation = location;
        locListener.currentOdv.setAccuracy(locListener.currentLocation.getAccuracy());

        transformCoord.setX(location.getLongitude());
        transformCoord.setY(location.getLatitude());
        transformCoord.setZ(location.getAltitude());

        try {
            long begin = System.currentTimeMillis();

            Coordinate coord = coordTransformer.transformCoordinate(transformCoord,
                    (short) 0, (short) 0);

            Log.d("CoordTransformation", "Transformation from "
                    + transformCoord.getX() + "," + transformCoord.getY() + " to " + coord.getX() + ","
                    + coord.getY() + " took " + (System.currentTimeMillis() - begin) + "ms.");

            locListener.currentOdv.setCoords(coord.getX(), coord.getY());
            // This time stamp is what isPositionOutdated and the getCurrentOdv freshness test
            // measure against.
            locListener.currentOdv.setRealTime(DateTimeHelper.now());

            informOdvListeners();
        } catch (Exception e) {
            StopFinderRequest sf = new StopFinderRequest(locListener.currentLocation.getLongitude(),
                    locListener.currentLocation.getLatitude(), 0, "WGS84[DD.ddddd]", new IHttpListener() {
                @Override
                public void onAborted(HttpRequest request) {
                    // A failed stop finder lookup hands the abort to the pending one-shot HTTP
                    // listener and clears it, even though that listener was set for a disruption
                    // refresh.
                    if (additionalHttpListener != null) {
                        additionalHttpListener.onAborted(request);
                        additionalHttpListener = null;
                    }
                }

                @Override
                public void onContentUpdate(HttpRequest request) {
                }

                @Override
                public void onResponseReceived(HttpRequest request) {
                    if (request instanceof StopFinderRequest) {
                        StopFinderRequest sf = (StopFinderRequest) request;

                        if (sf.getPossibleMatches().size() > 0) {
                            // The first match is taken as the position. With no match, the Odv
                            // keeps its previous coordinates and time, and no listener is
                            // notified.
                            Odv odv = sf.getPossibleMatches().get(0);
                            locListener.currentOdv.setCoords(odv.getCoordX(), odv.getCoordY());
                            locListener.currentOdv.setRealTime(DateTimeHelper.now());
                            locListener.currentOdv.setMapName(odv.getMapName());
                            locListener.currentOdv.setPlaceName(odv.getPlaceName());

                            informOdvListeners();
                        }
                    }
                }
            });

            sf.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
            sf.start();
        }

        MDVLogger.d("GPS", "Position from " + (locListener == coarseListener ? "COARSE" : "FINE"));
    }

    /**
     * The position is computed once and then handed to every registered listener inside the lock.
     * Callbacks must not register or remove listeners on this thread, since that would change the
     * map during the iteration.
     */
    protected void informOdvListeners() {
        Odv odv = getCurrentOdv();

        synchronized (currentOdvListeners) {
            for (Iterator<CurrentOdvListener> iter = currentOdvListeners.keySet().iterator(); iter.hasNext(); ) {
                CurrentOdvListener listener = iter.next();
                listener.onNewCurrentOdv(odv);
            }
        }

        if (passiveCurrentOdvListener != null) {
            passiveCurrentOdvListener.onNewCurrentOdv(odv);
        }
    }

    public void setFakeLocation(Location fakeLocation) {
        this.fakeLocation = fakeLocation;
    }

    public void setPassiveCurrentOdvListener(CurrentOdvListener passiveCurrentOdvListener) {
        this.passiveCurrentOdvListener = passiveCurrentOdvListener;
    }

    /**
     * Does nothing at all, not even registering the listener, while context is null. The first
     * registration either feeds fakeLocation into the network listener or requests network updates
     * every 5000 ms and GPS every 1000 ms. Each request fails on its own without stopping the
     * other. The new Handler binds to the calling thread's looper, so that thread needs one.
     */
    @Override
    public void startLocationListeners(final CurrentOdvListener listener, long forHowLong) {
        if (context != null) {
            if (currentOdvListeners.size() == 0) {
                if (fakeLocation != null) {
                    coarseListener.setIsAvailable(true);
                    setCurrentLocation(coarseListener, fakeLocation);
                } else {
                    LocationManager lm = (LocationManager) context
                            .getSystemService(Context.LOCATION_SERVICE);
                    try {
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0,
                                getCoarseListener());
                    } catch (Exception e) {
                    }

                    try {
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0,
                                getFineListener());
                    } catch (Exception e) {
                    }

                    // Beacon scanning starts only on the real-provider path, never when
                    // fakeLocation is used.
                    if(beaconManager != null) {
                        beaconManager.startScanning();
                    }
                }

                currentOdvHandler = new Handler();
                currentOdvHandler.postDelayed(refreshCurrentOdvListeners,
                        CURRENT_POSITION_LISTENER_CHECK_INTERVAL);
            }

            synchronized (currentOdvListeners) {
                // Long.MAX_VALUE is stored as is, meaning no expiry; any other duration becomes an
                // absolute deadline. Example: forHowLong 30000 at t=1000 stores 31000.
                if (forHowLong == Long.MAX_VALUE) {
                    currentOdvListeners.put(listener, forHowLong);
                } else {
                    currentOdvListeners.put(listener, System.currentTimeMillis() + forHowLong);
                }
            }

            // A newly registered listener gets a known valid position at once instead of waiting
            // for the next fix.
            Odv odv = getCurrentOdv();
            if (odv != null && odv.hasValidCoordinates()) {
                listener.onNewCurrentOdv(odv);
            }
        }
    }

    public void stopDisruptionUpdates() {
        disruptionUpdateInterval = Long.MAX_VALUE;
    }

    /**
     * Clears the listener map without stop callbacks and removes both provider registrations. It
     * also marks both listeners unavailable, so getBestAvailableListener returns null until a new
     * fix arrives. Setting -1,-1 on getCurrentOdv writes into whichever shared Odv won, which may
     * be a beacon, provider or dummy object. A sweep that is still pending runs later, finds the
     * map empty and calls this method again.
     */
    @Override
    public void stopLocationListeners() {
        Log.d("LocationListeners", "Stopping location updates...");

        synchronized (currentOdvListeners) {
            currentOdvListeners.clear();
        }

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        try { lm.removeUpdates(getCoarseListener()); }
        catch(Exception ex) { }

        try { lm.removeUpdates(getFineListener()); }
        catch(Exception ex) { }

        if(beaconManager != null) {
            beaconManager.stopScanning();
        }

        getCoarseListener().onProviderDisabled(LocationManager.NETWORK_PROVIDER);
        getFineListener().onProviderDisabled(LocationManager.GPS_PROVIDER);

        getCurrentOdv().setCoords(-1, -1);
    }

    public interface CurrentOdvListener {
        /**
         * NONE marks an explicit removal or stop, and TIMEOUT marks expiry detected by the sweep.
         */
        public static enum LocationErrors { NONE, TIMEOUT };

        public void onNewCurrentOdv(Odv current);
        public void onUpdatesStopped(LocationErrors error);
    }

    public interface CurrentOrientationListener {
    }

    /**
     * onNewNote and onNewReport are each called once per note or report that was absent from the
     * previous response.
     */
    public interface DisruptionUpdateListener {
        public void onNewNote(Note note);
        public void onNewReport(Report report);
    }

    /**
     * 1 × 60 × 1000 = 60 000 ms. This is the maximum age of both a beacon position and a provider
     * fix before getCurrentOdv falls back to the next source.
     */
    private static final long LOCATION_PROVIDER_LIFETIME_DURATION = 1 * 60 * 1000;

    /**
     * Per-provider state: the last raw Location, the derived Odv in map coordinates and an
     * availability flag. As an inner class it calls the outer setCurrentLocation on every fix.
     */
    private class ExtendedLocationListener implements LocationListener {
        Location currentLocation;
        Odv currentOdv;
        long positionLifetime = LOCATION_PROVIDER_LIFETIME_DURATION;
        private boolean isAvailable = false;

        public ExtendedLocationListener() {
            reset();
        }

        /**
         * Example: an Odv stamped 30 000 ms ago is current; one stamped 61 000 ms ago exceeds the
         * 60 000 ms lifetime and is outdated.
         */
        private boolean isPositionOutdated() {
            return (DateTimeHelper.now() - currentOdv.getRealTime()) > positionLifetime;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Marking the provider available before processing lets getBestAvailableListener pick
            // this fix during the notification that setCurrentLocation triggers.
            setIsAvailable(true);
            setCurrentLocation(this, location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // onProviderEnabled does not restore the flag; only the next onLocationChanged makes
            // the provider eligible again.
            setIsAvailable(false);
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Only loss of service clears the flag; an AVAILABLE status leaves it unchanged until
            // a fix arrives.
            if (status == LocationProvider.OUT_OF_SERVICE
                    || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                setIsAvailable(false);
            }
        }

        /**
         * Sets placeholder state: a Location at -1,-1 and an Odv at the configured fallback map
         * coordinates. It sets no real time on the Odv.
         */
        public void reset() {
            currentLocation = new Location(LocationManager.GPS_PROVIDER);
            currentLocation.setLongitude(-1);
            currentLocation.setLatitude(-1);

            currentOdv = new Odv(AppConfig.getInstance().Map_Name);
            currentOdv.setType(Odv.TYPE_ODV_CURRENT_POSITION);
            currentOdv.setCoords(AppConfig.getInstance().Map_FallbackX, AppConfig.getInstance().Map_FallbackY);
            currentOdv.setName(I18n.get("CurrentLocation"));
        }

        public boolean isAvailable() {
            return isAvailable;
        }

        public void setIsAvailable(boolean isAvailable) {
            this.isAvailable = isAvailable;
        }
    }
}

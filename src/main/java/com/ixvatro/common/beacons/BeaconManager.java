package com.ixvatro.common.beacons;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

/**
 * <p>
 * The BeaconManager provides and manages services for interacting with beacons
 * At its core this is a "LocalizationSystem", i.e. the current location is
 * wrapped in the currentOdv attribute and can be obtained using
 * addLocationListener/listeners following the observer pattern
 */
public abstract class BeaconManager {

    /**
     * Provide location to all interested listener
     * See
     * {@link GlobalDataManager.CurrentOdvListener#onNewCurrentOdv(Odv)}
     */
    protected ArrayList<GlobalDataManager.CurrentOdvListener> listeners = new ArrayList<GlobalDataManager.CurrentOdvListener>();

    /**
     * Last location set by {@link #updateCurrentOdv(Odv)}.
     */
    private Odv currentOdv;

    /**
     * Gets the current odv
     * 
     * @return current ODV
     */
    public Odv getCurrentOdv() {
        return currentOdv;
    }

    /**
     * Starts the beacon scanning procedure
     */
    public abstract void startScanning();

    /**
     * Stops active scanning procedures
     */
    public abstract void stopScanning();

    /**
     * Adds a {@link GlobalDataManager.CurrentOdvListener} to get updates from the beacon scans
     * 
     * @param listener
     *            listener to be informed about new locations
     */
    public void addLocationListener(GlobalDataManager.CurrentOdvListener listener) {
        // Adding a listener that is already registered does nothing, so each listener is notified
        // once per update.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * Removes a {@link GlobalDataManager.CurrentOdvListener} from being updated on the scanning
     * activity
     * 
     * @param listener
     *            listener which should not be informed about location updates
     *            anymore
     */
    public void removeLocationListener(GlobalDataManager.CurrentOdvListener listener) {
        // Removing a listener that was never added does nothing.
        listeners.remove(listener);
    }

    /**
     * Informs all registered listeners of a new location with given odv
     * 
     * @param odv
     *            new location
     */
    protected void notifyListeners(Odv odv) {
        // Listeners are called in the order they were added, on the calling thread. Adding or
        // removing a listener from inside a callback changes the list during the loop and can
        // throw ConcurrentModificationException.
        for (GlobalDataManager.CurrentOdvListener listener : listeners)
            listener.onNewCurrentOdv(odv);
    }

    /**
     * Updates the current odv information and notifies listeners about this
     * change
     * 
     * @param odv
     *            new most accurate location
     */
    protected void updateCurrentOdv(Odv odv) {
        // The field is stored before notifying, so a listener that calls getCurrentOdv during the
        // callback gets the new value. A null odv is stored and passed on as it is.
        this.currentOdv = odv;
        notifyListeners(this.currentOdv);
    }

    /**
     * Fetches contextual information for debugging purposes.
     * 
     * @return descriptive information, or null if no debug string
     *         available
     */
    public String getDebugString() {
        // Subclasses may override this; the base class always returns null.
        return null;
    }
}

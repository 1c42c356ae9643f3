package com.ixvatro.common.util;

import android.location.Location;
import android.location.LocationManager;

import com.ixvatro.efa.basic.Odv;

public interface IGlobalDataManager 
{
    /**
     * Checks if the GPS-based (fine) location listener is available.
     * 
     * @return <code>true</code> if the GPS-based location listener is available, <code>false</code> otherwise.
     */
    public boolean isFineAvailable();

    /**
     * Checks if the network-based (coarse) location listener is available.
     * 
     * @return <code>true</code> if the network-based location listener is available, <code>false</code> otherwise.
     */
    public boolean isCoarseAvailable();

    /**
     * @return The stored Location object of the GPS position.
     */
    public Location getCurrentLocation();

    /**
     * Returns the current position as an Odv.
     */
    public Odv getCurrentOdv();

    /**
     * Values are untyped. Callers cast them, for example "ServerTimeDifference" and "DateTime" are
     * read as Long.
     */
    public Object getGlobalValue(String key);

    public void saveGlobalValue(String key, Object value);

    public LocationManager getLocationManager();

    public void removeLocationListener(GlobalDataManager.CurrentOdvListener listener);

    /**
     * intervalMs is the requested update interval in milliseconds, and the listener receives
     * current-position updates.
     */
    public void startLocationListeners(GlobalDataManager.CurrentOdvListener listener, long intervalMs);

    public void stopLocationListeners();

    /**
     * Check if GPS is enabled or disabled
     *
     * @return Returns whether GPS is enabled or disabled
     */
    public boolean checkGPSAvailable();

    /**
     * Adjust the parameters of the precise GPS location listeners.
     *
     * @param distance Distance limit for location update events.
     */
    void adjustFineListenerLocationUpdatesParameters(long distance);

}

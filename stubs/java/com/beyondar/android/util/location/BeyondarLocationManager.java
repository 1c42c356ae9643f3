/*
 * Stand-in for BeyondAR's BeyondarLocationManager (augmented-reality library, not served): hands
 * the GPS and network fixes of the given LocationManager on to the registered listeners until
 * disable() is called.
 */
package com.beyondar.android.util.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;

public final class BeyondarLocationManager {
	private static final ArrayList<LocationListener> listeners = new ArrayList<LocationListener>();
	private static LocationManager locationManager;

	private static final LocationListener forwarder = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			for (LocationListener listener : new ArrayList<LocationListener>(listeners)) {
				listener.onLocationChanged(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private BeyondarLocationManager() {
	}

	public static void addLocationListener(LocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void setLocationManager(LocationManager manager) {
		disable();
		locationManager = manager;
		try {
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (manager.getAllProviders().contains(provider)) {
					manager.requestLocationUpdates(provider, 1000, 1, forwarder, Looper.getMainLooper());
				}
			}
		} catch (SecurityException e) {
			// without the location permission no fixes arrive
		}
	}

	public static void disable() {
		if (locationManager != null) {
			locationManager.removeUpdates(forwarder);
		}
	}
}

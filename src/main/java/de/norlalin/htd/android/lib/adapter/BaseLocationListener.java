/*
 * Records the most recent fix passed to onLocationChanged in lastLocation for subclasses to read;
 * status and provider events are ignored.
 */
package de.norlalin.htd.android.lib.adapter;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * A LocationListener that keeps the last location it was given.
 */
public class BaseLocationListener implements LocationListener
{
	/**
	 * Stays null until the first fix arrives; each later fix replaces it.
	 */
	protected Location lastLocation = null;

	@Override
	public void onLocationChanged(Location loc)
	{
		lastLocation = loc;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}
}

/*
 * Passes each location fix, after base-class handling, to a key-value receiver keyed by this
 * class's simple name, and offers a static runtime-permission check.
 */
package de.norlalin.htd.android.lib.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.content.ContextCompat;

import de.norlalin.htd.android.lib.client.api.KeyValueListener;

/**
 * Implementierung für reine GPS Position.
 */
public class GpsLocationAdapter extends BaseLocationListener
{
	/**
	 * Starts as null and is not set in this class, so it must be assigned before the first fix
	 * arrives.
	 */
	protected KeyValueListener locationReceiver = null;

	public static boolean hasPermission(Context context, String permission)
	{
		// Returns true only for PERMISSION_GRANTED; any other result gives false.
		int res = ContextCompat.checkSelfPermission(context, permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}

	@Override
	public void onLocationChanged(final Location loc)
	{
		super.onLocationChanged(loc);
		locationReceiver.onValue(GpsLocationAdapter.class.getSimpleName(), loc);
	}
}

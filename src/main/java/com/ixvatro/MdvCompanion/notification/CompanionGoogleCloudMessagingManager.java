/*
 * Obtains a push-messaging registration token for the device and stores it. getDeviceToken first
 * checks that Google Play services are usable, then reads any token saved under PROPERTY_REG_ID in
 * the app preferences that ProfileManager supplies. Only when no token is saved does it request
 * one on a background task. That task saves the new token in the same preferences and passes it to
 * CompanionNotificationManager.saveDeviceToken, which keeps it for registering with the push
 * server.
 */
package com.ixvatro.MdvCompanion.notification;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.IOException;

public class CompanionGoogleCloudMessagingManager
{
	final static String LOG_TAG = "CompanionGCMManager";

	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Request code given to the Play services error dialog, which the activity receives back with
	 * that dialog's result.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * The messaging client and the last known token; getInstance(Activity) copies both into a
	 * replacement instance.
	 */
	GoogleCloudMessaging gcm;
	String              regid;

	private static CompanionGoogleCloudMessagingManager instance = null;
	private final        Activity activity;

	public CompanionGoogleCloudMessagingManager(Activity context)
	{
		this.activity = context;
	}

	/**
	 * When no shared instance exists, this returns a new instance with no activity, and that
	 * instance is not stored.
	 */
	public static CompanionGoogleCloudMessagingManager getInstance()
	{
		if (CompanionGoogleCloudMessagingManager.instance != null)
		{
			return CompanionGoogleCloudMessagingManager.instance;
		}
		else
		{
			return new CompanionGoogleCloudMessagingManager(null);
		}
	}

	/**
	 * The most recent caller's activity is kept; passing a different activity replaces the
	 * previous one, carrying over the current registration state.
	 */
	public static CompanionGoogleCloudMessagingManager getInstance(Activity context)
	{
		// Activities are compared by identity, so any other activity object causes a replacement;
		// only gcm and regid carry over from the old instance.
		if (CompanionGoogleCloudMessagingManager.instance == null || CompanionGoogleCloudMessagingManager.instance.activity != context)
		{
			final CompanionGoogleCloudMessagingManager previous = CompanionGoogleCloudMessagingManager.instance;
			CompanionGoogleCloudMessagingManager.instance = new CompanionGoogleCloudMessagingManager(context);
			if (previous != null)
			{
				CompanionGoogleCloudMessagingManager.instance.gcm = previous.gcm;
				CompanionGoogleCloudMessagingManager.instance.regid = previous.regid;
			}
		}

		return CompanionGoogleCloudMessagingManager.instance;
	}

	/**
	 * Returns true whenever Play services are available, whether or not a token was already saved.
	 * A missing token is fetched asynchronously, so it may not be in preferences yet when this
	 * returns.
	 */
	public boolean getDeviceToken(boolean registerToPushService)
	{
		boolean result = false;

		// Check device for Play Services APK. If check succeeds, proceed with
		//  GCM registration.
		if (this.checkPlayServices())
		{
			this.gcm = GoogleCloudMessaging.getInstance(this.activity);
			this.regid = this.getRegistrationId();

			if ("".equals(this.regid))
			{
				this.registerInBackground(registerToPushService);
			}

			result = true;
		}
		else
		{
			Log.i(CompanionGoogleCloudMessagingManager.LOG_TAG, "No valid Google Play Service");
		}

		return result;
	}

	/**
	 * A user-recoverable error shows the Play services dialog only when an activity is set; an
	 * instance from the no-argument getInstance just logs. The result stays false in both cases.
	 */
	private boolean checkPlayServices()
	{
		boolean result = false;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.activity);

		if (resultCode == ConnectionResult.SUCCESS)
		{
			result = true;
		}
		else
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && this.activity != null)
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode, this.activity, CompanionGoogleCloudMessagingManager.PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else
			{
				Log.i("KA", "This device is not supported.");
			}
		}

		return result;
	}


	/**
	 * Gets the current registration ID for application on GCM service.
	 * <p>
	 * If result is empty, the registration has failed.
	 *
	 * @return registration ID, or empty string if there is no existing
	 * registration ID.
	 */
	public String getRegistrationId()
	{
		// Get registration ID
		final SharedPreferences prefs = this.getGCMPreferences();
		final String registrationId = prefs.getString(CompanionGoogleCloudMessagingManager.PROPERTY_REG_ID, "");

		if ("".equals(registrationId))
		{
			Log.i(CompanionGoogleCloudMessagingManager.LOG_TAG, "Registration not found.");

			return "";
		}

		return registrationId;
	}


	private SharedPreferences getGCMPreferences()
	{
		return ProfileManager.getInstance().getAppPreferences();
	}

	// get GCM token
	private void registerInBackground(final boolean registerToPushServer)
	{
		// The register call blocks on the network, so it runs in doInBackground; onPostExecute
		// then logs the outcome on the UI thread.
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... v)
			{
				String msg;
				try
				{
					if (CompanionGoogleCloudMessagingManager.this.gcm == null)
					{
						CompanionGoogleCloudMessagingManager.this.gcm = GoogleCloudMessaging.getInstance( CompanionGoogleCloudMessagingManager.this.activity );
					}
					// If no sender id is configured, register is skipped. regid then keeps its
					// current value, which is empty when reached from getDeviceToken, and that
					// value is still saved and forwarded below.
					if ( CompanionAppConfig.getInstance().CompanionNotification_FCM_Sender_Id != null )
					{
						CompanionGoogleCloudMessagingManager.this.regid = CompanionGoogleCloudMessagingManager.this.gcm.register( CompanionAppConfig.getInstance().CompanionNotification_FCM_Sender_Id );
					}
					msg = "Device registered, registration ID=" + CompanionGoogleCloudMessagingManager.this.regid;
					// Once the token is saved here, the next getDeviceToken finds it and skips
					// registration.
					CompanionGoogleCloudMessagingManager.this.storeRegistrationId( CompanionGoogleCloudMessagingManager.this.regid );
					CompanionNotificationManager.getInstance().saveDeviceToken( CompanionGoogleCloudMessagingManager.this.regid );
				}
				catch (IOException ex)
				{
					// An IOException from register skips both saves, so the next getDeviceToken
					// call tries to register again.
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg)
			{
				Log.i(CompanionGoogleCloudMessagingManager.LOG_TAG, msg);
			}

		}.execute(null, null, null);
	}

	/**
	 * commit writes the preference synchronously before returning.
	 */
	public void storeRegistrationId(String regId)
	{
		final SharedPreferences prefs = this.getGCMPreferences();
		final SharedPreferences.Editor editor = prefs.edit();

		editor.putString(CompanionGoogleCloudMessagingManager.PROPERTY_REG_ID, regId);
		editor.commit();
	}
}

package com.ixvatro.efa.profile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixvatro.common.util.AppConfig;

import java.io.IOException;

/**
 * Wraps GCM registration: reads a stored registration id from the shared app preferences,
 * registers with GCM on a background thread when none is stored, and hands the token to
 * MDVPushNotificationManager.
 */
public class GoogleCloudMessagingManager {

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    static final String TAG = "GCM";

    private static GoogleCloudMessagingManager instance = null;
    public static GoogleCloudMessagingManager getInstance() {
        if (null != instance) {
            return instance;
        }
        // When no instance exists yet, this returns null; the context-taking overload creates the
        // singleton.
        return instance;
    }

    /**
     * The context passed on the first call is kept for the life of the singleton; contexts passed
     * on later calls are ignored.
     */
    public static GoogleCloudMessagingManager getInstance(Context context) {
        if (null == instance) {
            instance = new GoogleCloudMessagingManager(context);
        }
        return instance;
    }

    Context context;
    GoogleCloudMessaging gcm;
    String regid;

    private GoogleCloudMessagingManager(Context context) {
        this.context = context;

        // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
        if (checkPlayServices(null)) {
            gcm = GoogleCloudMessaging.getInstance(context);
            regid = getRegistrationId(context);

            // An empty string is the marker for "no stored id", matching the default read in
            // getRegistrationId.
            if ("".equals(regid)) {
                // With no listener, registerInBackground decides from GCM_SenderId alone whether
                // the token goes to the push server or into preferences.
                registerInBackground(null);
            } else {
                Log.i(TAG, "Registration id: " + regid);
            }

        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    public boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        boolean result = false;
        if (resultCode != ConnectionResult.SUCCESS) {
            // The dialog is only possible with an activity to attach it to; otherwise even
            // recoverable errors fall through to the log branch.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && activity != null) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("KA", "This device is not supported.");
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Checks for an existing registration ID; registers in background if there is none,
     * otherwise checks the push notification profile.
     * @return false if Google Play Services are not available
     */
    public boolean checkRegistrationID(final MDVPushNotificationManager.MDVPushNotificationResponseListener companionResponseListener) {
        boolean result;

        // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
        if (checkPlayServices(null)) {
            gcm = GoogleCloudMessaging.getInstance(context);
            regid = getRegistrationId(context);

            if ("".equals(regid)) {
                this.registerInBackground(companionResponseListener);
            } else {
                Log.i(TAG, "Registration id: " + regid);
                // A stored id is not sent to the push server again here; only the profile is
                // checked.
                MDVPushNotificationManager.getInstance().checkProfile();
            }

            result = true;
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
            result = false;
        }
        return result;
    }

    /**
     * Main entry point, register for device for incoming companion device
     * @param companionResponseListener
     */
    public boolean registerForCompanion(final MDVPushNotificationManager.MDVPushNotificationResponseListener companionResponseListener) {
        boolean result;

        // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
        if (checkPlayServices(null)) {
            gcm = GoogleCloudMessaging.getInstance(context);
            regid = getRegistrationId(context);

            if ("".equals(regid)) {
                // Passing true forces the new token to the push server even when no GCM sender id
                // is configured.
                registerInBackground(companionResponseListener, true);
            } else {
                Log.i(TAG, "Registration id: " + regid );
                // Unlike checkRegistrationID, an already stored id is registered at the push
                // server again on every call.
                registerTokenForPushNotification(regid, companionResponseListener);
            }

            result = true;
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
            result = false;
        }

        return result;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing registration ID.
     */
    public String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if ("".equals(registrationId)) {
            Log.i(TAG, "Registration not found.");
            // Both a missing key and a stored empty string yield "", so callers treat them alike.
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences() {
        return ProfileManager.getInstance().getAppPreferences();
    }
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /**
     * Registers the application with GCM servers asynchronously, registering
     * at the push server only if a GCM sender id is configured.
     */
    private void registerInBackground(final MDVPushNotificationManager.MDVPushNotificationResponseListener responseListener) {
        // When only an FCM sender id is set, this is false and the token is stored locally instead
        // of being sent to the push server.
        final boolean registerToPushServer = (AppConfig.getInstance().GCM_SenderId != null);

        registerInBackground(responseListener, registerToPushServer);
    }

    /**
     * Registers the application with GCM servers asynchronously. The token is then either
     * registered at the push server or stored in the application's shared preferences.
     */
    private void registerInBackground(final MDVPushNotificationManager.MDVPushNotificationResponseListener responseListener,
                                      final boolean registerToPushServer) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // gcm can still be null here if the constructor's Play Services check failed,
                    // so it is fetched on demand.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }

                    // The GCM sender id takes precedence over the FCM one; with neither set, regid
                    // keeps its previous value and is still passed on below.
                    if (AppConfig.getInstance().GCM_SenderId != null) {
                        regid = gcm.register(AppConfig.getInstance().GCM_SenderId);
                    } else if (AppConfig.getInstance().FCM_SenderId != null) {
                        regid = gcm.register(AppConfig.getInstance().FCM_SenderId);
                    }

                    msg = "Device registered, registration ID=" + regid;

                    EFAProfileManager.getInstance().regId = regid;

                    // Only one branch runs: a token sent to the push server is not written to
                    // preferences by this task.
                    if (registerToPushServer) {
                        registerTokenForPushNotification(regid, responseListener);
                    } else {
                        storeRegistrationId(context, regid);
                    }

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    // If there is an error, don't just keep trying to register.
                }

                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // Runs on the main thread after doInBackground and only logs the result or error
                // text.
                Log.i(TAG, msg);
            }

        }.execute(null, null, null);
    }

    private void registerTokenForPushNotification(final String token ,
                                                  final MDVPushNotificationManager.MDVPushNotificationResponseListener listener)
    {
        // The token is placed on the shared manager before registering, since
        // registerForPushNotification receives only the listener.
        MDVPushNotificationManager.getInstance().regId = token;
        MDVPushNotificationManager.getInstance().registerForPushNotification(listener, false);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context
     *            application's context.
     * @param regId
     *            registration ID
     */
    public void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences();
        // The version code is saved next to the id so a stored id can be tied to the app build
        // that obtained it.
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit() writes synchronously, so the id is on disk before this method returns.
        editor.commit();
    }
}

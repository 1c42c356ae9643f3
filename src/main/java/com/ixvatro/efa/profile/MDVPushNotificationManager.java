/*
 * Manages this device's registration with a push-notification server over HTTP: it registers the
 * device token, checks the server-side device id, switches the device's active flag, deletes the
 * registration, and subscribes or unsubscribes line services. Each request runs in its own
 * AsyncTask. When the request is sent, each result goes to an optional
 * MDVPushNotificationResponseListener along with the request's URL constant. The local
 * registration state is an MDVPushNotificationProfile, serialized into the app preference
 * PROFILE_PUSH_USER. getProfile reloads it, a successful registration writes it back, and a
 * successful delete removes it. The server base URL is read from the active EFA config when the
 * instance is built.
 */
package com.ixvatro.efa.profile;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDVPushNotificationManager {
	/**
	 * Shared instance; only the two getInstance overloads that take a Context store into it, so
	 * the first of them to run fixes the activity, context and base URL for later callers.
	 */
	private static MDVPushNotificationManager instance = null;
	
	private final String TAG = "MDVPushNotificationManager"; 
	public static final String HEADER_ACCEPT = "application/json";
	public static boolean DEBUG_MODE = false;
	/**
	 * Preference key for a pending action. A successful registration removes it when its value is
	 * "enable", and a successful delete removes it when its value is "disable".
	 */
	public static String REGISTRATION_WAITING_ACTION = "PushNotification.RegistrationWaitingAction";
	public static String PROFILE_PUSH_USER = "PROFILE_PUSH_USER";
	/**
	 * Set to "fixed" by getDeviceIdFromDeviceToken when the server reports the same device id as
	 * the stored profile.
	 */
	public static String WRONG_PROFILE_ID = "WRONG_PROFILE_ID";
	/**
	 * This key and WRONG_PROFILE_ID_LINES are removed just before getDeviceIdFromDeviceToken
	 * re-registers the device.
	 */
	public static String WRONG_PROFILE_ID_ACTIVATION = "WRONG_PROFILE_ID_ACTIVATION";
	public static String WRONG_PROFILE_ID_LINES = "WRONG_PROFILE_ID_LINES";
	
	/**
	 * Paths appended to baseUrl; the three ending in "/" get profile.deviceId appended. Each
	 * constant is also passed as the url argument of onResponse, so one listener can tell which
	 * request finished.
	 */
	public static String URL_REGISTRATION = "Push/Device/Register";
	public static String URL_DELETE_PROFILE ="Push/Device/Delete/";
	public static String URL_UPDATE_STATUS ="Push/Device/Update/";
	public static String URL_DEVICE_ID_CHECK = "Push/Device/Id";
	public static String URL_SUBSCRIBE_SERVICES = "Push/MessageBus/Subscribe/Service/";
	public static String URL_UNSUBSCRIBE_SERVICES = "Push/MessageBus/Unsubscribe/Service/";

	private Activity activity;
	private Context context;

	/**
	 * Cached profile. getDeviceIdFromDeviceToken, registerForPushNotification and checkProfile
	 * always reload it. The other requests reload it only when it is null, so they can use a copy
	 * loaded earlier.
	 */
	private MDVPushNotificationProfile profile;
	/**
	 * onResponse is called from doInBackground, so it runs on the background thread, not the UI
	 * thread; response is null when the request failed before a response arrived.
	 */
	public interface MDVPushNotificationResponseListener {
		void onResponse(String url, HttpResponse response, final String content);
	}

	private MDVPushNotificationResponseListener listener;
	private String baseUrl;

	/**
	 * The base URL is the configured value plus "/"; for example, a base X turns URL_REGISTRATION
	 * into "X/Push/Device/Register".
	 */
	private MDVPushNotificationManager(Activity activity,Context context) {
		this.activity = activity;
		this.context = context;
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).MDVPushNotification_BaseUrl + "/";
	}

	/**
	 * Returns the stored instance if there is one; otherwise it builds a new one with null
	 * activity and context and does not store it, so each call builds another until a storing
	 * overload runs.
	 */
	public static MDVPushNotificationManager getInstance(){
		return instance != null ? instance : new MDVPushNotificationManager(null,null);
		
	}
	/**
	 * Arguments are used only when no instance exists yet; later calls get the first instance
	 * unchanged.
	 */
	public static MDVPushNotificationManager getInstance(Activity activity,Context context){
		if (instance == null ){
			instance = new MDVPushNotificationManager(activity,context);

		}
		
		return instance;
	}
	public static MDVPushNotificationManager getInstance(Context context){
		if (instance==null){
			instance = new MDVPushNotificationManager(null,context);
		}
		return instance;
		
	}

	/**
	 * Token sent by registerForPushNotification and saved into the profile on success; callers
	 * must set it first, otherwise the initial "" is sent as Token.
	 */
	public String regId = "";

	// Asks the server for the device id of the stored token and re-registers if it differs from the local one
	public void getDeviceIdFromDeviceToken(final MDVPushNotificationResponseListener pushListener) {
		Log.i(TAG, "Checking Device ID");
		profile = getProfile();
		// With no stored token nothing is sent and the listener is never called.
		if (profile.deviceToken != null && !"".equalsIgnoreCase(profile.deviceToken)) {
			final String url = baseUrl + URL_DEVICE_ID_CHECK;
			final JSONObject obj = new JSONObject();
			try {

				obj.put("OsType", profile.osType);
				obj.put("Token", profile.deviceToken);

			} catch (JSONException e1) {

				e1.printStackTrace();
			}

			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {

					HttpParams httpParameters = new BasicHttpParams();
					// Timeouts here are 8 s to connect and 9 s per socket read, longer than the 4
					// s and 5 s used by register and delete.
					int timeoutConnection = 8000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					int timeoutSocket = 9000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

					DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

					HttpPost httpPost = new HttpPost(url);
					HttpResponse httpResponse = null;
					String body = "";
					try {
						StringEntity se = new StringEntity(obj.toString());
						httpPost.setEntity(se);
						httpPost.addHeader("Accept", HEADER_ACCEPT);
						httpPost.addHeader("Content-Type", HEADER_ACCEPT);
						httpPost.setParams(httpParameters);
						Log.i(TAG,"JSON Body" +obj.toString());
						httpResponse = httpClient.execute(httpPost);

						int statusCode = httpResponse.getStatusLine().getStatusCode();
						if (statusCode == 200) {

							HttpEntity entity = httpResponse.getEntity();
							body = EntityUtils.toString(entity);

							// The body must be a plain integer; anything else throws
							// NumberFormatException, caught below, and the listener then gets the
							// exception message instead of the body.
							int deviceIdInt = Integer.parseInt(body);
							if (deviceIdInt >0) {
								Log.i(TAG,"Device ID from check: " + body + " current device ID:" + profile.deviceId);

								// The id is compared as text. A body "42" with stored deviceId
								// "42" only marks WRONG_PROFILE_ID as fixed, while "43" triggers
								// re-registration with the stored token.
								if ( !body.equalsIgnoreCase(profile.deviceId) && profile.deviceToken != null &&
										!"".equals(profile.deviceToken)) {
									regId = profile.deviceToken;
									ProfileManager.getInstance().removeAppPreference(WRONG_PROFILE_ID_ACTIVATION);
									ProfileManager.getInstance().removeAppPreference(WRONG_PROFILE_ID_LINES);

									// Re-registration runs as a separate request. This listener is
									// therefore called twice, once with URL_REGISTRATION from that
									// request and once with URL_DEVICE_ID_CHECK from this one.
									registerForPushNotification(pushListener, true);
								}else{
									Log.i(TAG,"Checking Device ID:   deviceId is the current one, no need to fix");
									ProfileManager.getInstance().setAppPreference(WRONG_PROFILE_ID,"fixed");
								}
							}else{
								// A zero or negative id means the server knows no device for this
								// token, so the device re-registers whenever a token is stored.
								if (profile.deviceToken != null && !"".equals(profile.deviceToken)) {
									regId = profile.deviceToken;
									ProfileManager.getInstance().removeAppPreference(WRONG_PROFILE_ID_ACTIVATION);
									ProfileManager.getInstance().removeAppPreference(WRONG_PROFILE_ID_LINES);

									registerForPushNotification(pushListener,true);
								}
							}

						} else {
							Log.i(TAG,"Checking Device ID: " + statusCode);
						}

					} catch (NumberFormatException e1) {
						e1.printStackTrace();
						body = e1.getLocalizedMessage();
					}
					catch (ConnectTimeoutException e1) {
						e1.printStackTrace();
						body = e1.getLocalizedMessage();
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
						body = e1.getLocalizedMessage();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						body = e.getLocalizedMessage();
					} catch (IOException e) {
						e.printStackTrace();
						body = e.getLocalizedMessage();
					}
					if (pushListener != null)
						pushListener.onResponse(URL_DEVICE_ID_CHECK, httpResponse, body);
					return null;
				}
			}.execute();
		}
	}

	public void deleteProfile(final MDVPushNotificationResponseListener pushListener) {
		Log.i(TAG, "Deleting profile");
        if(profile==null){
        	profile =getProfile();
        }
		// The delete request is a GET on the delete path with the profile's device id appended.
		final String url = baseUrl + URL_DELETE_PROFILE+profile.deviceId;

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 4000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 5000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				// The client is built without httpParameters; the timeouts reach the request only
				// through setParams below.
				DefaultHttpClient httpClient = new DefaultHttpClient();

				HttpGet httpGet = new HttpGet(url);
				HttpResponse httpResponse = null;
				httpGet.addHeader("Content-Type",HEADER_ACCEPT);
				httpGet.setParams(httpParameters);
				try {
					httpResponse = httpClient.execute(httpGet);
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					// Only a 200 clears the local token, id and stored profile. On any other
					// status or an IOException, local state is unchanged and the listener must
					// inspect the response. The content passed is always "".
					if (statusCode == 200) {
						deleteMDVPushNotificationProfile();
						if(ProfileManager.getInstance().hasAppPreference(REGISTRATION_WAITING_ACTION) && "disable".equalsIgnoreCase(ProfileManager.getInstance().getAppPreference(REGISTRATION_WAITING_ACTION))) {
							ProfileManager.getInstance().removeAppPreference(REGISTRATION_WAITING_ACTION);
						}
					} 
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (pushListener != null)
					pushListener.onResponse(URL_DELETE_PROFILE, httpResponse, "");
				return null;
			}
		}.execute();
	}

	public void registerForPushNotification(final MDVPushNotificationResponseListener pushListener,boolean updateLinesAndStatus) {
		Log.i(TAG, "Registering for MDVPushNotification");
		// Reloaded on every call so the request uses the OsType currently stored, not an earlier
		// cached copy.
		profile =getProfile();
		final String url = baseUrl  + URL_REGISTRATION;
		final JSONObject obj = new JSONObject();
		try {

			obj.put("OsType", profile.osType);
			obj.put("OsVersion", "");
			obj.put("Token", regId);

		} catch (JSONException e1) {

			e1.printStackTrace();
		}

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 4000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 5000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

				HttpPost httpPost = new HttpPost(url);
				HttpResponse httpResponse = null;
				String body = "";
				try {
					StringEntity se = new StringEntity(obj.toString());
					httpPost.setEntity(se);
					httpPost.addHeader("Accept", HEADER_ACCEPT);
					httpPost.addHeader("Content-Type", HEADER_ACCEPT);
					httpPost.setParams(httpParameters);
					Log.i(TAG,"JSON Body" +obj.toString());
					httpResponse = httpClient.execute(httpPost);
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					if (statusCode == 200) {
						HttpEntity entity = httpResponse.getEntity();
						body = EntityUtils.toString(entity);
						// The server returns the new device id as a plain integer. Only a positive
						// value is saved, together with regId, into the profile and into
						// GoogleCloudMessagingManager; otherwise nothing local changes, but the
						// body still reaches the listener.
						int deviceIdInt = Integer.parseInt(body);
						if (deviceIdInt >0) {
							updateMDVPushNotificationProfile(regId,body);
							// Passes this instance's context, which is null when the instance came
							// from the no-argument getInstance.
							GoogleCloudMessagingManager.getInstance().storeRegistrationId(context,regId);
							if(ProfileManager.getInstance().hasAppPreference(REGISTRATION_WAITING_ACTION) && "enable".equalsIgnoreCase(ProfileManager.getInstance().getAppPreference(REGISTRATION_WAITING_ACTION))) {
								ProfileManager.getInstance().removeAppPreference(REGISTRATION_WAITING_ACTION);
							}
							Log.i(TAG,"Device ID: " + body);
						}

					} else {
						Log.i(TAG,"Register request statuscode: " + statusCode);
					}

				} catch (NumberFormatException e1) {
					e1.printStackTrace();
					body = e1.getLocalizedMessage();
					
				}
				catch (ConnectTimeoutException e1) {
					e1.printStackTrace();
					body = e1.getLocalizedMessage();
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					body = e1.getLocalizedMessage();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					body = e.getLocalizedMessage();
				} catch (IOException e) {
					e.printStackTrace();
					body = e.getLocalizedMessage();
				}
				if (pushListener != null)
					pushListener.onResponse(URL_REGISTRATION, httpResponse, body);
				return null;
			}
		}.execute();
	}

	/**
	 * Posts {"Active": enable} to the update path for the current device id; unlike register and
	 * delete, no timeouts are set on this client.
	 */
	public void updatePushNotificationStatus(final boolean enable, final MDVPushNotificationResponseListener pushListener) {
		Log.i(TAG, "Updating notification status ");
		if(profile==null){
			profile =getProfile();
		}

		final String url = baseUrl + URL_UPDATE_STATUS+profile.deviceId;

		final JSONObject obj = new JSONObject();
		try {


			obj.put("Active", enable);

		} catch (JSONException e1) {

			e1.printStackTrace();
		}

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				DefaultHttpClient httpClient = new DefaultHttpClient();

				HttpPost httpPost = new HttpPost(url);
				HttpResponse httpResponse = null;
				String body ="";
				try {
					StringEntity se = new StringEntity(obj.toString());
					httpPost.setEntity(se);
					httpPost.addHeader("Accept", HEADER_ACCEPT);
					httpPost.addHeader("Content-Type", HEADER_ACCEPT);

					Log.i(TAG,"JSON Body" +obj.toString());
					httpResponse = httpClient.execute(httpPost);
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					if (statusCode == 200) {
						// The listener gets the raw body as content, for example "true". On an
						// exception content stays "" rather than the exception message, which
						// differs from register and the device id check.
						body = EntityUtils.toString(httpResponse.getEntity());
					    Boolean.valueOf(body);
					} else {
						Log.i(TAG,"Update request statuscode: " + statusCode);
					}

				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (pushListener != null)
					pushListener.onResponse(URL_UPDATE_STATUS, httpResponse, body);
				
				return null;
				}
		}.execute();
	}


	/**
	 * Wraps one line in a list so it follows the same path as subscribeToLines.
	 */
	public void subscribeToALine(Line line,final MDVPushNotificationResponseListener pushListener) {
		 ArrayList<Line> lines = new ArrayList<Line>();
		 lines.add(line);
		 subscribeToLines(lines, pushListener);
		
	}
	
	public void subscribeToLines(final ArrayList<Line> lines,final MDVPushNotificationResponseListener pushListener) {
		Log.i(TAG, "subscribing to Lines ");
		if(profile==null){
			profile =getProfile();
		}

		// Each service id is net, ":", then branch and id joined with no separator; for example,
		// net "ab", branch "1", id "23" gives "ab:123".
		final String url = baseUrl + URL_SUBSCRIBE_SERVICES+profile.deviceId;
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		Line ln;
		ArrayList<String> serviceIdList = new ArrayList<String>();

		for (int i=0;i<lines.size();i++) {
			ln = lines.get(i);
			sb.append("\"");
		    String serviceId = ln.getNet()+":"+ln.getBranch()+ln.getId();
			serviceIdList.add(serviceId);
			sb.append(serviceId);
			sb.append("\"");
			if(i!=lines.size()-1) {
				sb.append(",");
			}
		}
		sb.append("]");
		// The request body is this JSONArray of service ids, for example ["ab:123","cd:45"]. An
		// empty lines list sends [].
		final JSONArray jsonArray = new JSONArray(serviceIdList);
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				DefaultHttpClient httpClient = new DefaultHttpClient();

				HttpPost httpPost = new HttpPost(url);
				HttpResponse httpResponse = null;
				String body ="";
				try {
					StringEntity se = new StringEntity(jsonArray.toString());
					httpPost.setEntity(se);
					httpPost.addHeader("Accept", HEADER_ACCEPT);
					httpPost.addHeader("Content-Type", HEADER_ACCEPT);

					Log.i(TAG,"JSON Body" +jsonArray.toString());
					httpResponse = httpClient.execute(httpPost);
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					if (statusCode == 200) {
						body = EntityUtils.toString(httpResponse.getEntity());
						Log.i(TAG,"subscribe response: " + body);
						// Local companion lines are marked as subscribed only after a 200, and
						// only when an FCM sender id is configured.
						if(AppConfig.getInstance().FCM_SenderId != null) {
							ProfileManager.getInstance().updateCompanionNotificationLines(lines,true);
						}
					} else {
						Log.i(TAG,"subscribe request statuscode: " + statusCode);
					}

				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (pushListener != null)
					pushListener.onResponse(URL_SUBSCRIBE_SERVICES, httpResponse, body);
				
				return null;
				}
		}.execute();
	}
	
	/**
	 * Wraps one line in a list so it follows the same path as unsubscribeToLines.
	 */
	public void unsubscribeToALine(Line line,final MDVPushNotificationResponseListener pushListener) {
		 ArrayList<Line> lines = new ArrayList<Line>();
		 lines.add(line);
		 unsubscribeToLines(lines, pushListener);
	
	}
	
	public void unsubscribeToLines(final  ArrayList<Line> lines,final MDVPushNotificationResponseListener pushListener) {
		Log.i(TAG, "unsubscribing to Lines ");
		if(profile==null){
			profile =getProfile();
		}

		final String url = baseUrl + URL_UNSUBSCRIBE_SERVICES+profile.deviceId;
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		Line ln;
		ArrayList<String> serviceIdList = new ArrayList<String>();

		for (int i=0;i<lines.size();i++) {
			ln = lines.get(i);
			sb.append("\"");
			// The id format must match subscribeToLines, or the server cannot match the services
			// being removed.
			String serviceId = ln.getNet()+":"+ln.getBranch()+ln.getId();
			serviceIdList.add(serviceId);
			sb.append(serviceId);
			sb.append("\"");
			if(i!=lines.size()-1) {
				sb.append(",");
			}

		}
		sb.append("]");

		final JSONArray jsonArray = new JSONArray(serviceIdList);

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				DefaultHttpClient httpClient = new DefaultHttpClient();

				HttpPost httpPost = new HttpPost(url);
				HttpResponse httpResponse = null;
				String body ="";
				try {
					StringEntity se = new StringEntity(jsonArray.toString());
					httpPost.setEntity(se);
					httpPost.addHeader("Accept", HEADER_ACCEPT);
					httpPost.addHeader("Content-Type", HEADER_ACCEPT);

					Log.i(TAG,"JSON Body" +jsonArray.toString());
					httpResponse = httpClient.execute(httpPost);
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					if (statusCode == 200) {
						body = EntityUtils.toString(httpResponse.getEntity());
						// The mirror of subscribeToLines: after a 200, and only with an FCM sender
						// id configured, the lines are marked as unsubscribed locally.
						if(AppConfig.getInstance().FCM_SenderId != null) {
							ProfileManager.getInstance().updateCompanionNotificationLines(lines,false);
						}
						Log.i(TAG,"unsubscribe response: " + body);
					} else {
						Log.i(TAG,"unsubscribe request statuscode: " + statusCode);
					}

				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (pushListener != null)
					pushListener.onResponse(URL_UNSUBSCRIBE_SERVICES, httpResponse, body);
				
				return null;
				}
		}.execute();
	}
		
	/**
	 * Clears the cached profile in place and drops the stored preference, so the next getProfile
	 * starts from MDVPushNotificationProfile.create() with no arguments.
	 */
	private void deleteMDVPushNotificationProfile() {

		profile.deviceToken = "";
		profile.deviceId = null;
		ProfileManager.getInstance().removeAppPreference(PROFILE_PUSH_USER); 
	}
	/**
	 * Writes both values into the cached profile, then persists its serialized form. This is the
	 * only place in this class that stores the profile preference.
	 */
	private void updateMDVPushNotificationProfile(String regid,String deviceId) {

		profile.deviceToken = regid;
		profile.deviceId = deviceId;
		ProfileManager.getInstance().setAppPreference(PROFILE_PUSH_USER, profile.serialize());
	}

	/**
	 * Builds a new profile object on each call, from the stored string or empty when no preference
	 * exists; callers assign it to the profile field themselves.
	 */
	public MDVPushNotificationProfile getProfile() {
		String userProfileString = ProfileManager.getInstance().getAppPreference(PROFILE_PUSH_USER);
		MDVPushNotificationProfile pushProfile = null;
		if (userProfileString == null) {
			pushProfile = MDVPushNotificationProfile.create();
		} else {
			pushProfile = MDVPushNotificationProfile.create(userProfileString);
		}

		return pushProfile;
	}

	public void checkProfile() {
		Log.i(TAG, "Checking MdvPushProfile");
		profile = getProfile();

		// Registers only when no server device id is stored. It sends the current regId with no
		// listener, so the result only shows in the log and in the saved profile.
		if (profile.deviceId == null ) {
			registerForPushNotification(null,false);
		}
	}

}

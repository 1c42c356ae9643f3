/*
 * Manages one shared client for the EFA personalization backend, stored in a static instance
 * field. Each call builds its endpoint URL from the active EFA configuration's base URL plus a
 * fixed relative path. Requests authenticate with HTTP Basic credentials built from the device's
 * Android ID. The list of monitored service lines is kept both in memory and as JSON in app
 * preferences. getAllMonitoredServiceLines and checkProfile run blocking HTTP GETs inside an
 * AsyncTask: the first refreshes monitoredServices and marks which stored notification lines are
 * monitored, and the second inspects the server's profiles and branches into profile creation,
 * deletion or registration. Most methods reload efaUserProfile and baseUrl on every call, so both
 * fields are shared state that each call overwrites.
 */
package com.ixvatro.efa.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class management account creation managing monitored services 
 * 
 */
public class EFAProfileManager {
    
    /**
     * Alphabet for getRandomString: ten digits and 26 lowercase letters, so each position is one
     * of 36 characters picked with equal chance.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnm";
    /**
     * Accept header sent with each GET; it asks for JSON without OData metadata, which is why
     * responses are read as a plain "value" array.
     */
    public static final String HEADER_ACCEPT = "application/json;odata=nometadata;charset=utf-8";
    
    public static boolean DEBUG_MODE = false;
    /**
     * Relative paths appended to baseUrl, which already ends with '/'; the profile path also gets
     * "(id)" appended to address a single profile.
     */
    public static String URL_PROFILE_CHECK = "Personalization/Data/Profile";
    public static String URL_REGISTRATION = "Personalization/Registry/RegisterProfile";
    public static String URL_INSERT_MOBIL_DEVICE = "Personalization/Data/MobileDevice";
    public static String URL_ADD_SERVICE_TO_MONITOR = "Personalization/Data/Service";
    /**
     * OData query returning only services whose Usage is 7, the same usage value
     * startMonitoringLine puts in its payload; each %20 is an encoded space.
     */
    public static String URL_GET_ALL_MONITORED_SERVICE_LINES = "Personalization/Data/Service?$filter=(Usage%20eq%207)";
    public static String URL_BATCH_ADD_SERVICE_TO_MONITOR = "Personalization/Data/$batch";

    /**
     * Preference key under which the serialized EFAUserProfile is read and written.
     */
    public static String PROFILE_EFA_USER = "PROFILE_EFA_USER";
    public static String REQUEST_TYPE_REGISTER = "REQUEST_TYPE_REGISTER";
    public static String REQUEST_TYPE_SEND_DEVICE_TOKEN = "REQUEST_TYPE_SEND_DEVICE_TOKEN";
    /**
     * Preference key for the JSON array of monitored services; it is removed when the server
     * returns an empty list.
     */
    public static String PROFILE_EFA_MONITORED_SERVICES = "PROFILE_EFA_MONITORED_SERVICES";
    public static String REGISTRATION_COMPLETED = "REGISTRATION_COMPLETED";
    
    Activity activity;
    Context context;
    /**
     * Device token handed to register when checkProfile retries after a non-200 status on first
     * run; empty until a caller assigns it.
     */
    public String regId = "";
    /**
     * Reloaded from preferences by most request methods; the refresh task reads its
     * base64Authentication, so it is loaded on the calling thread before that task starts.
     */
    private EFAUserProfile efaUserProfile;
    /**
     * Rebuilt from the active EFA key on each call, always ending in '/'.
     */
    private String baseUrl = null;    
    
    private EFAProfileListener profileListener;
    /**
     * Null until first loaded; replaced wholesale by a refresh, which writes it on the AsyncTask's
     * background thread, or by getMonitoredServices from preferences.
     */
    protected ArrayList<EFAProfileServiceObject> monitoredServices;
    
    private  final String TAG = "EFAProfileManager";
 
    /**
     * EFAProfileListener Interface
     *
     */
    public interface EFAProfileListener {
        public void onResponse(JSONObject response, String r);
        public void onError(VolleyError error, String r);
    }
    
    /**
     * VolleyResponseListener Interface
     *
     */
    public interface VolleyResponseListener {
    }
    
    public interface PushNotificationLineSelectionListener
    {
        /**
         * getAllMonitoredServiceLines calls this with addMode true and a null line after a
         * refresh, so implementations must accept a null ln.
         */
        public void onResponse(boolean addMode,Line ln);
        public void onError(HttpResponse response,Line line);   
    }
    
    /**
     * Posts the dialog to the UI thread so it can be called from background threads; it needs a
     * non-null activity, which only the three-argument getInstance supplies.
     */
    public void showDebugDialog(final String message)
    {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            // Create the AlertDialog object and show it
                AlertDialog errorDialog = builder.create();
                errorDialog.show();
            }
        });
        
    }
    /**
     * Set only by the two getInstance overloads that take a listener; the first of them to run
     * wins, and the arguments of later calls are ignored.
     */
    private static EFAProfileManager instance = null;
    
    /**
     * Returns the shared instance when one exists; otherwise it builds a manager with null context
     * and listener and does not store it, so each such call yields a different object.
     */
    public static EFAProfileManager getInstance() {
        if(instance != null) {
            return instance;
        }
        return new EFAProfileManager(null, null);
    }
    
    /**
     * The first creation fixes activity, context and listener; once an instance exists it is
     * returned unchanged whatever is passed.
     */
    public static EFAProfileManager getInstance(Activity activity, Context context, EFAProfileListener profileListener) {
        if(instance == null) {
            instance = new EFAProfileManager(activity, context, profileListener);
            return instance;
        }
        return instance;
    }
    
    public static EFAProfileManager getInstance(Context context, EFAProfileListener profileListener) {
        if(instance == null) {
            instance = new EFAProfileManager(context, profileListener);
            return instance;
        }
        return instance;
    }
    
    
    /**
     * Each character is an independent draw from the alphabet, e.g. size 3 can give "k7a"; size 0
     * returns an empty string.
     */
    private static String getRandomString(int sizeOfRandomString)
    {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<sizeOfRandomString;++i)
        {
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        }
        return sb.toString();
    }

    private EFAProfileManager(Activity activity, Context context, EFAProfileListener profileListener) {
        this.activity = activity;
        this.context = context;
        this.profileListener = profileListener;       
    }
    
    /**
     * Leaves activity null, so an instance made here cannot show debug dialogs.
     */
    private EFAProfileManager(Context context, EFAProfileListener profileListener) {
        this.context = context;
        this.profileListener = profileListener;       
    }
    
  
   
    /**
     * Same refresh, with no callback when it finishes.
     */
    public void getAllMonitoredServiceLines()
    {
        getAllMonitoredServiceLines(null);
    }
    
    /**
     * Gets the list of currently monitored service lines as set by the user in Efa backend server
     */
    public void getAllMonitoredServiceLines(final PushNotificationLineSelectionListener listener)
    {
        // The stored profile is loaded before the task starts because the task's Authorization
        // header reads it; a missing preference yields a new profile from create().
        String userProfileString = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_USER);
        if(userProfileString == null)
            efaUserProfile = EFAUserProfile.create();
        else
            efaUserProfile = EFAUserProfile.create(userProfileString);
        
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        // The active configuration's base URL plus a slash, so relative paths can be appended
        // directly.
        baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl + "/";

        final String url = baseUrl+URL_GET_ALL_MONITORED_SERVICE_LINES;
        
        // The HTTP call blocks, so it runs in doInBackground; the listener callback therefore also
        // runs on that background thread, not on the UI thread.
        AsyncTask<Void, Void, Void> asynctask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                    
                DefaultHttpClient httpClient = new DefaultHttpClient();   
                HttpGet httpGet = new HttpGet(url);  
                httpGet.addHeader("Accept",HEADER_ACCEPT);
                httpGet.addHeader("Authorization",efaUserProfile.base64Authentication);
                try {
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    
                    // Only a 200 counts as fresh data; any other status falls back to the copy
                    // cached in preferences.
                    if(statusCode == 200)
                    {
                        String jsonString = EntityUtils.toString(httpResponse.getEntity());
                        JsonElement jElement = new JsonParser().parse(jsonString);
                        if( jElement != null ){
                            JsonObject jObject = jElement.getAsJsonObject();
                            // Expects the OData shape {"value":[...]} where every element carries
                            // ID, ProfileID, Usage and ServiceID, e.g.
                            // {"ID":5,"ProfileID":2,"Usage":7,"ServiceID":"abc:123"}.
                            JsonArray jModes = jObject.getAsJsonArray("value");
                            // A fresh list replaces the previous in-memory list entirely instead
                            // of merging into it.
                            monitoredServices = new ArrayList<EFAProfileServiceObject>();
                            for(JsonElement element : jModes)
                            {
                                JsonObject efaLineInfo = element.getAsJsonObject();
                                EFAProfileServiceObject serviceObj = EFAProfileServiceObject.create();
                                serviceObj.efaId = efaLineInfo.get("ID").getAsInt();
                                serviceObj.profileId = efaLineInfo.get("ProfileID").getAsInt();
                                serviceObj.usage = efaLineInfo.get("Usage").getAsInt();
                                serviceObj.serviceId = efaLineInfo.get("ServiceID").getAsString();
                                monitoredServices.add(serviceObj);
                            }
                            // A non-empty list is cached as JSON; an empty one deletes the
                            // preference, so a later fallback finds nothing rather than stale
                            // entries.
                            if(monitoredServices.size() > 0)
                            {
                                Gson gson = new Gson();
                                String jsonMonitoredServices = gson.toJson(monitoredServices);
                                ProfileManager.getInstance().setAppPreference(PROFILE_EFA_MONITORED_SERVICES,jsonMonitoredServices);
                            }
                            else
                                ProfileManager.getInstance().removeAppPreference(PROFILE_EFA_MONITORED_SERVICES);
                        
                        }
                        
                        Log.i("KA", "GetAllmonited Returned");
                    }
                    else
                    {
                        // Restores the last cached list, or an empty list when none is stored, so
                        // the comparison below still runs on a server error.
                        String jsonMonitoredServices = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_MONITORED_SERVICES);
                        if(jsonMonitoredServices != null)
                        {
                            Gson gson = new Gson();
                            Type type = new TypeToken<ArrayList<EFAProfileServiceObject>>(){}.getType();
                            monitoredServices = gson.fromJson(jsonMonitoredServices, type);
                        }
                        else
                            monitoredServices = new ArrayList<EFAProfileServiceObject>();
                        Log.i("KA", "GetAllmonitored didnt return");
                    }
                    
                    // Runs after both the success and the fallback branch; an IOException skips
                    // both this and the listener, so the caller then gets no callback.
                    monitoredServiceComparison();
                    if(listener != null)
                        listener.onResponse(true,null);
                    
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            
                return null;
            }
        };
        asynctask.execute();

    }
    
    /**
     * Lets encodes credentials for the request header
     */
    private String getB64Auth (String user, String pass) {
        // Joins the credentials as "user:pass" and Base64-encodes them with the URL-safe alphabet
        // and no line breaks; e.g. "ab" and "ab" give "ab:ab" and the header value "Basic
        // YWI6YWI=".
        String source=user+":"+pass;
        return "Basic "+Base64.encodeToString(source.getBytes(), Base64.URL_SAFE|Base64.NO_WRAP);
    }

    /**
     * Loads lazily from preferences when nothing is in memory; still returns null if nothing is
     * stored, so callers must check for null.
     */
    public ArrayList<EFAProfileServiceObject> getMonitoredServices()
    {
        if(monitoredServices == null)
        {
            String jsonMonitoredServices = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_MONITORED_SERVICES);
            if(jsonMonitoredServices != null)
            {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<EFAProfileServiceObject>>(){}.getType();
                monitoredServices = gson.fromJson(jsonMonitoredServices, type);
            }
        }
        return monitoredServices;
    }
    
    protected void monitoredServiceComparison()
    {
        // Every flag is reset to false first so that lines no longer monitored on the server get
        // cleared; replacing the value of an existing key is not a structural change, so updating
        // while iterating keySet is allowed.
        HashMap<Line, Boolean> lines = ProfileManager.getInstance().getNotificationLines();
        // Init status for all meta saved lines
        for(Line ln : lines.keySet())
            lines.put(ln,false);          
        
        if(monitoredServices != null)
        {
            for(EFAProfileServiceObject obj : monitoredServices )
            {
                for(Line ln : lines.keySet())
                {
                    // Compares case-insensitively against net + ":" + branch + id, e.g. net "abc",
                    // branch "1", id "23" gives "abc:123", the same key startMonitoringLine and
                    // stopMonitoringLine build.
                    if(obj.serviceId.equalsIgnoreCase(ln.getNet()+ ":"+ln.getBranch() + ln.getId()))
                        lines.put(ln, true);
                }
            }
        }
       
        // Writes the recomputed flags back, covering lines set to true or reset to false.
        ProfileManager.getInstance().updateNotificationLines(lines);
        
    }
    
    
    
    /**
     * Builds the mobile device payload for the efa notification server
     */
    public void sendRegistrationIdToBackend() {
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl + "/";
        
        final String url = baseUrl+URL_INSERT_MOBIL_DEVICE;
        
        JSONObject obj = new JSONObject();
        
        try {
            
            // Fixed device fields: OS type "256", the stored device token as push reference, and
            // "f" for the SMS notification flag.
            obj.put("OsType", "256"); 
            obj.put("PushReference", efaUserProfile.deviceToken); 
            obj.put("SmsNotification","f"); 
            
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    
    }
    
   
    public void batchSelectedLines(final HashMap<Line, Integer> linesMap, final PushNotificationLineSelectionListener listener)
    {   
    }
    
    
    public void startMonitoringLine(final Line ln , final PushNotificationLineSelectionListener listener)
    {
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl + "/";
        
        String url = baseUrl+URL_ADD_SERVICE_TO_MONITOR;
        // Service key in the same net:branch+id form that the comparison and stopMonitoringLine
        // match against.
        String serviceId = ln.getNet()+":"+ln.getBranch()+ln.getId();
        String description = "";
        // Null description or name become empty strings, so both payload fields always hold string
        // values.
        if(ln.getDescription()!= null)
            description = ln.getDescription();
        String name = "";
        if(ln.getName()!= null)
            name = ln.getName();
        
        JSONObject jsonObject = new JSONObject();
        try {
            
            jsonObject.accumulate("ServiceID", serviceId);
            jsonObject.accumulate("Description", description);
            jsonObject.accumulate("Name", name);
            // Usage "7" matches the filter in URL_GET_ALL_MONITORED_SERVICE_LINES, so such a
            // service appears in the monitored-lines query.
            jsonObject.accumulate("Usage", "7");
            
        } catch (JSONException e2) {
           
            e2.printStackTrace();
        }
    }
 
    public void stopMonitoringLine(final Line ln , final PushNotificationLineSelectionListener listener)
    {
        String serviceId = "";
        
        // This loads monitoredServices from preferences when needed; if nothing was stored, no
        // service matches. If no service matches, serviceId stays empty and the url points at the
        // collection itself. With several matches, the last one wins.
        ArrayList<EFAProfileServiceObject> services = getMonitoredServices();
        if(services != null)
        {
            for(EFAProfileServiceObject obj : services )
            {           
                if(obj.serviceId.equalsIgnoreCase(ln.getNet()+ ":"+ln.getBranch() + ln.getId()))
                    serviceId = "("+obj.efaId+")";           
            }
        }       
        
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl + "/";
        
        // With a match, e.g. efaId 42, the URL ends in "Personalization/Data/Service(42)".
        final String url = baseUrl+URL_ADD_SERVICE_TO_MONITOR + serviceId;
        
        Log.i(TAG,"Delete Url: "+url);
    }
    
    public void deleteProfile(ArrayList<Integer> profileIdArray )
    {
        // Uses only the first ID, and an empty list throws IndexOutOfBoundsException; checkProfile
        // calls this only after finding at least one ID.
        Integer serverProfileId = profileIdArray.get(0);
        
        String android_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        String userProfileString = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_USER);
        if(userProfileString == null)
            efaUserProfile = EFAUserProfile.create();
        else
            efaUserProfile = EFAUserProfile.create(userProfileString);
        
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl + "/";
        
        // Addresses one profile by key, e.g. ID 17 gives ".../Personalization/Data/Profile(17)".
        final String url = baseUrl+URL_PROFILE_CHECK+"("+serverProfileId+")";
    }
    
    protected void createNewProfileForUser()  {
        String android_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl + "/";
        
        final String url = baseUrl+URL_PROFILE_CHECK;  
        

        JSONObject jsonObject = new JSONObject();
        
        try {
            // Default profile fields: German language, empty layout, notifications off (0).
            jsonObject.accumulate("Language","de");
            jsonObject.accumulate("Layout", "");
            jsonObject.accumulate("Notification", 0);
            
        } catch (JSONException e2) {       
            e2.printStackTrace();
        }
    }
   
    
    public void enableDisableNotification(boolean enable, final EFAProfileListener listener)
    {
        String userProfileString = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_USER);
        if(userProfileString == null)
            efaUserProfile = EFAUserProfile.create();
        else
            efaUserProfile = EFAUserProfile.create(userProfileString);
       
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl + "/";
        
        // Builds the profile key from the stored profile's profileId, in the same "(id)" form
        // deleteProfile uses.
        final String url = baseUrl+URL_PROFILE_CHECK+"("+efaUserProfile.profileId+")";  
        
        JSONObject jsonObject = new JSONObject();
        
        try {
            // Notification is 1 when enabled and 0 when disabled, matching the 0 that new profiles
            // and registration start with.
            if(enable)
                jsonObject.accumulate("Notification", 1);
            else
                jsonObject.accumulate("Notification", 0);
            
        } catch (JSONException e2) {       
            e2.printStackTrace();
        }
    }
    
    
   /**
    * firstTime controls both follow-ups: on a first run, found profiles lead to deleteProfile and
    * a non-200 status leads to register; otherwise only an empty result acts.
    */
   public void checkProfile(final boolean firstTime)
   {
       // The Android ID serves as both username and password, the same credentials
       // updateEfaUserProfile stores, so this check does not depend on a saved profile.
       final String android_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);

       String userProfileString = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_USER);
       if(userProfileString == null)
           efaUserProfile = EFAUserProfile.create();
       else
           efaUserProfile = EFAUserProfile.create(userProfileString);

       String efaKey = ProfileManager.getInstance().getActiveEfaKey();
       baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl + "/";

       final String url = baseUrl+URL_PROFILE_CHECK; 
       
       AsyncTask<Void, Void, Void> asynctask = new AsyncTask<Void, Void, Void>() {
           @Override
           protected Void doInBackground(Void... params) {
   
               DefaultHttpClient httpClient = new DefaultHttpClient();   
               HttpGet httpGet = new HttpGet(url);  
               httpGet.addHeader("Accept",HEADER_ACCEPT);
               httpGet.addHeader("Authorization",getB64Auth(android_id, android_id));
               try {
                   HttpResponse httpResponse = httpClient.execute(httpGet);
                   int statusCode = httpResponse.getStatusLine().getStatusCode();
                   if(statusCode == 200)
                   {
                       String jsonString = EntityUtils.toString(httpResponse.getEntity());
                       JsonElement jElement = new JsonParser().parse(jsonString);
                       if( jElement != null ){
                           JsonObject jObject = jElement.getAsJsonObject();
                           JsonArray jModes = jObject.getAsJsonArray("value");
                           final ArrayList<Integer> profileIdArray = new ArrayList<Integer>();
                           int profId = 0;
                           // Collects every profile ID in the order the server returns them;
                           // deleteProfile later takes only the first.
                           for(JsonElement element : jModes)
                           {
                               JsonObject profileInfo = element.getAsJsonObject();
                               profId =  profileInfo.get("ID").getAsInt();  
                               profileIdArray.add(profId);
                           }
                               
                           if(profileIdArray.isEmpty())
                           {
                               // no profile exists on the server yet
                               createNewProfileForUser();
                           }
                           else
                           {
                               // When profiles exist and this is not the first run, nothing
                               // further happens.
                               if(firstTime)
                               {
                                   deleteProfile(profileIdArray);
                               }
                           }

                       }

                   }
                   else
                   {
                       // retry register if it is first time
                       if(firstTime)
                       {
                           // Retries with the regId field; this runs on the background thread, so
                           // register also runs there.
                           register(regId);
                       }
                   }

               } catch (ClientProtocolException e) {
                   e.printStackTrace();
               } catch (IOException e) {
                   e.printStackTrace();
               }

               return null;
           }
       };
       asynctask.execute();
   }

   public void register(final String regid)
   {
       String userProfileString = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_USER);
       if(userProfileString == null)
           efaUserProfile = EFAUserProfile.create();
       else
           efaUserProfile = EFAUserProfile.create(userProfileString);
       
       String efaKey = ProfileManager.getInstance().getActiveEfaKey();
       baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl + "/";
       
       final String url = baseUrl+URL_REGISTRATION;
       
       // Must run before the payload is built, because it fills in the username and password read
       // just below.
       updateEfaUserProfile(regid);
       
       JSONObject obj = new JSONObject();
       
       try {
           
           obj.put("Username", efaUserProfile.username); 
           obj.put("Password",efaUserProfile.password);
           obj.put("Language", "de"); 
           obj.put("Layout", ""); 
           // JSONObject.NULL writes an explicit JSON null rather than leaving the key out.
           obj.put("Emails", JSONObject.NULL); 
           obj.put("Devices", JSONObject.NULL); 
           obj.put("TimeWindows", JSONObject.NULL); 
           obj.put("Notification", 0); 
           
           
       } catch (JSONException e1) {
           e1.printStackTrace();
       }
   }

   /**
    * Reloads the monitored service lines if notification lines are stored
    * @param listener
    */
   public void synchronize(PushNotificationLineSelectionListener listener)
   {
       // Refreshes only when notification lines exist, because monitoredServiceComparison iterates
       // that map.
       if(ProfileManager.getInstance().getNotificationLines() != null)
       {
           // Cleared before the refresh starts.
           ProfileManager.getInstance().monitoredLinesSynchIsCompleted = false;
           getAllMonitoredServiceLines(listener); 
           
       }    
   }

    private void updateEfaUserProfile(final String regid) {
        // Username and password are both set to the Android ID, the Basic header is derived from
        // them, and the whole profile is saved so later calls reload the same credentials.
        efaUserProfile.deviceToken = regid;
        efaUserProfile.username = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        efaUserProfile.password = efaUserProfile.username;
        efaUserProfile.base64Authentication = getB64Auth(efaUserProfile.username, efaUserProfile.password);
        ProfileManager.getInstance().setAppPreference(PROFILE_EFA_USER, efaUserProfile.serialize());
        

        Log.i(TAG, "Username "+efaUserProfile.username);
    }
}

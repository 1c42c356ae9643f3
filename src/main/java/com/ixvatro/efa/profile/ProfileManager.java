package com.ixvatro.efa.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.R;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manages anything that requires storing/reading active values, changed parameters, Trip requests etc.
 */
public class ProfileManager {

    public static final String CURRENT_PREFERENCES_NAME = "CurrentJPSettings";
    public static final String MY_PREFERENCES_NAME = "MyJPSettings";
    public static final String CLIENT_STATE_PREFERENCES_NAME = "CompanionStatePreferences";
    public static final String HISTORY_LIST_VIA_PREFERENCES_NAME = "HistoryViaPreferences";
    public static final String FAVORITE_LIST_PREFERENCE_KEY = "FavoriteListPreference";
    public static final String DISRUPTION_FILTER_PREFERENCE_KEY = "DisruptionFilterPreference";
    public static final String NOTIFICATION_LINE_LIST_PREFERENCE_KEY = "NOTIFICATION_LINE_LIST_PREFERENCE_KEY";
    public static final String FAVORITE_LINE_LIST_PREFERENCE_KEY = "FAVORITE_LINE_LIST_PREFERENCE_KEY";
    public static final String COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY = "COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY";

    /**
     * Singleton holder.
     */
    private static ProfileManager instance = null;

    private ProfileFileHelper profileHelper = null;
    private ProfileDBHelper dbHelper = null;
    private SharedPreferences efaPrefs = null;
    private SharedPreferences currentEfaPrefs;
    private SharedPreferences appPrefs;
    private SharedPreferences historyViaPrefs = null;
    private GoogleCloudMessagingManager gcmManager;

    private static int MAX_FAVORITE_TRIPS = 10;
    private static int MAX_FAVORITE_ODVS = 10;
    private static int MAX_LAST_ODVS = 25;
    private static int MAX_LAST_TRIPS = 25;
    private static int MAX_LAST_LINES = 25;
    protected Context context;

    public boolean monitoredLinesSynchIsCompleted = false;

    public ArrayList<Odv> lastOdvs = new ArrayList<>();
    public ArrayList<FavoriteOdv> favoriteOdvs = new ArrayList<>();
    public ArrayList<Connection> lastTrips = new ArrayList<>();
    public ArrayList<FavoriteConnection> favoriteTrips = new ArrayList<>();


    /**
     * Public access to the instance.
     * If no instance exists yet, a new, unregistered one without context is returned.
     * @return The instance
     */
    public static ProfileManager getInstance()
    {
        // Without a registered instance this returns a fresh manager with no context and no file
        // storage. It is not stored, so each call creates another one, and any method that uses
        // profileHelper or the preferences fails on it.
        if (instance != null) {
            return instance;
        }

        return new ProfileManager(null, false);
    }


    /**
     * Creates a new instance if needed
     *
     * @param context The context used to access the preferences.
     * @return The single existing instance of ProfileManager.
     */
    public static ProfileManager getInstance(Context context)
    {
        return getInstance(context, true);
    }

    /**
     * Creates a new instance if needed
     *
     * @param context The context used to access the preferences.
     * @param createDatabase If true, prepares the profile storage.
     * @return The single existing instance of ProfileManager.
     */
    public static ProfileManager getInstance(Context context, boolean createDatabase)
    {
        if (instance == null) {
            instance = new ProfileManager(context, createDatabase);
        }

        // A singleton first made without a context picks one up here. The preference fields are
        // only read in the constructor, so they stay null even after this.
        if(instance.context == null)
        {
            instance.context = context;
        }

        return instance;
    }

    /**
     * Creates a new instance if needed
     *
     * @param context The context used to access the preferences.
     * @param profileFileHelper The fileHelper to manage profile file storage, or null
     * @param profileDBHelper The dbHelper to convert old profile dbs
     * @return The single existing instance of ProfileManager.
     */
    public static ProfileManager getInstance(Context context, ProfileFileHelper profileFileHelper, ProfileDBHelper profileDBHelper)
    {
        if (instance == null) {
            instance = new ProfileManager(context, true, profileFileHelper, profileDBHelper);
        }

        if(instance.context == null)
        {
            instance.context = context;
        }

        return instance;
    }

    /**
     * Creates the manager
     *
     * @param context The context used to access the preferences.
     * @param createDatabase If true, prepares the profile storage.
     * @param profileFileHelper The fileHelper to manage profile file storage, or null
     * @param profileDBHelper The dbHelper to convert old profile dbs, or null
     */
    public ProfileManager(Context context, boolean createDatabase, ProfileFileHelper profileFileHelper, ProfileDBHelper profileDBHelper)
    {
        this.context = context;

        if (createDatabase)
        {
            // profileHelper is always null at this point in a new object, so this branch always
            // runs when createDatabase is true.
            if (profileHelper == null)
            {
                if(profileFileHelper != null)
                {
                    profileHelper = profileFileHelper;
                }
                else
                {
                    profileHelper = new ProfileFileHelper(context, "profile");
                }

                profileHelper.prepare();
            }

            // Conversion only runs when the old "profile" database exists. A helper that is passed
            // in is stored but not used for import when that database is absent.
            boolean isDBExisting = ProfileDBHelper.isDBExisting(context.getDatabasePath("profile.db").getPath());

            // an old profile database is imported into the file storage
            if (profileDBHelper != null)
            {
                dbHelper = profileDBHelper;
            }
            else if (isDBExisting)
            {
                dbHelper = new ProfileDBHelper(context, "profile", 3);
            }

            if (dbHelper != null)
            {
                if(isDBExisting)
                {
                    convertDBToFileStorage(context, dbHelper.getDatabaseName());
                }
            }
        }


        if (this.context != null)
        {
            efaPrefs = this.context.getSharedPreferences(MY_PREFERENCES_NAME, Context.MODE_PRIVATE);
            this.currentEfaPrefs = this.context.getSharedPreferences(CURRENT_PREFERENCES_NAME, Context.MODE_PRIVATE);
            this.appPrefs = this.context.getSharedPreferences(CLIENT_STATE_PREFERENCES_NAME, Context.MODE_PRIVATE);
            this.historyViaPrefs = this.context.getSharedPreferences(HISTORY_LIST_VIA_PREFERENCES_NAME, Context.MODE_PRIVATE);
        }

        // Move the shared preference for map selection from efa to app shared preferences
        // and make them accessible from any efa
        if (efaPrefs != null && efaPrefs.contains("Map.POICategoriesSelection.HiddenCategories"))
        {
            String value;
            value = efaPrefs.getString("Map.POICategoriesSelection.HiddenCategories", "");
            setAppPreference("Map.POICategoriesSelection.HiddenCategories" , value);
            efaPrefs.edit().remove("Map.POICategoriesSelection.HiddenCategories").commit();
        }
    }

    public ProfileManager(Context context, boolean createDatabase)
    {
        this(context, createDatabase, null, null);
    }

    /**
     * If updating from a version, which has a Profile implementation with saving to database,
     * all entries will be imported to the newly implemented FileStorage.
     *
     * @param context The context.
     * @param name The database name.
     */
    protected void convertDBToFileStorage(Context context, String name)
    {
        // This uses the field, not the parameter. The two are the same when called from the
        // constructor, but a null field context throws here.
        String[] dbFiles = this.context.databaseList();
        for (int i = 0; i < dbFiles.length; i++)
        {
            if (dbFiles[i].equals(name + ".db"))
            {
                dbHelper.prepare();
                profileHelper.importFromDataBase(dbHelper);

                // The database file is deleted after the import whether or not the import brought
                // in every entry.
                if (!this.context.deleteDatabase(name + ".db"))
                {
                    MDVLogger.e("ProfileManager", "Could not delete database!");
                }
                else
                {
                    MDVLogger.d("ProfileManager", "Database deleted!");
                }
            }
        }
    }

    /**
     * Add some defaults on departures.
     *
     * @param params A map of parameters to which the current preferences should be added. Only parameters that are related to MOTs or are active values are added.
     */
    public void addDepartureParameter(HashMap<String, String> params)
    {
        //set some defaults
        params.put("itOptionsActive", "1");
        params.put("ptOptionsActive", "1");
        params.put("imparedOptionsActive", "1");
        params.put("excludedMeans", "checkbox");

        // Every current preference is forwarded, not only MOT options. Keys listed in
        // Settings_Related_MOT_Option_Types are expanded into their related keys instead of being
        // sent themselves.
        Map<String, ?> prefs = currentEfaPrefs.getAll();
        for (Iterator<String> iterator = prefs.keySet().iterator(); iterator.hasNext();)
        {
            String key = iterator.next();

            //TODO is this still required?
            checkRelatedParameters(key, prefs, params, true);
        }
    }

    /**
     * Add some defaults on trip requests.
     *
     * @param params A map of parameters to which the current preferences should be added. Only parameters that are related to MOTs or are active values are added.
     * @param forbiddenParams a list of parameters that must not be included in params and thus should not be added here. In most cases, no forbidden parameters are required, thus you can provide null here.
     */
    public void addTripParameter(HashMap<String, String> params, String[] forbiddenParams)
    {
        //set some defaults
        params.put("itOptionsActive", "1");
        params.put("ptOptionsActive", "1");
        params.put("imparedOptionsActive", "1");

        if (AppConfig.getInstance().Settings_UseIncludedMeans)
        {
            params.put("includedMeans", "checkbox");
        }
        else
        {
            params.put("excludedMeans", "checkbox");
        }

        Map<String, ?> prefs = currentEfaPrefs.getAll();
        for (Iterator<String> iterator = prefs.keySet().iterator(); iterator.hasNext();)
        {
            String key = iterator.next();

            //TODO is this still required?
            checkRelatedParameters(key, prefs, params, false);
        }

        // Forbidden keys are removed last, so they win over both the defaults above and anything
        // taken from the preferences.
        if (forbiddenParams != null)
        {
            for (String key : forbiddenParams)
            {
                params.remove(key);
            }
        }
    }


    /**
     * is only used in addDepartureParameter() and addTripParameter.
     * Related MOT option types are expanded; for departure requests useProxFootSearch is not added.
     *
     * @param key
     * @param prefs
     * @param params
     * @param isDepPar
     */
    private void checkRelatedParameters(String key, Map<String, ?> prefs, HashMap<String, String> params, boolean isDepPar)
    {
        // A null stored value would throw here. SharedPreferences does not hold null values, so
        // every key in getAll() has one.
        String value = prefs.get(key).toString();
        if (AppConfig.getInstance().Settings_Related_MOT_Option_Types.containsKey(key))
        {
            for (String typeKey : AppConfig.getInstance().Settings_Related_MOT_Option_Types.get(key))
            {
                params.put(typeKey, value);
            }
        }
        else if(isDepPar && !key.equals("useProxFootSearch"))
        {
            params.put(key, value);
        }
        else if(!isDepPar)
        {
            params.put(key, value);
        }

    }



    /**
     * Clears the list of favorite locations inputs.
     *
     * @see clearFavoriteTrips()
     * @see getFavoriteOdvs()
     */
    public void clearFavoriteOdvs()
    {
        profileHelper.clearFavoriteOdvs();
        favoriteOdvs.clear();
    }

    /**
     * Clears the lists of favorite locations and of favorite trips.
     *
     * @see clearFavoriteOdvs()
     * @see clearFavoriteTrips()
     * @see getFavoriteOdvs()
     * @see getFavoriteTrips()
     */
    public void clearFavorites()
    {
        profileHelper.clearFavoriteOdvs();
        profileHelper.clearFavoriteTrips();

        favoriteTrips.clear();
        favoriteOdvs.clear();
    }

    /**
     * Clears the list of favorite trips.
     *
     * @see clearFavoriteOdvs()
     * @see getFavoriteTrips()
     */
    public void clearFavoriteTrips()
    {
        profileHelper.clearFavoriteTrips();

        favoriteTrips.clear();
    }

    /**
     * Clears the list of past trips.
     *
     * @see getLastTrips()
     */
    public void clearTripHistory()
    {
        profileHelper.clearLastTrips();
        lastTrips.clear();
    }


    /**
     * Clears the list of past locations.
     *
     * @see getLastOdvs()
     */
    public void clearOdvHistory()
    {
        profileHelper.clearLastOdvs();
        lastOdvs.clear();
    }

    /**
     * Clears both, past locations and trips lists.
     *
     * @see getLastTrips()
     * @see getLastOdvs()
     */
    public void clearHistory()
    {
        profileHelper.clearLastOdvs();
        profileHelper.clearLastTrips();

        lastOdvs.clear();
        lastTrips.clear();


    }

    /**
     * Copies all \"current\" preferences to \"my\" preferences.
     * Method is supposed to be called whenever change in preferences has to be saved permanently.
     *
     * @see resetCurrentPreferences()
     */
    public void commitCurrentPreferences()
    {
        copyPreferences(currentEfaPrefs, efaPrefs, false);
    }

    /**
     * Copies a preference to another sharedPreference
     *
     * @param source The source
     * @param target The target preference
     * @param keepExistingPrefs If false, the target is cleared first
     */
    protected void copyPreferences(SharedPreferences source, SharedPreferences target, boolean keepExistingPrefs)
    {
        if (!keepExistingPrefs)
        {
            //clear all preferences first
            target.edit().clear().commit();
        }

        Map<String, ?> prefs = source.getAll();
        for (Iterator<String> iterator = prefs.keySet().iterator(); iterator.hasNext();)
        {
            String key = iterator.next();
            Object value = prefs.get(key);

            if (value instanceof Boolean)
            {
                // Each entry is committed on its own, so a failure part way through leaves the
                // target partly copied.
                target.edit().putBoolean(key, (Boolean)value).commit();
            }
            else if (value instanceof Integer)
            {
                target.edit().putInt(key, (Integer)value).commit();
            }
            else if (value instanceof String)
            {
                String s = value.toString();
                target.edit().putString(key, s).commit();
            }
            else if (value instanceof Long)
            {
                target.edit().putLong(key, (Long)value).commit();
            }
            else if (value instanceof Float)
            {
                target.edit().putFloat(key, (Float)value).commit();
            }
        }
    }

    /**
     *
     * @see GlobalDataManager
     * @see setActiveEfaKey()
     */
    public String getActiveEfaKey()
    {
        String efaKey = null;

        try
        {
            efaKey = (String)GlobalDataManager.getInstance().getGlobalValue("Efa.ActiveSystem.Key");
        }
        catch(Exception e)
        {

        }

        // Falls back to "Efa1" when no key was saved, reading it failed, or the saved key is not
        // in the config. That means a config without "Efa1" makes getActiveEfa return null.
        if(efaKey == null || !AppConfig.getInstance().EfaConfigs.containsKey(efaKey))
        {
            efaKey = "Efa1";
        }

        return efaKey;
    }


    /**
     *
     * @see GlobalDataManager
     */
    public AppConfig.EfaConfig getActiveEfa()
    {
        String efaKey = getActiveEfaKey();
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

        return efa;
    }


    /**
     * Getter of all user's changed current preferences and their new values.
     * Only parameters that are related to MOTs or are active values are added.
     *
     * @return A map of "current" preferences in which an entry's key is the parameter name and its value is the new value.
     */
    public HashMap<String, String> getChangedParameters()
    {
        HashMap<String, String> settings = new HashMap<String, String>();

        Map<String, ?> prefs = currentEfaPrefs.getAll();

        // Without Mot_DefaultExcluded no defaults exist, and every non-zero exclMOT_ entry counts
        // as a change.
        ArrayList<String> defaultExcludedMots = new ArrayList<>();
        if (AppConfig.getInstance().Mot_DefaultExcluded != null)
        {
            defaultExcludedMots = new ArrayList<>(Arrays.asList(AppConfig.getInstance().Mot_DefaultExcluded.split(",")));
        }

        // default excluded MOTs that are missing in the preferences count as included
        for (String mot : defaultExcludedMots)
        {
            String excludedMot = "exclMOT_" + mot;
            if (!prefs.containsKey(excludedMot))
            {
                settings.put(excludedMot, "0");
            }
        }

        for (Iterator<String> iterator = prefs.keySet().iterator(); iterator.hasNext();)
        {
            String key = iterator.next();
            String value = prefs.get(key).toString();

            // Some values should never be added as "changes" regardless of their value.
            if (AppConfig.getInstance().Settings_ChangedSettingsToIgnore.contains(key))
            {

            }
            // exclMOT values are only added if they are not 0 and not excluded by default
            else if (key.startsWith("exclMOT_"))
            {
                // names[1] is the MOT number: "exclMOT_5" gives "5". An entry that is excluded by
                // default is not a change while set.
                String[] names = key.split("_");

                if (!value.equals("0") && !defaultExcludedMots.contains(names[1]))
                {
                    settings.put(key, value);
                }
            }
            else if (key.equals("changeSpeed"))
            {
                if (!value.equals("normal"))
                {
                    settings.put(key, value);
                }
            }
            else if (key.equals("elevFac"))
            {
                settings.put(key, value);
            }
            else if (key.equals("trITMOTvalue100"))
            {
                if (!value.equals(AppConfig.getInstance().Settings_DefaultMaxWalkTime + ""))
                {
                    settings.put(key, value);
                }
            }
            else if (key.equals("trITMOTvalue101"))
            {
                if (!value.equals(AppConfig.getInstance().Settings_DefaultMaxCycleTime + ""))
                {
                    settings.put(key, value);
                }
            }
            else if (key.equals("maxChanges"))
            {
                // 5 is the default limit on interchanges here, so only other values are reported.
                if (!value.equals("5"))
                {
                    settings.put(key, value);
                }
            }
            else if (key.equals("routeType"))
            {
                if (!value.equals(AppConfig.getInstance().Settings_DefaultRouteType))
                {
                    settings.put(key, value);
                }
            }
            else if (key.equals("lineRestriction"))
            {
                if (!value.equals(AppConfig.getInstance().Settings_DefaultLineRestriction + ""))
                {
                    settings.put(key, value);
                }
            }
            else if (key.equals("bikeTakeAlong")) // value can be 0 (Android AppConfig) or "false" (iOS) !
            {
                if (!value.equals("0") && !value.equals("false"))
                {
                    settings.put(key, value);
                }
            }
            else if (key.equals("cycleType"))
            {
                if (!value.equals(AppConfig.getInstance().Settings_DefaultCycleType + ""))
                {
                    settings.put(key, value);
                }
            }
            else if (key.equals("noSolidStairs"))  // value can be 0 (Android AppConfig) or "false" (iOS) !
            {
                if (!value.equals("0") && !value.equals("false"))
                {
                    settings.put(key, value);
                }
            }
            else if (key.equals("noEscalators"))  // value can be 0 (Android AppConfig) or "false" (iOS) !
            {
                if (!value.equals("0") && !value.equals("false"))
                {
                    settings.put(key, value);
                }
            }
            else if (key.equals("noElevators"))  // value can be 0 (Android AppConfig) or "false" (iOS) !
            {
                if (!value.equals("0") && !value.equals("false"))
                {
                    settings.put(key, value);
                }
            }
            else if (key.equals("wheelchair") || key.equals("wheelchairImp"))
            {
                if (!value.equals("0") && !value.equals("false"))
                {
                    settings.put(key, value);
                }
            }
            else if (key.equals("useRealtime"))
            {
                // The config boolean is compared as "1" or "0". A value stored as "true" or
                // "false" never matches and so is always reported.
                if (!value.equals(AppConfig.getInstance().Settings_DefaultUseRealtime ? "1" : "0"))
                {
                    settings.put(key, value);
                }
            }
            else if (key.equals("useProxFootSearch"))
            {
                // Here "1" and "true" are the default, so only a disabled proximity search counts
                // as a change.
                if (!value.equals("1") && !value.equals("true"))
                {
                    settings.put(key, value);
                }
            }
        }
        // AppConfig may add further entries for custom MOT options on top of the ones gathered
        // above.
        AppConfig.getInstance().updateChangedSettingsForCustomMOTOptions((Map<String, Object>) prefs, settings);

        return settings;
    }

    public String getChangedSettingsText()
    {
        String result = "";

        // This reads through the static instance, not this one; the two differ only when this
        // object is not the registered singleton.
        HashMap<String, String> settectedCustomChanges = ProfileManager.getInstance().getChangedParameters();
        String customChangesText = AppConfig.getInstance().getCustomChangedSettingsText();

        if (settectedCustomChanges.size() > 0 || customChangesText.length() > 0)
        {
            result += context.getString(R.string.changed_settings_label) + " ";
        }

        if (settectedCustomChanges.size() > 0)
        {
            ArrayList<String> alreadyAddedMotNames = new ArrayList<>();

            // This scans MOT indices 0 to 198 for exclMOT_ changes. A MOT with a higher index is
            // never named. Entries with no localized text are skipped, and a MOT name is added
            // only once even if several indices share it.
            for (int i = 0; i <= 198; i++)
            {
                String nameTextIndex = I18n.get("Settings_exclMOT_" + i);
                String nameMOTIndex = I18n.get("Settings_exclMOT_active_" + i);
                String nameIndex = "exclMOT_" + i;

                if (settectedCustomChanges.containsKey(nameIndex) && !alreadyAddedMotNames.contains(nameTextIndex) && !"".equals(nameTextIndex) && !"".equals(nameMOTIndex))
                {
                    // A value of "0" means a default-excluded MOT is now included, so the "active"
                    // text is shown instead of the plain name.
                    if (settectedCustomChanges.get(nameIndex).equals("0"))
                    {
                        result += I18n.get(nameMOTIndex) + ", ";
                    }
                    else
                    {
                        result += nameTextIndex + ", ";
                    }
                    alreadyAddedMotNames.add(nameTextIndex);
                }

            }

            if (settectedCustomChanges.containsKey("wheelchair") || settectedCustomChanges.containsKey("wheelchairImp"))
            {
                result += context.getString(R.string.restriction_need_wheelchair_access) + ", ";
            }

            if (settectedCustomChanges.containsKey("noSolidStairs"))
            {
                result += context.getString(R.string.restriction_no_solid_stairs) + ", ";
            }

            if (settectedCustomChanges.containsKey("noEscalators"))
            {
                result += context.getString(R.string.restriction_no_escalators) + ", ";
            }

            if (settectedCustomChanges.containsKey("noElevators"))
            {
                result += context.getString(R.string.restriction_no_elevators) + ", ";
            }

            // TODO: Can we generate texts generically from the name or configuration file instead of having hardcoded text for individual projects?
            result += AppConfig.getInstance().textForChangedCustomMOTOptions(settectedCustomChanges);

            if (settectedCustomChanges.containsKey("cycleType"))
            {
                String option = settectedCustomChanges.get("cycleType");

                if (option.equals("100"))
                {
                    result += context.getString(R.string.cycle_type_100) + ", ";
                }
                else if (option.equals("101"))
                {
                    result += context.getString(R.string.cycle_type_101) + ", ";
                }
                else if (option.equals("102"))
                {
                    result += context.getString(R.string.cycle_type_102) + ", ";
                }
            }

            if (settectedCustomChanges.containsKey("elevFac"))
            {
                result += context.getString(R.string.avoid_hills) + ", ";
            }

            if (settectedCustomChanges.containsKey("bikeTakeAlong"))
            {
                result += context.getString(R.string.bike_take_along) + ", ";
            }

            if (settectedCustomChanges.containsKey("lineRestriction"))
            {
                String option = settectedCustomChanges.get("lineRestriction");

                if (option.equals("400"))
                {
                    result += context.getString(R.string.all_lines) + ", ";
                }
                else if (option.equals("401"))
                {
                    result += context.getString(R.string.all_lines_without_ice) + ", ";
                }
                else if (option.equals("402"))
                {
                    result += context.getString(R.string.traffic_without_extra_fares) + ", ";
                }
                else if (option.equals("403"))
                {
                    result += context.getString(R.string.local_traffic_only) + ", ";
                }
            }

            if (settectedCustomChanges.containsKey("routeType"))
            {
                String option = settectedCustomChanges.get("routeType");

                if (option.equals("LEASTTIME"))
                {
                    result += context.getString(R.string.least_time) + ", ";
                }
                else if (option.equals("LEASTINTERCHANGE"))
                {
                    result += context.getString(R.string.least_interchange) + ", ";
                }
                else if (option.equals("LEASTWALKING"))
                {
                    result += context.getString(R.string.least_walking) + ", ";
                }
                else if (option.equals("LEASTCOST"))
                {
                    result += context.getString(R.string.least_cost) + ", ";
                }
            }


            if (settectedCustomChanges.containsKey("trITMOTvalue101"))
            {
                String cycleTime = settectedCustomChanges.get("trITMOTvalue101");
                result += context.getString(R.string.cycle_time_title) + " " + cycleTime + ", ";
            }

            if (settectedCustomChanges.containsKey("trITMOTvalue100"))
            {
                String walkTime = settectedCustomChanges.get("trITMOTvalue100");
                result += context.getString(R.string.walk_time_title) + ": " + walkTime + " " + context.getString(R.string.minutes_abbreviation) + ", ";
            }

            if (settectedCustomChanges.containsKey("maxChanges"))
            {
                String maxChanges = settectedCustomChanges.get("maxChanges");
                result += context.getString(R.string.max_change_settings_label) + " " + maxChanges + ", ";
            }

            if (settectedCustomChanges.containsKey("changeSpeed"))
            {
                result += context.getString(R.string.walk_speed_title) + " ";

                String option = settectedCustomChanges.get("changeSpeed");

                if (option.equals("slow"))
                {
                    result += context.getString(R.string.slow) + ", ";
                }
                else if (option.equals("normal"))
                {
                    result += context.getString(R.string.normal) + ", ";
                }
                else if (option.equals("fast"))
                {
                    result += context.getString(R.string.fast) + ", ";
                }
            }

            if (settectedCustomChanges.containsKey("useProxFootSearch"))
            {
                result += context.getString(R.string.no_useProxFootSearch_summary) + ", ";
            }

            if (settectedCustomChanges.containsKey("useRealtime"))
            {
                if (settectedCustomChanges.get("useRealtime").equals("1"))
                {
                    result += I18n.get("ChangedSettings.WithRealtime") + ", ";
                }
                else
                {
                    result += I18n.get("ChangedSettings.WithoutRealtime") + ", ";
                }
            }

            // remove last ", "
            if (result.length() > 0)
            {
                if (result.endsWith(", "))
                {
                    result = result.substring(0, result.length() - 2);
                }
            }
        }

        // add the custom changes text provided by the application config
        if (settectedCustomChanges.size() > 0 && !customChangesText.isEmpty())
        {
            result += ", ";
        }
        result += customChangesText;


        return result;
    }

    /**
     * Getter of "current" preferences information as s string of keys and values.
     * Only parameters that are related to MOTs or are active values are added.
     *
     * @return A string of "current" preferences and their values in the format of "key1=value1&key2=value2..."
     */
    public String getDepartureParameterString()
    {
        String params = "";
        params += "itOptionsActive=1&";
        params += "ptOptionsActive=1&";
        params += "imparedOptionsActive=1&";
        params += "excludedMeans=checkbox";

        Map<String, ?> prefs = currentEfaPrefs.getAll();
        for (Iterator<String> iterator = prefs.keySet().iterator(); iterator.hasNext();)
        {
            String key = iterator.next();
            String value = prefs.get(key).toString();

            // Unlike addDepartureParameter, every key goes in as it is, with no related-MOT
            // expansion and no useProxFootSearch filter. Values are not URL-encoded.
            params += "&" + key + "=" + value;
        }
        return params;
    }

    /**
     * Getter for the list of favorite locations. The list and each element in it are saved permanently on the device.
     *
     * @return A list of favorite locations
     */
    public ArrayList<FavoriteOdv> getFavoriteOdvs()
    {
        // The list is loaded lazily when it is empty. After the favorites have been cleared, every
        // call reads storage again, which returns the stored list.
        if(favoriteOdvs.size() == 0)
        {
            this.favoriteOdvs = profileHelper.getFavoriteOdvs();
        }

        return this.favoriteOdvs;
    }

    /**
     * Getter for the list of favorite trips. The list and each element in it are saved permanently on the device.
     *
     * @return A list of favorite trips.
     */
    public ArrayList<FavoriteConnection> getFavoriteTrips()
    {
        if(favoriteTrips.size() == 0)
        {
            favoriteTrips = profileHelper.getFavoriteTrips();
        }

        return favoriteTrips;
    }

    /**
     * Getter for the application's preferences information.
     *
     * @return  The application's preferences
     */
    public SharedPreferences getAppPreferences()
    {
        return appPrefs;
    }


    /**
     * Getter of the list of past lines.
     *
     * @return A list of past lines.
     */
    public ArrayList<Line> getLastLines()
    {
        return profileHelper.getLastLines();
    }


    /**
     * Getter of the list of past locations.
     *
     * @return A list of past locations.
     */
    public ArrayList<Odv> getLastOdvs()
    {
        if(lastOdvs.size() == 0)
        {
            lastOdvs = profileHelper.getLastOdvs();
        }
        return lastOdvs;
    }


    /**
     * Getter of the list of past trips.
     *
     * @return A list of past trips.
     */
    public ArrayList<Connection> getLastTrips()
    {
        if(lastTrips.size() == 0)
        {
            lastTrips = profileHelper.getLastTrips();
        }
        return lastTrips;
    }


    /**
     * Getter for the user's current Mobile community ID
     */
    public String getMobileCommunityID()
    {
        return appPrefs.getString("MobileCommunityUserID", null);
    }

    /**
     * Getter for mobile community permits
     */
    public int getMobileCommunityPermits()
    {
        String permits = getAppPreference("MobileCommunityPermits");
        // -1 is returned when no permits are stored, because parsing null throws
        // NumberFormatException, and also when the stored text is not a number.
        int permits2 = -1;
        try {
            permits2 = Integer.parseInt(permits);
        }
        catch (NumberFormatException e) {}
        return permits2;
    }


    /**
     * Getter for the "my" preferences information.
     *
     * @return  The "my" preferences
     * @see getCurrentEfaPrefs().
     */
    public SharedPreferences getEfaPreferences()
    {
        return efaPrefs;
    }


    /**
     * Getter for the history preferences information.
     *
     * @return  The history preferences
     * @see getCurrentEfaPrefs().
     */
    public SharedPreferences getHistoryPreferences()
    {
        return historyViaPrefs;
    }

    /**
     * Getter for the "current" preferences information.
     *
     * @return  The "current" preferences.
     * @see getEfaPreferences().
     */
    public SharedPreferences getCurrentEfaPrefs()
    {
        return currentEfaPrefs;
    }

    /**
     * Get a specific app preference with a certain key
     * @param key
     * @return
     */
    public String getAppPreference(String key)
    {
        return appPrefs.getString(key, null);
    }

    /**
     * Get a specific app preference with a certain key. Returns the given default value if retrieving fails.
     * @param key
     * @param defaultString
     * @return
     */
    public String getAppPreference(String key, String defaultString)
    {
        return appPrefs.getString(key, defaultString);
    }


    /**
     * Getter of "current" preferences information as a string of keys and values.
     * Only parameters that are related to MOTs or are active values are added.
     *
     * @return A string of "current" preferences and their values in the format of "key1=value1&key2=value2&..."
     */
    public String getTripParameterString()
    {
        String params = "";
        params += "itOptionsActive=1&";
        params += "ptOptionsActive=1&";
        params += "imparedOptionsActive=1&";
        params += "excludedMeans=checkbox&";

        Map<String, ?> prefs = currentEfaPrefs.getAll();
        for (Iterator<String> iterator = prefs.keySet().iterator(); iterator.hasNext();)
        {
            String key = iterator.next();
            String value = prefs.get(key).toString();

            // This string always ends with "&", but the departure string above does not.
            params += key + "=" + value + "&";
        }

        return params;
    }

    /**
     *
     * @return true, if an app preference with the given key exists.
     */
    public boolean hasAppPreference(String key)
    {
        return appPrefs.contains(key);
    }


    /**
     * The method init() could be called after the client has read the BaseConfig-File.
     *
     * Checks for the preferences and config file whenever there is a dependency between certain preferences.
     * If modifications in the config file require correctness, the method intervene.
     */
    public void init()
    {
        //initialize some preferences from AppConfig
        String sMotsExcluded = AppConfig.getInstance().Mot_DefaultExcluded;
        if (sMotsExcluded != null)
        {
            // A default-excluded MOT is written with 1 only when the user has no value yet, so
            // choices saved earlier survive a config change.
            String[] motsExcluded = sMotsExcluded.split(",");
            for (int i = 0; i < motsExcluded.length; i++)
            {
                String key = "exclMOT_" + motsExcluded[i];
                if (!efaPrefs.contains(key))
                {
                    efaPrefs.edit().putInt(key, 1).commit();
                }
            }
        }


        if (!efaPrefs.contains("trITMOTvalue100"))
        {
            // A negative configured default means "no default", so the key stays unset.
            if (AppConfig.getInstance().Settings_DefaultMaxWalkTime >= 0)
                efaPrefs.edit().putInt("trITMOTvalue100", AppConfig.getInstance().Settings_DefaultMaxWalkTime).commit();
        }

        if (!efaPrefs.contains("lineRestriction"))
        {
            if (AppConfig.getInstance().Settings_DefaultLineRestriction >= 0)
                efaPrefs.edit().putString("lineRestriction", AppConfig.getInstance().Settings_DefaultLineRestriction + "").commit();
        }

        if (!efaPrefs.contains("changeSpeed"))
        {
            efaPrefs.edit().putString("changeSpeed", "normal").commit();
        }

        if(!efaPrefs.contains("routeType"))
        {
            if (AppConfig.getInstance().Settings_DefaultRouteType != null &&
                AppConfig.getInstance().Settings_DefaultRouteType.length() > 0)
                efaPrefs.edit().putString("routeType", AppConfig.getInstance().Settings_DefaultRouteType).commit();
        }

        if(!appPrefs.contains("AppCache.Enabled"))
        {
            appPrefs.edit().putString("AppCache.Enabled", "true").commit();
        }

        if(!efaPrefs.contains("useProxFootSearch"))
        {
            efaPrefs.edit().putBoolean("useProxFootSearch", AppConfig.getInstance().Settings_DefaultUseProxFootSearch).commit();
        }

        if(AppConfig.getInstance().GCM_SenderId != null || AppConfig.getInstance().FCM_SenderId != null)
        {
            gcmManager = GoogleCloudMessagingManager.getInstance(context);
        }

        AppConfig.getInstance().App_UnitOfLength = appPrefs.getString("UnitOfLength", "m");

        // These calls go through the static singleton, not this object.
        if(!getInstance().hasAppPreference("UseContacts.Enabled"))
        {
            if(AppConfig.getInstance().Settings_DefaultUseContacts)
            {
                getInstance().setAppPreference("UseContacts.Enabled", "true");
            }
            else
            {
                getInstance().setAppPreference("UseContacts.Enabled", "false");
            }
        }

        // Must run last so the current preferences pick up every default written above.
        resetCurrentPreferences();

    }

    /**
     * Check if a certain location is in the list of favorite locations.
     *
     * @param foundLoc A location whose status is to be checked.
     * @return True if {@code foundLoc} is in the list of favorite locations; false otherwise.
     * @see getFavoriteOdvs()
     */
    public boolean isFavoriteOdv(Odv foundLoc)
    {
        // A cache that is not empty is treated as complete and storage is not asked. An empty
        // cache defers to storage, so an empty cache with stored entries still finds them.
        if(favoriteOdvs.size() > 0)
        {
            for (FavoriteOdv fav : favoriteOdvs)
            {
                if(foundLoc.equalsForEFA(fav))
                {
                    return true;
                }
            }

            return false;
        }
        return profileHelper.containsFavoriteOdv(foundLoc);
    }


    /**
     * Check if a certain trip is in the list of favorite trips.
     *
     * @param trip A trip whose status is to be checked.
     * @return True if trip {@code trip} is in the list of favorite trips; false otherwise.
     * @see getFavoriteTrips()
     */
    public boolean isFavoriteTrip(Connection trip)
    {
        if(favoriteTrips.size() > 0)
        {
            for (Connection fav : favoriteTrips)
            {
                if(trip.equalsForEFA(fav))
                {
                    return true;
                }
            }

            return false;
        }
        return profileHelper.containsFavoriteTrip(trip);
    }


    /**
     * Check if a certain trip is in the list of past trips.
     *
     * @param trip A trip whose status is to be checked.
     * @return True if trip {@code trip} is in the list of past trips; false otherwise.
     * @see getLastTrips()
     */
    public boolean isLastTrip(Connection trip)
    {
        if(lastTrips.size() > 0)
        {
            for (Connection oTrip : lastTrips)
            {
                if(oTrip.equalsForEFA(trip))
                {
                    return true;
                }
            }

            return false;
        }
        return profileHelper.isLastTrip(trip);
    }


    /**
     * Check if a certain mode of transportation is excluded for request calls via {@link #addTripParameter(HashMap, String[]) addTripParameter(params, forbiddenParams)}
     * and {@link #addDepartureParameter(HashMap) addDepartureParameter(params)}.
     *
     * @param mot The mode of transport representing a pre-determined integer.
     * @return True if {@code mot} is a permitted transportation mode; false otherwise
     */
    public boolean isMOTAllowed(int mot)
    {
        String key = "exclMOT_" + mot;
        // A MOT counts as excluded only when it is stored as the int 1. A MOT that is missing
        // counts as allowed, and one stored as a different type makes getInt throw
        // ClassCastException.
        boolean exclude = currentEfaPrefs.getInt(key, 0) == 1;
        return !exclude;
    }

    /**
     * Remove a certain location from the list of favorite locations saved on the user's device.
     *
     * @param odv The location to be removed from the list.
     * @see  getFavoriteOdvs()
     */
    public void removeFavoriteOdv(Odv odv)
    {
        profileHelper.removeFavoriteOdv(odv);
        removeFavoriteOdvFromCache(odv);
    }

    public void removeFavoriteOdv(FavoriteOdv odv)
    {
        profileHelper.removeFavoriteOdv(odv);
        removeFavoriteOdvFromCache(odv);
    }

    private void removeFavoriteOdvFromCache(Odv odv)
    {
        // Removing then breaking right away avoids ConcurrentModificationException. Only the first
        // match is removed.
        for (FavoriteOdv oldOdv : favoriteOdvs)
        {
            if(odv.equalsForEFA(oldOdv))
            {
                favoriteOdvs.remove(oldOdv);
                break;
            }
        }
    }


    /**
     * Remove a certain trip from the list of favorite trips saved on the user's device.
     *
     * @param trip The trip to be removed from the list.
     * @see getFavoriteTrips()
     */
    public void removeFavoriteTrips(FavoriteConnection trip)
    {
        profileHelper.removeFavoriteTrip(trip);
        removeFavoriteTripFromCache(trip);
    }

    private void removeFavoriteTripFromCache(FavoriteConnection trip)
    {
        for (FavoriteConnection oldTrip : favoriteTrips)
        {
            if(trip.equalsForEFA(oldTrip))
            {
                favoriteTrips.remove(oldTrip);
                break;
            }
        }
    }


    /**
     * Remove a certain line from the list of past lines saved on the user's device.
     *
     * @param line The line to be removed from the list.
     * @see getLastLines()
     */
    public void removeLastLine(Line line)
    {
        profileHelper.removeLastLine(line);
    }

    /**
     * Remove a certain location from the list of past locations saved on the user's device.
     *
     * @param odv The location to be removed from the list.
     * @see  getLastOdvs()
     */
    public void removeLastOdv(Odv odv)
    {
        profileHelper.removeLastOdv(odv);
        removeLastOdvFromCache(odv);
    }

    private void removeLastOdvFromCache(Odv odv)
    {
        for (Odv oldOdv : lastOdvs)
        {
            if(odv.equalsForEFA(oldOdv))
            {
                lastOdvs.remove(oldOdv);
                break;
            }
        }
    }


    /**
     * Remove a certain trip from the list of past trips saved on the user's device.
     *
     * @param trip The trip to be removed from the list.
     * @see getLastTrips()
     */
    public void removeLastTrips(Connection trip)
    {
        profileHelper.removeLastTrip(trip);
        removeLastTripFromCache(trip);
    }

    private void removeLastTripFromCache(Connection trip)
    {
        for (Connection oldTrip : lastTrips)
        {
            if(trip.equalsForEFA(oldTrip))
            {
                lastTrips.remove(oldTrip);
                break;
            }
        }
    }

    /**
     * Clear the Mobile community user id
     */
    public void removeMobileCommunityID()
    {
        appPrefs.edit().remove("MobileCommunityUserID").commit();
    }


    /**
     * Removes a preference by key in "my" preferences.
     *
     * @param key The name of the preference.
     * @see getEfaPreferences()
     */
    public void removeEfaPreference(String key)
    {
        efaPrefs.edit().remove(key).commit();
    }


    /**
     * Removes a preference from {@link #getAppPreferences() appPreferences}.
     *
     * @param key The name of the preference.
     */
    public void removeAppPreference(String key)
    {
        appPrefs.edit().remove(key).commit();
    }

    /**
     * Method is supposed to be used when user wants to discard changes in settings and revert back to the values of the last storage
     */
    public void resetCurrentPreferences()
    {
        copyPreferences(efaPrefs, currentEfaPrefs, false);
    }



    /**
     *
     * @see GlobalDataManager
     * @see getActiveEfaKey()
     */
    public void setActiveEfaKey(String efaKey)
    {
        GlobalDataManager.getInstance().saveGlobalValue("Efa.ActiveSystem.Key", efaKey);
        GlobalDataManager.getInstance().refreshLines();
        GlobalDataManager.getInstance().refreshNotes();

        // some efas need a special encoding. these are specified in AppConfig.
        try
        {
        	// An unknown efaKey makes get return null, which throws NullPointerException here.
        	// Only a bad encoding name is caught.
        	Xml.Encoding xmlEncoding = Xml.Encoding.valueOf(AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding);
            HttpRequest.XML_ENCODING = xmlEncoding;
        }
        catch (IllegalArgumentException e)
        {
        	Log.e("ProfileManager", "Failed to change http request encoding. Did you misspelled the encoding the name ? \n" + e.getMessage());
        }
    }

    /**
     * Setter for the user's current Mobile community ID
     */
    public void setMobileCommunityID(String id)
    {
        appPrefs.edit().putString("MobileCommunityUserID", id).commit();
    }

    /**
     * Setter for mobile community permits
     * @param permits
     */
    public void setMobileCommunityPermits(int permits)
    {
        String oldPermitsStr = getAppPreference("MobileCommunityPermits");

        if (oldPermitsStr == null || (!oldPermitsStr.equals(String.valueOf(permits))))
        {
            setAppPreference("MobileCommunityPermits", String.valueOf(permits));
        }
    }


    /**
     * Replaces a preference with a certain value in "my" preference.
     *
     * @param key The name of the preference.
     * @param data The replacement for the preference. Values that could be set are boolean, int, long, float and String.
     */
    public boolean setEfaPreference(String key, Object data)
    {
        if (data instanceof Boolean)
        {
            return efaPrefs.edit().putBoolean(key, (Boolean)data).commit();
        }
        else if (data instanceof String)
        {
            return efaPrefs.edit().putString(key, (String)data).commit();
        }
        else if (data instanceof Integer)
        {
            return efaPrefs.edit().putInt(key, (Integer)data).commit();
        }
        else if (data instanceof Long)
        {
            return efaPrefs.edit().putLong(key, (Long)data).commit();
        }
        else if (data instanceof Float)
        {
            return efaPrefs.edit().putFloat(key, (Float)data).commit();
        }
        else
        {
            return false;
        }
    }


    /**
     * Index entity in {@link #getAppPreferences() appPreferences} with a certain key, value pair.
     *
     * @param key The name of the preference.
     * @param value The value corresponding to the key.
     * @see getAppPreferences()
     */
    public void setAppPreference(String key, String value)
    {
        // Only a null key is rejected. A null value is passed to putString, which removes the key.
        if (key == null)
            throw new IllegalStateException("A null key will corrupt the preference file!");

        appPrefs.edit().putString(key, value).commit();
    }

    /**
     * Set the unit of length explicitly, especially in order to avoid a reload of the AppConfig just to set the right unit of length.
     * @param unitOfLength
     */
    public void setUnitOfLength(String unitOfLength)
    {
        AppConfig.getInstance().App_UnitOfLength = unitOfLength;
    }


    /**
     * Add a location to the list of favorite locations.
     *
     * @param location The location to add to the list.
     * @param name The (custom) name of the favorite.
     * @see  getFavoriteOdvs()
     */
    public void updateFavoriteOdv(Odv location, String name)
    {
        //if we have a special tag, we do not save the odv to the Profile
        if(!location.getTags().contains("DONT_SAVE_IN_PROFILE"))
        {
            getFavoriteOdvs();
            FavoriteOdv itFavOdv = new FavoriteOdv(location);
            itFavOdv.setLabel(name);
            profileHelper.insertOrUpdateFavoriteOdv(itFavOdv);
            // The old cache entry is removed first, then the new one goes in front, so the cache
            // holds one copy with the latest entry first.
            removeFavoriteOdvFromCache(itFavOdv);
            favoriteOdvs.add(0, itFavOdv);
        }
    }

    public void updateFavoriteOdvs(ArrayList<FavoriteOdv> favOdvs)
    {
        profileHelper.replaceFavoriteOdvs(favOdvs);
    }


    /**
     * Add a trip to the list of favorite trips saved on the user's device.
     *
     * @param start The origin part of the trip that is to be added to the list.
     * @param dest The destination part of the trip that is to be added to the list.
     * @param vias The via points of the trip.
     * @param name The (custom) name of the favorite.
     * @see  getFavoriteTrips()
     */
    public void updateFavoriteTrip(Odv start, Odv dest, List<ViaPoint> vias, String name)
    {
        Odv order;

        //for the current position, we let the coordinates be bound at 0/0, because the current position changes. The destination stays fixed
        if(start .getType().equals(Odv.TYPE_ODV_CURRENT_POSITION))
        {
            order = start.copy();
            order.setCoords(0.0, 0.0);
        }
        else
        {
            order = start;
        }

        getFavoriteTrips();
        FavoriteConnection itFavTrip = new FavoriteConnection(order, dest, vias, name);
        profileHelper.insertOrUpdateFavoriteTrip(itFavTrip);
        removeFavoriteTripFromCache(itFavTrip);
        favoriteTrips.add(0, itFavTrip);
    }

    public void updateFavoriteTrips(ArrayList<FavoriteConnection> favTrips)
    {
        profileHelper.replaceFavoriteTrips(favTrips);
    }


    /**
     * Add a line to the history of lines.
     *
     * @param line The line to add to the list.
     * @see  getLastLines()
     */
    public void updateLastLine(Line line)
    {
        profileHelper.insertOrUpdateLastLine(line);
        // History is trimmed to MAX_LAST_LINES (25) after each insert, but only in storage; lines
        // have no in-memory cache.
        profileHelper.removeExcessiveLastLines(MAX_LAST_LINES);
    }


    /**
     * Add a location to the history of locations.
     *
     * @param odv The location to add to the list.
     * @see  getLastOdvs()
     */
    public void updateLastOdv(Odv odv)
    {
        //if we have a special tag, we do not save the odv to the Profile
        if(!odv.getTags().contains("DONT_SAVE_IN_PROFILE"))
        {
            getLastOdvs();
            profileHelper.insertOrUpdateLastOdv(odv);
            profileHelper.removeExcessiveLastOdvs(MAX_LAST_ODVS);

            removeLastOdvFromCache(odv);
            lastOdvs.add(0, odv);
        }
    }

    public void updateLastTrip(Odv itPosition,
                               Odv destination)
    {
        if (itPosition == null)
        {
            // A null start means the current position, copied from GlobalDataManager. A null
            // current Odv throws here.
            itPosition = GlobalDataManager.getInstance().getCurrentOdv().copy();
        }

        //if we have a special tag, we do not save the odv to the Profile
        if(itPosition.getTags().contains("DONT_SAVE_IN_PROFILE") || destination.getTags().contains("DONT_SAVE_IN_PROFILE"))
        {
            return;
        }

        //for the current position, we let the coordinates be bound at 0/0, because the current position changes. The destination stays fixed
        if(itPosition .getType().equals(Odv.TYPE_ODV_CURRENT_POSITION))
        {
            itPosition = itPosition.copy();
            itPosition.setCoords(0.0, 0.0);
        }

        getLastTrips();
        Connection trip = new Connection(itPosition, destination);
        profileHelper.insertOrUpdateLastTrip(trip);
        // Trimming applies to storage only. The in-memory lastTrips list is not cut to 25 and can
        // grow past it.
        profileHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);
        removeLastTripFromCache(trip);
        lastTrips.add(0, trip);
    }


    /**
     * Source and destination given as ViaPoints
     */
    public void updateLastTrip(ViaPoint source, ViaPoint destination)
    {
        if (source == null)
        {
            source = new ViaPoint(GlobalDataManager.getInstance().getCurrentOdv().copy());
        }

        //if we have a special tag, we do not save the odv to the Profile
        if(source.getPoint().getTags().contains("DONT_SAVE_IN_PROFILE") || destination.getPoint().getTags().contains("DONT_SAVE_IN_PROFILE"))
        {
            return;
        }

        //for the current position, we let the coordinates be bound at 0/0, because the current position changes. The destination stays fixed
        if(source.getPoint().getType().equals(Odv.TYPE_ODV_CURRENT_POSITION))
        {
            source = source.copy();
            source.getPoint().setCoords(0.0, 0.0);
        }

        getLastTrips();
        Connection trip = new Connection(source, destination);
        profileHelper.insertOrUpdateLastTrip(trip);
        removeLastTripFromCache(trip);
        lastTrips.add(0, trip);
        profileHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);
    }


    /**
     * A ViaPoint source, a ViaPoint destination and a list with ViaPoints
     */
    public void updateLastTrip(ViaPoint source, ViaPoint destination, List<ViaPoint> vias)
    {
        // With no vias this delegates to the plain overload, which also applies the
        // DONT_SAVE_IN_PROFILE check. The with-vias path skips that check.
        if(vias != null && vias.size() > 0)
        {
            updateLastTripWithVias(source, destination, vias);
        }
        else
        {
            updateLastTrip(source, destination);
        }
    }


    /**
     * An Odv source, an Odv destination and a list with ViaPoints
     * @param source
     * @param destination
     * @param vias
     */
    public void updateLastTrip(Odv source, Odv destination, List<ViaPoint> vias )
    {
        if(vias != null && vias.size() > 0)
        {
            updateLastTripWithVias(source, destination, vias);
        }
        else
        {
            updateLastTrip(source, destination);
        }
    }

    public void updateLastTripWithVias(Odv source, Odv destination, List<ViaPoint> vias )
    {
        if (source == null)
        {
            source = GlobalDataManager.getInstance().getCurrentOdv().copy();
        }

        //for the current position, we let the coordinates be bound at 0/0, because the current position changes. The destination stays fixed
        if(source.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION))
        {
            source = source.copy();
            source.setCoords(0.0, 0.0);
        }

        getLastTrips();
        Connection trip = new Connection(source, destination);
        if(vias != null)
        {
            // Vias are added after construction, so whether two trips count as equal for the cache
            // removal below depends on equalsForEFA taking vias into account.
            trip.getVias().addAll(vias);
        }
        profileHelper.insertOrUpdateLastTrip(trip);
        removeLastTripFromCache(trip);
        lastTrips.add(0, trip);
        profileHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);
    }

    public void updateLastTripWithVias(ViaPoint source, ViaPoint destination, List<ViaPoint> vias )
    {
        if (source == null)
        {
            source = new ViaPoint(GlobalDataManager.getInstance().getCurrentOdv().copy());
        }

        //for the current position, we let the coordinates be bound at 0/0, because the current position changes. The destination stays fixed
        if(source.getPoint().getType().equals(Odv.TYPE_ODV_CURRENT_POSITION))
        {
            source = source.copy();
            source.getPoint().setCoords(0.0, 0.0);
        }

        getLastTrips();
        Connection trip = new Connection(source, destination);
        if(vias != null)
        {
            trip.getVias().addAll(vias);
        }
        profileHelper.insertOrUpdateLastTrip(trip);
        removeLastTripFromCache(trip);
        lastTrips.add(0, trip);
        profileHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);
    }

    public synchronized void updateNotificationLines(HashMap<Line, Boolean> linesList) {
        SharedPreferences preferences = getAppPreferences();

        HashMap<String, Boolean> toSave = new HashMap<>();
        for (Line ln : linesList.keySet()) {
            // The id is net, ":", then branch and id joined with no separator, so branch "A" with
            // id "12" and branch "A1" with id "2" both give the same key "net:A12". The same
            // concatenation must be used wherever these lines are stored or looked up, or saved
            // entries stop matching.
            String id = ln.getNet() + ":" + ln.getBranch() + ln.getId();
            toSave.put(id, linesList.get(ln));
        }

        Type type = new TypeToken<HashMap<String, Boolean>>() {
        }.getType();
        Gson gson = new Gson();
        String json = gson.toJson(toSave, type);
        preferences.edit().putString(NOTIFICATION_LINE_LIST_PREFERENCE_KEY, json).commit();
        // The flag is set on every save and is never reset in this class.
        monitoredLinesSynchIsCompleted = true;
    }

    public HashMap<Line, Boolean> getNotificationLines() {
        HashMap<Line, Boolean> result = null;

        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, Boolean>>() {
        }.getType();

        String str = getAppPreferences().getString(NOTIFICATION_LINE_LIST_PREFERENCE_KEY, "");
        // Returns null, not an empty map, when nothing was ever saved. Only lines currently known
        // to GlobalDataManager come back; saved ids of lines no longer known are dropped, and
        // known lines without a saved entry map to false.
        if (!"".equals(str)) {
            HashMap<String, Boolean> saved = gson.fromJson(str, type);
            ArrayList<Line> lines = new ArrayList<>(GlobalDataManager.getInstance().getLines());
            if (lines != null) {
                result = new HashMap<>();
                for (Line ln : lines) {
                    String id = ln.getNet() + ":" + ln.getBranch() + ln.getId();

                    if (saved.get(id) != null) {
                        result.put(ln, saved.get(id));
                    } else {
                        result.put(ln, false);
                    }
                }

            }
        }

        return result;
    }

    public ArrayList<Line> getFavoriteLines() {
        ArrayList<Line> result = null;

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<Line>>() {
        }.getType();

        // Returns null when no favorite lines were ever saved; callers must handle null rather
        // than an empty list.
        String str = getAppPreferences().getString(FAVORITE_LINE_LIST_PREFERENCE_KEY, "");
        if (!"".equals(str)) {
            result = gson.fromJson(str, type);
        }

        return result;
    }

    public void saveFavoriteLines(ArrayList<Line> lines) {
        SharedPreferences preferences = getAppPreferences();
        Type type = new TypeToken<ArrayList<Line>>() {
        }.getType();
        Gson gson = new Gson();
        String json = gson.toJson(lines, type);
        preferences.edit().putString(FAVORITE_LINE_LIST_PREFERENCE_KEY, json).commit();
    }

    public synchronized void updateCompanionNotificationLines(ArrayList<Line> linesList, boolean newSubscription) {
        ArrayList<Line> linesToSave = getCompanionNotificationLines();
        ArrayList<Line> toRemoveList = new ArrayList<>();
        // A new subscription appends without checking for duplicates, so subscribing the same line
        // twice stores it twice. An unsubscribe then removes only one of the copies.
        if (newSubscription){
            linesToSave.addAll(linesList);
            saveCompanionNotificationLines(linesToSave);
        }
        else {
            for (int i = 0; i < linesList.size(); i++) {
                Line line = linesList.get(i);
                String newId = line.getNet() + ":" + line.getBranch() + line.getId();
                // Matching uses the concatenated id compared ignoring case, not Line equality, so
                // a stored line whose object differs but whose id matches is still removed. Only
                // the first stored match is removed for each requested line.
                for (int j = 0; j < linesToSave.size(); j++)
                {
                    Line storedLine = linesToSave.get(j);
                    String storedId = storedLine.getNet() + ":" + storedLine.getBranch() + storedLine.getId();
                    if (newId.equalsIgnoreCase(storedId)) {
                        toRemoveList.add(storedLine);
                        break;
                    }
                }
            }
            linesToSave.removeAll(toRemoveList);
            saveCompanionNotificationLines(linesToSave);
        }
    }

    public void deleteCompanionNotificationLines() {
        SharedPreferences preferences = getAppPreferences();
        if (preferences.contains(COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY)) {
            preferences.edit().remove(COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY).commit();
        }
    }

    private void saveCompanionNotificationLines(ArrayList<Line> lines) {
        SharedPreferences preferences = getAppPreferences();
        Type type = new TypeToken<ArrayList<Line>>() {
        }.getType();
        Gson gson = new Gson();
        String json = gson.toJson(lines, type);
        preferences.edit().putString(COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY, json).commit();
    }

    @NonNull
    public ArrayList<Line> getCompanionNotificationLines() {
        ArrayList<Line> toReturn;
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<Line>>() {
        }.getType();
        String str = getAppPreferences().getString(COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY, "");
        // An empty or missing value yields a new empty list, which keeps the @NonNull contract
        // that updateCompanionNotificationLines relies on.
        toReturn = "".equals(str) ? new ArrayList<Line>() : gson.fromJson(str, type);
        return toReturn;
    }

}

/*
 * Holds the user's sound mode, welcome-message choice and maximum route deviation. The constructor
 * loads them from the app preferences of the ProfileManager singleton, and writeToUserPrefs saves
 * them back. Fields are public and mutable: callers change them, then call writeToUserPrefs to
 * persist them; mapLocale is neither read nor written.
 */
package com.ixvatro.common.hermes;

import android.content.SharedPreferences;

import com.ixvatro.efa.profile.ProfileManager;

public class HermesSettings {

    /**
     * These mode values are public static but not final, so any code can reassign them;
     * soundSettings stores one of them as an int.
     */
    public static int SOUND_SETTINGS_NO_SOUND = 0;
    public static int SOUND_SETTINGS_VIBRATE = 1;
    public static int SOUND_SETTINGS_SPEECH = 2;

    private final String KEY_SOUND_SETTINGS = "HermesSettings.KeySoundSettings";
    private final String KEY_SPEAK_WELCOME_MESSAGE = "HermesSettings.KeySpeakWelcomeMessage";
    private final String KEY_MAX_DEVIATION_FROM_ROUTE = "HermesSettings.MaxDeviationFromRoute";

    /**
     * The initial 100 doubles as the fallback when no value is stored, because initFromUserPrefs
     * passes the field's current value as the default.
     */
    public float maxDeviationFromRoute = 100;
    public int  soundSettings;
    public boolean speakWelcomeMessage;
    public String mapLocale = "de";

    public HermesSettings() {
        initFromUserPrefs();
    }

    public boolean initFromUserPrefs() {

        soundSettings = ProfileManager.getInstance().getAppPreferences().getInt(KEY_SOUND_SETTINGS, SOUND_SETTINGS_SPEECH);
        speakWelcomeMessage = ProfileManager.getInstance().getAppPreferences().getBoolean(KEY_SPEAK_WELCOME_MESSAGE, true);
        maxDeviationFromRoute = ProfileManager.getInstance().getAppPreferences().getFloat(KEY_MAX_DEVIATION_FROM_ROUTE, maxDeviationFromRoute);
                                                                
        return true;
    }

    @Override
    public String toString() {
        return "HermesSettings [soundSettings=" + soundSettings + ", speakWelcomeMessage=" + speakWelcomeMessage + ", mapLocale="
                        + mapLocale + "]";
    }

    /**
     * Commits each key in its own editor. The && short-circuits, so if the sound commit fails the
     * welcome flag is not written, and the deviation is written only after both succeeded. Returns
     * true only when all three commits returned true.
     */
    public boolean writeToUserPrefs() {

        boolean result = false;
        if (
                ProfileManager.getInstance().getAppPreferences().edit()
                  .putInt(KEY_SOUND_SETTINGS, soundSettings).commit()

              &&
                ProfileManager.getInstance().getAppPreferences().edit()
                  .putBoolean(KEY_SPEAK_WELCOME_MESSAGE, speakWelcomeMessage).commit()

          )  result = true;


        if (result)
            result = ProfileManager.getInstance().getAppPreferences().edit()
                                      .putFloat(KEY_MAX_DEVIATION_FROM_ROUTE, maxDeviationFromRoute)
                                      .commit();

        return result;
    }
}

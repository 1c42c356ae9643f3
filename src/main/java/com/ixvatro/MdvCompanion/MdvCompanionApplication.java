package com.ixvatro.MdvCompanion;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.ixvatro.efa.profile.ProfileManager;

import de.norlalin.htd.android.lib.config.ConfigFile;

/**
 * Base class for maintaining global application state.
 */
public class MdvCompanionApplication extends Application {

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		// Must run in attachBaseContext, before any class from a secondary dex file is loaded.
		MultiDex.install(context);
	}

	/**
	 * Sets this flavor's configuration before any activity runs; AppConfig.init reads the
	 * ProfileManager, so that is created first.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		ProfileManager.getInstance(getApplicationContext());
		CompanionAppConfig.init(new MdvCompanionAppConfig());
		// The HTD library reaches the same server: its configuration file names it.
		getSharedPreferences(ConfigFile.NAME, MODE_PRIVATE).edit().putString("targetUrl", MdvCompanionAppConfig.SERVER_URL).commit();
	}

}

package com.ixvatro.MdvCompanion;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.ixvatro.efa.profile.ProfileManager;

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
	}

}

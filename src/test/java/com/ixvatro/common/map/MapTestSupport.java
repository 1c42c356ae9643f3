package com.ixvatro.common.map;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.ixvatro.MdvCompanion.AppStartTest;
import com.ixvatro.MdvCompanion.MdvCompanionAppConfig;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.concurrent.Callable;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/** The map setup the app makes at its start, pointed at the stand-in tile server. */
public final class MapTestSupport {

	/** the center of the stand-in map's world, in map units (between Marktplatz and Universitaet) */
	public static final int CENTER_X = 4468192, CENTER_Y = 826192;

	private MapTestSupport() {
	}

	public static String baseUrl() {
		return StandInServer.start().baseUrl();
	}

	/** The flavour's app configuration, whose map comes from the stand-in server; storage for the tile caches. */
	public static AppConfig init(Context context) throws Exception {
		AppStartTest.startServer();
		AppConfig config = new MdvCompanionAppConfig();
		config.Map_InitX = CENTER_X;
		config.Map_InitY = CENTER_Y;
		config.Map_InitZoomlevel = 1;
		ProfileManager.getInstance(context);
		AppConfig.init(config);
		GlobalDataManager.getInstance().setContext(context);
		ImageHelper.PACKAGE = context.getPackageName();
		ProfileManager.getInstance().setAppPreference("AppCache.Enabled", "true");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ExternalStorageManager.getInstance().init(context);
		return config;
	}

	/** Runs the main looper until the condition holds (at most 10 s). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}

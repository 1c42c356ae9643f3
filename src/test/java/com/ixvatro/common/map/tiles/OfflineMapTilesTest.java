/*
 * Tests offline map tiles in TileManager against the test server. Whole zoom levels are downloaded
 * and marked in the saved_zoomlevel preferences. Their tiles go into linked caches under an
 * offline link and can be deleted again. The failure tests either swap the offline source for a
 * handler that sends 404 or a truncated zip, or point the redirect at an address that answers 404.
 * In each failure case the progress dialog must close with the processing-error toast, and the
 * level must stay unsaved. Two further tests cover deleting cycle-path tiles and loading a tile
 * file that lies directly in the cache directory.
 */
package com.ixvatro.common.map.tiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;

import com.ixvatro.common.R;
import com.ixvatro.common.map.MapTestSupport;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.common.util.storage.LinkedCache;
import com.ixvatro.common.util.storage.LinkedCyclePathsMapTilesCache;
import com.ixvatro.common.util.storage.LinkedMapTilesCache;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapTilesTest {

	@Test
	public void zoomLevelsAreDownloadedForOfflineUseAndDeleted() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapTestSupport.init(activity);
		// the shared (offline) cache of the map type
		TileManager tiles = new TileManager(activity, MapTestSupport.baseUrl() + "/tiles/", "png", null, true, "map", false);
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.show();
		final ProfileManager prefs = ProfileManager.getInstance();

		// Downloading up to level 1 also fetches level 0; the wait is only for level 1's flag, and
		// level 0's flag is already true by then.
		tiles.downloadMapTilesUntilZoomlevel(1, dialog);
		MapTestSupport.waitFor(() -> "true".equals(prefs.getAppPreference("saved_zoomlevel1")));
		assertEquals("true", prefs.getAppPreference("saved_zoomlevel0"));
		LinkedMapTilesCache cache = (LinkedMapTilesCache) ExternalStorageManager.getInstance().getCache(LinkedMapTilesCache.class);
		assertTrue(cache.inCache("3_3_1")); // zoom level 1 has 4 x 4 tiles
		// The tile is linked under offline_1, the link for its zoom level.
		assertTrue(cache.hasLink("3_3_1", "offline_1"));
		// the flavour's offline address gave the tiles: a map whose server cannot be reached draws them
		assertNotNull(new TileManager(activity, "http://127.0.0.1:9/tiles/", "png", null, true, "map", false).getTile("3_3_1", false));

		// Deleting level 1 removes its tiles and sets its flag to "false", but level 0's tiles are
		// kept.
		tiles.deleteOfflineMapTiles(Arrays.asList(1));
		assertFalse(cache.inCache("3_3_1"));
		assertEquals("false", prefs.getAppPreference("saved_zoomlevel1"));
		assertTrue(cache.inCache("1_1_0")); // level 0 stays
	}

	@Test
	public void aFailedZoomLevelDownloadIsNotSavedAndEndsTheProgress() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppConfig config = MapTestSupport.init(activity);
		// level 0 is missing on the server, level 1 comes cut off halfway
		final byte[] zip = new URL(MapTestSupport.baseUrl() + "/tiles/offline/zoomlevel1.zip").openStream().readAllBytes();
		// Registered under its own /tiles/broken/ path, so only the offline base URL set below
		// gets these faulty answers.
		StandInServer.start().handle("/tiles/broken/", exchange -> {
			if (exchange.getRequestURI().getPath().endsWith("zoomlevel1.zip")) {
				StandInServer.send(exchange, 200, "application/zip", Arrays.copyOf(zip, zip.length / 2));
			} else {
				StandInServer.send(exchange, 404, "text/plain", "no such offline file");
			}
		});
		config.Map_Offline_BaseUrl = MapTestSupport.baseUrl() + "/tiles/broken/";
		TileManager tiles = new TileManager(activity, MapTestSupport.baseUrl() + "/tiles/", "png", null, true, "map", false);
		final ProfileManager prefs = ProfileManager.getInstance();

		// Level 0 gets a 404 and level 1 a half zip; each level is marked unsaved first, and each
		// run must end with its dialog closed.
		for (int level = 0; level <= 1; level++) {
			prefs.setAppPreference("saved_zoomlevel" + level, "false");
			final ProgressDialog dialog = new ProgressDialog(activity);
			dialog.show();
			tiles.downloadMapTiles(new ArrayList<Integer>(Arrays.asList(level)), dialog);
			MapTestSupport.waitFor(() -> !dialog.isShowing());
			assertEquals("false", prefs.getAppPreference("saved_zoomlevel" + level));
			// Toasts add up across the loop: one after level 0 and two after level 1.
			assertEquals(level + 1, ShadowToast.shownToastCount());
			assertEquals(activity.getString(R.string.msg_FehlerVerarb), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void anUnreadableOfflineMapRedirectEndsTheProgress() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppConfig config = MapTestSupport.init(activity);
		// With the base URL cleared, the offline address has to come from the redirect, which
		// cannot be read here.
		config.Map_Offline_BaseUrl = null;
		config.Map_Offline_RedirectUrl = MapTestSupport.baseUrl() + "/tiles/offline/no-redirect"; // answers 404
		TileManager tiles = new TileManager(activity, MapTestSupport.baseUrl() + "/tiles/", "png", null, true, "map", false);
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.show();

		tiles.downloadMapTiles(new ArrayList<Integer>(Arrays.asList(0)), dialog);
		MapTestSupport.waitFor(() -> !dialog.isShowing());
		// The failed redirect ends with the same processing-error toast as a failed download.
		assertEquals(activity.getString(R.string.msg_FehlerVerarb), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineCyclePathTilesAreDeletedToo() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapTestSupport.init(activity);
		// ICache.TYPE_CYCLE_PATHS makes this manager work on the cycle-path linked cache that is
		// written below.
		TileManager tiles = new TileManager(activity, MapTestSupport.baseUrl() + "/tiles/", "png", null, true, ICache.TYPE_CYCLE_PATHS, false);
		LinkedCache cache = (LinkedCache) ExternalStorageManager.getInstance().getCache(LinkedCyclePathsMapTilesCache.class);
		// A one-byte tile linked as offline_0, together with level 0 marked saved, looks like a
		// downloaded level 0.
		cache.writeFile("offline_0", "0_0_0", new byte[] { 1 });
		ProfileManager.getInstance().setAppPreference("saved_zoomlevel0", "true");

		tiles.deleteOfflineMapTiles(Arrays.asList(0));
		// Deleting level 0 reaches the cycle-path cache as well and resets the flag.
		assertFalse(cache.inCache("0_0_0"));
		assertEquals("false", ProfileManager.getInstance().getAppPreference("saved_zoomlevel0"));
	}

	@Test
	public void aTileLeftInTheCacheRootIsLoaded() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapTestSupport.init(activity);
		LinkedMapTilesCache cache = (LinkedMapTilesCache) ExternalStorageManager.getInstance().getCache(LinkedMapTilesCache.class);
		// The cache folder may not exist before the first write, so it is created here.
		cache.getDirectory().mkdirs();
		FileOutputStream out = new FileOutputStream(new File(cache.getDirectory(), "2_2_2")); // as stored before tiles went into folders
		out.write(new byte[] { 7 });
		out.close();

		// Both loadFile and inCache find a file that lies directly in the cache folder, without a
		// link folder.
		assertArrayEquals(new byte[] { 7 }, cache.loadFile("2_2_2"));
		assertTrue(cache.inCache("2_2_2"));
	}
}

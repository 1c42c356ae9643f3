package com.ixvatro.common.map.tiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;

import com.ixvatro.common.map.MapTestSupport;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.common.util.storage.LinkedCache;
import com.ixvatro.common.util.storage.LinkedCyclePathsMapTilesCache;
import com.ixvatro.common.util.storage.LinkedMapTilesCache;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

		tiles.downloadMapTilesUntilZoomlevel(1, dialog);
		MapTestSupport.waitFor(() -> "true".equals(prefs.getAppPreference("saved_zoomlevel1")));
		assertEquals("true", prefs.getAppPreference("saved_zoomlevel0"));
		LinkedMapTilesCache cache = (LinkedMapTilesCache) ExternalStorageManager.getInstance().getCache(LinkedMapTilesCache.class);
		assertTrue(cache.inCache("3_3_1")); // zoom level 1 has 4 x 4 tiles
		assertTrue(cache.hasLink("3_3_1", "offline_1"));
		// the flavour's offline address gave the tiles: a map whose server cannot be reached draws them
		assertNotNull(new TileManager(activity, "http://127.0.0.1:9/tiles/", "png", null, true, "map", false).getTile("3_3_1", false));

		tiles.deleteOfflineMapTiles(Arrays.asList(1));
		assertFalse(cache.inCache("3_3_1"));
		assertEquals("false", prefs.getAppPreference("saved_zoomlevel1"));
		assertTrue(cache.inCache("1_1_0")); // level 0 stays
	}

	@Test
	public void offlineCyclePathTilesAreDeletedToo() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapTestSupport.init(activity);
		TileManager tiles = new TileManager(activity, MapTestSupport.baseUrl() + "/tiles/", "png", null, true, ICache.TYPE_CYCLE_PATHS, false);
		LinkedCache cache = (LinkedCache) ExternalStorageManager.getInstance().getCache(LinkedCyclePathsMapTilesCache.class);
		cache.writeFile("offline_0", "0_0_0", new byte[] { 1 });
		ProfileManager.getInstance().setAppPreference("saved_zoomlevel0", "true");

		tiles.deleteOfflineMapTiles(Arrays.asList(0));
		assertFalse(cache.inCache("0_0_0"));
		assertEquals("false", ProfileManager.getInstance().getAppPreference("saved_zoomlevel0"));
	}

	@Test
	public void aTileLeftInTheCacheRootIsLoaded() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapTestSupport.init(activity);
		LinkedMapTilesCache cache = (LinkedMapTilesCache) ExternalStorageManager.getInstance().getCache(LinkedMapTilesCache.class);
		cache.getDirectory().mkdirs();
		FileOutputStream out = new FileOutputStream(new File(cache.getDirectory(), "2_2_2")); // as stored before tiles went into folders
		out.write(new byte[] { 7 });
		out.close();

		assertArrayEquals(new byte[] { 7 }, cache.loadFile("2_2_2"));
		assertTrue(cache.inCache("2_2_2"));
	}
}

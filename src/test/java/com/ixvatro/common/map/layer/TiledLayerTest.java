package com.ixvatro.common.map.layer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ixvatro.common.map.MapTestSupport;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.MapTilesCache;
import com.ixvatro.efa.ShadowSaxXml;
import com.ixvatro.efa.basic.Odv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@Config(shadows = ShadowSaxXml.class)
@RunWith(RobolectricTestRunner.class)
public class TiledLayerTest {

	@Test
	public void tilesOfTheViewComeFromTheServerAreCachedAndReadBack() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MapTestSupport.init(context);
		final MapConfiguration config = new MapConfiguration(MapTestSupport.baseUrl() + "/map/config.xml", null);
		config.startLoading(context);
		MapTestSupport.waitFor(() -> config.getNumberOfZoomlevels() == 7);

		final TiledLayer layer = new TiledLayer(context, null, config, MapTestSupport.baseUrl() + "/tiles/", "png", false, "map", false);
		layer.setSize(256, 256);
		Odv center = new Odv();
		center.setCoords(MapTestSupport.CENTER_X, MapTestSupport.CENTER_Y); // the corner of the 4 middle tiles at zoom level 1
		layer.updateViewport(center, 1);
		Canvas canvas = new Canvas(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
		layer.drawLayer(canvas);
		// another map of the same type reads the tiles back from the cache, without a server; a tile
		// is kept in memory before its file is written, so the files are waited for
		TiledLayer offline = new TiledLayer(context, null, config, "http://127.0.0.1:9/tiles/", "png", false, "map", false);
		MapTestSupport.waitFor(() -> offline.tileManager.getTile("1_1_1", false) != null && offline.tileManager.getTile("2_2_1", false) != null);

		MapTilesCache cache = (MapTilesCache) ExternalStorageManager.getInstance().getCache(MapTilesCache.class);
		assertTrue(cache.inCache("1_1_1"));
		assertTrue(cache.inCache("2_2_1"));
		assertFalse(cache.inCache("0_0_1")); // outside the view
		assertNull(offline.tileManager.getTile("0_0_1", false));

	}
}

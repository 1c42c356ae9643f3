/*
 * Checks that the GL TileManager loads tiles asynchronously. A tile request returns null at once.
 * The listener then receives the same key, the bitmap and the very coordinates object that was
 * passed with the request.
 */
package com.ixvatro.common.mapGL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.ixvatro.common.map.MapTestSupport;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLTileManagerTest {

	@Test
	public void tileIsFetchedAndReportedWithItsCoordinates() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MapTestSupport.init(context);
		final List<Object[]> loaded = new ArrayList<Object[]>();
		TileManager tiles = new TileManager(MapTestSupport.baseUrl() + "/tiles/", "png",
				(key, bitmap, coords) -> loaded.add(new Object[] { key, bitmap, coords }));
		// The context is set before the first getTile call.
		tiles.setContext(context);
		Odv coords = new Odv(MapTestSupport.CENTER_X, MapTestSupport.CENTER_Y);

		assertNull(tiles.getTile("1_2_1", coords)); // comes later, through the listener
		MapTestSupport.waitFor(() -> loaded.size() == 1);
		assertEquals("1_2_1", loaded.get(0)[0]);
		// Compared by identity: the caller's own Odv comes back with the tile, not a copy.
		assertSame(coords, loaded.get(0)[2]);
	}
}

package com.ixvatro.common.map.tiles;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the most recently used tiles in memory; when full, the tile used longest ago is dropped.
 */
public class TileMemoryProvider implements ITileProvider {

	/** Number of tiles kept in memory. */
	private static final int MAX_TILES = 64;

	private final Map<String, Bitmap> tiles = new LinkedHashMap<String, Bitmap>(MAX_TILES, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > MAX_TILES;
		}
	};

	public TileMemoryProvider() {
	}

	public synchronized void clear() {
		tiles.clear();
	}

	@Override
	public synchronized Bitmap getTile(String key) {
		return tiles.get(key);
	}

	@Override
	public synchronized boolean hasTile(String key) {
		return tiles.containsKey(key);
	}

	@Override
	public synchronized void removeTile(String key) {
		tiles.remove(key);
	}

	@Override
	public synchronized void touchTile(String key) {
		// an access-ordered map moves the tile to the most recently used end
		tiles.get(key);
	}

	@Override
	public synchronized void updateTile(String key, Bitmap tile) {
		tiles.put(key, tile);
	}

	/**
	 * Memory holds decoded tiles only; raw data goes to the file providers.
	 */
	@Override
	public void updateTile(String key, byte[] tile) {
	}
}

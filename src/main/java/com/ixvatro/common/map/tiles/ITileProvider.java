/*
 * Declares a string-keyed tile store: get, test, remove and touch a tile, and store one as a
 * Bitmap or as raw bytes.
 */
package com.ixvatro.common.map.tiles;

import android.graphics.Bitmap;

/**
 * A store of tiles by key ("row_column_zoom").
 */
public interface ITileProvider {

	public Bitmap getTile(String key);

	public boolean hasTile(String key);

	public void removeTile(String key);

	public void touchTile(String key);

	public void updateTile(String key, Bitmap tile);

	public void updateTile(String key, byte[] tile);
}

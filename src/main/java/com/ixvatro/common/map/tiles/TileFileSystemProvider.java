/*
 * Serves map tiles as Bitmaps from a file cache managed by ExternalStorageManager. Each
 * constructor requires a Context and registers its cache with the manager, keeping whichever
 * instance registerCache returns. getTile reads a tile's bytes by key and decodes them, and
 * updateTile(String, byte[]) writes raw bytes under a key. removeCaches deregisters the cache
 * again. The Bitmap overload of updateTile, removeTile and touchTile store nothing.
 */
package com.ixvatro.common.map.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;

import java.io.IOException;

public class TileFileSystemProvider implements ITileProvider {

    private static final String LOG_TAG = "TileFileSystemProvider";
	private ICache tilesCache;

    public TileFileSystemProvider(Context context) {
        // Default setup: a cache directory named "map" that is not placed on the SD card.
        this(context, false, "map");
    }
	
	public TileFileSystemProvider(Context context, boolean inSDCARD, String tilesDir){
		
		if (context == null)
			throw new IllegalArgumentException("I need a context to work with!");
		
		// When createCache returns null, nothing is registered and tilesCache stays null.
		tilesCache = ExternalStorageManager.createCache(tilesDir, inSDCARD);
		// registerCache's return value replaces the local reference, so the provider always works
		// with the instance the manager hands back.
		if (tilesCache != null)
			tilesCache = ExternalStorageManager.getInstance().registerCache(tilesCache);
	}
	
	public TileFileSystemProvider(Context context, ICache tilesCache){
		
		if (context == null)
			throw new IllegalArgumentException("I need a context to work with!");
		if ( tilesCache == null )
			throw new IllegalArgumentException("I need an ICache to work with!");
		
		// The cache passed in is not kept directly; the instance returned by registration is.
		this.tilesCache = ExternalStorageManager.getInstance().registerCache(tilesCache);
	}
	
	@Override
	public Bitmap getTile(String key) {		
		Bitmap result = null;
		// The start time is used only for the debug timing log below.
		long timestamp = SystemClock.elapsedRealtime();
		try {
			// An IOException is logged and swallowed, so callers just get null, the same result as
			// a cache miss.
			byte[] bitmapByteArray = tilesCache.loadFile(key);
			if (bitmapByteArray != null) // is there something saved in the cache?
				result = BitmapFactory.decodeByteArray(bitmapByteArray, 0, bitmapByteArray.length);
		} catch (IOException e) {
			MDVLogger.e(LOG_TAG, e.getLocalizedMessage());
			e.printStackTrace();
		}
		// The timing is logged only when a bitmap was decoded. decodeByteArray returns null for
		// bytes it cannot decode.
		if(result != null) MDVLogger.d(LOG_TAG, "Loading bitmap from file " + key + " took: " + (SystemClock.elapsedRealtime() - timestamp));
		return result;
	}
	
	public ICache getTilesCache() {
		return tilesCache;
	}

	@Override
	public boolean hasTile(String key) {
		// Presence is decided by the cache alone; the stored bytes are not checked to be
		// decodable.
		return tilesCache.inCache(key);
	}
	
	public void removeCaches()
	{
		// The cache is deregistered, but tilesCache still points to it afterwards.
		ExternalStorageManager.getInstance().deregisterCache(this.tilesCache);
	}

	@Override
	public void removeTile(String key) {
		// noting to do for now
		
	}
	
	/**
	 * Only logs a warning; no access time is updated.
	 */
	@Override
	public void touchTile(String key) {
		MDVLogger.w(LOG_TAG, "not implemented" );
	}
	
	/**
	 * This functions has no affect yet. It is here only because we need to adhere to this interface's contract 
	 */
	@Override
	public synchronized void updateTile(String key, Bitmap tile) {
	}
	
	@Override
	public synchronized void updateTile(String key, byte[] tile) {
		long timestamp = SystemClock.elapsedRealtime();
		try {
			tilesCache.writeFile(key, tile);
		} catch (IOException e) {
			MDVLogger.e(LOG_TAG, e.getLocalizedMessage());
			e.printStackTrace();
		}
		MDVLogger.d(LOG_TAG, "Updating tile byte[]" + key + " took: " + (SystemClock.elapsedRealtime() - timestamp));
	}
}

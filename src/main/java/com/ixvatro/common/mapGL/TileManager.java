package com.ixvatro.common.mapGL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.HttpRequestManager;
import com.ixvatro.common.map.tiles.ITiletStorageFormatter;
import com.ixvatro.common.map.tiles.MdvTileStorageFormatter;
import com.ixvatro.common.map.tiles.TileFileSystemProvider;
import com.ixvatro.common.map.tiles.TileMemoryProvider;
import com.ixvatro.common.map.tiles.TileRequest;
import com.ixvatro.efa.basic.Odv;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Fetches map tiles by key, either from the app assets or over HTTP, decodes them into bitmaps,
 * caches them in memory and reports each loaded tile to the listener.
 */
public class TileManager implements IHttpListener {

	private Context context = null;	
	private boolean isStoredLocally = false;
	private final ITiletStorageFormatter tileStorageFormatter;
	private final TileListener listener;
	private final TileMemoryProvider memoryTileProvider;
	private TileFileSystemProvider fileTileProvider;
	private final HashMap<String, Odv> keyToCoord = new HashMap<String, Odv>();
	/**
	 * Keys currently being loaded. A key stays here until its bitmap decodes or its request is
	 * aborted, so a tile whose bytes fail to decode is never requested again.
	 */
	private final List<String> requestedTiles = new ArrayList<String>();

	public TileManager(String baseUrl, String extension, TileListener listener) {
		tileStorageFormatter = new MdvTileStorageFormatter(baseUrl, 100, extension);
		this.listener = listener;

		// Are the Tiles accessed locally or from an URL?
		if (!baseUrl.startsWith("http:") && !baseUrl.startsWith("https:")){
			isStoredLocally = true;
		}
		else {
			isStoredLocally = false;
		}

		// Instantiate TileProviders
		memoryTileProvider = new TileMemoryProvider();
		// The file provider needs the context, so setContext creates it.
	}

	public Context getContext(){
		return context;
	}

	/**
	 * Always returns null. The bitmap arrives later through TileListener.onTileLoaded, together
	 * with the coordinates stored here. Tiles are read from the assets when isStoredLocally is
	 * set, and requested over HTTP otherwise.
	 */
	public Bitmap getTile(String key, Odv coords) {
		keyToCoord.put(key, coords);
		if (isStoredLocally) {
			loadLocalTile(key);
		} else {
			requestTile(key);
		}
		return null;
	}

	protected byte[] loadBinaryAsset(InputStream inputStream) {
		ByteArrayBuffer arrayBuffer = new ByteArrayBuffer(1024);
		int c = 0;
		byte[] l_buffer = new byte[1024];

		// Stops when read returns -1 (end of stream) or on the first IOException. On an
		// IOException the bytes read so far are kept.
		while (c != -1) {
			try {
				c = inputStream.read(l_buffer);
				if (c > 0) {
					arrayBuffer.append(l_buffer, 0, c);
				}
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}

		// The backing array can be longer than the bytes actually appended, because its capacity
		// grows in steps.
		return arrayBuffer.buffer();
	}

	protected void loadLocalTile(String key) {
		if (requestedTiles.contains(key)) {
			return;
		}

		// Mark the key as requested. So this table will be filled only once
		requestedTiles.add(key);
		String fileName = tileStorageFormatter.generateUrl(key);
		Log.d("TileManager", "Reading tile from local: " + fileName);

		InputStream is = null;
		try {
			is = context.getAssets().open(fileName);
			byte [] ts = loadBinaryAsset(is);
			registerTile(key, ts);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public void onAborted(HttpRequest request) {
		if (request instanceof TileRequest) {
			TileRequest tileReq = (TileRequest) request;
			// Clearing the key lets a later getTile request the same tile again.
			requestedTiles.remove(tileReq.getKey());
		}
	}

	public void onContentUpdate(HttpRequest request) {
	}

	public void onResponseReceived(HttpRequest request) {
		if (request instanceof TileRequest) {
			TileRequest tileReq = (TileRequest) request;
			registerTile(tileReq.getKey(), HttpRequest.readStreamToArray(tileReq.getInputStream()));
		}
	}

	protected void registerTile(String key, byte[] response) {
		// Create a Bitmap that uses 16-bits colour
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		// If the bytes are not a decodable image, the result is null and nothing is cached or
		// reported.
		Bitmap tile = BitmapFactory.decodeByteArray(response, 0, response.length, bitmapOptions);

		if (null != tile) {
			memoryTileProvider.updateTile(key, tile);

			// Remove the key from the requested list because the loading is completed
			requestedTiles.remove(key);

			if (listener != null) {
				// This may be null for a key that was never passed to getTile, which is what
				// fills keyToCoord.
				Odv coords = keyToCoord.get(key);
				listener.onTileLoaded(key, tile, coords);
			}
		}
	}

	protected void requestTile(String key) {
		// This tile has been requested earlier, so we will not do that twice
		if (requestedTiles.contains(key)) {
			return;
		}

		// Mark the key as requested
		requestedTiles.add(key);
		
		// Build the tile URL from the key
		String url = tileStorageFormatter.generateUrl(key);
		Log.d("TileManager", "Tile " + key + " requested.");
		TileRequest request = new TileRequest(url, key, this);

		HttpRequestManager.getInstance().enqueue(request, true);
	}

	public void reset() {
		memoryTileProvider.clear();
	}

	public void setContext(Context context) {
		this.context = context;
		fileTileProvider = new TileFileSystemProvider(context);
	}
	
	public void touchTile(String key) {
		memoryTileProvider.touchTile(key);
	}

	public interface TileListener {
		public void onTileLoaded(String key, Bitmap tileBitmap, Odv coords);
	}
}

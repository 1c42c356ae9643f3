/*
 * Tiled overlay that is refreshed on a timer. The constructor drops the caches and resets the tile
 * manager. While the layer is visible, each heartbeat resets the tile manager again once
 * updateInterval (one minute by default) has passed.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.view.View;

import com.ixvatro.common.map.tiles.ITiletStorageFormatter;
import com.ixvatro.common.map.tiles.MapBrokerTileStorageFormatter;
import com.ixvatro.common.util.DateTimeHelper;

public class ITLOSLayer extends TiledLayer {
	private String validityUrl;
	public long updateInterval = 1000*60;
	private long lastUpdate = -1;
	
	public ITLOSLayer(Context context, View parent, MapConfiguration config, String baseUrl, String extension, String type, boolean fadeInEffect) {
		super(context, parent, config, baseUrl, extension, false, type, fadeInEffect,false);	
		
		ITiletStorageFormatter tsf = tileManager.getTileStorageFormatter();
		
		if (tsf instanceof MapBrokerTileStorageFormatter) {
			MapBrokerTileStorageFormatter tsfCasted = (MapBrokerTileStorageFormatter) tsf;
			// Only a MapBroker formatter is given this layer's map type.
			tsfCasted.setMapType(getMapType());
		}
		
		tileManager.removeCaches();
		
		forceTileRefresh();
	}

	
	protected void forceTileRefresh() {
		tileManager.reset();
		setNeedsRepaint();
		
		lastUpdate = DateTimeHelper.now();
	}
	
	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		super.onHeartbeat(sinceLastHeartbeat);	
		
		if (isVisible()) {
			long diff = DateTimeHelper.now() - lastUpdate;
		
			// A negative difference, e.g. after the clock moves back, also forces a refresh
			// instead of waiting.
			if (diff < 0 || diff > updateInterval) {
				forceTileRefresh();
			}
		}
	}
}

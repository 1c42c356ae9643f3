/*
 * Builds slippy-map style tile URLs of the form base/zoom/column/row.png. The base is taken from
 * AppConfig's per-zoom override table when that table has an entry for the zoom, and from the
 * constructor's base URL otherwise. The string overload parses a row_column_zoom key and delegates
 * to the numeric overload.
 */
package com.ixvatro.common.map.tiles;

import com.ixvatro.common.util.AppConfig;

import java.util.HashMap;

public class OSMTileStorageFormatter implements ITiletStorageFormatter {
	
	
	// zoom levels that are served from a different base URL
	HashMap<Integer,String> alternativeLevelUrls = AppConfig.getInstance().Map_Tile_AlternativeLevelUrls;
	
	String baseUrl;
	
	public OSMTileStorageFormatter (String baseUrl) {
		this.baseUrl = baseUrl;			
	}
	

	@Override
	public String generateUrl(int column, int row, int zoomLevel) {
		StringBuffer sb = new StringBuffer();
		// For example, zoom 4, column 8 and row 5 with no override give baseUrl + "/4/8/5.png".
		// The column comes before the row in the path, although the key lists the row first.
		if (alternativeLevelUrls!=null && alternativeLevelUrls.containsKey(zoomLevel))
			sb.append(alternativeLevelUrls.get(zoomLevel));
		else 			
			sb.append(baseUrl);
		sb.append("/").append(zoomLevel);
		sb.append("/").append(column);
		sb.append("/").append(row);
		sb.append(".png");
		return sb.toString();
	}

	@Override
	public String generateUrl(String url) {
        String[] parts = url.split("_");
        int row = Integer.parseInt(parts[0]);
        int column = Integer.parseInt(parts[1]);
        int zoomLevel = Integer.parseInt(parts[2]);
		return this.generateUrl(column, row, zoomLevel);
	}

}

package com.ixvatro.common.map.tiles;

/**
 * OSM/TMS tile URLs "base/zoom/column/row.png" whose row counts from the bottom (TMS), while the
 * keys count from the top.
 */
public class OSMInverseTileStorageFormatter extends OSMTileStorageFormatter {

	public OSMInverseTileStorageFormatter(String baseUrl) {
		super(baseUrl);
	}

	@Override
	public String generateUrl(int column, int row, int zoomLevel) {
		// A zoom level has 2^zoom rows, so row r from the top is row 2^zoom-1-r from the bottom.
		return super.generateUrl(column, (1 << zoomLevel) - 1 - row, zoomLevel);
	}
}

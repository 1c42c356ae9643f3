package com.ixvatro.common.map.tiles;

/**
 * Turns a tile (column, row, zoom level), or its key "row_column_zoom", into the location it is
 * fetched from.
 */
public interface ITiletStorageFormatter {

	public String generateUrl(int column, int row, int zoomLevel);

	public String generateUrl(String key);
}

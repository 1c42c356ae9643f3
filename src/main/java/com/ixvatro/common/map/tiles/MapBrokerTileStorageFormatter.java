/*
 * Builds tile request URLs by appending a fixed query string to the base URL. The string carries
 * the column, row and zoom, a literal t=null, and a map type. The map type falls back to IT_LOS
 * when none was set through setMapType. The string overload parses a row_column_zoom key and
 * delegates to the numeric overload.
 */
package com.ixvatro.common.map.tiles;

public class MapBrokerTileStorageFormatter implements ITiletStorageFormatter {

	private final String baseUrl;
	private String mapType;
	
	public MapBrokerTileStorageFormatter(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	@Override
	public String generateUrl(int column, int row, int zoomLevel) {
        // baseUrl is used exactly as given, so it must already end where the first parameter can
        // follow. For example, column 5, row 7 and zoom 3 with no map type give baseUrl +
        // "c=5&r=7&zoom=3&t=null&mapType=IT_LOS".
        StringBuffer url = new StringBuffer(baseUrl);
        url.append("c=");
        url.append(column);
        url.append("&");
        url.append("r=");
        url.append(row);
        url.append("&");
        url.append("zoom=");
        url.append(zoomLevel);
        url.append("&");
        url.append("t=null");
        url.append("&");
        url.append("mapType=");
        if (mapType != null && !mapType.isEmpty()) {
            url.append(mapType);
        } else {
            url.append("IT_LOS");
        }
        
        return url.toString();
	}
	
	@Override
	public String generateUrl(String url) {
        // The key lists the row first, so "1_2_3" means row 1, column 2, zoom 3. A non-numeric
        // part throws NumberFormatException, and fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = url.split("_");
        int row = Integer.parseInt(parts[0]);
        int column = Integer.parseInt(parts[1]);
        int zoomLevel = Integer.parseInt(parts[2]);
		
		return generateUrl(column, row, zoomLevel);
	}

	public void setMapType(String mapType) {
		// The value is stored uppercased, so "los" is sent as "LOS".
		this.mapType = mapType.toUpperCase();
	}

}

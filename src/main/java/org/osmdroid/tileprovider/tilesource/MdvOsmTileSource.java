/*
 * Builds tile URLs in a zoom/x/y.png layout under the configured base URL, with the zoom level
 * shifted down by an offset from AppConfig, which also supplies the folder name and zoom range.
 */
package org.osmdroid.tileprovider.tilesource;

import com.ixvatro.common.util.AppConfig;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

public class MdvOsmTileSource extends OnlineTileSourceBase {
	private int blockSize = 100;
    private int zoomLevelOffset = AppConfig.getInstance().Map_OsmDroid_TileZoom_Offset;
	
	public MdvOsmTileSource(final String aName, final ResourceProxy.string aResourceId,
            final int aTileSizePixels, final String aImageFilenameEnding) {
        super(AppConfig.getInstance().Map_OsmDroid_TileFolder_Name, aResourceId,
        		AppConfig.getInstance().Map_OsmDroid_TileZoom_Min,
        		AppConfig.getInstance().Map_OsmDroid_TileZoom_Max,
        		aTileSizePixels, aImageFilenameEnding,        		 
        		new String[] { AppConfig.getInstance().Map_Layer1_BaseUrl });
    }
	
	@Override
    public String getTileURLString(final MapTile aTile) {
        // With an offset of 2, a tile at zoom 15, x 100, y 200 gives the base URL followed by
        // 13/100/200.png.
        final String url = getBaseUrl() +
                (aTile.getZoomLevel()-zoomLevelOffset) + "/" +
                aTile.getX() + "/" +
                aTile.getY() +
                ".png";
        return url;
    }
}

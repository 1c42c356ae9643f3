/*
 * Builds download URLs for map tiles on a server that stores them in nested folders, each covering
 * a block of 100 columns by 100 rows, with the zoom level shifted by a configured offset. The tile
 * folder name, zoom range and base URL all come from the AppConfig singleton when the source is
 * constructed.
 */
package org.osmdroid.tileprovider.tilesource;

import com.ixvatro.common.util.AppConfig;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

public class MdvMRCVTileSource extends OnlineTileSourceBase {
	private int blockSize = 100;
    /**
     * Read once from AppConfig at construction and subtracted from the map's zoom level to get the
     * server's zoom level.
     */
    private int zoomLevelOffset = AppConfig.getInstance().Map_OsmDroid_TileZoom_Offset;
	
	public MdvMRCVTileSource(final String aName, final ResourceProxy.string aResourceId,
            final int aTileSizePixels, final String aImageFilenameEnding) {
        super(AppConfig.getInstance().Map_OsmDroid_TileFolder_Name, aResourceId,
        		AppConfig.getInstance().Map_OsmDroid_TileZoom_Min,
        		AppConfig.getInstance().Map_OsmDroid_TileZoom_Max,
        		aTileSizePixels, aImageFilenameEnding,        		 
        		new String[] { AppConfig.getInstance().Map_Layer1_BaseUrl });
    }
	
	@Override
    public String getTileURLString(final MapTile aTile) {
        final int column = aTile.getX();
        final int row = aTile.getY();
        final StringBuffer url = new StringBuffer(AppConfig.getInstance().Map_Layer1_BaseUrl);
        url.append("zoomlevel");
        url.append(aTile.getZoomLevel()-zoomLevelOffset);
        // tiles are grouped into folders of blockSize columns and rows
        int colMin = column / blockSize * blockSize;
        int colMax = colMin + blockSize - 1;
        int rowMin = row / blockSize * blockSize;
        int rowMax = rowMin + blockSize - 1;
        url.append("/columns");
        url.append(colMin);
        url.append("-");
        url.append(colMax);
        url.append("/column");
        url.append(column);
        url.append("/rows");
        url.append(rowMin);
        url.append("-");
        url.append(rowMax);
        url.append("/");
        // The file name puts the row before the column, the reverse of the folder order.
        url.append(row + "_" + column +"_" + (aTile.getZoomLevel()-zoomLevelOffset));
        url.append(".png");

        final String res = url.toString();       
        return res;
    }
}

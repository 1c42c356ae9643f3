package com.ixvatro.common.map.tiles;

/**
 * The MDV tile layout
 * "base/zoomlevelN/columnsA-B/columnX/rowsC-D/row_column_zoom.ext", with columns and rows grouped
 * in blocks of blockSize.
 */
public class MdvTileStorageFormatter implements ITiletStorageFormatter {
	private final String baseUrl;
	private int blockSize = 100;
	private String extension = "png";

	public MdvTileStorageFormatter(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public MdvTileStorageFormatter(String baseUrl,
			int blocksize, String extension) {
		this.baseUrl = baseUrl;
		this.blockSize = blocksize;
		this.extension = extension;
	}

	public String generateUrl(int x, int y,
			int zoom) {
		StringBuffer url = new StringBuffer(baseUrl);

		url.append("zoomlevel");
		url.append(zoom);

		// Calculate the column and row block ranges
		int cmin = (x / this.blockSize) * this.blockSize;
		int cmax = cmin + this.blockSize - 1;
		int rmin = (y / this.blockSize) * this.blockSize;
		int rmax = rmin + this.blockSize - 1;

		url.append("/columns");
		url.append(cmin);
		url.append("-");
		url.append(cmax);
		url.append("/column");
		url.append(x);

		url.append("/rows");
		url.append(rmin);
		url.append("-");
		url.append(rmax);
		url.append("/");
		// The file name puts the row first: y_x_zoom. The key parsed in generateUrl(String)
		// uses the same order.
		url.append(y + "_" + x + "_" + zoom);
		url.append("." + extension);

		return url.toString();
	}

	public String generateUrl(String tile) {
		// The key must be of the form "row_col_zoom". Anything else throws
		// NumberFormatException or ArrayIndexOutOfBoundsException.
		String[] splitfour = tile.split("_");
		int row = Integer.parseInt(splitfour[0]);
		int col = Integer.parseInt(splitfour[1]);
		int zoom = Integer.parseInt(splitfour[2]);

		return generateUrl(col, row, zoom);
	}
}

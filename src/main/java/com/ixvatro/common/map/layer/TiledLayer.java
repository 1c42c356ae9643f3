package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.ixvatro.common.map.tiles.TileManager;
import com.ixvatro.efa.basic.Odv;

/**
 * The raster map: draws the tiles around the center for the zoom level, which its
 * {@link TileManager} takes from memory, the file caches or the tile server. While zooming it
 * shows previews made from the tiles of the former zoom level.
 */
public class TiledLayer extends RotatableLayer {

	protected final TileManager tileManager;

	private final View parent;
	private final String mapType;
	private final boolean fadeInEffect;
	private final Odv center = new Odv();
	private int zoomlevel = -1;
	private int width, height;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect tiles = new Rect();
	private final Rect destination = new Rect();

	public TiledLayer(Context context, View parent, MapConfiguration config, String baseUrl, String extension,
			boolean sharedCache, String cacheType, boolean fadeInEffect) {
		this(context, parent, config, baseUrl, extension, sharedCache, cacheType, fadeInEffect, true);
	}

	/**
	 * @param sharedCache also use the shared (offline) tile cache of the type
	 * @param cacheType the map type, which selects the URL scheme and the caches ("map", "osm", ...)
	 * @param fadeInEffect new tiles fade in
	 * @param isFileCacheActive tiles are kept in the file cache of the type
	 */
	public TiledLayer(Context context, View parent, MapConfiguration config, String baseUrl, String extension,
			boolean sharedCache, String cacheType, boolean fadeInEffect, boolean isFileCacheActive) {
		super(config);
		this.parent = parent;
		this.mapType = cacheType;
		this.fadeInEffect = fadeInEffect;
		center.setCoords(-1, -1);
		tileManager = new TileManager(context, baseUrl, extension, this, sharedCache, cacheType, isFileCacheActive);
	}

	/**
	 * Puts the columns (left..right) and rows (top..bottom) of the tiles that a view of width x
	 * height pixels around center shows at the zoom level into tileRange.
	 */
	public static void calculateDisplayedTiles(Rect tileRange, Odv center, int width, int height,
			MapConfiguration.ZoomlevelConfiguration zoom) {
		double realTileWidth = zoom.getRealTileWidth();
		double realTileHeight = zoom.getRealTileHeight();
		double halfWidth = width / 2.0 / zoom.getPixelToWorldFactorX();
		double halfHeight = height / 2.0 / zoom.getPixelToWorldFactorY();
		tileRange.left = Math.max(0, (int) Math.floor((center.getCoordX() - halfWidth - zoom.realOffsetX) / realTileWidth));
		tileRange.right = Math.min(zoom.numberOfTilesX - 1,
				(int) Math.floor((center.getCoordX() + halfWidth - zoom.realOffsetX) / realTileWidth));
		tileRange.top = Math.max(0, (int) Math.floor((center.getCoordY() - halfHeight - zoom.realOffsetY) / realTileHeight));
		tileRange.bottom = Math.min(zoom.numberOfTilesY - 1,
				(int) Math.floor((center.getCoordY() + halfHeight - zoom.realOffsetY) / realTileHeight));
	}

	@Override
	public void drawLayer(Canvas canvas) {
		MapConfiguration.ZoomlevelConfiguration zoom = config != null ? config.getZoomlevel(zoomlevel) : null;
		setNeedsRepaint(false);
		if (zoom == null || !center.hasValidCoordinates() || width == 0) {
			return;
		}
		// a rotated view needs the tiles of the circle around it
		int diagonal = (int) Math.ceil(Math.sqrt((double) width * width + (double) height * height));
		calculateDisplayedTiles(tiles, center, getRotation() != 0 ? diagonal : width, getRotation() != 0 ? diagonal : height, zoom);
		canvas.save();
		canvas.rotate(getRotation(), rotationCenterX, rotationCenterY);
		if (scaleFactor > 0 && scaleFactor != 1f) {
			canvas.scale(scaleFactor, scaleFactor, getZoomCenterX(), getZoomCenterY());
		}
		double factorX = zoom.getPixelToWorldFactorX();
		double factorY = zoom.getPixelToWorldFactorY();
		for (int row = tiles.top; row <= tiles.bottom; row++) {
			for (int column = tiles.left; column <= tiles.right; column++) {
				String key = row + "_" + column + "_" + zoom.zoomlevelIndex;
				Bitmap tile = tileManager.getTileAsynchronously(key, false);
				if (tile == null) {
					tile = tileManager.getTilePreview(key);
				} else {
					tileManager.touchTile(key);
				}
				if (tile == null) {
					continue;
				}
				double realLeft = zoom.realOffsetX + column * zoom.getRealTileWidth();
				double realTop = zoom.realOffsetY + row * zoom.getRealTileHeight();
				destination.left = (int) Math.floor(width / 2 + (realLeft - center.getCoordX()) * factorX);
				destination.top = (int) Math.floor(height / 2 + (realTop - center.getCoordY()) * factorY);
				destination.right = destination.left + zoom.tilePixelWidth;
				destination.bottom = destination.top + zoom.tilePixelHeight;
				if (fadeInEffect) {
					// the age of a tile in ms, at most 255, is its opacity
					long age = tileManager.ageOfTile(key);
					paint.setAlpha((int) age);
					if (age < 255) {
						setNeedsRepaint();
					}
				}
				canvas.drawBitmap(tile, null, destination, paint);
			}
		}
		canvas.restore();
	}

	@Override
	public void drawTooltips(Canvas canvas) {
	}

	@Override
	public Odv getCenter() {
		return center;
	}

	@Override
	protected double getFactorX() {
		MapConfiguration.ZoomlevelConfiguration zoom = config != null ? config.getZoomlevel(zoomlevel) : null;
		return zoom != null ? zoom.getPixelToWorldFactorX() : 0;
	}

	@Override
	protected double getFactorY() {
		MapConfiguration.ZoomlevelConfiguration zoom = config != null ? config.getZoomlevel(zoomlevel) : null;
		return zoom != null ? zoom.getPixelToWorldFactorY() : 0;
	}

	@Override
	public int getHeight() {
		return height;
	}

	/** the map type (cache type) of the tiles */
	public String getMapType() {
		return mapType;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	void onNewMapConfig() {
		tileManager.reset();
		setNeedsRepaint();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public void removeCaches() {
		tileManager.removeCaches();
	}

	@Override
	public void reset() {
		tileManager.clearQueue();
		tileManager.reset();
		setNeedsRepaint();
	}

	@Override
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		setNeedsRepaint();
	}

	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		if (center == null) {
			return;
		}
		if (zoomlevel != this.zoomlevel && config != null) {
			// tiles of the former level stand in until the new ones arrive
			tileManager.clearQueue();
			tileManager.generateTilePreviews(center, config.getZoomlevel(this.zoomlevel), config.getZoomlevel(zoomlevel),
					getRotation(), width, height);
		}
		this.center.setCoords(center.getCoordX(), center.getCoordY());
		this.zoomlevel = zoomlevel;
		setNeedsRepaint();
		if (parent != null) {
			parent.postInvalidate();
		}
	}
}

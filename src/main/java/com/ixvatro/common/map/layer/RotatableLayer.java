package com.ixvatro.common.map.layer;

import android.view.KeyEvent;

import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

/**
 * Base of the map layers: keeps the map configuration, the rotation (degrees, around the rotation
 * centre in pixels), visibility, the repaint flag and the zoom range the layer is shown in. A
 * subclass draws around its center, with its pixels-per-world-unit factors.
 */
public abstract class RotatableLayer implements ILayer {

	protected MapConfiguration config;
	protected int rotationCenterX;
	protected int rotationCenterY;

	private float rotation = 0;
	private volatile boolean needsRepaint = true;
	private boolean visible = true;
	private boolean moving = false;
	/** the scale of a running pinch gesture; -1 when there is none */
	protected float scaleFactor = -1;
	private int zoomCenterX;
	private int zoomCenterY;
	private boolean hasIndoorLevels = false;
	private int minVisibleZoomlevel = Integer.MIN_VALUE;
	private int maxVisibleZoomlevel = Integer.MAX_VALUE;
	private final ArrayList<Integer> availableLevels = new ArrayList<Integer>();

	public RotatableLayer(MapConfiguration config) {
		this.config = config;
	}

	/**
	 * x of the point (x, y) rotated by the given degrees around the origin.
	 */
	public static double getRotatedX(double x, double y, double degrees) {
		double r = Math.toRadians(degrees);
		return x * Math.cos(r) - y * Math.sin(r);
	}

	/**
	 * y of the point (x, y) rotated by the given degrees around the origin.
	 */
	public static double getRotatedY(double x, double y, double degrees) {
		double r = Math.toRadians(degrees);
		return x * Math.sin(r) + y * Math.cos(r);
	}

	/** The configuration changed: recompute what depends on it. */
	abstract void onNewMapConfig();

	public abstract Odv getCenter();

	/** pixels per world unit in x */
	protected abstract double getFactorX();

	/** pixels per world unit in y */
	protected abstract double getFactorY();

	public abstract int getWidth();

	public abstract int getHeight();

	@Override
	public ArrayList<Integer> getAvailableLevels() {
		return availableLevels;
	}

	public int getMaxVisibleZoomlevel() {
		return maxVisibleZoomlevel;
	}

	public int getMinVisibleZoomlevel() {
		return minVisibleZoomlevel;
	}

	public float getRotation() {
		return rotation;
	}

	protected int getZoomCenterX() {
		return zoomCenterX;
	}

	protected int getZoomCenterY() {
		return zoomCenterY;
	}

	protected boolean isMoving() {
		return moving;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public boolean needsRepaint() {
		return needsRepaint;
	}

	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/** Drawing starts over, e.g. after the map was paused. */
	public void resetCanvas() {
		setNeedsRepaint();
	}

	public void setHasIndoorLevels(boolean hasIndoorLevels) {
		this.hasIndoorLevels = hasIndoorLevels;
	}

	@Override
	public void setMapConfig(MapConfiguration config) {
		this.config = config;
		onNewMapConfig();
	}

	public void setMaxVisibleZoomlevel(int maxVisibleZoomlevel) {
		this.maxVisibleZoomlevel = maxVisibleZoomlevel;
	}

	public void setMinVisibleZoomlevel(int minVisibleZoomlevel) {
		this.minVisibleZoomlevel = minVisibleZoomlevel;
	}

	@Override
	public void setMoving(boolean isMoving) {
		this.moving = isMoving;
	}

	@Override
	public void setNeedsRepaint() {
		needsRepaint = true;
	}

	public void setNeedsRepaint(boolean needsRepaint) {
		this.needsRepaint = needsRepaint;
	}

	@Override
	public void setRotation(float rotation) {
		this.rotation = rotation;
		setNeedsRepaint();
	}

	@Override
	public void setRotationCenter(int x, int y) {
		rotationCenterX = x;
		rotationCenterY = y;
		setNeedsRepaint();
	}

	@Override
	public void setScaleFactor(float scaleFactor) {
		this.scaleFactor = scaleFactor;
		setNeedsRepaint();
	}

	@Override
	public void setSize(int width, int height) {
		setNeedsRepaint();
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
		setNeedsRepaint();
	}

	@Override
	public void setZoomCenter(int x, int y) {
		zoomCenterX = x;
		zoomCenterY = y;
	}

	/** screen column of the world x */
	protected double toPixelX(double worldX) {
		return getWidth() / 2 + (worldX - getCenter().getCoordX()) * getFactorX();
	}

	/** screen row of the world y */
	protected double toPixelY(double worldY) {
		return getHeight() / 2 + (worldY - getCenter().getCoordY()) * getFactorY();
	}

	/** world x of the screen column pixelX */
	protected double toWorldX(int pixelX) {
		return getCenter().getCoordX() + (pixelX - getWidth() / 2) / getFactorX();
	}

	/** world y of the screen row pixelY */
	protected double toWorldY(int pixelY) {
		return getCenter().getCoordY() + (pixelY - getHeight() / 2) / getFactorY();
	}
}

/*
 * Draws the device position as a compass icon with an accuracy circle. The position comes from
 * GlobalDataManager on each heartbeat, the heading from orientation sensor events, and the
 * viewport center and zoom from updateViewport. drawLayer turns the geographic offset from the
 * center into pixels via factorX/factorY, rotates it with the map rotation and places it relative
 * to the view's middle. A position and bearing passed to forceSetCurrentPosition override the live
 * values when drawing.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.MotionEvent;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;

public class CurrentPositionLayer extends RotatableLayer implements SensorEventListener  {

	private float bearing = 0;
	private int zoomlevel;
	/**
	 * Viewport center in map coordinates; the icon is drawn at its offset from this point.
	 */
	protected final Odv center = new Odv();
	
	/**
	 * Milliseconds the last valid fix stays in place after updates stop; one minute by default.
	 */
	private long delayBeforeHidingPositionIcon = 1000*60;
	private boolean isRotatingToBearing = true;	
	private final Bitmap icon;
	private final Paint paint;
	private final Paint accuracyPaint;
	private final Paint accuracyBorderPaint;
	
	private final Odv currentPosition;
	
	protected int width,height;
	protected double factorX,factorY;
	private long lastPositionUpdate = 0;
	private Odv forcedCurrentPosition;
	/**
	 * Float.MAX_VALUE marks that no bearing is forced.
	 */
	private float forcedBearing = Float.MAX_VALUE;
	
	/**
	 * Cache of the rotated icon and the bearing it was built for, so the bitmap is only rebuilt
	 * when the heading changes by more than 10 degrees.
	 */
	private float lastDrawBearing = 0;
	private Bitmap rotated = null;
	
	@SuppressWarnings("deprecation")
	public CurrentPositionLayer(Context context, MapConfiguration config, int accuracyColor, int accuracyBorderColor, boolean isMapRotating) {
		super(config);
		
		this.icon = ImageHelper.getBitmap(context, "compass");
		this.paint = new Paint();
		
		this.accuracyPaint = new Paint();
		this.accuracyPaint.setColor(accuracyColor);
		
		this.accuracyBorderPaint = new Paint();
		this.accuracyBorderPaint.setStyle(Paint.Style.STROKE);
		this.accuracyBorderPaint.setAntiAlias(true);
		this.accuracyBorderPaint.setColor(accuracyBorderColor);
		
		this.currentPosition = new Odv();		
		// Starts at -1,-1, the same coordinates onHeartbeat sets once fixes have been stale longer
		// than the hide delay.
		this.currentPosition.setCoords(-1,-1);
		
		// On a rotating map the icon is not turned to the bearing.
		this.isRotatingToBearing = !isMapRotating;
		
		
	}

	
	@Override
	public void drawTooltips(Canvas c) {
		//nothing to do
	}
	
	@Override
	public void drawLayer(Canvas canvas) {
		
		int h = getHeight();
		int w = getWidth();		
		
		Odv odv = currentPosition;
		float bearing = this.bearing;
		
		if (forcedCurrentPosition != null) {
			odv = forcedCurrentPosition;
		}
		
		if (forcedBearing != Float.MAX_VALUE) {
			bearing = forcedBearing;
		}
					
		if (odv != null && odv.hasValidCoordinates()) {
					
			double dx = odv.getCoordX()-center.getCoordX();
			double dy = odv.getCoordY()-center.getCoordY();
			
			double pixelX = dx*factorX;			
			double pixelY = dy*factorY;
			
			double rotatedX = RotatableLayer.getRotatedX(pixelX, pixelY,getRotation());
			double rotatedY = RotatableLayer.getRotatedY(pixelX, pixelY,getRotation());
			pixelX = rotatedX;
			pixelY = rotatedY;

			
			// Example: w=480, h=800 and a rotated offset of (30,-20) px put the icon at (270,380).
			int x = (int) (w/2+pixelX);
			int y = (int) (h/2+pixelY);
						
			if (rotated == null || (Math.abs(lastDrawBearing - bearing) > 10)) {
			
				Matrix m = new Matrix();
				if (isRotatingToBearing) {
					// Translate to the icon center, rotate, then translate back so the turn
					// happens about the bitmap's middle.
					m.preTranslate(-(icon.getWidth()/2), -(icon.getHeight()/2));			
					m.postRotate(bearing);
					m.postTranslate(icon.getWidth()/2, icon.getHeight()/2);
					
				}
			
				rotated = Bitmap.createBitmap(icon, 0, 0,icon.getWidth(), icon.getHeight(), m, true);	
				lastDrawBearing = bearing;
				
			}
		
			// Accuracy is scaled to pixels with factorX. The circle is skipped when its radius
			// reaches half the view's width or height.
			float radius = (float) (GlobalDataManager.getInstance().getCurrentOdvAccuracy()*factorX);
			
			if (radius < this.width/2 && radius < this.height/2) {
				canvas.drawCircle(x, y, radius, accuracyPaint);
				canvas.drawCircle(x, y, radius, accuracyBorderPaint);
			}
			
			
			canvas.drawBitmap(rotated, x-rotated.getWidth()/2, y-rotated.getHeight()/2, paint);
		}

		setNeedsRepaint(false);
		
	}

	public void forceSetCurrentPosition(Odv forcedCurrent, float bearing) {
		this.forcedCurrentPosition = forcedCurrent;
		this.forcedBearing = bearing;
	}
	
	@Override
	public Odv getCenter() {
		// This layer supplies no map center.
		return null;
	}
	
	public Odv getCurrentPosition() {
		return forcedCurrentPosition != null ? forcedCurrentPosition : currentPosition;
	}

	public long getDelayBeforeHidingPositionIcon() {
		return delayBeforeHidingPositionIcon;
	}


	@Override
	protected double getFactorX() {
		return factorX;
	}

	@Override
	protected double getFactorY() {
		return factorY;
	}

	@Override
	public int getHeight() {
		return height;
	}
	

	@Override
	public int getWidth() {
		return width;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		//nothing to do
		
	}

	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		long sinceLastUpdate = System.currentTimeMillis()-lastPositionUpdate;		
	
		// A fix is accepted only if its coordinates are valid and its real time is under one
		// minute old. Otherwise the icon keeps its last place until no fix has been accepted for
		// delayBeforeHidingPositionIcon.
		if (current != null && current.hasValidCoordinates() && DateTimeHelper.now()-current.getRealTime() < 1000*60) {
			currentPosition.setCoords(current.getCoordX(), current.getCoordY());				
			lastPositionUpdate = System.currentTimeMillis();
			setNeedsRepaint();
			
		} else {
			
			if (sinceLastUpdate > delayBeforeHidingPositionIcon) {
				currentPosition.setCoords(-1, -1);
			}
		}

		
	}

	@Override
	void onNewMapConfig() {
		MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevel);
		
		if (zoom != null) {
			// Pixels per map unit is total tiles times tile pixel size over real extent; for
			// example, 4 tiles of 256 px over 10240 units gives 0.1.
			factorX = ((1.0*zoom.numberOfTilesX)*(1.0*zoom.tilePixelWidth)/(1.0*zoom.realWidth));
			factorY = ((1.0*zoom.numberOfTilesY)*(1.0*zoom.tilePixelHeight)/(1.0*zoom.realHeight));	
		}
		
		setNeedsRepaint();
		
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// values[0] of the orientation sensor is the azimuth in degrees, used directly as the
			// bearing.
			bearing = event.values[0];
			
			setNeedsRepaint();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns false, leaving touches unconsumed.
		return false;
	}
	
	@Override
	public void reset() {
		//nothing to do
		
	}

	public void setDelayBeforeHidingPositionIcon(long delayBeforeHidingPositionIcon) {
		this.delayBeforeHidingPositionIcon = delayBeforeHidingPositionIcon;
	}
	
	
	@Override
	public void setMoving(boolean isMoving) {
		
	}
	
	public void setRotateToBearing(boolean rotate) {
		this.isRotatingToBearing = rotate;
	}

	@Override
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;		
	}
	
	public void resetRotation() {
		bearing = 0f;
		setNeedsRepaint();		
	}

	@Override
	public void updateViewport(Odv center, int zoomlevel) {
	
		if (this.center != null && center != null && config != null) {
			// Only the coordinates are copied into the layer's own final center object.
			this.center.setCoords(center.getCoordX(), center.getCoordY());
			
			// Under this condition the factors are recomputed with the same formula as
			// onNewMapConfig.
			if (this.zoomlevel != zoomlevel || factorX != 0 || factorY == 0) {
				this.zoomlevel = zoomlevel;
				
				MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevel);
								
				if (zoom != null) {
					factorX = ((1.0*zoom.numberOfTilesX)*(1.0*zoom.tilePixelWidth)/(1.0*zoom.realWidth));
					factorY = ((1.0*zoom.numberOfTilesY)*(1.0*zoom.tilePixelHeight)/(1.0*zoom.realHeight));	
				}
			}
			
			setNeedsRepaint();
			
		}
		
		
	}

}

/*
 * Draws a compass icon at the device's position, with a circle around it sized by the reported
 * accuracy. The position is polled on each heartbeat from GlobalDataManager, and the bearing comes
 * from orientation sensor events; a forced position and bearing, once set, take precedence over
 * both in draw. Zoom-level configuration supplies factorX, the pixels-per-real-unit scale used to
 * turn accuracy into a radius. The rotated icon is cached and rebuilt only when the bearing drifts
 * far enough. Every state change that affects the picture calls setNeedsRepaint, which also
 * invalidates the MapView.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Looper;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class CurrentPositionOverlay extends Overlay implements SensorEventListener  {
	int width,height;
	protected double factorX, factorY;
	/**
	 * Holds the polled position; it is set to (-1,-1) at construction and again whenever the fix
	 * goes stale in onHeartbeat.
	 */
	private final Odv currentPosition;
	/**
	 * When non-null, overrides currentPosition in both draw and getCurrentPosition; passing null
	 * to forceSetCurrentPosition restores the polled position.
	 */
	private Odv forcedCurrentPosition;
	private float bearing = 0;
	private long lastPositionUpdate;
	private long delayBeforeHidingPositionIcon = 5000L;
	private final Paint paint;
	private final Paint accuracyPaint;
	private final Paint accuracyBorderPaint;
	private Bitmap rotated;
	private Bitmap icon;
	/**
	 * Float.MAX_VALUE is the sentinel for "no forced bearing"; any other value replaces the sensor
	 * bearing in draw.
	 */
	private float forcedBearing = Float.MAX_VALUE;
	private boolean isRotatingToBearing = true;
	private boolean isMoving;
	private final Handler mainHandler;
    int accuracyColorBlue = 0x110000FF;
    int accuracyBorderColorBlue = 0xFF0000FF;
    private Projection pj;
    Point screenPoint = new Point();
    private MapView mapView;
    private Point mTempPoint1 = new Point();
    /**
     * The bearing the cached rotated bitmap was built for; draw compares against it to decide
     * whether to rebuild.
     */
    private float lastDrawBearing = 0;
	
	public CurrentPositionOverlay(final Context context, MapConfiguration config, int accuracyColorDarkBlue, int accuracyBorderColorDarkBlue, boolean isGestureDetectorEnabled, MapView mapView) {
		super(config, context);
		this.mapView = mapView;
        pj = this.mapView.getProjection();
		
		this.config = config;
		availableLevels.add(0);
		icon = ImageHelper.getBitmap(context, "compass");
		
		paint = new Paint();
		accuracyPaint = new Paint();
		accuracyPaint.setColor(accuracyColorDarkBlue);
		accuracyBorderPaint = new Paint();
		accuracyBorderPaint.setStyle(Paint.Style.STROKE);
		accuracyBorderPaint.setAntiAlias(true);
		accuracyBorderPaint.setColor(accuracyBorderColorDarkBlue);
			
		currentPosition = new Odv();
		currentPosition.setCoords(-1, -1);
		
		// The icon follows the bearing only when the gesture detector is off; setRotateToBearing
		// can change this later.
		isRotatingToBearing = !isGestureDetectorEnabled;
		mainHandler = new Handler(Looper.getMainLooper());
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	@Override
	protected void draw(Canvas canvas, MapView osmv, boolean shadow) {
        // Everything is drawn in the non-shadow pass only.
        if (!shadow) {
            int width = getHeight();
            int height = getWidth();
            Odv odv = currentPosition;
            float bearing = this.bearing;
            pj = mapView.getProjection();
            if(forcedCurrentPosition!=null) {
                odv = forcedCurrentPosition;
            }
            if(this.forcedBearing != Float.MAX_VALUE) {
                bearing = this.forcedBearing;
            }
            
            if (odv != null && odv.hasValidCoordinates()) {
                // GeoPoint takes latitude first, so the Y coordinate goes in first; they are map
                // coordinates.
                screenPoint = this.pj.toPixels(new GeoPoint(odv.getCoordY(), odv.getCoordX(), true), mTempPoint1);
                int x = screenPoint.x;
                int y = screenPoint.y;
                // Rebuilds only on the first draw or a change over 10 degrees: cached 30 and new
                // 38 reuses the bitmap, new 45 rebuilds. With rotation off the matrix stays
                // identity, so the copy is unrotated.
                if (rotated == null || (Math.abs(lastDrawBearing - bearing) > 10)) {
                    Matrix m = new Matrix();
                    if (isRotatingToBearing) {
                        // Moving the icon centre to the origin, rotating, then moving it back
                        // makes the rotation pivot on the icon centre rather than its corner.
                        m.preTranslate(-(this.icon.getWidth() / 2), -(this.icon.getHeight() / 2));
                        m.postRotate(bearing);
                        m.postTranslate(this.icon.getWidth() / 2, this.icon.getHeight() / 2);
                    }
                    rotated = Bitmap.createBitmap(this.icon, 0, 0, this.icon.getWidth(),
							this.icon.getHeight(), m, true);
                    lastDrawBearing = bearing; 
                }
                // Accuracy is scaled by factorX, e.g. accuracy 40 with factorX 0.5 gives a 20
                // pixel radius.
                float radius = (float) (GlobalDataManager.getInstance().getCurrentOdvAccuracy() * factorX);
                
                // The circle is skipped entirely once its radius reaches half of either stored
                // view dimension.
                if (radius < (width / 2) && radius < (height / 2)) {
                	canvas.drawCircle(x, y, radius, accuracyPaint);
                    canvas.drawCircle(x, y, radius, accuracyBorderPaint);
                }

                //add the compass to the canvas
                canvas.drawBitmap(rotated, x - rotated.getWidth() / 2, y - rotated.getHeight() / 2, paint);
            }
        }
    }

	public void forceSetCurrentPosition(Odv forcedCurrent, float bearing) {
		this.forcedCurrentPosition = forcedCurrent;
		this.forcedBearing = bearing;
		// A forced position reloads the icon and switches both circle paints to the blue colours.
		icon = ImageHelper.getBitmap(context, "compass");
		accuracyPaint.setColor(accuracyColorBlue);
		accuracyBorderPaint.setColor(accuracyBorderColorBlue);
	}
	
	public Odv getCurrentPosition() {
		if(forcedCurrentPosition!=null) {
			return forcedCurrentPosition;
		}
		return currentPosition;
	}
	
	public long getDelayBeforeHidingPositionIcon() {
		return delayBeforeHidingPositionIcon;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Ignores other sensor types and orientation changes of 5 degrees or less: with bearing
		// 100, a reading of 104 is dropped and 106 is stored.
		if (event.sensor.getType() != Sensor.TYPE_ORIENTATION
				|| Math.abs(event.values[0] - bearing) <= 5) {
			return;
		}
		bearing = event.values[0];
		setNeedsRepaint();
	}

	@Override
	protected void onNewMapConfig() {
		// The zoom configuration is looked up three levels below the overlay's zoomlevel.
		MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevel-3);
		if(zoom!=null) { 
			// Pixels across the level divided by its real extent, e.g. 4 tiles of 256 pixels over
			// a real width of 2048 gives 0.5.
			factorX = (zoom.numberOfTilesX * 1.0 * zoom.tilePixelWidth) / zoom.realWidth;
			factorY = (zoom.numberOfTilesY * 1.0 * zoom.tilePixelHeight) / zoom.realHeight;
		}
		
		this.setNeedsRepaint();
	}
	
	@Override
	public void setNeedsRepaint() {
		super.setNeedsRepaint();
		// Invalidating the MapView makes the new state visible on the next draw.
		this.mapView.invalidate();
	}
	
	public void setDelayBeforeHidingPositionIcon(long delayBeforeHidingPositionIcon) {
		this.delayBeforeHidingPositionIcon = delayBeforeHidingPositionIcon;
	}

	public void setRotateToBearing(boolean b) {
		isRotatingToBearing = b;
	}
	
	public void resetRotation() {
		bearing = 0;
		setNeedsRepaint();
	}
	
	@Override
	public void layoutOccured(Odv center) {
		super.layoutOccured(center);
		// Refreshes the cached projection and copies the new centre before the scale factors are
		// reconsidered.
		if(this.center!=null && center!=null && config!=null) {
            pj = mapView.getProjection();
            this.center.setCoords(center.getCoordX(), center.getCoordY());
			if(zoomlevel!=zoomlevel || factorX!=0 || factorY==0) {
				zoomlevel = zoomlevel;
				MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevel-3);
				if(zoom!=null) { 
					factorX = (zoom.numberOfTilesX * 1.0 * zoom.tilePixelWidth) / zoom.realWidth;
					factorY = (zoom.numberOfTilesY * 1.0 * zoom.tilePixelHeight) / zoom.realHeight;
				}
			}
		}
		
	}

	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		if(this.center!=null && center!=null && config!=null) {
            pj = mapView.getProjection();
            this.center.setCoords(center.getCoordX(), center.getCoordY());
            // The factors are recomputed when the zoom level changes, or when factorX is nonzero,
            // or factorY is zero.
            if(this.zoomlevel!=zoomlevel || factorX!=0 || factorY==0) {
                this.zoomlevel = zoomlevel;
                MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevel-3);
                if(zoom!=null) {
                    factorX = (zoom.numberOfTilesX * 1.0 * zoom.tilePixelWidth) / zoom.realWidth;
                    factorY = (zoom.numberOfTilesY * 1.0 * zoom.tilePixelHeight) / zoom.realHeight;
                }
            }
            this.setNeedsRepaint();
        }
	}
	
	
	
	@Override
	public void setMoving(boolean isMoving) {
		// Invalidates only on the transition from moving to stopped.
		if(this.isMoving  && !isMoving) {
			mapView.invalidate();
		}
		this.isMoving = isMoving;
	}

	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		long sinceLastUpdate = System.currentTimeMillis()-lastPositionUpdate;
		// A fix is taken only if it is valid and less than 60000 older than DateTimeHelper.now().
		// Otherwise the old position stays until delayBeforeHidingPositionIcon (default 5000 ms)
		// has passed since the last accepted fix, then is set to (-1,-1). No repaint is requested
		// here.
		if(current!=null && current.hasValidCoordinates() && DateTimeHelper.now()-current.getRealTime()<60000) {
			currentPosition.setCoords(current.getCoordX(), current.getCoordY());
			lastPositionUpdate = System.currentTimeMillis();
		} else if(sinceLastUpdate>delayBeforeHidingPositionIcon) {
			currentPosition.setCoords(-1,-1);
		}
	}

	@Override
	public void setSize(int width, int height) {
		// These dimensions are what draw uses to limit the accuracy circle.
		this.width = width;
		this.height = height;
	}

}

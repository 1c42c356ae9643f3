/*
 * Stand-in for the Marker of the modified osmbonuspack the app was written against (no registry
 * serves it): a point (Odv) on the osmdroid map, drawn as its icon (a plain dot without one) at
 * its position from the zoom level minZoomLevelToAppear on, with a bubble (BasicInfoWindow) of
 * its title and description. The map view makes markers (MapView.addPoint). It lives beside the
 * project's own osmdroid classes because it takes the project's types.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.ixvatro.efa.basic.Odv;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Marker extends Overlay {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker, MapView mapView);
	}

	/** radius in pixels of the dot of a marker without icon */
	private static final int DOT_RADIUS = 10;

	public final Odv odv;
	public final BasicInfoWindow mDefaultInfoWindow;

	private GeoPoint position;
	private final Bitmap icon;
	private float rotation = 0;
	private float anchorU = 0.5f;
	private float anchorV = 1f;
	private String subDescription;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Point screenPoint = new Point();

	public Marker(Context context, MapView mapView, Odv odv) {
		super(context);
		this.odv = odv;
		this.icon = odv.getIcon();
		this.position = new GeoPoint(odv.getCoordY(), odv.getCoordX(), true);
		this.mDefaultInfoWindow = new BasicInfoWindow(mapView);
		paint.setTextSize(24);
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mapView.getZoomLevel() < minZoomLevelToAppear) {
			return;
		}
		mapView.getProjection().toPixels(position, screenPoint);
		if (icon != null) {
			canvas.save();
			canvas.rotate(rotation, screenPoint.x, screenPoint.y);
			canvas.drawBitmap(icon, screenPoint.x - anchorU * icon.getWidth(), screenPoint.y - anchorV * icon.getHeight(), paint);
			canvas.restore();
		} else {
			paint.setColor(Color.BLUE);
			canvas.drawCircle(screenPoint.x, screenPoint.y, DOT_RADIUS, paint);
		}
		if (mDefaultInfoWindow.isOpen()) {
			String text = subDescription != null ? getTitle() + " - " + subDescription : getTitle();
			float width = paint.measureText(text) + 20;
			float top = screenPoint.y - (icon != null ? anchorV * icon.getHeight() : DOT_RADIUS) - 50;
			RectF bubble = new RectF(screenPoint.x - width / 2, top, screenPoint.x + width / 2, top + 40);
			paint.setColor(Color.WHITE);
			canvas.drawRoundRect(bubble, 8, 8, paint);
			paint.setColor(Color.BLACK);
			canvas.drawText(text, bubble.left + 10, bubble.bottom - 12, paint);
		}
	}

	public GeoPoint getPosition() {
		return position;
	}

	public String getTitle() {
		return odv.getFullNameWithoutPlatform();
	}

	/** true if the screen point (x, y) lies on the marker as drawn last */
	public boolean hitTest(float x, float y, MapView mapView) {
		if (mapView.getZoomLevel() < minZoomLevelToAppear) {
			return false;
		}
		mapView.getProjection().toPixels(position, screenPoint);
		if (icon == null) {
			return Math.abs(x - screenPoint.x) <= DOT_RADIUS && Math.abs(y - screenPoint.y) <= DOT_RADIUS;
		}
		float left = screenPoint.x - anchorU * icon.getWidth();
		float top = screenPoint.y - anchorV * icon.getHeight();
		return x >= left && x <= left + icon.getWidth() && y >= top && y <= top + icon.getHeight();
	}

	/** the point of the icon at the position, as fractions of its width and height */
	public void setAnchor(float u, float v) {
		anchorU = u;
		anchorV = v;
	}

	public void setMinZoomLevelToAppear(int zoomlevel) {
		minZoomLevelToAppear = zoomlevel;
	}

	public void setPosition(GeoPoint position) {
		this.position = position;
	}

	/** @param rotation degrees clockwise */
	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public void setSubDescription(String subDescription) {
		this.subDescription = subDescription;
	}
}

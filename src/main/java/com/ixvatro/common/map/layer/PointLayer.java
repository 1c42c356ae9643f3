package com.ixvatro.common.map.layer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ixvatro.common.map.MapPointListener;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.tooltip.DeparturesTooltip;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipFactory;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.DepartureHelper;

import java.util.ArrayList;

/**
 * Points (stops, POIs, trip points) drawn with their icons. A tap on a point opens its tooltip and
 * tells the map point listener, a tap on the open tooltip tells the tooltip listener, a long press
 * on a point opens the map's context menu for it.
 */
public class PointLayer extends RotatableLayer {

	/**
	 * A point of the layer and where it was drawn last.
	 */
	public class InteractablePoint {
		public final Odv odv;
		int screenX = Integer.MIN_VALUE;
		int screenY = Integer.MIN_VALUE;

		public InteractablePoint(Odv odv) {
			this.odv = odv;
		}

		/** the point's own icon, or the icon of its type */
		public Bitmap getIcon() {
			Bitmap icon = odv.getIcon();
			if (icon == null && context != null && odv.getType() != null) {
				icon = ImageHelper.getBitmap(context, odv.getType());
			}
			return icon;
		}

		boolean isHit(float x, float y) {
			Bitmap icon = getIcon();
			int halfW = icon != null ? Math.max(icon.getWidth() / 2, TOUCH_RADIUS) : TOUCH_RADIUS;
			int halfH = icon != null ? Math.max(icon.getHeight() / 2, TOUCH_RADIUS) : TOUCH_RADIUS;
			return Math.abs(x - screenX) <= halfW && Math.abs(y - screenY) <= halfH;
		}
	}

	/** half size in pixels of the touch area of a point without a bigger icon */
	private static final int TOUCH_RADIUS = 20;

	private Context context;
	private final int tooltipStyle;
	/** the map turns with the bearing; icons stay upright either way */
	private final boolean isMapRotating;
	/** a point whose icon would cover one drawn before is left out */
	private final boolean hideOverlappingPoints;
	private final ArrayList<InteractablePoint> points = new ArrayList<InteractablePoint>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Odv center = new Odv();
	private int zoomlevel;
	private int width, height;
	private double factorX, factorY;

	private Tooltip tooltip;
	private InteractablePoint tooltipPoint;
	private TooltipListener tooltipListener;
	private MapPointListener mapPointListener;
	private MapSurfaceView myMapView;
	/** the map's gesture detector was built on this layer's listener: it hands the layer its gestures */
	private boolean gesturesFromMap;
	/** recognises the gestures of a layer the map's gesture detector does not serve */
	private GestureDetector gestureDetector;

	/** asks for the departures of the stop whose tooltip is open, as the departure pages do */
	private DepartureHelper departureHelper;

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return onTap(e.getX(), e.getY());
		}

		@Override
		public void onLongPress(MotionEvent e) {
			InteractablePoint p = findPoint(e.getX(), e.getY());
			if (p != null && myMapView != null) {
				myMapView.showContextMenu(p.odv, e.getX(), e.getY());
			}
		}
	};

	public PointLayer(Context context, MapConfiguration config, int tooltipStyle, boolean isMapRotating) {
		this(context, config, tooltipStyle, isMapRotating, false);
	}

	public PointLayer(Context context, MapConfiguration config, int tooltipStyle, boolean isMapRotating,
			boolean hideOverlappingPoints) {
		super(config);
		this.context = context;
		this.tooltipStyle = tooltipStyle;
		this.isMapRotating = isMapRotating;
		this.hideOverlappingPoints = hideOverlappingPoints;
		center.setCoords(-1, -1);
	}

	public void addPoint(Odv odv) {
		addPoint(odv, false);
	}

	/**
	 * @param showTooltip opens the point's tooltip right away
	 */
	public void addPoint(Odv odv, boolean showTooltip) {
		synchronized (points) {
			points.add(new InteractablePoint(odv));
		}
		if (showTooltip) {
			openTooltip(odv);
		}
		setNeedsRepaint();
	}

	public boolean containsPoint(Odv odv) {
		synchronized (points) {
			for (InteractablePoint p : points) {
				if (p.odv.equals(odv)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Closes the point's tooltip, if it is the open one. */
	public void disableHighlight(Odv odv) {
		if (tooltipPoint != null && (odv == null || tooltipPoint.odv.equals(odv))) {
			closeTooltip();
		}
	}

	private void closeTooltip() {
		if (tooltip != null) {
			tooltip.aboutToHide();
		}
		tooltip = null;
		tooltipPoint = null;
		setNeedsRepaint();
	}

	/** Creates the tooltip that fits the point: departures for a stop, a report, a parking object, or a plain one. */
	protected Tooltip createTooltip(Odv odv) {
		TooltipFactory factory = AppConfig.getInstance().Map_TooltipFactory;
		int maxWidth = Math.max(width * 2 / 3, 200);
		Tooltip t;
		if (odv.hasTag("DisruptionReport")) {
			t = factory.createDisruptionTooltip(context, maxWidth, odv.getIcon());
		} else if (odv.hasTag("TAG_PARKING")) {
			t = factory.createParkingTooltip(context, maxWidth, odv);
		} else if (Odv.TYPE_ODV_STOP.equals(odv.getType())) {
			t = factory.createDeparturesTooltip(context, maxWidth, 0xFFFF0000, odv.getIcon());
		} else {
			t = factory.createTooltip(context, maxWidth);
		}
		TypedArray a = context.obtainStyledAttributes(tooltipStyle, new int[] { android.R.attr.textColor });
		int textColor = a.getColor(0, 0xFF000000);
		a.recycle();
		t.setFontColorHeader(textColor);
		t.setFontColorDescription(textColor);
		t.setBackgroundColor(AppConfig.getInstance().Map_TooltipBackgroundColor);
		t.setBorderColor(AppConfig.getInstance().Map_TooltipBorderColor);
		t.setOdv(odv);
		t.setHeader(AppConfig.getInstance().Map_TooltipShowFullnameHeader ? odv.getFullName() : odv.getName());
		if (odv.getDescription() != null) {
			t.setDescription(odv.getDescription());
		}
		t.setListener(tooltipListener);
		return t;
	}

	@Override
	public void drawLayer(Canvas canvas) {
		ArrayList<InteractablePoint> drawn = new ArrayList<InteractablePoint>();
		synchronized (points) {
			for (InteractablePoint p : points) {
				p.screenX = Integer.MIN_VALUE;
				if (!p.odv.hasValidCoordinates() || factorX == 0) {
					continue;
				}
				double px = (p.odv.getCoordX() - center.getCoordX()) * factorX;
				double py = (p.odv.getCoordY() - center.getCoordY()) * factorY;
				int x = (int) (width / 2 + getRotatedX(px, py, getRotation()));
				int y = (int) (height / 2 + getRotatedY(px, py, getRotation()));
				Bitmap icon = p.getIcon();
				if (hideOverlappingPoints && icon != null) {
					boolean covered = false;
					for (InteractablePoint other : drawn) {
						if (other.isHit(x, y)) {
							covered = true;
							break;
						}
					}
					if (covered) {
						continue;
					}
				}
				p.screenX = x;
				p.screenY = y;
				drawn.add(p);
				if (icon != null) {
					canvas.drawBitmap(icon, x - icon.getWidth() / 2, y - icon.getHeight() / 2, paint);
				}
			}
		}
		setNeedsRepaint(false);
	}

	@Override
	public void drawTooltips(Canvas canvas) {
		Tooltip t = tooltip;
		InteractablePoint p = tooltipPoint;
		if (t != null && p != null && p.screenX != Integer.MIN_VALUE) {
			Bitmap icon = p.getIcon();
			int top = p.screenY - (icon != null ? icon.getHeight() / 2 : 0);
			t.setTarget(p.screenX, top);
			t.draw(canvas, p.screenX, top);
		}
	}

	private InteractablePoint findPoint(float x, float y) {
		synchronized (points) {
			// the last drawn point lies on top
			for (int i = points.size() - 1; i >= 0; i--) {
				InteractablePoint p = points.get(i);
				if (p.screenX != Integer.MIN_VALUE && p.isHit(x, y)) {
					return p;
				}
			}
		}
		return null;
	}

	@Override
	public Odv getCenter() {
		return center;
	}

	protected Context getContext() {
		return context;
	}

	@Override
	protected double getFactorX() {
		return factorX;
	}

	@Override
	protected double getFactorY() {
		return factorY;
	}

	/** The listener the map's gesture detector is built on: the layer then takes its taps and long presses from it. */
	public GestureDetector.SimpleOnGestureListener getGestureListener() {
		gesturesFromMap = true;
		return gestureListener;
	}

	@Override
	public int getHeight() {
		return height;
	}

	/** The points of the layer; changes to the list show on the next repaint. */
	public ArrayList<InteractablePoint> getPoints() {
		return points;
	}

	@Override
	public int getWidth() {
		return width;
	}

	public int getZoomlevel() {
		return zoomlevel;
	}

	@Override
	void onNewMapConfig() {
		updateFactors();
		setNeedsRepaint();
	}

	private boolean onTap(float x, float y) {
		if (tooltip != null && tooltip.onClicked((int) x, (int) y)) {
			return true;
		}
		InteractablePoint p = findPoint(x, y);
		if (p == null) {
			if (tooltip != null) {
				closeTooltip();
				return true;
			}
			return false;
		}
		openTooltip(p);
		if (mapPointListener != null) {
			mapPointListener.onPointClicked(p.odv);
		}
		return true;
	}

	/** A layer the map's gesture detector does not serve recognises a tap or long press on its own points here. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gesturesFromMap || context == null) {
			return false;
		}
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(context, gestureListener);
		}
		return gestureDetector.onTouchEvent(event);
	}

	/** Opens the tooltip of the layer's point at the odv's place. */
	public void openTooltip(Odv odv) {
		synchronized (points) {
			for (InteractablePoint p : points) {
				if (p.odv.equals(odv)) {
					openTooltip(p);
					return;
				}
			}
		}
	}

	private void openTooltip(InteractablePoint p) {
		tooltip = createTooltip(p.odv);
		tooltipPoint = p;
		if (tooltip instanceof DeparturesTooltip) {
			requestDepartures(p.odv);
		}
		if (tooltipListener != null) {
			tooltipListener.onTooltipOpened(tooltip);
		}
		setNeedsRepaint();
	}

	/** Fills the open departures tooltip with the stop's next departures once they are in. */
	private void requestDepartures(Odv stop) {
		if (departureHelper == null) {
			departureHelper = new DepartureHelper(context, new DepartureHelper.DepartureListener() {
				@Override
				public void onNewDeparture(Departure newItem) {
				}

				@Override
				public void onDepartureRequestFinished(int result) {
					Tooltip t = tooltip;
					if (t instanceof DeparturesTooltip) {
						for (Departure d : departureHelper.getDepartures()) {
							((DeparturesTooltip) t).addDeparture(d);
						}
						t.refresh();
						setNeedsRepaint();
					}
				}

				@Override
				public void onDepartureError(int returnCode) {
				}
			});
		}
		departureHelper.requestDepartures(stop, DateTimeHelper.getDateTimeInMilisForDeparture(), false);
	}

	public void removeAll() {
		synchronized (points) {
			points.clear();
		}
		closeTooltip();
	}

	public void removePoint(Odv odv) {
		synchronized (points) {
			for (int i = points.size() - 1; i >= 0; i--) {
				if (points.get(i).odv.equals(odv)) {
					if (points.get(i) == tooltipPoint) {
						closeTooltip();
					}
					points.remove(i);
				}
			}
		}
		setNeedsRepaint();
	}

	@Override
	public void reset() {
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setMapPointListener(MapPointListener mapPointListener) {
		this.mapPointListener = mapPointListener;
	}

	public void setMyMapView(MapSurfaceView myMapView) {
		this.myMapView = myMapView;
	}

	@Override
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		setNeedsRepaint();
	}

	public void setTooltipListener(TooltipListener tooltipListener) {
		this.tooltipListener = tooltipListener;
	}

	private void updateFactors() {
		MapConfiguration.ZoomlevelConfiguration zoom = config != null ? config.getZoomlevel(zoomlevel) : null;
		if (zoom != null) {
			factorX = zoom.getPixelToWorldFactorX();
			factorY = zoom.getPixelToWorldFactorY();
		}
	}

	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		if (center == null) {
			return;
		}
		this.center.setCoords(center.getCoordX(), center.getCoordY());
		this.zoomlevel = zoomlevel;
		updateFactors();
		setNeedsRepaint();
	}
}

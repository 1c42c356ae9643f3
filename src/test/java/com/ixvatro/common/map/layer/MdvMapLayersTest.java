/*
 * Exercises MdvMap and the layers of its MapSurfaceView after the map has loaded its configuration
 * from the test server. setUp turns on vehicle locations with a VelocMapFilter and clears
 * viewports saved by earlier tests. It then builds the map inside a 480 x 480 root and waits until
 * loading moves the view to the configured centre. The tests feed trips, departures and lines into
 * the map and read back the LineLayer paths and the PointLayer points. Others send taps, a double
 * tap and a pinch through the surface, switch the vehicle layer and check the kept viewport. Small
 * helpers build stops, two-point routes, legs and lines from coordinates.
 */
package com.ixvatro.common.map.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.ixvatro.common.R;
import com.ixvatro.common.map.MapPointListener;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.MapTestSupport;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.map.filter.MapFilter;
import com.ixvatro.common.map.filter.VelocMapFilter;
import com.ixvatro.common.map.tooltip.DeparturesTooltip;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.ShadowSaxXml;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.LineStopSequence;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.departure.DepartureViewCustomizer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The map as AbstractRouteFragment creates it: new MdvMap(rootView, R.id.map_view, context). */
@Config(shadows = ShadowSaxXml.class)
@RunWith(RobolectricTestRunner.class)
public class MdvMapLayersTest {

	private Context context;
	private MapSurfaceView surface;
	private MdvMap map;
	/**
	 * Kept in a field so the vehicle-layer test toggles the same filter instance that the
	 * configuration's filter list holds.
	 */
	private final VelocMapFilter velocFilter = new VelocMapFilter(false);

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		AppConfig config = MapTestSupport.init(context);
		// Turns on the vehicle location layer that velocFilterSwitchesTheVehicleLayer looks up.
		config.Map_ShowVehicleLocationLayer = true;
		config.Map_Filter_List = new ArrayList<MapFilter>();
		config.Map_Filter_List.add(velocFilter);
		// no start or last viewport of another test: the loaded map goes to the configured start position
		GlobalDataManager.getInstance().removeGlobalValue("MapStartViewPort");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");
		FrameLayout root = new FrameLayout(context);
		surface = new MapSurfaceView(context, null);
		surface.setId(R.id.map_view);
		root.addView(surface, 480, 480);
		// MdvMap finds the surface in root by R.id.map_view, so the id has to be set before this
		// call.
		map = new MdvMap(root, R.id.map_view, context);
		map.initializeMap();
		// The layout gives the surface its 480 x 480 size, so screen point 240, 240 is the
		// viewport centre in every test.
		surface.layout(0, 0, 480, 480);
		// the load callback ends by moving the map there; a test's own viewport comes after it
		MapTestSupport.waitFor(() -> surface.getCurrentViewPort() != null && surface.getCurrentViewPort().center.getCoordX() == MapTestSupport.CENTER_X);
	}

	/**
	 * Matches the exact class, so a subclass of type is not found; returns null when the surface
	 * has no such layer.
	 */
	private <T> T layer(Class<T> type) {
		for (RotatableLayer layer : surface.getLayers()) {
			if (layer.getClass() == type) {
				return type.cast(layer);
			}
		}
		return null;
	}

	/**
	 * Returns the odvs of the PointLayer's points in the layer's order; the tests compare them by
	 * position.
	 */
	private List<Odv> points() {
		List<Odv> result = new ArrayList<Odv>();
		for (PointLayer.InteractablePoint p : layer(PointLayer.class).getPoints()) {
			result.add(p.odv);
		}
		return result;
	}

	/**
	 * The name is also used as the stop's id.
	 */
	private static Odv stop(String name, double x, double y) {
		Odv odv = new Odv();
		odv.setAsStop(name, name);
		odv.setCoords(x, y);
		return odv;
	}

	/**
	 * A straight route from the first stop to the second, enough for checking LineLayer paths.
	 */
	private static Route route(Odv from, Odv to) {
		Route r = new Route();
		r.addPoint(from.getCoordX(), from.getCoordY());
		r.addPoint(to.getCoordX(), to.getCoordY());
		return r;
	}

	/**
	 * Each leg carries a route from its origin to its destination, and setTrip draws that route as
	 * a path.
	 */
	private static PartialTrip leg(Odv from, Odv to, String line) {
		PartialTrip pt = new PartialTrip();
		pt.setOrigin(from);
		pt.setDestination(to);
		pt.setLineName(line);
		pt.setMot(5);
		pt.setRoute(route(from, to));
		return pt;
	}

	/**
	 * Needs at least one stop, because the route runs from stops[0] to the last stop; the line is
	 * always named 7.
	 */
	private static Line line(Odv... stops) {
		LineStopSequence lss = new LineStopSequence();
		for (Odv stop : stops) {
			lss.addStop(stop);
		}
		lss.addRoute(route(stops[0], stops[stops.length - 1]));
		Line line = new Line();
		line.setName("7");
		line.setLineStopSequence(lss);
		return line;
	}

	@Test
	public void tripIsDrawnAsRoutesAndInterchangePoints() {
		Odv a = stop("Westend", 4465125, 826897), b = stop("Hauptbahnhof", 4467213, 826331), c = stop("Marktplatz", 4468105, 826581);
		Trip trip = new Trip();
		trip.addPartialTrip(leg(a, b, "5"));
		trip.addPartialTrip(leg(b, c, "6"));

		// setTrip reports success, and each leg's route then becomes a LineLayer path.
		assertTrue(map.setTrip(trip));
		assertTrue(layer(LineLayer.class).containsPath(trip.getPartialTrip(0).getRoute()));
		assertTrue(layer(LineLayer.class).containsPath(trip.getPartialTrip(1).getRoute()));
		// Two legs give three points, a, b and c, with the origin first and the destination last;
		// c also carries the interchange tag.
		List<Odv> points = points();
		assertEquals(3, points.size());
		assertSame(a, points.get(0));
		assertSame(c, points.get(2));
		assertTrue(c.hasTag("TAG_INTERCHANGE_POINT"));
	}

	@Test
	public void departureShowsItsLineEndsAndItsStop() {
		Odv a = stop("Westend", 4465125, 826897), b = stop("Hauptbahnhof", 4467213, 826331), c = stop("Marktplatz", 4468105, 826581);
		Departure departure = new Departure();
		departure.setLine(line(a, b, c));
		departure.setLineName("7");
		departure.getDeparturePoint().setAsStop("Hauptbahnhof", "Hauptbahnhof");
		departure.getDeparturePoint().setCoords(4467213, 826331);

		map.setDeparture(departure);
		List<Odv> points = points();
		assertEquals(3, points.size()); // the line's first and last stop and the departure's stop
		assertSame(a, points.get(0));
		assertSame(c, points.get(1));
		// Compared by name, not identity, because the departure's stop is the Departure's own Odv
		// and not b.
		assertEquals("Hauptbahnhof", points.get(2).getName());
		assertTrue(layer(LineLayer.class).containsPath(departure.getLine().getLineStopSequence().getRoutes().get(0)));
	}

	@Test
	public void lineShowsEveryStop() {
		Odv a = stop("Westend", 4465125, 826897), b = stop("Hauptbahnhof", 4467213, 826331), c = stop("Marktplatz", 4468105, 826581);
		map.setLineStopSequence(line(a, b, c));
		assertEquals(3, points().size());
		// The middle stop also becomes a stop point, not only the line's two ends.
		assertEquals(Odv.TYPE_ODV_STOP, points().get(1).getType());
	}

	@Test
	public void tapOnAStopOpensItsDeparturesTooltipAndATapOnTheTooltipIsReported() {
		final List<Object> events = new ArrayList<Object>();
		PointLayer stops = layer(PointLayer.class);
		stops.setTooltipListener(new TooltipListener() {
			public void onTooltipClicked(Tooltip tooltip) {
				events.add("clicked " + tooltip.getOdv().getName());
			}

			public void onTooltipOpened(Tooltip tooltip) {
				events.add(tooltip);
			}
		});
		stops.setMapPointListener(new MapPointListener() {
			public void onPointClicked(Odv coord) {
				events.add("point " + coord.getName());
			}
		});
		Odv stop = stop("Hauptbahnhof", 4467213, 826331);
		stop.setIcon(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		// With the viewport centred on the stop at zoom 1, the stop lands at screen 240, 240; the
		// layer is drawn once before any tap is tested.
		map.addPoint(stop);
		surface.setViewport(stop.getCoordX(), stop.getCoordY(), 1);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888));
		stops.drawLayer(canvas);

		assertFalse(stops.getGestureListener().onSingleTapConfirmed(tap(5, 5))); // nothing there
		// A tap on the stop first opens its DeparturesTooltip and only then reports the point, so
		// the two events arrive in that order.
		assertTrue(stops.getGestureListener().onSingleTapConfirmed(tap(240, 240)));
		assertTrue(events.get(0) instanceof DeparturesTooltip);
		assertEquals("point Hauptbahnhof", events.get(1));
		// Drawing the tooltips sets the tooltip's screen position, which the next tap aims at.
		stops.drawTooltips(canvas);
		Tooltip tooltip = (Tooltip) events.get(0);
		// 25 px above the tooltip's position is inside the tooltip, so the click is reported as
		// the third event.
		stops.getGestureListener().onSingleTapConfirmed(tap(tooltip.getPosX(), tooltip.getPosY() - 25));
		assertEquals("clicked Hauptbahnhof", events.get(2));
	}

	@Test
	public void departuresTooltipLetsTheConfiguredCustomizerDrawTheTimes() {
		final List<Departure> drawn = new ArrayList<Departure>();
		// Both settings are made so that the tooltip hands the drawing of times to this
		// customizer.
		AppConfig.getInstance().Departures_DisplayType = "Customizer";
		AppConfig.getInstance().DepartureView_Customizer = new DepartureViewCustomizer() {
			public void refreshView() {
			}

			// Records only calls that carry a canvas, and moves the x offset 40 px to the right.
			public int drawDepartureTimeForDeparturesTooltip(Canvas canvas, int x, int y, Departure departure, int xOffset) {
				if (canvas != null) {
					drawn.add(departure);
				}
				return xOffset + 40;
			}
		};
		Departure departure = new Departure();
		departure.setLineName("7");
		departure.setTowardsText("Marktplatz");
		departure.setPlannedDepartureTime(System.currentTimeMillis());
		DeparturesTooltip tooltip = new DeparturesTooltip(context, 300, 0xFFFF0000);
		tooltip.addDeparture(departure);

		tooltip.draw(new Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888)), 240, 240);
		// The single departure was drawn exactly once with a canvas.
		assertEquals(1, drawn.size());
		assertSame(departure, drawn.get(0));
	}

	/**
	 * A single ACTION_UP at the given screen point, which is all onSingleTapConfirmed reads.
	 */
	private static MotionEvent tap(float x, float y) {
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
	}

	@Test
	public void doubleTapOnARotatedMapZoomsInOnTheTappedPoint() {
		surface.setMapRotationEnabled(true);
		surface.setMapRotation(90);
		surface.setViewport(MapTestSupport.CENTER_X, MapTestSupport.CENTER_Y, 1);
		// The number of world units that 100 px spans along y at zoom 1, which is the expected
		// shift of the new centre.
		double units = 100 / surface.getConfig().getZoomlevel(1).getPixelToWorldFactorY();
		// 100 px right of the centre on the screen (the tap is read 25 px higher) is 100 px up on the map turned by 90 degrees
		surface.zoomInToLocation(340, 265);
		// Zooming in goes one level, from 1 to 2; x stays at the centre and y moves down by units,
		// within 1 map unit.
		assertEquals(2, surface.getCurrentViewPort().zoomLevel);
		assertEquals(MapTestSupport.CENTER_X, surface.getCurrentViewPort().center.getCoordX(), 1);
		assertEquals(MapTestSupport.CENTER_Y - units, surface.getCurrentViewPort().center.getCoordY(), 1);
	}

	@Test
	public void slowPinchScalesTheMapByTheChangeInFingerDistance() {
		surface.setViewport(MapTestSupport.CENTER_X, MapTestSupport.CENTER_Y, 1);
		// One finger goes down at x 140, and in the next event a second finger appears at x 340;
		// all points lie on y 240.
		surface.onTouchEvent(fingers(MotionEvent.ACTION_DOWN, 140));
		surface.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 140, 340)); // 200 px apart
		for (int i = 0; i < 4; i++) {
			surface.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 100, 340)); // held 240 px apart
		}
		// 40 px wider is a scale of 1.1, which the release drops without zooming
		assertEquals(1.1f, layer(PointLayer.class).scaleFactor, 0.001f);
		surface.onTouchEvent(fingers(MotionEvent.ACTION_UP, 100));
		assertEquals(1, surface.getCurrentViewPort().zoomLevel);
	}

	/** Fingers on the line through the map's centre, at the given x positions. */
	private static MotionEvent fingers(int action, float... xs) {
		// Pointer ids follow the array index, and every finger is at y 240, the surface's middle
		// row.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 240;
		}
		long now = SystemClock.uptimeMillis();
		// All fingers share the given action and the current uptime as both their down time and
		// event time; pressure and size are 1.
		return MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void velocFilterSwitchesTheVehicleLayer() {
		VehicleLocationLayer vehicles = layer(VehicleLocationLayer.class);
		// The filter's state reaches the layer through refreshVehicleLocationLayer, which is
		// called after each switch.
		velocFilter.onMapFilterEnabled();
		map.refreshVehicleLocationLayer();
		assertTrue(vehicles.isVisible());
		velocFilter.onMapFilterDisabled();
		map.refreshVehicleLocationLayer();
		assertFalse(vehicles.isVisible());
	}

	@Test
	public void viewportKeptOnStopIsGoneWhenAPageResetsTheMap() {
		// After a restart the viewport is set to zoom 2, and stopMap keeps that viewport as the
		// last one.
		map.restartMap(MdvMap.MdvMapPurposeType.STANDARD);
		surface.setViewport(MapTestSupport.CENTER_X, MapTestSupport.CENTER_Y, 2);
		map.stopMap();
		assertNotNull(map.getLastViewPort());
		assertEquals(2, map.getLastViewPort().zoomLevel);
		// what TripAbstractFragment, TripFragment and DetailsFragment do to reset the map
		GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");
		assertNull(map.getLastViewPort());
	}
}

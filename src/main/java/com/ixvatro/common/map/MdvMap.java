/*
 * Wraps one of two map views behind a single API: a MapSurfaceView with stacked layers, or an
 * osmdroid MapView. The choice is read once from AppConfig's MdvMapType, and most public methods
 * branch on it into a Standard or OsmDroid private variant. The expected call order is: construct,
 * call initializeMap, call restartMap when shown and stopMap when hidden, and call destroyMap once
 * at the end; restartMap and stopMap also register and unregister this object and the map parts
 * with MainLoop and the orientation sensor. Trip, departure and line data arrive as efa objects
 * and become coloured paths on routeLayer and marked points on interchangeLayer. The last
 * viewport, a start viewport and a one-time jump-to-location flag are shared with other screens
 * through GlobalDataManager, while clicks, long presses and stop finder answers flow back out
 * through the single MdvMapListener.
 */
package com.ixvatro.common.map;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.layer.CurrentPositionLayer;
import com.ixvatro.common.map.layer.DisruptionReportLayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.map.layer.SurroundingPointsLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.map.layer.VehicleLocationLayer;
import com.ixvatro.common.map.tiles.MapType;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.LineStopSequence;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.http.point.StopFinderRequest;

import java.util.ArrayList;
import java.util.Collections;

import org.osmdroid.bonuspack.overlays.BasicInfoWindow;
import org.osmdroid.bonuspack.overlays.CurrentPositionOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.SurroundingPointsOverlay;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;

/**
 * A facadish wrapper class for hiding the complexity of several map implementations. The standard map is
 * multi-leveled in order to allow several layers laying on top of each other. From the lowest layer to highest these
 * are<br/>
 * - tileLayer<br/>
 * - routeLayer<br/>
 * - surroundingsLayer <br/>
 * - disruptionReportLayer <br/>
 * - interchangeLayer <br/>
 * - vehicleLocationLayer (optional)<br/>
 * - positionLayer<br/>
 * <br/>
 * Furthermore this class is managing the display of the current position of the user
 */
public class MdvMap implements MapPointListener, TooltipListener, MapSurfaceView.MapActionListener,
	View.OnTouchListener, MapEventsReceiver, IHttpListener, MapListener,
	BasicInfoWindow.OnInfoWindowsClickListener, MapLevelControls.MapLevelControlListener,
	Marker.OnMarkerClickListener, MainLoop.HeartbeatListener, SensorEventListener {

    /**
     * Receives the map's user-facing events; it is set with setMdvMapListener, and each forwarding
     * method in this class checks it for null first, so with no listener set the events are
     * dropped.
     */
    public interface MdvMapListener {
	/** Is called if user clicks on a point on the map */
	public void onPointClicked(Odv point);

	/** shows a context menu fragment with detailed information about the selected point on the map */
	public boolean showContextView(Odv poi);
    }

    /**
     * Different types of Map
     * 
     * @see MdvMap
     */
    public enum MdvMapPurposeType {
	/** The map shows on the front, jumps to the current location and remembers its last viewport */
	STANDARD,

	/** The map shows details and does not remember its last viewport */
	DETAILS,
    }

    /**
     * Values that the MdvMapType setting is compared against; a setting matching neither constant
     * leaves most methods doing nothing and setTrip returning false.
     */
    public static String TYPE_STANDARD = "STANDARD";
    public static String TYPE_OSMDROID = "OSMDROID";

    /**
     * Available map-surfaces
     */
    protected MapSurfaceView mapSurfaceView;
    /**
     * Only set by the view-id constructor when the type is TYPE_OSMDROID; the ViewGroup
     * constructor leaves it null.
     */
    org.osmdroid.views.MapView osmDroidMapView;

    public Context context;
    private final View rootView;

    /**
     * Configuration
     */
    private MapConfiguration osmMapConfigruation;

    private ArrayList<MapType> availableMapTypes;
    protected TiledLayer tileLayer;
    protected CurrentPositionLayer positionLayer;
    private CurrentPositionOverlay currentLocationOverlay;
    private MapLevelControls mapLevelControls;
    protected PointLayer interchangeLayer;
    private DisruptionReportLayer disruptionReportLayer;
    private LineLayer routeLayer;
    protected SurroundingPointsLayer surroundingsLayer;
    private SurroundingPointsOverlay surroundingPointsOverlay;
    protected GestureDetector gestureDetector;
    protected VehicleLocationLayer vehicleLocationLayer;

    /**
     * Set by initStandardMap to 3 on screens above 300 dpi and to 1 otherwise, then copied into
     * each map type's configuration by initAvailableMapTypes.
     */
    private float tileScaleFactor;

    /**
     * STANDARD by default and overwritten by restartMap; it decides whether stopStandardMap saves
     * the viewport and whether onHeartbeat jumps to the current location.
     */
    private MdvMapPurposeType mapPurposeType = MdvMapPurposeType.STANDARD;
    private MdvMapListener mdvMapListener;

    /**
     * True from initializeMap or restartMap until stopMap; the configuration-loaded callback in
     * initStandardMap reads it on the UI thread and moves the viewport only while it is true.
     */
    private boolean isMapRunning = false;

    /**
     * Posts work to the main thread for callbacks that can arrive elsewhere: configuration
     * loading, level updates and stop finder responses.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    private long lastPositionUpdate;
    /**
     * Read once per instance from AppConfig; it fixes which map implementation all the branching
     * methods use.
     */
    private String type = AppConfig.getInstance().MdvMapType;
    private MapConfiguration mapConfig;

    /**
     * Looks up an existing view by idview in rootView; the cast must match the configured type, a
     * MapSurfaceView for TYPE_STANDARD or an osmdroid MapView for TYPE_OSMDROID.
     */
    public MdvMap(View rootView, int idview, Context context) {
	this.context = context;
	this.rootView = rootView;

	if (type == TYPE_STANDARD) {
	    mapSurfaceView = (MapSurfaceView) rootView.findViewById(idview);
	} else if (type == TYPE_OSMDROID) {
	    osmDroidMapView = (org.osmdroid.views.MapView) this.rootView.findViewById(idview);
	}

    }

    /**
     * For TYPE_STANDARD a new MapSurfaceView is created and appended to rootView; for
     * TYPE_OSMDROID no view is created at all.
     */
    public MdvMap(ViewGroup rootView, Context context) {
	this.context = context;
	this.rootView = rootView;
	if (type == TYPE_STANDARD) {
	    this.mapSurfaceView = new MapSurfaceView(context, null, true);
	    rootView.addView(this.mapSurfaceView);
	} else if (type == TYPE_OSMDROID) {
	}
    }

    /**
     * For each partial trip, adds one coloured path to routeLayer and an origin marker with icon
     * and description to interchangeLayer, plus via tags, optional turn-instruction markers and,
     * for the last leg, a destination marker. Returns false if any origin or the final destination
     * lacks valid coordinates, but still draws everything else.
     */
    private boolean addTripStandartMap(Trip trip) {
	boolean success = true;
	for (int i = 0; i < trip.getPartialTripCount(); i++) {
	    PartialTrip pt = trip.getPartialTrip(i);
	    // Builds a colour resource name from the line name: line "S 1-X" becomes "S_1_X" and is
	    // looked up as color "mot_S_1_X". getIdentifier returns 0 for a miss, and then "mot" plus
	    // the means-of-transport code is tried.
	    String lineName = pt.getLineName().replaceAll(" ", "_").replaceAll("-", "_");
	    int resourceId = this.context.getResources().getIdentifier("mot_" + lineName, "color",
		    this.context.getPackageName());
	    if (resourceId == 0)
		resourceId = this.context.getResources().getIdentifier("mot" + pt.getMot(), "color",
			this.context.getPackageName());

	    // Used only when neither colour resource exists; in ARGB this is a partly transparent red.
	    int color = 0xAAFF0000; // Default colour
	    if (resourceId != 0)
		color = context.getResources().getColor(resourceId);
	    routeLayer.addPath(pt.getRoute(), color, false);

	    // The first leg's origin gets the generic origin icon unless origin and destination icons
	    // are suppressed; every other origin, and the first one when suppressed, shows the leg's
	    // line icon.
	    if (i == 0 && !AppConfig.getInstance().Map_SupressOriginDestinationIcons) {
		pt.getOrigin().setIcon(ImageHelper.getBitmap(context.getApplicationContext(), "origin"));
	    } else
		pt.getOrigin().setIcon(
			ImageHelper.getLineIcon(this.context.getApplicationContext(), pt.getLineName(), pt.getLine()
				.getNet(), pt.getMot()));

	    // create description
	    StringBuilder description = new StringBuilder();

	    // The description depends on the mot code. Below 96 it gives the departure time, the enter
	    // text, the line and the direction; 99 or 100 gives the walk text and the destination
	    // name; codes 96 to 98 and above 100 leave it empty.
	    if (pt.getMot() < 96) {
		description.append(DateTimeHelper.getTimeString(pt.getDepartureStamp(),
			context.getString(R.string.timeformat)));
		description.append(" ");
		description.append(I18n.get("TripAction." + TripEvent.Action.ENTER_VEHICLE));
		description.append(" ");
		description.append(pt.getLineName());
		description.append(" ");
		description.append(pt.getTowardsText());
	    }

	    if (pt.getMot() == 99 || pt.getMot() == 100) {
		description.append(I18n.get("TripAction." + TripEvent.Action.WALK));
		description.append(" ");
		description.append(pt.getDestination().getName());
	    }

	    pt.getOrigin().setDescription(description.toString());

	    pt.getOrigin().addTag("TAG_INTERCHANGE_POINT");
	    interchangeLayer.addPoint(pt.getOrigin(), false);

	    // A leg whose origin lacks valid coordinates is still drawn; only the returned flag
	    // reports it.
	    if (!pt.getOrigin().hasValidCoordinates()) {
		success = false;
	    }

	    // set via-points as interchange points
	    if (trip.getViaIndices() != null && trip.getViaIndices().size() > 0) {
		if (trip.getViaIndices().contains(i)) {
		    pt.getOrigin().addTag("TAG_VIA");
		    interchangeLayer.addPoint(pt.getOrigin(), false);
		}
	    }

	    // turn instructions
	    if (pt.getTurnInstructions() != null && AppConfig.getInstance().Map_UseInteractiveTurnInstructions) {
		for (int t = 0; t < pt.getTurnInstructions().size(); t++) {
		    TurnInstruction ti = pt.getTurnInstructions().get(t);
		    Bitmap icon = ImageHelper.getBitmap(context, "turninstruction_" + ti.getAction());
		    if (icon == null)
			icon = ImageHelper.getBitmap(context, "mot100"); // back-up
		    Odv tiOdv = new Odv();
		    tiOdv.setCoords(ti.getX(), ti.getY());
		    tiOdv.setIcon(icon);
		    tiOdv.setName(I18n.get("Mot_100"));
		    tiOdv.setDescription(ti.toString());
		    interchangeLayer.addPoint(tiOdv, false);
		}
	    }

	    // last point in trip
	    if (i == trip.getPartialTripCount() - 1) {
		// Without suppression the final destination gets the generic destination icon; with it,
		// the mot icon of the last leg.
		if (!AppConfig.getInstance().Map_SupressOriginDestinationIcons)
		    pt.getDestination().setIcon(ImageHelper.getBitmap(context, "destination"));
		else
		    pt.getDestination().setIcon(ImageHelper.getBitmap(this.context, "mot" + pt.getMot()));

		pt.getDestination().addTag("TAG_INTERCHANGE_POINT");
		interchangeLayer.addPoint(pt.getDestination(), false);
		if (!pt.getDestination().hasValidCoordinates()) {
		    success = false;
		}
	    }

	}
	return success;
    }

    /**
     * Draws the given {@link Trip} on the map
     * 
     * @param trip
     *            the trip to draw
     * @return false if a point of the trip has no valid coordinates or the map type is unknown
     */
    public boolean setTrip(Trip trip) {
	// Stays false when the type matches neither constant.
	boolean success = false;

	// Clears the previous route and points so only this trip is shown; the layers exist only after
	// initializeMap has run.
	if (type == TYPE_STANDARD) {
	    routeLayer.removeAll();
	    interchangeLayer.removeAll();
	    success = addTripStandartMap(trip);
	} else if (type == TYPE_OSMDROID) {
	    // On the osmdroid path true is returned without any coordinate check.
	    this.addTripOsmDroidMap(trip);
	    success = true;
	}

	return success;
    }

    /**
     * Sets the task for the osm droid map to draw a trip on a map
     * 
     * @param trip
     *            the trip to draw
     */
    private void addTripOsmDroidMap(Trip trip) {
	osmDroidMapView.setTrip();
    }

    /**
     * On the standard map the layers are cleared before the line course is drawn; on osmdroid
     * nothing is cleared and only the departure marker is added.
     */
    public void setDeparture(Departure dep) {
	if (type == TYPE_STANDARD) {
	    routeLayer.removeAll();
	    interchangeLayer.removeAll();
	    setDepartureStandartMap(dep);
	} else if (type == TYPE_OSMDROID) {
	    setDepartureOsmDroidMap(dep);
	}
    }

    private void setDepartureOsmDroidMap(Departure departure) {
	LineStopSequence lss = departure.getLine().getLineStopSequence();
	if (lss != null && lss.getStops().size() > 0 && lss.getRoutes().size() > 0) {
	}

	Odv departurePoint = departure.getDeparturePoint().copy();

	// Icon choice: with Map_Departures_ShowOnMap_UseOdvIcon, the point's own type names the
	// bitmap; otherwise map_departure_stop_<motType> is tried, then the line icon, then mot<mot>.
	if (AppConfig.getInstance().Map_Departures_ShowOnMap_UseOdvIcon) {
	    departurePoint.setIcon(ImageHelper.getBitmap(this.context, departurePoint.getType()));
	} else {
	    Bitmap img = ImageHelper.getBitmap(this.context, "map_departure_stop_" + departure.getLine().getMotType());
	    if (img == null)
		img = ImageHelper.getLineIcon(context, departure.getLine());

	    if (img != null)
		departurePoint.setIcon(img);
	    else
		departurePoint.setIcon(ImageHelper.getBitmap(this.context, "mot" + departure.getMot()));
	}

	osmDroidMapView.addPoint(departurePoint, 4);
    }

    /**
     * Draws the line course only when the sequence has at least one stop and one route; the
     * departure marker below is added in every case.
     */
    public void setDepartureStandartMap(Departure departure) {

	LineStopSequence lss = departure.getLine().getLineStopSequence();
	if (lss != null && lss.getStops().size() > 0 && lss.getRoutes().size() > 0) {
	    // Sets the markers for the path (from departure point to end of the path) with default route colour.

	    String lineName = departure.getLineName().replaceAll(" ", "_");
	    // Unlike the trip colour lookup, only spaces are replaced here, so "S-1" is looked up as
	    // "mot_S-1".
	    int resourceId = this.context.getResources().getIdentifier("mot_" + lineName, "color",
		    this.context.getPackageName());
	    if (resourceId == 0)
		resourceId = this.context.getResources().getIdentifier("mot" + departure.getMot(), "color",
			this.context.getPackageName());

	    int color = 0xAAFF0000; // Default colour
	    if (resourceId != 0)
		color = context.getResources().getColor(resourceId);
	    // All routes of the sequence share one colour.
	    for (Route route : lss.getRoutes()) {
		routeLayer.addPath(route, color, false);
	    }

	    // The first and last stops of the sequence mark the ends of the course; their platform
	    // text is blanked and their type is set to stop before they are drawn.
	    Odv start = lss.getStops().get(0);
	    start.setPlatformString("");
	    start.setType(Odv.TYPE_ODV_STOP);
	    Odv destination = lss.getStops().get(lss.getStops().size() - 1);
	    destination.setPlatformString("");
	    destination.setType(Odv.TYPE_ODV_STOP);

	    // Both ends share one icon: a mot-specific departure stop bitmap, else the line icon, and
	    // if both are null the plain stop bitmap.
	    Bitmap img = ImageHelper.getBitmap(this.context, "map_departure_stop_" + departure.getLine().getMotType());
	    if (img == null)
		img = ImageHelper.getLineIcon(context, departure.getLine());
	    if (img != null) {
		start.setIcon(img);
		destination.setIcon(img);
	    } else {
		start.setIcon(ImageHelper.getBitmap(this.context, "stop"));
		destination.setIcon(ImageHelper.getBitmap(this.context, "stop"));
	    }

	    interchangeLayer.addPoint(start, false);
	    interchangeLayer.addPoint(destination, false);

	    // add description
	    StringBuilder sb = new StringBuilder();
	    sb.append(departure.getLineName() + " ");
	    // The sequence's own description is used when it is non-empty; otherwise the start and
	    // destination names are joined with an arrow.
	    String description = departure.getLine().getLineStopSequence().getDescription();
	    if (description != null && !"".equals(description)) {
		sb.append(description);
	    } else {
		sb.append(start.getNameWithoutPlatform() + " -> " + destination.getNameWithoutPlatform());
	    }

	    sb.toString();
	}

	// The marker is the object returned by copy(), and the icon below is set on that object.
	Odv departurePoint = departure.getDeparturePoint().copy();

	// The same icon fallback as in setDepartureOsmDroidMap.
	if (AppConfig.getInstance().Map_Departures_ShowOnMap_UseOdvIcon) {
	    departurePoint.setIcon(ImageHelper.getBitmap(this.context, departurePoint.getType()));
	} else {
	    Bitmap img = ImageHelper.getBitmap(this.context, "map_departure_stop_" + departure.getLine().getMotType());
	    if (img == null)
		img = ImageHelper.getLineIcon(context, departure.getLine());

	    if (img != null)
		departurePoint.setIcon(img);
	    else
		departurePoint.setIcon(ImageHelper.getBitmap(this.context, "mot" + departure.getMot()));
	}

	interchangeLayer.addPoint(departurePoint, false);
    }

    /**
     * Only the standard map draws line sequences; on osmdroid the call does nothing.
     */
    public void setLineStopSequence(Line line) {
	if (type == TYPE_STANDARD) {
	    setLineStopSequenceStandardMap(line);
	} else if (type == TYPE_OSMDROID) {
	}
    }

    /**
     * Adds a whole line course without clearing the layers first: all routes in one colour and
     * every stop as a marker, provided the sequence has stops and routes.
     */
    private void setLineStopSequenceStandardMap(Line line) {
	LineStopSequence lss = line.getLineStopSequence();
	if (lss != null && lss.getStops().size() > 0 && lss.getRoutes().size() > 0) {
	    // The colour key comes from the line name, else its number, else is empty; with an empty
	    // key "mot_" is looked up, and on a miss the mot-type colour is used.
	    String lineName = "";
	    if (line.getName() != null) {
		lineName = line.getName().replaceAll(" ", "_");
	    } else if (line.getNumber() != null) {
		lineName = line.getNumber().replaceAll(" ", "_");
	    }

	    int resourceId = this.context.getResources().getIdentifier("mot_" + lineName, "color",
		    this.context.getPackageName());
	    if (resourceId == 0)
		resourceId = this.context.getResources().getIdentifier("mot" + line.getMotType(), "color",
			this.context.getPackageName());

	    int color = 0xAAFF0000; // Default colour
	    if (resourceId != 0)
		color = context.getResources().getColor(resourceId);
	    for (Route route : lss.getRoutes()) {
		routeLayer.addPath(route, color, false);
	    }
	    Bitmap img = ImageHelper.getBitmap(this.context, "map_departure_stop_" + line.getMotType());
	    if (img == null)
		img = ImageHelper.getLineIcon(context, line);
	    // If no specific icon is found, the plain stop bitmap is used; stops keep their current
	    // icon only if that bitmap is null as well.
	    if (img == null) {
		img = ImageHelper.getBitmap(this.context, "stop");
	    }

	    // Each stop is changed before it is added: platform blanked, type set to stop, and the
	    // icon set if one was found.
	    for (Odv stop : lss.getStops()) {

		stop.setPlatformString("");
		stop.setType(Odv.TYPE_ODV_STOP);
		if (img != null) {
		    stop.setIcon(img);
		}
		interchangeLayer.addPoint(stop, false);
	    }
	}
    }

    public void addPoint(Odv point) {
	if (type == TYPE_STANDARD) {
	    addPointStandardMap(point);
	} else if (type == TYPE_OSMDROID) {
	}
    }

    /**
     * Uses the one-argument addPoint, unlike the drawing methods above, which pass false as a
     * second argument.
     */
    private void addPointStandardMap(Odv point) {
	interchangeLayer.addPoint(point);
    }

    /**
     * Registers this object as the receiver for osmdroid map events, info window and marker
     * clicks, map actions and level changes, then sets up the map configuration.
     */
    private void initOsmMap() {

	osmDroidMapView.setMultiTouchControls(true);
	osmDroidMapView.setMapEventsReceiver(this);
	osmDroidMapView.setStopOnInfoWindowsClickListener(this);
	osmDroidMapView.setTilesScaledToDpi(true);
	osmDroidMapView.setMapListener(this);
	osmDroidMapView.setMapActionListener(this);
	osmDroidMapView.setStopOnMarkerClickListener(this);
	osmDroidMapView.setPointOnMarkerClickListener(this);
	// The level control must exist in rootView under map_level_controls; it starts at level 0 and
	// reports changes to onLevelChanged.
	mapLevelControls = (MapLevelControls) rootView.findViewById(R.id.map_level_controls);
	mapLevelControls.setLevel(0);
	mapLevelControls.setListener(this);

	// Config file preference: Map_Layer1_ConfigFile, then the OSM one, then the inverse OSM one;
	// if all are null, no configuration and no map types are set up.
	String configFile = AppConfig.getInstance().Map_Layer1_ConfigFile;

	if (configFile == null)
	    configFile = AppConfig.getInstance().Map_OSM_Layer1_ConfigFile;

	if (configFile == null)
	    configFile = AppConfig.getInstance().Map_OSM_Inverse_Layer1_ConfigFile;

	if (configFile != null) {
	    // This configuration loads asynchronously and is handed to the view when loading
	    // completes.
	    this.osmMapConfigruation = new MapConfiguration(configFile, new Runnable() {

		@Override
		public void run() {
		    osmDroidMapView.setMapConfig(osmMapConfigruation);
		}
	    });
	    osmMapConfigruation.startLoading(this.context);

	    // Create a MapConfig instance to feed into the osdroid view canvas to define zoom levels etc
	    mapConfig = new MapConfiguration(configFile, new Runnable() {

		@Override
		public void run() {
		}
	    });
	    // mapConfig is set on the view at once; when osmMapConfigruation finishes loading, the
	    // view is switched to that object.
	    osmDroidMapView.setMapConfig(mapConfig);
	    initAvailableMapTypes();
	}
    }

    /**
     * Builds the standard layer stack in drawing order and then starts loading the configuration.
     * The layers receive the current mapConfig field, which stays null unless setMapConfig has
     * already run.
     */
    private void initStandardMap() {
	mapSurfaceView.setMapActionListener(this);
	mapSurfaceView.setOnTouchListener(this);

	String configFile = AppConfig.getInstance().Map_Layer1_ConfigFile;

	if (configFile == null)
	    configFile = AppConfig.getInstance().Map_OSM_Layer1_ConfigFile;

	if (configFile == null)
	    configFile = AppConfig.getInstance().Map_OSM_Inverse_Layer1_ConfigFile;

	final MapConfiguration newMapConfig = new MapConfiguration(configFile, null);
	// For example, a 320 dpi screen gets 3 and a 240 dpi screen gets 1; setMapConfig later applies
	// its own factor to the loaded configuration.
	this.tileScaleFactor = 1;
	DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
	if (metrics.densityDpi > 300) {
	    this.tileScaleFactor = 3;
	}

	newMapConfig.setTileScaleFactor(this.tileScaleFactor);
	// Runs once the configuration is loaded. It installs the configuration and sets the configured
	// start position if no last viewport is stored; then, on the UI thread and only while the map
	// is still running, a stored start viewport is preferred over the last one.
	newMapConfig.setOnConfigLoaded(new Runnable() {

	    @Override
	    public void run() {
		setMapConfig(newMapConfig);
		setDefaultMapPosition();
		uiHandler.post(new Runnable() {

		    @Override
		    public void run() {
			if (isMapRunning) {
			    MapSurfaceView.MapViewPort mapStartViewPort = getMapStartViewPort();
			    MapSurfaceView.MapViewPort lastViewPort = getLastViewPort();
			    if (mapStartViewPort != null) {
				mapSurfaceView.setViewport(mapStartViewPort.center, mapStartViewPort.zoomLevel);
			    } else if (lastViewPort != null) {
				mapSurfaceView.setViewport(lastViewPort.center, lastViewPort.zoomLevel);
			    }
			}
		    }
		});
	    }

	});

	// mapConfig can still be null here, so the factor is applied only to an existing
	// configuration.
	if (mapConfig != null)
	    mapConfig.setTileScaleFactor(this.tileScaleFactor);

	mapSurfaceView.setMapConfiguration(mapConfig);

	String mapType = "map";

	// Tile source preference mirrors the config file: Map_Layer1 with map type "map", else OSM
	// with "osm", else inverse OSM with "osm_inverse". In the inverse case the OSM extension from
	// the previous step is kept.
	String baseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
	String extension = AppConfig.getInstance().Map_Layer1_Extension;

	if (baseUrl == null) {
	    baseUrl = AppConfig.getInstance().Map_OSM_Layer1_BaseUrl;
	    extension = AppConfig.getInstance().Map_OSM_Layer1_Extension;
	    mapType = "osm";
	}

	if (baseUrl == null) {
	    baseUrl = AppConfig.getInstance().Map_OSM_Inverse_Layer1_BaseUrl;
	    mapType = "osm_inverse";
	}

	if (AppConfig.getInstance().Map_Layer1_MapBorders != null)
	    mapSurfaceView.mapBorders = AppConfig.getInstance().Map_Layer1_MapBorders;

	// Layers are appended bottom to top, so this order is the drawing order; switchMapTypeStandart
	// later puts its replacement tile layer back at index 0.
	tileLayer = new TiledLayer(this.context, mapSurfaceView, mapConfig, baseUrl, extension, true, mapType, false);
	mapSurfaceView.getLayers().add(tileLayer);

	routeLayer = new LineLayer(context, mapConfig);
	mapSurfaceView.getLayers().add(routeLayer);

	String poiDrawClasses = AppConfig.getInstance().Map_Surroundings_POIDrawClasses;
	String gisPointDrawClasses = AppConfig.getInstance().Map_Surroundings_GisPointDrawClasses;

	// Registered as tooltip and point listener, so taps on its points come back to this object's
	// listener methods.
	surroundingsLayer = new SurroundingPointsLayer(context, mapConfig, poiDrawClasses, gisPointDrawClasses,
		R.style.TooltipView, false);
	surroundingsLayer.setTooltipListener(this);
	surroundingsLayer.setMapPointListener(this);
	surroundingsLayer.setMyMapView(mapSurfaceView);
	mapSurfaceView.getLayers().add(surroundingsLayer);

	// The disruption layer gets only a point listener and no tooltip listener.
	disruptionReportLayer = new DisruptionReportLayer(context, mapConfig, R.style.TooltipView);
	disruptionReportLayer.setMapPointListener(this);
	mapSurfaceView.getLayers().add(disruptionReportLayer);

	interchangeLayer = new PointLayer(context, mapConfig, R.style.TooltipView, false);
	interchangeLayer.setTooltipListener(this);
	interchangeLayer.setMapPointListener(this);
	interchangeLayer.setMyMapView(mapSurfaceView);

	mapSurfaceView.getLayers().add(interchangeLayer);

	// Created only when Map_ShowVehicleLocationLayer is set; otherwise the field stays null.
	if (AppConfig.getInstance().Map_ShowVehicleLocationLayer) {
	    vehicleLocationLayer = new VehicleLocationLayer(context, mapConfig, R.style.TooltipView, false, null,
		    null, null);
	    vehicleLocationLayer.setMapPointListener(this);
	    vehicleLocationLayer.setTooltipListener(this);
	    vehicleLocationLayer.setMyMapView(mapSurfaceView);
	    mapSurfaceView.getLayers().add(vehicleLocationLayer);

	}

	// Reads tileScaleFactor, so it must run after the factor is set above.
	initAvailableMapTypes();

	// Gestures on the surface go to the interchange layer's listener; the other point layers
	// recognise taps and long presses on their own points themselves (PointLayer.onTouchEvent).
	this.gestureDetector = new GestureDetector(context, this.interchangeLayer.getGestureListener());
	this.gestureDetector.setIsLongpressEnabled(true);
	mapSurfaceView.setGestureDetector(this.gestureDetector);

	// Added last, so it is drawn above all other layers; restartStandardMap registers it for
	// orientation sensor events.
	positionLayer = new CurrentPositionLayer(context, mapConfig, 0x11FF0000, 0xFFFF0000, false);
	mapSurfaceView.getLayers().add(positionLayer);

	// Loading is started last, after all layers exist; its callback calls setMapConfig and sets
	// the viewport.
	newMapConfig.startLoading(this.context);
    }

    /**
     * Builds the map type list once from the comma-separated Map_MapTypes setting: "a,b" yields
     * two types through MapType.create, and a null or empty setting yields one default MapType.
     * Every call, including the first, restarts loading of each type's configuration.
     */
    private void initAvailableMapTypes() {
	if (availableMapTypes == null) {
	    availableMapTypes = new ArrayList<MapType>();

	    String mapTypes = AppConfig.getInstance().Map_MapTypes;

	    if (mapTypes != null && mapTypes.length() != 0) {
		String[] types = mapTypes.split(",");

		for (String type : types) {
		    MapType mt = MapType.create(type);
		    mt.getMapConfig().setTileScaleFactor(this.tileScaleFactor);
		    availableMapTypes.add(mt);
		}
	    } else {
		MapType mapType = new MapType();// default
		mapType.getMapConfig().setTileScaleFactor(this.tileScaleFactor);
		availableMapTypes.add(mapType);
	    }
	}

	for (MapType mapType : availableMapTypes) {
	    mapType.getMapConfig().startLoading(this.context);
	}
    }

    /**
     * Apply a new mapType. This is done in an AsyncTask in order to avoid to much stress on the main graphics update
     * thread.
     * 
     * @param mapType
     *            the mapType to initialize now
     * @param showDialog
     *            whether to show a progress dialog
     */
    public void switchMapType(final MapType mapType, boolean showDialog) {
	if (type == TYPE_STANDARD) {
	    switchMapTypeStandart(mapType, showDialog);
	} else if (type == TYPE_OSMDROID) {
	}
    }

    /**
     * Apply a new mapType. This is done in an AsyncTask in order to avoid to much stress on the main graphics update
     * thread.
     * 
     * @param mapType
     *            the mapType to initialize now
     * @param showDialog
     *            whether to show a progress dialog
     */
    private void switchMapTypeStandart(final MapType mapType, final boolean showDialog) {
	// The layer swap runs off the UI thread, and the optional progress dialog is shown and
	// dismissed on the UI thread around it.
	AsyncTask<Void, Void, Void> switcher = new AsyncTask<Void, Void, Void>() {
	    ProgressDialog dialog = null;

	    @Override
	    protected Void doInBackground(Void... params) {
		// AsyncTask runs doInBackground on a worker thread, which has no Looper unless one is
		// prepared; the check prepares it at most once per thread.
		if (Looper.myLooper() == null)
		    Looper.prepare();

		if (mapType.getMapConfig() == null || mapType.getMapConfig().getZoomlevels().size() == 0) {
		    mapSurfaceView.post(new Runnable() {

			@Override
			public void run() {
			}
		    });
		}

		// The old tile layer is reset, its caches are removed and it is taken off the surface
		// before the new one is built.
		if (tileLayer != null) {
		    tileLayer.reset();
		    tileLayer.removeCaches();
		    mapSurfaceView.removeLayer(tileLayer);
		}

		mapSurfaceView.setMapConfiguration(mapType.getMapConfig());

		tileLayer = new TiledLayer(mapSurfaceView.getContext(), mapSurfaceView, mapType.getMapConfig(),
			mapType.getMapBaseUrl(), mapType.getMapExtension(), false, mapType.getCacheName(), true);

		// Index 0 puts the new tile layer at the bottom of the stack, under routes and points; an
		// empty stack simply gets it appended.
		if (mapSurfaceView.hasLayers()) {
		    mapSurfaceView.addLayer(0, tileLayer);
		} else {
		    mapSurfaceView.addLayer(tileLayer);
		}

		// Every layer, including the new tile layer, is switched to the new configuration.
		for (RotatableLayer layer : mapSurfaceView.getLayers()) {
		    layer.setMapConfig(mapType.getMapConfig());
		}

		// The new layer gets the current surface size; rotation is turned off and all layers are
		// redrawn.
		tileLayer.setSize(mapSurfaceView.getWidth(), mapSurfaceView.getHeight());
		mapSurfaceView.setMapRotationEnabled(false);
		mapSurfaceView.updateAllLayers();

		return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
		if (dialog != null)
		    dialog.dismiss();
	    }

	    @Override
	    protected void onPreExecute() {
		if (showDialog) {
		    String message = context.getString(R.string.map_type_switching);
		    message += " " + context.getString(mapType.getLocalizedName());
		    message += ". " + context.getString(R.string.please_wait_text);
		    dialog = new ProgressDialog(context);
		    dialog.setMessage(message);
		    dialog.setIndeterminate(true);
		    dialog.show();
		}
	    }
	};
	switcher.execute();
    }

    /**
     * restartOsmDroidMap registers this object for orientation events, which are ignored here.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
	// not implemented
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
	// not implemented
    }

    /**
     * @see MdvMap#availableMapTypes
     * @return the availableMapTypes, i.e. a list of the map types whose config files are loaded.
     */
    public ArrayList<MapType> getAvailableMapTypes() {
	// Null until initAvailableMapTypes has run.
	return availableMapTypes;
    }

    /**
     * Inits the map and sets the {@link MapSurfaceView.MapActionListener}
     */
    public void initializeMap() {
	// Set before building, so the configuration-loaded callback can move the viewport. This must
	// run before setTrip, setDeparture and the other drawing methods, which use the layers it
	// creates.
	isMapRunning = true;
	if (type == TYPE_STANDARD) {
	    this.initStandardMap();
	} else if (type == TYPE_OSMDROID) {
	    this.initOsmMap();
	}
    }

    /**
     * Ignored for the standard map. For osmdroid it runs on the UI thread: with two or more levels
     * it sorts the given list in place, sets the control range and pulls an out-of-range current
     * level to the nearest end. For example, levels [2, -1, 0] give the range -1 to 2, and a
     * current level of 5 becomes 2. With one level or none, the control is hidden and the
     * structural level is cleared.
     */
    @Override
    public void onAvailableLevelsUpdated(View mapView, final ArrayList<Integer> levels) {
	if (type == TYPE_STANDARD) {
	} else if (type == TYPE_OSMDROID) {
	    if (osmDroidMapView != null) {

		Runnable runnable = new Runnable() {
		    @Override
		    public void run() {
			if (levels.size() > 1) {
			    // sort lowest to highest
			    Collections.sort(levels);
			    int min = levels.get(0);
			    int max = levels.get(levels.size() - 1);
			    mapLevelControls.setRange(min, max, osmDroidMapView); // change the range
			    if (osmDroidMapView.getStructuralLevel() < min) {
				MDVLogger.v("GISVectorLayer", "Forced level " + min + "," + max + ": "
					+ osmDroidMapView.getStructuralLevel() + " -> " + min);
				onLevelChanged(min);
				mapLevelControls.setLevel(min, osmDroidMapView);
			    } else if (osmDroidMapView.getStructuralLevel() > max) {
				MDVLogger.v("GISVectorLayer",
					"Forced level " + min + "," + max + ": "
						+ osmDroidMapView.getStructuralLevel() + " -> " + max);
				onLevelChanged(max);
				mapLevelControls.setLevel(max, osmDroidMapView);
			    }
			    mapLevelControls.setVisibility(View.VISIBLE);
			} else {
			    // hide the map control
			    mapLevelControls.setVisibility(View.INVISIBLE);

			    // no highlight
			    osmDroidMapView.setStructuralLevel(Overlay.NO_STRUCTURAL_LEVEL);
			}
		    }

		};
		uiHandler.post(runnable);
	    }
	}
    }

    /**
     * Passes the point to showContextView and returns false whatever the listener answers.
     */
    @Override
    public boolean onContextMenuShown(MapSurfaceView mapSurfaceView, Odv poi, double touchX, double touchY) {
	if (mdvMapListener != null)
	    mdvMapListener.showContextView(poi);

	return false;
    }

    /**
     * Lets the vehicle layer adjust its visibility to the new zoom level when that layer exists.
     */
    @Override
    public void onZoomlevelChanged(MapSurfaceView mapSurfaceView, int newZoomlevel) {
	if (vehicleLocationLayer != null) {
	    vehicleLocationLayer.updateVisibility(newZoomlevel);
	}
    }

    /**
     * Called by the point layers; the point is passed to the MdvMapListener if one is set.
     */
    @Override
    public void onPointClicked(Odv point) {
	if (mdvMapListener != null)
	    mdvMapListener.onPointClicked(point);
    }

    @Override
    public void onTooltipClicked(Tooltip clickedTooltip) {
    }

    @Override
    public void onTooltipOpened(Tooltip openedTooltip) {
    }

    /**
     * Returns false, so the touch is not consumed here and the MapSurfaceView's own touch handling
     * still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
	return false;
    }

    /**
     * This method can be triggered in order to refresh the map if the map somehow needs an adaption.
     */
    public void refreshMap() {
	if (type == TYPE_STANDARD) {
	    mapSurfaceView.updateAllLayers();
	} else if (type == TYPE_OSMDROID) {
	}
    }

    public void refreshVehicleLocationLayer() {
	// Standard map only; -1 is passed to updateVisibility instead of a real zoom level.
	if (type == TYPE_STANDARD) {
	    if (vehicleLocationLayer != null) {
		vehicleLocationLayer.updateVisibility(-1);
	    }
	} else if (type == TYPE_OSMDROID) {
	}
    }

    /**
     * Registers each listener for the default orientation sensor at game rate; a failed
     * registration is only logged.
     */
    protected void registerOrientationSensor(SensorEventListener... listeners) {
	if (listeners != null) {
	    SensorManager sm = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
	    for (SensorEventListener listener : listeners) {
		if (!sm.registerListener(listener, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION),
			SensorManager.SENSOR_DELAY_GAME)) {
		    MDVLogger.d("Map", "Could not register a sensor listener! " + listener.toString());
		}
	    }

	}
    }

    /**
     * Removes the given point
     * 
     * @param point
     *            the point to remove
     */
    public void removePoint(Odv point) {
	if (type == TYPE_STANDARD) {
	    removePointStandardMap(point);
	} else if (type == TYPE_OSMDROID) {
	}
    }

    /**
     * Removes the given point
     * 
     * @param point
     *            the point to remove
     */
    private void removePointStandardMap(Odv point) {
	// Only interchangeLayer is searched, so points held by other layers are not removed.
	interchangeLayer.removePoint(point);
    }

    /**
     * highlites the given point
     * 
     * @param point
     *            the point to highlight
     */
    public void enableHighlight(Odv point) {
	if (type == TYPE_STANDARD) {
	    enableHighlightStandardMap(point);
	} else if (type == TYPE_OSMDROID) {
	}
    }

    /**
     * highlites the given point
     * 
     * @param point
     *            the point to highlight
     */
    private void enableHighlightStandardMap(Odv point) {
	// Only points whose type contains "veloc" are handled, by storing them as the vehicle layer's
	// highlighted point; all other points are ignored.
	if (point != null && point.getType() != null && point.getType().contains("veloc")) {
	    vehicleLocationLayer.highlightedPoint = point;
	}
    }

    /**
     * removes the highlight of the given point
     * 
     * @param point
     *            the highlighted point
     */
    public void disableHighlight(Odv point) {
	if (type == TYPE_STANDARD) {
	    disableHighlightStandardMap(point);
	} else if (type == TYPE_OSMDROID) {
	}
    }

    /**
     * removes the highlight of the given point
     * 
     * @param point
     *            the highlighted point
     */
    private void disableHighlightStandardMap(Odv point) {
	// Routes by point kind: "veloc" types go to the vehicle layer, points tagged DisruptionReport
	// go to the disruption layer, and anything else, including null, goes to the surroundings
	// layer.
	if (point != null && point.getType() != null && point.getType().contains("veloc")) {
	    vehicleLocationLayer.disableHighlight(point);
	} else if (point != null && point.hasTag("DisruptionReport")) {
	    disruptionReportLayer.disableHighlight(point);
	} else {
	    surroundingsLayer.disableHighlight(point);
	}
    }

    /**
     * This has to be called if the application comes back in foreground. Restarts the {@link MainLoop} and the drawing
     * on the map.
     * 
     * @param mapPurposeType
     *            the maps {@link MdvMapPurposeType}.
     */
    public void restartMap(MdvMapPurposeType mapPurposeType) {

	// Marks the map running and stores the purpose type, which stopStandardMap and onHeartbeat
	// later read; at the end this object joins MainLoop so onHeartbeat can jump to the current
	// location.
	isMapRunning = true;
	this.mapPurposeType = mapPurposeType;
	if (type == TYPE_STANDARD) {
	    this.restartStandardMap();
	} else if (type == TYPE_OSMDROID) {
	    this.restartOsmDroidMap();
	}

	MainLoop.getInstance().addListener(this);
    }

    private void restartOsmDroidMap() {
	// Starts osmdroid at the configured initial position, with Map_InitY as the first and
	// Map_InitX as the second GeoPoint argument.
	osmDroidMapView.startMap(new GeoPoint(AppConfig.getInstance().Map_InitY, AppConfig.getInstance().Map_InitX,
		true), false);

	// Any overlay from an earlier restart is removed first, so repeated restarts keep a single
	// position overlay.
	if (currentLocationOverlay != null)
	    osmDroidMapView.getOverlayManager().remove(currentLocationOverlay);

	currentLocationOverlay = new CurrentPositionOverlay(this.context, mapConfig, 0x11FF0000, 0xFFFF0000, false,
		osmDroidMapView);
	currentLocationOverlay.setzOrder(5);
	osmDroidMapView.getOverlayManager().add(currentLocationOverlay);

	// This object and the overlay are both registered for orientation events; stopOsmDroidMap
	// unregisters both and removes the overlay from MainLoop.
	SensorManager sm = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
	sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);

	// register position overlay as compass listener and as heartbeat listener
	sm.registerListener(currentLocationOverlay, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION),
		SensorManager.SENSOR_DELAY_GAME);
	MainLoop.getInstance().addListener(currentLocationOverlay);
    }

    private void restartStandardMap() {
	// Re-enables the map after stopStandardMap: resets the surroundings icons, shows vehicles,
	// resumes drawing, resets each layer canvas, rejoins MainLoop and the orientation sensor, then
	// restores the last viewport if one is stored.
	if (surroundingsLayer != null) {
	    surroundingsLayer.resetPointIcons();
	}
	if (vehicleLocationLayer != null) {
	    vehicleLocationLayer.setVisible(true);
	}

	mapSurfaceView.resumeDrawing();

	for (RotatableLayer layer : mapSurfaceView.getLayers()) {
	    layer.resetCanvas();
	}

	MainLoop.getInstance().addListener(mapSurfaceView);
	registerOrientationSensor(positionLayer);

	if (isMapRunning) {
	    MapSurfaceView.MapViewPort lastViewport = getLastViewPort();
	    if (lastViewport != null) {
		mapSurfaceView.setViewport(lastViewport.center, lastViewport.zoomLevel);
	    }
	}
    }

    /**
     * Sets the map to the configured initial position if there is no last viewport.
     */
    private void setDefaultMapPosition() {
	// The configured initial x, y and zoom level are used only when no last viewport is saved, so
	// a stored viewport wins.
	int x = AppConfig.getInstance().Map_InitX;
	int y = AppConfig.getInstance().Map_InitY;
	int zoomlevel = AppConfig.getInstance().Map_InitZoomlevel;
	if (type.equals(TYPE_STANDARD)) {
	    if (getLastViewPort() == null) {
		mapSurfaceView.setViewport(x, y, zoomlevel);
	    }
	} else if (type.equals(TYPE_OSMDROID)) {
	}
    }

    /**
     * Called from the configuration-loaded callback. It sets the configuration's tile scale factor
     * to 2 on screens above 300 dpi and to 1 otherwise, then passes the configuration to the
     * surface.
     */
    protected void setMapConfig(MapConfiguration mapConfig) {
	this.mapConfig = mapConfig;

	if (type == TYPE_STANDARD) {
	    float scaleFactor = 1.0f;
	    DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
	    if (metrics.densityDpi > 300) {
		scaleFactor = 2.0f;
	    }
	    mapConfig.setTileScaleFactor(scaleFactor);
	    mapSurfaceView.setMapConfiguration(mapConfig);
	} else if (type == TYPE_OSMDROID) {
	}
    }

    public void setMapVisibility(int visibility) {
	if (type == TYPE_STANDARD) {
	    mapSurfaceView.setVisibility(visibility);
	} else if (type == TYPE_OSMDROID) {
	}
    }

    /**
     * @param mdvMapListener
     *            the mdvMapListener to set
     * @see MdvMapListener
     * @see MdvMap#mdvMapListener
     */
    public void setMdvMapListener(MdvMapListener mdvMapListener) {
	this.mdvMapListener = mdvMapListener;
    }

    /**
     * This will be called to and must be called for every maps destroy. It is removing all markers etc on the map and
     * frees the memory of the map.
     */
    public void destroyMap() {
	// For osmdroid only the view reference is dropped; both branches remove this object from
	// MainLoop.
	if (type == TYPE_STANDARD) {
	    this.destroyStandartMap();
	} else if (type == TYPE_OSMDROID) {
	    osmDroidMapView = null;
	}

	MainLoop.getInstance().removeListener(this);
    }

    /**
     * Points are removed while the layer still has its context; then the surface and the layer
     * contexts are released. Afterwards context and mapSurfaceView are null, so the methods that
     * use them cannot run on this instance.
     */
    @TargetApi(14)
    private void destroyStandartMap() {
	if (this.interchangeLayer != null) {
	    this.interchangeLayer.removeAll();
	}

	context = null;

	// more effective "hard cleanup" of the surface
	this.mapSurfaceView.getHolder().getSurface().release();

	this.mapSurfaceView.freeMemory();

	this.interchangeLayer.setContext(null);
	this.surroundingsLayer.setContext(null);
	this.mapSurfaceView = null;

    }

    /**
     * This has to be called if the application goes to background for full map support the {@link #destroyMap()} has to
     * be called. This unregisters the listeners etc from the {@link MainLoop} in order to avoid unnecessary processing
     * when the application is in background
     */
    public void stopMap() {
	// isMapRunning is cleared first, so a pending configuration callback no longer moves the
	// viewport; then the implementation is stopped and this object leaves MainLoop.
	isMapRunning = false;
	if (type == TYPE_STANDARD) {
	    this.stopStandardMap();
	} else if (type == TYPE_OSMDROID) {
	    this.stopOsmDroidMap();
	}

	MainLoop.getInstance().removeListener(this);
    }

    /**
     * Null for osmdroid or when the surface has no viewport; otherwise the surface viewport is
     * wrapped in an MdvMapViewPort.
     */
    public MdvMapViewPort getCurrentViewPort() {
	if (type == TYPE_STANDARD) {
	    return mapSurfaceView.getCurrentViewPort() != null ? new MdvMapViewPort(mapSurfaceView.getCurrentViewPort())
		    : null;
	} else if (type == TYPE_OSMDROID) {
	    return null;
	}
	return null;
    }

    private void stopOsmDroidMap() {
	// Undoes the registrations made in restartOsmDroidMap and then pauses the osmdroid view.
	SensorManager sm = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
	sm.unregisterListener(this);
	sm.unregisterListener(currentLocationOverlay);

	// un-register position overlay as heartbeat listener
	MainLoop.getInstance().removeListener(currentLocationOverlay);
	osmDroidMapView.pauseMap();
    }

    private void stopStandardMap() {
	// Does nothing once destroyMap has cleared the surface.
	if (mapSurfaceView != null) {

	    clearStandartMapLayers();

	    if (vehicleLocationLayer != null) {
		vehicleLocationLayer.setVisible(false);
	    }

	    mapSurfaceView.freeMemory();
	    // Only STANDARD maps save their viewport into GlobalDataManager for the next restart;
	    // DETAILS maps leave the stored one unchanged.
	    if (mapPurposeType == MdvMapPurposeType.STANDARD) {
		setLastViewPort(mapSurfaceView.getCurrentViewPort());
	    }

	    // The surface receives no MainLoop ticks until restartStandardMap adds it back.
	    MainLoop.getInstance().removeListener(mapSurfaceView);

	    mapSurfaceView.pauseDrawing();
	    unRegisterOrientationSensor(positionLayer);

	}
    }

    private void clearStandartMapLayers() {
	if (surroundingsLayer != null) {
	    surroundingsLayer.removeAll();
	}
    }

    /**
     * Removes each given listener from all sensors it was registered for; a null array is skipped.
     */
    protected void unRegisterOrientationSensor(SensorEventListener... listeners) {
	if (listeners != null) {
	    SensorManager sm = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
	    for (SensorEventListener listener : listeners) {
		sm.unregisterListener(listener);
	    }
	}
    }

    /**
     * Sets the map on the position of an odv
     * 
     * @param odv
     *            the point to center on
     */
    public void setViewport(Odv odv) {
	if (type == TYPE_STANDARD) {
	    setViewportStandartMap(odv);
	} else if (type == TYPE_OSMDROID) {
	    setViewportOsmDroidMap(odv);
	}
    }

    private void setViewportOsmDroidMap(Odv odv) {
	// Coordinates are cast to int, which drops fractions, so 12.9 becomes 12; the standard map
	// passes them on unchanged.
	osmDroidMapView.setViewport((int) odv.getCoordX(), (int) odv.getCoordY());
    }

    /**
     * Sets the map on the position of an odv
     * 
     * @param odv
     *            the point to center on
     * @param zoomLevel
     *            the zoom level to use
     */
    public void setViewport(Odv odv, int zoomLevel) {
	if (type == TYPE_STANDARD) {
	    setViewportStandartMap(odv, zoomLevel);
	} else if (type == TYPE_OSMDROID) {
	    setViewportOsmDroidMap(odv, zoomLevel);
	}
    }

    /**
     * Also moves the level control and the structural level to the point's level.
     */
    private void setViewportOsmDroidMap(Odv odv, int zoomLevel) {
	osmDroidMapView.setViewport((int) odv.getCoordX(), (int) odv.getCoordY(), zoomLevel);
	mapLevelControls.setLevel(odv.getLevel());
	osmDroidMapView.setStructuralLevel(odv.getLevel());
    }

    private void setViewportStandartMap(Odv odv) {
	mapSurfaceView.setViewport(odv.getCoordX(), odv.getCoordY());
    }

    private void setViewportStandartMap(Odv odv, int zoomLevel) {
	mapSurfaceView.setViewport(odv.getCoordX(), odv.getCoordY(), zoomLevel);
    }

    /**
     * Zooms the map to an odv
     * 
     * @param odv
     *            the point to zoom to
     */
    public void zoomToPoint(Odv odv) {
	if (type == TYPE_STANDARD) {
	    zoomToPointStandartMap(odv);
	} else if (type == TYPE_OSMDROID) {
	    zoomToPointOsmDroidMap(odv);
	}
    }

    private void zoomToPointOsmDroidMap(Odv odv) {
	osmDroidMapView.zoomToPoint(odv);
    }

    /**
     * Only the standard map supports anchor-based trip framing; on osmdroid the call does nothing.
     */
    public void zoomToTripForAnchor(Trip trip) {
	if (type == TYPE_STANDARD) {
	    zoomtoTripForAnchorStandardMap(trip);
	} else if (type == TYPE_OSMDROID) {
	}
    }

    private void zoomToPointStandartMap(Odv odv) {
	// Uses Map_Surroundings_MinZoomlevel as the zoom level.
	mapSurfaceView.setViewport(odv.getCoordX(), odv.getCoordY(),
		AppConfig.getInstance().Map_Surroundings_MinZoomlevel);
    }

    private void zoomtoTripForAnchorStandardMap(Trip trip) {
	mapSurfaceView.zoomToRouteForAnchor(trip);
    }

    /**
     * Zooms the map to a trip
     * 
     * @param trip
     *            the trip to zoom to
     */
    public void zoomToTrip(Trip trip) {
	if (type == TYPE_STANDARD) {
	    zoomtoTripStandardMap(trip);
	} else if (type == TYPE_OSMDROID) {
	    zoomToTripOsmDroidMap(trip);
	}
    }

    private void zoomToTripOsmDroidMap(Trip trip) {
	osmDroidMapView.zoomToRoute(trip);
    }

    /**
     * The standard map frames the trip for a collapsed bottom sheet; zoomToTripForAnchor uses the
     * anchor variant instead.
     */
    private void zoomtoTripStandardMap(Trip trip) {
	mapSurfaceView.zoomToRouteForCollapsedBottomSheet(trip);
    }

    public void zoomToLine(Line line) {
	if (type == TYPE_STANDARD) {
	    zoomToLineStandardMap(line);
	} else if (type == TYPE_OSMDROID) {
	}
    }

    private void zoomToLineStandardMap(Line line) {
	mapSurfaceView.zoomToLine(line);
    }

    /**
     * Single taps are not handled here and are left unconsumed.
     */
    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
	return false;
    }

    /**
     * A long press on osmdroid builds an Odv with longitude as x and latitude as y plus the
     * current structural level, and sends it to the stop finder; the answer arrives in
     * onResponseReceived. Returns false, leaving the event unconsumed.
     */
    @Override
    public boolean longPressHelper(GeoPoint p) {
	Odv odv = new Odv(p.getLongitude(), p.getLatitude());
	odv.setLevel(osmDroidMapView.getStructuralLevel());
	fireStopFinderrequest(this.context, odv);
	return false;
    }

    /**
     * fires a stop finder request for the given {@link Odv}
     */
    public void fireStopFinderrequest(Context context, Odv odv) {
	// Starts a StopFinderRequest with this object as its listener, using the point's coordinates
	// and level.
	StopFinderRequest nameVerifier = new StopFinderRequest(odv.getCoordX(), odv.getCoordY(), odv.getLevel(),
		"MRCV", true, this);
	nameVerifier.start();
    }

    /**
     * Aborted requests and partial content are ignored; only complete responses are handled.
     */
    @Override
    public void onAborted(HttpRequest request) {
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
	// Responses to other request types are ignored.
	if (request instanceof StopFinderRequest) {
	    StopFinderRequest sf = (StopFinderRequest) request;
	    // The first match is shown on the UI thread; when there is no match, an unnamed
	    // "UnknownPoint" is shown instead, also on the UI thread.
	    if (sf.getPossibleMatches() != null && sf.getPossibleMatches().size() > 0) {
		final Odv odv = sf.getPossibleMatches().get(0);
		if (mdvMapListener != null) {
		    uiHandler.post(new Runnable() {
			@Override
			public void run() {
			    mdvMapListener.showContextView(odv);
			}
		    });
		}
	    } else {
		final Odv odv = new Odv();
		odv.setName(I18n.get("UnknownPoint"));
		if (mdvMapListener != null) {
		    uiHandler.post(new Runnable() {
			@Override
			public void run() {
			    mdvMapListener.showContextView(odv);
			}
		    });
		}
	    }
	}
    }

    /**
     * Scroll, zoom and info-window events are not handled and return false.
     */
    @Override
    public boolean onScroll(ScrollEvent event) {
	return false;
    }

    @Override
    public boolean onZoom(ZoomEvent event) {
	return false;
    }

    @Override
    public boolean onInfoWindowClick(Marker marker, org.osmdroid.views.MapView mapView) {
	return false;
    }

    /**
     * Called by MapLevelControls and by onAvailableLevelsUpdated; it uses osmDroidMapView, so it
     * applies only to the osmdroid map.
     */
    @Override
    public void onLevelChanged(int newLevel) {
	osmDroidMapView.setStructuralLevel(newLevel);
    }

    /**
     * Returns true so osmdroid treats the click as handled, after passing the marker's Odv to the
     * listener.
     */
    @Override
    public boolean onMarkerClick(Marker marker, org.osmdroid.views.MapView mapView) {
	if (this.mdvMapListener != null) {
	    mdvMapListener.onPointClicked(marker.odv);
	}
	return true;
    }

    /**
     * Runs on each MainLoop tick once restartMap has added this object; DETAILS maps do nothing
     * here. A STANDARD map centres on the current location when it has valid coordinates and is
     * less than 60000 ms old: a fix 30 seconds old qualifies, one 2 minutes old waits. The
     * JumpedToCurrentLocation global value makes this happen once while that value stays stored.
     */
    @Override
    public void onHeartbeat(long sinceLastHeartbeat) {
	Odv current = GlobalDataManager.getInstance().getCurrentOdv();
	long elapsedSinceUpdate = System.currentTimeMillis() - lastPositionUpdate;
	if (mapPurposeType == MdvMapPurposeType.STANDARD) {
	    if (!GlobalDataManager.getInstance().hasGlobalValue("JumpedToCurrentLocation") && current != null
		    && current.hasValidCoordinates()
		    && DateTimeHelper.now() - current.getRealTime() < 60000 /* one minute */) {

		// directly jump to the location-point
		GlobalDataManager.getInstance().saveGlobalValue("JumpedToCurrentLocation", "true");
		// setViewport branches by type, so the jump works for both map implementations.
		setViewport(current);
		// This stops further heartbeats for this instance until restartMap adds it again.
		MainLoop.getInstance().removeListener(this);
	    }
	}
    }

    public MapSurfaceView.MapViewPort getLastViewPort() {
	// Centre and zoom level are kept under the two keys the trip and details pages remove to
	// reset the map.
	Odv center = (Odv) GlobalDataManager.getInstance().getGlobalValue("LastMapCenter");
	Integer zoomlevel = (Integer) GlobalDataManager.getInstance().getGlobalValue("LastMapZoomlevel");
	// Both values must be present; if either key is missing, the result is null.
	return center != null && zoomlevel != null ? new MapSurfaceView.MapViewPort(center, zoomlevel) : null;
    }

    public MapSurfaceView.MapViewPort getMapStartViewPort() {
	// Returns whatever MapViewPort other code stored under MapStartViewPort, or null; the
	// configuration-loaded callback prefers it over the last viewport.
	return (MapSurfaceView.MapViewPort) GlobalDataManager.getInstance().getGlobalValue("MapStartViewPort");
    }

    public void setLastViewPort(MapSurfaceView.MapViewPort mapWindow) {
	// A null viewport is ignored, so a previously saved one stays in place.
	if (mapWindow != null) {
	    GlobalDataManager.getInstance().saveGlobalValue("LastMapCenter", mapWindow.center);
	    GlobalDataManager.getInstance().saveGlobalValue("LastMapZoomlevel", mapWindow.zoomLevel);
	}
    }

    /**
     * Shows a map screenshot in the placeholder view with id "screeenshot" if the app defines one;
     * getIdentifier returns 0 when it does not, and then nothing happens.
     */
    public void hackMapSurfaceView(View rootView) {
	if (type == TYPE_STANDARD) {
	    //Placeholder for image view
	    int placeholderID = this.context.getResources().getIdentifier("screeenshot", "id", this.context.getPackageName());
	    if(placeholderID>0) {
		rootView.findViewById(placeholderID).setVisibility(View.VISIBLE);
		Bitmap screenBitmap = mapSurfaceView.getMapScreenshot();
		((ImageView) rootView.findViewById(placeholderID)).setImageBitmap(screenBitmap);
	    }


	}
    }

    /**
     * Shows the same placeholder with a gray background, again only if the id resolves.
     */
    public void showGrayBackgroundForMap(View rootView) {
	if (type == TYPE_STANDARD) {
	    //Placeholder for image view
	    int placeholderID = this.context.getResources().getIdentifier("screeenshot", "id", this.context.getPackageName());
	    if (placeholderID > 0) {
		rootView.findViewById(placeholderID).setVisibility(View.VISIBLE);
	    	rootView.findViewById(placeholderID).setBackgroundColor(Color.parseColor("#cccccc"));
	    }
	}
    }

    /**
     * Hides the placeholder with View.GONE, so it takes no layout space; the gray background is
     * set again as well.
     */
    public void hideGrayBackgroundForMap(View rootView) {
	if (type == TYPE_STANDARD) {
	    //Placeholder for image view
	    int placeholderID = this.context.getResources().getIdentifier("screeenshot", "id", this.context.getPackageName());
	    if (placeholderID > 0) {
		rootView.findViewById(placeholderID).setVisibility(View.GONE);
	    	rootView.findViewById(placeholderID).setBackgroundColor(Color.parseColor("#cccccc"));
	    }
	}
    }

}

/*
 * Hosts an overlay with two map views, a layered surface map and an osmdroid map, and shows one of
 * them depending on configuration, drawing trips, departures, routes, points of interest and the
 * current position on them. Construction inflates the layout, loads or reuses a map configuration,
 * stacks the tile, route, surroundings, disruption, position and interchange layers on the surface
 * map, then applies the first configured map type. Callers then feed content through setTrip,
 * setDeparture or addRoute, and the overlay answers map gestures, toolbar actions, level changes
 * and stop-finder responses. Long presses on the osmdroid map go through a stop-finder request to
 * the registered map action listener.
 */
package com.ixvatro.common.map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.bar.MapBarView;
import com.ixvatro.common.map.layer.CurrentPositionLayer;
import com.ixvatro.common.map.layer.DisruptionReportLayer;
import com.ixvatro.common.map.layer.GISVectorLayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.map.layer.SurroundingPointsLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.map.tiles.MapType;
import com.ixvatro.common.map.toolbar.MapToolbar;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.LineStopSequence;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.http.point.StopFinderRequest;

import java.util.ArrayList;
import java.util.Collections;

import org.osmdroid.bonuspack.overlays.BasicInfoWindow;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;

/**
 * Acts as the listener for nearly every map component it owns (toolbar, level controls, tooltips,
 * osmdroid events, info windows and HTTP responses), so most callbacks below arrive here and are
 * routed to one or both map views.
 */
public class MapOverlay extends OverlayView implements GlobalDataManager.CurrentOdvListener,
        TooltipListener, MapToolbar.ToolbarActionListener, MapSurfaceView.MapActionListener, MapLevelControls.MapLevelControlListener, MapEventsReceiver, IHttpListener, MapListener, BasicInfoWindow.OnInfoWindowsClickListener {
    public static final String COMMAND_TOOLTIP_CLICKED = "COMMAND_TOOLTIP_CLICKED";
    public static final String PARAMETER_TOOLTIP_ODV = "PARAMETER_TOOLTIP_ODV";
    /**
     * One-shot flag: when true, the next current-location update recenters the map and then clears
     * it.
     */
    public boolean moveToCurrentLocation = false;
    private MapSurfaceView mapView;
    private org.osmdroid.views.MapView osmDroidMapView;
    private MapBarView mapBar;
    private MapLevelControls mapLevelControls;
    private TiledLayer tileLayer;
    private LineLayer routeLayer;
    private PointLayer interchangeLayer;
    private CurrentPositionLayer positionLayer;
    private SurroundingPointsLayer surroundingsLayer;
    private DisruptionReportLayer disruptionReportLayer;
    private GestureDetector gestureDetector;
    private MapToolbar mapToolbar;
    private TextView zoomLevelText;
    /**
     * Bound to the looper of the thread that builds the overlay; showContextForOdv posts through
     * it.
     */
    private Handler uiThread = new Handler();
    /**
     * Stays null until setMapActionListener is called; while null, showContextForOdv does nothing.
     */
    private MapSurfaceView.MapActionListener mapActionListener;
    /**
     * Built in init and handed to the location listeners each time setViewportToCurrentPosition
     * starts a location update.
     */
    private GlobalDataManager.CurrentOdvListener currentLocationOnDemandListener;
    /**
     * Re-posts checkMapConfig on a delay until the surface map's configuration reports that it has
     * started loading.
     */
    private Handler mapConfigLoader;
    /**
     * Built once by initAvailableMapTypes; list positions are the indexes encoded in the map-type
     * dialog commands.
     */
    private ArrayList<MapType> availableMapTypes;
    /**
     * 1.0 normally and 2.0 on screens above 300 dpi; applied to every map configuration and map
     * type.
     */
    private float tileScaleFactor;

    /**
     * Set only when no shared configuration is stored globally; once loaded, its callback passes
     * it to the osmdroid map.
     */
    private MapConfiguration osmMapConfigruation;

    /**
     * Read from configuration in init; true shows the osmdroid map and hides the surface map,
     * false the reverse.
     */
    private boolean useNewMap = true;

    public MapOverlay(Context context) {
        super(context);
        init(R.layout.map_overlay);
    }

    public MapOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.map_overlay);
    }

    public MapOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(R.layout.map_overlay);
    }

    /**
     * Clears earlier routes and points, then draws a single route in the colour resource named
     * "mot" plus the transport mode, for example "mot5". If no such resource exists, the fixed
     * default colour is used.
     */
    public void addRoute(Route route, int mot) {
        routeLayer.removeAll();
        interchangeLayer.removeAll();
        int navColor = -1426128896;
        int colorId = getContext().getResources().getIdentifier("mot" + mot, "color", getContext().getPackageName());
        if (colorId != 0) {
            navColor = getContext().getResources().getColor(colorId);
        }
        routeLayer.addPath(route, navColor, false);
    }

    /**
     * Draws every partial trip's route and places a marker at each partial trip's origin and at
     * the final destination, plus optional turn-instruction markers. Returns false if any origin
     * or the final destination lacks valid coordinates, yet still draws everything else. Unlike
     * setTrip, it does not clear the layers first.
     */
    protected boolean addTrip(Trip trip) {
        boolean success = true;
        int negativeColor = -1426128896;
        for (int i = 0; i < trip.getPartialTripCount(); i++) {
            PartialTrip pt = trip.getPartialTrip(i);
            // Turns the line name into a colour resource key: "S 1-A" becomes "S_1_A" and is
            // looked up as "mot_S_1_A". If that is missing, "mot" plus the mode is tried, then the
            // default colour is used.
            String otdName = pt.getLineName().replaceAll(" ", "_").replaceAll("-", "_");
            int colorId = getContext().getResources().getIdentifier("mot_" + otdName, "color", getContext().getPackageName());
            if (colorId == 0) {
                colorId = getContext().getResources().getIdentifier("mot" + pt.getMot(), "color", getContext().getPackageName());
            }
            int navColor = negativeColor;
            if (colorId != 0) {
                navColor = getContext().getResources().getColor(colorId);
            }
            routeLayer.addPath(pt.getRoute(), navColor, false);
            // origins/icons
            if (i == 0 && !AppConfig.getInstance().Map_SupressOriginDestinationIcons) {
                pt.getOrigin().setIcon(ImageHelper.getBitmap(getContext().getApplicationContext(), "origin"));
            } else {
                pt.getOrigin().setIcon(ImageHelper.getLineIcon(getContext().getApplicationContext(),
                        pt.getLineName(), pt.getLine().getNet(), pt.getMot()));
            }
            // fill with tooltip details
            StringBuilder description = new StringBuilder();
            // Modes below 96 get departure time, enter action, line and direction; modes 99 and
            // 100 get a walk-to text. Other modes, such as 96 to 98, leave the description empty.
            if (pt.getMot() < 96) {
                description.append(DateTimeHelper.getTimeString(pt.getDepartureStamp(), getContext().getString(R.string.timeformat)));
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

            // display tooltip by default, if configured
            boolean showTooltip = AppConfig.getInstance().Map_TripOpenTooltipOnStart;
            pt.getOrigin().addTag("TAG_INTERCHANGE_POINT");
            // Each origin is tagged and added to the interchange layer; the configured flag
            // decides whether its tooltip opens right away.
            interchangeLayer.addPoint(pt.getOrigin(), showTooltip);
            if (!pt.getOrigin().hasValidCoordinates()) {
                success = false;
            }

            // show turn instructions?
            if (pt.getTurnInstructions() != null && AppConfig.getInstance().Map_UseInteractiveTurnInstructions) {
                // Each instruction becomes its own marker, with an icon named after its action,
                // falling back to the mode-100 icon when no such image exists.
                for (int t = 0; t < pt.getTurnInstructions().size(); t++) {
                    TurnInstruction ti = pt.getTurnInstructions().get(t);
                    Bitmap turnImage = ImageHelper.getBitmap(getContext(), "turninstruction_" + ti.getAction());
                    if (turnImage == null) {
                        turnImage = ImageHelper.getBitmap(getContext(), "mot100");
                    }
                    Odv tiOdv = new Odv();
                    tiOdv.setCoords(ti.getX(), ti.getY());
                    tiOdv.setIcon(turnImage);
                    tiOdv.setName(I18n.get("Mot_100"));
                    tiOdv.setDescription(ti.toString());
                    interchangeLayer.addPoint(tiOdv, showTooltip);
                }
            }
            // Only the last partial trip adds its destination, so intermediate destinations are
            // not drawn twice; they are the next trip's origins.
            if (i == trip.getPartialTripCount() - 1) {
                if (!AppConfig.getInstance().Map_SupressOriginDestinationIcons) {
                    pt.getDestination().setIcon(ImageHelper.getBitmap(getContext(), "destination"));
                } else {
                    pt.getDestination().setIcon(ImageHelper.getBitmap(getContext(), "mot" + pt.getMot()));
                }
                pt.getDestination().addTag("TAG_INTERCHANGE_POINT");
                interchangeLayer.addPoint(pt.getDestination(), showTooltip);
                if (!pt.getDestination().hasValidCoordinates()) {
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Starts loading the surface map's configuration if that has not begun, then checks again
     * after 3000 ms. The chain stops at the first check that finds loading started, so on a normal
     * start it runs one extra time.
     */
    protected void checkMapConfig() {
        if (!mapView.getMapConfiguration().hasStartedLoading()) {
            // load map config if it wasn't loaded yet.
            mapView.getMapConfiguration().startLoading(getContext());

            // check again after 3 seconds
            mapConfigLoader.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkMapConfig();
                }
            }, 3000);
        }
    }

    public MapBarView getMapBar() {
        return mapBar;
    }

    public MapSurfaceView getMapView() {
        return mapView;
    }

    public org.osmdroid.views.MapView getOsmDroidMapView() {
        return osmDroidMapView;
    }

    /**
     * Builds the whole overlay. The order matters: views must be found before listeners and
     * configurations are attached, and layers must exist before initAvailableMapTypes swaps the
     * tile layer and the gesture detector takes the interchange layer's listener.
     */
    private void init(int layoutID) {
        useNewMap = AppConfig.getInstance().Map_UseOsmDroidMap;
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(layoutID, null);
        addView(v);

        mapBar = (MapBarView) findViewById(R.id.map_bar);
        // Any touch on the map bar is consumed. A press-down closes the overlay through its
        // listener, if one is set.
        mapBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (getOverlayListener() != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    getOverlayListener().onCloseOverlay(MapOverlay.this);
                }
                return true;
            }
        });

        // map overlay
        osmDroidMapView = (org.osmdroid.views.MapView) findViewById(R.id.map);
        osmDroidMapView.setMultiTouchControls(true);
        osmDroidMapView.setMapEventsReceiver(this);
        osmDroidMapView.setMapOverlay(this);
        osmDroidMapView.setStopOnInfoWindowsClickListener(this);
        osmDroidMapView.setTilesScaledToDpi(true);
        osmDroidMapView.setMapListener(this);

        // At construction mapActionListener is always null, so this branch runs.
        // setMapActionListener later replaces the listener on both maps.
        if (mapActionListener == null) {
            osmDroidMapView.setMapActionListener(this);
        } else {
            osmDroidMapView.setMapActionListener(mapActionListener);
        }
        // map overlay
        mapView = (MapSurfaceView) findViewById(R.id.map_surface_view);

        if (mapActionListener == null) {
            mapView.setMapActionListener(this);
        } else {
            mapView.setMapActionListener(mapActionListener);
        }

        // level controls
        mapLevelControls = (MapLevelControls) findViewById(R.id.map_level_controls);
        mapLevelControls.setLevel(0);
        mapLevelControls.setListener(this);
        zoomLevelText = (TextView)findViewById(R.id.map_overlay_zoomlevel);

        if (useNewMap) {
            osmDroidMapView.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.GONE);
        } else {
            osmDroidMapView.setVisibility(View.GONE);
            mapView.setVisibility(View.VISIBLE);
        }


        mapConfigLoader = new Handler();

        // create map config
        MapConfiguration mapConfig = (MapConfiguration) GlobalDataManager.getInstance().getGlobalValue("Map.Config");
        // A configuration stored globally under "Map.Config" is reused as is. Otherwise the first
        // non-null of the three configured files is used, tried in the order shown.
        if (mapConfig == null) {
            String configFile = AppConfig.getInstance().Map_Layer1_ConfigFile;
            if (configFile == null) {
                configFile = AppConfig.getInstance().Map_OSM_Layer1_ConfigFile;
            }
            if (configFile == null) {
                configFile = AppConfig.getInstance().Map_OSM_Inverse_Layer1_ConfigFile;
            }
            if (configFile == null) {
                return;
            }
            osmMapConfigruation = new MapConfiguration(configFile, new Runnable() {
                @Override
                public void run() {
                    osmDroidMapView.setMapConfig(osmMapConfigruation);
                }
            });
            osmMapConfigruation.startLoading(getContext());
            // This second configuration, built from the same file, is the one given to both views
            // below, while the one above only reaches osmdroid through its load callback.
            mapConfig = new MapConfiguration(configFile, new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        tileScaleFactor = 1.0f;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: a 320 dpi screen gives factor 2.0, a 240 dpi screen stays at 1.0.
        if (metrics.densityDpi > 300) {
            tileScaleFactor = 2.0f;
        }
        mapConfig.setTileScaleFactor(tileScaleFactor);
        mapView.setMapConfiguration(mapConfig);
        osmDroidMapView.setMapConfig(mapConfig);
        mapView.initTouchHandler();

        String baseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
        String extension = AppConfig.getInstance().Map_Layer1_Extension;
        String cacheName = "map";
        // The tile source falls back in the same order as the configuration file; the cache name
        // ("map", "osm", "osm_inverse") follows whichever base URL was chosen.
        if (baseUrl == null) {
            baseUrl = AppConfig.getInstance().Map_OSM_Layer1_BaseUrl;
            cacheName = "osm";
        }
        if (baseUrl == null) {
            baseUrl = AppConfig.getInstance().Map_OSM_Inverse_Layer1_BaseUrl;
            cacheName = "osm_inverse";
        }
        // This first tile layer is replaced almost at once, because initAvailableMapTypes below
        // switches to the first map type, which removes it.
        tileLayer = new TiledLayer(getContext(), mapView, mapConfig, baseUrl, extension, true, cacheName, true);
        mapView.getLayers().add(tileLayer);

        // Indoor vector data is added only on the surface map and starts filtered to level 0, the
        // same level the level controls start on.
        if (AppConfig.getInstance().Map_Indoor_Enabled && !useNewMap) {
            GISVectorLayer gis = new GISVectorLayer(getContext(), mapView, mapConfig, R.style.TooltipView);
            gis.setLevelFilter(0);
            gis.setMinVisibleZoomlevel(AppConfig.getInstance().Map_Indoor_MinZoomlevel);
            gis.setMaxVisibleZoomlevel(AppConfig.getInstance().Map_Indoor_MaxZoomlevel);
            mapView.addLayer(gis);
        }

        // route layer
        routeLayer = new LineLayer(getContext(), mapConfig);
        mapView.getLayers().add(routeLayer);

        // surrounding points
        String poiDrawClasses = AppConfig.getInstance().Map_Surroundings_POIDrawClasses;
        String gisPointDrawClasses = AppConfig.getInstance().Map_Surroundings_GisPointDrawClasses;
        surroundingsLayer = new SurroundingPointsLayer(getContext(), mapConfig, poiDrawClasses,
                gisPointDrawClasses, R.style.TooltipView, false);
        surroundingsLayer.setTooltipListener(this);
        surroundingsLayer.setMyMapView(mapView);
        mapView.getLayers().add(surroundingsLayer);

        // disruption reports
        disruptionReportLayer = new DisruptionReportLayer(getContext(), mapConfig,
                R.style.TooltipView);
        mapView.getLayers().add(disruptionReportLayer);

        // current position layer
        positionLayer = new CurrentPositionLayer(getContext(), mapConfig, 0x11ff0000, 0xffff0000, false);
        mapView.getLayers().add(positionLayer);

        // interchange/waypoints
        interchangeLayer = new PointLayer(getContext(), mapConfig, R.style.TooltipView, false);
        interchangeLayer.setTooltipListener(this);
        interchangeLayer.setMyMapView(mapView);
        mapView.getLayers().add(interchangeLayer);

        // Must follow the layer setup: switching map type pushes the new configuration into every
        // layer already added.
        initAvailableMapTypes();

        currentLocationOnDemandListener = new GlobalDataManager.CurrentOdvListener() {

            // Records whether any valid fix arrived during this on-demand update, so a warning is
            // logged only when none did.
            private boolean wasSuccessful = false;

            @Override
            public void onNewCurrentOdv(Odv current) {
                // Every valid fix recenters the map at the interchange zoom level, so the view
                // follows the position while updates run.
                if (current.hasValidCoordinates()) {
                    wasSuccessful = true;
                    setViewport(current.getCoordX(), current.getCoordY(),
                                AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
                }
            }

            @Override
            public void onUpdatesStopped(LocationErrors error) {
                if (!wasSuccessful) {
                    Log.w("GPS", "No position found!");
                }
            }
        };

        // toolbar
        mapToolbar = (MapToolbar) findViewById(R.id.map_toolbar);
        mapToolbar.setListener(this);
        // Makes the toolbar apply its current type selection right after its listener is set.
        mapToolbar.onOdvTypeSelectionChanged();

        // gesture detector for long press
        gestureDetector = new GestureDetector(getContext(), interchangeLayer.getGestureListener());
        gestureDetector.setIsLongpressEnabled(true);
        mapView.setGestureDetector(gestureDetector);

        TextView mapCopyright = (TextView) findViewById(R.id.map_overlay_copyright);
        if (mapCopyright != null) {
            // osm copyright
            if ("OSM".equalsIgnoreCase(AppConfig.getInstance().Map_Copyright) ||
                "OSM".equalsIgnoreCase(AppConfig.getInstance().Map_MapTypes)) {
                mapCopyright.setText(Html.fromHtml("\u00a9<a href=\"http://www.openstreetmap.org/copyright\">OpenStreetMap</a> contributors"));
                mapCopyright.setVisibility(View.VISIBLE);
                mapCopyright.setMovementMethod(LinkMovementMethod.getInstance());
            } else if (AppConfig.getInstance().Map_Copyright != null) {
                // other (custom) copyright
                mapCopyright.setText(Html.fromHtml(AppConfig.getInstance().Map_Copyright));
                mapCopyright.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Parses the comma-separated map-type list only once, or creates a single default type if the
     * list is empty. It starts loading every type's configuration on each call, then switches
     * silently to the first type.
     */
    protected void initAvailableMapTypes() {
        if (availableMapTypes == null) {
            availableMapTypes = new ArrayList<MapType>();
            String mapTypeDefs = AppConfig.getInstance().Map_MapTypes;
            if (mapTypeDefs != null && mapTypeDefs.length() != 0) {
                String[] mapTypes = mapTypeDefs.split(",");
                for (String mapType : mapTypes) {
                    // Each entry such as "a,b" yields one MapType per name, scaled by the same
                    // tile factor as the main configuration.
                    MapType mt = MapType.create(mapType);
                    mt.getMapConfig().setTileScaleFactor(tileScaleFactor);
                    availableMapTypes.add(mt);
                }
            } else {
                MapType mapType = new MapType();
                mapType.getMapConfig().setTileScaleFactor(tileScaleFactor);
                availableMapTypes.add(mapType);
            }
        }
        for (MapType mapType : availableMapTypes) {
            mapType.getMapConfig().startLoading(getContext());
        }
        switchMapType(availableMapTypes.get(0), false);
    }

    /**
     * Bound to the main looper, so anything posted here runs on the UI thread regardless of the
     * caller's thread.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper());

    // map level controls listener
    @Override
    public void onAvailableLevelsUpdated(View view, final ArrayList<Integer> levels) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // With one level or none, the controls are hidden, the surface map goes back to
                // level 0 and osmdroid to its no-level value.
                if (levels.size() > 1) {
                    Collections.sort(levels);
                    int min = levels.get(0);
                    int max = levels.get(levels.size() - 1);

                    mapLevelControls.setRange(min, max, osmDroidMapView);
                    if (mapView.getStructuralLevel() < min) {
                        MDVLogger.v("GISVectorLayer",
                                "Forced level " + min + "," + max + ": " + mapView.getStructuralLevel() + " -> " + min);
                        // onLevelChanged sets the level on both maps, so clamping the surface map
                        // also moves osmdroid to the same level.
                        onLevelChanged(min);
                        mapLevelControls.setLevel(min);
                    } else if (mapView.getStructuralLevel() > max) {
                        MDVLogger.v("GISVectorLayer",
                                "Forced level " + min + "," + max + ": " + mapView.getStructuralLevel() + " -> " + max);
                        onLevelChanged(max);
                        mapLevelControls.setLevel(max);
                    }
                    if (osmDroidMapView.getStructuralLevel() < min) {
                        MDVLogger.v("GISVectorLayer",
                                "Forced level " + min + "," + max + ": " + osmDroidMapView.getStructuralLevel() + " -> " + min);
                        onLevelChanged(min);
                        mapLevelControls.setLevel(min, osmDroidMapView);
                    } else if (osmDroidMapView.getStructuralLevel() > max) {
                        MDVLogger.v("GISVectorLayer",
                                "Forced level " + min + "," + max + ": " + osmDroidMapView.getStructuralLevel() + " -> " + max);
                        onLevelChanged(max);
                        mapLevelControls.setLevel(max, osmDroidMapView);
                    }
                    mapLevelControls.setVisibility(View.VISIBLE);
                } else {
                    mapLevelControls.setVisibility(View.INVISIBLE);
                    mapView.setStructuralLevel(0);
                    osmDroidMapView.setStructuralLevel(Overlay.NO_STRUCTURAL_LEVEL);
                }
            }
        };
        // The work is posted to the main looper because it changes views.
        uiHandler.post(runnable);
    }


    @Override
    public void onComingToFront() {
        super.onComingToFront();
        // Resuming retries configuration loading, re-registers the position layer with the main
        // loop and the orientation sensor at game rate, and restarts drawing if it was paused.
        checkMapConfig();
        if (positionLayer != null) {
            MainLoop.getInstance().addListener(positionLayer);
            SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            sm.registerListener(positionLayer, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                    SensorManager.SENSOR_DELAY_GAME);
        }
        if (!mapView.isRunning()) {
            mapView.resumeDrawing();
        }
    }

    @Override
    public boolean onContextMenuShown(MapSurfaceView mapView, Odv odv, double topLeftX,
            double topLeftY) {
        // The overlay itself shows no context menu and reports the event as not handled.
        return false;
    }

    /**
     * Mirrors onComingToFront: drawing pauses and the position layer is detached from the main
     * loop and the sensor before the superclass is notified.
     */
    @Override
    public void onGoingInBackground() {
        mapView.pauseDrawing();
        if (positionLayer != null) {
            MainLoop.getInstance().removeListener(positionLayer);
            SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            sm.unregisterListener(positionLayer);
        }
        super.onGoingInBackground();
    }

    @Override
    public void onLevelChanged(int newLevel) {
        mapView.setStructuralLevel(newLevel);
        osmDroidMapView.setStructuralLevel(newLevel);
    }

    @Override
    public boolean onMapToolbarCurrentPositionClicked(boolean isChecked) {
        if (isChecked) {
            // set viewport to current position
            setViewportToCurrentPosition();
        }
        // Always returns false, even after moving to the current position.
        return false;
    }

    @Override
    public void onMapToolbarMapTypeClicked() {
        showMapTypeDialog();
    }

    @Override
    public void onMapToolbarPoiDrawingClassesChanged(String poiDrawClasses,
            boolean showStops) {
    }

    @Override
    public void onNewCurrentOdv(Odv current) {
        // The map bar is updated only when the location has a name or a place name, so nameless
        // fixes keep the previous text.
        if (current.getName().length() > 0 || current.getPlaceName().length() > 0) {
            mapBar.setText(current.getFullName());
        }
        if (moveToCurrentLocation) {
            setViewportToCurrentPosition();
            moveToCurrentLocation = false;
        }
    }

    public void onNewCurrentOdv(String text) {
        mapBar.setText(text);
    }

    /**
     * Stores the tooltip's location globally under "SelectedOdv" and, if an overlay listener
     * exists, sends it a tooltip-clicked command carrying the same location.
     */
    @Override
    public void onTooltipClicked(Tooltip source) {
        GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", source.getOdv());
        if (getOverlayListener() != null) {
            Command cmd = new Command(COMMAND_TOOLTIP_CLICKED);
            cmd.setParameter(PARAMETER_TOOLTIP_ODV, source.getOdv());
            getOverlayListener().onCommandTriggered(this, cmd);
        }
    }

    @Override
    public void onTooltipOpened(Tooltip source) {
        // center on POI if configured
        if (AppConfig.getInstance().Map_CenterOnPOIClick) {
            mapView.setViewport(source.getOdv().getCoordX(), source.getOdv().getCoordY());
        }
    }

    @Override
    public void onUpdatesStopped(LocationErrors error) {
    }

    @Override
    public void onZoomlevelChanged(MapSurfaceView mapView, int newZoomlevel) {
    }

    /**
     * Only points in the interchange layer can be opened this way.
     */
    public void openTooltip(Odv odv) {
        interchangeLayer.openTooltip(odv);
    }

    public void removeAllFromMap() {
        routeLayer.removeAll();
        interchangeLayer.removeAll();
    }

    public void setMapBar(MapBarView mapBar) {
        this.mapBar = mapBar;
    }

    /**
     * Clears earlier content before drawing. If any required point lacks coordinates, the partial
     * result stays on the map and an error toast is posted to the main thread.
     */
    public void setTrip(Trip trip) {
        routeLayer.removeAll();
        interchangeLayer.removeAll();
        if (!addTrip(trip)) {
            // Error toast
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), I18n.get("MapRouteCouldNotBeDisplayed"), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Draws the whole line stop sequence when it has stops and routes, then always adds the
     * departure point with its tooltip open. Without a sequence, only the departure point is
     * shown.
     */
    public void setDeparture(Departure departure) {
        routeLayer.removeAll();
        interchangeLayer.removeAll();
        LineStopSequence lss = departure.getLine().getLineStopSequence();
        if (lss != null && lss.getStops().size() > 0 && lss.getRoutes().size() > 0) {
            // add route with correct color
            String otdName = departure.getLineName().replaceAll(" ", "_");
            int navColor = -1426128896;
            int colorId = getContext().getResources().getIdentifier("mot_" + otdName, "color", getContext().getPackageName());
            if (colorId == 0) {
                colorId = getContext().getResources().getIdentifier("mot" + departure.getMot(), "color", getContext().getPackageName());
            }
            if (colorId != 0) {
                navColor = getContext().getResources().getColor(colorId);
            }

            for (Route route : lss.getRoutes()) {
                routeLayer.addPath(route, navColor, false);
            }

            // The first and last stops of the sequence act as start and end markers, with platform
            // text cleared and type set to stop.
            Odv start = lss.getStops().get(0);
            start.setPlatformString("");
            start.setType(Odv.TYPE_ODV_STOP);
            //Stop zwei
            Odv destination = lss.getStops().get(lss.getStops().size() - 1);
            destination.setPlatformString("");
            destination.setType(Odv.TYPE_ODV_STOP);

            Bitmap img = ImageHelper.getLineIcon(getContext(), departure.getLine());
            if (img != null) {
                start.setIcon(img);
                destination.setIcon(img);
            } else {
                start.setIcon(ImageHelper.getBitmap(getContext(), "stop"));
                destination.setIcon(ImageHelper.getBitmap(getContext(), "stop"));
            }
            interchangeLayer.addPoint(start, false);
            interchangeLayer.addPoint(destination, false);

            StringBuilder departurePointBuilder = new StringBuilder();
            departurePointBuilder.append(departure.getLineName());
            departurePointBuilder.append(" ");

            String linestopSequencedescription = departure.getLine().getLineStopSequence().getDescription();
            if (linestopSequencedescription != null && !"".equals(linestopSequencedescription)) {
                departurePointBuilder.append(linestopSequencedescription);
            } else {
                departurePointBuilder.append(start.getNameWithoutPlatform() + " -> " + destination.getNameWithoutPlatform());
            }
            departurePointBuilder.toString();
        }

        // add departure point as waypoint
        Odv departurePoint = departure.getDeparturePoint().copy();
        // The configuration chooses the point's own type icon over the line icon; if no line icon
        // exists, the mode icon is used.
        if (AppConfig.getInstance().Map_Departures_ShowOnMap_UseOdvIcon) {
            departurePoint.setIcon(ImageHelper.getBitmap(getContext(), departurePoint.getType()));
        } else {
            Bitmap img = ImageHelper.getLineIcon(getContext(), departure.getLine());
            if (img != null) {
                departurePoint.setIcon(img);
            } else {
                departurePoint.setIcon(ImageHelper.getBitmap(getContext(), "mot" + departure.getMot()));
            }
        }
        interchangeLayer.addPoint(departurePoint, true);
    }

    public void setViewport(double x, double y, int z) {
        mapView.setViewport(x, y, z);
    }

    /**
     * Jumps to the last known position if it has coordinates, then requests fresh updates for up
     * to 30000 ms; the on-demand listener recenters on each valid fix.
     */
    public void setViewportToCurrentPosition() {
        Odv current = GlobalDataManager.getInstance().getCurrentOdv();
        if (current.hasValidCoordinates()) {
            setViewport(current.getCoordX(), current.getCoordY(),
                    AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
        }
        // start location update for max 30 seconds
        GlobalDataManager.getInstance().startLocationListeners(currentLocationOnDemandListener,
                30000);
    }

    /**
     * Shows a single-choice list and passes the command at the chosen position to the listener, so
     * commands must have at least as many entries as itemLabels. A null or empty label list shows
     * nothing, and the listener is never called.
     */
    public void showDialogChoice(String title, ArrayList<String> itemLabels,
            final ArrayList<String> commands, final MdvTabActivity.DialogResponseListener listener) {
        if (itemLabels != null && itemLabels.size() != 0) {
            final CharSequence[] items = new CharSequence[itemLabels.size()];
            for (int i = 0; i < itemLabels.size(); i++) {
                items[i] = itemLabels.get(i);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(title);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    try {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onItemSelected(commands.get(item));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onCancel();
                        }
                    } catch (Exception ex) {

                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Offers one entry per available map type, with commands of the form "!!maptype_" plus the
     * list index.
     */
    public void showMapTypeDialog() {
        String title = I18n.get("ChooseWhichMap");
        ArrayList<String> labels = new ArrayList<String>();
        final ArrayList<String> commands = new ArrayList<String>();
        for (int j = 0; j < availableMapTypes.size(); j++) {
            MapType mapType = availableMapTypes.get(j);
            labels.add(getContext().getString(mapType.getLocalizedName()));
            commands.add("!!maptype_" + (j));
        }
        showDialogChoice(title, labels, commands, new MdvTabActivity.DialogResponseListener() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onItemSelected(String chosenCommand) {
                // "!!maptype_2" splits on "_" into ["!!maptype", "2"], which selects the map type
                // at index 2 and switches to it with a progress dialog.
                if (!chosenCommand.equals("Map") && chosenCommand.startsWith("!!maptype")) {
                    String[] parts = chosenCommand.split("_");
                    MapType mapType = availableMapTypes.get(Integer.parseInt(parts[1]));
                    switchMapType(mapType, true);
                }
            }
        });
    }

    /**
     * Swaps the surface map's configuration and tile layer on a background task, with an optional
     * progress dialog shown before and dismissed after.
     */
    protected void switchMapType(final MapType mapType, final boolean showDialog) {
        AsyncTask<Void, Void, Void> switcher = new AsyncTask<Void, Void, Void>() {
            ProgressDialog dialog = null;

            @Override
            protected Void doInBackground(Void... params) {
                // A looper is prepared for the worker thread if it lacks one.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }

                // change map config and tile layer
                if (mapType.getMapConfig() == null || mapType.getMapConfig().getZoomlevels().size() == 0) {
                    mapView.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "No valid map config!",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // The old tile layer is reset, its caches removed and the layer taken off the map
                // before the new one is created.
                if (tileLayer != null) {
                    tileLayer.reset();
                    tileLayer.removeCaches();
                    mapView.removeLayer(tileLayer);
                }
                mapView.setMapConfiguration(mapType.getMapConfig());
                tileLayer = new TiledLayer(mapView.getContext(), mapView, mapType.getMapConfig(), mapType.getMapBaseUrl(), mapType.getMapExtension(), false, mapType.getCacheName(), true);
                // The new tile layer goes to the front of the layer list, ahead of the route and
                // point layers, when other layers already exist.
                if (mapView.hasLayers()) {
                    mapView.addLayer(0, tileLayer);
                } else {
                    mapView.addLayer(tileLayer);
                }
                // Every layer, the new tile layer included, takes the new configuration so
                // projections stay consistent.
                for (RotatableLayer layer : mapView.getLayers()) {
                    layer.setMapConfig(mapType.getMapConfig());
                }
                // The new layer gets the current view size and rotation is turned off before all
                // layers are refreshed.
                tileLayer.setSize(mapView.getWidth(), mapView.getHeight());
                mapView.setMapRotationEnabled(false);
                mapView.updateAllLayers();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            protected void onPreExecute() {
                if (showDialog) {
                    String message = getContext().getString(R.string.map_type_switching);
                    message = message + " " + getContext().getString(mapType.getLocalizedName());
                    message = message + ". " + getContext().getString(R.string.please_wait_text);

                    dialog = new ProgressDialog(getContext());
                    dialog.setMessage(message);
                    dialog.setIndeterminate(true);

                    dialog.show();
                }
            }
        };
        switcher.execute();
    }

    public void updateMap() {
        mapView.updateAllLayers();
    }

    public void zoomToRoute(Trip trip) {
        mapView.zoomToRoute(trip);
    }

    public void zoomToRoute(Trip trip, int width, int height) {
        mapView.zoomToRoute(trip, width, height);
    }

    @Override
    public String getLabel() {
        return I18n.get("Map");
    }

    public MapSurfaceView.MapActionListener getMapActionListener() {
        return mapActionListener;
    }

    /**
     * Replaces the listener on both maps; it also becomes the target of showContextForOdv.
     */
    public void setMapActionListener(MapSurfaceView.MapActionListener mapActionListener) {
        this.mapActionListener = mapActionListener;
        // Both maps get the new listener.
        mapView.setMapActionListener(this.mapActionListener);
        osmDroidMapView.setMapActionListener(this.mapActionListener);
    }


    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        return false;
    }

    /**
     * A long press on the osmdroid map becomes a location at the pressed coordinates on the
     * current structural level, which is sent to a stop-finder request. The press is still
     * reported as not handled.
     */
    @Override
    public boolean longPressHelper(GeoPoint p) {
        Odv odv = new Odv(p.getLongitude(), p.getLatitude());
        odv.setLevel(osmDroidMapView.getStructuralLevel());
        fireStopFinderrequest(getContext(), odv);
        return false;
    }

    /**
     * The request reports back to this overlay through onResponseReceived.
     */
    public void fireStopFinderrequest(Context context, Odv odv) {
        StopFinderRequest nameVerifier = new StopFinderRequest(odv.getCoordX(), odv.getCoordY(),
                odv.getLevel(), "MRCV", true, this);
        nameVerifier.start();
    }

    @Override
    public void onAborted(HttpRequest request) {

    }

    @Override
    public void onContentUpdate(HttpRequest request) {

    }

    /**
     * The first match is shown. With no matches, a placeholder location named as unknown is shown
     * instead.
     */
    @Override
    public void onResponseReceived(HttpRequest request) {
        StopFinderRequest sf = (StopFinderRequest) request;
        if (sf.getPossibleMatches() == null || sf.getPossibleMatches().size() <= 0) {
            Odv odv = new Odv();
            odv.setName(I18n.get("UnknownPoint"));
            showContextForOdv(odv);
        } else {
            Odv odv = sf.getPossibleMatches().get(0);
            showContextForOdv(odv);
        }
    }

    /**
     * Hands the location to the map action listener through the uiThread handler; nothing happens
     * when no listener is set.
     */
    public void showContextForOdv(final Odv odv) {
        if (mapActionListener != null) {
            uiThread.post(new Runnable() {

                @Override
                public void run() {
                    mapActionListener.onContextMenuShown(null, odv, 0, 0);
                }
            });
        }
    }

    @Override
    public boolean onScroll(ScrollEvent event) {
        return false;
    }

    /**
     * Shows the osmdroid zoom level in the text view, if the layout has one, without consuming the
     * event.
     */
    @Override
    public boolean onZoom(ZoomEvent event) {
        if (zoomLevelText != null) {
            zoomLevelText.setText("Zoomlevel " + osmDroidMapView.getZoomLevel());
        }
        return false;
    }

    /**
     * For stops, shows a waiting text, asks the listener to show the context and closes the
     * window, returning false. Any other point only closes the window and returns true.
     */
    @Override
    public boolean onInfoWindowClick(Marker marker, org.osmdroid.views.MapView mapView) {
        if (Odv.TYPE_ODV_ANY_STOP.equals(marker.odv.getType()) ||
            Odv.TYPE_ODV_STOP.equals(marker.odv.getType())) {
            // stops can be queried
            marker.setSubDescription(I18n.get("PleaseWait"));
            showContextForOdv(marker.odv);
            marker.mDefaultInfoWindow.close();
            return false;
        }

        // other points: just close the info window
        marker.mDefaultInfoWindow.close();
        return true;
    }
}

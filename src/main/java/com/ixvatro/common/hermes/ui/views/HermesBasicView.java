/*
 * Builds the shared base for the Hermes trip-guidance panels, one per trip event, with a text area
 * and an optional map. The static create factory picks a subclass from the event's action, and
 * subclasses then fill containerLayout, either through createOsmdroidMap or through the older
 * createMap path, as useNewMap selects. A single osmdroid MapView and its configuration are held
 * in static fields, so every panel moves that one map into its own container and reconfigures it
 * instead of building a new one. Orientation-sensor readings are smoothed and turned into map
 * rotation. Warning bounces, header fades, the next/previous strip and a progress dialog complete
 * the shared UI.
 */
package com.ixvatro.common.hermes.ui.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesControllerObserver;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapLevelControls;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.CurrentPositionLayer;
import com.ixvatro.common.map.layer.GISVectorLayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.ui.views.AdditionalInformationHeader;
import com.ixvatro.common.ui.views.tripevent.TripEventDetailView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.RunningAverage;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;

import org.osmdroid.bonuspack.overlays.CurrentPositionOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Abstract base for every Hermes panel. It acts as listener for map actions, level controls, the
 * orientation sensor and osmdroid map and tap events, so the map views and the sensor manager call
 * straight back into it.
 */
public abstract class HermesBasicView extends RelativeLayout implements MapSurfaceView.MapActionListener, MapLevelControls.MapLevelControlListener, SensorEventListener, MapEventsReceiver, MapListener
{
	/**
	 * Global switch read while views are built: it adds a zoom-level label, debug colours and
	 * tap-to-warn, so it must be set before the views are created.
	 */
	public static boolean HERMES_DEBUGGING_ENABLED = false;
	
	/**
	 * Preference key for the rotation mode; the three constants below are the values stored under
	 * it.
	 */
	public static String HERMES_CONTROL_AUTO_ROTATE = "HermesControlAutoRotate";
	public static String ROTATION_STATUS_NORTH = "North";
	public static String ROTATION_STATUS_COMPASS = "Compass";
	public static String ROTATION_STATUS_WALK = "Walk";
	/**
	 * Holds one of North, Compass or Walk. onSensorChanged compares it case-sensitively and
	 * setAutoRotateStatus compares it ignoring case.
	 */
	protected String autoRotateStatus;
	
	/**
	 * Inner container found inside the inflated layout; all map, control and strip views are added
	 * here rather than to this view.
	 */
	protected RelativeLayout containerLayout;
	protected int viewPadding;
	private TextView headerView;
	private boolean expanded;
	
	private HermesControllerObserver controllerObserver;
	private boolean isDebugMode = false;
	
	protected HermesManualConfirmationView manualConfirmationView;
	
	protected HermesEventHeader eventHeader;
	protected RelativeLayout rootViewGroup;
	public static final float PREFERRED_HEIGHT_DP = 111f; //dp
	protected HermesTripEvent hermesTripEvent;
	private HermesTripEvent previousTripEvent = null;
	protected int textColor = Color.BLACK;
	protected int locationColor = Color.DKGRAY;
	protected float normalFontSize = 14f;
	protected float locationFontSize = 14f;
	
	private MapSurfaceView mapView;
	private LineLayer routeLayer;
	private PointLayer pointLayer;
	private CurrentPositionLayer positionLayer;
	protected MapLevelControls mapLevelControls;
	private MapConfiguration mapConfig;
	/**
	 * Defaults to TEXT. Level handling and viewport moves only act once this is MAP.
	 */
	private HermesViewMode viewMode = HermesViewMode.TEXT;
	private int currentChildEventIndex;
	/**
	 * 1 normally, 2 on screens above 300 dpi; only set by createMap.
	 */
	private float tileScaleFactor;
	public enum HermesViewMode {TEXT, MAP, AUGMENTED_REALITY};
    
	protected AdditionalInformationHeader additionalInformationHeader;
	
    Animation fadeIn = new AlphaAnimation(0, 1);
    Animation fadeOut = new AlphaAnimation(1, 0);
    
    /**
     * Smooths compass azimuth readings (built with 10). onSensorChanged resets it whenever the
     * sign of the reading flips.
     */
    private final RunningAverage rotation = new RunningAverage(10);
    private TextView zoomLevelTextView;
    public LinearLayout currentActionView;
    public TripEventDetailView currentActionViewController;
    
    protected LinearLayout nextPrevEventView;
    /**
     * Static, so one map instance outlives and is shared by all panels. Each panel takes it over
     * in createOsmdroidMap/resumeMap until detachMapViewFromHermes drops it.
     */
    protected static MapView osmDroidMapView;
    /**
     * Set only when the shared map is first built; later panels reuse it in resumeMap so the
     * config is not loaded again.
     */
    private static MapConfiguration sharedMapConfig;
    
    /**
     * Static height of the debug zoom label, measured once, used as the bottom margin of the level
     * controls; it stays 0 unless debugging has built that label.
     */
    public static int measuredBottomTextHeight = 0;
    
    private CurrentPositionOverlay currentLocationOverlay;
    private ResourceProxyImpl mResourceProxy;
    /**
     * True while the shared map sits in this panel's container. removeCurrentViews clears it;
     * resumeMap and createOsmdroidMap set it.
     */
    protected boolean isMapAdded = false;
    /**
     * Chooses the osmdroid path (true) over the MapSurfaceView path in sensors, levels, viewport
     * and attach/detach handling.
     */
    protected boolean useNewMap = true;
    protected final String eventHeaderImageName = "";
    private ImageView prev;
    private ImageView next;
    private boolean isAutoRotateEnabled;
    private TextView osmCopyrightText;
    
    
	/**
	 * All three constructors run the same steps: read the auto-rotate flag (default true), bind
	 * handler to the main looper, store the event, then init().
	 */
	public HermesBasicView(Context context, AttributeSet attrs, int defStyle, HermesTripEvent tripEvent) {
		super(context, attrs, defStyle);
		isAutoRotateEnabled = ProfileManager.getInstance().getAppPreferences().getBoolean("HermesControlAutoRotateEnabled", true);
		
		// Bound to the main looper so the Runnables posted by the viewport setters run on the UI
		// thread whatever thread calls them.
		handler = new Handler(Looper.getMainLooper());
		this.hermesTripEvent = tripEvent;
		init();
	}

	public HermesBasicView(Context context, AttributeSet attrs, HermesTripEvent tripEvent) {
		super(context, attrs);
		isAutoRotateEnabled = ProfileManager.getInstance().getAppPreferences().getBoolean("HermesControlAutoRotateEnabled", true);
		
		handler = new Handler(Looper.getMainLooper());
		this.hermesTripEvent = tripEvent;
		init();
	}

	public HermesBasicView(Context context, HermesTripEvent tripEvent) {
		super(context);
		isAutoRotateEnabled = ProfileManager.getInstance().getAppPreferences().getBoolean("HermesControlAutoRotateEnabled", true);
		
		handler = new Handler(Looper.getMainLooper());
		this.hermesTripEvent = tripEvent;
		init();
	}
	
	protected void removeCurrentViews(){
		containerLayout.removeAllViews();
		isMapAdded = false;
	}

	/**
	 * Lets the shared map clean itself up on detach, runs onDetach and clears the static
	 * reference, so the next createOsmdroidMap builds a fresh map and config.
	 */
	public static void detachMapViewFromHermes(){
		if(osmDroidMapView != null){
			osmDroidMapView.setAutomaticallyCleanUpOnDetach(true);
			osmDroidMapView.onDetach();
			osmDroidMapView = null;
		}
	}
	
	/**
	 * Chooses the panel class from the event's action. STARTING_AT returns null, so callers must
	 * handle that. EXIT_VEHICLE, WALK/WALK_ARRIVE and ENTER_VEHICLE look up the route of the
	 * event's partial trip. Any action not listed falls through to the public transport view.
	 * Every panel that is built gets the previous event.
	 */
	public static HermesBasicView create(Context context, HermesTripEvent hermesTripEvent, HermesTripEvent previousTripEvent, HermesTripEvent nextTripEvent, Trip trip){
		TripEvent.Action action = hermesTripEvent.getTripEvent().getAction();
		HermesBasicView view;

		if (action.equals(TripEvent.Action.STARTING_AT)){
			view = null;
		} else if (action.equals(TripEvent.Action.REACHED_DESTINATION)){
			view = new HermesDestinationView(context, hermesTripEvent);
		} else if (action.equals(TripEvent.Action.EXIT_VEHICLE)){
			int partialTripIndex = hermesTripEvent.getTripEvent().getPartialTripIndex();
            PartialTrip pt = trip.getPartialTrip(partialTripIndex);
            Route route = pt.getRoute();
			view = new HermesExitVehicleView(context, hermesTripEvent, route);
		} else if (action.equals(TripEvent.Action.WALK_ARRIVE) ||
		           action.equals(TripEvent.Action.WALK) ){
			
			HermesWalkITView walkView = new HermesWalkITView(context, hermesTripEvent);
			
			int partialTripIndex = hermesTripEvent.getTripEvent().getPartialTripIndex();
			PartialTrip pt = trip.getPartialTrip(partialTripIndex);
			Route route = pt.getRoute();
			
			//determine estimated walk speed
            long dur = pt.getArrivalStamp() - pt.getDepartureStamp();
			float estimatedWalkSpeed = route.getRouteLength() / dur;
			walkView.setEstimatedWalkSpeed(estimatedWalkSpeed);
			
			// The walk view is primed with the next event and this route, and refreshed once for
			// the current time, before being returned.
			walkView.setDisplayedPartialTrip(nextTripEvent, route); 
			walkView.timerUpdate( System.currentTimeMillis() );
			view = walkView;
		} else if (action.equals(TripEvent.Action.ENTER_VEHICLE)){
            int partialTripIndex = hermesTripEvent.getTripEvent().getPartialTripIndex();
            PartialTrip pt = trip.getPartialTrip(partialTripIndex);
            Route route = pt.getRoute();
			view = new HermesEnterVehicleView(context, hermesTripEvent, route);
		} else {
			view = new HermesPublicTransportView(context, hermesTripEvent);
		}
		
		if (view != null) {
			view.setPreviousTripEvent(previousTripEvent);
		}
		return view;
	}
	
	public ViewGroup getEventHeader() {
		return eventHeader;
	}

	public void setEventHeader(HermesEventHeader eventHeader) {
		this.eventHeader = eventHeader;
	}

	/**
	 * Only acts on the osmdroid path; the MapSurfaceView path draws the route through routeLayer
	 * instead.
	 */
	protected void addCurrentTripToMap(){
		if(useNewMap){
			getOsmDroidMapView().setTrip(false);
		}
	}
	
	public void approachingTripEvent(HermesTripEvent tripEvent) {
		
	}

	/**
	 * Older map path: starts loading the map configuration asynchronously, which calls
	 * onMapConfigLoaded, then builds a MapSurfaceView. Tile, GIS vector, route line, point and
	 * current-position layers are added in that order, and level controls sit bottom-left.
	 * layoutIDAboveMap is not read here.
	 */
	protected void createMap(Runnable onMapConfigLoaded,
	        int layoutIDAboveMap) {

		String mapBaseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
		String mapConfigFile = AppConfig.getInstance().Map_Layer1_ConfigFile;
		String tiledLayerExtension = AppConfig.getInstance().Map_Layer1_Extension;
		
		tileScaleFactor = 1;
		
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    // Example: a 420 dpi screen gives factor 2, a 240 dpi screen keeps 1.
	    if (metrics.densityDpi > 300) {
	      tileScaleFactor = 2;
	    }
		
		mapConfig = new MapConfiguration(mapConfigFile, onMapConfigLoaded);
		mapConfig.setTileScaleFactor(tileScaleFactor);
		mapConfig.startLoading(getContext());
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
		        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		mapView = new MapSurfaceView(getContext(), mapConfig, false);
		mapView.setMapActionListener(this);
		mapView.setMapRotationEnabled(false);
		mapView.setId(UIHelper.findUnusedId(containerLayout));
		mapView.setLayoutParams(layoutParams);

		mapView.initTouchHandler();
		mapView.resumeDrawing();
		
		TiledLayer layer = new TiledLayer(getContext(), containerLayout, mapConfig, mapBaseUrl, tiledLayerExtension, false, "map", true);
		mapView.addLayer(layer);

		GISVectorLayer gisVector = new GISVectorLayer(getContext(), mapView, mapConfig, R.style.TooltipView);
		mapView.addLayer(gisVector);
		
		routeLayer = new LineLayer(getContext(), getMapConfig());
		getMapView().addLayer(routeLayer);
		
		pointLayer = new PointLayer(getContext(), mapConfig, R.style.TooltipView, false, false);
		mapView.addLayer(pointLayer);
		
		positionLayer = new CurrentPositionLayer(getContext(), mapConfig, 0x11FF0000, Color.RED, true);
		mapView.addLayer(positionLayer);

		mapLevelControls = new MapLevelControls(getContext());
		RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams1.addRule(ALIGN_PARENT_BOTTOM);
		layoutParams1.addRule(ALIGN_PARENT_LEFT);
		mapLevelControls.setLayoutParams(layoutParams1);
		mapLevelControls.setLevel(0);
		mapLevelControls.setListener(this);
		
		SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		// Both this view (for rotation) and the position layer receive orientation readings, and
		// the layer is also ticked by MainLoop. onDetachedFromWindow removes these registrations.
		sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
		sm.registerListener(positionLayer, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
		MainLoop.getInstance().addListener(positionLayer);
		
		containerLayout.addView(mapView);
	    containerLayout.addView(mapLevelControls);
	}
	

	/**
	 * Builds the bottom strip: an optional left arrow, the current-action panel and an optional
	 * right arrow, weighted 1:8:1. The arrows ask the controller observer to jump to the previous
	 * or next event, if one is set. The panel first shows the first child event, so
	 * hermesTripEvent must have at least one child.
	 */
	protected LinearLayout createNextPrevViews(boolean includeArrows){
		int padding = UIHelper.convertDpToPixelAsInt(16, getContext());
		LinearLayout nextPrev = new LinearLayout(getContext());
		nextPrev.setOrientation(LinearLayout.HORIZONTAL);
		nextPrev.setMinimumHeight(UIHelper.convertDpToPixelAsInt(48, getContext()));
		nextPrev.setGravity(Gravity.CENTER_VERTICAL);
		nextPrev.setBackgroundColor(Color.parseColor("#59000000"));
		nextPrev.setId(UIHelper.findUnusedId(containerLayout));
		
		if(includeArrows){
			// prev and next are replaced on every call, so updateNextPrevArrows only affects the
			// strip built last.
			prev = new ImageView(getContext());
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			linearParams.gravity = Gravity.CENTER_VERTICAL;
			linearParams.weight = 1f;
			prev.setId(UIHelper.findUnusedId(containerLayout));
			prev.setLayoutParams(linearParams);
			prev.setPadding(padding, 0, 8, 0);
			prev.setImageResource(R.drawable.arrow_left);
			prev.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(getHermesControllerObserver() != null){
						getHermesControllerObserver().onJumpToPreviousTripEvent(false);
					}
				}
			});
			nextPrev.addView(prev);
		}
		
		
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		linearParams.weight = 8f;
		
		
		currentActionView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.hermes_on_map_walk_instruction, null);
		currentActionView.setId(UIHelper.findUnusedId(containerLayout));
		currentActionView.setLayoutParams(linearParams);
		currentActionView.setPadding(padding, 0, padding, 0);
		currentActionViewController = new TripEventDetailView();
		currentActionViewController.init(currentActionView,getContext());
		currentActionViewController.displayContent(hermesTripEvent.getChilds().get(0).getTripEvent());
		nextPrev.addView(currentActionView);
		
		if(includeArrows){
			next = new ImageView(getContext());
			LinearLayout.LayoutParams linearParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		    linearParams1.weight = 1;
		    linearParams1.gravity = Gravity.CENTER_VERTICAL;
		    next.setId(UIHelper.findUnusedId(containerLayout));
			next.setLayoutParams(linearParams1);
			next.setPadding(8, 0, padding, 0);
			next.setImageResource(R.drawable.arrow_right);
			next.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(getHermesControllerObserver() != null){
						getHermesControllerObserver().onJumpToNextTripEvent(false);
					}
				}
			});
			nextPrev.addView(next);
			nextPrev.requestLayout();
		}
		return nextPrev;
	}
	
	/**
	 * Reconfigures the shared map for this panel: it points the listeners back to this view,
	 * applies the layout rule, replaces the position overlay and takes over the shared config. It
	 * then moves the map into this container, after removing it from any previous parent, because
	 * a view can only have one parent.
	 */
	private void resumeMap(int layoutIDAboveMap) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if(layoutIDAboveMap != 0){
			layoutParams.addRule(ABOVE, layoutIDAboveMap);
		}
		
		osmDroidMapView.setMapActionListener(this);
		osmDroidMapView.setLayoutParams(layoutParams);
		osmDroidMapView.setMapEventsReceiver(this);
		osmDroidMapView.setMapListener(this);
		
		// The old panel's overlay is removed and a new one is bound to this panel's context, so
		// exactly one position overlay remains on the map.
		osmDroidMapView.removeCurrentPositionOverlay();
		mapConfig = sharedMapConfig;
	
		currentLocationOverlay = new CurrentPositionOverlay(getContext(),mapConfig, 0x11FF0000, Color.RED,false,osmDroidMapView);
		currentLocationOverlay.setzOrder(5);
		osmDroidMapView.getOverlayManager().add(currentLocationOverlay);
		
		// add the map view to the container only once; the view of a page left with its map shown
		// still holds it
		if(!isMapAdded){
			if(osmDroidMapView.getParent() != null){
				((ViewGroup) osmDroidMapView.getParent()).removeView(osmDroidMapView);
			}
			containerLayout.addView(osmDroidMapView);
			isMapAdded = true;
		}
	}
	
	protected boolean createOsmdroidMap(Runnable onMapConfigLoaded, int layoutIDAboveMap, boolean addNextEventView) {
		
		boolean isNewMapCreated = false;
		
		// The previous overlay is unregistered first, because a new overlay replaces it below;
		// without this the old one would still receive sensor and loop callbacks.
		if(currentLocationOverlay != null){
			SensorManager oldSm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
			oldSm.unregisterListener(currentLocationOverlay);
			MainLoop.getInstance().removeListener(currentLocationOverlay);
		}
		
		if(osmDroidMapView == null){
			String mapBaseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
			String mapConfigFile = AppConfig.getInstance().Map_Layer1_ConfigFile;
			String tiledLayerExtension = AppConfig.getInstance().Map_Layer1_Extension;
			
			mapConfig = new MapConfiguration(mapConfigFile, onMapConfigLoaded);
			sharedMapConfig = mapConfig;
			mapConfig.startLoading(getContext());
	
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			if(layoutIDAboveMap != 0){
				layoutParams.addRule(ABOVE, layoutIDAboveMap);
			}
			mResourceProxy = new  ResourceProxyImpl(getContext());
			osmDroidMapView = new MapView(getContext(), mResourceProxy);
			osmDroidMapView.setMultiTouchControls(true);
			osmDroidMapView.setMapActionListener(this);
			osmDroidMapView.setLayoutParams(layoutParams);
			
			osmDroidMapView.setMapEventsReceiver(this);
			osmDroidMapView.setAutomaticallyCleanUpOnDetach(false);
			osmDroidMapView.setTilesScaledToDpi(true);
			
			osmDroidMapView.setMapListener(this);
			// The map is given the same config object that was just stored in sharedMapConfig, so
			// later panels reuse exactly this config.
			osmDroidMapView.setMapConfig(mapConfig);
				
			osmDroidMapView.startMap();
			

			currentLocationOverlay = new CurrentPositionOverlay(getContext(),mapConfig, 0x11FF0000, Color.RED,false,osmDroidMapView);
			currentLocationOverlay.setzOrder(5);
			osmDroidMapView.getOverlayManager().add(currentLocationOverlay);
			isNewMapCreated = true;
			
		}else{
			if(onMapConfigLoaded != null){
				onMapConfigLoaded.run();
			}
		}
		
		if(isNewMapCreated){
			containerLayout.addView(osmDroidMapView);
			this.isMapAdded = true;
		}else{
			//clean up points in the map
			getOsmDroidMapView().removeAllPoints();
			resumeMap(layoutIDAboveMap);
		}
		
		// Each panel starts north-up; rotation is applied later by the sensor or by
		// setAutoRotateStatus.
		osmDroidMapView.setMapOrientation(0);
		RelativeLayout.LayoutParams layoutParams; 
		if (HERMES_DEBUGGING_ENABLED) {
			
			// An id is taken on every call but only assigned when the label is first created.
			int zoomLevelTextViewId = UIHelper.findUnusedId(containerLayout);
			if(zoomLevelTextView == null){
				RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams1.addRule(ALIGN_PARENT_LEFT);
				layoutParams1.addRule(ALIGN_PARENT_BOTTOM);
				
				zoomLevelTextView = new TextView(getContext());
				zoomLevelTextView.setTextColor(Color.BLACK);
				zoomLevelTextView.setId(zoomLevelTextViewId);
				zoomLevelTextView.setBackgroundColor(Color.parseColor("#aaffffff"));
				zoomLevelTextView.setGravity(Gravity.CENTER_HORIZONTAL);
				zoomLevelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,10f);
				// Measured only once, because the value is stored in a static field and shared by
				// all panels.
				if(measuredBottomTextHeight == 0){
					zoomLevelTextView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					measuredBottomTextHeight = zoomLevelTextView.getMeasuredHeight();
				}
				containerLayout.addView(zoomLevelTextView, layoutParams1);
			}else{
				layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(ALIGN_PARENT_LEFT);
				layoutParams.addRule(ALIGN_PARENT_BOTTOM);
				containerLayout.addView( zoomLevelTextView, layoutParams);
			}
			
			// The label is only filled when the map already reports a positive zoom; onZoom keeps
			// it current afterwards.
			if (zoomLevelTextView != null && osmDroidMapView.getZoomLevel()>0) {
				zoomLevelTextView.setText("Zoomlevel " + osmDroidMapView.getZoomLevel());
			}
		}
		
		if(addNextEventView){
			nextPrevEventView = createNextPrevViews(true); 
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.bottomMargin = UIHelper.convertDpToPixelAsInt(8, getContext());
			nextPrevEventView.setLayoutParams(params);
			containerLayout.addView(nextPrevEventView);
		}
		
		// The controls are built once per panel. They sit above the strip when one is shown,
		// otherwise at the bottom, and are lifted by the debug label's height.
		if(mapLevelControls == null){
			
			mapLevelControls = new MapLevelControls(getContext());
			// A width of 60 dp, converted with dpToPx.
			layoutParams = new RelativeLayout.LayoutParams(dpToPx(60), LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(ALIGN_PARENT_LEFT);
			layoutParams.bottomMargin = measuredBottomTextHeight;
			if(addNextEventView){
				layoutParams.addRule(ABOVE,nextPrevEventView.getId());
			}else{
				layoutParams.addRule(ALIGN_PARENT_BOTTOM);
			}
			mapLevelControls.setLayoutParams(layoutParams);
			mapLevelControls.setId(UIHelper.findUnusedId(containerLayout));
			
			mapLevelControls.setLevel(0, osmDroidMapView);
			mapLevelControls.setListener(this);
		}

		containerLayout.addView(mapLevelControls);

		//add copyright
		RelativeLayout.LayoutParams copyrightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		copyrightParams.addRule(ALIGN_PARENT_RIGHT);
		if(addNextEventView){
			copyrightParams.addRule(ABOVE,nextPrevEventView.getId());
		}else{
			copyrightParams.addRule(ALIGN_PARENT_BOTTOM);
		}
		
		if(osmCopyrightText == null){
			osmCopyrightText = new TextView(getContext());
			osmCopyrightText.setTextColor(Color.BLACK);
			osmCopyrightText.setId(UIHelper.findUnusedId(containerLayout));
			osmCopyrightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
			osmCopyrightText.setBackgroundColor(Color.parseColor("#aaffffff"));
			// LinkMovementMethod below makes the anchor in this HTML tappable.
			osmCopyrightText.setText(Html.fromHtml("\u00a9<a href=\"http://www.openstreetmap.org/copyright\">OpenStreetMap</a> contributors"));
			osmCopyrightText.setVisibility(VISIBLE);
			osmCopyrightText.setMovementMethod(LinkMovementMethod.getInstance());
			containerLayout.addView(osmCopyrightText, copyrightParams);
		}else{
			containerLayout.addView(osmCopyrightText, copyrightParams);
		}

		
		
		SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
		sm.registerListener(currentLocationOverlay, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
		MainLoop.getInstance().addListener(currentLocationOverlay);
		
		return isNewMapCreated;
	}
	
	/**
	 * Updates the strip's middle panel when the shown event changes. Nothing happens until
	 * createNextPrevViews has built it.
	 */
	public void currentTripEvent(HermesTripEvent current) {
		
		if(currentActionView != null){
			currentActionViewController.displayContent(current.getTripEvent());
		}
	}
	
	/**
	 * Converts using the screen's physical horizontal dpi against the 160 dpi baseline, not the
	 * logical density. Example: xdpi 320 and 60 dp give round(60 × 2) = 120 px.
	 */
	public int dpToPx(int dp)
	{
	    DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
	    int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
	    return px;
	}
	
	public int getCurrentChildEventIndex() {
		return currentChildEventIndex;
	}
	
	public RelativeLayout getAdditionalInformationHeader() {
		return additionalInformationHeader;
	}

	public void setAdditionalInformationHeader(AdditionalInformationHeader additionalInformationHeader) {
		this.additionalInformationHeader = additionalInformationHeader;
	}
	
	public void setManualConfirmationView(HermesManualConfirmationView manualConfirmationView) {
		this.manualConfirmationView = manualConfirmationView;
	}
	
	/**
	 * The estimate is simply the time stored on the trip event.
	 */
	public long getEstimatedFinishedTime() {
		return hermesTripEvent.getTripEvent().getTime();
	}

	public HermesControllerObserver getHermesControllerObserver() {
		return controllerObserver;
	}
	
	public HermesTripEvent getHermesTripEvent() {
		return hermesTripEvent;
	}
	
	protected HermesManualConfirmationView getManualConfirmationView() {
		return manualConfirmationView;
	}

	protected MapConfiguration getMapConfig() {
		return mapConfig;
	}

	protected MapLevelControls getMapLevelControls() {
		return mapLevelControls;
	}

	protected MapSurfaceView getMapView() {
		return mapView;
	}

	protected MapView getOsmDroidMapView() {
		return osmDroidMapView;
	}

	protected PointLayer getPointLayer() {
		return pointLayer;
	}

	protected CurrentPositionLayer getPositionLayer() {
		return positionLayer;
	}

	protected CurrentPositionOverlay getPositionOverlay() {
		return currentLocationOverlay;
	}
	
	protected HermesTripEvent getPreviousTripEvent() {
		return previousTripEvent;
	}

	protected LineLayer getRouteLayer() {
		return routeLayer;
	}

	public HermesViewMode getViewMode() {
		return viewMode;
	}
	
	public void gpsNoLongerAvailable() {
		
	}
	
	/**
	 * Restores the normal background. Padding is set again because setting a background resource
	 * can replace the view's padding with the drawable's own.
	 */
	public void hideWarning(HermesListener.MessageHeaders statusOffTrack, Object ... objects){
		containerLayout.setBackgroundResource(R.drawable.hermes_basic_view_background);
		containerLayout.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);
	}
	
	/**
	 * Clears any children, inflates the basic layout without attaching it, then adds it and finds
	 * the inner container. It also reads the stored rotation mode (default North). In debug mode,
	 * tapping the container shows a warning bounce.
	 */
	protected void init() {
		this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		this.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		viewPadding =  UIHelper.convertDpToPixelAsInt(5, getContext());
		autoRotateStatus =  ProfileManager.getInstance().getAppPreferences().getString(HERMES_CONTROL_AUTO_ROTATE, ROTATION_STATUS_NORTH);
		rootViewGroup = (RelativeLayout) inflater.inflate( R.layout.hermes_basic_view ,this,false);
		
		addView(rootViewGroup);
		
		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		containerLayout = (RelativeLayout) rootViewGroup.findViewById(R.id.container_layout);

		headerView = new TextView(getContext());
		
        if (HERMES_DEBUGGING_ENABLED) {
        	setBackgroundColor(Color.LTGRAY);
        	headerView.setBackgroundColor(Color.YELLOW);
    		containerLayout.setOnClickListener(new OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{
    				showWarning(null);
    			}
    		});
        }
	}
	
	public boolean isDebugMode() {
		return isDebugMode;
	}
	
	public boolean isExpanded() {
		return expanded;
	}
	
	@Override
	public boolean longPressHelper(GeoPoint point) {
		Odv odv = new Odv(point.getLongitude(), point.getLatitude());
		odv.setLevel(osmDroidMapView.getStructuralLevel()) ;
		return false;
	}
	
	public void newCurrentPosition(Odv currentPosition) {
		
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int val) {

	}
	
	/**
	 * Orientation listeners are registered again only for expanded panels, on whichever map path
	 * is in use. onDetachedFromWindow unregisters them on every detach, expanded or not.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		  
		if (isExpanded()) {
			  
			if(!useNewMap){
				SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
				sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
				sm.registerListener(positionLayer, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
				MainLoop.getInstance().addListener(positionLayer);
			} else {
				  SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
				  sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
				  sm.registerListener(currentLocationOverlay, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
				  MainLoop.getInstance().addListener(currentLocationOverlay);
			}
			 
		}
	}
	
	/**
	 * Only runs in MAP mode with a shared map present. With two or more levels it sorts the
	 * caller's list in place, sets the control range and pulls the current level into range.
	 * Example: levels [2, -1, 0] become [-1, 0, 2], and a current level of 3 is forced to 2. With
	 * fewer than two levels the controls are hidden and, on the osmdroid path, the map's level is
	 * cleared.
	 */
	@Override
	public void onAvailableLevelsUpdated(View mapView, ArrayList<Integer> levels) {
		if (getViewMode() == HermesViewMode.MAP && osmDroidMapView != null) {
			if (levels.size() > 1) {
				Collections.sort(levels);
				int min = levels.get(0);
				int max = levels.get(levels.size() - 1);
				if(!useNewMap){
					mapLevelControls.setRange(min, max);
					if (this.mapView.getStructuralLevel() < min) {
						MDVLogger.v("GISVectorLayer", "Forced level " + min + "," + max + ": " + this.mapView.getStructuralLevel() + " -> " + min);
						this.mapView.setStructuralLevel(min);
						mapLevelControls.setLevel(min);
					}
					else if (this.mapView.getStructuralLevel() > max) {
						MDVLogger.v("GISVectorLayer", "Forced level " + min + "," + max + ": " + this.mapView.getStructuralLevel() + " -> " + max);
						this.mapView.setStructuralLevel(max);
						mapLevelControls.setLevel(max);
					}
				} else {
					mapLevelControls.setRange(min, max, osmDroidMapView);
					// On the osmdroid map, NO_STRUCTURAL_LEVEL is left alone instead of being
					// clamped.
					if (osmDroidMapView.getStructuralLevel() != Overlay.NO_STRUCTURAL_LEVEL && osmDroidMapView.getStructuralLevel() < min) {
						MDVLogger.v("GISVectorLayer", "Forced level " + min + "," + max + ": " + osmDroidMapView.getStructuralLevel() + " -> " + min);
						osmDroidMapView.setStructuralLevel(min);
						mapLevelControls.setLevel(min, osmDroidMapView);
					}
					else if (osmDroidMapView.getStructuralLevel() != Overlay.NO_STRUCTURAL_LEVEL && osmDroidMapView.getStructuralLevel() > max) {
						MDVLogger.v("GISVectorLayer", "Forced level " + min + "," + max + ": " + osmDroidMapView.getStructuralLevel() + " -> " + max);
						osmDroidMapView.setStructuralLevel(max);
						mapLevelControls.setLevel(max, osmDroidMapView);
					}
				}
				
				mapLevelControls.setVisibility(VISIBLE);
			}
			else {
				mapLevelControls.setVisibility(INVISIBLE);
				if(useNewMap){
					osmDroidMapView.setStructuralLevel(Overlay.NO_STRUCTURAL_LEVEL);
				}
			}
		}
	}

	@Override
	public boolean onContextMenuShown(MapSurfaceView mapView, Odv odv, double topLeftX, double topLeftY) {
		return false;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(!useNewMap){
			SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
			sm.unregisterListener(this);
			sm.unregisterListener(positionLayer);
			MainLoop.getInstance().removeListener(positionLayer);
		} else {

			SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
			sm.unregisterListener(this);
			sm.unregisterListener(currentLocationOverlay);
			MainLoop.getInstance().removeListener(currentLocationOverlay);
		}
	}

	/**
	 * The MapSurfaceView is preferred whenever createMap has built one; otherwise the shared
	 * osmdroid map gets the level. Either way the controls are updated to match.
	 */
	@Override
	public void onLevelChanged(int newLevel) {
		if (mapView != null) {
			mapView.setStructuralLevel(newLevel);
			getMapLevelControls().setLevel(newLevel);
		}
		else {
			osmDroidMapView.setStructuralLevel(newLevel);
			getMapLevelControls().setLevel(newLevel, osmDroidMapView);
		}
	}
	
	@Override
	public boolean onScroll(ScrollEvent event) {
		
		return false;
	}
	
	/**
	 * Turns the azimuth into a range centred on north before averaging. Example: 350 becomes -10,
	 * and 90 stays 90.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			
			float rot = event.values[0];
			if (rot > 180) {
				rot = rot - 360;
			}
			
			// If the rotation has changed direction from + to - or - to +,
			// we really should reset the running average.
			if ((rot < 0 && rotation.get() > 0) || (rot > 0 && rotation.get() < 0)) {
				rotation.reset();
			}
			
			rotation.addValue(rot);
        	
			// The older surface map rotates on every reading; the osmdroid map rotates only for
			// walking views and only while the rotation setting is Compass.
			if (mapView != null) {
				// Negating the average turns the map against the heading, so the direction faced
				// points up.
				mapView.setMapRotation((float) -rotation.get());
			} else {
				if(osmDroidMapView != null){
					if(this instanceof HermesWalkITView){
						if(ROTATION_STATUS_COMPASS.equals(autoRotateStatus)){
							osmDroidMapView.setMapOrientation((float) -rotation.get());
						}
					}
				}
			}
        }
	}
	
	/**
	 * Main-looper handler assigned in every constructor.
	 */
	Handler handler;
	
	/**
	 * Base versions return 0, meaning north-up; walking views can override these to return a
	 * route-based bearing.
	 */
	protected double calculateAndRotateMapBasedOnRoute(HermesTripEvent event){
		return 0;
	}
	
	protected double calculateAndRotateMapBasedOnRoute(){
		return 0;
	}
		
	@Override
	public boolean onZoom(ZoomEvent event) {
		
		if (zoomLevelTextView != null) {
			zoomLevelTextView.setText("Zoomlevel " + osmDroidMapView.getZoomLevel());
		}
		return false;
	}

	@Override
	public void onZoomlevelChanged(MapSurfaceView mapView, int newZoomlevel) {
		
	}

	/**
	 * Hook for subclasses; timerUpdate passes the current timestamp here.
	 */
	public void refreshView(long timestamp) {
		
	}

	/**
	 * Any exception from dismissing is ignored, so this can be called when no dialog or window is
	 * left.
	 */
	protected void hidePleaseWait(){
		try
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
			
		}
		catch (Exception ex)
		{
			// Ignore
		}		
		
	}
	
	/**
	 * Dismisses any earlier dialog first, so only one is tracked. The dialog is only cancelable
	 * when a cancel listener is given.
	 */
	protected void showPleaseWait(DialogInterface.OnCancelListener onCancelListener)
	{
		hidePleaseWait();

		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(I18n.get("PleaseWait"));
		if (onCancelListener != null)
		{
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(onCancelListener);
		}

		progressDialog.show();		
	}
	
	private ProgressDialog progressDialog;
	
	/**
	 * Always resets the map to north first. Only Walk, on a walking view, then applies a
	 * route-based bearing; Compass takes effect through later sensor readings.
	 */
	public void setAutoRotateStatus(String status) {
		this.autoRotateStatus = status;
		
		if(osmDroidMapView != null){
			osmDroidMapView.setMapOrientation(0);
			
			if(ROTATION_STATUS_WALK.equalsIgnoreCase(status)){
				if(this instanceof HermesWalkITView){
					osmDroidMapView.setMapOrientation((float) calculateAndRotateMapBasedOnRoute());
				}
			}
		}
	}
	
	
	public void setAutoRotateEnabled(boolean isAutoRotateEnabled){
		this.isAutoRotateEnabled = isAutoRotateEnabled;
		
		if(osmDroidMapView != null){
			osmDroidMapView.setMapOrientation(0);
		}
		
	}
	
	public void setCurrentChildEventIndex(int currentChildEventIndex) {
		this.currentChildEventIndex = currentChildEventIndex;
	}
	
	/**
	 * Re-applies the current expanded state so that a subclass overriding setExpanded can react to
	 * the new debug flag.
	 */
	public void setDebugMode(boolean isDebugMode) {
		this.isDebugMode = isDebugMode;
		setExpanded(expanded);
	}
	
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	
	public void setHeader(int resId) {
		setHeader(getContext().getString(resId));
	}
	
	/**
	 * Fades the old text out over 150 ms, swaps the text when the fade ends, then fades in over
	 * 150 ms. An empty header or the same text (ignoring case) is set at once, without animation.
	 */
	public void setHeader(final String header) {
		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());
		fadeOut.setDuration(150);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				headerView.setText(header);

				Animation fadeIn = new AlphaAnimation(0, 1);
				fadeIn.setDuration(150);
				fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
				headerView.startAnimation(fadeIn);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		if (headerView.getText().length() == 0 || headerView.getText().toString().equalsIgnoreCase(header)) {
			headerView.setText(header);
		} else {
			headerView.startAnimation(fadeOut);
		}
	}
	
	public void setHermesControllerObserver(HermesControllerObserver controllerObserver) {
		this.controllerObserver = controllerObserver;
	}

	/**
	 * Moves the shared map without changing zoom. The move is posted to the main thread, and
	 * coordinates are truncated to int. It does nothing outside MAP mode or on the older map path.
	 */
	protected void setMapViewportOnTheSameLevel(final double x, final double y){
		if (getViewMode() == HermesViewMode.MAP) {
			if(useNewMap){
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						try {
							getOsmDroidMapView().setViewport((int)x, (int)y);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}
	
	/**
	 * On the osmdroid path the zoom is raised by 3 (14 becomes 17) and the move is posted to the
	 * main thread, where failures are only printed. The older map gets the values directly on the
	 * calling thread.
	 */
	protected void setMapViewport(final double x, final double y, final int zoomlevel) {
		if (getViewMode() == HermesViewMode.MAP) {
			if (useNewMap) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						try {
							getOsmDroidMapView().setViewport((int)x, (int)y, zoomlevel + 3);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			else {
				getMapView().setViewport(x, y, zoomlevel);
			}
		}
		
	}

	protected void setPositionLayer(CurrentPositionLayer positionLayer) {
		this.positionLayer = positionLayer;
	}

	protected void setPreviousTripEvent(HermesTripEvent previousTripEvent) {
		this.previousTripEvent = previousTripEvent;
	}

	public void setViewMode(HermesViewMode viewMode) {
		this.viewMode = viewMode;
	}
	
	/**
	 * Switches to the warning background, then bounces the container through three chained 40 ms
	 * scales, 1.0→0.9, 0.9→1.1 and 1.1→1.0, each started from the previous one's end callback.
	 */
	public void showWarning(HermesListener.MessageHeaders warningType, Object ... data){
		containerLayout.setBackgroundResource(R.drawable.hermes_basic_view_background_warning);
		containerLayout.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);
		
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(40);
        
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
		        ScaleAnimation scaleAnimation1 = new ScaleAnimation(0.9f, 1.1f, 0.9f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		        scaleAnimation1.setDuration(40);
		        
		        scaleAnimation1.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						ScaleAnimation scaleAnimation1 = new ScaleAnimation(1.1f, 1f, 1.1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				        scaleAnimation1.setDuration(40);
				        containerLayout.startAnimation(scaleAnimation1);
					}
				});
		        
		        containerLayout.startAnimation(scaleAnimation1);
			}
		});
		containerLayout.startAnimation(scaleAnimation);
	}

	@Override
	public boolean singleTapConfirmedHelper(GeoPoint p) {
		return false;
	}

	public void timerUpdate(long timestamp) {
		refreshView(timestamp);
	}

	/**
	 * Class name followed by the event identifier in brackets when an event is set.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().toString());
		if (hermesTripEvent != null) sb.append("[").append(hermesTripEvent.getIdentifier()).append("]");
		return sb.toString();
	}
	
	/**
	 * INVISIBLE rather than GONE keeps each arrow's weight, so the middle panel keeps its width
	 * and position. Nothing happens without a strip.
	 */
	protected void updateNextPrevArrows(LinearLayout nextPrev, boolean showPrev, boolean showNext){
		if(nextPrev != null){
			if(prev != null){
				prev.setVisibility(showPrev ? VISIBLE : INVISIBLE);
			}
			if(next != null){
				next.setVisibility(showNext ? VISIBLE : INVISIBLE);
			}
		}
	}

}

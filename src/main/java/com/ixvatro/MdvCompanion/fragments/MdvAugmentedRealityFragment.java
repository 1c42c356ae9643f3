/*
 * Shows a camera view with markers for the transit stops and points of interest around the
 * device's current position, and lets the user look up departures or pick a marker as trip origin
 * or destination. GPS and network listeners feed positions into initAR, which resets the world and
 * sends a coordinate request for stops. CoordRequestListener widens the search radius until enough
 * stops are found, then setUpWorld turns the matches into GeoObjects that
 * CustomBeyondarViewAdapter draws as labels. Tapping a stop label sends a DepartureRequest whose
 * answer setDepartures writes into the label; a second tap opens OdvDialog, whose callbacks store
 * the choice in GlobalDataManager and switch pages. The POI filter menu persists the chosen
 * categories as a comma-separated index list, and onPause and onResume remove and re-register the
 * location listeners.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beyondar.android.fragment.BeyondarFragmentSupport;
import com.beyondar.android.plugin.radar.RadarView;
import com.beyondar.android.plugin.radar.RadarWorldPlugin;
import com.beyondar.android.util.location.BeyondarLocationManager;
import com.beyondar.android.view.BeyondarViewAdapter;
import com.beyondar.android.view.OnClickBeyondarObjectListener;
import com.beyondar.android.world.BeyondarObject;
import com.beyondar.android.world.BeyondarObjectList;
import com.beyondar.android.world.GeoObject;
import com.beyondar.android.world.World;
import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.MDVWorldHelper;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.fragments.dialogFragments.OdvDialog;
import com.ixvatro.MdvCompanion.fragments.dialogFragments.PoiDialog;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.interfaces.AugmentedRealityCallbackInterface;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own listener for both dialogs, so the dialog callbacks below run on this fragment
 * and share its marker and selection state.
 */
@SuppressLint({"ValidFragment","NewApi"})
public class MdvAugmentedRealityFragment extends MdvFragment implements LocationListener,
		OnClickBeyondarObjectListener, OdvDialog.OdvDialogListener, PoiDialog.PoiDialogListener
{
	private static final int CAMERAPERMISSIONS_REQUEST = 1;

	@Override
	public void onSetAsDepartureClicked(Odv origin, OdvDialog dialog) {
		// Stores the chosen stop globally, records it as the last used Odv in the profile, then
		// lets the host switch to the departures page.
		GlobalDataManager.getInstance().saveGlobalValue("Origin", origin);
		ProfileManager.getInstance().updateLastOdv(origin);
		augmentedRealityInterface.showPage("departures_2");

	}

	@Override
	public void onSetAsOriginClicked(Odv origin, OdvDialog dialog) {
		GlobalDataManager.getInstance().saveGlobalValue("Origin", origin);
		ProfileManager.getInstance().updateLastOdv(origin);
		augmentedRealityInterface.showPage("trip_overview_2");

	}

	@Override
	public void onSetAsDestinationClicked(Odv odv, OdvDialog dialog) {
		// Only the destination is replaced here; any previously stored origin stays as it was for
		// the trip page.
		GlobalDataManager.getInstance().saveGlobalValue("Destination", odv);
		ProfileManager.getInstance().updateLastOdv(odv);
		augmentedRealityInterface.showPage("trip_overview_2");
	}

	@Override
	public void onHowDoIGetHereClicked(Odv odv, OdvDialog dialog) {
		// The net effect of saving and then removing "Origin" is that no origin value is left, so
		// the trip page gets only the destination and the walk-details flag.
		GlobalDataManager.getInstance().saveGlobalValue("Origin", currentOdv);
		GlobalDataManager.getInstance().removeGlobalValue("Origin");
		GlobalDataManager.getInstance().saveGlobalValue("Destination", odv);
		GlobalDataManager.getInstance().saveGlobalValue("AutomaticallyShowWalkDetails", true);
		augmentedRealityInterface.showPage("trip_overview_2");
	}

	@Override
	public void onCloseClicked(OdvDialog dialog) {
		try {
			// Resetting status to 0 means the next tap on this marker fetches departures again
			// instead of opening the dialog.
			dialog.marker.status = 0;
			dialog.marker.setDetails("");
			dialog.dismiss();
			departuresShowingMarkers.remove(dialog.marker);
			if(departuresShowingMarkers.size() == 0) {
				// Once no marker shows departures, the periodic refresh is cancelled so no more
				// departure requests are sent.
				refreshDeparturesHandler.removeCallbacks(dateTimeRunnable);
			}
		}
		catch (Exception ex) {}
	}

	@Override
	public void onUpdatePoiFilter(PoiDialog dialog, boolean[] selection) {
		firePoiRequest(getActivity(), currentOdv);
		saveSelectedPOI(selection);
	}

	// Refresh interval in milliseconds: 1000 * 60 = 60000, one minute.
	private final int REFRESH_TIME = 1000 * 60;
	// Re-requests departures for every marker in departuresShowingMarkers and then reschedules
	// itself one REFRESH_TIME later, as long as refreshDeparturesHandler is not null.
	Runnable dateTimeRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			refreshDepartures();
			if(refreshDeparturesHandler != null){
				refreshDeparturesHandler.postDelayed(this,REFRESH_TIME);
			}
		}
	};
	Handler refreshDeparturesHandler = null;

	private BeyondarFragmentSupport mBeyondarFragment;
	private World mWorld;
	private RadarWorldPlugin mRadarPlugin;
	private RadarView mRadarView;
	// Index into stopRadiusArray for the current stop search. It is reset to 0 only in initLayout,
	// so a later initAR starts at whatever radius the last search widened to.
	private int stopRadiusArrayIndex = 0;
	private int[] stopRadiusArray = AppConfig.getInstance().AugmentedReality_StopRadiusArray;
	private Location last;
	private TextView mTextviewMaxDistance;
	private SeekBar mSeekBarMaxDistance;
	private FrameLayout rootView;
	private static final int MIN_TIME = 1000 * 30;
	private static final int MIN_DISTANCE = 10;
	public static final String TAB_TAG = "augmented_reality";
	private int poiRadius = 500;
	private CharSequence[] poiCategoryLabels = null;
	private CharSequence[] poiCategoryDrawclasses = null;
	private boolean[] selectedItems;
	private TextView locationText;
	private LocationManager locationMgr;
	private Button refreshButton;
	private LocationListener gpsListener;
	private LocationListener networkListener;
	private boolean isGPSListenerAvailable;
	private boolean isNetworkListenerAvailable;
	// Markers that currently show departure text; refreshDepartures re-requests each of them, and
	// onCloseClicked removes them.
	private ArrayList<BeyondarObject> departuresShowingMarkers;

	private Odv currentOdv;
	private AugmentedRealityCallbackInterface augmentedRealityInterface;
	public ArrayList<Odv> surroundingPoints;
	// POI markers currently added to the world, kept so firePoiRequest can remove them before a
	// new POI search.
	private final ArrayList<BeyondarObject> poiPoints = new ArrayList<BeyondarObject>();
	// Only objects in this list get a view from the adapter. It is wrapped with
	// Collections.synchronizedList because setUpWorld fills it while getView reads it.
	private List<BeyondarObject> showViewOn;
	private CustomBeyondarViewAdapter customBeyondarViewAdapter;
	// Set in onDestroyView and cleared in onResume, so the first onResume after the view is
	// recreated skips its own initAR call; initLayout has already run one.
	private boolean onDestroyIsCalled;

	// if app need to find locations, then not only gps, network location is also using
	private void initLocationListeners(){
		// Network fixes are used only while GPS is not flagged available. Both listeners ignore
		// moves of MIN_DISTANCE (10 m) or less from the last position, so small jitter does not
		// rebuild the world.
		networkListener = new LocationListener()
		{
			@Override
			public void onLocationChanged(Location location)
			{
				Log.i("KA", "Coming to network listener");
				if (isGPSListenerAvailable == false) {
					if (last == null || last.distanceTo(location) > MIN_DISTANCE) {
						Log.i("KA", "Location changed from network: " + location.getLatitude());
						initAR(location);
					}
				}
			}

			@Override
			public void onProviderDisabled(String provider)
			{
				isNetworkListenerAvailable = false;
				if (isGPSListenerAvailable == false) {}
			}

			@Override
			public void onProviderEnabled(String provider)
			{
				isNetworkListenerAvailable = true;
			}

			@Override
			public void onStatusChanged(String p, int status, Bundle e)
			{
				// Any status other than AVAILABLE, OUT_OF_SERVICE or TEMPORARILY_UNAVAILABLE
				// leaves the flag unchanged.
				if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) isNetworkListenerAvailable = false;
				if (status == LocationProvider.AVAILABLE) isNetworkListenerAvailable = true;
			}
		};

		gpsListener = new LocationListener()
		{
			@Override
			public void onLocationChanged(Location location)
			{
				Log.i("KA", "Coming to gps listener");
				// GPS fixes are applied whether or not the network provider is available; only the
				// distance threshold filters them.
				if (last == null || last.distanceTo(location) > MIN_DISTANCE) {
					Log.i("KA", "Location changed from gps: " + location.getLatitude());
					initAR(location);
				}
			}

			@Override
			public void onProviderDisabled(String provider)
			{
				isGPSListenerAvailable = false;
				if (isNetworkListenerAvailable == false) {}
			}

			@Override
			public void onProviderEnabled(String provider)
			{
				isGPSListenerAvailable = true;
			}

			@Override
			public void onStatusChanged(String p, int status, Bundle e)
			{
				if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) isGPSListenerAvailable = false;
				if (status == LocationProvider.AVAILABLE) isGPSListenerAvailable = true;
			}
		};
	}

	// Restores the saved category indices, e.g. "0,2" sets selectedItems[0] and selectedItems[2].
	// selectedItems must already be allocated by setPoiCategories before onCreate runs this, and
	// every stored index must be below its length.
	private void loadSelectedPOI(){
		String pois = ProfileManager.getInstance().getAppPreference("AR_POI_SELECTION", "");
		if (!"".equalsIgnoreCase(pois)){
			String[] poiArray = pois.split(",");
			for (String value:poiArray){
				int i = Integer.parseInt(value);
				selectedItems[i] = true;
			}
		}
	}

	// call http request for departure
	public void fireDepartureRequest(Context context, Odv marker) {

		// Any exception while building or starting the request is swallowed, so a failure simply
		// leaves the marker without departures.
		try{
			DepartureRequest dr = new DepartureRequest(marker, new DepartureRequestListener(
					getActivity()));

			dr.getAdditionalParameters().put("deleteAssignedStops", "1");
			dr.getAdditionalParameters().put("ptOptionsActive", "1");
			dr.getAdditionalParameters().put("useProxFootSearch", "0");
			dr.setCoordOutputFormat("WGS84[DD.ddddd]");
			dr.start();
		}catch (Exception e) { }
	}

	// requests the stops and the selected POI categories around the given position
	public void fireCoordRequest(Context context,Odv odv) {
		try{
			// Stops are searched within the radius at the current index; the answer comes back to
			// CoordRequestListener tagged "STOP".
			CoordRequest cr = new CoordRequest(odv, stopRadiusArray[stopRadiusArrayIndex], new CoordRequestListener(context,odv), null);

			cr.addFilter("ANY_STOP");
			cr.addFilter("STOP");

			// Each selected category's draw class is appended with a trailing ':', e.g. selections
			// 0 and 2 give drawclass0 + ":" + drawclass2 + ":". With no selection the POI filter
			// is left out, so only stops are requested.
			String filterText	= "";
			for (int i=0;i<selectedItems.length;i++) {
				if (selectedItems[i]) {
					filterText += poiCategoryDrawclasses[i]+":";
				}
			}
			if(filterText.length() > 0 && filterText.charAt(filterText.length() -1)=='x')
			{
				filterText = filterText.substring(0,filterText.length() -1);
			}
			if(!filterText.isEmpty())
			{
				cr.addFilter("POI_POINT",filterText);
			}
			if (AppConfig.getInstance().AugmentedReality_CoordRequestAdditionalParameters != null) {
				// Extra parameters come from config as "key=value&key=value"; each pair is split
				// on '=' and added, e.g. "a=1&b=2" puts a→1 and b→2. A pair without '=' throws,
				// and the catch below then drops the whole request.
				String[] parameters = AppConfig.getInstance().AugmentedReality_CoordRequestAdditionalParameters.split("&");
				String[] parameter = null;

				for (int i=0;i<parameters.length;i++) {
					parameter = parameters[i].split("=");
					cr.getAdditionalParameters().put(parameter[0], parameter[1]);
				}
			}

			cr.setCoordOutputFormat("WGS84[DD.ddddd]");

			cr.setTag("STOP");
			cr.start();
		} catch(Exception e) {

		}
	}

	// to get nearby POI orginates
	public void firePoiRequest(Context context, Odv odv) {

		// Old POI markers are removed before the new search. If no category is selected, no
		// request is sent and the POIs stay removed.
		for (BeyondarObject obj : poiPoints) {
			mWorld.remove(obj);
		}

		String filterText	= "";
		for (int i=0;i<selectedItems.length;i++) {
			if (selectedItems[i]) {
				filterText += poiCategoryDrawclasses[i]+":";
			}
		}
		if(filterText.length() > 0 && filterText.charAt(filterText.length() -1)=='x')
		{
			filterText = filterText.substring(0,filterText.length() -1);
		}
		if (filterText.length() > 0) {
			try{
				// Uses the fixed poiRadius rather than the stop radius; the answer is tagged "POI"
				// so setUpWorld takes its POI branch.
				CoordRequest cr = new CoordRequest(odv, poiRadius, new CoordRequestListener(context,odv), null);
				cr.addFilter("POI_POINT",filterText);
				cr.setCoordOutputFormat("WGS84[DD.ddddd]");
				cr.setTag("POI");
				cr.start();
			}catch(Exception e){}
		}
	}

	// Rebuilds everything around a new position. It clears the world, stores the location as last,
	// and builds the current-position Odv with x = longitude and y = latitude, the order Odv
	// coordinates use throughout this class. It then starts the stop search whose answer
	// repopulates the world.
	private void initAR(Location location)
	{
		locationText.setText(location.getLatitude() + "°, " + location.getLongitude() + "°");
		mWorld.clearWorld();
		last = location;
		mWorld.setGeoPosition(last.getLatitude(), last.getLongitude());
		currentOdv = new Odv(last.getLongitude(), last.getLatitude());
		currentOdv.setMapName("WGS84[DD.ddddd]");
		currentOdv.setType(Odv.TYPE_ODV_CURRENT_POSITION);
		currentOdv.setName(I18n.get("CurrentLocation"));
		mWorld.setGeoPosition(last.getLatitude(), last.getLongitude());
		fireCoordRequest(getActivity(),currentOdv);
	}
	// Both constructors tag the section with TAB_TAG; the second also hands the controller to the
	// base class.
	public MdvAugmentedRealityFragment()
	{
		super();
		sectionTag = TAB_TAG;
	}

	public MdvAugmentedRealityFragment(AppFragmentController appFragmentController)
	{
		super(appFragmentController);
		sectionTag = TAB_TAG;
	}
	// called when any one of the marker pressed
	@Override public void onClickBeyondarObject(ArrayList<BeyondarObject> beyondarObjects)
	{
		// Only the first object from a multi-object tap is used to request departures.
		if(beyondarObjects.size() > 0)
		{
			// call departure request only if it is available
			BeyondarObject firstObject = beyondarObjects.get(0);
			fireDepartureRequest(getActivity(), firstObject.getOdv());
		}
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (newConfig.screenHeightDp > newConfig.screenWidthDp)
		{
		}

		// The GL surface is refreshed after every configuration change so the camera overlay
		// matches the new screen size.
		mBeyondarFragment.refreshGLSurfaceView();
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getPermissionToUseCamera();
		Log.e("KA", "onCreate");

		augmentedRealityInterface = (AugmentedRealityCallbackInterface) GlobalDataManager.getInstance().getGlobalValue("AugmentedRealityInterface");
		setHasOptionsMenu(true);

		// registering for listeners
		initLocationListeners();
		locationMgr = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		Criteria crit = new Criteria();
		// The best provider is queried with fine accuracy and no cost, but updates below are
		// registered for GPS and network directly, each at most every MIN_TIME (30 s) and 5 m.
		crit.setAccuracy(Criteria.ACCURACY_FINE);
		crit.setCostAllowed(false);
		locationMgr.getBestProvider(crit, false);
		locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,MIN_TIME,5,gpsListener);
		locationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,MIN_TIME,5,networkListener);

		// to get the recent current location
		try
		{
			// The last known GPS fix takes precedence over the network fix. This only seeds last;
			// initAR runs later from initLayout once the views exist.
			Location gpsLoc = locationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location netLoc = locationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (gpsLoc != null)
			{
				this.last = gpsLoc;
				Log.i("KA", "gps loc");
			}
			else if (netLoc != null)
			{
				this.last = netLoc;
				Log.i("KA", "network loc");
			}
		}
		catch (Exception ex)
		{
			Log.e("KA", ex.getLocalizedMessage());
		}
		loadSelectedPOI();
	}

	// Asks for the camera permission whenever it is not granted, with or without a rationale; the
	// answer arrives in onRequestPermissionsResult with CAMERAPERMISSIONS_REQUEST.
	public void getPermissionToUseCamera() {
		if (ContextCompat.checkSelfPermission(getContext(),
				android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (shouldShowRequestPermissionRationale(
					android.Manifest.permission.CAMERA)) {
				// The platform (or user) thinks we should show a rationale, the user has denied before.
			}
			// No explanation needed, we can request the permission.
			requestPermissions(new String[]{android.Manifest.permission.CAMERA},
					CAMERAPERMISSIONS_REQUEST);
		}

	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		switch (requestCode) {
			// Anything other than exactly one granted result, including the empty arrays of a
			// cancelled request, counts as a denial and leaves the screen through onBackPressed.
			case CAMERAPERMISSIONS_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length == 1 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permissions granted
				} else {
					// permission denied, leave the screen
					getActivity().shouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS);

					getActivity().onBackPressed();
				}
				return;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu,inflater);
		inflater.inflate(R.menu.menu_ar,menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// When the fragment was created without a controller, the activity's static controller is
		// used.
		if(getAppFragmentController() == null)
		{
			setAppFragmentController(Companion4Activity.appFragmentController);
		}
		departuresShowingMarkers = new ArrayList<BeyondarObject>();
		showViewOn = Collections.synchronizedList(new ArrayList<BeyondarObject>());
		// A retained rootView is detached from its old parent before a new one is inflated. If
		// inflation throws InflateException, rootView keeps its previous value.
		if(null != rootView)
		{
			final ViewGroup parent = (ViewGroup) rootView.getParent();
			if(null != parent)
			{
				parent.removeAllViews();
			}
		}
		try
		{
			rootView = (FrameLayout) inflater.inflate(R.layout.simple_camera_with_radar, null);
		}
		catch (InflateException e)
		{}
		initLayout();
		return rootView;
	}

	@Override
	protected void initLayout()
	{
		super.initLayout();
		setActionBarTitle(I18n.get("Sidebar.AR"));
		mBeyondarFragment = (BeyondarFragmentSupport) getChildFragmentManager().findFragmentById(R.id.beyondarFragment);
		mTextviewMaxDistance = (TextView) rootView.findViewById(R.id.textMaxDistance);
		mSeekBarMaxDistance = (SeekBar) rootView.findViewById(R.id.seekBarMaxDistance);
		mSeekBarMaxDistance.setVisibility(View.GONE);
		// Each new view starts the stop search at the smallest radius and renders only up to that
		// distance until CoordRequestListener widens it.
		stopRadiusArrayIndex = 0;
		mBeyondarFragment.setMaxDistanceToRender(stopRadiusArray[stopRadiusArrayIndex]);
		mBeyondarFragment.setPullCloserDistance(70);
		// The world comes from MDVWorldHelper and is replaced by clearWorld and setUpWorld calls
		// as results arrive; mWorld must be set here before any initAR or coordinate answer uses
		// it.
		mWorld = MDVWorldHelper.generateObjects(getActivity());
		mBeyondarFragment.setWorld(mWorld);
		BeyondarLocationManager.addLocationListener(this);
		BeyondarLocationManager.setLocationManager((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));

		refreshButton = (Button) rootView.findViewById(R.id.refreshButton);
		refreshButton.setVisibility(View.GONE);
		refreshButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
					}
				});
		customBeyondarViewAdapter = new CustomBeyondarViewAdapter(getActivity());
		mBeyondarFragment.setBeyondarViewAdapter(customBeyondarViewAdapter);
		locationText = (TextView) rootView.findViewById(R.id.location_text);
		locationText.setVisibility(View.VISIBLE);
		// If a position is already known from onCreate or an earlier session, the search starts
		// right away instead of waiting for a listener update.
		if(null != last)
		{
			initAR(last);
		}
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
		Log.e("KA", "onDestroy");
	}

	// Marks the view as destroyed so the next onResume does not call initAR a second time.
	@Override public void onDestroyView()
	{
		super.onDestroyView();
		Log.e("KA", "onDestroyView");
		onDestroyIsCalled = true;
	}

	@Override
	public void onLocationChanged(Location location)
	{

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		if (item.getItemId() == R.id.menu_filter_poi){
			openPoiDialog();
		} else
			result = super.onOptionsItemSelected(item);

		return  result;
	}

	// Stops all background activity: screen-on flag, BeyondAR location, world contents, the
	// departures refresh and both location listeners.
	@Override public void onPause()
	{
		super.onPause();
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ProfileManager.getInstance().setAppPreference("LastMajorTab", MdvAugmentedRealityFragment.TAB_TAG);

		BeyondarLocationManager.disable();
		if(null != mWorld)
		{
			mWorld.clearWorld();
		}
		if(refreshDeparturesHandler != null)
		{
			refreshDeparturesHandler.removeCallbacks(dateTimeRunnable);
		}
		if(null != locationMgr)
		{
			try
			{
				locationMgr.removeUpdates(gpsListener);
				locationMgr.removeUpdates(networkListener);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Nulling the manager is what makes onResume register the listeners again.
			locationMgr = null;
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{

	}

	@Override
	public void onProviderEnabled(String provider)
	{

	}

	// Re-registers the listeners only if onPause removed them, and refreshes last from the last
	// known GPS fix, falling back to network.
	@Override public void onResume()
	{
		super.onResume();
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(null == locationMgr)
		{
			locationMgr = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,MIN_TIME,5,gpsListener);
			locationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,MIN_TIME,5,networkListener);

			try
			{
				if(last != null){
					Log.i("KA", "last loc: " + last.getLatitude() + " , " + last.getLongitude());
				}
				Location gpsLoc = locationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				Location netLoc = locationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

				if (gpsLoc != null)
				{
					if(last != null){
						Log.i("KA", "gps loc: " + gpsLoc.getLatitude() + " , " + gpsLoc.getLongitude() + " difference: "+ last.distanceTo(gpsLoc));
					}
					this.last = gpsLoc;
				}
				else if (netLoc != null)
				{
					if(last != null){
						Log.i("KA", "network loc: " + netLoc.getLatitude() + " , " + netLoc.getLongitude() + " difference: "+ last.distanceTo(netLoc));
					}
					this.last = netLoc;
					Log.i("KA", "network loc");
				}
			}
			catch (Exception ex)
			{
				MDVLogger.w("KA", ex.getMessage());
			}
		}
		// A hint dialog is shown on each resume while GPS is off, even though network positions
		// may still arrive.
		if(!locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			showHint(I18n.get("Error_GPS.Header"), I18n.get("Error_GPSDisabled.Description"));
		}
		// Rebuilds the world only when stops were already loaded once, a position is known and the
		// view was not just recreated.
		if(null != last && null != surroundingPoints && surroundingPoints.size() > 0 && !onDestroyIsCalled)
		{
			initAR(last);
		}
		if(onDestroyIsCalled)
		{
			onDestroyIsCalled = false;
		}
		ProfileManager.getInstance().setAppPreference("LastMajorTab", MdvAugmentedRealityFragment.TAB_TAG);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{

	}

	// method to create alert dialog for ar
	private void openOdvDialog(BeyondarObject obj) {
		OdvDialog alertDialog = new OdvDialog(obj);
		alertDialog.setListener(this);
		alertDialog.show(getFragmentManager(), "string");
	}

	// The dialog gets the current selection array and reports changes back through
	// onUpdatePoiFilter.
	private void openPoiDialog() {
		PoiDialog alertDialog = new PoiDialog();
		alertDialog.setTranslatedLabels(CompanionAppConfig.getInstance().AugmentedReality_POICategoryLabel);
		alertDialog.setSelectedItems(selectedItems);
		alertDialog.setListener(this);
		alertDialog.show(getFragmentManager(), "poi");
	}

	// Sends one departure request per marker currently showing departures; setDepartures adds each
	// answered marker to departuresShowingMarkers again.
	private void refreshDepartures() {
		for (BeyondarObject obj : departuresShowingMarkers) {
			fireDepartureRequest(getActivity(), obj.getOdv());
		}
	}

	// Persists the selection as comma-separated indices, e.g. {true, false, true} gives "0,2". The
	// trailing comma is cut off. A null array replaces the selection without changing the saved
	// preference.
	protected void saveSelectedPOI(boolean[] poiOptions) {
		selectedItems = poiOptions;
		StringBuilder builder = new StringBuilder();
		if (selectedItems != null) {
			for (int i = 0; i < selectedItems.length; i++) {
				if (selectedItems[i]) {
					builder.append(i).append(",");
				}
			}

			if (builder.length() > 0){
				builder.setLength(builder.length()-1);
			}

			ProfileManager.getInstance().setAppPreference("AR_POI_SELECTION", builder.toString());
		}
	}

	// Finds the first marker in each object list whose Odv equals the answered one and writes its
	// departures into the marker's details. The break ends only the inner loop, so a match in
	// another list is also updated.
	public void setDepartures(Odv odv, ArrayList<Departure> departures) {
		for (BeyondarObjectList beyondarList : mWorld.getBeyondarObjectLists()) {
			for (BeyondarObject beyondarObject : beyondarList) {
				if (beyondarObject.getOdv() != null && odv.equals(beyondarObject.getOdv())) {
					int counter = 0;
					// Details start with a newline so they sit under the title. Up to five lines
					// follow, each "HH:mm  line --> towards"; with two departures the text is "\n"
					// + line1 + "\n" + line2.
					String dateStr = "\n";
					SimpleDateFormat df = new SimpleDateFormat("HH:mm");
					for (Departure dep:departures) {
						// show at most five departures
						if (counter == 5) {
							break;
						}

						Date depDate = new Date(dep.getPlannedDepartureTime());
						if (counter != 0){
							dateStr +="\n";
						}
						dateStr += df.format(depDate.getTime())+"  "+dep.getLineName()+" --> "+dep.getTowardsText();
						counter++;
					}
					beyondarObject.setDetails(dateStr);
					departuresShowingMarkers.add(beyondarObject);
					break;
				}
			}
		}
	}

	// Labels and draw classes are matched by index, so both arrays must have the same length.
	// Otherwise IllegalArgumentException is thrown. The selection is reset to all false at the new
	// length.
	public void setPoiCategories(CharSequence[] categoryLabels, CharSequence[] categoryDrawclasses) {
		if (categoryLabels.length != categoryDrawclasses.length) throw new IllegalArgumentException("Lists for labels and categories needs to of the same length!");

		poiCategoryLabels = categoryLabels;
		poiCategoryDrawclasses = categoryDrawclasses;
		selectedItems = new boolean[poiCategoryDrawclasses.length];
	}

	// "STOP" answers replace the whole world and surroundingPoints. Matches typed "poi_point" get
	// a transparent icon and join poiPoints, and the rest get the default stop icon. Other answers
	// add POI markers without clearing the world. last must be set, as each marker's distance is
	// measured from it.
	public void setUpWorld(CoordRequest coordRequest){
		if ("STOP".equalsIgnoreCase((String) coordRequest.getTag())) {
			mWorld.clearWorld();
			surroundingPoints = coordRequest.getFoundMatches();

			for (Odv odv: surroundingPoints){

				// Geo positions take latitude first, so the Odv's y coordinate is passed before x.
				GeoObject go = new GeoObject(1);
				go.setGeoPosition(odv.getCoordY(), odv.getCoordX());
				if ("poi_point".equalsIgnoreCase(odv.getType())) {
					go.setImageResource(R.drawable.transparent_image);
					go.setName(odv.getFullNameWithoutPlatform());
					poiPoints.add(go);
				} else {
					go.setImageResource(R.drawable.ar_default);
					go.setName(odv.getName());
					go.visibility  = View.VISIBLE;
				}
				go.setColor(android.graphics.Color.BLUE);
				go.setOdv(odv);
				Location odvLoc = new Location("");
				odvLoc.setLatitude(odv.getCoordY());
				odvLoc.setLongitude(odv.getCoordX());
				go.setDistanceFromUser(last.distanceTo(odvLoc));
				mWorld.addBeyondarObject(go);

				showViewOn.add(go);
			}
		}
		else
		{
			// Only the tracking list is cleared here; firePoiRequest already removed the old POI
			// objects from the world.
			poiPoints.clear();

			for (Odv odv: coordRequest.getFoundMatches()){
				GeoObject go = new GeoObject(1);
				go.setGeoPosition(odv.getCoordY(), odv.getCoordX());
				go.setImageResource(0);

				go.setName(odv.getFullNameWithoutPlatform());
				go.setColor(android.graphics.Color.BLUE);

				go.setOdv(odv);
				Location odvLoc = new Location("");
				odvLoc.setLatitude(odv.getCoordY());
				odvLoc.setLongitude(odv.getCoordX());
				go.setDistanceFromUser(last.distanceTo(odvLoc));
				poiPoints.add(go);
				mWorld.addBeyondarObject(go);
				showViewOn.add(go);
			}
		}
	}

	// Routes a departure answer to setDepartures; aborts and partial updates are ignored.
	protected class DepartureRequestListener implements IHttpListener {
		Context context = null;

		public DepartureRequestListener(Context context) {
			this.context = context;
		}

		@Override
		public void onAborted(HttpRequest request) {}

		@Override
		public void onContentUpdate(HttpRequest request) {}

		@Override
		public void onResponseReceived(HttpRequest request) {
			if (request instanceof DepartureRequest) {
				DepartureRequest departureRequest = (DepartureRequest)request;
				ArrayList<Departure> departures = departureRequest.getDepartures();

				setDepartures(departureRequest.getOdv(), departures);
			}
		}
	}

	// Handles both stop and POI answers, told apart by the request tag.
	protected class CoordRequestListener implements IHttpListener {
		Context context = null;
		Odv odv = null;

		public CoordRequestListener(Context context,Odv odv) {
			this.context = context;
			this.odv = odv;
		}

		@Override
		public void onAborted(HttpRequest request) {}
		@Override
		public void onContentUpdate(HttpRequest request) {}

		@Override
		public void onResponseReceived(HttpRequest request) {
			if (request instanceof CoordRequest) {
				ArrayList<Odv> matches = ((CoordRequest) request).getFoundMatches();
				if("STOP".equalsIgnoreCase((String) request.getTag()))
				{
					// Since && binds before ||, the world is built when at least two stops were
					// found or when the largest radius has been reached. For example, with three
					// radii and one match at index 0, the index moves to 1 and the search is
					// repeated.
					if(null != matches && matches.size() >= 2 || stopRadiusArrayIndex == stopRadiusArray.length - 1)
					{
						setUpWorld((CoordRequest) request);
					}
					else
					{
						// too few stops found, retry with the next larger radius
						if(stopRadiusArrayIndex + 1 < stopRadiusArray.length)
						{
							stopRadiusArrayIndex++;
							mBeyondarFragment.setMaxDistanceToRender(stopRadiusArray[stopRadiusArrayIndex]);
						}
						// The retry searches around currentOdv, the latest position, rather than
						// the Odv this listener was created with.
						fireCoordRequest(getActivity(),currentOdv);
						Log.i("KA", "Radius is changed to : " + stopRadiusArray[stopRadiusArrayIndex]);
					}
				}
				else
				{
					setUpWorld((CoordRequest) request);
				}
			}
		}
	}

	// Builds the overlay label for each marker in showViewOn and returns null for all others, so
	// those get no label.
	private class CustomBeyondarViewAdapter extends BeyondarViewAdapter
	{
		LayoutInflater inflater;
		public CustomBeyondarViewAdapter(Context context)
		{
			super(context);
			inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override public View getView(final BeyondarObject beyondarObject, View convertView, ViewGroup parent)
		{
			if(showViewOn.contains(beyondarObject))
			{
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.ar_stop_icon, null);
				}
				ImageView icon = (ImageView) convertView.findViewById(R.id.ar_icon_stop_icon);
				icon.setVisibility(beyondarObject.visibility);
				TextView name = (TextView) convertView.findViewById(R.id.ar_icon_stop_name);
				// Distance is formatted with no decimals, e.g. 123.6 becomes "(124 m)". Only this
				// title part is underlined; the details follow it.
				String title = beyondarObject.getName()  + " (" + new DecimalFormat("#").format(beyondarObject.getDistanceFromUser()) + " m)";
				SpannableString contentUnderLined = new SpannableString(title + beyondarObject.getDetails());
				contentUnderLined.setSpan(new UnderlineSpan(), 0, title.length(), 0);
				contentUnderLined.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL),0,contentUnderLined.length(),0);

				name.setText(contentUnderLined);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view)
					{
						// POI labels toggle their description on the first tap and clear it and
						// open the dialog on the next. Stop labels use status instead: 0 shows a
						// wait text and fetches departures, and 1 resets to 0 and opens the
						// dialog.
						if("poi_point".equalsIgnoreCase(beyondarObject.getOdv().getType()))
						{
							if (beyondarObject.getDetails().isEmpty())
							{
								beyondarObject.setDetails("\n" + beyondarObject.getOdv().getDescription());
							}
							else
							{
								beyondarObject.setDetails("");
								openOdvDialog(beyondarObject);
							}
						}
						else
						{
							if (beyondarObject.status == 0)
							{
								beyondarObject.status = 1;
								beyondarObject.setDetails("\n" + MdvAugmentedRealityFragment.this.getResources().getString(R.string.please_wait_text));
								fireDepartureRequest(MdvAugmentedRealityFragment.this.getActivity(), beyondarObject.getOdv());
							}
							else
							{
								beyondarObject.status = 0;
								openOdvDialog(beyondarObject);
							}
						}
					}
				});
				// Places the label at the marker's top-left screen position.
				setPosition(beyondarObject.getScreenPositionTopLeft());
				return convertView;
			}
			else
			{
				return null;
			}
		}
		class ViewHolder
		{
			TextView name;
			TextView details;
		}
	}
	// Posts to the UI thread so it can be called from any thread; the OK button only dismisses the
	// dialog.
	protected void showHint(final String title,final String description)
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog dialog = new AlertDialog.Builder(getActivity())
						.setTitle(title)
						.setMessage(description)
						.setPositiveButton(I18n.get("Ok"), null)
						.create();
				dialog.show();
			}
		});
	}
}

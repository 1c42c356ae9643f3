/*
 * Shows departures for a chosen stop, place or the current position, switching the page between a
 * route panel (tabs for a map and for a list of recent places) and a departure list. onResume
 * calls checkChanges, which reads the shared "Origin" value from GlobalDataManager. Depending on
 * that value it starts a new request, redraws the departures saved as "Departures", or returns to
 * the route panel. determineRequestType either requests one stop directly or looks up nearby stops
 * first and queues them in departureStops, which requestNextDeparturePoint then requests one after
 * another. DepartureHelper reports each departure through departureListener, which posts to the UI
 * thread to fill the adapter and departuresList. When a request finds nothing or fails, a dialog
 * opens whose actions can repeat it with relaxed settings.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.adapters.SegmentedDeparturesRVAdapter;
import com.ixvatro.MdvCompanion.ui.MdvBottomSheetBehaviour;
import com.ixvatro.MdvCompanion.ui.PullHandlerView;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.departure.DepartureView;
import com.ixvatro.efa.ui.views.odv.OdvView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Acts as the bottom sheet callback (onStateChanged), as a MainLoop heartbeat listener registered
 * between onResume and onPause, and as the departure list listener whose onMoreButtonClicked turns
 * a listed stop into the new departure point.
 */
public class DepartureFragment2 extends AbstractRouteFragment implements
    MdvBottomSheetBehaviour.BottomSheetCallback,
    MainLoop.HeartbeatListener,
    SegmentedDeparturesRVAdapter.DepartureListListener
{

    /**
     * Used as sectionTag by both constructors and stored as the "LastMajorTab" app preference in
     * onResume.
     */
    public static final String TAB_TAG = "departures_2";

    /**
     * Preference key holding "open" or "close" for the tab bar; written by showTabLayout and
     * hideTabLayout, read back by setupTabs and switchToRoutePanelMode.
     */
    private static final String TAB_DEPARTURE_STATE_KEY = "TAB_DEPARTURE_STATE_KEY";

    /**
     * Created only when still null in onCreate, so a re-created page keeps the same helper and its
     * listener.
     */
    private DepartureHelper departureHelper;
    /**
     * The latest nearby-stop lookup; each call to determineNearbyStops replaces it with a new
     * request.
     */
    private CoordRequest coordRequest;
    /**
     * Queue of stops still waiting for a departure request. requestNextDeparturePoint always takes
     * the front entry, so stops are asked for in the order they arrived; determineRequestType
     * empties it before each new search.
     */
    private final ArrayList<Odv> departureStops = new ArrayList<>();

    private RecyclerView departuresRecyclerView;
    /**
     * Replaced by a fresh adapter on every switchToDepartureDisplayMode and null before the first
     * one, which is why handleDepartureRequestFinished and updateDepartureProgress check it for
     * null.
     */
    protected SegmentedDeparturesRVAdapter departuresRVAdapter;
    private LinearLayout departureHintView;
    /**
     * True while the departure list is shown instead of the route panel; back, menu, refresh and
     * date changes act on departures only while it is set, and late departures are dropped once it
     * is cleared.
     */
    private boolean showingDepartures;
    /**
     * Set by onHeartbeat to the time of the last heartbeat whose formatted time text differed from
     * the previous one, or of every heartbeat when removal of negative times is configured.
     */
    private long lastRedraw;

    /**
     * Current departure point, kept in step with the "Origin" global value and the input field by
     * setDeparturePoint.
     */
    private Odv departurePoint;
    private TextView departurePointInput;
    private ImageView refreshButton;
    /**
     * Departures received for the current search; saved as "Departures" after each finished
     * request, and possibly replaced by that stored list in
     * fillAdapterWithPreviouslyCalculatedDepartures. onCreate creates it so determineRequestType
     * can clear it.
     */
    private ArrayList<Departure> departuresList;
    private LinearLayout toolbarCustomView;
    /**
     * Origin that the last received departure was shown for; reset by determineRequestType and
     * given back to a new adapter when stored departures are redrawn.
     */
    private Odv originForDepartureAdapter;


    /**
     * Route panel tab currently shown. setupTabs selects the tab at index selectedTab.getValue(),
     * and the map tab is added first and the places tab second, so that index must match this
     * order.
     */
    private SelectedTab selectedTab = SelectedTab.PLACES_TAB;
    /**
     * Whether the tab bar is expanded; showTabLayout and hideTabLayout toggle its height and keep
     * this flag in step.
     */
    private boolean isTabShown = false;
    private TabLayout tabLayout;
    private TabLayout.Tab mapTab;
    private TabLayout.Tab placesTab;
    private View tabSwitchButton;
    private LinearLayout placesTabContainer;
    private View mapTabContainer;

    /**
     * Position of the user when departures were last requested; set to (-1, -1) when location
     * updates stop before a valid fix arrives.
     */
    private Odv positionWhenRequestingDepartures = new Odv();

    private DepartureHelper.DepartureListener departureListener = new DepartureHelper.DepartureListener()
    {
        @Override
        public void onDepartureError(int errorCode)
        {
            // An error dialog is shown only when no departure row is on screen yet, so a failure
            // for a later queued stop does not cover departures already listed.
            if (departuresRecyclerView.getChildCount() == 0)
            {
                handleDepartureRequestError(errorCode);
            }
        }

        @Override
        public void onDepartureRequestFinished(int errorCode)
        {
            // The listener may be called off the UI thread, and the handler touches the adapter,
            // so it is posted to the UI thread. A detached fragment (the stop search shown in its
            // place) drops it, as onNewDeparture does.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleDepartureRequestFinished();
                }
            });
        }

        @Override
        public void onNewDeparture(final Departure dep)
        {
            if (getActivity() != null)
            {
                // The progress dialog closes as soon as the first departure arrives. The departure
                // itself is added on the UI thread, and only if the list is still shown when the
                // runnable runs.
                hideProgressDialog();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (showingDepartures) {
                            handleNewDeparture(dep);
                        }
                    }
                });
            }
        }
    };

    /**
     * Retry action offered by the dialog for server errors (codes 500 and above).
     */
    private final Runnable reRequestDepartures = new Runnable()
    {
        @Override
        public void run()
        {
            switchToDepartureDisplayMode();
            determineRequestType();
        }
    };

    /**
     * Retry action for an empty result while means of transport were excluded. It rebuilds the
     * list view with a new adapter before the helper repeats the request with all MOTs.
     */
    private final Runnable reRequestDeparturesWithAllMOTs = new Runnable()
    {
        @Override
        public void run()
        {
            showProgressDialog();
            switchToDepartureDisplayMode(false);
            departureHelper.requestDeparturesWithAllMOTs();
        }
    };

    /**
     * Retry action for an empty result with a short walk duration; the current adapter is kept
     * while the helper repeats the request with longer walks.
     */
    private final Runnable reRequestDeparturesWithLongerWalks = new Runnable()
    {
        @Override
        public void run()
        {
            showProgressDialog();
            departureHelper.requestDeparturesWithLongerWalks();
        }
    };

    /**
     * Retry action for an empty result while mobility options were set; the helper repeats the
     * request without them.
     */
    private final Runnable reRequestDeparturesWithoutMobilityRestrictions = new Runnable()
    {
        @Override
        public void run()
        {
            showProgressDialog();
            departureHelper.requestDeparturesWithoutMobilityOptions();
        }
    };

    /**
     * Both constructors set sectionTag to TAB_TAG. The one without arguments is needed because
     * Android re-creates fragments through a public no-argument constructor.
     */
    public DepartureFragment2(AppFragmentController appController) {
        super(appController);
        sectionTag = TAB_TAG;
    }

    public DepartureFragment2() {
        super();
        sectionTag = TAB_TAG;
    }

    /**
     * The places tab reloads the recent list and stops the map; the map tab starts it. startMap
     * acts only when selectedTab is MAP_TAB, so selectedTab must be set before this runs.
     */
    private void applySelectedTab(){
        if (selectedTab == SelectedTab.PLACES_TAB) {
            //show recent odv list , slide to half
            reloadOdvList();
            mapTabContainer.setVisibility(View.GONE);
            placesTabContainer.setVisibility(View.VISIBLE);
            stopMap();
        } else {
            //show map, expand bottomsheet
            startMap();
            placesTabContainer.setVisibility(View.GONE);
            mapTabContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on every resume. If "Origin" is set and equals the shown point while the list is
     * visible, the stored departures are redrawn without a request. A changed point, a hidden list
     * or changed settings start a new request. With no "Origin" while the list is visible, the
     * page returns to the route panel.
     */
    protected void checkChanges()
    {
        boolean hasDeparturePointChanged;
        if (GlobalDataManager.getInstance().hasGlobalValue("Origin")) {
            Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
            // Compared before setDeparturePoint below overwrites departurePoint with the new
            // origin.
            if (!origin.equalsForEFA(departurePoint)) {
                hasDeparturePointChanged = true;
            }else{
                hasDeparturePointChanged = false;
            }
            setDeparturePoint(origin);
            if (!showingDepartures || (hasDeparturePointChanged || reCalculateAfterChangedSettings)) {
                // Cleared here so that settings changed elsewhere cause exactly one new request on
                // the next resume.
                reCalculateAfterChangedSettings = false;
                switchToDepartureDisplayMode();
            }else if(showingDepartures){
                showDepartures();
            }
        } else if (showingDepartures) {
            setDeparturePoint(null);
            switchToRoutePanelMode();
        }

        // When the current location is to be used, the progress dialog stays up while
        // currentPositionListener waits for a position.
        if (GlobalDataManager.getInstance().hasGlobalValue("UseCurrentLocation") && GlobalDataManager.getInstance().locationServicesEnabled())
        {
            showProgressDialog();
            GlobalDataManager.getInstance().startLocationListeners(currentPositionListener, Long.MAX_VALUE);
        }
        setDateTimeText();
    }

    @Override
    protected void setOrigin(final Odv odv) {
        // Posted to the UI thread. The isAdded check drops the result if the page was detached
        // before the runnable ran; getActivity() itself must still be non-null when this is
        // called.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (isAdded())
                {
                    setDeparturePoint(odv);
                    switchToDepartureDisplayMode();
                    hideProgressDialog();
                }
            }
        });
    }

    /**
     * Removes the shared origin and returns to the route panel; used by menu items while
     * departures are shown.
     */
    private void clearDepartures() {
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        switchToRoutePanelMode();
    }

    protected void determineNearbyStops(Odv odv) {
        // Looks up objects around odv, keeping only those with the "STOP" filter and at most 5 of
        // them. The live listener queues each stop as it arrives; when the response comes, the
        // first queued stop is requested with 10 departures. Aborts pass the HTTP return code to
        // the error dialog.
        coordRequest = new CoordRequest(odv, 1000, new IHttpListener() {
            @Override
            public void onContentUpdate(HttpRequest caller) {
            }

            @Override
            public void onResponseReceived(HttpRequest caller) {
                // An empty queue when the response arrives means no stop was found, so error code
                // 0 opens the no-departures dialog.
                if (departureStops.size() > 0) {
                    requestNextDeparturePoint(10, false);
                } else {
                    handleDepartureRequestError(0);
                }
            }

            @Override
            public void onAborted(HttpRequest caller) {
                handleDepartureRequestError(caller.getReturnCode());
            }
        }, getActivity().getApplicationContext());
        coordRequest.addFilter("STOP");
        coordRequest.setMaxObjectNum(5);
        coordRequest.setLiveListener(new LiveUpdateListener() {
            @Override
            public void onContentUpdate(Object caller, Object content) {
                if (content instanceof Odv) {
                    Odv odv = (Odv) content;
                    // Only stop and any-stop results are queued; other object types from the
                    // lookup are ignored.
                    if (odv.getType().equals(Odv.TYPE_ODV_ANY_STOP) || odv.getType().equals(Odv.TYPE_ODV_STOP)) {
                        departureStops.add((Odv) content);
                    }
                }
            }
        });
        coordRequest.start();
    }

    private void determineRequestType() {
        // Every earlier result is discarded first: queue, list, stored "Departures", adapter rows
        // and the remembered adapter origin. A new search therefore never mixes with rows from the
        // previous one.
        departureStops.clear();
        departuresList.clear();
        originForDepartureAdapter = null;

        GlobalDataManager.getInstance().removeGlobalValue("Departures");
        departuresRVAdapter.clear();

        Odv odv;
        // If a departure point has already been selected, use that one, regardless if the user has since selected another location.
        if (departurePoint != null && (departurePoint.getType().equals(Odv.TYPE_ODV_STOP) || departurePoint.getType().equals(Odv.TYPE_ODV_CONTACT) || departurePoint.hasValidCoordinates() || departurePoint.getStatelessID() != null)) {
            // Any other departurePoint, for example a place with neither coordinates nor a
            // stateless ID, falls back to the current position below.
            odv = departurePoint;
        }
        else // If no other departure point has been selected, use the user's current location.
        {
            odv = GlobalDataManager.getInstance().getCurrentOdv();
        }


        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        // The POI switch is read from the EFA configuration of the active profile key.
        boolean disablePOIs = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_DisablePOIs;

        //Scenario 1: POIs are not supported as departure point.
        if (disablePOIs && (odv.getType().equals(Odv.TYPE_ODV_POI) || odv.getType().equals(Odv.TYPE_ODV_ANY_POI)))
        {
            hideProgressDialog();
            handleDepartureRequestError(0);
            return;
        }

        // Runs once per search, after the POI check, so the remembered position belongs to the
        // request about to start.
        rememberPositionWhenRequestingDepartures();

        //Scenario 2: A one-step request is necessary (no nearby stops for this type are calculated, but departures are requested for this odv.
        if ((!AppConfig.getInstance().DepartureRequest_UseTwoStepDepartures) ||
                odv.getType().equals(Odv.TYPE_ODV_STOP) ||
                odv.getType().equals(Odv.TYPE_ODV_ANY_STOP) ||
                odv.getCoordX() == -1 || odv.getCoordY() == -1 ||
                AppConfig.getInstance().DepartureRequest_IgnoreTwoStepDeparturesForTypes.contains(odv.getType()))
        {
            departuresRVAdapter.setSingleStop(true);
            departuresRVAdapter.setShowDistance(false);
            departureStops.add(odv);
            requestNextDeparturePoint(30, true);
        }

        //Scenario 3: A nearby stops request needs to be sent first.
        else
        {

            // Several stops will be listed, so the adapter groups by stop and shows distances.
            departuresRVAdapter.setSingleStop(false);
            departuresRVAdapter.setShowDistance(true);

            determineNearbyStops(odv);
        }
    }

    /**
     * Called after each stop's request ends. It redraws the list, saves it as "Departures" and
     * requests the next queued stop with 10 departures. With three stops found, the lookup
     * response requests the first, and each finish requests the next until the queue is empty. An
     * empty queue with no rows opens the no-departures dialog.
     */
    private void handleDepartureRequestFinished()
    {
        if (departuresRVAdapter != null)
            departuresRVAdapter.notifyDataSetChanged();
        GlobalDataManager.getInstance().saveGlobalValue("Departures", departuresList);
        if (departureStops.size() > 0)
            requestNextDeparturePoint(10, false);
        else if (departuresRVAdapter.getItemCount() == 0) {
            handleDepartureRequestError(0);
        }
    }

    private void handleNewDeparture(Departure dep) {
        if (getActivity() != null) {
            // The origin is read again for every departure and remembered, so a later redraw of
            // stored departures can give the new adapter the same origin.
            Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
            departuresRVAdapter.setOrigin(origin);
            departuresRVAdapter.addToSimpleList(dep);
            originForDepartureAdapter = origin;
            departuresList.add(dep);
        }
    }

    @Override
    protected void handleDepartureRequestError(int errorCode)
    {
        // Nothing is shown once the page is detached. Code 0 means no departures; -2 no server
        // connection; -3 or 400–499 a client error; 500 and above a server error with a retry
        // action. Other codes open no dialog.
        if (isAdded())
        {
            if (errorCode == 0)
            {
                //Fill a list of relevant Action Options in case the user wants to repeat the request.
                ArrayList<String> actionLabels = new ArrayList<>();
                ArrayList<Runnable> actions = new ArrayList<>();

                // Default error message
                String description = I18n.get("Error_NoDepartures.Description");

                //If MOTs have been excluded, offer to repeat the request with all MOTs enabled
                if (departureHelper.areMOTsExcluded())
                {
                    // Show allow all MOTs / offer option
                    actionLabels.add(I18n.get("RetryWithAllMOTs"));
                    actions.add(reRequestDeparturesWithAllMOTs);
                    description = I18n.get("Error_NoDepartures.MOTsRestrictedDescription");
                }
                // If the departure request included Mobility Options that might limit the amount of departures
                else if (departureHelper.areMobilityOptionsEnabled())
                {
                    actionLabels.add(I18n.get("RetryWithoutMobilityRestrictions"));
                    actions.add(reRequestDeparturesWithoutMobilityRestrictions);
                    description = I18n.get("Error_NoDepartures.MobilityRestrictionsDescription");
                }
                //If a short walk was set as duration, offer to repeat the request with longer walk.
                else if (departureHelper.isShortWalkDurationSet())
                {
                    //Show a Retry with Longer Walks option
                    actionLabels.add(I18n.get("RetryWithLongerWalk"));
                    actions.add(reRequestDeparturesWithLongerWalks);
                    description = I18n.get("Error_NoDepartures.ShortWalkDurationDescription");
                }

                generateErrorDialog(I18n.get("Error_NoDepartures.Header"), description, actionLabels, actions);
            }
            else if (errorCode == -2)
            {
                ArrayList<String> actionLabels = new ArrayList<>();
                ArrayList<Runnable> actions = new ArrayList<>();
                generateErrorDialog(I18n.get("Error_NoConnectionToServer.Header"), I18n.get("Error_NoConnectionToServer.Description"), actionLabels, actions);
            }
            else if (errorCode == -3 || (errorCode >= 400 && errorCode < 500))
            {
                ArrayList<String> actionLabels = new ArrayList<>();
                ArrayList<Runnable> actions = new ArrayList<>();
                generateErrorDialog(I18n.get("Error_Http4xx.Header"), I18n.get("Error_Http4xx.Description"), actionLabels, actions);
            }
            else if (errorCode >= 500)
            {
                ArrayList<String> actionLabels = new ArrayList<>();
                ArrayList<Runnable> actions = new ArrayList<>();
                actionLabels.add(I18n.get("Retry"));
                actions.add(reRequestDepartures);
                generateErrorDialog(I18n.get("Error_Http5xx.Header"), I18n.get("Error_Http5xx.Description"), actionLabels, actions);
            }
        }
    }

    @Override
    protected void errorDialogRefreshButtonClicked()
    {
        super.errorDialogRefreshButtonClicked();
        // Repeats the request only while the departure list is shown; in the route panel the
        // refresh does nothing further.
        refreshDepartures();
    }

    @Override
    protected void errorDialogNewButtonClicked()
    {
        super.errorDialogNewButtonClicked();
        // While departures are shown, onBackClick returns to the route panel.
        onBackClick();
    }

    private void initDepartureLayouts() {
    }

    private void showTabLayout(){
        // A wrap-content height reveals the tab bar. The "open" preference lets setupTabs and
        // switchToRoutePanelMode restore this state later.
        tabLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        ((PullHandlerView)tabSwitchButton).setMainColor(getResources().getColor(R.color.route_panel_tab_background));
        isTabShown = true;
        tabSwitchButton.setContentDescription(getResources().getString(R.string.route_panel_close_tabs));
        ProfileManager.getInstance().setAppPreference(TAB_DEPARTURE_STATE_KEY,"open");

    }

    private void hideTabLayout(){
        // A height of 0 hides the tab bar while it stays in the layout, so showTabLayout can
        // simply restore the height.
        tabLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0));

        ((PullHandlerView)tabSwitchButton).setMainColor(getResources().getColor(R.color.corporate_identity_primary_color_dark));
        isTabShown=false;
        tabSwitchButton.setContentDescription(getResources().getString(R.string.route_panel_open_tabs));
        ProfileManager.getInstance().setAppPreference(TAB_DEPARTURE_STATE_KEY,"close");
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        createChangedSettingsLayout();
        resetChangedSettings(true);
        bottomSheetBehavior.setAnchorEnabled(false);
        initPlacesTab();
        initMap();
        initDepartureLayouts();
        mdvMap.showGrayBackgroundForMap(rootView);
        recyclerView.setVisibility(View.VISIBLE);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(I18n.get("Sidebar.Departures"));
        ((LinearLayout)getActivity().findViewById(R.id.toolbar_container)).removeAllViews();
        toolbarContainer = (LinearLayout)getActivity().findViewById(R.id.toolbar_container);
        toolbarContainer.addView(toolbarCustomView);
        // The containers and the switch button must be found before setupTabs runs: selecting a
        // tab there calls applySelectedTab and show or hide of the tab bar, which use them.
        placesTabContainer = (LinearLayout) rootView.findViewById(R.id.places_layout_container);
        mapTabContainer = rootView.findViewById(R.id.map_layout_container);
        tabSwitchButton = rootView.findViewById(R.id.pull_down_layout);
        tabSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isTabShown) {
                    showTabLayout();
                } else {
                    hideTabLayout();
                }
            }
        });
        setupTabs();
        ImageView dateTimeIcon = (ImageView) toolbarCustomView.findViewById(R.id.date_time_bar_icon);
        dateTimeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimeDialog();
            }
        });
        dateTimeTextView = (TextView) toolbarCustomView.findViewById(R.id.date_time_text);
        dateTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimeDialog();
            }
        });
        departurePointInput = (TextView) toolbarCustomView.findViewById(R.id.fromTextField);
        departurePointInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOdvSuggestFragment(OdvSuggestFragment2.OdvSuggestType.ORIGIN);
            }
        });
        // When "OdvInputHint.Departure" has no translation, I18n.get returns the key itself, and
        // the hint falls back to the origin text.
        departurePointInput.setHint(I18n.get("OdvInputHint.Departure").equals("OdvInputHint.Departure") ? I18n.get("OdvInputHint.Origin") : I18n.get("OdvInputHint.Departure"));
        refreshButton = (ImageView) toolbarCustomView.findViewById(R.id.date_time_bar_refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshDepartures();
            }
        });
        departuresRecyclerView = (RecyclerView)rootView.findViewById(R.id.departures_recycler_view);
        departureHintView = (LinearLayout)rootView.findViewById(R.id.departures_hint_view);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page starts without a bottom sheet; bottomSheetStatus follows this default.
        defaultStatus = STATUS_NO_BOTTOM_SHEET;
        bottomSheetStatus = defaultStatus;
        // The page is created again when it comes back from the stop search. It keeps its helper,
        // so that the request for a newly chosen stop replaces one still running.
        if (departureHelper == null) {
            departureHelper = new DepartureHelper(getActivity(), departureListener);
        }
        setHasOptionsMenu(true);
        // A new list on each creation; it may later be replaced by the stored "Departures" list.
        departuresList = new ArrayList<>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_route_panel, menu);
    }

    @Override
    public void onFragmentChanged() {//hide bottom sheet layout
        super.onFragmentChanged();
        if (selectedTab == SelectedTab.MAP_TAB) {
            // Applied to the root view only while the map tab is shown. The bottom sheet is then
            // cleared and the list hidden for the next page.
            mdvMap.hackMapSurfaceView(rootView);
        }
        clearBottomSheet();
        bottomSheetBehavior.setAnchorEnabled(true);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void setOriginToCurrentPosition() {
        // Uses a 60000 timeout and shows the please-wait state.
        setOriginToCurrentPosition(60000, true);
    }

    protected void setOriginToCurrentPosition(long timeout, boolean showPleaseWait)
    {
        // With a valid fix, departures are requested for the current position. Without one but
        // with location services on, the stored departures are redrawn, or requested if none are
        // stored. With neither, nothing changes. "Origin" is removed first, and setDeparturePoint
        // saves it again as the current position.
        Odv current = GlobalDataManager.getInstance().getCurrentOdv();
        boolean isValidPositionAvailable = (current != null && current.getCoordX() != -1 && current.getCoordY() != -1);

        if (isValidPositionAvailable) {
            GlobalDataManager.getInstance().removeGlobalValue("Origin");
            setDeparturePoint(current);
            switchToDepartureDisplayMode();
        }
        else if (GlobalDataManager.getInstance().isLocationServiceEnabled()) {
            GlobalDataManager.getInstance().removeGlobalValue("Origin");
            setDeparturePoint(current);
            switchToDepartureDisplayMode(false);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v instanceof OdvView) {
            Odv odv = ((OdvView) v).getOdv();
            // A recent place is taken as the departure point only while the input field is empty;
            // otherwise the tap is ignored.
            if (departurePointInput.getText() == null || departurePointInput.getText().toString().isEmpty()) {
                setDeparturePoint(odv);
                switchToDepartureDisplayMode();
            }
        } else if (v instanceof DepartureView) {
            showDepartureDetails(((DepartureView) v).getDeparture());
        }
    }

    @Override
    protected void useOdvAsDeparturePoint(Odv odv) {
        super.useOdvAsDeparturePoint(odv);
        if (departurePointInput.getText() == null || departurePointInput.getText().toString().isEmpty()) {
            setDeparturePoint(odv);
            switchToDepartureDisplayMode();
        }
    }

    @Override
    protected void useOdvAsDestinationPoint(Odv odv) {
        super.useOdvAsDestinationPoint(odv);
        // Saves the point as "Destination" and opens the "trip_overview_2" page; the shared origin
        // is left as it is.
        GlobalDataManager.getInstance().saveGlobalValue("Destination", odv);
        ((Companion4Activity)getActivity()).showFragment("trip_overview_2",false);
    }

    @Override
    protected void useOdvAsStartPoint(Odv odv) {
        super.useOdvAsDestinationPoint(odv);
        // Saves the point as the shared "Origin" and opens the "trip_overview_2" page.
        GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
        ((Companion4Activity)getActivity()).showFragment("trip_overview_2",false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_departure_2, container, false);
        // The toolbar view has to exist before initLayout, which looks up its date, refresh and
        // input views.
        toolbarCustomView = (LinearLayout)inflater.inflate(R.layout.toolbar_departures, container, false);
        initLayout();

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Publishes whether the departure/arrival choice is suppressed, mirroring the app
        // configuration on each resume.
        if (AppConfig.getInstance().Departures_SuppressDepArrChoice)
        {
            GlobalDataManager.getInstance().saveGlobalValue("DateTimeSupressDepArr", true);
        }
        else
        {
            GlobalDataManager.getInstance().saveGlobalValue("DateTimeSupressDepArr", false);
        }

        // Registered here and removed in onPause, so heartbeats and the map run only while the
        // page is visible.
        MainLoop.getInstance().addListener(this);
        startMap();
        checkChanges();
        ProfileManager.getInstance().setAppPreference("LastMajorTab", TAB_TAG);
        openBottomSheetAfterNotesDetail();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        stopMap();
        MainLoop.getInstance().removeListener(this);
    }

    @Override
    public boolean onBackClick()
    {
        // Leaving the departure list consumes the back press and returns to the route panel;
        // otherwise the base class decides.
        if(showingDepartures){
            GlobalDataManager.getInstance().removeGlobalValue("Origin");
            switchToRoutePanelMode();
            return true;
        } else {
            return super.onBackClick();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.menu_settings_fragment) {
            openSettingsFragmentAsLowerPage();
        } else if (showingDepartures) {
            clearDepartures();
        } else{
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public LinearLayout getToolbarCustomView() {
        return toolbarCustomView;
    }

    @Override
    public void onPointClicked(Odv odv)
    {
        // With the sheet hidden, the base class handles the point first, then a veloc or point
        // sheet opens for odvForBottomSheet depending on bottomSheetStatus. With the sheet
        // visible, only the base class handles it.
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            super.onPointClicked(odv);

            if (bottomSheetStatus == STATUS_VELOC) {
                showVelocSheet(odvForBottomSheet);
            } else {
                showPointSheet(odvForBottomSheet);
            }
        }
        else {
            super.onPointClicked(odv);
        }
    }

    @Override
    public void onStateChanged(@NonNull View bottomSheet, int newState)
    {
        if (isAdded()) {//needed in case the function gets called after the fragment has been paused
            // On hide, the running bottom-sheet request is aborted and the sheet emptied. If a
            // point or veloc status is pending, the sheet is filled again for odvForBottomSheet.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                preLollipopBottomSheetHack(false);
                bottomsheetDepartureHelper.abort();
                bottomSheetHeaderLayout.removeAllViewsInLayout();
                bottomSheetContentLayout.removeAllViewsInLayout();
                if (bottomSheetStatus == STATUS_ODV)
                {
                    showPointSheet(odvForBottomSheet);
                } else if (bottomSheetStatus == STATUS_VELOC) {
                    showVelocSheet(odvForBottomSheet);
                }
            } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                preLollipopBottomSheetHack(true);
                // Setting the header to GONE and back to VISIBLE, then requesting a layout, makes
                // the collapsed sheet measure its header again.
                bottomSheetHeaderLayout.setVisibility(View.GONE);
                bottomSheetHeaderLayout.setVisibility(View.VISIBLE);
                rootView.requestLayout();
            }
        }
    }

    @Override
    protected void dateTimeChanged()
    {
        super.dateTimeChanged();
        // A new date or time starts a new request only while the list is shown.
        refreshDepartures();
    }

    private void refreshDepartures() {
        // In the route panel there is nothing to refresh; the chosen time is used by the next
        // search.
        if (showingDepartures) {
            switchToDepartureDisplayMode();
        }
    }

    protected void rememberPositionWhenRequestingDepartures()
    {
        Odv current = GlobalDataManager.getInstance().getCurrentOdv();
        // getCurrentOdv must return non-null here. Without valid coordinates, a location listener
        // (3000) stores each valid update and resets to (-1, -1) when updates stop.
        if (current.hasValidCoordinates()) {
            positionWhenRequestingDepartures.setCoords(current.getCoordX(), current.getCoordY());
        }
        else
        {
            GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener()
            {
                @Override
                public void onNewCurrentOdv(Odv current)
                {
                    if (current.hasValidCoordinates())
                        positionWhenRequestingDepartures.setCoords(current.getCoordX(), current.getCoordY());
                }

                @Override
                public void onUpdatesStopped(LocationErrors error)
                {
                    positionWhenRequestingDepartures.setCoords(-1, -1);
                }

            }, 3000);
        }
    }

    protected void requestNextDeparturePoint(int numberOfDepartures, boolean allowAssignedStops)
    {
        // Takes and removes the front of the queue, so each queued stop is requested once; an
        // empty queue does nothing. Without a "DateTime" value the time is -1.
        if (departureStops.size() > 0)
        {
            Odv odv = departureStops.get(0);
            departureStops.remove(0);

            long departureTime = -1;
            Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
            if (dt != null)
                departureTime = dt;

            boolean isArrival = false;

            // Arrival is requested only when the choice is not suppressed and
            // "DepartureOrArrivalTime" is exactly "arr"; any other or missing value means
            // departure.
            if (!AppConfig.getInstance().Departures_SuppressDepArrChoice)
            {
                String depOrArr = (String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
                if (depOrArr != null && depOrArr.equals("arr"))
                    isArrival = true;
                else
                    isArrival = false;
            }

            // Single-stop searches pass true and use the request without prox footwalk;
            // nearby-stop searches pass false and exclude assigned stops.
            if (allowAssignedStops) {
                departureHelper.requestDeparturesWithoutProxFootwalk(odv, departureTime, isArrival, numberOfDepartures);
            }
            else {
                departureHelper.requestDeparturesWithoutAssignedStops(odv, departureTime, isArrival, numberOfDepartures);
            }
        }
    }


    private void resetInput()
    {
        // Clears the point, time and departure/arrival choice, so the route panel starts with an
        // empty input and no stored time.
        setDeparturePoint(null);
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("DateTime");
        GlobalDataManager.getInstance().removeGlobalValue("DepartureOrArrivalTime");
        setDateTimeText();
    }

    protected void setDeparturePoint(Odv odv)
    {
        departurePoint = odv;
        // Field text, the shared "Origin" and departurePoint stay in step. Only real points, not
        // the current-position type or null, are recorded as the last used place.
        setTextField(odv,departurePointInput);
        GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
        if(odv != null && !Odv.TYPE_ODV_CURRENT_POSITION.equals(odv.getType())) {
            ProfileManager.getInstance(getActivity()).updateLastOdv(departurePoint);
        }
    }

    private void setupTabs(){
        tabLayout = (TabLayout)toolbarCustomView.findViewById(R.id.panel_tab_bar);
        // The tab bar's open state comes from the stored preference, or from Tabs_Default_State
        // when none is stored.
        isTabShown =ProfileManager.getInstance().getAppPreference(TAB_DEPARTURE_STATE_KEY,CompanionAppConfig.getInstance().Tabs_Default_State).equals("open");
        if(isTabShown){
            showTabLayout();
        }else{
            hideTabLayout();
        }
        mapTab = tabLayout.newTab().setText(R.string.tab_map).setTag(SelectedTab.MAP_TAB);
        placesTab = tabLayout.newTab().setText(R.string.tab_places).setTag(SelectedTab.PLACES_TAB);
        tabLayout.addTab(mapTab);
        tabLayout.addTab(placesTab);
        // Reselection also calls tabSelected, so selecting the already selected map tab below
        // still applies it and starts the map.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tabSelected(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                tabSelected(tab);
            }
        });
        TabLayout.Tab tab = tabLayout.getTabAt(selectedTab.getValue());
        tab.select();

    }

    private void showDepartureDetails(Departure departure)
    {
        // The departure travels to the details page through the "Departure" global value, and the
        // "TYPE_DEPARTURE_DETAILS" argument tells that page what to show. The app controller opens
        // it as a lower page.
        changeAppBarScrollability(false);

        GlobalDataManager.getInstance().saveGlobalValue("Departure", departure);

        DetailsFragment tripDetailsFragment = new DetailsFragment(getAppFragmentController());

        // Set the according type to the fragment so it can display the appropriate content.
        Bundle args = new Bundle();
        args.putString("Type", "TYPE_DEPARTURE_DETAILS");
        tripDetailsFragment.setArguments(args);

        Command cmd = new Command("SHOW_LOWER_PAGE");
        cmd.setParameter("PARAMETER_PAGE", tripDetailsFragment);
        //showLowerPage with the trip details fragment.
        getAppFragmentController().onCommandTriggered(this, cmd);
    }

    private void showDepartures() {
        // Redraws the stored departures only while the page is attached to an activity.
        if (getActivity() != null) {
            switchToDepartureDisplayMode(false);
        }
    }


    private void startMap(){
        // Runs only while the map tab is selected and the map exists. It restarts the map, starts
        // the on-demand location listener and hides the gray placeholder 100 ms later, after the
        // map has had time to draw.
        if (mdvMap != null && selectedTab == SelectedTab.MAP_TAB) {
            MdvMap.MdvMapPurposeType type = MdvMap.MdvMapPurposeType.DETAILS;
            mdvMap.restartMap(MdvMap.MdvMapPurposeType.STANDARD);
            mapButtonLayout.setVisibility(View.VISIBLE);
            GlobalDataManager.getInstance().startLocationListeners(currentLocationOnDemandListener, Long.MAX_VALUE);

            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mdvMap.hideGrayBackgroundForMap(rootView);
                }
            },100);
        }
    }

    protected void showHint(final View view)
    {
        // A null view is ignored. Otherwise the list is hidden and the hint view shows only the
        // given view, on the UI thread.
        if (view != null)
        {
            hideProgressDialog();
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    departuresRecyclerView.setVisibility(View.GONE);
                    departureHintView.setVisibility(View.VISIBLE);
                    departureHintView.removeAllViews();
                    departureHintView.addView(view);
                    rootView.postInvalidate();
                }
            });
        }
    }


    private void switchToDepartureDisplayMode()
    {
        switchToDepartureDisplayMode (true);
    }

    /**
     * A new adapter on each call drops all earlier rows. The route panel, tabs and map are hidden,
     * and the state changes to "Departure.Details". With true a new request starts; with false the
     * stored departures are redrawn.
     */
    private void switchToDepartureDisplayMode(boolean shouldRequestDepartures)
    {
        departureHintView.setVisibility(View.GONE);
        showingDepartures = true;
        closeSoftKeyboard();
        departuresRecyclerView.setVisibility(View.VISIBLE);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        departuresRecyclerView.setLayoutManager(llm);

        departuresRVAdapter = new SegmentedDeparturesRVAdapter();
        departuresRVAdapter.setOnClickListener(this);
        departuresRVAdapter.setDepartureListListener(this);
        departuresRecyclerView.setAdapter(departuresRVAdapter);
        tabLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0));
        tabSwitchButton.setVisibility(View.GONE);
        // Cleared so the tab bar counts as closed while the list covers it; switchToRoutePanelMode
        // restores the saved state.
        isTabShown=false;
        mapTabContainer.setVisibility(View.GONE);
        placesTabContainer.setVisibility(View.GONE);
        changeAppBarScrollability(true);

        ((Companion4Activity)getActivity()).sidebarToggle.setDrawerIndicatorEnabled(false);

        stopMap();
        getActivity().invalidateOptionsMenu();

        StateManagerKey = "Departure.Details";
        StateManager.getInstance().changeToState(StateManagerKey);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.toolbar_overview);

        if (shouldRequestDepartures) {
            showProgressDialog();
            determineRequestType();
        }
        else {
            fillAdapterWithPreviouslyCalculatedDepartures();
        }
    }

    @Override
    public void onMoreButtonClicked(Odv stop) {
        // The tapped stop becomes the departure point, and a fresh single-stop request replaces
        // the current list.
        setDeparturePoint(stop);
        switchToDepartureDisplayMode(true);
    }

    private void fillAdapterWithPreviouslyCalculatedDepartures() {
        // The origin is restored only if an earlier request delivered departures; otherwise the
        // adapter keeps none.
        if (originForDepartureAdapter != null) {
            departuresRVAdapter.clear();
            departuresRVAdapter.setOrigin(originForDepartureAdapter);
        }
        // departuresList now refers to the stored list, so departures added later go into that
        // same list.
        departuresList = (ArrayList<Departure>)GlobalDataManager.getInstance().getGlobalValue("Departures");
        if (departuresList != null) {
            Iterator<Departure> iter = departuresList.iterator();
            while (iter.hasNext()) {
                Departure dep = iter.next();
                departuresRVAdapter.addToSimpleList(dep);
            }
            if (departuresRVAdapter != null)
                departuresRVAdapter.notifyDataSetChanged();
        }
        else {
            //No stored departures, start a new request
            departuresList = new ArrayList<>();
            showProgressDialog();
            determineRequestType();
        }

    }

    /**
     * Reverses switchToDepartureDisplayMode: the list is hidden and detached, tabs and the
     * selected tab panel return, and the state changes to "Departure.Overview". resetInput clears
     * the shared origin and time, so a resume afterwards stays in the route panel.
     */
    private void switchToRoutePanelMode()
    {
        showingDepartures = false;

        closeSoftKeyboard();

        GlobalDataManager.getInstance().removeGlobalValue("CurrentLocationOdv");
        departureHintView.setVisibility(View.GONE);
        tabSwitchButton.setVisibility(View.VISIBLE);
        isTabShown =ProfileManager.getInstance().getAppPreference(TAB_DEPARTURE_STATE_KEY,CompanionAppConfig.getInstance().Tabs_Default_State).equals("open");
        if(isTabShown){
            showTabLayout();
        }else{
            hideTabLayout();
        }
        // Applied after the tab bar state is restored, so the map starts or the places list
        // reloads for the tab last chosen.
        applySelectedTab();

        changeAppBarScrollability(false);
        appbar = (AppBarLayout) getActivity().findViewById(R.id.appbar);
        ((AppBarLayout) getActivity().findViewById(R.id.appbar)).setExpanded(true,true);

        ((Companion4Activity)getActivity()).sidebarToggle.setDrawerIndicatorEnabled(true);

        departuresRecyclerView.setVisibility(View.GONE);
        departuresRecyclerView.setAdapter(null);

        StateManagerKey = "Departure.Overview";
        StateManager.getInstance().changeToState(StateManagerKey);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(I18n.get("Sidebar.Departures"));

        resetInput();

        getActivity().invalidateOptionsMenu();
        ((Companion4Activity)getActivity()).getSupportActionBar().setHomeActionContentDescription(R.string.talkback_sidebar_menu);
    }


    private void tabSelected(TabLayout.Tab tab){
        // The tag set in setupTabs carries the chosen tab; the bottom sheet is cleared before the
        // new panel is shown.
        selectedTab = (SelectedTab)tab.getTag();
        clearBottomSheet();
        applySelectedTab();

    }

    protected void updateDepartureProgress()
    {
        // Progress updates are skipped in accessibility mode and before any adapter exists.
        if (departuresRVAdapter != null && !((Companion4Activity)getActivity()).isAccesibilityModeOn())
        {
            departuresRVAdapter.updateDepartureProgress();
        }
    }

    @Override
    public void onHeartbeat(long sinceLastHeartbeat)
    {
        // Departure progress refreshes on every heartbeat. lastRedraw changes only when the
        // formatted time text differs from the one for the last redraw, or on each heartbeat when
        // removal of negative times is configured.
        updateDepartureProgress();
        String oldTime = DateTimeHelper.getTimeString(lastRedraw, getActivity().getString(R.string.timeformat));
        String newTime = DateTimeHelper.getTimeString(DateTimeHelper.now(), getActivity().getString(R.string.timeformat));

        if (AppConfig.getInstance().Departures_RemoveDeparturesWithNegativeTimes || !oldTime.equals(newTime))
        {
            lastRedraw = DateTimeHelper.now();
        }
    }
}

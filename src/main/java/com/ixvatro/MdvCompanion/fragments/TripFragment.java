/*
 * Drives the trip planning screen in two modes: a route panel, where origin, destination and an
 * optional via are chosen from a map, a places list or a list of pinned and recent connections,
 * and a results mode that lists or charts the trips a TripHelper returns. Every choice is written
 * both into a field and into GlobalDataManager under keys such as Origin, Destination, Via,
 * ViaDwellTime and DateTime, and most methods read the global values back. A search runs through
 * switchToTripDisplayMode and requestTrips into the helper, which calls back onNewTrip for each
 * trip, then onTripError and onTripRequestFinished. Each trip is inserted into trips by departure
 * time and the views are rebuilt on the UI thread. The ShowingTripResults global value marks
 * results mode and decides the menu, back handling and map start; switchToRoutePanelMode clears it
 * along with the inputs.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.adapters.ConnectionHistoryFavouriteRVAdapter;
import com.ixvatro.MdvCompanion.adapters.SimpleItemTouchHelperCallback;
import android.support.v7.widget.DividerItemDecoration;
import com.ixvatro.MdvCompanion.ui.PullHandlerView;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ErrorAssistant;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.content.TripCalculationException;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.odv.OdvView;
import com.ixvatro.efa.ui.views.trip.ConnectionView;
import com.ixvatro.efa.ui.views.trip.TimeLabelAxis;
import com.ixvatro.efa.ui.views.trip.TripGraphicalView;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the progress dialog's cancel listener, the connection list's favourite toggle listener
 * and the trip helper's listener, so results, cancellation and pinning all come back through
 * methods of this one instance.
 */
public class TripFragment extends AbstractRouteFragment implements DialogInterface.OnCancelListener, ConnectionView.ToggleFavoriteListener, TripHelper.TripListenerListener {

    /**
     * Preference keys that hold "open" or "close" for the tab bar, one for results mode and one
     * for the route panel. showTabLayout and hideTabLayout pick the key from state, and the two
     * init methods read it back with a configured default.
     */
    public static final String TAB_TRIP_RESULTS_STATE_KEY = "TAB_TRIP_RESULTS_STATE_KEY";
    public static final String TAB_TRIP_ROUTE_PANEL_STATE_KEY = "TAB_TRIP_ROUTE_PANEL_STATE_KEY";

    /**
     * Copies of the Origin, Destination and Via global values as last applied through the setters.
     * checkChanges compares the global values against them to detect edits made on other screens,
     * and startTripCalculation passes them to statistics.
     */
    private Odv originOdv;
    private Odv destinationOdv;
    private Odv viaOdv;
    /**
     * Dwell time at the via point as last read from the ViaDwellTime global value; removeVia sets
     * it to -1.
     */
    private Integer viaDwellTime;

    /**
     * Length in milliseconds of the slide animation played by the swap button.
     */
    private long ANIMATION_DURATION = 100L;


    //flags
    private boolean isSlowServerHintShowing;
    /**
     * Whether the via row is currently inflated into viaFieldLayout. While true, canRequestTrip
     * also requires a Via global value, and setViaForTrip does not inflate a second row.
     */
    private boolean isViaAdded;


    /*
     ** GUI elements
     */

    private View mapTabContainer;
    private LinearLayout placesTabContainer;
    private LinearLayout connectionsTabContainer;
    private View tabSwitchButton;
    private TextView emptyTripListTextView;
    private RecyclerView connectionsRecyclerView;
    private ConnectionHistoryFavouriteRVAdapter connectionHistoryFavouriteRVAdapter;

    /**
     * Distance in pixels that the origin and destination fields slide toward each other on a swap;
     * measured once in initLayout.
     */
    private int originInputHeight;

    private TextView originInput;
    private TextView viaInput;
    private TextView destinationInput;

    private LinearLayout resultContentContainer;

    /**
     * Set in onCreate when more than one overview mode is configured. Only then are the results
     * tabs built and the graphical overview views looked up, so the horizontal scroll fields stay
     * null otherwise.
     */
    private boolean hasMultipleViewFormat = false;
    private HorizontalScrollView horizontalScrollView;
    private LinearLayout horizontalScrollContent;
    private TimeLabelAxis horizontalScrollTimeline;

    private LinearLayout viaFieldLayout;
    private LinearLayout viaField;

    private View addViaButton;


    private LinearLayout toolbarCustomView;
    private LinearLayout toolbarEarlierLaterView;


    /**
     * One tab bar serves both modes: initRoutePanelTabs and initTripResultsTabs each remove all
     * tabs and add their own set, and each tab's tag is a SelectedTab value.
     */
    private TabLayout tabLayout;
    private boolean isTabShown = false;
    /**
     * Last tab chosen in each mode. startMap and onFragmentChanged act on the map only when the
     * route panel tab is MAP_TAB.
     */
    private SelectedTab selectedTabForRoutePanel = SelectedTab.PLACES_TAB;
    private SelectedTab selectedTabForTripResults = SelectedTab.LIST_VIEW;


    /*
     ** Trip calculation
     */
    private TripHelper tripHelper = null;
    /**
     * Trips of the current result in display order. Every fresh search clears it, earlier and
     * later searches add to it, and the helper callbacks treat an empty list as nothing shown yet.
     */
    protected List<Trip> trips = new ArrayList<>();
    /**
     * One of "normal", "first", "last", "earlier" or "later", as set by the request methods. It
     * decides whether individual transport trips are kept, whether the view scrolls after loading
     * and whether a single result opens its details.
     */
    protected String tripCalculationMode = "normal";

    /**
     * Retry action offered by the no-trips dialog when means of transport were excluded. It
     * re-enters results mode, records the trip in the profile history and asks the helper to
     * repeat the search with all means of transport and the current via list.
     */
    private final Runnable reRequestTripWithAllMOTs = new Runnable() {
        @Override
        public void run() {
            switchToTripDisplayMode();
            showProgressDialog(TripFragment.this);

            Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
            Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
            List<ViaPoint> vias = getViaList();
            ProfileManager.getInstance(getActivity()).updateLastTrip(origin, destination, vias);
            String depOrArr = (String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
            isSlowServerHintShowing = false;

            // mark mode and request trips
            trips.clear();
            // With the list empty, the first trip of the retry takes the first-trip branch of
            // onNewTrip, which hides the progress dialog and shows the result containers.
            tripHelper.requestTripWithAllMOTs(vias);
        }
    };
    /**
     * Retry action offered by the no-trips dialog when a short walking time is set. It follows the
     * same steps as the transport retry but asks the helper to allow longer walks.
     */
    private final Runnable reRequestTripWithLongerWalks = new Runnable() {
        @Override
        public void run() {
            switchToTripDisplayMode();
            showProgressDialog(TripFragment.this);

            Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
            Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
            List<ViaPoint> vias = getViaList();
            ProfileManager.getInstance(getActivity()).updateLastTrip(origin, destination, vias);
            String depOrArr = (String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
            isSlowServerHintShowing = false;

            tripHelper.requestTripWithLongerWalks();
        }
    };
    /**
     * Retry action offered by the no-trips dialog when mobility options are active; the helper
     * repeats the search without them.
     */
    private final Runnable reRequestTripWithoutMobilityRestrictions = new Runnable() {
        @Override
        public void run() {
            switchToTripDisplayMode();
            showProgressDialog(TripFragment.this);

            Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
            Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
            List<ViaPoint> vias = getViaList();
            ProfileManager.getInstance(getActivity()).updateLastTrip(origin, destination, vias);
            isSlowServerHintShowing = false;

            tripHelper.requestTripWithoutMobilityOptions();
        }
    };
    /**
     * Action offered by the error and cancel dialogs when a stored result exists for the current
     * origin and destination. It loads that stored result instead of asking the server.
     */
    private final Runnable showLastCalculatedTrip = new Runnable() {
        @Override
        public void run() {
            Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
            Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
            refreshHeader();

            // show the stored trips for their calculation stamp
            long stamp = tripHelper.getLastTripResultStamp(origin, destination);
            // Writing the stored result's stamp to DateTime makes the date line and the graphical
            // reference time match the moment that result was calculated, not the time the user
            // requested.
            GlobalDataManager.getInstance().saveGlobalValue("DateTime", stamp);

            switchToTripDisplayMode();
            trips.clear();
            clearContent();
            // Mode is reset to normal so the loaded trips are inserted like a fresh search, and a
            // single loaded trip opens its details.
            tripCalculationMode = "normal";
            showProgressDialog(TripFragment.this);
            tripHelper.loadLastTripResults(origin, destination);
        }
    };


    public TripFragment() {
    }

    /**
     * Hands the controller to the parent; showTickets, showTripEvents and requestTrips send their
     * commands through it.
     */
    public TripFragment(AppFragmentController appFragmentController) {
        super(appFragmentController);
    }

    {
        // Instance initializer; it runs before either constructor body, so sectionTag is set
        // whichever constructor is used.
        sectionTag = TripFragment.TAB_TAG;
    }

    /**
     * tag of this section
     */
    public final static String TAB_TAG = "trip_overview_2"; //NON-NLS

    /**
     * state for trip calculation / display
     */
    protected String state = "";
    /**
     * Direction strings passed to showTripEvents when a trip is opened.
     */
    protected static final String SLIDE_LEFT = "LEFT"; //NON-NLS
    protected static final String SLIDE_RIGHT = "RIGHT"; //NON-NLS
    protected static final String SLIDE_NONE = "NONE"; //NON-NLS

    /*
     ** states of the fragment
     */
    private static final String STATE_SHOW_LAST_TRIPS = "TripFragment.Profile.LastTrips";
    /**
     * Value of state while results are shown. Error callbacks raise dialogs only in this state,
     * and the tab bar stores its open state under the results key. switchToRoutePanelMode sets the
     * other value.
     */
    private static final String STATE_SHOW_TRIP_OVERVIEW = "TripFragment.Trips.Overview";

    /**
     * Inserts a trip delivered by the helper into the ordered list. Unless a walk-detail view or a
     * previously selected trip is pending, it then rebuilds all result views. It is synchronized,
     * so trips arriving through helper callbacks are inserted one at a time.
     */
    protected synchronized void addOrdered(Trip trip, List<Trip> trips) {
        if ("earlier".equalsIgnoreCase(tripCalculationMode) || "later".equalsIgnoreCase(tripCalculationMode)) {
            addTripToListOrdered(trip, trips, true);
        } else {
            addTripToListOrdered(trip, trips, true);
        }

        Trip previouslySelectedTrip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTripBeforeUpdate");
        Object showWalkDetails = GlobalDataManager.getInstance().getGlobalValue("AutomaticallyShowWalkDetails");
        // Both global values are one-shot markers that onTripRequestFinished removes. While either
        // is set, the views are not rebuilt per trip.
        if (showWalkDetails == null && previouslySelectedTrip == null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The runnable can run after the fragment has been detached, when its views
                    // may no longer be attached.
                    if (isAdded()) {
                        clearContent();
                        // All views are regenerated, not only the new one, because the new trip
                        // may have been inserted at any position.
                        for (int i = 0; i < trips.size(); i++) {
                            Trip t = trips.get(i);
                            View tv = generateTripView(t);
                            addTripView(tv);
                        }
                        resultContentContainer.invalidate();

                        //set timeline for graphical trip-overview explicitly
                        if (ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_HORIZONTAL") ||
                                ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_VERTICAL")) {
                            // The graphical overview needs a new scale because the first or last
                            // trip, and with them the time span, may have changed.
                            updateGraphicalTripOverViewScale();
                        }
                    }

                }
            });
        }
    }

    /**
     * Inserts by departure time: the new trip goes before the first trip that departs strictly
     * later, so trips with equal times keep their arrival order. For example, with trips at 08:00
     * and 08:20, a new 08:10 trip stops at index 1 and is inserted there, while a new 08:20 trip
     * passes both and is appended. During earlier and later searches, individual transport trips
     * are dropped entirely; in the other modes every trip reaches the insertion.
     */
    protected void addTripToListOrdered(Trip trip, List<Trip> trips, boolean ignoreItTripOrder) {
        // When set, individual transport trips are appended behind the public transport trips
        // instead of being placed by time.
        boolean sortITLast = AppConfig.getInstance().TripOverview_SortITLast;

        // individual transport trips are not added when loading earlier or later trips
        if ( (!tripCalculationMode.equals("later") && !tripCalculationMode.equals("earlier")) || !trip.isIndividualTransportTrip()) {

            //sort by planned departure time only if delays alone are displayed
            boolean isRealtimeSorting;
            // Ordering uses the planned departure when the configured display type starts with
            // DelayOnly. It uses the realtime departure otherwise, including when no display type
            // is set.
            if (AppConfig.getInstance().Trips_DisplayType != null &&
                    (AppConfig.getInstance().Trips_DisplayType == null ||
                            AppConfig.getInstance().Trips_DisplayType.startsWith("DelayOnly"))) {
                isRealtimeSorting = false;
            } else {
                isRealtimeSorting = true;
            }

            // try to find the first trip the new one shall be added before
            boolean isAdded = false;
            long timeNew = isRealtimeSorting ? trip.getRealtimeDepartureStamp() : trip.getPlannedDepartureStamp();

            // An individual transport trip with sortITLast set skips the loop, and with it the
            // duplicate check, and is appended.
            if (!sortITLast || !trip.isIndividualTransportTrip()) {
                // Equality is checked only against trips before the insertion point, since the
                // loop stops there.
                for (int i = 0; i < trips.size(); i++) {
                    Trip t = trips.get(i);

                    // drop trip if existent
                    if (trip.equals(t)) { return; }

                    long timeOld= isRealtimeSorting ? t.getRealtimeDepartureStamp() : t.getPlannedDepartureStamp();
                    // With ignoreItTripOrder false, reaching the first individual transport trip
                    // also ends the search, so public transport trips stay ahead of such trips.
                    // Both calls in addOrdered pass true.
                    if (timeOld > timeNew || (sortITLast && t.isIndividualTransportTrip() && !ignoreItTripOrder)) {
                        // add at i-th position and mark as added
                        trips.add(i, trip);
                        isAdded = true;
                        break;
                    }
                }
            }

            // if there is no trip added at the beginning or within the list, simply add it at the end
            if (!isAdded) { trips.add(trip); }
        }
    }

    /**
     * Adds a generated trip view to the container that matches the overview mode preference.
     * generateTripView picks the view type by the same preference, so the two must read the same
     * value.
     */
    protected void addTripView(View tv) {
        if (ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_HORIZONTAL") ||
                ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_VERTICAL")) {
            horizontalScrollContent.addView(tv);
            horizontalScrollContent.invalidate();
        } else {
            resultContentContainer.addView(tv);
            resultContentContainer.invalidate();
        }
    }

    /**
     * Inflates the single via row into the toolbar and hides the add button, so at most one via is
     * shown. The close icon removes the via and recalculates if the remaining input allows it;
     * tapping the text opens via suggestions.
     */
    private void addViaField() {
        isViaAdded = true;
        viaField = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.companion_via_field_layout, viaFieldLayout, false);
        ImageView closeButton = (ImageView) viaField.findViewById(R.id.via_close_button);
        closeButton.setContentDescription(getResources().getString(R.string.remove_via_point)); // for accessibility
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeVia();

                if (canRequestTrip()) { startTripCalculation(); }
            }
        });
        viaInput = (TextView) viaField.findViewById(R.id.via_text_field);
        viaInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOdvSuggestFragment(OdvSuggestFragment2.OdvSuggestType.VIA);
            }
        });
        viaFieldLayout.addView(viaField);
        addViaButton.setVisibility(View.INVISIBLE);
    }


    /**
     * Runs on each resume to pick up origin, destination, via and dwell time set by other screens
     * through global values. Each value is compared with its field copy and then written back
     * through the setter so the text fields refresh. Any change, a pending excluded line or
     * changed settings starts a calculation, but only when the input is complete.
     */
    protected void checkChanges() {
        //check changes in origin, destination, via and viaDwellTime
        //if reCalculateAfterChangedSettings is true a new tripCalculation is started anyway
        boolean hasNewOrigin = false;
        boolean hasNewDestination = false;
        boolean hasNewVia = false;
        boolean hasNewViaDwellTime = false;

        if (GlobalDataManager.getInstance().hasGlobalValue("Origin")) {
            Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
            // The comparison ignores the name, so a place that changed only its name does not by
            // itself trigger a new search.
            if (!origin.equalsIgnoreName(originOdv)) {
                hasNewOrigin = true;
            }
            setOriginForTrip(origin);
        }

        if (GlobalDataManager.getInstance().hasGlobalValue("Destination")) {
            Odv dest = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
            if (!dest.equalsIgnoreName(destinationOdv)) {
                hasNewDestination  = true;
            }
            setDestinationForTrip(dest);
        }

        // Another screen can ask for the via to be removed by setting RemoveViaField; removeVia
        // also clears that flag.
        if (GlobalDataManager.getInstance().hasGlobalValue("RemoveViaField")) {
            removeVia();
        }
        else {
            // An existing via row is removed and inflated again, so its views are rebuilt with
            // fresh listeners.
            if(isViaAdded) {
                viaFieldLayout.removeView(viaField);
                if(AppConfig.getInstance().TripCalculation_ViaEnabled)
                    addViaButton.setVisibility(View.VISIBLE);
                isViaAdded = false;
                addViaField();
            }
            if (GlobalDataManager.getInstance().hasGlobalValue("Via")) {
                Odv via = (Odv) GlobalDataManager.getInstance().getGlobalValue("Via");
                if (!via.equalsIgnoreName(viaOdv)) {
                    hasNewVia = true;
                }
                setViaForTrip(via);
            }

            if (GlobalDataManager.getInstance().hasGlobalValue("ViaDwellTime")) {
                Integer viaDwell = (Integer) GlobalDataManager.getInstance().getGlobalValue("ViaDwellTime");
                if (viaDwellTime != viaDwell) {
                    hasNewViaDwellTime = true;
                }
                viaDwellTime = (Integer) GlobalDataManager.getInstance().getGlobalValue("ViaDwellTime");
            }
        }

        // ExcludedLine forces a new search; requestTrips consumes the value when it asks for trips
        // without that line.
        boolean forceRefresh = GlobalDataManager.getInstance().hasGlobalValue("ExcludedLine");

        // recalculate if anything changed or settings were changed
        if (hasNewOrigin || hasNewDestination || hasNewVia || hasNewViaDwellTime || forceRefresh || reCalculateAfterChangedSettings) {
            if (canRequestTrip()) {
                // The flag is cleared only when a calculation actually starts, so incomplete input
                // keeps the pending recalculation for a later resume.
                reCalculateAfterChangedSettings = false;
                startTripCalculation();
            }
        }

        setDateTimeText();

        // UseCurrentLocation asks for a position fix. With location services on, a progress dialog
        // is shown and the listener is started without a time limit; otherwise the request is
        // dropped.
        if (GlobalDataManager.getInstance().hasGlobalValue("UseCurrentLocation")) {
            if (GlobalDataManager.getInstance().locationServicesEnabled()) {
                this.showProgressDialog();
                GlobalDataManager.getInstance().startLocationListeners(this.currentPositionListener, Long.MAX_VALUE);
            } else {
                GlobalDataManager.getInstance().removeGlobalValue("UseCurrentLocation");
            }
        }
    }

    /**
     * Returns true only when an origin is set, a destination is set and is not the current
     * position, and a via is set if the via row is shown. Identical origin and destination show a
     * dialog here and return false, so callers do not show their own message for that case.
     */
    private boolean canRequestTrip(){
        boolean originReady = false;
        boolean destinationReady = false;
        boolean viaReady = false;
        boolean canRequest = false;
        Odv Origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
        Odv Destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
        Odv Via = (Odv) GlobalDataManager.getInstance().getGlobalValue("Via");
        if(Origin != null)
            originReady = true;
        if(Destination != null && !Destination.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION))
            destinationReady = true;
        if(!isViaAdded)
            viaReady = true;
        else if(Via != null)
            viaReady = true;
        // equalsForEFA decides sameness here, while requestTrips uses equalsIgnoreName for its own
        // identical-places check.
        if(originReady && destinationReady && viaReady && Origin.equalsForEFA(Destination)){
            showDialogForSameOriginAndDestination();
        }
        else if(originReady && destinationReady && viaReady){
            canRequest = true;
        }
       return canRequest;
    }



    /**
     * Tells the user that origin and destination are the same; dismissing it triggers nothing
     * further.
     */
    private void showDialogForSameOriginAndDestination() {
        showInformationDialog(I18n.get("Error_OriginAndDestinationIdentical"), new InformationDialogListener() {
            @Override
            public void onInformationDialogDismissed() {

            }
        });
    }

    /**
     * Enters results mode before requesting, so state is already the overview state when the
     * helper reports errors. When a statistics helper is configured, the calculation is logged
     * with the requested DateTime, or with the current time if none is set.
     */
    private void startTripCalculation(){
        // request trips, mark mode
        switchToTripDisplayMode();
        requestTrips();

        if(CompanionAppConfig.getInstance().StatisticsHelper != null) {
            long calcTime = System.currentTimeMillis();
            Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
            if (dt != null) {
                calcTime = dt.longValue();
            }
            CompanionAppConfig.getInstance().StatisticsHelper.trackTripCalculation(originOdv, destinationOdv, viaOdv, calcTime);
        }
    }


    /**
     * Posts removal of all result views to the UI thread so it can be called from helper
     * callbacks. The views are removed when the runnable runs, not at the call.
     */
    private void clearContent() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    resultContentContainer.removeAllViews();
                    if (horizontalScrollContent != null) {
                        horizontalScrollContent.removeAllViews();
                    }
                }
            }
        });
    }

    /**
     * Opens the tickets of the trip stored under SelectedTrip, which the ticket view's click
     * handler sets before calling. Configured ticketing backends or the customizer flag route to
     * the ticketing customizer. Otherwise the trip's tickets are put into the Tickets global value
     * and a plain ticket list is pushed as a lower page.
     */
    private void showTickets() {
        boolean ticketingEnabled = AppConfig.getInstance().Ticketing_Backends != null && AppConfig.getInstance().Ticketing_Backends.length > 0;

        if (ticketingEnabled || AppConfig.getInstance().TripDetail_UseTicketingCustomizerForShowingTicket) {

            Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");

            //with HandyTicketDE the most important ticket is handed over for a one click purchase
            boolean useHandyTicketDE = AppConfig.getInstance().Ticketing_Backends != null && "HandyTicketDELib".equalsIgnoreCase(AppConfig.getInstance().Ticketing_Backends[0]);
            // When the first configured backend is the one named in the check above, the
            // customizer's most important ticket is stored for a one-click purchase. This is
            // skipped when the trip has no tickets or the full ticket list is forced.
            if(useHandyTicketDE) {
                if (trip.getTickets().size() > 0 && !AppConfig.getInstance().Ticket_ForceShowTicketList) {
                    Ticket ticket = AppConfig.getInstance().Ticketing_Customizer.getMostImportantTicket(trip);
                    GlobalDataManager.getInstance().saveGlobalValue("TabbedTicketingActivity.OneClickPurchase", ticket);
                }
            }
            AppConfig.getInstance().Ticketing_Customizer.showTicketing(getActivity());
        }
        else {
            GlobalDataManager.getInstance().removeGlobalValue("Tickets");
            Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
            GlobalDataManager.getInstance().saveGlobalValue("Tickets", trip.getTickets());
            PlainTicketListFragment fragment = new PlainTicketListFragment(getAppFragmentController());

            // The list page is pushed with the flag that adds it to the back stack.
            Command cmd = new Command("SHOW_LOWER_PAGE");
            cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
            cmd.setParameter("PARAMETER_PAGE", fragment);
            getAppFragmentController().onCommandTriggered(this, cmd);
        }
    }



    /**
     * Builds one result view for a trip: a TripGraphicalView in the two bar modes, a TripView
     * otherwise. Tapping either opens the details of the trip held by the tapped view.
     */
    @SuppressWarnings("deprecation")
    protected View generateTripView(final Trip trip) {
        View layout = null;
        if (ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_HORIZONTAL") ||
                ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_VERTICAL")) {

            // Reference time for the bar is the first trip's origin realtime, replaced by the
            // requested DateTime when one is set; the current time is used only when neither
            // exists. updateGraphicalTripOverViewScale later overwrites it on every child.
            long refTime = DateTimeHelper.now();
            if (trips.size() > 0) {
                refTime = trips.get(0).getOrigin().getRealTime();
            }

            if (GlobalDataManager.getInstance().hasGlobalValue("DateTime")) {
                refTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
            }

            TripGraphicalView tripView = new TripGraphicalView(getActivity());
            tripView.setTrip(trip);
            tripView.setReferenceTime(refTime);
            tripView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TripGraphicalView tv = (TripGraphicalView) v;
                    Trip trip = tv.getTrip();
                    showTripEvents(trip, SLIDE_RIGHT);
                }
            });

            layout = tripView;

        } else {

            TripView tripView = new TripView(getActivity());
            tripView.setTrip(trip);
            tripView.setPadding(5, 0, 5, 10);
            if (tripView.getTicketView() != null) {
                tripView.getTicketView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A ticket tap acts only when the trip has tickets. The trip is stored as
                        // SelectedTrip because showTickets reads it from there.
                        if (trip.getTickets() != null && trip.getTickets().size() > 0) {
                            GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
                            showTickets();
                        }
                    }
                });
            }
            tripView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TripView tv = (TripView) v;
                    Trip trip = tv.getTrip();
                    showTripEvents(trip, SLIDE_RIGHT);
                }
            });
            layout = tripView;

        }
        return layout;
    }

    /**
     * Builds the via list for a request from the Via and ViaDwellTime global values. Without a via
     * the list is empty; otherwise it holds a single point whose interchange duration defaults to
     * 0 when no dwell time is stored.
     */
    @NonNull
    protected List<ViaPoint>getViaList() {
        List<ViaPoint> vias = new ArrayList<>();
        if (GlobalDataManager.getInstance().hasGlobalValue("Via")) {
            ViaPoint via = new ViaPoint((Odv) GlobalDataManager.getInstance().getGlobalValue("Via"));
            int dwellTime = 0;
            if (GlobalDataManager.getInstance().hasGlobalValue("ViaDwellTime")) {
                dwellTime = (Integer) GlobalDataManager.getInstance().getGlobalValue("ViaDwellTime");
            }
            via.setInterchangeDuration(dwellTime);
            vias.add(via);
        }
        return vias;
    }


    /**
     * Shows a position error. With no location, or a coordinate of -1, the user is offered the
     * location settings; with a usable location, the message says it lies outside the map area and
     * no action is offered.
     */
    protected void handleCurrentPositionErrors() {
        ArrayList<String> actionLabels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();

        Location currentLoc = GlobalDataManager.getInstance().getCurrentLocation();
        if (currentLoc == null || currentLoc.getLatitude() == -1d || currentLoc.getLongitude() == -1d) {
            actionLabels.add(I18n.get("ShowGPSSettings"));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getActivity().startActivity(intent);
                }
            });
            ErrorAssistant.generateErrorAssistantView(getActivity(), I18n.get("Error_GPS.Header"), I18n.get("Error_GPSDisabled.Description"), actionLabels, actions);
        } else {
            ErrorAssistant.generateErrorAssistantView(getActivity(), I18n.get("Error_GPS.Header"), I18n.get("Error_GPSOutsideOfMapArea.Description"), actionLabels, actions);
        }
    }

    /**
     * handles errors received during trip requests, checks which kind of error and displays a corresponding dialog
     * @param errorCode error code of the trip request
     */
    private void handleTripRequestError(int errorCode) {
        // Maps error codes to dialogs: 0 gets the no-trips texts, -2 the no-connection texts, -4
        // the parsing texts, -3 and 400 to 499 the 4xx texts, and 500 or more the 5xx texts. Any
        // other code, such as -1 or 200, shows nothing. Exceptions are caught and printed so a
        // failing dialog does not escape the helper callback.
        try {
            if (errorCode == 0) {
                ArrayList<String> actionLabels = new ArrayList<>();
                ArrayList<Runnable> actions = new ArrayList<>();
                String description = I18n.get("Error_NoTrips.Description");

                // Only one retry is offered, and the checks run in this order: excluded means of
                // transport win over mobility options, which win over a short walking time. With
                // none of them set, the dialog has no action.
                if (tripHelper.areMOTsExcluded()) {
                    actionLabels.add(I18n.get("RetryWithAllMOTs"));
                    actions.add(reRequestTripWithAllMOTs);
                    description = I18n.get("Error_NoTrips.MOTsRestrictedDescription");
                } else if (tripHelper.areMobilityOptionsEnabled()) {
                    actionLabels.add(I18n.get("RetryWithoutMobilityRestrictions"));
                    actions.add(reRequestTripWithoutMobilityRestrictions);
                    description = I18n.get("Error_NoTrips.MobilityRestrictionsDescription");
                } else if (tripHelper.isShortWalkDurationSet()) {
                    actionLabels.add(I18n.get("RetryWithLongerWalk"));
                    actions.add(reRequestTripWithLongerWalks);
                    description = I18n.get("Error_NoTrips.ShortWalkDurationDescription");
                }
                generateErrorDialog(I18n.get("Error_NoTrips.Header"), description, actionLabels, actions);
            } else if (errorCode == -2) {
                ArrayList<String> actionLabels = new ArrayList<>();
                ArrayList<Runnable> actions = new ArrayList<>();
                Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
                Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
                long stamp = tripHelper.getLastTripResultStamp(origin, destination);
                // The stored-result action is labelled with the date and time that result was
                // calculated, formatted with the app's date and time formats.
                if (tripHelper.isLastResultStored(origin, destination)) {
                    actionLabels.add(I18n.get("ShowLastResult") + " (" +
                            DateTimeHelper.getDateString(stamp, getActivity().getString(R.string.dateformat), false) + " " +
                            DateTimeHelper.getTimeString(stamp, getActivity().getString(R.string.timeformat)) + ")"); //NON-NLS
                    actions.add(showLastCalculatedTrip);
                }
                generateErrorDialog(I18n.get("Error_NoConnectionToServer.Header"), I18n.get("Error_NoConnectionToServer.Description"), actionLabels, actions);
            }
            else if(errorCode == -4)
            {
                ArrayList<String> actionLabels = new ArrayList<>();
                ArrayList<Runnable> actions = new ArrayList<>();
                actionLabels.add(I18n.get("ContactCustomerService"));
                // The parsing error dialog offers to write a support mail that contains the
                // request details.
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        sendParsingErrorReporToCustomerService();
                    }
                });
                generateErrorDialog(I18n.get("Error_Parsing.Header"), I18n.get("Error_Parsing.Description"), actionLabels, actions);
            } else if (errorCode == -3 || (errorCode >= 400 && errorCode < 500)) {
                ArrayList<String> actionLabels = new ArrayList<>();
                ArrayList<Runnable> actions = new ArrayList<>();
                Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
                Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
                long stamp = tripHelper.getLastTripResultStamp(origin, destination);
                if (tripHelper.isLastResultStored(origin, destination)) {
                    actionLabels.add(I18n.get("ShowLastResult") + " (" +
                            DateTimeHelper.getDateString(stamp, getActivity().getString(R.string.dateformat), false) + " " +
                            DateTimeHelper.getTimeString(stamp, getActivity().getString(R.string.timeformat)) + ")"); //NON-NLS
                    actions.add(showLastCalculatedTrip);
                }
                generateErrorDialog(I18n.get("Error_Http4xx.Header"), I18n.get("Error_Http4xx.Description"), actionLabels, actions);
            } else if(errorCode >= 500) {
                ArrayList<String> actionLabels = new ArrayList<>();
                ArrayList<Runnable> actions = new ArrayList<>();
                Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
                Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
                long stamp = tripHelper.getLastTripResultStamp(origin, destination);
                if (tripHelper.isLastResultStored(origin, destination)) {
                    actionLabels.add(I18n.get("ShowLastResult") + " (" +
                            DateTimeHelper.getDateString(stamp, getActivity().getString(R.string.dateformat), false) + " " +
                            DateTimeHelper.getTimeString(stamp, getActivity().getString(R.string.timeformat)) + ")"); //NON-NLS
                    actions.add(showLastCalculatedTrip);
                }
                generateErrorDialog(I18n.get("Error_Http5xx.Header"), I18n.get("Error_Http5xx.Description"), actionLabels, actions);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The error dialog's refresh button repeats the search when the current input allows it.
     */
    @Override
    protected void errorDialogRefreshButtonClicked() {
        super.errorDialogRefreshButtonClicked();
        refreshTrip();
    }

    /**
     * The error dialog's new-search button clears origin, destination and via, hides the graphical
     * overview and returns to the route panel with the date reset.
     */
    @Override
    protected void errorDialogNewButtonClicked() {
        super.errorDialogNewButtonClicked();
        // hide the graphical overview
        if (horizontalScrollView != null) {horizontalScrollView.setVisibility(View.GONE);}
        if (horizontalScrollTimeline != null) {horizontalScrollTimeline.setVisibility(View.GONE);}

        clearContent();
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");

        removeVia();
        switchToRoutePanelMode();
    }


    @Override
    public LinearLayout getToolbarCustomView() {
        return toolbarCustomView;
    }




    /**
     * Opens the tab bar by giving it wrap_content height, recolours the pull handle and stores the
     * open state under the key of the current mode.
     */
    private void showTabLayout(){
        tabLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((PullHandlerView)tabSwitchButton).setMainColor(getResources().getColor(R.color.route_panel_tab_background));
        isTabShown = true;
        tabSwitchButton.setContentDescription(getResources().getString(R.string.route_panel_close_tabs)); // for accessibility
        if(STATE_SHOW_TRIP_OVERVIEW.equals(state))
            ProfileManager.getInstance().setAppPreference(TAB_TRIP_RESULTS_STATE_KEY, "open");
        else
            ProfileManager.getInstance().setAppPreference(TAB_TRIP_ROUTE_PANEL_STATE_KEY, "open");
    }

    /**
     * Closes the tab bar by setting its height to 0 rather than changing its visibility, and
     * stores the closed state under the key of the current mode.
     */
    private void hideTabLayout(){
        tabLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        ((PullHandlerView)tabSwitchButton).setMainColor(getResources().getColor(R.color.corporate_identity_primary_color_dark));
        isTabShown = false;
        tabSwitchButton.setContentDescription(getResources().getString(R.string.route_panel_open_tabs)); // for accessibility
        if(STATE_SHOW_TRIP_OVERVIEW.equals(state))
            ProfileManager.getInstance().setAppPreference(TAB_TRIP_RESULTS_STATE_KEY, "close");
        else
            ProfileManager.getInstance().setAppPreference(TAB_TRIP_ROUTE_PANEL_STATE_KEY, "close");
    }

    /**
     * creates the views of the trip fragment
     */
    @Override
    protected void initLayout() {
        // The parent's layout setup runs first; the inherited bottomSheetBehavior, mdvMap and
        // recyclerView are used right after it.
        super.initLayout();

        createChangedSettingsLayout();
        resetChangedSettings(true);

        // The bottom sheet anchor stays off while this fragment builds its layout;
        // onFragmentChanged turns it back on.
        bottomSheetBehavior.setAnchorEnabled(false);

        // On a first start, the route panel defaults to the places tab.
        if (!ProfileManager.getInstance().hasAppPreference("RoutePanelMode")) {
            ProfileManager.getInstance().setAppPreference("RoutePanelMode", "PLACES");
        }

        initTripsTab();
        initPlacesTab();
        initMap();

        //set custom MOT shorteners
        int maxMotDescriptionLength = AppConfig.getInstance().TripCalculation_TripOverviewMotCharacterNum;
        // -1 keeps the TripView default for the maximum length of transport descriptions.
        if(maxMotDescriptionLength != -1)
            TripView.MAX_MOT_DESCRIPTION_LENGTH = maxMotDescriptionLength;

        mdvMap.showGrayBackgroundForMap(rootView);

        initResultLayouts();
        recyclerView.setVisibility(View.VISIBLE);

        //set title
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(I18n.get("Sidebar.Trips"));

        // The toolbar part of the layout is inserted into the activity's toolbar container. For
        // this reason the origin, destination, via, date and swap controls below are looked up in
        // toolbarCustomView, not in rootView.
        toolbarContainer = (LinearLayout) getActivity().findViewById(R.id.toolbar_container);
        toolbarContainer.addView(toolbarCustomView);

        placesTabContainer = (LinearLayout) rootView.findViewById(R.id.places_layout_container);
        connectionsTabContainer = (LinearLayout) rootView.findViewById(R.id.connections_layout_container);
        mapTabContainer = rootView.findViewById(R.id.map_layout_container);

        viaFieldLayout = (LinearLayout)toolbarCustomView.findViewById(R.id.via_layout);

        addViaButton = toolbarCustomView.findViewById(R.id.add_via_button);
        // Without via support, the add button stays in the layout but is invisible and has no
        // listener.
        if(AppConfig.getInstance().TripCalculation_ViaEnabled) {
            addViaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isViaAdded)
                        addViaField();
                }
            });
        }else {
            addViaButton.setVisibility(View.INVISIBLE);
        }
        tabSwitchButton = rootView.findViewById(R.id.pull_down_layout);
        tabSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isTabShown)
                    showTabLayout();
                else
                    hideTabLayout();
            }
        });
        // Builds the route panel tabs, which also assigns tabLayout; the tab bar methods used
        // later need it.
        initRoutePanelTabs();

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
            public void onClick(View view) {
                showDateTimeDialog();
            }
        });
        originInput = (TextView) toolbarCustomView.findViewById(R.id.fromTextField);
        originInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOdvSuggestFragment(OdvSuggestFragment2.OdvSuggestType.ORIGIN);
            }

        });


        originInput.setHint(I18n.get("OdvInputHint.Origin"));
        ImageView refreshButton = (ImageView) toolbarCustomView.findViewById(R.id.date_time_bar_refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshTrip();
            }
        });

        destinationInput = (TextView) toolbarCustomView.findViewById(R.id.toTextField);
        destinationInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOdvSuggestFragment(OdvSuggestFragment2.OdvSuggestType.DESTINATION);
            }
        });
        destinationInput.setHint(I18n.get("OdvInputHint.Destination"));

        //determine height of the odv fields
        originInput.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The slide distance is the measured field height plus 10 dp minus the destination field's
        // bottom padding. For example, 120 px, plus 10 dp at density 2 (20 px), minus 8 px of
        // padding gives 132 px.
        originInputHeight = (originInput.getMeasuredHeight() + UIHelper.convertDpToPixelAsInt(10, getActivity())) - destinationInput.getPaddingBottom();

        ImageView swapButton = (ImageView) toolbarCustomView.findViewById(R.id.swap_input);
        swapButton.setOnClickListener(new View.OnClickListener() {
            // The swap is applied when the animation starts, while both fields slide past each
            // other by originInputHeight. A missing value moves across as null, and its global key
            // is removed.
            @Override
            public void onClick(View v) {
                // animate and swap fields
                TranslateAnimation originSlide = new TranslateAnimation(0,0,0,originInputHeight);
                originSlide.setDuration(ANIMATION_DURATION);
                originSlide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Both values are read before either setter writes, so the swap does not
                        // overwrite one of them before it is used.
                        Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
                        Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
                        if (origin != null) { setDestinationForTrip(origin); } else { setDestinationForTrip(null); GlobalDataManager.getInstance().removeGlobalValue("Destination"); }
                        if (destination != null) { setOriginForTrip(destination); } else { setOriginForTrip(null); GlobalDataManager.getInstance().removeGlobalValue("Origin");}


                        // A new search starts immediately after a swap that leaves the input
                        // complete.
                        boolean canRequest = canRequestTrip();
                        if(canRequest)
                        {
                            startTripCalculation();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {}
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                originInput.startAnimation(originSlide);

                TranslateAnimation destinationSlide = new TranslateAnimation(0,0,0,-originInputHeight);
                destinationSlide.setDuration(ANIMATION_DURATION);

                destinationInput.startAnimation(destinationSlide);
            }
        });


        if(hasMultipleViewFormat){
            // views of the graphical overview are looked up by name
            int resID = getResources().getIdentifier("horizontal_scroll_view", "id", getActivity().getPackageName());
            // These views are looked up by resource name. A layout without them yields id 0, the
            // fields then stay null, and the visibility code elsewhere checks for null.
            if (resID > 0) { horizontalScrollView = (HorizontalScrollView) rootView.findViewById(resID); }
            resID = getResources().getIdentifier("horizontal_scroll_content_list", "id", getActivity().getPackageName());
            if (resID > 0) {
                horizontalScrollContent = (LinearLayout) rootView.findViewById(resID);

                //the orientation of the trips depends on the selected overview mode
                updateGraphicalTripViewModeOrientation();
            }
            resID = getResources().getIdentifier("horizontal_scroll_timeline", "id", getActivity().getPackageName());
            if (resID > 0) { horizontalScrollTimeline = (TimeLabelAxis) rootView.findViewById(resID); }
        }

        // When results were showing before the view was recreated, results mode is entered again
        // and the list is rebuilt from trips.
        if(GlobalDataManager.getInstance().hasGlobalValue("ShowingTripResults")) {
            showTripResults(true);
        }
    }

    /**
     * creates layouts to show calculated trips including onclick listeners for the buttons for earlier
     * and later trips
     */
    private void initResultLayouts() {
        resultContentContainer = (LinearLayout) rootView.findViewById(R.id.content_list);

        //set onclicklistener for earlier view
        toolbarEarlierLaterView.findViewById(R.id.button_earlier).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestEarlierTrips();
            }
        });

        toolbarEarlierLaterView.findViewById(R.id.button_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLaterTrips();
            }
        });
    }

    /**
     * Sets up the list of pinned and recent connections: a divider, this fragment as listener for
     * favourite toggle, click, long click and swipes, and a touch helper for swipe gestures.
     * reloadConnectionList then fills the list and chooses between the list and the empty text.
     */
    private void initTripsTab(){
        connectionsRecyclerView = (RecyclerView)rootView.findViewById(R.id.trips_recycler_view);
        connectionsRecyclerView.setHasFixedSize(true);


        connectionsRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        connectionsRecyclerView.setLayoutManager(llm);

        connectionHistoryFavouriteRVAdapter = new ConnectionHistoryFavouriteRVAdapter();
        connectionHistoryFavouriteRVAdapter.setToggleFavoriteLsitener(this);
        connectionHistoryFavouriteRVAdapter.setViewOnClickListener(this);
        connectionHistoryFavouriteRVAdapter.setOnLongClicklistener(this);
        connectionHistoryFavouriteRVAdapter.setSwipeListener(this);
        connectionsRecyclerView.setAdapter(connectionHistoryFavouriteRVAdapter);

        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(connectionHistoryFavouriteRVAdapter);
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(connectionsRecyclerView);

        emptyTripListTextView = (TextView)rootView.findViewById(R.id.empty_view_connections);
        emptyTripListTextView.setVisibility(View.VISIBLE);


        ArrayList<Connection> lastTrips = ProfileManager.getInstance(getActivity()).getLastTrips();
        ArrayList<FavoriteConnection> favoriteTrips = ProfileManager.getInstance(getActivity()).getFavoriteTrips();

        reloadConnectionList(favoriteTrips, lastTrips);
    }


    /**
     * triggered when the progress dialog is canceled, aborts the trip calculation and informs
     * the user about canceling the trip
     * @param dialog dialog that is canceled
     */
    @Override
    public void onCancel(DialogInterface dialog) {

        // The running calculation is aborted before the dialog is built. The user is offered the
        // stored result for the same origin and destination when one exists.
        tripHelper.abort();

        ArrayList<String> actionLabels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();

        Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
        Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
        long stamp = tripHelper.getLastTripResultStamp(origin, destination);
        if (tripHelper.isLastResultStored(origin, destination)) {
            actionLabels.add(I18n.get("ShowLastResult") + " (" +
                    DateTimeHelper.getDateString(stamp, getActivity().getString(R.string.dateformat), false) + " " +
                    DateTimeHelper.getTimeString(stamp, getActivity().getString(R.string.timeformat)) + ")"); //NON-NLS
            actions.add(showLastCalculatedTrip);
        }

        generateErrorDialog(I18n.get("Warning"), getResources().getString(R.string.error_you_have_cancelled_calculation), actionLabels, actions);
    }


    /**
     * called on initialization, takes over a stored TripHelper or creates a new one for trip calculation
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts without a bottom sheet; useOdvAsStartPoint and useOdvAsDestinationPoint reset the
        // status back to this default.
        defaultStatus = STATUS_NO_BOTTOM_SHEET;
        bottomSheetStatus = defaultStatus;

        this.setHasOptionsMenu(true);
        // showTripEvents stores the helper under LastTripHelper before opening the details page,
        // and a new instance takes over that helper here instead of creating one. The value is
        // removed so only one instance takes it, and the helper's listener is pointed at this
        // instance.
        if (GlobalDataManager.getInstance().hasGlobalValue("LastTripHelper")) {
            TripHelper helper = (TripHelper)GlobalDataManager.getInstance().getGlobalValue("LastTripHelper");
            GlobalDataManager.getInstance().removeGlobalValue("LastTripHelper");
            tripHelper = helper;
            tripHelper.setListener(this);

        } else {
            tripHelper = new TripHelper(getActivity(), this);
            tripHelper.setFirstLastTreatedDifferently(false); // first/last trips are handled like normal trips
        }

        // More than one configured overview mode enables the list and graphical results tabs.
        if(AppConfig.getInstance().TripOverview_ViewModes.length > 1){
            hasMultipleViewFormat = true;
        }
    }


    /**
     * clears origin, destination and via and returns to the route panel without resetting the date
     */
    private void clearTrips() {
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");

        removeVia();
        switchToRoutePanelMode(false);
    }

    /**
     * triggers additional commands depending on the {@link MenuItem} clicked by the user
     * @param item clicked menuitem
     * @return true if the trip results were closed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The new-trip item goes through onBackClick, but this method still returns false for it.
        if (itemId == R.id.menu_new_trip) {
            onBackClick();
        } else if (itemId == R.id.menu_next_trip) {
            // The destination is taken out of the global values first, then all input is cleared,
            // and only then is it set as the new origin; clearTrips would otherwise wipe it.
            Odv origin = (Odv) GlobalDataManager.getInstance().removeGlobalValue("Destination");
            clearTrips();
            setOriginForTrip(origin);
        } else if (itemId == R.id.menu_first_trip) {
            requestFirstTrip();
        } else if (itemId == R.id.menu_last_trip) {
            requestLastTrip();
        } else if (itemId == R.id.menu_settings_fragment && !isSettingsButtonClicked) {
            openSettingsFragmentAsLowerPage();
        } else {
            // Any other item, including home, goes to the parent while the route panel is shown.
            // While results are shown, it closes them like a back press and reports the item as
            // handled.
            if (!GlobalDataManager.getInstance().hasGlobalValue("ShowingTripResults")) {
                return super.onOptionsItemSelected(item);

            } else if(GlobalDataManager.getInstance().hasGlobalValue("ShowingTripResults")){

                // hide the graphical overview
                if (horizontalScrollView != null) {horizontalScrollView.setVisibility(View.GONE);}
                if (horizontalScrollTimeline != null) {horizontalScrollTimeline.setVisibility(View.GONE);}

                clearContent();
                GlobalDataManager.getInstance().removeGlobalValue("Origin");
                GlobalDataManager.getInstance().removeGlobalValue("Destination");

                removeVia();
                switchToRoutePanelMode();
                return true;
            }
        }
        return false;
    }


    /**
     * inflates layout for the result view, sets additional buttons (e.g.: earlier, later) and
     * initializes the layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The toolbar view and the earlier/later bar are obtained before initLayout, which wires
        // their buttons.
        rootView = inflater.inflate(R.layout.fragment_trip, container, false);
        toolbarCustomView = (LinearLayout) inflater.inflate(R.layout.toolbar_trip_overview, container, false);
        toolbarEarlierLaterView = (LinearLayout) rootView.findViewById(R.id.earlier_later_layout);
        initLayout();
        return rootView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu depends on ShowingTripResults. Both mode switches call invalidateOptionsMenu,
        // so it is rebuilt here after each switch.
        if (GlobalDataManager.getInstance().hasGlobalValue("ShowingTripResults")) {
            inflater.inflate(R.menu.menu_trip_overview, menu);

            // First/last and onward-trip entries are hidden, not removed, when disabled in the
            // configuration; the null checks cover menus without them.
            if (!AppConfig.getInstance().TripCalculation_FirstLastEnabled) {
                MenuItem m = menu.findItem(R.id.menu_first_trip);
                if (m != null) {
                    m.setVisible(false);
                }
                m = menu.findItem(R.id.menu_last_trip);
                if (m != null) {
                    m.setVisible(false);
                }
            }

            if (!AppConfig.getInstance().TripCalculation_OnwardTripEnabled) {
                MenuItem contineMenuEntry = menu.findItem(R.id.menu_next_trip);
                if (contineMenuEntry != null) {
                    contineMenuEntry.setVisible(false);
                }
            }
        } else {
            inflater.inflate(R.menu.menu_route_panel, menu);
        }
    }


    /**
     * used to recognize that a connection or a place is selected
     */
    @Override
    public void onClick(View v) {
        // A tapped connection fills origin, destination and vias and starts a calculation
        // directly, without canRequestTrip. With several vias only the last stays set, since each
        // call overwrites Via.
        if(v instanceof ConnectionView){
            ConnectionView cv = (ConnectionView) v;
            Connection conn = cv.getConnection();
            setOriginForTrip(conn.getOrigin());
            setDestinationForTrip(conn.getDestination());

            for(ViaPoint via : conn.getVias())
                setViaForTrip(via.getPoint());


            refreshHeader();
            startTripCalculation();
        }else if(v instanceof OdvView){
            // A tapped place fills the first empty field in the order origin, destination, then a
            // shown via. When all are filled, it replaces the destination.
            Odv odv = ((OdvView)v).getOdv();
            if(originInput.getText() == null || originInput.getText().toString().isEmpty())
                setOriginForTrip(odv);
            else if(destinationInput.getText() == null || destinationInput.getText().toString().isEmpty())
                setDestinationForTrip(odv);
            else if(isViaAdded && viaInput != null && (viaInput.getText() == null || viaInput.getText().toString().isEmpty()))
                setViaForTrip(odv);
            else{
                setDestinationForTrip(odv);
            }

            if(canRequestTrip())
                startTripCalculation();
        }
    }

    @Override
    public void onFragmentChanged() {
        super.onFragmentChanged();
        // The map's surface view is treated only when the map tab is the current route panel tab.
        // After that, the sheet is cleared, the anchor re-enabled and the inherited recycler view
        // hidden.
        if(selectedTabForRoutePanel == SelectedTab.MAP_TAB)
            mdvMap.hackMapSurfaceView(rootView);
        clearBottomSheet();
        bottomSheetBehavior.setAnchorEnabled(true);
        recyclerView.setVisibility(View.GONE);
    }


    /**
     * Opens a mail chooser with a support message about a parsing error. The subject comes from
     * the configured header or falls back to the app name. The body holds origin and destination,
     * the requested time, the app version, the helper's last parameters, the current date and
     * time, the request duration and the server id.
     */
    protected void sendParsingErrorReporToCustomerService(){
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text"); //NON-NLS
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@transit-app.example"});
        String header = AppConfig.getInstance().HelpForm_SupportEmail_Header;
        if (header == null) {
            String appName = getActivity().getResources().getString(R.string.app_name);
            header = "[Support] " + appName + " (Android)"; //NON-NLS
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, header);


        //generate body for email
        Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
        // Without an origin, the current position is named in the message.
        if (origin == null) { origin = GlobalDataManager.getInstance().getCurrentOdv(); }
        Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");

        long time = DateTimeHelper.now();
        Object dt = GlobalDataManager.getInstance().getGlobalValue("DateTime");
        if (dt != null) {
            time = (Long) dt;
        }

        String version = (String) GlobalDataManager.getInstance().getGlobalValue("Version");
        long now = System.currentTimeMillis();

        String text = I18n.get("Error_Parsing.Header") + ": " + origin.toString() + " - " + destination.toString() + "\n" +
                DateTimeHelper.getDateString(time, getActivity().getString(R.string.dateformat), false) + " " + DateTimeHelper.getTimeString(time, getActivity().getString(R.string.timeformat)) + "\n" +
                "v" + version + "\n\n" +
                tripHelper.getLastTripParameters() + "\n" + DateTimeHelper.getDateAsInt(now) + " " + DateTimeHelper.getTimeAsInt(System.currentTimeMillis()) + " (" + tripHelper.getLastRequestDuration() + "ms)\n\n" +
                "Server: " + tripHelper.getLastServerID(); //NON-NLS

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    @Override
    protected void setOrigin(final Odv odv){
        // Posted to the UI thread because a text field changes. If the fragment is detached when
        // the runnable runs, nothing is done.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isAdded()){
                    setOriginForTrip(odv);
                    if(canRequestTrip())
                        startTripCalculation();
                    hideProgressDialog();
                }
            }
        });
    }

    /**
     * The three setters keep the text field, the global value and the field copy in step;
     * checkChanges relies on the copy matching the last applied global value. Passing null empties
     * the field and stores null.
     */
    protected void setOriginForTrip(Odv odv) {
        setTextField(odv, originInput);
        GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
        originOdv = odv;
    }
    protected void setDestinationForTrip(Odv odv) {
        setTextField(odv, destinationInput);
        GlobalDataManager.getInstance().saveGlobalValue("Destination", odv);
        destinationOdv = odv;
    }
    /**
     * Inflates the via row if needed. The first configured dwell time is stored only when no dwell
     * time exists, so a chosen dwell time survives a change of via.
     */
    protected void setViaForTrip(Odv odv){
        if(!isViaAdded){
            addViaField();
        }
        setTextField(odv, viaInput);
        GlobalDataManager.getInstance().saveGlobalValue("Via", odv);
        if (AppConfig.getInstance().TripCalculation_ViaDwellTimes != null && !GlobalDataManager.getInstance().hasGlobalValue("ViaDwellTime")) {
            GlobalDataManager.getInstance().saveGlobalValue("ViaDwellTime", AppConfig.getInstance().TripCalculation_ViaDwellTimes[0]);
        }
        viaOdv = odv;
    }

    @Override
    protected void useOdvAsDeparturePoint(Odv odv) {
        // Only the global Origin is set, without updating this screen's field, before switching to
        // the departures section.
        GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
        ((Companion4Activity)getActivity()).showFragment("departures_2", false);
    }

    @Override
    protected void useOdvAsDestinationPoint(Odv odv) {
        // The status is reset before hiding, so the hidden-state callback does not rebuild a sheet
        // for the old place.
        bottomSheetStatus = defaultStatus;
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        setDestinationForTrip(odv);
        ProfileManager.getInstance(getActivity()).updateLastOdv(odv);
        if(canRequestTrip())
            startTripCalculation();
    }

    @Override
    protected void useOdvAsStartPoint(Odv odv) {
        bottomSheetStatus = defaultStatus;
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        setOriginForTrip(odv);
        ProfileManager.getInstance(getActivity()).updateLastOdv(odv);
        if(canRequestTrip())
            startTripCalculation();

    }

    @Override
    protected void setOriginToCurrentPosition() {
        // Uses the current position as origin. A position whose coordinates both differ from -1 is
        // used as is. Otherwise it is still used unless the positioning mode is exact, in which
        // case an error is shown and the origin is left unchanged. A search then starts whenever a
        // destination is set, without canRequestTrip.
        Odv current = GlobalDataManager.getInstance().getCurrentOdv();

        boolean isValidPositionAvailable = current != null && current.getCoordX() != -1 && current.getCoordY() != -1;
        if (isValidPositionAvailable)
        {
            GlobalDataManager.getInstance().removeGlobalValue("Origin");
            setOriginForTrip(current);
        }
        else
        {
            SharedPreferences prefs = ProfileManager.getInstance().getAppPreferences();
            String positioningMode = prefs.getString("positioningMode", AppConfig.getInstance().PositioningSetting_Default);
            if (!positioningMode.equals("POSITIONING_EXACT"))
            {
                GlobalDataManager.getInstance().removeGlobalValue("Origin");
                setOriginForTrip(current);
            }
            else
            {
                handleCurrentPositionErrors();
            }
        }
        Odv dest = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
        if (dest != null) {
            startTripCalculation();
        }
    }


    @Override
    public void onPause() {
        // The map is stopped before the parent pauses.
        stopMap();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Changes made on other screens are applied before the map restarts; checkChanges may
        // already start a new search here.
        checkChanges();

        startMap();

        ProfileManager.getInstance().setAppPreference("LastMajorTab", TripFragment.TAB_TAG);

        // A trip selected on the detail page is forgotten once this screen resumes.
        GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");

        openBottomSheetAfterNotesDetail();
    }

    /**
     * In results mode, back clears the inputs, hides the graphical overview and returns to the
     * route panel with the date reset, consuming the press; otherwise the parent decides.
     */
    @Override
    public boolean onBackClick() {
        // close the trip results or let the parent handle the back click
        if (GlobalDataManager.getInstance().hasGlobalValue("ShowingTripResults")) {
            // hide the graphical overview
            if (horizontalScrollView != null) {horizontalScrollView.setVisibility(View.GONE);}
            if (horizontalScrollTimeline != null) {horizontalScrollTimeline.setVisibility(View.GONE);}

            clearContent();
            GlobalDataManager.getInstance().removeGlobalValue("Origin");
            GlobalDataManager.getInstance().removeGlobalValue("Destination");

            removeVia();
            switchToRoutePanelMode();
            return true; // back to the route panel
        } else {
            return super.onBackClick();
        }
    }


    @Override
    public void onLongPressed(ConnectionView source) {
    }

    /**
     * isFavorite is the state before the toggle, and favouriteLastIndex is the index of the last
     * pinned row. Unpinning moves the row to that index and then decrements it; pinning increments
     * it first and moves the row there. For example, with two pinned rows the index is 1, and
     * pinning the row at 5 moves it to 2.
     */
    @Override
    public void onStateToggled(ConnectionView source, boolean isFavorite) {
        if (source != null && source.getConnection() != null) {
            FavoriteConnection conn = (FavoriteConnection)source.getConnection();

            //toggle favorite state
            if(isFavorite) {
                ProfileManager.getInstance().removeFavoriteTrips(conn);
                conn.setPinned(false);
                int index = connectionHistoryFavouriteRVAdapter.getIndex(conn);
                connectionHistoryFavouriteRVAdapter.updateFavoriteConnectionPositon(index , connectionHistoryFavouriteRVAdapter.favouriteLastIndex);
                connectionHistoryFavouriteRVAdapter.notifyItemChanged(connectionHistoryFavouriteRVAdapter.favouriteLastIndex--);
                reloadConnectionList();
            } else {
                ProfileManager.getInstance().updateFavoriteTrip(conn.getOrigin(), conn.getDestination(), conn.getVias(), conn.getLabel());
                conn.setPinned(true);
                int  index = connectionHistoryFavouriteRVAdapter.getIndex(conn);
                connectionHistoryFavouriteRVAdapter.updateFavoriteConnectionPositon(index, ++connectionHistoryFavouriteRVAdapter.favouriteLastIndex);
                connectionHistoryFavouriteRVAdapter.notifyItemChanged(connectionHistoryFavouriteRVAdapter.favouriteLastIndex);
            }
        }
    }

    /*
     ** Trip listener
     */

    @Override
    public void onNewTrip(final Trip trip) {
        // Called by the helper for each trip found; without an activity the trip is dropped. The
        // first trip into an empty list hides the progress dialog, shows the earlier/later bar and
        // the list, and may show a toast that alternative settings were used. Every trip is then
        // inserted through addOrdered.
        if (getActivity() != null) {

            Object showWalkDetails = GlobalDataManager.getInstance().getGlobalValue("AutomaticallyShowWalkDetails");
            Trip previouslySelectedTrip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTripBeforeUpdate");

            if (trips.size() == 0) {
                hideProgressDialog();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        toolbarEarlierLaterView.setVisibility(View.VISIBLE);
                        resultContentContainer.setVisibility(View.VISIBLE);
                    }
                });

                if (showWalkDetails == null && previouslySelectedTrip == null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The toast text is looked up under a key built from the helper's
                            // alternatives mode.
                            if (tripHelper.getSettingsAlternativesMode() != null) {
                                String text = I18n.get("SettingAlternativesFound." + tripHelper.getSettingsAlternativesMode());
                                Toast toast = Toast.makeText(getActivity().getApplicationContext(), text, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    });
                }
            } else if (!tripCalculationMode.equals("normal"))  {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            addOrdered(trip, trips);
        }
    }

    @Override
    public void onTripError(int errorCode) {
        // Errors raise a dialog only while nothing is shown and results mode is active; trips that
        // already arrived stay visible.
        if (trips.size() == 0 && STATE_SHOW_TRIP_OVERVIEW.equals(state)) {
            this.handleTripRequestError(errorCode);
        }
    }

    @Override
    public void onPointClicked(Odv odv) {
        // onStateChanged builds a sheet only on a change to the hidden state. For a sheet that is
        // already hidden, the sheet is filled here after the parent has stored the place and the
        // status.
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            super.onPointClicked(odv);
            if (bottomSheetStatus == STATUS_VELOC) {
                showVelocSheet(odvForBottomSheet);
            } else {
                showPointSheet(odvForBottomSheet);
            }
        } else {
            super.onPointClicked(odv);
        }
    }

    @Override
    public void onTripRequestFinished(int errorCode) {
        // Called when a request ends. With no trips in results mode, it raises the error dialog.
        // It then publishes the trips, rescales the bar view, clears the one-shot markers, scrolls
        // after earlier or later loads and opens the details of a single result.
        final Activity activity = getActivity();

        boolean noTripsFound = trips.size() == 0 ? true : false;

        if (noTripsFound && STATE_SHOW_TRIP_OVERVIEW.equals(state)) {
            this.handleTripRequestError(errorCode);
        }

        // A copy is stored under Trips, so later clearing of or inserting into trips does not
        // change the published list.
        ArrayList<Trip> t = new ArrayList<Trip>();
        t.addAll(trips);
        GlobalDataManager.getInstance().saveGlobalValue("Trips", t);

        if (trips.size() > 0) {
            if (ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_HORIZONTAL") ||
                    ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_VERTICAL")) {
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            // if the scroll view is not measured yet, the results are shown again after its layout
                            if (horizontalScrollView.getMeasuredWidth() == 0 || horizontalScrollView.getMeasuredHeight() == 0) {
                                // An unmeasured scroll view gets a one-shot layout listener that
                                // shows the results again once it has a size; the scale is still
                                // computed now.
                                addLayoutListenerToHoritontalContent();
                            }

                            updateGraphicalTripOverViewScale();
                        }
                    }
                });
            }
        }
        // The invalidate is posted, like the other view work in the helper callbacks, which post
        // to the UI thread.
        resultContentContainer.postInvalidate();
        hideProgressDialog();


        // walk details have been set -> reset it
        Object showWalkDetails = GlobalDataManager.getInstance().getGlobalValue("AutomaticallyShowWalkDetails");
        if (showWalkDetails != null) {
            GlobalDataManager.getInstance().removeGlobalValue("AutomaticallyShowWalkDetails");
        }

        Trip previouslySelectedTrip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTripBeforeUpdate");
        if (previouslySelectedTrip != null) {
            GlobalDataManager.getInstance().removeGlobalValue("SelectedTripBeforeUpdate");
        }

        // scroll to the new trips
        if ("later".equals(tripCalculationMode) || "earlier".equals(tripCalculationMode)) {
            scrollNestedScrollView(tripCalculationMode);
        }


        // A single result opens its details directly, except after first and last searches.
        if (trips.size() == 1 && !"first".equals(tripCalculationMode) && !"last".equals(tripCalculationMode)) {
            if (activity != null) activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        showTripEvents(trips.get(0), "");
                    }
                }
            });
        }
    }


    private void scrollNestedScrollView(final String tripCalculationMode) {

        // flings the app bar and scrolls to the bottom for later trips or to the top for earlier trips,
        // delayed so the layout can settle first
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isAdded())
                {
                    // Runs 200 ms after the call, once the new rows are laid out, and only while
                    // the fragment is attached.
                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((AppBarLayout) getActivity().findViewById(R.id.appbar)).getLayoutParams();
                    AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();

                    // Without a behavior nothing scrolls. For later trips the app bar is flung
                    // with a large positive velocity and the scroll view jumps to its bottom; for
                    // earlier trips the velocity is negative and the scroll view goes to its top.
                    if (behavior != null) {
                        if ("later".equalsIgnoreCase(tripCalculationMode)) {
                            behavior.onNestedFling((CoordinatorLayout) getCoordinatorLayout(), (AppBarLayout) getActivity().findViewById(R.id.appbar), null, 0, 100000, true);

                            ((NestedScrollView) rootView.findViewById(R.id.main_scroll_view)).scrollTo(0, (((NestedScrollView) rootView.findViewById(R.id.main_scroll_view)).getBottom()));
                        } else {
                            behavior.onNestedFling((CoordinatorLayout) getCoordinatorLayout(), (AppBarLayout) getActivity().findViewById(R.id.appbar), null, 0, -100000, true);

                            ((NestedScrollView) rootView.findViewById(R.id.main_scroll_view)).fullScroll(NestedScrollView.FOCUS_UP);
                        }
                    }
                }
            }
        }, 200);
    }


    @Override
    public void onStateChanged(@NonNull View bottomSheet, int newState) {
        if (isAdded()) {
            // When the sheet becomes hidden, its departure helper is stopped and its header and
            // content are emptied. Then the sheet that matches bottomSheetStatus is built again;
            // the default status builds nothing.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                //remove the content of the hidden bottom sheet and rebuild the requested sheet
                preLollipopBottomSheetHack(false);
                bottomsheetDepartureHelper.abort();
                bottomSheetHeaderLayout.removeAllViewsInLayout();
                bottomSheetContentLayout.removeAllViewsInLayout();
                if (bottomSheetStatus == STATUS_ODV) {
                    showPointSheet(odvForBottomSheet);
                } else if (bottomSheetStatus == STATUS_VELOC) {
                    showVelocSheet(odvForBottomSheet);
                }
            } else if (isAdded() && newState == BottomSheetBehavior.STATE_COLLAPSED) {
                //prelollipop hide the header and show it again to refresh its layout
                preLollipopBottomSheetHack(true);

                // Switching the header off and on again makes it lay out anew before the root
                // layout is requested.
                bottomSheetHeaderLayout.setVisibility(View.GONE);
                bottomSheetHeaderLayout.setVisibility(View.VISIBLE);
                rootView.requestLayout();
            }
        }
    }

    @Override
    protected void dateTimeChanged() {
        super.dateTimeChanged();
    // A changed date repeats the search, but only while the fragment is attached.
    if(isAdded())
        refreshTrip();
    }

    /**
     * currently there are no header fields to refresh
     */
    private void refreshHeader() {
    }

    /**
     * Shared by the refresh button, the error dialog and date changes; it searches only when
     * canRequestTrip allows it.
     */
    private void refreshTrip() {
        if(canRequestTrip()) {
            startTripCalculation();
        }
    }

    protected void reloadConnectionList() {
        ArrayList<Connection> lastTrips = ProfileManager.getInstance(getActivity()).getLastTrips();
        ArrayList<FavoriteConnection> favoriteTrips = ProfileManager.getInstance(getActivity()).getFavoriteTrips();

        reloadConnectionList(favoriteTrips, lastTrips);
    }

    /**
     * Rebuilds the list with pinned favourites first, then recent connections that are not
     * favourites, each with an empty label. favouriteLastIndex is reset to -1 before adding, and
     * onStateToggled treats it as the index of the last pinned row. An empty result shows the
     * empty text instead of the list.
     */
    protected void reloadConnectionList(ArrayList<FavoriteConnection> pinnedTrips, ArrayList<Connection> lastTrips) {
        connectionHistoryFavouriteRVAdapter.clear();
        connectionHistoryFavouriteRVAdapter.favouriteLastIndex = -1;

        for(FavoriteConnection conn : pinnedTrips){
            FavoriteConnection fc = new FavoriteConnection(conn, conn.getLabel());
            fc.setPinned(true);
            connectionHistoryFavouriteRVAdapter.addFavorite(fc);
        }
        for(Connection c : lastTrips){
            if(!ProfileManager.getInstance().isFavoriteTrip(c)){
                connectionHistoryFavouriteRVAdapter.add(new FavoriteConnection(c, ""));
            }
        }

        if(connectionHistoryFavouriteRVAdapter.getItemCount() > 0){
            emptyTripListTextView.setVisibility(View.GONE);
            connectionsRecyclerView.setVisibility(View.VISIBLE);
        }
        else{
            emptyTripListTextView.setVisibility(View.VISIBLE);
            connectionsRecyclerView.setVisibility(View.GONE);
        }

    }

    /**
     * removes the additional via field and resets the via values
     */
    public void removeVia() {
        // The via row, the add button and all via global values are reset together. Clearing
        // RemoveViaField stops checkChanges from removing the via again on the next resume.
        viaFieldLayout.removeView(viaField);
        if(AppConfig.getInstance().TripCalculation_ViaEnabled)
            addViaButton.setVisibility(View.VISIBLE);
        GlobalDataManager.getInstance().removeGlobalValue("Via");
        GlobalDataManager.getInstance().removeGlobalValue("ViaDwellTime");
        GlobalDataManager.getInstance().removeGlobalValue("RemoveViaField");
        viaDwellTime = -1;
        viaOdv = null;
        isViaAdded = false;
    }


    /**
     * calculates the first connection of the day and starts
     * tripcalculation on the trip overview page
     */
    protected void requestFirstTrip() {
        showProgressDialog(this);
        trips.clear();
        clearContent();
        // The mode is set before requesting, so a single result does not open its details.
        tripCalculationMode = "first";
        switchToTripDisplayMode();
        long date = DateTimeHelper.now();
        if (GlobalDataManager.getInstance().hasGlobalValue("DateTime")) {
            date = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
        }

        // split the end of day time into hours and minutes
        int hours = AppConfig.getInstance().TripCalculation_EndOfDayTime / 100;
        // For example, an end-of-day value of 430 gives 4 hours from the division above and 30
        // minutes here; the date comes from DateTime or the current time.
        int mins = AppConfig.getInstance().TripCalculation_EndOfDayTime % 100;

        tripHelper.requestFirstTrip(date, hours, mins);
    }

    /**
     * calculates the last connection of the day and starts
     * tripcalculation on the trip overview page
     */
    protected void requestLastTrip() {
        showProgressDialog(this);
        trips.clear();
        clearContent();
        tripCalculationMode = "last";
        switchToTripDisplayMode();
        long date = DateTimeHelper.now();
        if (GlobalDataManager.getInstance().hasGlobalValue("DateTime")) {
            date = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
        }

        // split the end of day time into hours and minutes
        int hours = AppConfig.getInstance().TripCalculation_EndOfDayTime / 100;
        // Split as in requestFirstTrip: 430 gives 4 hours and 30 minutes.
        int mins = AppConfig.getInstance().TripCalculation_EndOfDayTime % 100;

        tripHelper.requestLastTrip(date, hours, mins);
    }

    /**
     * calculates connections for any time after the previous request
     *  on the trip overview page
     */
    public void requestLaterTrips() {
        // Works only when results exist, and trips is not cleared, so the new trips are merged
        // into the list. The mode is set first, so individual transport trips in the answer are
        // dropped and the view scrolls to the bottom when done. The progress dialog appears only
        // after the helper accepts the request; an IllegalStateException shows a toast instead.
        if (trips.size() != 0) {

            tripCalculationMode = "later";
            Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
            if (origin == null) { origin = GlobalDataManager.getInstance().getCurrentOdv(); }
            Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");

            if (origin != null && destination != null) {
                List<ViaPoint> vias = getViaList();
                ProfileManager.getInstance(getActivity()).updateLastTrip(origin, destination, vias);

                isSlowServerHintShowing = false;
                try {
                    tripHelper.requestLaterTrips(2);
                    GlobalDataManager.getInstance().saveGlobalValue("MapCenter", origin);
                    int zoomlevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
                    GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", zoomlevel);
                    showProgressDialog(this);
                } catch (IllegalStateException e) {
                    Toast.makeText(getActivity(), I18n.get("Error_LaterTrips"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * calculates connections for any time before the previous request
     * start on trip overview page
     */
    public void requestEarlierTrips() {
        // Same flow as requestLaterTrips, scrolling to the top when done. A
        // TripCalculationException gets its own toast asking the user to pick a time manually.
        if (trips.size() != 0) {

            tripCalculationMode = "earlier";
            Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
            if (origin == null) { origin = GlobalDataManager.getInstance().getCurrentOdv(); }
            Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");

            if (origin != null && destination != null) {
                List<ViaPoint> vias = getViaList();
                ProfileManager.getInstance(getActivity()).updateLastTrip(origin, destination, vias);

                isSlowServerHintShowing = false;
                try {
                    tripHelper.requestEarlierTrips(2);
                    GlobalDataManager.getInstance().saveGlobalValue("MapCenter", origin);
                    int zoomlevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
                    GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", zoomlevel);
                    showProgressDialog(this);
                } catch (IllegalStateException e) {
                    Toast.makeText(getActivity(), I18n.get("Error_EarlierTrips"), Toast.LENGTH_LONG).show();
                } catch (TripCalculationException e) {
                    Toast.makeText(getActivity(), I18n.get("Error_EarlierTrips_SelectTimeManually"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }



    /**
     * Starts a fresh search from the global values. The map is hidden, results and map globals are
     * cleared and the mode is reset. When the origin is missing or lacks valid current-position
     * coordinates and positioning is not exact, the search waits for one position fix first.
     * Otherwise the current coordinates are copied into a current-position origin and the helper
     * is called.
     */
    public void requestTrips() {
        if (getAppFragmentController() != null) {
            Command cmd = new Command("COMMAND_HIDE_MAP");
            getAppFragmentController().onCommandTriggered(this, cmd);
        }

        Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
        if (origin == null || origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
            origin = GlobalDataManager.getInstance().getCurrentOdv();
        }
        // True when there is no origin, or when a current-position origin has no valid
        // coordinates.
        boolean needToRequestGPSOnce = (origin != null && (!origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION) || origin.hasValidCoordinates()))? false : true;

        Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");

        trips.clear();
        clearContent();
        tripCalculationMode = "normal";
        toolbarEarlierLaterView.setVisibility(View.GONE);

        GlobalDataManager.getInstance().removeGlobalValue("MapCenter");
        GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
        GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");
        GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
        SharedPreferences prefs = ProfileManager.getInstance().getAppPreferences();
        String positioningMode = prefs.getString("positioningMode", AppConfig.getInstance().PositioningSetting_Default);
        if (needToRequestGPSOnce && !positioningMode.equals("POSITIONING_EXACT"))
        {
            requestTripsFromCurrentPositionOnce();
        }
        else
        {
            refreshHeader();

            // if the origin is the current position, we have to assign the current position before triggering every action
            if (origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
                Odv current = GlobalDataManager.getInstance().getCurrentOdv();
                origin.setCoords(current.getCoordX(), current.getCoordY());
            }

            // -1 is passed to the helper when no DateTime is set.
            long date = -1L;
            Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
            if (dt != null) {
                date = dt;
            }

            List<ViaPoint> vias = getViaList();

            if (origin != null && destination != null) {

                // Identical places show a hint in the result area instead of starting a search.
                if (origin.equalsIgnoreName(destination)) {
                    showHint(I18n.get("Error_OriginAndDestinationIdentical"));
                } else {
                    showProgressDialog(this);

                    // write into profile only if it is not the current position
                    if (!"current_position".equals(origin.getType())) {
                        ProfileManager.getInstance(getActivity()).updateLastTrip(origin, destination, vias);
                    }

                    String depOrArr = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
                    // Arrival search only when DepartureOrArrivalTime is "arr"; a missing value
                    // means a departure search.
                    boolean searchForArrivalTime = depOrArr != null && depOrArr.equals("arr");
                    isSlowServerHintShowing = false;

                    boolean showDetails = GlobalDataManager.getInstance().hasGlobalValue("AutomaticallyShowWalkDetails");
                    String excludedLineID = (String) GlobalDataManager.getInstance().getGlobalValue("ExcludedLine");

                    // An excluded line takes precedence over a walk-only request, and both over a
                    // normal search. The excluded line is consumed, so the next search includes it
                    // again.
                    if (excludedLineID != null) {
                        tripHelper.requestTripsWithoutLine(excludedLineID);
                        GlobalDataManager.getInstance().removeGlobalValue("ExcludedLine");
                    } else if (showDetails) {
                        tripHelper.requestTripsWalkOnly(origin, destination, date);
                    } else {
                        tripHelper.requestTrips(origin, destination, vias, date, searchForArrivalTime);
                    }

                    // The map is centred on the origin at the configured interchange zoom level.
                    GlobalDataManager.getInstance().saveGlobalValue("MapCenter", origin);
                    int zoomlevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
                    GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", zoomlevel);
                }
            }
        }
    }

    /**
     * Waits up to 60 000 ms, one minute, for a valid position. The first valid fix hides the
     * progress dialog and calls requestTrips again, which then finds valid coordinates, unless
     * trips have arrived meanwhile. When updates stop with still no trips and no valid position,
     * the position error is shown.
     */
    protected void requestTripsFromCurrentPositionOnce() {
        Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
        // The destination is set again so its field shows it while the position is awaited.
        if (destination != null) {
            setDestinationForTrip(destination);
        }

        showProgressDialog(this);

        GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {

            @Override
            public void onNewCurrentOdv(Odv current) {
                if (current.hasValidCoordinates()) {
                    hideProgressDialog();
                    if (trips.size() == 0) {
                        requestTrips();
                    }
                }
            }

            @Override
            public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors error) {
                if (trips.size() == 0 && !GlobalDataManager.getInstance().getCurrentOdv().hasValidCoordinates()) {
                    Log.w("GPS", "No position found!"); //NON-NLS
                    hideProgressDialog();
                    handleCurrentPositionErrors();
                }
            }
        }, 1000*60);
    }

    /**
     * reset the start point, destination, via and dwelltime on the routepanel
     */
    protected void resetInput() {
        // The setters with null empty the fields first; the keys are then removed so
        // hasGlobalValue reports them as missing. Removing DepartureOrArrivalTime makes the next
        // search a departure search.
        setOriginForTrip(null);
        setDestinationForTrip(null);

        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");
        GlobalDataManager.getInstance().removeGlobalValue("Via");

        GlobalDataManager.getInstance().removeGlobalValue("DepartureOrArrivalTime");

        removeVia();
    }

    /**
     * reset the date-time on the routepanel
     */
    protected void resetDate() {
        // The date text is refreshed so it shows the default once DateTime is gone.
        GlobalDataManager.getInstance().removeGlobalValue("DateTime");
        setDateTimeText();
    }


    /**
     * Replaces the route panel tabs with list and graphical tabs. Tabs are added unselected, the
     * listener is set, and then the tab that matches TripOverViewMode is selected: index 1 for
     * either bar mode, 0 otherwise. The selection fires the listener, which shows the results in
     * that mode.
     */
    private void initTripResultsTabs(){
        tabLayout.removeAllTabs();
        // Without a stored value, the configured default state decides whether the bar starts
        // open.
        isTabShown = ProfileManager.getInstance().getAppPreference(TAB_TRIP_RESULTS_STATE_KEY, CompanionAppConfig.getInstance().Tabs_Default_State).equals("open");
        if(isTabShown)
            showTabLayout();
        else
            hideTabLayout();
        TabLayout.Tab listViewTab = tabLayout.newTab().setText(I18n.get("TripOverView.ListView")).setTag(SelectedTab.LIST_VIEW);
        TabLayout.Tab graphicViewTab = tabLayout.newTab().setText(I18n.get("TripOverView.HorizontalBarView")).setTag(SelectedTab.GRAPHIC_VIEW);
        tabLayout.addTab(listViewTab, false);
        tabLayout.addTab(graphicViewTab, false);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tabSelectedForTripResults(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        int index = 0;
        if (ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_HORIZONTAL") ||
                ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_VERTICAL")) {
            index = 1;
        }
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        tab.select();
    }

    /**
     * Builds the map, connections and places tabs in that order without selecting any, sets the
     * listener, and then selects a tab from the RoutePanelMode preference, which applies it.
     * Reselecting a tab applies it again.
     */
    private void initRoutePanelTabs(){
         tabLayout = (TabLayout) toolbarCustomView.findViewById(R.id.panel_tab_bar);
         tabLayout.removeAllTabs();
        isTabShown = ProfileManager.getInstance().getAppPreference(TAB_TRIP_ROUTE_PANEL_STATE_KEY, CompanionAppConfig.getInstance().Tabs_Default_State).equals("open");
        if(isTabShown)
            showTabLayout();
        else
            hideTabLayout();

        TabLayout.Tab mapTab = tabLayout.newTab().setText(R.string.tab_map).setTag(SelectedTab.MAP_TAB);
        TabLayout.Tab connectionsTab = tabLayout.newTab().setText(R.string.tab_connections).setTag(SelectedTab.CONNECTIONS_TAB);
        TabLayout.Tab placesTab = tabLayout.newTab().setText(R.string.tab_places).setTag(SelectedTab.PLACES_TAB);
        tabLayout.addTab(mapTab, false);
        tabLayout.addTab(connectionsTab, false);
        tabLayout.addTab(placesTab, false);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tabSelectedForRoutePanel(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                tabSelectedForRoutePanel(tab);
            }
        });
        int index = 1;
        if (ProfileManager.getInstance().getAppPreference("RoutePanelMode").equals("MAP")) {
            index = 0;
        } else if (ProfileManager.getInstance().getAppPreference("RoutePanelMode").equals("CONNECTIONS")) {
            index = 1;
        }
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if(tab != null)
            tab.select();
    }

    /**
     * creates an error hint and displays it in the resultcontainer at the place where the results should be
     * @param s hint text
     */
    private void showHint(String s) {
        // Inflated without a parent; the text is set only if the layout contains the text view.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup v = (ViewGroup)inflater.inflate(R.layout.error_hint, null);
        TextView errorText = (TextView)v.findViewById(R.id.error_text);
        if (errorText != null) { errorText.setText(s); }
        showHint(v);
    }

    /**
     * Hides the progress dialog and replaces the result list with the given view on the UI thread;
     * a null view is ignored.
     */
    protected void showHint(final View view) {
        if (view != null) {
            hideProgressDialog();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resultContentContainer.setVisibility(View.VISIBLE);
                    resultContentContainer.removeAllViews();
                    resultContentContainer.addView(view);
                }
            });
        }
    }


    /**
     * Prefills the label, or "origin - destination" when the label is empty, with the cursor at
     * the end. OK saves the trimmed text as the label through updateFavoriteTrip. Both OK and
     * cancel hide the keyboard and reload the list, and touches outside do not close the dialog.
     */
    protected void showRenameDialog(final FavoriteConnection conn) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(I18n.get("Rename"));

        String text = conn.getOrigin().getFullName() + " - " + conn.getDestination().getFullName();
        if (conn.getLabel().length() > 0) {
            text = conn.getLabel();
        }

        final EditText edit = new EditText(getActivity());
        edit.setSingleLine();
        edit.setText(text);
        edit.setSelection(edit.getText().length()); // place the cursor at the end of the text
        builder.setView(edit);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                reloadConnectionList();
            }
        });
        builder.setPositiveButton(I18n.get("Ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String s = edit.getText().toString().trim();

                ProfileManager.getInstance().updateFavoriteTrip(conn.getOrigin(), conn.getDestination(), conn.getVias(), s);

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                reloadConnectionList();
            }
        });

        final AlertDialog dialog = builder.create();
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The keyboard is forced visible once the field gains focus.
                if (b) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * opens the details page of the selected trip
     * @param trip selected {@link Trip}
     * @param slideRight currently not used
     */
    private void showTripEvents(Trip trip, String slideRight) {
        // SelectedTrip and LastTripHelper are stored before the details page is pushed; a
        // TripFragment created later takes the helper over in onCreate.
        changeAppBarScrollability(false);
        GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);

        DetailsFragment tripDetailsFragment = new DetailsFragment(getAppFragmentController());
        Bundle args = new Bundle();
        args.putString("Type", "TYPE_TRIP_DETAILS");
        tripDetailsFragment.setArguments(args);

        GlobalDataManager.getInstance().saveGlobalValue("LastTripHelper", tripHelper);
        Command cmd = new Command("SHOW_LOWER_PAGE");
        cmd.setParameter("PARAMETER_PAGE", tripDetailsFragment);
        getAppFragmentController().onCommandTriggered(this, cmd);
    }


    /**
     * display the results and set some parameters
     * @param  initTripDisplayMode true to switch to the trip display mode first, false to only
     *                             update the displayed results
     */
    private void showTripResults(boolean initTripDisplayMode) {
        // Does nothing without an activity. It rebuilds the views of all trips in the current
        // mode. In the bar modes the scale is computed, and a one-shot layout listener is added if
        // the scroll view has no size yet.
        if (getActivity() != null) {

            if (initTripDisplayMode) { switchToTripDisplayMode(); }
            hideProgressDialog();
            toolbarEarlierLaterView.setVisibility(View.VISIBLE);
            resultContentContainer.setVisibility(View.VISIBLE);

            if (isAdded()) {
                if (isAdded()) {
                    resultContentContainer.removeAllViews();
                    if (horizontalScrollContent != null) { horizontalScrollContent.removeAllViews(); }
                }


                for(int i = 0; i < trips.size(); i++) {
                    Trip t = trips.get(i);
                    View tv = generateTripView(t);
                    addTripView(tv);
                }

                if (ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_HORIZONTAL") ||
                        ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_VERTICAL")) {
                    if (horizontalScrollView.getMeasuredWidth() == 0 || horizontalScrollView.getMeasuredHeight() == 0)
                    {
                        addLayoutListenerToHoritontalContent();
                    }
                    updateGraphicalTripOverViewScale();
                }
            }

        }
    }

    /**
     * Removes itself at the first layout with any non-zero bound and shows the results again, so
     * the scale is recomputed with measured sizes.
     */
    View.OnLayoutChangeListener horizontalScrollViewLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (left != 0 || top != 0 || right != 0 || bottom != 0) {
                horizontalScrollView.removeOnLayoutChangeListener(horizontalScrollViewLayoutChangeListener);
                showTripResults(false);
            }
        }
    };

    private void addLayoutListenerToHoritontalContent() {
        horizontalScrollView.addOnLayoutChangeListener(horizontalScrollViewLayoutChangeListener);
    }

    /**
     * Starts the map only in route panel mode with the map tab selected. It restarts the map,
     * shows its buttons, listens for location without a time limit and hides the gray background
     * after 100 ms.
     */
    private void startMap() {
        if (!GlobalDataManager.getInstance().hasGlobalValue("ShowingTripResults") && mdvMap != null && selectedTabForRoutePanel == SelectedTab.MAP_TAB) {
            mdvMap.restartMap(MdvMap.MdvMapPurposeType.STANDARD);
            mapButtonLayout.setVisibility(View.VISIBLE);
            GlobalDataManager.getInstance().startLocationListeners(currentLocationOnDemandListener, Long.MAX_VALUE);

            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mdvMap.hideGrayBackgroundForMap(rootView);
                }
            }, 100);
        }
    }


    /**
     * A left swipe deletes a connection from favourites and history, or a place from the favourite
     * and recent places; the list is not reloaded here.
     */
    @Override
    public void swipeLeft(Object o) {
        if(o instanceof FavoriteConnection){
            ProfileManager.getInstance().removeFavoriteTrips((FavoriteConnection)o);
            ProfileManager.getInstance().removeLastTrips((FavoriteConnection)o);

        }else if(o instanceof FavoriteOdv){
            ProfileManager.getInstance().removeFavoriteOdv((FavoriteOdv)o);
            ProfileManager.getInstance().removeLastOdv((FavoriteOdv)o);
        }
    }

    /**
     * A right swipe opens a rename dialog; places go to the overload that takes a FavoriteOdv.
     */
    @Override
    public void swipeRight(Object o) {
        if(o instanceof FavoriteConnection){
            showRenameDialog((FavoriteConnection)o);

        }else if(o instanceof FavoriteOdv){
            showRenameDialog((FavoriteOdv)o) ;
        }
    }


    /**
     * Leaves results mode. state is set before initRoutePanelTabs, so the tab bar stores its open
     * state under the route panel key. Inputs are always reset, the date only when resetDateTime
     * is true.
     */
    private void switchToRoutePanelMode(boolean resetDateTime) {
        StateManagerKey = "ShowingTripResults";
        GlobalDataManager.getInstance().removeGlobalValue(StateManagerKey);
        closeSoftKeyboard();
        // The tab bar is collapsed and its open flag cleared before the tabs are rebuilt;
        // initRoutePanelTabs may open it again from the stored preference.
        tabLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        ((PullHandlerView)tabSwitchButton).setMainColor(getResources().getColor(R.color.corporate_identity_primary_color_dark));
        isTabShown = false;
        this.state = STATE_SHOW_LAST_TRIPS;
        initRoutePanelTabs();
        this.tabSwitchButton.setVisibility(View.VISIBLE);
        applySelectedTabForRoutePanel();
        resetChangedSettings(true);
        changeAppBarScrollability(false);
        appbar = (AppBarLayout)getActivity().findViewById(R.id.appbar);
        ((AppBarLayout)getActivity().findViewById(R.id.appbar)).setExpanded(true, true);
        toolbarEarlierLaterView.setVisibility(View.GONE);
        resultContentContainer.setVisibility(View.GONE);
        StateManager.getInstance().changeToState("Trip.RoutingPanel");

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(I18n.get("Sidebar.Trips"));
        ((Companion4Activity)getActivity()).sidebarToggle.setDrawerIndicatorEnabled(true);
        resetInput();
        if(resetDateTime)
            resetDate();
        getActivity().invalidateOptionsMenu();
        ((Companion4Activity)getActivity()).getSupportActionBar().setHomeActionContentDescription(R.string.talkback_sidebar_menu);    // for accessibility
    }
    private void switchToRoutePanelMode() {
        switchToRoutePanelMode(true);
    }
    /**
     * Enters results mode. ShowingTripResults marks this mode for the menu, back handling, map
     * start and layout rebuilds. state is set before initTripResultsTabs, so the tab bar stores
     * its open state under the results key. With a single view format, the tab bar and its pull
     * handle are hidden.
     */
    private void switchToTripDisplayMode() {
        GlobalDataManager.getInstance().saveGlobalValue("ShowingTripResults", "true");
        closeSoftKeyboard();
        GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
        isTabShown = false;
        this.state = STATE_SHOW_TRIP_OVERVIEW;
        if(hasMultipleViewFormat){
            initTripResultsTabs();
        }
        else{
            tabLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            ((PullHandlerView)tabSwitchButton).setMainColor(getResources().getColor(R.color.corporate_identity_primary_color_dark));
            tabSwitchButton.setVisibility(View.GONE);
        }

        mapTabContainer.setVisibility(View.GONE);
        placesTabContainer.setVisibility(View.GONE);
        connectionsTabContainer.setVisibility(View.GONE);
        resetChangedSettings(true);
        changeAppBarScrollability(true);
        ((Companion4Activity)getActivity()).sidebarToggle.setDrawerIndicatorEnabled(false);

        // The map is stopped because the route panel containers are now hidden.
        stopMap();

        StateManagerKey = "Trip.OverView";
        StateManager.getInstance().changeToState(StateManagerKey);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.toolbar_overview);
        getActivity().invalidateOptionsMenu();

    }

    /**
     * The tag set on each tab in initRoutePanelTabs is the SelectedTab value; any open bottom
     * sheet is cleared before switching.
     */
    private void tabSelectedForRoutePanel(TabLayout.Tab tab){
        selectedTabForRoutePanel = (SelectedTab)tab.getTag();
        clearBottomSheet();

        applySelectedTabForRoutePanel();
    }

    private void tabSelectedForTripResults(TabLayout.Tab tab){
        selectedTabForTripResults = (SelectedTab)tab.getTag();
        applySelectedTabForTripResults();
    }

    /**
     * The preference is written before showTripResults because generateTripView and addTripView
     * read it to choose the view type and the container. The graphical tab always stores
     * BAR_VERTICAL.
     */
    private void applySelectedTabForTripResults(){
        if (selectedTabForTripResults == SelectedTab.LIST_VIEW) {
            ProfileManager.getInstance().setAppPreference("TripOverViewMode", "LIST");
            showTripResults(false);
            // hide the graphical overview
            if (horizontalScrollView != null) {horizontalScrollView.setVisibility(View.GONE);}
            if (horizontalScrollTimeline != null) {horizontalScrollTimeline.setVisibility(View.GONE);}
        }
        else if (selectedTabForTripResults == SelectedTab.GRAPHIC_VIEW) {
            ProfileManager.getInstance().setAppPreference("TripOverViewMode", "BAR_VERTICAL");
            showTripResults(false);
            // show the graphical overview
            if (horizontalScrollView != null) {horizontalScrollView.setVisibility(View.VISIBLE);}
            if (horizontalScrollTimeline != null) {horizontalScrollTimeline.setVisibility(View.VISIBLE);}
        }
    }

    /**
     * Stores the choice, refreshes that tab's content and shows only its container. The map is
     * started only for the map tab and stopped otherwise; startMap reads selectedTabForRoutePanel,
     * which is already updated.
     */
    private void applySelectedTabForRoutePanel(){
        if(selectedTabForRoutePanel == SelectedTab.CONNECTIONS_TAB){
            ProfileManager.getInstance().setAppPreference("RoutePanelMode", "CONNECTIONS");
            reloadConnectionList();
            mapTabContainer.setVisibility(View.GONE);
            placesTabContainer.setVisibility(View.GONE);
            connectionsTabContainer.setVisibility(View.VISIBLE);
            stopMap();
        }
        else if(selectedTabForRoutePanel == SelectedTab.PLACES_TAB){
            ProfileManager.getInstance().setAppPreference("RoutePanelMode", "PLACES");
            reloadOdvList();
            mapTabContainer.setVisibility(View.GONE);
            connectionsTabContainer.setVisibility(View.GONE);
            placesTabContainer.setVisibility(View.VISIBLE);
            stopMap();
        }
        else if(selectedTabForRoutePanel == SelectedTab.MAP_TAB){
            ProfileManager.getInstance().setAppPreference("RoutePanelMode", "MAP");
            startMap();
            placesTabContainer.setVisibility(View.GONE);
            connectionsTabContainer.setVisibility(View.GONE);
            mapTabContainer.setVisibility(View.VISIBLE);
        }
    }


    private void updateGraphicalTripOverViewScale() {
        updateGraphicalTripOverViewScale(true);
    }

    /**
     * Fits the timeline and every bar to the span from the first trip's realtime departure to the
     * last trip's realtime arrival. The height available below the action bar and toolbar sets the
     * pixels per minute, and the reference time is placed a label margin, at least one minute,
     * above the first departure, rounded down to the minute.
     */
    private void updateGraphicalTripOverViewScale(boolean moveScrollView) {

        //update timeline
        if (trips.size() > 0) {

            Trip first = trips.get(0);
            Trip last = trips.get(trips.size() -1);

            long dur = last.getRealtimeArrivalStamp() - first.getRealtimeDepartureStamp();
            if (dur == 0) { dur = 1; }  //avoid divide by zero


            TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(
                    new int[] { android.R.attr.actionBarSize });
            // The action bar height from the theme plus the measured toolbar container is
            // subtracted from the display height.
            int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
            actionBarHeight = actionBarHeight + toolbarContainer.getMeasuredHeight();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            int length = display.getHeight() -actionBarHeight;
            if (dur >= (1000 * 60 * 31)) {  //longer trips get twice the space
                length = length *2;
            }
            // For example, a 1920 px display with 300 px of bars leaves 1620. A 25-minute span
            // gives 1620 / 25 = 64, with the fraction dropped by integer division. A 45-minute
            // span doubles the length to 3240 and gives 72. A 10-minute span gives 162, which is
            // clamped to 100. A zero span becomes 1 ms, which the minute division turns into 0 and
            // Math.max raises to 1.
            float pixelsPerMinute = length / Math.max(dur / 60000, 1);
            if (pixelsPerMinute > 100) { pixelsPerMinute = 100; }  //limit max zoom
            if (pixelsPerMinute < 5) { pixelsPerMinute = 5; }  //limit min zoom

            horizontalScrollTimeline.setPixelsPerMinute(pixelsPerMinute);
            horizontalScrollTimeline.setRefTime(first.getRealtimeDepartureStamp());
            long firstDisplayedTime = horizontalScrollTimeline.getFirstVisibleTime();
            float density = getActivity().getResources().getDisplayMetrics().density;

            double pixelPerMS = (pixelsPerMinute / 60000f);
            boolean showDate = false;
            // The requested date, or now, is compared with the first departure; on a different day
            // the labels need two lines.
            long requestedDate = GlobalDataManager.getInstance().hasGlobalValue("DateTime") ? (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime") : (Long) DateTimeHelper.now();
            if (!DateTimeHelper.isSameDay(first.getOrigin().getRealTime(), requestedDate)) {
                showDate = true;
            }
            int numLines = showDate ? (2) : (1); //if show date two lines have to be added

            //minimum top margin in pixels for the time labels (date + time needs two lines)
            int minMarginTopPixel = (int) (numLines * 15 * density);
            // Offset in milliseconds from the reference time down to the first departure, starting
            // as the label margin converted from pixels to time.
            long recalculatedMinuteOffsetOfRoundedPixelOffset = (long) (minMarginTopPixel / pixelPerMS);
            int maxOffsetToNextNode = horizontalScrollTimeline.getIntervalPixel();

            //move the first displayed time back by whole label intervals until it is before the first trip
            while (firstDisplayedTime > first.getRealtimeDepartureStamp()) {
                // Each step moves back one label interval converted from pixels to milliseconds,
                // and the offset becomes the gap to the first departure plus the margin.
                firstDisplayedTime -= (long) (maxOffsetToNextNode / pixelPerMS);

                recalculatedMinuteOffsetOfRoundedPixelOffset = (long) ((first.getRealtimeDepartureStamp() - firstDisplayedTime) + (minMarginTopPixel / pixelPerMS) );
            }


            //the offset must not be smaller than the minimum margin
            if (recalculatedMinuteOffsetOfRoundedPixelOffset < (minMarginTopPixel / pixelPerMS)) {
                recalculatedMinuteOffsetOfRoundedPixelOffset = (long) (minMarginTopPixel / pixelPerMS);
            }
            if (recalculatedMinuteOffsetOfRoundedPixelOffset < (1000*60)) {
                recalculatedMinuteOffsetOfRoundedPixelOffset = (1000*60);  //1 minute min offset to refTime
            }

            //reference time is the topmost visible time
            long rest = (first.getRealtimeDepartureStamp() - recalculatedMinuteOffsetOfRoundedPixelOffset);
            // For example, at 72 px per minute, density 2 and one label line, the margin is 30 px,
            // which is 30 / 0.0012 = 25 000 ms, raised to 60 000 ms. A first departure at 08:10:30
            // then gives a rest of 08:09:30 and a reference time of 08:09:00.
            long refTime = ((rest / 1000 / 60) * 1000 * 60);    //make it accurate to the minute



            horizontalScrollTimeline.setRefTime(refTime);




            // The timeline takes the scroll view's measured size. Every child is cast to
            // TripGraphicalView, which holds because addTripView puts only bar views into this
            // container in the bar modes.
            int width = horizontalScrollView.getMeasuredWidth();
            int height = horizontalScrollView.getMeasuredHeight();
            horizontalScrollTimeline.setDesiredWidth(width);
            horizontalScrollTimeline.setDesiredHeight(height);
            for (int i = 0; i < horizontalScrollContent.getChildCount(); i++) {
                TripGraphicalView tv = (TripGraphicalView)horizontalScrollContent.getChildAt(i);
                tv.setReferenceTime(refTime);
                tv.setPixelsPerMinute(pixelsPerMinute);
                tv.refreshView();
            }
            horizontalScrollContent.invalidate();
            refreshTimeAxis();
        }
    }


    /**
     * shows or hides the graphical overview depending on the selected overview mode
     */
    protected void resetTripOverviewMode() {
        // In the bar modes both views are hidden and shown again, as refreshTimeAxis does, leaving
        // them visible; in list mode they stay hidden.
        if (ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_HORIZONTAL") ||
                ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_VERTICAL")) {
            if (horizontalScrollView != null) {horizontalScrollView.setVisibility(View.GONE);}
            if (horizontalScrollTimeline != null) {horizontalScrollTimeline.setVisibility(View.GONE);}
            if (horizontalScrollView != null) {horizontalScrollView.setVisibility(View.VISIBLE);}
            if (horizontalScrollTimeline != null) {horizontalScrollTimeline.setVisibility(View.VISIBLE);}
        }
        else {
            if (horizontalScrollView != null) {horizontalScrollView.setVisibility(View.GONE);}
            if (horizontalScrollTimeline != null) {horizontalScrollTimeline.setVisibility(View.GONE);}

        }
    }


    /**
     * BAR_VERTICAL lays the trips side by side, and BAR_HORIZONTAL stacks them; any other value
     * leaves the orientation unchanged.
     */
    protected void updateGraphicalTripViewModeOrientation() {
        if (ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_VERTICAL")) {
            horizontalScrollContent.setOrientation(LinearLayout.HORIZONTAL);
        } else if (ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_HORIZONTAL")) {
            horizontalScrollContent.setOrientation(LinearLayout.VERTICAL);
        }
    }

    /*
     ** redraw the timeline by hiding and showing it again
    */
    protected void refreshTimeAxis() {
        // remove timebars
        if (horizontalScrollView != null) {horizontalScrollView.setVisibility(View.GONE);}
        if (horizontalScrollTimeline != null) {horizontalScrollTimeline.setVisibility(View.GONE);}

        // add timebars
        if (horizontalScrollView != null) {horizontalScrollView.setVisibility(View.VISIBLE);}
        if (horizontalScrollTimeline != null) {horizontalScrollTimeline.setVisibility(View.VISIBLE);}

    }
}

package com.ixvatro.socialmedia.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout.Alignment;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.UiLifecycleHelper;
import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.Companion3SidebarActivity.SocialMediaCallback;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.MdvCompanion.fragments.MdvFragment.AppFragmentController;
import com.ixvatro.MdvCompanion.fragments.OdvSuggestFragment;
import com.ixvatro.MdvCompanion.fragments.OdvSuggestFragment.OdvSuggestSelectedListener;
import com.ixvatro.MdvCompanion.fragments.PdfViewerFragment;
import com.ixvatro.MdvCompanion.hermes.HermesFragment;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.bar.MapBarController;
import com.ixvatro.common.map.bar.MapBarController.MapBarStatusListener;
import com.ixvatro.common.sharing.ShareableContentProvider;
import com.ixvatro.common.sharing.SharingManager;
import com.ixvatro.common.ui.views.DateTimeActionBarView;
import com.ixvatro.common.ui.views.ExtendedEditText;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ErrorAssistant;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.GlobalDataManager.CurrentOdvListener;
import com.ixvatro.common.util.GlobalDataManager.CurrentOdvListener.LocationErrors;
import com.ixvatro.common.util.GlobalDataManager.DisruptionUpdateListener;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.MainLoop.HeartbeatListener;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.content.MdvTabActivity.DialogResponseListener;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.content.TripHelper.TripListenerListener;
import com.ixvatro.efa.http.timetable.TimetableRequest;
import com.ixvatro.efa.http.timetable.TimetableXmlMap;
import com.ixvatro.efa.http.trip.TripResponseHandler;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.sharing.trips.ShareableTripProvider;
import com.ixvatro.efa.sharing.trips.TripChoiceDialog;
import com.ixvatro.efa.sharing.trips.TripChoiceDialog.TripSelectionListener;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ui.views.trip.ConnectionView;
import com.ixvatro.efa.ui.views.trip.ConnectionView.ToggleFavoriteListener;
import com.ixvatro.efa.ui.views.trip.FavoriteConnectionListAdapter;
import com.ixvatro.efa.ui.views.trip.TimeLabelAxis;
import com.ixvatro.efa.ui.views.trip.TripEventView;
import com.ixvatro.efa.ui.views.trip.TripGraphicalView;
import com.ixvatro.efa.ui.views.trip.TripView;
import com.ixvatro.socialmedia.R;
import com.ixvatro.socialmedia.share.MdvCompanionTripFacebookProvider;
import com.ixvatro.socialmedia.share.MdvCompanionTripTwitterProvider;
import com.ixvatro.template.CreateDisruptionReport;
import com.ixvatro.template.DisruptionList;
import com.ixvatro.template.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Representation of the trip tab.
 */
@Deprecated
@SuppressLint("ValidFragment")
public class TripFragment
        extends MdvFragment
        implements OnClickListener, HeartbeatListener, ToggleFavoriteListener,
        TripListenerListener, DisruptionUpdateListener, MapBarStatusListener,
        OdvSuggestSelectedListener, SocialMediaCallback, CurrentOdvListener {
    /**
     * Action bar menu item "reset trip screen"
     */
    private static final int MENU_RESET_TRIP_SCREEN = 0;

    /**
     * Action bar menu item "share trips"
     */
    private static final int MENU_SHARE_TRIPS = 1;

    /**
     * Action bar menu item "refresh"
     */
    private static final int MENU_REFRESH = 2;

    /**
     * Action bar menu item "date time"
     */
    private static final int MENU_DATETIME = 3;

    /**
     * Action bar menu item "HERMES"
     */
    private static final int MENU_START_NAVIGATION_MODE = 4;

    /**
     * Action bar menu item "onward trip"
     */
    private static final int MENU_ONWARD_TRIP = 5;

    /**
     * Action bar menu item "save trip"
     */
    private static final int MENU_SAVE_TRIP = 6;

    /**
     * Action bar menu item "switch to list view"
     */
    private static final int MENU_SWITCH_TO_LIST_VIEW = 7;

    /**
     * Action bar menu item "switch to graphical view"
     */
    private static final int MENU_SWITCH_TO_GRAPHICAL_VIEW = 8;

    /**
     * Action bar menu item "add via"
     */
    private static final int MENU_ADD_VIA = 9;

    /**
     * Action bar menu item "first trip"
     */
    private static final int MENU_FIRST_TRIP = 10;

    /**
     * Action bar menu item "last trip"
     */
    private static final int MENU_LAST_TRIP = 11;

    /**
     * Section tag of this fragment
     */
    public static final String TAB_TAG = "trips";

    /**
     * Slide direction value for left
     */
    protected static final String SLIDE_LEFT = "LEFT";

    /**
     * Slide direction value for no direction (no animation)
     */
    protected static final String SLIDE_NONE = "NONE";

    /**
     * Slide direction value for right
     */
    protected static final String SLIDE_RIGHT = "RIGHT";

    /**
     * State identifier
     */
    private static final String STATE_SHOW_LAST_TRIPS =
            "TripFragment.Profile.LastTrips";

    /**
     * State identifier
     */
    private static final String STATE_SHOW_MY_TRIPS =
            "TripFragment.Profile.MyTrips";

    /**
     * State identifier
     */
    private static final String STATE_SHOW_TRIP_OVERVIEW =
            "TripFragment.Trips.Overview";

    /**
     * State identifier
     */
    protected static final String STATE_SHOW_TRIP_EVENTS =
            "TripFragment.Trips.Events";

    /**
     * State identifier
     */
    private static final String STATE_ERROR_ASSISTANT =
            "TripFragment.ErrorAssistant";

    /**
     * State identifier
     */
    private static final String STATE_ERROR_ASSISTANT_GPS =
            "TripFragment.ErrorAssistantGPS";

    /**
     * State identifier
     */
    private static final String STATE_ORIGIN_INPUT =
            "TripFragment.Input.Origin";

    /**
     * State identifier
     */
    private static final String STATE_DESTINATION_INPUT =
            "TripFragment.Input.Destination";

    /**
     * State identifier
     */
    private static final String STATE_VIA_INPUT =
            "TripFragment.Input.Via";

    /**
     * State identifier
     */
    private static final String STATE_DATE_CHANGE =
            "TripFragment.Input.Date";

    /**
     * State identifier
     */
    private static final String STATE_TIME_CHANGE =
            "TripFragment.Input.Time";

    /**
     * Main content view
     */
    protected LinearLayout contentList = null;

    /**
     * Text view for the destination input
     */
    private ExtendedEditText destinationInput = null;

    /**
     * Flag, indicates whether automatic region detection is enabled
     */
    private final boolean isAutomaticLocationEnabled = true;

    /**
     * Facebook helper object
     */
    private UiLifecycleHelper uiHelper;

    /**
     * Flag, indicates whether a hint about requests to slow servers is shown
     */
    private boolean isSlowServerHintShowing = false;

    /**
     * ImageView used as dummy for the text cursor
     */
    private ImageView dummyView;

    /**
     * Text view for the origin input
     */
    private ExtendedEditText originInput = null;

    /**
     * Text view for the via input
     */
    private ExtendedEditText viaInput;

    /**
     * Basic layout object for the "via" header
     */
    private LinearLayout viaHeader;

    /**
     * Origin of the last calculated trips
     */
    private Odv origin;

    /**
     * Destination of the last calculated trips
     */
    private Odv destination;

    /**
     * Date and time of the last calculated trips
     */
    private Long dateTime;

    /**
     * Identifier whether the last calculated trips searched for departure or arrival time
     */
    private String depOrArr;

    /**
     * Canonical String representation of the last trip parameters
     */
    private String tripParameters;

    /**
     * Date and time action view
     */
    private DateTimeActionBarView dateTimeAction;

    /**
     * Menu item containing the time and date action view
     */
    private MenuItem dateTimeMenuItem;

    /**
     * Layout shown as action view of the date and time menu item
     */
    private LinearLayout dateTimeView;

    /**
     * Position when opening the trip events fragment
     */
    private final Odv positionWhenOpeningTripDetails =
            new Odv();

    /**
     * Flag, indicates whether the origin hint is updated once a current position is found
     */
    private boolean updateOriginTextWithCurrentOdvOnUpdate;

    /**
     * Time of the last disruption refresh
     */
    private long lastDisruptionUpdate;

    /**
     * Basic layout object for the input header
     */
    private LinearLayout header;

    /**
     * Basic layout object for the trip header
     */
    private LinearLayout tripEventHeader;

    /**
     * Trip view used for the trip header
     */
    private TripView tripSummaryView;

    /**
     * Animation component, sliding a new view from the left
     */
    private AnimationSet slideLeftAnimation;

    /**
     * Animation component, sliding a new view from the right
     */
    private AnimationSet slideRightAnimation;

    /**
     * Animation component, rotating a view
     */
    private RotateAnimation rotateAnimation;

    /**
     * Animation component, hiding a view
     */
    private ScaleAnimation shrinkAnimation;

    /**
     * Animation component, showing a view
     */
    private ScaleAnimation growAnimation;

    /**
     * Animation component, animating a view up
     */
    private AnimationSet upAnim;

    /**
     * Animation component, animating a view down
     */
    private AnimationSet downAnim;

    /**
     * Request trip object used for TripListenerListener selection
     */
    private TripHelper tripHelper = null;

    /**
     * Lastly loaded trip objects
     */
    protected List<Trip> trips = new ArrayList<Trip>();

    /**
     * View showing the message "Changed EFA settings"
     */
    private LinearLayout changedSettings;

    /**
     * Text view showing the message "Changed EFA settings"
     */
    private TextView changedSettingsText;

    /**
     * Scroll view containing the content list
     */
    private ScrollView scrollView;

    /**
     * Scroll view containing the graphical trip view offsets
     */
    private HorizontalScrollView horizontalScrollView;

    /**
     * Basic view object containing the graphical trip views
     */
    private LinearLayout horizontalScrollContent;

    /**
     * Basic view object containing the timeline for the graphical trip views
     */
    private TimeLabelAxis horizontalScrollTimeline;

    /**
     * Basic layout object within the scroll view
     */
    private LinearLayout scrollContent;

    /**
     * Basic layout object for hint info
     */
    private LinearLayout hintView;

    /**
     * Text view for hint info
     */
    private TextView hintText;

    /**
     * Custom layout view for hint info
     */
    private LinearLayout hintCustomView;

    /**
     * Image view for hint info
     */
    private ImageView hintImage;

    /**
     * Button requesting earlier trips
     */
    private Button earlierTrips;

    /**
     * Button requesting later trips
     */
    private Button laterTrips;

    /**
     * Progess dialog component to indicate downloading of data
     */
    protected ProgressDialog progressDialog;

    /**
     * List view of pinned connections and last connections
     */
    private ListView connectionList;

    /**
     * Adapter of the favorite/last connection content list view
     */
    private FavoriteConnectionListAdapter favoriteConnectionListAdapter;

    /**
     * Adapter of the favorite/last connection content list view
     */
    private FavoriteConnectionListAdapter profileTripListAdapter;

    /**
     * Image view component to switch to the next trip
     */
    private ImageView nextTripView;

    /**
     * Image view component to switch to the previous trip
     */
    private ImageView prevTripView;

    /**
     * Action item used in the action bar "return trip"
     */
    private ImageButton returnTripAction;

    /**
     * Action item used in the action bar "create disruption"
     */
    private ImageButton createDisruptionAction;

    /**
     * Action item used in the action bar "remove via"
     */
    private ImageButton removeViaButton;

    /**
     * Listener instance loading and showing the last calculated trip results
     */
    private final Runnable showLastCalculatedTrip =
            new Runnable() {

                @Override
                public void run() {
                    // Origin and destination come from the global store, not from the snapshot
                    // fields, so this replays whatever was stored last. onLongPressed relies on
                    // that: it saves a connection's origin and destination just before calling
                    // run().
                    Odv origin =
                            (Odv) GlobalDataManager
                                    .getInstance()
                                    .getGlobalValue("Origin");
                    Odv destination =
                            (Odv) GlobalDataManager
                                    .getInstance()
                                    .getGlobalValue("Destination");
                    refreshHeader();

                    // The stamp is the time the stored result was calculated for. Saving it as
                    // "DateTime" and showing it in the action view makes the header match the
                    // replayed result rather than the current time.
                    long stamp =
                            tripHelper.getLastTripResultStamp(
                                    origin,
                                    destination
                            );

                    GlobalDataManager
                            .getInstance()
                            .saveGlobalValue(
                                    "DateTime",
                                    stamp
                            );
                    dateTimeAction.setDateTime(
                            stamp,
                            false
                    );
                    // The list and content are emptied before loading, so replayed trips arriving
                    // through onNewTrip start from an empty list and take the "first trip" path
                    // there. The mode goes back to "normal" so that addOrdered does not drop
                    // individual-transport trips, which it skips only in "earlier" or "later"
                    // mode.
                    switchToTripDisplayMode();
                    trips.clear();
                    clearContent();
                    tripCalculationMode = "normal";

                    // The dialog is dismissed through hideProgressDialog, which onNewTrip calls
                    // for the first trip and which onTripRequestFinished and onTripError also
                    // call.
                    showProgressDialog();
                    tripHelper.loadLastTripResults(
                            origin,
                            destination
                    );
                }
            };

    /**
     * Listener instance to re-request trips
     */
    private final Runnable reRequestTrip =
            new Runnable() {

                @Override
                public void run() {
                    // The ".Retry" suffix only reports the chosen error-assistant action to the
                    // StateManager. The fragment's own state field is set by
                    // switchToTripDisplayMode on the next line.
                    StateManager
                            .getInstance()
                            .changeToState(TripFragment.STATE_ERROR_ASSISTANT
                                    + ".Retry");
                    // switchToTripDisplayMode hides the error hint and shows the overview layout
                    // before requestTrips clears the list and starts the new request.
                    switchToTripDisplayMode();
                    requestTrips();
                }
            };

    /**
     * Listener instance to re-request trips with "all MOTs" mode
     */
    private final Runnable reRequestTripWithAllMOTs =
            new Runnable() {

                @Override
                public void run() {
                    // Every retry runnable follows the same order: show the overview layout,
                    // report the chosen action, show the progress dialog, record the connection in
                    // the last-trips list, then ask TripHelper for the variant request.
                    switchToTripDisplayMode();
                    StateManager
                            .getInstance()
                            .changeToState(TripFragment.STATE_ERROR_ASSISTANT
                                    + ".RetryWithAllMOTs");
                    showProgressDialog();

                    Odv origin =
                            (Odv) GlobalDataManager
                                    .getInstance()
                                    .getGlobalValue("Origin");
                    Odv destination =
                            (Odv) GlobalDataManager
                                    .getInstance()
                                    .getGlobalValue("Destination");
                    List<ViaPoint> vias = getViaList();
                    // Recording the connection before the request puts it at the front of the
                    // last-trips list even if the retry fails again.
                    ProfileManager
                            .getInstance(getActivity())
                            .updateLastTrip(
                                    origin,
                                    destination,
                                    vias
                            );

                    final String KEY_DEP_OR_ARR_MODE = "DepartureOrArrivalTime";
                    final String DEP_OR_ARR_MODE_ARR = "arr";
                    String depOrArr =
                            (String) GlobalDataManager
                                    .getInstance()
                                    .getGlobalValue(KEY_DEP_OR_ARR_MODE);
                    boolean isArrival = false;
                    if ((depOrArr != null) && depOrArr.equals(DEP_OR_ARR_MODE_ARR)) {
                        isArrival = true;
                    }

                    // Resetting the flag lets onHeartbeat show the slow-server text again if this
                    // new request stalls for more than ten seconds.
                    isSlowServerHintShowing = false;
                    // The list is emptied so that results of the all-modes request are not merged
                    // into trips from the failed request.
                    trips.clear();
                    tripHelper.requestTripWithAllMOTs();
                }
            };

    /**
     * Listener instance to re-request trips with longer walk
     */
    private final Runnable reRequestTripWithLongerWalks =
            new Runnable() {

                @Override
                public void run() {
                    // Same flow as the all-modes retry, but TripHelper is asked to allow longer
                    // walking times.
                    switchToTripDisplayMode();
                    StateManager
                            .getInstance()
                            .changeToState(TripFragment.STATE_ERROR_ASSISTANT
                                    + ".RetryWithLongerWalks");
                    showProgressDialog();

                    Odv origin =
                            (Odv) GlobalDataManager
                                    .getInstance()
                                    .getGlobalValue("Origin");
                    Odv destination =
                            (Odv) GlobalDataManager
                                    .getInstance()
                                    .getGlobalValue("Destination");
                    List<ViaPoint> vias = getViaList();
                    ProfileManager
                            .getInstance(getActivity())
                            .updateLastTrip(
                                    origin,
                                    destination,
                                    vias
                            );

                    final String KEY_DEP_OR_ARR_MODE = "DepartureOrArrivalTime";
                    final String DEP_OR_ARR_MODE_ARR = "arr";
                    String depOrArr =
                            (String) GlobalDataManager
                                    .getInstance()
                                    .getGlobalValue(KEY_DEP_OR_ARR_MODE);
                    boolean isArrival = false;
                    if ((depOrArr != null) && depOrArr.equals(DEP_OR_ARR_MODE_ARR)) {
                        isArrival = true;
                    }

                    isSlowServerHintShowing = false;
                    // The longer-walk variant is requested here; which parameter changes is
                    // decided inside TripHelper.
                    tripHelper.requestTripWithLongerWalks();
                }
            };

    /**
     * Listener instance to re-request trips with no mobility restrictions
     */
    private final Runnable reRequestTripWithoutMobilityRestrictions =
            new Runnable() {

                @Override
                public void run() {
                    // Same flow as the other retries, with the mobility restrictions dropped for
                    // this request.
                    switchToTripDisplayMode();
                    StateManager
                            .getInstance()
                            .changeToState(TripFragment.STATE_ERROR_ASSISTANT
                                    + ".RetryWithoutMobilityRestrictions");
                    showProgressDialog();

                    Odv origin =
                            (Odv) GlobalDataManager
                                    .getInstance()
                                    .getGlobalValue("Origin");
                    Odv destination =
                            (Odv) GlobalDataManager
                                    .getInstance()
                                    .getGlobalValue("Destination");
                    List<ViaPoint> vias = getViaList();
                    ProfileManager
                            .getInstance(getActivity())
                            .updateLastTrip(
                                    origin,
                                    destination,
                                    vias
                            );

                    final String KEY_DEP_OR_ARR_MODE = "DepartureOrArrivalTime";
                    final String DEP_OR_ARR_MODE_ARR = "arr";
                    String depOrArr =
                            (String) GlobalDataManager
                                    .getInstance()
                                    .getGlobalValue(KEY_DEP_OR_ARR_MODE);
                    boolean isArrival = false;
                    if ((depOrArr != null) && depOrArr.equals(DEP_OR_ARR_MODE_ARR)) {
                        isArrival = true;
                    }

                    isSlowServerHintShowing = false;
                    // TripHelper repeats the last query without the user's mobility options.
                    tripHelper.requestTripWithoutMobilityOptions();
                }
            };

    /**
     * Listener instance to re-request trips with different settings
     */
    private final Runnable reRequestWithDifferentSettings =
            new Runnable() {

                @Override
                public void run() {
                    // Offered by no branch of handleTripRequestError; running it triggers
                    // TripHelper's attempt with alternative settings. onNewTrip later shows a
                    // toast naming the alternatives mode when getSettingsAlternativesMode returns
                    // one.
                    switchToTripDisplayMode();
                    StateManager
                            .getInstance()
                            .changeToState(TripFragment.STATE_ERROR_ASSISTANT
                                    + ".RetryWithDifferentSettings");
                    showProgressDialog();

                    Odv origin =
                            (Odv) GlobalDataManager
                                    .getInstance()
                                    .getGlobalValue("Origin");
                    Odv destination =
                            (Odv) GlobalDataManager
                                    .getInstance()
                                    .getGlobalValue("Destination");
                    List<ViaPoint> vias = getViaList();
                    ProfileManager
                            .getInstance(getActivity())
                            .updateLastTrip(
                                    origin,
                                    destination,
                                    vias
                            );

                    isSlowServerHintShowing = false;
                    // Origin and destination were recorded in the last-trips list above; this
                    // request reuses the query stored inside TripHelper.
                    tripHelper.requestTripsAndTryDifferentSettings();
                }
            };

    /**
     * Root layout view
     */
    protected LinearLayout rootView = null;

    /**
     * Calculation mode, indicates what trips were calculated last
     */
    private String tripCalculationMode = "normal";

    /**
     * Currently shown trip
     */
    private int tripIndex;

    /**
     * Identifier for the current state
     */
    protected String state = "";

    /**
     * Initialization method for calling from sub-classes
     */
    public TripFragment() {
        // The section tag "trips" identifies this screen to the parent class. onPause also stores
        // the same value as the "LastMajorTab" preference.
        super();
        sectionTag = TAB_TAG;
    }

    /**
     * Preferred constructor
     * 
     * @param controller App fragment controller to be used
     */
    public TripFragment(AppFragmentController controller) {
        // The controller passed here handles the command objects (show map, show page, date-time
        // dialog) that this fragment triggers.
        super(controller);
        sectionTag = TAB_TAG;
    }

    /**
     * Adds an object to the list of trips, ordered by their departure time
     * 
     * @param trip Object to add to the list of trips
     */
    protected synchronized void addOrdered(Trip trip) {
        // The method is synchronized on the fragment; showTripOverview iterates trips under the
        // same lock. With sortITLast set, individual-transport trips are kept after all other
        // trips in the list.
        boolean sortITLast =
                AppConfig
                        .getInstance()
                        .TripOverview_SortITLast;

        // Because && binds tighter than ||, a trip is handled unless the mode is "earlier" or
        // "later" and the trip is individual transport. For example, in "later" mode a walk-only
        // trip leaves the method without any change, so paging never adds more
        // individual-transport trips.
        if (!tripCalculationMode.equals("later") &&
                !tripCalculationMode.equals("earlier") ||
                !trip.isIndividualTransportTrip()) {
            // Real-time departures order the list unless Trips_DisplayType starts with
            // "DelayOnly", in which case planned departures are used.
            boolean useRealtime = true;
            if (AppConfig.getInstance().Trips_DisplayType != null) {
                if ((AppConfig.getInstance().Trips_DisplayType == null) ||
                        AppConfig.getInstance().Trips_DisplayType.startsWith("DelayOnly")) {
                    useRealtime = false;
                }
            }

            boolean isAdded = false;
            long timeNew;
            if (useRealtime) {
                timeNew = trip.getRealtimeDepartureStamp();
            } else {
                timeNew = trip.getPlannedDepartureStamp();
            }

            // With sortITLast set, a new individual-transport trip skips the scan and is appended
            // at the end by the !isAdded branch below.
            if (!sortITLast ||
                    !trip.isIndividualTransportTrip()) {
                // Linear scan, which also removes duplicates: a trip equal to one already listed
                // makes the method return before anything is inserted or redrawn.
                for (int i = 0; i < trips.size(); i++) {
                    Trip t = trips.get(i);
                    if (trip.equals(t)) {
                        // Don't add the same trip again (that's especially
                        // possible for "earlier" and "later" calculation)
                        return;
                    }

                    long timeOld;
                    if (useRealtime) {
                        timeOld = t.getRealtimeDepartureStamp();
                    } else {
                        timeOld = t.getPlannedDepartureStamp();
                    }
                    // Inserts before the first trip that departs strictly later, or before the
                    // first individual-transport trip when sortITLast is set. Example with
                    // departures 10:00, 10:15 and a walk trip at the end: a new 10:05 trip goes to
                    // index 1, and a new 10:30 trip goes to index 2, ahead of the walk trip. Equal
                    // times go after existing trips.
                    if (timeOld > timeNew ||
                            (sortITLast &&
                                    t.isIndividualTransportTrip())) {
                        trips.add(
                                i,
                                trip
                        );
                        isAdded = true;
                        break;
                    }
                }
            }

            // Reached when no later trip was found, so the trip becomes the last entry.
            if (!isAdded) {
                trips.add(trip);
            }

            // The overview is redrawn only when neither a walk-details request nor a refresh that
            // reselects a trip is pending. In those two cases onNewTrip opens the trip's event
            // view, which lives in contentList, and rebuilding the overview here would clear it.
            final String KEY_SHOW_WALK_DETAILS = "AutomaticallyShowWalkDetails";
            Trip previousTrip =
                    (Trip) GlobalDataManager
                            .getInstance()
                            .getGlobalValue(
                                    "SelectedTripBeforeUpdate"
                            );
            Object showDetails =
                    GlobalDataManager
                            .getInstance()
                            .getGlobalValue(KEY_SHOW_WALK_DETAILS);
            if ((showDetails == null) && (previousTrip == null)) {
                // runOnUiThread lets this method be called from TripHelper's callback thread; the
                // view work always runs on the UI thread.
                getActivity().runOnUiThread(
                        new Runnable() {

                            @Override
                            public void run() {
                                clearContent();

                                // The whole overview is rebuilt from the list, so an insertion in
                                // the middle still yields views in list order.
                                for (int i = 0; i < trips.size(); i++) {
                                    Trip t = trips.get(i);
                                    View tv = generateTripView(t);
                                    addTripView(tv);
                                }

                                contentList.invalidate();

                                // In bar modes the time span from the first departure to the last
                                // arrival may have changed with this trip, so the scale is
                                // recomputed.
                                if (ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_HORIZONTAL") ||
                                        ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_VERTICAL")) {
                                    updateGraphicalTripOverViewScale();
                                }
                            }
                        }
                );
            }
        }
    }

    /**
     * Shows a view containing ticket information for the given trip header.
     *
     * @param trip Trip to show the ticket info view for
     * @param slideDir Direction where the view should come from
     */
    protected void addTicketViewForTripHeader(Trip trip, String slideDir) {
        // The panel is filled by the configured ticketing customizer. It is added to contentList
        // only when the customizer reports that it put something into it.
        LinearLayout ticketPanel = new LinearLayout(getActivity());
        ticketPanel.setOrientation(LinearLayout.HORIZONTAL);
        ticketPanel.setLayoutParams(new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
        ));
        ticketPanel.setPadding(
                20, 20, 20, 20
        );

        // The click handler reads "SelectedTrip" when it is clicked, not the trip passed to this
        // method, so it always uses the trip whose events are currently shown. showTripEvents
        // stores that trip.
        OnClickListener ticketClickListener =
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final String KEY_SELECTED_TRIP = "SelectedTrip";
                        final String KEY_TICKETS = "Tickets";

                        // "Tickets" is removed and then written again, so the ticket list never
                        // sees tickets left over from an earlier selection.
                        GlobalDataManager
                                .getInstance()
                                .removeGlobalValue(KEY_TICKETS);
                        Trip trip =
                                (Trip) GlobalDataManager
                                        .getInstance()
                                        .getGlobalValue(KEY_SELECTED_TRIP);
                        GlobalDataManager
                                .getInstance()
                                .saveGlobalValue(
                                        KEY_TICKETS, trip.getTickets()
                                );
                        showTicketList();
                    }
                };
        OnClickListener ticketPurchaseClickListener =
                new OnClickListener() {

                    /**
                     * Shows the ticket list directly to purchase a ticket from
                     */
                    private void gotToTicketList() {
                        // Does what the plain ticket listener does, and also stores the
                        // customizer's most important ticket under the one-click purchase key so
                        // the ticket screen can preselect it.
                        final String KEY_SELECTED_TRIP =
                                "SelectedTrip";
                        final String KEY_TICKETS =
                                "Tickets";
                        final String KEY_ONE_CLICK_PURCHASE =
                                "TabbedTicketingActivity.OneClickPurchase";

                        GlobalDataManager
                                .getInstance()
                                .removeGlobalValue(KEY_TICKETS);

                        Trip trip =
                                (Trip) GlobalDataManager
                                        .getInstance()
                                        .getGlobalValue(KEY_SELECTED_TRIP);
                        GlobalDataManager
                                .getInstance()
                                .saveGlobalValue(
                                        KEY_TICKETS,
                                        trip.getTickets()
                                );

                        Ticket ticket =
                                AppConfig
                                        .getInstance()
                                        .Ticketing_Customizer
                                        .getMostImportantTicket(trip);
                        GlobalDataManager
                                .getInstance()
                                .saveGlobalValue(
                                        KEY_ONE_CLICK_PURCHASE,
                                        ticket
                                );

                        showTicketList();
                    }

                    @Override
                    public void onClick(View v) {
                        // When the warning is configured, only the dialog's OK button continues to
                        // the ticket list. The dialog has no negative button, so dismissing it
                        // cancels the purchase path.
                        if (AppConfig
                                .getInstance()
                                .Ticket_ShowOneClickWarningDialog) {
                            AlertDialog.Builder builder =
                                    new AlertDialog.Builder(getActivity());
                            builder.setMessage(I18n.get("Tickets.OneClickPurchaseWarning"));
                            builder.setPositiveButton(
                                    I18n.get("Ok"),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            gotToTicketList();
                                        }
                                    }
                            );
                            builder.create().show();
                        } else {
                            gotToTicketList();
                        }
                    }
                };

        // The customizer returns whether it added any content. False means the trip has nothing to
        // show, and the panel is dropped.
        boolean added =
                AppConfig
                        .getInstance()
                        .Ticketing_Customizer
                        .fillTicketSummaryViewForTrip(
                                getActivity(),
                                trip,
                                ticketPanel,
                                ticketClickListener,
                                ticketPurchaseClickListener
                        );

        if (added) {
            contentList.addView(ticketPanel);
            // The comparison ignores case. SLIDE_NONE, or any other value, adds the panel without
            // animation.
            if (slideDir.equalsIgnoreCase(TripFragment.SLIDE_LEFT)) {
                ticketPanel.startAnimation(slideLeftAnimation);
            } else if (slideDir.equalsIgnoreCase(TripFragment.SLIDE_RIGHT)) {
                ticketPanel.startAnimation(slideRightAnimation);
            }
        }
    }

    /**
     * Adds a trip view to the trip overview
     * 
     * @param tv Trip view to add
     */
    protected void addTripView(View tv) {
        // In the bar modes trip views go into the horizontal scroll content. In list mode they go
        // into contentList. resetTripOverviewMode shows only one of these containers.
        if (ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_HORIZONTAL") ||
                ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_VERTICAL")) {
            horizontalScrollContent.addView(tv);
            horizontalScrollContent.invalidate();
        } else {
            contentList.addView(tv);
            contentList.invalidate();
        }
    }

    /**
     * Brings up the via header and switches to the last trips
     */
    protected void addVia() {
        // Any previous via is removed so the user has to pick a new one. The "ViaVisible" flag
        // makes checkIfTripRequestIsNecessary wait for that via before requesting trips.
        viaHeader.setVisibility(View.VISIBLE);
        GlobalDataManager
                .getInstance()
                .removeGlobalValue("Via");
        GlobalDataManager
                .getInstance()
                .saveGlobalValue("ViaVisible",
                        true);
        // Showing the last trips keeps the user on the input screen while the via is still
        // missing.
        switchToLastTripsDisplayMode();
    }

    /**
     * Checks if all components for a trip request are set and if so, calls the
     * requestTrips() method. If not, switches back to the last trips
     */
    protected void checkIfTripRequestIsNecessary() {
        Odv origin =
                (Odv) GlobalDataManager
                        .getInstance()
                        .getGlobalValue("Origin");
        Odv destination =
                (Odv) GlobalDataManager
                        .getInstance()
                        .getGlobalValue(
                                "Destination"
                        );
        Odv via =
                (Odv) GlobalDataManager
                        .getInstance()
                        .getGlobalValue("Via");

        // The destination counts as ready only when it is set and is not a current-position
        // placeholder. The origin is not checked, because requestTrips falls back to the current
        // position when the origin is missing.
        boolean destinationReady = true;
        if ((destination == null) ||
                (destination != null) &&
                        (destination.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION))) {
            destinationReady = false;
        }

        // A via is required only while the via header is active. Example: after "add via" with no
        // point chosen yet, viaReady is false and the last-trips list is shown instead of a
        // request.
        boolean viaReady = true;
        if (GlobalDataManager
                .getInstance()
                .hasGlobalValue("ViaVisible")) {
            viaReady = via != null;
        }

        if (destinationReady && viaReady) {
            switchToTripDisplayMode();
            requestTrips();
        } else {
            switchToLastTripsDisplayMode();
        }
    }

    /**
     * Removes all views and GUI objects from the content list
     */
    protected void clearContent() {
        // runOnUiThread runs the block at once when called on the UI thread and queues it
        // otherwise. Callers on other threads cannot assume the views are gone when this returns.
        getActivity().runOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        contentList.removeAllViews();
                        // horizontalScrollContent stays null when the layout has no view with that
                        // id; see onCreateView.
                        if (horizontalScrollContent != null) {
                            horizontalScrollContent.removeAllViews();
                        }
                    }
                }
        );
    }

    /**
     * Method to close a soft keyboard
     */
    @Override
    public void closeSoftKeyboard() {
        // The keyboard is hidden through the root view's window token. Afterwards the inputs show
        // their action icons again, such as the my-location icon on the origin field.
        try {
            InputMethodManager imm =
                    (InputMethodManager) getActivity().
                            getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                    rootView.getWindowToken(),
                    0
            );

            originInput.setActionShown(true);
            originInput.postInvalidate();
            destinationInput.setActionShown(true);
            destinationInput.postInvalidate();
        } catch (Exception ex) {
            // just catch the exception, there are may possibilities to
            // close the soft keyboard and no require a failing option to break
        }
    }

    /**
     * Searches through the list of TripEventViews and returns the index of the
     * one belonging to a specific trip event
     * 
     * @param tripEvent Trip event to search a view for
     * @return Index in the list of TripEventViews or -1 if not found
     */
    private int findTripEventViewIndex(final TripEvent tripEvent) {
        // The returned index counts every child of contentList, not only TripEventViews, so
        // callers can pass it straight to getChildAt or addView. Events are matched with equals.
        // The result is -1 when there is no match.
        int childCount = contentList.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = contentList.getChildAt(i);
            if (child instanceof TripEventView) {
                TripEventView tev = (TripEventView) child;
                if (tev.getTripEvent().equals(tripEvent)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Generates a view, either a GraphicalTripView or TripView.
     * 
     * @param trip The trip to generate the view for
     * @return newly generated View, containing the specified trip
     */
    protected View generateTripView(final Trip trip) {
        // The view type follows the "TripOverViewMode" preference: time bars for the two bar
        // modes, a TripView row otherwise.
        View layout = null;
        if (ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_HORIZONTAL") ||
                ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_VERTICAL")) {
            // The reference time starts as now, is replaced by the first listed trip's origin real
            // time, and is replaced again by the chosen "DateTime" when one is stored. Example: a
            // search for 14:00 gives the bar a 14:00 reference. updateGraphicalTripOverViewScale
            // later resets it to the first trip's departure.
            long refTime = DateTimeHelper.now();
            if (trips.size() > 0) {
                refTime = trips.get(0).getOrigin().getRealTime();
            }
            if (GlobalDataManager
                    .getInstance()
                    .hasGlobalValue("DateTime")) {
                refTime =
                        (Long) GlobalDataManager
                                .getInstance()
                                .getGlobalValue("DateTime");
            }
            TripGraphicalView view = new TripGraphicalView(getActivity());
            layout = view;
            view.setTrip(trip);
            view.setReferenceTime(refTime);
            view.setOnClickListener(new OnClickListener() {

                @SuppressWarnings("synthetic-access")
                @Override
                public void onClick(View v) {
                    TripGraphicalView tv = (TripGraphicalView) v;
                    Trip trip = tv.getTrip();
                    // The trip is found by identity so that tripIndex points at the clicked trip;
                    // the previous and next arrows in the event header navigate from it.
                    for (int i = 0; i < trips.size(); i++) {
                        Trip t = trips.get(i);
                        if (trip == t) {
                            tripIndex = i;
                        }
                    }
                    showTripEvents(
                            trip,
                            TripFragment.SLIDE_RIGHT
                    );
                }
            });
        } else {
            TripView view = new TripView(getActivity());
            layout = view;
            view.setTrip(trip);
            // Right and bottom padding separate the stacked rows in list mode.
            view.setPadding(
                    5, 0, 5, 10
            );
            view.setOnClickListener(new OnClickListener() {

                @SuppressWarnings("synthetic-access")
                @Override
                public void onClick(View v) {
                    // Same index lookup as in the bar-mode listener, so both view types support
                    // previous and next navigation.
                    for (int i = 0; i < trips.size(); i++) {
                        Trip t = trips.get(i);
                        if (trip == t) {
                            tripIndex = i;
                        }
                    }
                    showTripEvents(
                            ((TripView) v).getTrip(),
                            TripFragment.SLIDE_RIGHT
                    );
                }
            });
        }

        return layout;
    }

    /**
     * Returns the currently set list of vias. This will not be null, but can be empty!
     *
     * @return the currently set list of vias
     */
    protected List<ViaPoint> getViaList() {
        // Returns at most one ViaPoint, built from the "Via" value. The dwell time defaults to 0
        // when "ViaDwellTime" is absent. Example: a via with dwell time 5 gives a one-element list
        // whose interchange duration is 5; with no via the list is empty.
        List<ViaPoint> vias = new ArrayList<ViaPoint>();
        if (GlobalDataManager
                .getInstance()
                .hasGlobalValue("Via")) {
            ViaPoint via = new ViaPoint((Odv) GlobalDataManager.getInstance().getGlobalValue(
                    "Via"));
            int dwellTime = 0;
            if (GlobalDataManager.getInstance().hasGlobalValue(
                    "ViaDwellTime")) {
                dwellTime = (Integer) GlobalDataManager.getInstance()
                        .getGlobalValue(
                                "ViaDwellTime");
            }
            via.setInterchangeDuration(dwellTime);
            vias.add(via);
        }

        return vias;
    }

    /**
     * Navigates back to the previous state, or to the last trips
     * 
     * @return True, if the finish method should be called
     */
    @Override
    public boolean goToPreviousState() {
        // From trip events, back goes to the overview. From any input state it goes to the
        // overview if both endpoints are set, otherwise to the last trips. From the overview it
        // goes to the last trips. Any other state returns false so the caller's own handling runs.
        if (state.equals(TripFragment.STATE_SHOW_TRIP_EVENTS)) {
            showTripOverview();
            return true;
        } else if (state.startsWith("TripFragment.Input") ||
                state.startsWith("TripFragment.Profile.Origin") ||
                state.startsWith("TripFragment.Profile.Destiantion")) {
            if (GlobalDataManager
                    .getInstance()
                    .getGlobalValue("Origin") != null && GlobalDataManager
                    .getInstance()
                    .getGlobalValue("Destination") != null) {
                // The text fields are reset to the stored endpoints' full names before the
                // overview returns, replacing whatever the fields showed.
                originInput
                        .setText(((Odv) GlobalDataManager.getInstance()
                                .getGlobalValue(
                                        "Origin"))
                                .getFullName());
                destinationInput.setText(((Odv) GlobalDataManager
                        .getInstance().getGlobalValue(
                                "Destination"))
                        .getFullName());
                showTripOverview();
            } else {
                switchToLastTripsDisplayMode();
            }
            return true;
        } else if (state.equals(TripFragment.STATE_SHOW_TRIP_OVERVIEW)) {
            switchToLastTripsDisplayMode();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does a reaction handling to GPS errors
     */
    protected void handleCurrentPositionErrors() {
        // There are two outcomes. With no location, or coordinates equal to -1, the user gets a
        // "GPS disabled" hint with a button to the location settings. Otherwise a position exists
        // but no usable place was found, and a hint without actions is shown.
        StateManager
                .getInstance()
                .changeToState(TripFragment.STATE_ERROR_ASSISTANT_GPS);

        final ArrayList<String> actionLabels = new ArrayList<String>();
        final ArrayList<Runnable> actions = new ArrayList<Runnable>();

        Location currentLoc =
                GlobalDataManager.getInstance().getCurrentLocation();

        if ((currentLoc == null) || (currentLoc.getLatitude() == -1) || (currentLoc.getLongitude() == -1)) {
            actionLabels.add(I18n.get("ShowGPSSettings"));
            actions.add(
                    new Runnable() {

                        @SuppressWarnings("synthetic-access")
                        @Override
                        public void run() {
                            // The intent action is the platform's location-source settings screen.
                            Intent intent =
                                    new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                            getActivity().startActivity(intent);
                        }
                    }
            );
            View v = ErrorAssistant.generateErrorAssistantView(
                    getActivity(),
                    I18n.get("Error_GPS.Header"),
                    I18n.get("Error_GPSDisabled.Description"),
                    actionLabels,
                    actions
            );
            // showHint hides the progress dialog and replaces the visible content with the error
            // assistant view.
            showHint(v);
        } else {   // GPS available, but still no position found

            View v = ErrorAssistant.generateErrorAssistantView(
                    getActivity(),
                    I18n.get("Error_GPS.Header"),
                    I18n.get("Error_GPSOutsideOfMapArea.Description"),
                    actionLabels,
                    actions
            );
            // The label and action lists are still empty here, so the assistant view has no
            // buttons.
            showHint(v);
        }
    }

    /**
     * Does a reaction handling to a request error based on specified error
     * code. If possible, the last stored result can be shown instead
     * 
     * @param errorCode The error code of the last failed request
     */
    protected void handleTripRequestError(final int errorCode) {
        // Every branch builds labels and actions as two parallel lists; entry i of one belongs to
        // entry i of the other, and ErrorAssistant pairs them the same way. An exception in any
        // branch is only printed, so no hint appears.
        StateManager
                .getInstance()
                .changeToState(TripFragment.STATE_ERROR_ASSISTANT);

        try {
            // Retry always comes first. At most one extra option is added, chosen in this order:
            // excluded transport modes, then enabled mobility options, then a short walk duration.
            // The description is replaced to explain the restriction that was found.
            if (errorCode == 0) { // No trips

                final ArrayList<String> actionLabels = new ArrayList<String>();
                final ArrayList<Runnable> actions = new ArrayList<Runnable>();
                String description = I18n.get("Error_NoTrips.Description");

                actionLabels.add(I18n.get("Retry"));
                actions.add(reRequestTrip);

                if (tripHelper.areMOTsExcluded()) {
                    actionLabels.add(I18n.get("RetryWithAllMOTs"));
                    actions.add(reRequestTripWithAllMOTs);
                    description =
                            I18n.get("Error_NoTrips.MOTsRestrictedDescription");
                } else if (tripHelper.areMobilityOptionsEnabled()) {
                    actionLabels.add(I18n
                            .get("RetryWithoutMobilityRestrictions"));
                    actions.add(reRequestTripWithoutMobilityRestrictions);
                    description =
                            I18n.get("Error_NoTrips.MobilityRestrictionsDescription");
                } else if (tripHelper.isShortWalkDurationSet()) {
                    actionLabels.add(I18n.get("RetryWithLongerWalk"));
                    actions.add(reRequestTripWithLongerWalks);
                    description =
                            I18n.get("Error_NoTrips.ShortWalkDurationDescription");
                }

                View v =
                        ErrorAssistant.generateErrorAssistantView(
                                getActivity(),
                                I18n.get("Error_NoTrips.Header"),
                                description,
                                actionLabels,
                                actions
                        );
                showHint(v);
            } else if (errorCode == -2) { // HTTP error
                final ArrayList<String> actionLabels = new ArrayList<String>();
                final ArrayList<Runnable> actions = new ArrayList<Runnable>();

                actionLabels.add(I18n.get("Retry"));
                actions.add(reRequestTrip);

                Odv origin =
                        (Odv) GlobalDataManager
                                .getInstance()
                                .getGlobalValue("Origin");
                Odv destination =
                        (Odv) GlobalDataManager
                                .getInstance()
                                .getGlobalValue(
                                        "Destination"
                                );

                long stamp =
                        tripHelper.getLastTripResultStamp(
                                origin,
                                destination
                        );

                if (tripHelper.isLastResultStored(
                        origin,
                        destination
                )) {
                    // The label reads like "ShowLastResult (date time)", formatted with the app's
                    // date and time format resources, so the user can see how old the stored
                    // result is.
                    actionLabels
                            .add(I18n.get("ShowLastResult")
                                    + " ("
                                    + DateTimeHelper
                                            .getDateString(
                                                    stamp,
                                                    getActivity()
                                                            .getString(
                                                                    R.string.dateformat
                                                            ),
                                                    false
                                            )
                                    + " "
                                    + DateTimeHelper
                                            .getTimeString(
                                                    stamp,
                                                    getActivity()
                                                            .getString(
                                                                    R.string.timeformat
                                                            )
                                            ) + ")");
                    actions.add(showLastCalculatedTrip);
                }

                View v =
                        ErrorAssistant.generateErrorAssistantView(
                                getActivity(),
                                I18n.get("Error_NoConnectionToServer.Header"),
                                I18n.get("Error_NoConnectionToServer.Description"),
                                actionLabels,
                                actions
                        );
                showHint(v);
            } else if (errorCode == -4) { // Parsing Error
                final ArrayList<String> actionLabels = new ArrayList<String>();
                final ArrayList<Runnable> actions = new ArrayList<Runnable>();

                actionLabels.add(I18n.get("Retry"));
                actions.add(reRequestTrip);

                actionLabels.add(I18n.get("ContactCustomerService"));
                actions.add(
                        new Runnable() {
                            @SuppressWarnings("synthetic-access")
                            @Override
                            public void run() {
                                sendParsingErrorReporToCustomerService();
                            }
                        }
                );

                View v =
                        ErrorAssistant.generateErrorAssistantView(
                                getActivity(),
                                I18n.get("Error_Parsing.Header"),
                                I18n.get("Error_Parsing.Description"),
                                actionLabels,
                                actions
                        );
                showHint(v);
            } else if ((errorCode == -3) ||
                    ((errorCode >= 400) && (errorCode < 500))) {

                final ArrayList<String> actionLabels = new ArrayList<String>();
                final ArrayList<Runnable> actions = new ArrayList<Runnable>();

                actionLabels.add(I18n.get("Retry"));
                actions.add(reRequestTrip);

                Odv origin =
                        (Odv) GlobalDataManager
                                .getInstance()
                                .getGlobalValue("Origin");
                Odv destination =
                        (Odv) GlobalDataManager
                                .getInstance()
                                .getGlobalValue(
                                        "Destination"
                                );

                long stamp =
                        tripHelper.getLastTripResultStamp(
                                origin,
                                destination
                        );

                if (tripHelper.isLastResultStored(
                        origin,
                        destination
                )) {
                    actionLabels
                            .add(I18n.get("ShowLastResult")
                                    + " ("
                                    + DateTimeHelper
                                            .getDateString(
                                                    stamp,
                                                    getActivity()
                                                            .getString(
                                                                    R.string.dateformat
                                                            ),
                                                    false
                                            )
                                    + " "
                                    + DateTimeHelper
                                            .getTimeString(
                                                    stamp,
                                                    getActivity()
                                                            .getString(
                                                                    R.string.timeformat
                                                            )
                                            ) + ")");
                    actions.add(showLastCalculatedTrip);
                }

                View v =
                        ErrorAssistant.generateErrorAssistantView(
                                getActivity(),
                                I18n.get("Error_Http4xx.Header"),
                                I18n.get("Error_Http4xx.Description"),
                                actionLabels,
                                actions
                        );
                showHint(v);

            } else if (errorCode >= 500) { // 5xx HTTP error
                final ArrayList<String> actionLabels = new ArrayList<String>();
                final ArrayList<Runnable> actions = new ArrayList<Runnable>();

                actionLabels.add(I18n.get("Retry"));
                actions.add(reRequestTrip);

                Odv origin =
                        (Odv) GlobalDataManager
                                .getInstance()
                                .getGlobalValue("Origin");
                Odv destination =
                        (Odv) GlobalDataManager
                                .getInstance()
                                .getGlobalValue(
                                        "Destination"
                                );

                long stamp =
                        tripHelper.getLastTripResultStamp(
                                origin,
                                destination
                        );

                if (tripHelper.isLastResultStored(
                        origin,
                        destination
                )) {
                    actionLabels
                            .add(I18n.get("ShowLastResult")
                                    + " ("
                                    + DateTimeHelper
                                            .getDateString(
                                                    stamp,
                                                    getActivity()
                                                            .getString(
                                                                    R.string.dateformat
                                                            ),
                                                    false
                                            )
                                    + " "
                                    + DateTimeHelper
                                            .getTimeString(
                                                    stamp,
                                                    getActivity()
                                                            .getString(
                                                                    R.string.timeformat
                                                            )
                                            ) + ")");
                    actions.add(showLastCalculatedTrip);
                }

                View v =
                        ErrorAssistant.generateErrorAssistantView(
                                getActivity(),
                                I18n.get("Error_Http5xx.Header"),
                                I18n.get("Error_Http5xx.Description"),
                                actionLabels,
                                actions
                        );
                showHint(v);
            } else {
                // Any other code, for example -1 or 302, shows a plain-text hint that contains the
                // raw code.
                showHint("Unknown error code: " + errorCode);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides all child trip events under a TripEventView
     * 
     * @param tev TripEventView to hide child events of
     */
    protected void hideChildTripEvent(TripEventView tev) {
        // When the clicked view is a child (no children of its own, but a parent), the code moves
        // to the parent's view, so "hide" on any child collapses the whole group.
        TripEvent te = tev.getTripEvent();
        if (!te.hasChildEvents()) { // Hide first siblings
            if (te.getParentEvent() != null) {
                te = te.getParentEvent();
                int viewIx = findTripEventViewIndex(te);
                tev = (TripEventView) contentList.getChildAt(viewIx);
            }
        }

        // Each child view is found by its event and removed. The parent then goes back to the
        // collapsed look with its separator shown again. An event with no children and no parent
        // does nothing.
        if (te.getChildEvents().size() > 0) {
            for (int j = te.getChildEvents().size() - 1; j >= 0; j--) {
                int ix = findTripEventViewIndex(te.getChildEvents().get(j));
                TripEventView childView = (TripEventView) contentList
                        .getChildAt(ix);
                contentList.removeView(childView);
            }

            tev.setChildEventsShown(false);
            tev.setShowSeparator(true);
        }
    }

    /**
     * Hides the content list header
     */
    @Override
    public void hideHeader() {
        // The parent class hides its part of the header first; then this fragment's input header
        // is hidden as well.
        super.hideHeader();
        header.setVisibility(View.GONE);
    }

    /**
     * Hides the progress dialog
     */
    @Override
    protected void hideProgressDialog() {
        // Dismiss can fail, for example once the window is gone; any exception is ignored, so
        // callers may call this at any time.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) { // catch all exceptions
                // the dialog will be hidden if possible, if not, it isn't
                // possible to handle the problem and it needs no
                // consideration
            }
        }
    }

    /**
     * Initializes the animation objects
     */
    protected void initAnimations() {
        // Slide-right moves a view in from one of its own widths to the right over 500 ms; it is
        // used when opening a trip or moving to the next one. Slide-left does the mirror move for
        // the previous trip.
        slideRightAnimation = new AnimationSet(true);
        TranslateAnimation animation =
                new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF,
                        1.0f,
                        Animation.RELATIVE_TO_SELF,
                        0.0f,
                        Animation.RELATIVE_TO_SELF,
                        0.0f,
                        Animation.RELATIVE_TO_SELF,
                        0.0f
                );
        animation.setDuration(500);
        slideRightAnimation.addAnimation(animation);

        slideLeftAnimation = new AnimationSet(true);
        animation =
                new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF,
                        -1.0f,
                        Animation.RELATIVE_TO_SELF,
                        0.0f,
                        Animation.RELATIVE_TO_SELF,
                        0.0f,
                        Animation.RELATIVE_TO_SELF,
                        0.0f
                );
        animation.setDuration(500);
        slideLeftAnimation.addAnimation(animation);

        // Look at the center of this view
        rotateAnimation =
                new RotateAnimation(
                        0.0f,
                        360.0f,
                        Animation.RELATIVE_TO_SELF,
                        .5f,
                        Animation.RELATIVE_TO_SELF,
                        .5f
                );
        // Set the animation's parameters
        rotateAnimation.setDuration(1);
        // The rotation turns once around the view's centre in one millisecond, without repeating.
        rotateAnimation.setRepeatCount(0);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        // The shrink and grow animations scale only vertically over 300 ms. Grow is used for child
        // event rows inserted by showChildTripEvents.
        shrinkAnimation =
                new ScaleAnimation(
                        1f,
                        1f,
                        1f,
                        0f
                );
        shrinkAnimation.setDuration(300);

        growAnimation =
                new ScaleAnimation(
                        1f,
                        1f,
                        0f,
                        1f
                );
        growAnimation.setDuration(300);

        // The up and down moves shift a connection row by 75 pixels while fading it out. When they
        // end, the last-trips list is reloaded so a pinned or unpinned connection shows up in its
        // new place.
        Animation up = new TranslateAnimation(
                0.0f,
                0.0f,
                0.0f,
                -75.0f
        );
        up.setDuration(300);
        up.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                reloadTripList();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });

        Animation down = new TranslateAnimation(
                0.0f,
                0.0f,
                0.0f,
                75.0f
        );
        down.setDuration(300);
        down.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                reloadTripList();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });

        Animation fade = new AlphaAnimation(
                1.0f,
                0.0f
        );
        fade.setDuration(300);

        // With false, each animation in the set keeps its own interpolator. The same fade instance
        // is shared by both sets.
        upAnim = new AnimationSet(false);
        upAnim.addAnimation(up);
        upAnim.addAnimation(fade);

        downAnim = new AnimationSet(false);
        downAnim.addAnimation(down);
        downAnim.addAnimation(fade);
    }

    /**
     * Action handler
     * 
     * @param v The view which has been clicked
     */
    @Override
    public void onClick(View v) {
        // Handle click on connection view - request trips for this connection
        if (v instanceof ConnectionView) {
            // A click on a connection row copies its origin and destination into the global store
            // and then requests trips for them.
            ConnectionView cv = (ConnectionView) v;
            Connection conn = cv.getConnection();
            GlobalDataManager
                    .getInstance()
                    .saveGlobalValue("Origin",
                            conn.getOrigin());
            GlobalDataManager
                    .getInstance()
                    .saveGlobalValue("Destination",
                            conn.getDestination());

            // Add via if necessary
            if (conn.getVias() != null && conn.getVias().size() > 0) {
                // addVia runs before the via is stored, because addVia removes "Via". In the other
                // order the restored via would be erased. Only the connection's first via is
                // restored.
                addVia();
                ViaPoint via = conn.getVias().get(0);
                GlobalDataManager.getInstance().saveGlobalValue("Via", via.getPoint());
                // The dwell time is stored under "ViaDwellTime", where getViaList reads it for the
                // request.
                GlobalDataManager.getInstance().saveGlobalValue("ViaDwellTime", via.getInterchangeDuration());
            }
            // addVia switched to the last-trips layout; the next two calls switch to the overview
            // and start the request if everything is set.
            refreshHeader();

            switchToTripDisplayMode();
            checkIfTripRequestIsNecessary();
        }
    }

    /**
     * Method called if the Fragment is resumed or recreated
     * 
     * @param savedInstanceState Bundle containing a possibly created state for
     *            the Fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The social-media lifecycle helper is created only when the host activity enables social
        // media. The cast means the host must be a Companion3SidebarActivity.
        super.onCreate(savedInstanceState);
        if (((Companion3SidebarActivity)getActivity()).isSocialMediaEnabled) {
            uiHelper = new UiLifecycleHelper(getActivity(), null);
            uiHelper.onCreate(savedInstanceState);
        }
    }

    /**
     * Creates the fragment view
     * 
     * @param inflater Layout inflater to be used
     * @param container View group containing the Fragment
     * @param savedInstanceState Bundle containing a possibly created state for
     *            the Fragment
     * @return View containg the Fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Instances built with the no-argument constructor, for example when the system recreates
        // the fragment, take the controller from the activity's static field.
        if (getAppFragmentController() == null) {
            setAppFragmentController(Companion3SidebarActivity.appFragmentController);
        }

        // The fragment registers itself as the activity's social-media callback only when the
        // helper exists.
        if (uiHelper != null) {
            ((Companion3SidebarActivity) getActivity()).fbCallback = this;
        }

        rootView =
                (LinearLayout) inflater.inflate(
                        R.layout.fragment_trips,
                        null
                );
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setPadding(
                5, 5, 5, 5
        );

        scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
        scrollContent =
                (LinearLayout) rootView.findViewById(R.id.scroll_content);

        contentList = (LinearLayout) rootView.findViewById(R.id.content_list);

        header = (LinearLayout) rootView.findViewById(R.id.trip_header);
        viaHeader = (LinearLayout) rootView.findViewById(R.id.via_header);

        // The bar-mode views are looked up by name. A layout without them makes getIdentifier
        // return 0 and leaves the fields null, which the null checks elsewhere handle.
        int resID =
                getResources().getIdentifier(
                        "horizontal_scroll_view",
                        "id",
                        getActivity().getPackageName()
                );
        if (resID > 0) {
            horizontalScrollView =
                    (HorizontalScrollView) rootView.findViewById(resID);
        }

        resID =
                getResources().getIdentifier(
                        "horizontal_scroll_content_list",
                        "id",
                        getActivity().getPackageName()
                );
        if (resID > 0) {
            horizontalScrollContent =
                    (LinearLayout) rootView.findViewById(resID);
            // The orientation is set as soon as the container is found, so the first bar-mode
            // display already uses the stored mode.
            updateGraphicalTripViewModeOrientation();
        }

        resID =
                getResources().getIdentifier(
                        "horizontal_scroll_timeline",
                        "id",
                        getActivity().getPackageName()
                );
        if (resID > 0) {
            horizontalScrollTimeline =
                    (TimeLabelAxis) rootView.findViewById(resID);
        }

        changedSettings =
                (LinearLayout) rootView
                        .findViewById(R.id.changed_efa_settings_group);
        changedSettingsText =
                (TextView) rootView
                        .findViewById(R.id.changed_efa_settings_text);
        changedSettings.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Settings.class);
                getActivity().startActivity(intent);
            }
        });

        // TripHelper gets the application context and this fragment as its listener, so its
        // results arrive through onNewTrip, onTripRequestFinished and onTripError.
        tripHelper =
                new TripHelper(
                        getActivity().getApplicationContext(),
                        this
                );
        tripHelper.setFirstLastTreatedDifferently(false);

        returnTripAction =
                (ImageButton) rootView.findViewById(R.id.return_trip_button);
        // The return-trip button swaps the endpoints through the submit methods, which also update
        // the fields and the recent-location list. Then it decides whether to request. A missing
        // origin becomes a missing destination, which leads to the last-trips list.
        returnTripAction.setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Swaps origin and destination
                        StateManager
                                .getInstance()
                                .trackEvent(
                                        "TripFragment",
                                        "Buttons",
                                        "ReturnTrip",
                                        1
                                );
                        Odv origin =
                                (Odv) GlobalDataManager
                                        .getInstance()
                                        .getGlobalValue("Origin");
                        Odv destination =
                                (Odv) GlobalDataManager
                                        .getInstance()
                                        .getGlobalValue(
                                                "Destination"
                                        );

                        submitOrigin(destination);
                        submitDestination(origin);
                        checkIfTripRequestIsNecessary();
                    }
                }
        );

        // The disruption button opens the report screen. It is built in code rather than taken
        // from the layout.
        createDisruptionAction = new ImageButton(
                getActivity()
                        .getApplicationContext()
        );
        createDisruptionAction.setImageResource(R.drawable.compose);
        createDisruptionAction.setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Shows the "create disruption" dialog
                        Intent intent = new Intent(
                                getActivity()
                                        .getApplicationContext(),
                                CreateDisruptionReport.class
                        );
                        getActivity().startActivity(intent);
                    }
                }
        );

        // Tapping the date-time view asks the controller to show the date and time dialog, the
        // same command the date-time menu item sends.
        dateTimeAction = new DateTimeActionBarView(
                getActivity()
                        .getApplicationContext()
        );
        dateTimeAction.setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Command cmd =
                                new Command(
                                        "COMMAND_SHOW_DATE_TIME_DIALOG"
                                );
                        getAppFragmentController()
                                .onCommandTriggered(
                                        TripFragment.this,
                                        cmd
                                );
                    }

                }
        );

        // setUpHeader looks up the input fields inside rootView, so it must run after the inflate
        // above.
        setUpHeader();

        tripEventHeader =
                (LinearLayout) rootView.findViewById(R.id.trip_event_list_header);
        tripSummaryView =
                (TripView) tripEventHeader.findViewById(R.id.trip_summary);

        connectionList =
                (ListView) rootView.findViewById(R.id.connection_list);
        // A transparent cache colour hint keeps the list background from flashing while it
        // scrolls.
        connectionList.setCacheColorHint(0x00000000); // Hint for smoother
                                                      // scrolling
        profileTripListAdapter = new FavoriteConnectionListAdapter(getActivity());
        profileTripListAdapter.setViewOnClickListener(this);
        profileTripListAdapter.setToggleFavoriteListener(this);

        // Used in the trip header
        nextTripView =
                (ImageView) tripEventHeader
                        .findViewById(R.id.next_trip);
        nextTripView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showNextTrip();
            }
        });
        prevTripView =
                (ImageView) tripEventHeader
                        .findViewById(R.id.previous_trip);
        prevTripView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showPeviousTrip();
            }
        });

        // When the label text is present the arrow is drawn above it; when the text is missing the
        // arrow sits in the bottom slot.
        String earlier = I18n.get("Earlier");
        earlierTrips = (Button) rootView.findViewById(R.id.earlier_trips_button);
        earlierTrips.setText(earlier);
        earlierTrips.setBackgroundDrawable(null);
        if ((earlier != null) && (earlier.length() > 0)) {
            earlierTrips.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.arrows_up, 0, 0);
        } else {
            earlierTrips.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                    R.drawable.arrows_up);
        }
        earlierTrips.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                requestEarlierTrips();
            }
        });

        // The later-trips button mirrors the earlier one: with text the arrow goes below it,
        // without text into the top slot.
        String later = I18n.get("Later");
        laterTrips = (Button) rootView.findViewById(R.id.later_trips_button);
        laterTrips.setText(later);
        laterTrips.setBackgroundDrawable(null);
        if ((later != null) && (later.length() > 0)) {
            laterTrips.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                    R.drawable.arrows_down);
        } else {
            laterTrips.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.arrows_down, 0, 0);
        }
        laterTrips.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                requestLaterTrips();
            }
        });

        hintView = (LinearLayout) rootView.findViewById(R.id.hint_view);
        hintText = (TextView) rootView.findViewById(R.id.hint_text);
        hintImage = (ImageView) rootView.findViewById(R.id.hint_image);
        hintCustomView =
                (LinearLayout) rootView.findViewById(R.id.hint_custom_view);

        // A configured value of -1 keeps TripView's default. Any other value changes the static
        // limit for every TripView in the process.
        int maxMotDescriptionLength =
                AppConfig.getInstance().TripCalculation_TripOverviewMotCharacterNum;
        if (maxMotDescriptionLength != -1) {
            TripView.MAX_MOT_DESCRIPTION_LENGTH =
                    maxMotDescriptionLength;
        }

        // The animations must exist before any show method starts one, so they are created before
        // the view is returned.
        initAnimations();

        return rootView;
    }

    /**
     * Method called if the fragment is dispossed or finishes
     */
    @Override
    public void onDestroy() {
        // Forwards the lifecycle event to the social-media helper when it was created.
        super.onDestroy();
        if (uiHelper != null) {
            uiHelper.onDestroy();
        }
    }

    /**
     * Method called if the fragment view is dispossed or finishes
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting the mode means a recreated view starts with normal ordering in addOrdered.
        tripCalculationMode = "normal";
    }

    @Override
    public void onHeartbeat(long sinceLastHeartbeat) {
        // If a request is still running with no trip received and the last server contact is more
        // than 10000 ms old, the progress text changes once to the slow-server hint. Example: last
        // contact 12 s ago gives diff 12000, so the hint appears. The flag is cleared by each new
        // request.
        if (tripHelper.isRequestRunning()) {
            long diff =
                    System.currentTimeMillis()
                            - tripHelper.getLastServerContact();
            if (!isSlowServerHintShowing &&
                    (trips.size() == 0) &&
                    (tripHelper.isRequestRunning()) &&
                    (diff > 10000)) {
                isSlowServerHintShowing = true;
                showProgressDialog(I18n.get("Error_ServerSlowToRespond"));
            }
        }

        // Trip progress is updated only while events are shown. In any other state the fragment
        // stops listening for disruptions; showTripEvents registers it again.
        if (state.equals(STATE_SHOW_TRIP_EVENTS)) {
            updateTripProgress();
        } else {
            GlobalDataManager.getInstance().removeDisruptionListener(this);
        }

        // While events are shown, notes are refreshed at most once per minute.
        // lastDisruptionUpdate starts at 0, so the first heartbeat in that state always refreshes.
        final int ONE_MINUTE = 60000;
        if (state.equals(STATE_SHOW_TRIP_EVENTS)) {
            if (System.currentTimeMillis() - lastDisruptionUpdate > ONE_MINUTE) {
                GlobalDataManager.getInstance().refreshNotes();
                lastDisruptionUpdate = System.currentTimeMillis();
            }
        }

        // In bar modes the scale is recomputed on every heartbeat, on the UI thread.
        if (ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_HORIZONTAL") ||
                ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_VERTICAL")) {
            getActivity().runOnUiThread(
                    new Runnable() {

                        @Override
                        public void run() {
                            updateGraphicalTripOverViewScale();
                        }
                    }
            );
        }
    }

    @Override
    public void onLongPressed(ConnectionView v) {

        // The cast expects FavoriteConnection rows, and reloadTripList wraps every row in one. The
        // dialog title uses the origin's name, or the localized "current location" text when the
        // origin is a current-position entry named "CurrentLocation".
        final FavoriteConnection conn = (FavoriteConnection) v.getConnection();
        ArrayList<String> itemLabels = new ArrayList<String>();
        ArrayList<String> commands = new ArrayList<String>();

        String connectionLabel = "";
        if (!conn.getOrigin().getType()
                .equals(Odv.TYPE_ODV_CURRENT_POSITION)
                || !conn.getOrigin().getName().equals("CurrentLocation")) {
            connectionLabel += conn.getOrigin().getName();
        } else {
            connectionLabel += I18n.get("CurrentLocation");
        }
        connectionLabel += " - " + conn.getDestination().getName();

        // Renaming is offered, and a non-empty custom label replaces the "origin - destination"
        // title.
        if (conn instanceof FavoriteConnection) {
            itemLabels.add(I18n.get("Rename"));
            commands.add("RenameConnection");
            if (conn.getLabel().length() > 0) {
                connectionLabel = conn.getLabel();
            }
        }

        itemLabels.add(I18n.get("Delete"));
        commands.add("DeleteConnection");

        // A stamp of -1 means no stored result exists for this pair, and the "show last result"
        // entry is left out.
        final long stamp =
                tripHelper.getLastTripResultStamp(
                        conn.getOrigin(),
                        conn.getDestination()
                );
        if (stamp != -1) {
            itemLabels.add(I18n.get("ShowLastResult"));
            commands.add("ShowLastResult");
        }

        showDialogChoice(
                connectionLabel, itemLabels, commands,
                new DialogResponseListener() {

                    @Override
                    public void onCancel() {}

                    @Override
                    @SuppressWarnings("synthetic-access")
                    public void onItemSelected(String chosenCommand) {
                        // Delete removes the connection from the favourites if it is pinned and
                        // always from the last trips, then rebuilds the list.
                        if (chosenCommand.equals("DeleteConnection")) {
                            if (ProfileManager.getInstance().
                                    isFavoriteTrip(conn)) {
                                ProfileManager.getInstance().
                                        removeFavoriteTrips(conn);
                            }
                            ProfileManager.getInstance().removeLastTrips(conn);
                            reloadTripList();
                        } else if (chosenCommand.equals("ShowLastResult")) {
                            // The endpoints and date are stored before showLastCalculatedTrip
                            // runs, because that runnable reads them back from the global store.
                            GlobalDataManager
                                    .getInstance()
                                    .saveGlobalValue(
                                            "Origin",
                                            conn.getOrigin()
                                    );
                            GlobalDataManager
                                    .getInstance()
                                    .saveGlobalValue(
                                            "Destination",
                                            conn.getDestination()
                                    );
                            GlobalDataManager
                                    .getInstance()
                                    .saveGlobalValue(
                                            "DateTime",
                                            stamp
                                    );
                            dateTimeAction.setDateTime(
                                    stamp,
                                    false
                            );
                            showLastCalculatedTrip.run();
                        } else if (chosenCommand.equals("RenameConnection")) {
                            showRenameDialog(conn);
                        }
                    }
                }
        );

    }

    /**
     * Prepares the map with the selected trip if the trip events are shown
     */
    @Override
    public void onMapMaximized(MapBarController controller) {
        // When the map is maximized during the event view, it is prepared around the selected
        // trip's origin without being opened again.
        if (state == TripFragment.STATE_SHOW_TRIP_EVENTS) {
            Trip trip =
                    (Trip) GlobalDataManager
                            .getInstance()
                            .getGlobalValue(
                                    "SelectedTrip"
                            );
            if (trip != null) {
                showOnMap(trip.getOrigin(), false);
            }
        }

    }

    @Override
    public void onMapMinimized(MapBarController controller) {
        // Not implemented here
    }

    @Override
    public void onNewNote(Note note) {
        if (state.equals(STATE_SHOW_TRIP_OVERVIEW)) {
        }

        // Only the event view reacts. Each partial trip whose line and direction the note concerns
        // opens its own dialog offering an alternative, then redraws the events so they show the
        // new note.
        if (state.equals(STATE_SHOW_TRIP_EVENTS)) {
            Trip trip =
                    (Trip) GlobalDataManager
                            .getInstance()
                            .getGlobalValue(
                                    "SelectedTrip"
                            );
            if (trip != null) {
                for (PartialTrip pt : trip.getPartialTrips()) {
                    if (note.isLineConcerned(
                            pt.getLineName(),
                            pt.getTowardsText()
                    )) {
                        String label = I18n.get("NewNoteThreatensYourTrip");
                        // The "<lineName>" and "<noteContent>" placeholders in the localized
                        // template are filled with the line name and the note header.
                        label =
                                label.replaceAll(
                                        "<lineName>",
                                        pt.getLineName()
                                );
                        label =
                                label.replaceAll(
                                        "<noteContent>",
                                        note.getHeader()
                                );
                        showCalculateAlternativeTripDialog(
                                label,
                                pt.getLineID()
                        );
                        showTripEvents(
                                trip,
                                SLIDE_RIGHT
                        );
                    }
                }
            }
        }
    }

    @Override
    public void onNewReport(Report report) {
        if (state.equals(STATE_SHOW_TRIP_OVERVIEW)) {
        }

        if (state.equals(STATE_SHOW_TRIP_EVENTS)) {
            Trip trip =
                    (Trip) GlobalDataManager
                            .getInstance()
                            .getGlobalValue(
                                    "SelectedTrip"
                            );
            if (trip != null) {
                for (PartialTrip pt : trip.getPartialTrips()) {
                    if (report.isLineConcerned(
                            pt.getLineName(),
                            pt.getTowardsText()
                    )) {
                        // A report counts only within 20 minutes around the trip: departure minus
                        // 1200000 ms before now, and arrival plus 1200000 ms after now. Example:
                        // for a trip from 10:00 to 10:40, reports between 9:40 and 11:00 raise the
                        // dialog.
                        long now = System.currentTimeMillis();
                        // Within 20 minutes around the trip
                        if (((trip.getRealtimeDepartureStamp() - (20 * 60 * 1000)) <
                                now) &&
                                ((trip.getRealtimeArrivalStamp() + (20 * 60 * 1000)) >
                                        now)) {
                            String label =
                                    I18n.get("NewReportThreatensYourTrip");
                            label =
                                    label.replaceAll(
                                            "<lineName>",
                                            pt.getLineName()
                                    );
                            label =
                                    label.replaceAll(
                                            "<towards>",
                                            pt.getTowardsText()
                                    );
                            // The report content selects a localized
                            // "CommunityDisruptions.<content>" text for the dialog.
                            String c =
                                    I18n.get("CommunityDisruptions."
                                            + report.getContent());
                            label =
                                    label.replaceAll("<reportContent>", c);
                            showCalculateAlternativeTripDialog(
                                    label,
                                    pt.getLineID()
                            );
                            // The reports are attached to the partial trip before the redraw, so
                            // the event views show them.
                            TripResponseHandler.addReports(pt);
                            showTripEvents(
                                    trip,
                                    SLIDE_RIGHT
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * Method called by the TripHelper, if a new Trip has been resolved
     * 
     * @param trip The new Trip object
     */
    @Override
    public void onNewTrip(final Trip trip) {
        // Callbacks that arrive after the fragment is detached are ignored, because every branch
        // needs the activity.
        if (getActivity() != null) {
            final String KEY_SHOW_WALK_DETAILS = "AutomaticallyShowWalkDetails";
            Trip previouslySelectedTrip =
                    (Trip) GlobalDataManager
                            .getInstance()
                            .getGlobalValue(
                                    "SelectedTripBeforeUpdate"
                            );

            Object showWalkDetails =
                    GlobalDataManager
                            .getInstance()
                            .getGlobalValue(KEY_SHOW_WALK_DETAILS);

            // The first trip of a result hides the progress dialog, updates the action bar,
            // scrolls to the top and shows the paging buttons. The "alternative settings" toast
            // appears only for ordinary requests, not for walk-detail or reselect requests.
            if (trips.size() == 0) {
                hideProgressDialog();
                getActivity().runOnUiThread(
                        new Runnable() {

                            @Override
                            public void run() {
                                updateActionBar();
                                scrollContent.scrollTo(
                                        0, 0
                                );
                                earlierTrips.setVisibility(View.VISIBLE);
                                laterTrips.setVisibility(View.VISIBLE);
                            }
                        }
                );

                if ((showWalkDetails == null) &&
                        (previouslySelectedTrip == null)) {
                    getActivity()
                            .runOnUiThread(
                                    new Runnable() {

                                        @Override
                                        public void run() {
                                            if ((tripHelper
                                                    .getSettingsAlternativesMode() != null)) {
                                                String text =
                                                        I18n.get("SettingAlternativesFound."
                                                                +
                                                                tripHelper
                                                                        .getSettingsAlternativesMode());
                                                Toast.makeText(
                                                        getActivity().
                                                                getApplicationContext(),
                                                        text,
                                                        Toast.LENGTH_LONG
                                                ).show();
                                            }
                                        }
                                    }
                            );
                }
            } else if (!tripCalculationMode.equals("normal")) {
                // For later trips of an earlier or later page, the hint view is removed from
                // contentList.
                getActivity().runOnUiThread(
                        new Runnable() {

                            @Override
                            public void run() {
                                contentList.removeView(hintView);
                            }
                        }
                );
            }

            // A walk-detail request opens the first walk trip straight in the event view, with
            // child events expanded through the "MaximizeChildTripEvents" flag that showTripEvents
            // consumes.
            if ((showWalkDetails != null) &&
                    trip.isWalk()) {
                GlobalDataManager
                        .getInstance()
                        .saveGlobalValue(
                                "MaximizeChildTripEvents",
                                true
                        );

                // The index is read before addOrdered runs below, so it equals the list size at
                // that moment.
                final int index = trips.size();
                getActivity().runOnUiThread(
                        new Runnable() {

                            @Override
                            public void run() {
                                tripIndex = index;
                                showTripEvents(
                                        trip,
                                        SLIDE_NONE
                                );
                            }
                        }
                );
            }

            // After a refresh, the trip equal to the one selected before is reopened in the event
            // view without animation.
            if ((previouslySelectedTrip != null)
                    && trip.equals(previouslySelectedTrip)) {
                final int index = trips.size();
                getActivity().runOnUiThread(
                        new Runnable() {

                            @Override
                            public void run() {
                                tripIndex = index;
                                showTripEvents(
                                        trip,
                                        SLIDE_NONE
                                );
                            }
                        }
                );
            }

            // The trip is added last, after the index captures above and with the redraw rules of
            // addOrdered.
            addOrdered(trip);
        }
    }

    /**
     * Brings this fragment back to the foreground
     */
    @Override
    public void onOdvSuggestClosedWithoutResult() {
        // Closing the suggestion page without a choice only brings this fragment back; nothing is
        // stored.
        bringMyselfToForeground();
    }

    /**
     * Saves the via dwell time and forces a recalculation
     * 
     * @param dwellTime The new dwell time at the via point
     */
    @Override
    public void onOdvSuggestDwellTimeChanged(int dwellTime) {
        // The flag makes the next onResume treat the query as changed and recalculate; onResume
        // removes the flag after reading it.
        GlobalDataManager
                .getInstance()
                .saveGlobalValue(
                        "ViaDwellTime",
                        dwellTime
                );
        GlobalDataManager
                .getInstance()
                .saveGlobalValue("ForceRecalculation",
                        true);
    }

    /**
     * Restarts this fragment and then calls the submit[type] function
     *
     * @param selectedOdv Object to process on the next Fragment visible cycle
     * @param usage Indicates the usage of the Object, possible values are
     *            origin, destination and via
     */
    @Override
    public void onOdvSuggestSelection(final Odv selectedOdv,
            final String usage) {
        // The usage string selects the target field. An unknown usage stores nothing, but the
        // fragment still returns to the front and checks whether a request is possible.
        if (usage.equals("origin")) {
            submitOrigin(selectedOdv);
        } else if (usage.equals("destination")) {
            submitDestination(selectedOdv);
        } else if (usage.equals("via")) {
            submitVia(selectedOdv);
        }

        bringMyselfToForeground();
        checkIfTripRequestIsNecessary();
    }

    /**
     * Handles menu item selection if in sections mode: Action if reset action
     * item has been pressed. Triggers a reset of the UI to the initial search
     * mode.
     * 
     * @param item The selected menu item
     * @return True, if this event has been handled by this method
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reset, add-via, save, view-switch and first or last items are handled in separate if
        // blocks and leave handled false, so the parent class also sees them.
        boolean handled = false;

        if (item.getItemId() == MENU_RESET_TRIP_SCREEN) {
            resetInput();
        }

        if (item.getItemId() == MENU_REFRESH) {
            StateManager
                    .getInstance()
                    .trackEvent(
                            "TripFragment",
                            "ActionBarActions",
                            "Refresh",
                            1
                    );
            Odv dest =
                    (Odv) GlobalDataManager
                            .getInstance()
                            .getGlobalValue(
                                    "Destination"
                            );
            if (dest != null) {
                // The selected trip is kept as "SelectedTripBeforeUpdate" so that onNewTrip can
                // reopen the same trip in the refreshed result and onTripRequestFinished can clean
                // up afterwards.
                if (GlobalDataManager
                        .getInstance()
                        .hasGlobalValue(
                                "SelectedTrip"
                        )) {
                    Trip selected =
                            (Trip) GlobalDataManager
                                    .getInstance()
                                    .getGlobalValue("SelectedTrip");
                    GlobalDataManager
                            .getInstance()
                            .saveGlobalValue(
                                    "SelectedTripBeforeUpdate",
                                    selected
                            );
                }

                switchToTripDisplayMode();
                requestTrips();
            } else {
                getActivity().runOnUiThread(
                        new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(
                                        getActivity()
                                                .getApplicationContext(),
                                        I18n.get("NoDestinationGiven"),
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                );
            }

            handled = true;
        } else if (item.getItemId() == MENU_SHARE_TRIPS) {

            // The sharing providers come from SharingManager, plus the two social-media providers
            // when the activity enables them. The raw provider label is the command, which is how
            // the selection is matched back.
            SharingManager sharing = new SharingManager(getActivity());
            final ArrayList<ShareableTripProvider> providers =
                    sharing.getSharableTripProviders();

            final ArrayList<String> itemLabels = new ArrayList<String>();
            final ArrayList<String> commands = new ArrayList<String>();

            // Add Twitter and Facebook providers
            if (((Companion3SidebarActivity) getActivity()).isSocialMediaEnabled) {
                ShareableTripProvider twitter =
                        new MdvCompanionTripTwitterProvider();
                twitter.setContext(getActivity());
                providers.add(twitter);

                ShareableTripProvider facebook =
                        new MdvCompanionTripFacebookProvider(uiHelper, getActivity());
                providers.add(facebook);
            }

            for (ShareableContentProvider provider : providers) {
                itemLabels.add(I18n.get(provider.getLabel()));
                commands.add(provider.getLabel());
            }

            DialogResponseListener listener = new DialogResponseListener() {

                @Override
                public void onCancel() {}

                @SuppressWarnings("synthetic-access")
                @Override
                public void onItemSelected(String chosenCommand) {
                    for (ShareableTripProvider provider : providers) {
                        if (chosenCommand.equals(provider.getLabel())) {
                            // Set highlighted trips
                            if (state.equals(STATE_SHOW_TRIP_EVENTS)) {
                                Trip trip =
                                        (Trip) GlobalDataManager
                                                .getInstance()
                                                .getGlobalValue("SelectedTrip");
                                ArrayList<Trip> tripList = new ArrayList<Trip>();
                                tripList.add(trip);
                                provider.setTrips(tripList);

                                if (provider.share()) {
                                    Toast.makeText(
                                            getActivity(),
                                            "Success",
                                            0
                                    );
                                } else {
                                    Toast.makeText(
                                            getActivity(),
                                            "Error",
                                            Toast.LENGTH_LONG
                                    );
                                }
                            } else {
                                final TripChoiceDialog dialog = new TripChoiceDialog(
                                        getActivity()
                                );
                                dialog.setMultipleChoice(provider.areMultipleTripsSupported());
                                dialog.setSelectionListener(new TripSelectionListener() {

                                    @Override
                                    public void onTripSelectionCanceled() {}

                                    @Override
                                    public void onTripsSelected(List<Trip> trips) {
                                        provider.setTrips(trips);

                                        if (provider.share()) {
                                            Toast.makeText(
                                                    getActivity(),
                                                    "Success",
                                                    0
                                            );
                                        } else {
                                            Toast.makeText(
                                                    getActivity(),
                                                    "Error",
                                                    Toast.LENGTH_LONG
                                            );
                                        }

                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }

                            // Only the first provider with a matching label handles the choice.
                            break;
                        }
                    }
                }
            };

            showDialogChoice(
                    I18n.get("ShareHow?"),
                    itemLabels,
                    commands,
                    listener
            );
            handled = true;
        } else if (item.getItemId() == MENU_START_NAVIGATION_MODE) {
            // The navigation fragment is shown by the host activity and uses this fragment's
            // controller.
            HermesFragment fragment = new HermesFragment(
                    getAppFragmentController()
            );
            ((Companion3SidebarActivity) getActivity()).showFragment(fragment);
            handled = true;
        } else if (item.getItemId() == MENU_DATETIME) {
            Command cmd =
                    new Command("COMMAND_SHOW_DATE_TIME_DIALOG");
            getAppFragmentController().onCommandTriggered(
                    this,
                    cmd
            );
            handled = true;
        } else if (item.getItemId() == MENU_ONWARD_TRIP) {
            // The onward trip starts where the current one ends: the destination becomes the
            // origin and the destination is cleared. No request starts until a new destination is
            // chosen.
            Odv dest =
                    (Odv) GlobalDataManager
                            .getInstance()
                            .getGlobalValue(
                                    "Destination"
                            );
            submitDestination(null);
            submitOrigin(dest);
        }
        if (item.getItemId() == MENU_ADD_VIA) {
            addVia();
        }
        // The offline save result from TripHelper picks the success or the error toast.
        if (item.getItemId() == MENU_SAVE_TRIP) {
            if (tripHelper.saveConnectionTripResults(getActivity())) {
                Toast.makeText(
                        getActivity(),
                        I18n.get("Offline.SavedTrip.Success"),
                        0
                ).show();
            } else {
                Toast.makeText(
                        getActivity(),
                        I18n.get("Offline.SavedTrip.Error"),
                        0
                ).show();
            }
        }
        // Both bar modes are reached through this item, which always stores "BAR_VERTICAL".
        // onPause empties the list and onResume replays the cached "Trips" through onNewTrip,
        // because the query did not change, which rebuilds the views in the new mode.
        if (item.getItemId() == MENU_SWITCH_TO_GRAPHICAL_VIEW) {
            ProfileManager
                    .getInstance()
                    .setAppPreference(
                            "TripOverViewMode",
                            "BAR_VERTICAL"
                    );
            updateGraphicalTripViewModeOrientation();
            onPause();
            onResume();
        }
        if (item.getItemId() == MENU_SWITCH_TO_LIST_VIEW) {
            // Same rebuild as above after switching the preference back to the list.
            ProfileManager
                    .getInstance()
                    .setAppPreference(
                            "TripOverViewMode",
                            "LIST"
                    );
            onPause();
            onResume();
        }
        if (item.getItemId() == MENU_FIRST_TRIP) {
            requestFirstTrip();
        }
        if (item.getItemId() == MENU_LAST_TRIP) {
            requestLastTrip();
        }

        // Items this method did not mark as handled go to the parent class.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Unregisters the listeners and remembers the parameters of the current
     * trip request.
     */
    @Override
    public void onPause() {
        // The fragment stops receiving heartbeats and map-bar events while paused.
        super.onPause();

        if (uiHelper != null) {
            uiHelper.onPause();
        }

        MainLoop.getInstance().removeListener(this);
        
        if (getActivity() instanceof Companion3SidebarActivity) {
            ((Companion3SidebarActivity) getActivity()).removeMapBarStatusListener(this);
        }

        // The query is snapshotted (origin, destination, date, departure-or-arrival mode and the
        // parameter string) so that onResume can tell whether anything changed while another
        // screen was shown.
        origin =
                (Odv) GlobalDataManager
                        .getInstance()
                        .getGlobalValue("Origin");
        destination =
                (Odv) GlobalDataManager
                        .getInstance()
                        .getGlobalValue(
                                "Destination"
                        );
        dateTime =
                (Long) GlobalDataManager
                        .getInstance()
                        .getGlobalValue("DateTime");
        depOrArr =
                (String) GlobalDataManager
                        .getInstance()
                        .getGlobalValue(
                                "DepartureOrArrivalTime"
                        );
        tripParameters =
                ProfileManager.getInstance().getTripParameterString();

        ProfileManager
                .getInstance()
                .setAppPreference(
                        "LastMajorTab",
                        TAB_TAG
                );
        // The live list is emptied, and onResume rebuilds it from the "Trips" copy that
        // onTripRequestFinished saved.
        trips.clear();

        // This removes the location listener that showTripEvents registers when marking the
        // closest event is configured.
        if (AppConfig.getInstance().TripEvents_MarkClosestEvent) {
            GlobalDataManager.getInstance().removeLocationListener(this);
        }
    }

    /**
     * Handles menu action item initialisation by preparing the action bar for
     * the view
     * 
     * @param menu The menu object representing the current action bar
     */
    @Override
    public void onPrepareOptionsMenu(android.view.Menu menu) {
        // Removing ids 100 down to 0 clears every item this fragment adds (ids 0 to 11) before the
        // menu is built again for the current state.
        for (int i = 100; i >= 0; i--) {
            menu.removeItem(i);
        }

        Odv origin =
                (Odv) GlobalDataManager
                        .getInstance()
                        .getGlobalValue("Origin");
        Odv destination =
                (Odv) GlobalDataManager
                        .getInstance()
                        .getGlobalValue(
                                "Destination"
                        );

        // "New", which resets the input, appears once either endpoint is set.
        if ((origin != null) || (destination != null)) {
            SpannableString s = new SpannableString(I18n.get("New"));
            s.setSpan(
                    new AlignmentSpan.Standard(Alignment.ALIGN_NORMAL),
                    0,
                    s.length(),
                    0
            );
            menu.add(
                    Menu.NONE,
                    MENU_RESET_TRIP_SCREEN,
                    Menu.NONE,
                    s
            )
                    .setIcon(R.drawable.compose).
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        menu.add(
                1,
                MENU_REFRESH,
                1,
                getString(R.string.refresh)
        )
                .setIcon(R.drawable.refresh).setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_IF_ROOM
                );

        // The navigation mode entry appears only in the event view and only when support for it is
        // configured.
        if (state.equals(STATE_SHOW_TRIP_EVENTS) &&
                AppConfig.getInstance().HERMES_Support_Enabled) {
            menu.add(
                    2,
                    MENU_START_NAVIGATION_MODE,
                    2,
                    getString(R.string.hermes_mode)
            )
                    .setIcon(R.drawable.start_navigation_mode)
                    .setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS
                    );
        }

        // Only show the share item when trips are shown
        if (state.startsWith("TripFragment.Trips.") &&
                (trips.size() > 0)) {
            SpannableString s = new SpannableString(I18n.get("Share"));
            s.setSpan(
                    new AlignmentSpan.Standard(Alignment.ALIGN_NORMAL),
                    0,
                    s.length(),
                    0
            );
            menu.add(
                    3,
                    MENU_SHARE_TRIPS,
                    3,
                    s
            )
                    .setIcon(R.drawable.share)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // The date-time item is always present; refreshDateTimeMenuItem replaces its title with
        // the custom date and time view.
        dateTimeMenuItem = menu.add(
                1,
                MENU_DATETIME,
                3,
                I18n.get("ChangeDateTime")
        );
        dateTimeMenuItem.setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS
        );
        refreshDateTimeMenuItem();

        Odv dest =
                (Odv) GlobalDataManager
                        .getInstance()
                        .getGlobalValue(
                                "Destination"
                        );
        // The onward trip entry needs the feature flag and a stored destination.
        if (AppConfig.getInstance().TripCalculation_OnwardTripEnabled &&
                (dest != null)) {
            SpannableString s = new SpannableString(
                    I18n.get("CalculateOnwardTrip")
            );
            s.setSpan(
                    new AlignmentSpan.Standard(Alignment.ALIGN_NORMAL),
                    0,
                    s.length(),
                    0
            );
            menu.add(
                    3,
                    MENU_ONWARD_TRIP,
                    3,
                    s
            )
                    .setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_NEVER
                    );
        }
        // "Add via" is offered only while the via header is hidden.
        if (AppConfig.getInstance().TripCalculation_ViaEnabled &&
                (viaHeader.getVisibility() == View.GONE)) {
            SpannableString s = new SpannableString(I18n.get("AddVia"));
            s.setSpan(
                    new AlignmentSpan.Standard(Alignment.ALIGN_NORMAL),
                    0,
                    s.length(),
                    0
            );
            menu.add(
                    3,
                    MENU_ADD_VIA,
                    3,
                    s
            )
                    .setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_NEVER
                    );
        }

        // For each configured mode other than the current one, a switch entry is added. Both bar
        // modes map to the graphical view item, and list maps to the list item.
        if ((AppConfig.getInstance().TripOverview_ViewModes.length > 1) &&
                state.startsWith(STATE_SHOW_TRIP_OVERVIEW)) {
            final String currentMode =
                    ProfileManager
                            .getInstance()
                            .getAppPreference("TripOverViewMode");
            final String[] modes =
                    AppConfig.getInstance().TripOverview_ViewModes;
            for (final String mode : modes) {
                if (!mode.equals(currentMode)) {
                    if (mode.equals("LIST")) {
                        SpannableString s =
                                new SpannableString(
                                        I18n.get("TripOverView.ListView")
                                );
                        s.setSpan(
                                new AlignmentSpan.Standard(Alignment.ALIGN_NORMAL),
                                0,
                                s.length(),
                                0
                        );
                        menu.add(
                                3,
                                MENU_SWITCH_TO_LIST_VIEW,
                                3,
                                s
                        )
                                .setShowAsAction(
                                        MenuItem.SHOW_AS_ACTION_NEVER
                                );
                    } else if (mode.equals("BAR_HORIZONTAL") ||
                            mode.equals("BAR_VERTICAL")) {
                        SpannableString s =
                                new SpannableString(
                                        I18n.get("TripOverView.HorizontalBarView")
                                );
                        s.setSpan(
                                new AlignmentSpan.Standard(Alignment.ALIGN_NORMAL),
                                0,
                                s.length(),
                                0
                        );
                        menu.add(
                                3,
                                MENU_SWITCH_TO_GRAPHICAL_VIEW,
                                3,
                                s
                        )
                                .setShowAsAction(
                                        MenuItem.SHOW_AS_ACTION_NEVER
                                );
                    }
                }
            }
        }

        // Saving offline and the first and last trip items require a current result.
        if (AppConfig.getInstance().TripCalculation_OfflineTripsEnabled &&
                trips.size() > 0) {
            SpannableString s =
                    new SpannableString(I18n.get("Offline.SaveTrip"));
            s.setSpan(
                    new AlignmentSpan.Standard(Alignment.ALIGN_NORMAL),
                    0,
                    s.length(),
                    0
            );
            menu.add(
                    3,
                    MENU_SAVE_TRIP,
                    3,
                    s
            ).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_NEVER
            );
        }

        if (AppConfig.getInstance().TripCalculation_FirstLastEnabled &&
                trips.size() > 0) {
            SpannableString s =
                    new SpannableString(
                            I18n.get("FirstLastTripBlock.FirstTrip")
                    );
            s.setSpan(
                    new AlignmentSpan.Standard(Alignment.ALIGN_NORMAL),
                    0,
                    s.length(),
                    0
            );
            menu.add(
                    3,
                    MENU_FIRST_TRIP,
                    3,
                    s
            ).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_NEVER
            );

            s = new SpannableString(I18n.get("FirstLastTripBlock.LastTrip"));
            s.setSpan(
                    new AlignmentSpan.Standard(Alignment.ALIGN_NORMAL),
                    0,
                    s.length(),
                    0
            );
            menu.add(
                    3,
                    MENU_LAST_TRIP,
                    3,
                    s
            ).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_NEVER
            );
        }
    }

    /**
     * Registers itself as heartbeat and map bar listener, refreshes the header
     * and checks whether the trips have to be requested again.
     */
    @Override
    public void onResume() {
        // Resume does registration and display first, then works out what to show from values that
        // suggestion pages or other screens may have stored meanwhile.
        super.onResume();

        if (uiHelper != null) {
            uiHelper.onResume();
        }

        // The flag tells the date and time dialog whether to hide the departure or arrival choice.
        if (AppConfig.getInstance().Trips_SuppressDepArrChoice) {
            GlobalDataManager
                    .getInstance()
                    .saveGlobalValue(
                            "DateTimeSupressDepArr",
                            true
                    );
        } else {
            GlobalDataManager
                    .getInstance()
                    .saveGlobalValue(
                            "DateTimeSupressDepArr",
                            false
                    );
        }

        MainLoop.getInstance().addListener(this);

        if (getActivity() instanceof Companion3SidebarActivity) {
            ((Companion3SidebarActivity) getActivity()).addMapBarStatusListener(this);
        }
        
        refreshHeader();
        refreshDateTimeMenuItem();

        // A trip response handed over from outside is used once: it is removed from the store and
        // shown directly, skipping all change detection.
        final String TRIP_RESPONSE_KEY = "BeamedTripResponse";
        String tripResponse =
                (String) GlobalDataManager
                        .getInstance()
                        .getGlobalValue(TRIP_RESPONSE_KEY);
        if (tripResponse != null) {
            GlobalDataManager.getInstance().removeGlobalValue(TRIP_RESPONSE_KEY);
            showTripOverview(tripResponse);
        } else {
            // The origin is resolved in this order: a "current location" choice from the
            // suggestion page, then a newly suggested origin, then the stored origin. The first
            // two are consumed, and a new origin clears the selected trip.
            final String USE_CURRENT_POS = "OdvSuggestCurrentLocationSelected";
            Odv origin = null;
            if (GlobalDataManager.getInstance().getGlobalValue(USE_CURRENT_POS) != null) {
                GlobalDataManager.getInstance().removeGlobalValue(USE_CURRENT_POS);
                setOriginToCurrentPosition();
            } else if (GlobalDataManager
                    .getInstance()
                    .getGlobalValue(
                            "OdvSuggestOrigin"
                    ) != null) {
                origin =
                        (Odv) GlobalDataManager
                                .getInstance()
                                .getGlobalValue("OdvSuggestOrigin");
                GlobalDataManager
                        .getInstance()
                        .removeGlobalValue(
                                "OdvSuggestOrigin"
                        );
                submitOrigin(origin);
                GlobalDataManager
                        .getInstance()
                        .removeGlobalValue(
                                "SelectedTrip"
                        );
            } else {
                origin =
                        (Odv) GlobalDataManager
                                .getInstance()
                                .getGlobalValue("Origin");
            }
            Odv current =
                    GlobalDataManager.getInstance().getCurrentOdv();
            // Without an explicit origin, a current position with valid coordinates counts as the
            // origin for the change check below.
            if ((origin == null) &&
                    (current != null && ((current.getCoordX() != -1) &&
                            (current.getCoordY() != -1)))) {
                origin = current;
            }
            // The destination is resolved the same way: a newly suggested one is stored, consumed
            // and clears the selected trip; otherwise the stored destination is used.
            Odv destination = null;
            if (GlobalDataManager
                    .getInstance()
                    .getGlobalValue(
                            "OdvSuggestDestination"
                    ) != null) {
                destination =
                        (Odv) GlobalDataManager
                                .getInstance()
                                .getGlobalValue("OdvSuggestDestination");
                GlobalDataManager
                        .getInstance()
                        .removeGlobalValue(
                                "OdvSuggestDestination"
                        );
                submitDestination(destination);
                GlobalDataManager
                        .getInstance()
                        .removeGlobalValue(
                                "SelectedTrip"
                        );
            } else {
                destination =
                        (Odv) GlobalDataManager
                                .getInstance()
                                .getGlobalValue(
                                        "Destination"
                                );
            }

            boolean dateTimeChanged = false;
            String depOrArr =
                    (String) GlobalDataManager
                            .getInstance()
                            .getGlobalValue(
                                    "DepartureOrArrivalTime"
                            );

            // The departure-or-arrival mode counts as changed only when a snapshot exists and
            // differs from the stored value.
            if (this.depOrArr != null) {
                if (!this.depOrArr.equals(depOrArr)) {
                    dateTimeChanged = true;
                }
            }

            Long dt =
                    (Long) GlobalDataManager
                            .getInstance()
                            .getGlobalValue("DateTime");
            if (this.dateTime != dt) {
                dateTimeChanged = true;
            }

            String tripParams =
                    ProfileManager.getInstance().getTripParameterString();
            boolean originChanged;
            boolean destinationChanged;
            boolean tripParametersChanged;
            // The origin counts as changed when exactly one side is missing, when both are set but
            // differ by equalsIgnoreName, or when it is a current-position origin. That last case
            // makes a current-position origin count as changed on every resume.
            originChanged =
                    (origin != null &&
                            this.origin == null) ||
                            (origin == null &&
                                    this.origin != null) ||
                            (origin != null &&
                                    this.origin != null &&
                                    !origin.equalsIgnoreName(this.origin)) ||
                            (origin != null &&
                                    origin.getType()
                                            .equals(Odv.TYPE_ODV_CURRENT_POSITION));
            // When either side is null the destination counts as changed, including when both are
            // null. Otherwise only a difference by equalsIgnoreName counts.
            destinationChanged = true;
            if (this.destination == null || destination == null) {
                destinationChanged = true;
            } else {
                if (!destination.equalsIgnoreName(this.destination)) {
                    destinationChanged = true;
                } else {
                    destinationChanged = false;
                }
            }
            // A missing snapshot, as on the first resume, counts as changed. After that the
            // parameter strings are compared.
            tripParametersChanged = true;
            if (tripParameters == null) {
                tripParametersChanged = true;
            } else {
                if (!tripParameters.equals(tripParams)) {
                    tripParametersChanged = true;
                } else {
                    tripParametersChanged = false;
                }
            }

            boolean somethingChanged = false;
            if (originChanged || destinationChanged || dateTimeChanged
                    || tripParametersChanged
                    || GlobalDataManager
                            .getInstance()
                            .hasGlobalValue(
                                    "ForceRecalculation"
                            )) {
                somethingChanged = true;
            }
            // The force flag is consumed here so that it triggers only one recalculation.
            GlobalDataManager
                    .getInstance()
                    .removeGlobalValue(
                            "ForceRecalculation"
                    );

            ArrayList<Trip> trips =
                    (ArrayList<Trip>) GlobalDataManager
                            .getInstance()
                            .getGlobalValue("Trips");
            // After onPause the list is empty. If nothing changed and a cached result exists, each
            // trip is replayed through onNewTrip, and then either the selected trip's events or
            // the overview is shown. Otherwise checkIfTripRequestIsNecessary decides between a new
            // request and the last trips.
            if (this.trips.size() == 0) {
                if (trips != null && !somethingChanged) {
                    for (Trip t : trips) {
                        onNewTrip(t);
                    }

                    Trip selectedTrip =
                            (Trip) GlobalDataManager
                                    .getInstance()
                                    .getGlobalValue(
                                            "SelectedTrip"
                                    );
                    if (selectedTrip != null) {
                        showTripEvents(
                                selectedTrip,
                                SLIDE_NONE
                        );
                    } else {
                        switchToTripDisplayMode();
                    }
                } else {
                    checkIfTripRequestIsNecessary();
                }
            } else if (somethingChanged) {
                switchToTripDisplayMode();
                checkIfTripRequestIsNecessary();
            }

            // If the state is still an input state, the last-trips list is shown.
            if (state.startsWith("TripFragment.Input") ||
                    state.startsWith("TripFragment.Destination")) {
                switchToLastTripsDisplayMode();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The social-media helper keeps its own session state in the bundle.
        if (uiHelper != null) {
            uiHelper.onSaveInstanceState(outState);
        }
    }

    /**
     * Called if a favorite button of the FavoriteConnectionListAdapter has been
     * clicked. Adds or removes a favorite from the ProfileManager accordingly
     * to the representing button status and up or downsizes the representing
     * connection view
     * 
     * @param source The clicked button
     * @param isFavorite Indicates if Button represented a pinned connection
     */
    @Override
    public void onStateToggled(ConnectionView source, boolean isFavorite) {
        // isFavorite describes the row before the click. A pinned row is unpinned and slides down;
        // an unpinned row is saved as a favourite with its label and slides up. Each animation
        // reloads the list when it ends.
        if (source != null) {
            if (source.getConnection() != null) {
                FavoriteConnection conn =
                        (FavoriteConnection) source.getConnection();
                if (isFavorite) {
                    ProfileManager.getInstance().removeFavoriteTrips(conn);
                    conn.setPinned(false);
                    source.startAnimation(downAnim);
                    return;
                } else {
                    ProfileManager
                            .getInstance()
                            .updateFavoriteTrip(
                                    conn.getOrigin(),
                                    conn.getDestination(),
                                    conn.getVias(),
                                    conn.getLabel()
                            );
                    conn.setPinned(true);
                    source.startAnimation(upAnim);
                }
            }
        }
    }

    @Override
    public void onTooltipClicked(MapBarController controller, Odv target) {
        // Not implemented here
    }

    /**
     * Hides the progress dialog and shows an error hint if no trips were found
     * 
     * @param errorCode The error code of the failed request
     */
    @Override
    public void onTripError(int errorCode) {
        // The error hint appears only when TripHelper holds no trips, so a partial result stays on
        // screen. The walk-details flag is cleared so later results are not treated as a
        // walk-detail request.
        hideProgressDialog();
        if (tripHelper.getTrips().size() == 0) {
            handleTripRequestError(errorCode);
        }

        final String KEY_SHOW_WALK_DETAILS = "AutomaticallyShowWalkDetails";
        GlobalDataManager
                .getInstance()
                .removeGlobalValue(KEY_SHOW_WALK_DETAILS);
    }

    /**
     * Stores the received trips and updates the GUI once a trip request has
     * finished
     * 
     * @param errorCode The error code of the finished request
     */
    @Override
    public void onTripRequestFinished(int errorCode) {
        // The error branch is chosen from this fragment's list; errorCode 0 gives the "no trips"
        // assistant.
        if (trips.size() == 0) {
            handleTripRequestError(errorCode);
        }

        // The cache is a separate copy, so emptying the live list in onPause or at the next
        // request leaves it intact for onResume.
        final String KEY_TRIPS = "Trips";
        ArrayList<Trip> t = new ArrayList<Trip>();
        t.addAll(trips);
        GlobalDataManager.getInstance().saveGlobalValue(
                KEY_TRIPS, t
        );

        if ((trips.size() > 0) && (ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_HORIZONTAL") ||
                ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_VERTICAL"))) {

            getActivity().runOnUiThread(
                    new Runnable() {

                        @Override
                        public void run() {
                            updateGraphicalTripOverViewScale();
                        }
                    }
            );
        }

        hideProgressDialog();

        final String KEY_SHOW_WALK_DETAILS =
                "AutomaticallyShowWalkDetails";
        final String KEY_SELECTED_TRIP_BEFORE_UPDATE =
                "SelectedTripBeforeUpdate";

        // The walk-details flag applies to one request only and is removed once the request has
        // finished.
        Object showDetails =
                GlobalDataManager
                        .getInstance()
                        .getGlobalValue(KEY_SHOW_WALK_DETAILS);
        if (showDetails != null) {
            GlobalDataManager
                    .getInstance()
                    .removeGlobalValue(KEY_SHOW_WALK_DETAILS);
        }

        Trip previousTrip =
                (Trip) GlobalDataManager
                        .getInstance()
                        .getGlobalValue(KEY_SELECTED_TRIP_BEFORE_UPDATE);
        // The reselect marker is consumed. If no returned trip matched it, the event view was not
        // opened, and the overview is shown instead.
        if (previousTrip != null) {
            GlobalDataManager
                    .getInstance()
                    .removeGlobalValue(KEY_SELECTED_TRIP_BEFORE_UPDATE);
            if (!state.equals(STATE_SHOW_TRIP_EVENTS)) {
                getActivity().runOnUiThread(
                        new Runnable() {

                            @Override
                            public void run() {
                                showTripOverview();
                            }
                        }
                );
            }
        }
    }

    /**
     * Opens the android soft keyboard for the given "view"
     * 
     * @param view View to show the soft keyboard for
     */
    private void openSoftKeyboard(View view) {
        ((InputMethodManager)getActivity().
                getSystemService(Activity.INPUT_METHOD_SERVICE))
                .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Refresh the element for selecting the date and time
     */
    protected void refreshDateTimeMenuItem() {
        // The menu item exists only after onPrepareOptionsMenu, so before that this does nothing.
        // A fresh view is inflated each time and installed as the item's action view.
        if (dateTimeMenuItem != null) {
            dateTimeView =
                    (LinearLayout) getActivity().getLayoutInflater().inflate(
                            R.layout.action_item_date_time,
                            null
                    );
            if (dateTimeView != null) {
                dateTimeMenuItem.setActionView(dateTimeView);

                TextView date =
                        (TextView) dateTimeView.findViewById(R.id.date_text);
                TextView time =
                        (TextView) dateTimeView.findViewById(R.id.time_text);

                final String KEY_DATETIME = "DateTime";
                Long dt =
                        (Long) GlobalDataManager
                                .getInstance()
                                .getGlobalValue(KEY_DATETIME);

                String depOrArr =
                        (String) GlobalDataManager
                                .getInstance()
                                .getGlobalValue(
                                        "DepartureOrArrivalTime"
                                );

                // A null format argument leaves the choice of format to DateTimeHelper. Without a
                // stored "DateTime" today's date is shown.
                String dateString =
                        DateTimeHelper.getDateString(
                                dt != null ? dt : System.currentTimeMillis(),
                                null
                        );

                date.setText(dateString);

                String timeString = "";
                // The text starts with "Arrival" unless the mode is missing or "dep", then adds "
                // Now" or the chosen time. Example: mode "arr" with a stored 14:30 gives the
                // localized "Arrival 14:30"; no values give "Departure Now".
                if ((depOrArr != null) &&
                        !depOrArr.equals("dep")) {
                    timeString += I18n.get("Arrival");
                } else {
                    timeString += I18n.get("Departure");
                }

                if (dt == null) {
                    timeString += " " + I18n.get("Now");
                } else {
                    timeString +=
                            " " + DateTimeHelper.getTimeString(dt, null);
                }

                time.setText(timeString);
                // A tap on the custom view goes through onOptionsItemSelected like a tap on the
                // item itself, which sends the date-time dialog command.
                dateTimeView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onOptionsItemSelected(dateTimeMenuItem);
                    }
                });
            }
        }
    }

    /**
     * Refreshes the content of the list header text fields
     */
    protected void refreshHeader() {
        // Fills the origin, destination and via fields from the global store, or shows hints where
        // values are missing.
        final String KEY_ORIGIN = "Origin";
        final String KEY_DESTINATION =
                "Destination";
        final String KEY_VIA = "Via";

        Odv origin =
                (Odv) GlobalDataManager.getInstance()
                        .getGlobalValue(KEY_ORIGIN);
        if (origin != null) {
            originInput.setText(origin.getFullName());
        } else {
            originInput.setText("");
            originInput.setActionShown(true);

            Odv current =
                    GlobalDataManager.getInstance().getCurrentOdv();

            // Without an origin, the hint says "current location" when a position with valid
            // coordinates is known. If the user just asked for the current position, a listener
            // runs for up to 30000 ms: it switches the hint once a valid fix arrives, or falls
            // back to the generic hint when updates stop.
            if ((current != null) && ((current.getCoordX() != -1) && (current.getCoordY() != -1))) {
                originInput.setHint(I18n.get("CurrentLocation"));
            } else if (updateOriginTextWithCurrentOdvOnUpdate) {
                GlobalDataManager.getInstance().startLocationListeners(
                        new GlobalDataManager.CurrentOdvListener() {

                            @Override
                            public void onUpdatesStopped (LocationErrors error) {
                                originInput.setHint(I18n.get("OdvInputHint.Origin"));
                                updateOriginTextWithCurrentOdvOnUpdate = false;
                            }

                            @Override
                            public void onNewCurrentOdv (Odv current) {
                                if (current.hasValidCoordinates()) {
                                    originInput.setHint(I18n.get("CurrentLocation"));
                                    updateOriginTextWithCurrentOdvOnUpdate = false;
                                }
                            }
                            
                        },
                        30000
                    );
            } else {
                originInput.setHint(I18n.get("OdvInputHint.Origin"));
            }
        }

        destinationInput.setHint(I18n.get("OdvInputHint.Destination"));
        Odv destination =
                (Odv) GlobalDataManager.getInstance()
                        .getGlobalValue(KEY_DESTINATION);
        if (destination != null) {
            destinationInput.setText(destination.getFullName());
        } else {
            destinationInput.setText("");
            destinationInput.setActionShown(true);
        }

        // The via field is optional in the layout. Its text gets the localized via prefix.
        if (viaInput != null) {
            viaInput.setHint(I18n.get("OdvInputHint.Via"));
            Odv via =
                    (Odv) GlobalDataManager.getInstance()
                            .getGlobalValue(KEY_VIA);

            if (via != null) {
                viaInput.setText(I18n.get("Via.Prefix") + via.getFullName());
            } else {
                viaInput.setText("");
                viaInput.setActionShown(true);
            }
        }
    }

    /**
     * Reloads the trip list from the ProfileManager.
     */
    protected void reloadTripList() {
        // Loads both lists from the ProfileManager and delegates to the UI-only overload.
        ArrayList<Connection> lastTrips =
                ProfileManager.getInstance(getActivity()).getLastTrips();
        ArrayList<FavoriteConnection> favoriteTrips =
                ProfileManager.getInstance(getActivity()).getFavoriteTrips();
        reloadTripList(
                favoriteTrips,
                lastTrips
        );
    }

    /**
     * Reloads the trip list from the specified data. Note: This is a pure UI
     * update method.
     *
     * @param pinnedTrips List of pinned connections to show
     * @param lastTrips List of last connections to show
     */
    protected void reloadTripList(ArrayList<FavoriteConnection> pinnedTrips,
            ArrayList<Connection> lastTrips) {
        // Pinned connections come first, as copies that keep their labels. Last trips follow only
        // if they are not favourites, so each connection appears once.
        profileTripListAdapter.clear();

        for (FavoriteConnection conn : pinnedTrips) {
            FavoriteConnection fc = new FavoriteConnection(
                    conn,
                    conn.getLabel()
            );
            fc.setPinned(true);
            profileTripListAdapter.add(fc);
        }
        for (Connection c : lastTrips) {
            if (!ProfileManager.getInstance().isFavoriteTrip(c)) {
                profileTripListAdapter.add(new FavoriteConnection(
                        c,
                        ""
                ));
            }
        }
    }

    /**
     * Remembers the current position as base for distance
     * estimations in the trip events fragment
     */
    protected void rememberPositionWhenOpeningTripEvents() {
        // The position is kept for the distance check that decides whether "create report" is
        // offered in the event menu. Without a fix, a listener runs for 3000 ms and stores
        // coordinates -1, -1 if updates stop without a valid position.
        Odv current =
                GlobalDataManager
                        .getInstance()
                        .getCurrentOdv();
        if (current.hasValidCoordinates()) {
            positionWhenOpeningTripDetails.setCoords(
                    current.getCoordX(),
                    current.getCoordY()
            );
        } else {
            GlobalDataManager
                    .getInstance()
                    .startLocationListeners(
                            new CurrentOdvListener() {

                                @Override
                            public void onUpdatesStopped (LocationErrors error) {
                                    positionWhenOpeningTripDetails
                                            .setCoords(-1.0, -1.0);
                                }

                                @Override
                                public void onNewCurrentOdv(Odv current) {
                                    if (current.hasValidCoordinates()) {
                                        positionWhenOpeningTripDetails
                                                .setCoords(
                                                        current.getCoordX(),
                                                        current.getCoordY()
                                                );
                                    }
                                }
                            }, 3000
                    );
        }
    }

    /**
     * Removes the current via point setting, removes the via header and triggers
     * the trips request accordingly.
     */
    protected void removeVia() {
        // All three via keys are cleared, so getViaList returns an empty list and
        // checkIfTripRequestIsNecessary no longer waits for a via.
        viaHeader.setVisibility(View.GONE);

        GlobalDataManager
                .getInstance()
                .removeGlobalValue("Via");
        GlobalDataManager
                .getInstance()
                .removeGlobalValue("ViaVisible");
        GlobalDataManager
                .getInstance()
                .removeGlobalValue("ViaDwellTime");
        viaInput.setText("");
        checkIfTripRequestIsNecessary();
    }

    /**
     * Initiates requesting of earlier trips based on tripList values
     */
    public void requestEarlierTrips() {
        // Earlier trips are relative to the trips shown, so nothing happens without them. The
        // "earlier" mode makes addOrdered skip individual-transport trips and lets onNewTrip
        // remove the hint view.
        if (trips.size() == 0) {
            return;
        }

        tripCalculationMode = "earlier";

        Odv origin =
                (Odv) GlobalDataManager
                        .getInstance()
                        .getGlobalValue("Origin");
        if (origin == null) {
            origin = GlobalDataManager.getInstance().getCurrentOdv();
        }
        Odv destination =
                (Odv) GlobalDataManager
                        .getInstance()
                        .getGlobalValue(
                                "Destination"
                        );
        // Without any origin, stored or current, or without a destination, no request is made.
        if ((origin == null) || (destination == null)) {
            return;
        }

        List<ViaPoint> vias = getViaList();
        ProfileManager
                .getInstance(getActivity())
                .updateLastTrip(
                        origin,
                        destination,
                        vias
                );
        isSlowServerHintShowing = false;

        try {
            // The map centre and zoom are saved only if the request started. An
            // IllegalStateException from TripHelper shows an error toast instead of the progress
            // dialog.
            tripHelper.requestEarlierTrips(2);

            GlobalDataManager
                    .getInstance()
                    .saveGlobalValue(
                            "MapCenter",
                            origin
                    );
            int zoomlevel =
                    AppConfig
                            .getInstance()
                            .Map_DefaultZoomlevelInterchange;
            GlobalDataManager
                    .getInstance()
                    .saveGlobalValue(
                            "MapZoomlevel",
                            new Integer(zoomlevel)
                    );
            showProgressDialog();
        } catch (IllegalStateException ex) {
            Toast.makeText(
                    getActivity(),
                    I18n.get("Error_EarlierTrips"),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Initiates requesting of the first trip for the selected date based on
     * tripList values
     */
    protected void requestFirstTrip() {
        // Starts a clean overview and asks TripHelper for the first trip of the chosen day, or of
        // today without a stored date.
        showProgressDialog();
        trips.clear();
        clearContent();

        tripCalculationMode = "normal";

        updateActionBar();
        switchToTripDisplayMode();

        long date = DateTimeHelper.now();
        if (GlobalDataManager.getInstance()
                .hasGlobalValue("DateTime")) {
            date =
                    (Long) GlobalDataManager.getInstance()
                            .getGlobalValue("DateTime");
        }

        // The configured end-of-day value is split into hours and minutes. Example: 430 gives 430
        // / 100 = 4 hours and 430 % 100 = 30 minutes.
        int hours =
                AppConfig
                        .getInstance().TripCalculation_EndOfDayTime / 100;
        int mins =
                AppConfig
                        .getInstance().TripCalculation_EndOfDayTime % 100;
        tripHelper.requestFirstTrip(
                date,
                hours,
                mins
        );
    }

    /**
     * Initiates requesting of the last trip for the selected date based on
     * tripList values
     */
    protected void requestLastTrip() {
        // Same as requestFirstTrip, but asks for the last trip of the day.
        showProgressDialog();
        trips.clear();
        clearContent();

        tripCalculationMode = "normal";

        updateActionBar();
        switchToTripDisplayMode();

        long date = DateTimeHelper.now();
        if (GlobalDataManager.getInstance()
                .hasGlobalValue("DateTime")) {
            date =
                    (Long) GlobalDataManager.getInstance()
                    .getGlobalValue("DateTime");
        }

        int hours =
                AppConfig
                        .getInstance().TripCalculation_EndOfDayTime / 100;
        int mins =
                AppConfig
                        .getInstance().TripCalculation_EndOfDayTime % 100;
        tripHelper.requestLastTrip(
                date,
                hours,
                mins
        );
    }

    /**
     * Initiates requesting of later trips based on tripList values
     */
    public void requestLaterTrips() {
        // Mirror of requestEarlierTrips. The "later" mode also keeps individual-transport trips
        // out of the added page.
        if (trips.size() == 0) {
            return;
        }

        tripCalculationMode = "later";

        Odv origin =
                (Odv) GlobalDataManager
                        .getInstance()
                        .getGlobalValue("Origin");
        if (origin == null) {
            origin = GlobalDataManager.getInstance().getCurrentOdv();
        }

        Odv destination =
                (Odv) GlobalDataManager
                        .getInstance()
                        .getGlobalValue(
                                "Destination"
                        );
        if ((origin == null) || (destination == null)) {
            return;
        }

        List<ViaPoint> vias = getViaList();
        ProfileManager
                .getInstance(getActivity())
                .updateLastTrip(
                        origin,
                        destination,
                        vias
                );
        isSlowServerHintShowing = false;

        try {
            // As for earlier trips, an IllegalStateException shows the later-trips error toast.
            tripHelper.requestLaterTrips(2);

            GlobalDataManager
                    .getInstance()
                    .saveGlobalValue(
                            "MapCenter",
                            origin
                    );
            int zoomlevel =
                    AppConfig
                            .getInstance()
                            .Map_DefaultZoomlevelInterchange;
            GlobalDataManager
                    .getInstance()
                    .saveGlobalValue(
                            "MapZoomlevel",
                            new Integer(zoomlevel)
                    );
            showProgressDialog();
        } catch (IllegalStateException ex) {
            Toast.makeText(
                    getActivity(),
                    I18n.get("Error_LaterTrips"),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Requests a trip to the current selected destination If no destination is
     * present, nothing happens.
     */
    public void requestTrips() {
        // The map is hidden first, since the overview replaces it.
        if (getAppFragmentController() != null) {
            Command cmd =
                    new Command("COMMAND_HIDE_MAP");
            getAppFragmentController().onCommandTriggered(
                    this,
                    cmd
            );
        }
        
        // A missing origin or a current-position origin is replaced by the current position object
        // from the store.
        Odv origin =
                (Odv) GlobalDataManager.getInstance()
                        .getGlobalValue("Origin");

        if ((origin == null) ||
                origin.getType()
                        .equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
            origin = GlobalDataManager.getInstance().getCurrentOdv();
        }
        // A one-shot position request is needed when there is still no origin, or when the current
        // position lacks valid coordinates.
        boolean needToRequestGPSOnce = false;
        if ((origin == null) ||
                ((origin != null) &&
                        origin.getType()
                                .equals(Odv.TYPE_ODV_CURRENT_POSITION) &&
                        !origin.hasValidCoordinates())) {
            needToRequestGPSOnce = true;
        }

        Odv destination =
                (Odv) GlobalDataManager.getInstance()
                        .getGlobalValue("Destination");

        // Old results are dropped and the paging buttons are hidden; onNewTrip shows them again
        // when the first trip arrives.
        trips.clear();
        clearContent();

        tripCalculationMode = "normal";

        updateActionBar();
        earlierTrips.setVisibility(View.GONE);
        laterTrips.setVisibility(View.GONE);

        // Old map centre, zoom and selection are removed so the map and event view start fresh for
        // the new result.
        GlobalDataManager.getInstance().removeGlobalValue(
                "MapCenter"
                );
        GlobalDataManager.getInstance().removeGlobalValue(
                "LastMapZoomlevel"
                );
        GlobalDataManager.getInstance().removeGlobalValue(
                "LastMapCenter"
                );
        GlobalDataManager.getInstance().removeGlobalValue(
                "SelectedTrip"
                );

        SharedPreferences prefs =
                ProfileManager.getInstance().getAppPreferences();
        String positioningMode =
                prefs.getString(
                        "positioningMode",
                        AppConfig.getInstance().PositioningSetting_Default
                );

        // In any positioning mode other than "POSITIONING_EXACT", a missing fix starts a one-shot
        // position request, which calls this method again once a valid fix arrives. In exact mode
        // the request goes ahead with the origin as it is.
        if (needToRequestGPSOnce && !positioningMode.equals("POSITIONING_EXACT")) {
            requestTripsFromCurrentPositionOnce();
        } else {
            if (origin != null &&
                    (origin.getType()
                            .equals(Odv.TYPE_ODV_CURRENT_POSITION))) {
                originInput.setText(I18n.get("CurrentLocation"));
            } else if (origin != null) {
                originInput.setText(origin.getFullName());
            }

            if (destination != null) {
                destinationInput.setText(destination.getFullName());
            }

            // The current coordinates are written into the current-position origin object just
            // before the request.
            if (origin != null && origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
                Odv current =
                        GlobalDataManager.getInstance().getCurrentOdv();
                origin.setCoords(
                        current.getCoordX(),
                        current.getCoordY()
                );
            }

            // calcTime stays -1 when no date is stored.
            long calcTime = -1;
            Long dt =
                    (Long) GlobalDataManager
                            .getInstance()
                            .getGlobalValue(
                                    "DateTime"
                            );
            if (dt != null) {
                calcTime = dt.longValue();
            }

            List<ViaPoint> vias = getViaList();

            // Both endpoints are required. Endpoints that are equal by equalsIgnoreName show a
            // hint instead of a request.
            if ((origin != null) && (destination != null)) {
                if (origin.equalsIgnoreName(destination)) {
                    showHint(I18n.get("Error_OriginAndDestinationIdentical"));
                } else {
                    showProgressDialog();

                    ProfileManager.getInstance(getActivity()).updateLastTrip(
                            origin,
                            destination,
                            vias
                            );
                    String depOrArr =
                            (String) GlobalDataManager
                                    .getInstance()
                                    .getGlobalValue(
                                            "DepartureOrArrivalTime"
                                    );

                    boolean isArrival = false;
                    if ((depOrArr != null) &&
                            depOrArr.equals("arr")) {
                        isArrival = true;
                    }

                    isSlowServerHintShowing = false;

                    final String KEY_SHOW_WALK_DETAILS = "AutomaticallyShowWalkDetails";
                    // When walk details were requested, only a walk between origin and destination
                    // is requested, ignoring vias, time and arrival mode.
                    boolean showDetails = GlobalDataManager.getInstance().hasGlobalValue(KEY_SHOW_WALK_DETAILS);

                    if (showDetails) {
                        tripHelper.requestTripsWalkOnly(origin, destination);
                    } else {
                        tripHelper.requestTrips(origin, destination, vias, calcTime, isArrival);
                    }
                    GlobalDataManager.getInstance().saveGlobalValue("MapCenter",
                            origin);
                    int zoomlevel =
                            AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
                    GlobalDataManager.getInstance().saveGlobalValue(
                            "MapZoomlevel",
                            new Integer(zoomlevel));
                }
            }
        }
    }

    /**
     * Requests a trip to the selected destination using a onetime request to
     * the current position.
     */
    protected void requestTripsFromCurrentPositionOnce() {
        // Waits up to 60000 ms for a position, with the progress dialog shown. A valid fix retries
        // requestTrips if no trip has arrived yet. When updates stop with no trips and still no
        // valid position, the GPS error assistant is shown.
        Odv destination =
                (Odv) GlobalDataManager.getInstance()
                        .getGlobalValue("Destination");
        if (destination != null) {
            destinationInput.setText(destination.getFullName());
        }

        showProgressDialog();
        GlobalDataManager.getInstance().startLocationListeners(
                new CurrentOdvListener() {

                    @Override
                    public void onUpdatesStopped (LocationErrors error) {
                        if ((trips.size() == 0) &&
                                (!GlobalDataManager.getInstance()
                                        .getCurrentOdv().hasValidCoordinates())) {
                            Log.w("GPS", "No position found!");
                            hideProgressDialog();
                            handleCurrentPositionErrors();
                        }
                    }

                    @Override
                    public void onNewCurrentOdv (final Odv current) {
                        if (current.hasValidCoordinates()) {
                            hideProgressDialog();
                            if (trips.size() == 0)
                                requestTrips();
                        }
                    }
                }, 60000
            );
    }

    /**
     * Resets the visibility of all basic views to View.GONE
     */
    protected void resetAllViews() {
        // Every mode switch first hides all panels with this method and then shows its own. The
        // inputs, return button and contentList are the exceptions that start visible.
        header.setVisibility(View.GONE);
        if (viaHeader != null) {
            viaHeader.setVisibility(View.GONE);
        }
        scrollView.setVisibility(View.GONE);
        connectionList.setVisibility(View.GONE);
        tripEventHeader.setVisibility(View.GONE);
        hintView.setVisibility(View.GONE);
        earlierTrips.setVisibility(View.GONE);
        laterTrips.setVisibility(View.GONE);

        // These components needs to be initially shown, if needed, they are
        // hidden
        originInput.setVisibility(View.VISIBLE);
        destinationInput.setVisibility(View.VISIBLE);
        returnTripAction.setVisibility(View.VISIBLE);

        contentList.setVisibility(View.VISIBLE);
        if (horizontalScrollView != null) {
            horizontalScrollView.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the text of the changed EFA settings panel depending on the current
     * settings and settings the visibility of this view to View.GONE if there
     * are no unusual settings and the parameter showIfAnythingChanged is false
     *
     * @param showIfAnythingChanged Indicates the view should be shown even there
     *            are no unusual settings to show it
     */
    protected void resetChangedSettings(final boolean showIfAnythingChanged) {
        // There are three outcomes. With unusual settings and showIfAnythingChanged true, the
        // settings text is shown. Otherwise the configured option shows a default-settings label.
        // Otherwise the panel is hidden.
        if (changedSettings != null) {
            final String text =
                    ProfileManager.getInstance().getChangedSettingsText();
            if ((text.length() > 0) &&
                    showIfAnythingChanged) {
                changedSettings.setVisibility(View.VISIBLE);
                changedSettingsText.setText(text);
            } else if (AppConfig.getInstance().Settings_ShowSettingsInfoOnTripsFragment) {
                changedSettings.setVisibility(View.VISIBLE);
                changedSettingsText
                        .setText(getResources()
                                .getString(R.string.default_settings_label));
            } else {
                changedSettings.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Removes origin and destination data and swiches back to the last trips
     * state
     */
    protected void resetInput() {
        // The via flag and dwell time are kept, so an open via header stays open but empty.
        GlobalDataManager.getInstance().removeGlobalValue(
                "Origin"
                );
        GlobalDataManager.getInstance().removeGlobalValue(
                "Destination"
                );
        GlobalDataManager.getInstance().removeGlobalValue(
                "Via"
                );
        refreshHeader();
        switchToLastTripsDisplayMode();
    }

    /**
     * Resets the view objects depending of the current trip overview view mode
     */
    protected void resetTripOverviewMode() {
        // Only one of the list container and the bar container is visible, chosen by the view-mode
        // preference.
        if (ProfileManager.getInstance().getAppPreference("TripOverViewMode").
                equals("BAR_HORIZONTAL") ||
                ProfileManager.getInstance().getAppPreference("TripOverViewMode").
                equals("BAR_VERTICAL")) {
            contentList.setVisibility(View.GONE);
            if (horizontalScrollView != null) {
                horizontalScrollView.setVisibility(View.VISIBLE);
            }
        } else {
            contentList.setVisibility(View.VISIBLE);
            if (horizontalScrollView != null) {
                horizontalScrollView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens an email dialog with a prefilled text about the recently parsing
     * error for the customer service
     */
    protected void sendParsingErrorReporToCustomerService() {
        // Builds a support mail and opens the platform's app chooser. A configured subject header
        // is used, or "[Support] <app name> (Android)".
        final Intent emailIntent =
                new Intent(
                        android.content.Intent.ACTION_SEND
                );
        emailIntent.setType("plain/text");
        emailIntent.putExtra(
                android.content.Intent.EXTRA_EMAIL,
                new String[] { "support@vendor.example" }
                );

        String header = AppConfig.getInstance().HelpForm_SupportEmail_Header;
        if (header == null) {
            String appName =
                    getActivity()
                            .getResources()
                            .getString(
                                    R.string.app_name
                            );
            header = "[Support] " + appName + " (Android)";
        }
        emailIntent.putExtra(
                android.content.Intent.EXTRA_SUBJECT,
                header
        );

        // A missing origin falls back to the current position, so the mail names the place the
        // query started from.
        Odv origin =
                (Odv) GlobalDataManager.getInstance()
                        .getGlobalValue("Origin");
        if (origin == null) {
            origin = GlobalDataManager.getInstance().getCurrentOdv();
        }
        Odv destination =
                (Odv) GlobalDataManager.getInstance()
                        .getGlobalValue("Destination");

        long time = DateTimeHelper.now();
        Object dt =
                GlobalDataManager.getInstance()
                .getGlobalValue("DateTime");
        if (dt != null) {
            time = (Long) dt;
        }

        String version =
                (String) GlobalDataManager.getInstance()
                    .getGlobalValue("Version");

        long now = System.currentTimeMillis();
        // The body lists the endpoints, the requested date and time, the app version, TripHelper's
        // last parameters, the current date and time as numbers, the request duration in
        // milliseconds and the server id.
        String text =
                I18n.get("Error_Parsing.Header")
                        + ": " + origin.toString() + " - "
                        + destination.toString() + "\n" +
                        DateTimeHelper.getDateString(
                                time,
                                getActivity().getString(
                                        R.string.dateformat
                                ),
                                false
                        ) + " " +
                        DateTimeHelper.getTimeString(
                                time,
                                getActivity().getString(
                                        R.string.timeformat
                                )
                        ) + "\nv" + version + "\n\n"
                        + tripHelper.getLastTripParameters()
                        + "\n" +
                        DateTimeHelper.getDateAsInt(now) + " " +
                        DateTimeHelper.getTimeAsInt(System
                                .currentTimeMillis()) + " (" +
                        tripHelper.getLastRequestDuration() + "ms)" + "\n"
                        + "\n" + "Server: "
                        + tripHelper.getLastServerID();

        emailIntent.putExtra(
                android.content.Intent.EXTRA_TEXT,
                text
        );

        getActivity()
                .startActivity(
                        Intent.createChooser(emailIntent, "Send mail...")
                );
    }

    /**
     * Sets the progress of all TripEventViews before the passed one.
     *
     * @param reachedView The trip event view yet reached
     * @param progress Progress to be set on the predecessors
     */
    protected void setAllPredecessorsProgressTo(TripEventView reachedView,
            int progress) {
        // Walks contentList from the top until it reaches the given view, so only the
        // TripEventViews above it are changed. If the view is not in the list, every TripEventView
        // is set.
        for (int i = 0; i < contentList.getChildCount(); i++) {
            if (contentList.getChildAt(i) instanceof TripEventView) {
                TripEventView tev = (TripEventView) contentList.getChildAt(i);
                if (tev == reachedView) {
                    break;
                }
                tev.setProgressOfTripEvent(progress);
            }
        }
    }

    /**
     * Sets the origin as user's current location. If the user is not in a map region,
     * a proper error handling is done instead. Will trigger a trip request if the
     * destination is set.
     */
    protected void setOriginToCurrentPosition() {
        // With a valid position, the origin is removed so that requestTrips uses the current
        // position. Without one, the origin is also removed unless positioning is
        // "POSITIONING_EXACT", in which case the GPS error assistant is shown.
        Odv current =
                GlobalDataManager.getInstance().getCurrentOdv();

        boolean isValidPositionAvailable =
                current != null &&
                        current.getCoordX() != -1 &&
                        current.getCoordY() != -1;
        if (isValidPositionAvailable) {
            // Remove the origin, the trip request will then start
            // using the current position
            GlobalDataManager
                    .getInstance()
                    .removeGlobalValue("Origin");
            refreshHeader();
        } else {
            SharedPreferences prefs =
                    ProfileManager.getInstance().getAppPreferences();
            String positioningMode =
                    prefs.getString(
                            "positioningMode",
                            AppConfig.getInstance().PositioningSetting_Default
                            );
            if (!positioningMode.equals("POSITIONING_EXACT")) {
                GlobalDataManager
                        .getInstance()
                        .removeGlobalValue(
                                "Origin"
                        );
                refreshHeader();
            } else {
                handleCurrentPositionErrors();
            }
        }

        Odv dest =
                (Odv) GlobalDataManager.getInstance()
                        .getGlobalValue(
                                "Destination"
                        );
        // A stored destination starts a request right away, in every branch above.
        if (dest != null) {
            switchToTripDisplayMode();
            requestTrips();
        }
    }

    /**
     * Sets the TripEventView click listener, showing a list of trip event
     * options
     * 
     * @param tev TripEventView to set the click listener for
     * @param parentView Parent view containing the TripEventView
     */
    protected void setTripEventClickListener(final TripEventView tev,
            final LinearLayout parentView) {
        // Each click builds the event's menu anew from labels and commands in two parallel lists,
        // so entry i of one belongs to entry i of the other. onItemSelected dispatches on the
        // command.
        tev.setOnClickListener(new OnClickListener() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void onClick(View v) {
                final ArrayList<String> labels = new ArrayList<String>();
                final ArrayList<String> commands = new ArrayList<String>();

                // Only tickets with a fare above zero make the tickets entry appear.
                boolean hasTickets = false;
                for (Ticket t : tev.getTripEvent().getTickets()) {
                    if (t.getFare() > 0) {
                        hasTickets = true;
                        break;
                    }
                }

                // Allow avoiding the line of this trip event
                if (tev.getTripEvent().getLineID() != null &&
                        (tev.getTripEvent().getNotes().size() > 0 ||
                        tev.getTripEvent().getReports().size() > 0)) {

                    // The first field of the line id is checked against the configured list of
                    // nets that disable route alternatives.
                    String net = tev.getTripEvent().getLineIDFields(0);
                    if (!AppConfig
                            .getInstance()
                            .TripRequest_DisableRouteAlternativesForNets
                            .contains(net)) {
                        String lineName =
                                tev.getTripEvent().getDisplayLineName();
                        String label =
                                I18n.get("CalculateTripWithoutLine");
                        label =
                                label.replaceAll(
                                        "<lineName>",
                                        lineName
                                );
                        labels.add(label);
                        commands.add("CalculateTripWithoutLine");
                    }
                }

                // Add report disruption item
                String userId =
                        ProfileManager.getInstance().getMobileCommunityID();
                if ((userId != null) &&
                        tev.getTripEvent().hasLineInformation() &&
                        tev.getTripEvent().hasLocationInformation()) {
                    // The distance starts at Integer.MAX_VALUE, so without a current or remembered
                    // position no report entry appears. The limit is 500 metres.
                    int dist = Integer.MAX_VALUE;
                    Odv current =
                            GlobalDataManager.getInstance().getCurrentOdv();
                    if (current.hasValidCoordinates()) {
                        dist = current.distanceTo(
                                tev.getTripEvent().getLocation()
                        );
                    } else if (positionWhenOpeningTripDetails.hasValidCoordinates()) {
                        dist = positionWhenOpeningTripDetails.distanceTo(
                                tev.getTripEvent().getLocation()
                                );
                    }
                    if (dist < 500) { // meter
                        labels.add(I18n.get("CreateReport"));
                        commands.add("CreateReport");
                    }
                }

                if (hasTickets) {
                    labels.add(I18n.get("ShowTickets"));
                    commands.add("ShowTickets");
                }

                int numNotes = 0;
                if (tev.getTripEvent().getNotes() == null) {
                    numNotes = 0;
                } else {
                    numNotes = tev.getTripEvent().getNotes().size();
                }

                boolean hasReports =
                        (tev.getTripEvent().getReports() != null) &&
                                (tev.getTripEvent().getReports().size() > 0);

                // The hints entry appears when there is more than one note, the note is not shown
                // inline, its header and text differ, the header contains HTML markup, or the
                // header is longer than 100 characters. Reports alone add it only when the note
                // rule has not already done so.
                boolean showNotesShown = false;
                if (numNotes > 0) {
                    Note note = tev.getTripEvent().getNotes().get(0);
                    String hintsText =
                            Html.fromHtml(note.getHeader()).toString();
                    if ((numNotes > 1) ||
                            !tev.isShowNoteInline() ||
                            !note.getHeader().equals(note.getText()) ||
                            !hintsText.equals(note.getHeader()) ||
                            (hintsText.length() > 100)) {
                        labels.add(I18n.get("ShowHints"));
                        commands.add("ShowHints");
                        showNotesShown = true;
                    }
                }

                if (!showNotesShown) {
                    if (hasReports) {
                        labels.add(I18n.get("ShowHints"));
                        commands.add("ShowHints");
                    }
                }

                if (tev.getTripEvent().getLocation() != null &&
                        tev.getTripEvent().getLocation().hasValidCoordinates()) {
                    labels.add(I18n.get("ShowOnMap"));
                    commands.add("ShowOnMap");
                }

                if (tev.getTripEvent().hasChildEvents() &&
                        !tev.areChildEventsShown()) {
                    // Child events can be expanded unless the event's mode is listed in the
                    // config, compared as a string. Modes below 96 get the "passed stops" label,
                    // others the "turn instruction details" label.
                    boolean showChildren = true;
                    String[] mots =
                            AppConfig
                                    .getInstance().TripEvents_SupressChildEventsForMOTs;
                    if (mots != null) {
                        for (String mot : mots) {
                            if (mot.equals("" + tev.getTripEvent().getMot())) {
                                showChildren = false;
                            }
                        }
                    }

                    if (showChildren) {
                        if (tev.getTripEvent().getMot() < 96) {
                            labels.add(I18n.get("ShowPassedStops"));
                            commands.add("ShowChildren");
                        } else {
                            labels.add(I18n.get("ShowTurnInstructionDetails"));
                            commands.add("ShowChildren");
                        }
                    }
                }

                if (tev.getTripEvent().getImageURL() != null &&
                        tev.getTripEvent().getImageURL().length() > 0) {
                    labels.add(I18n.get("ShowImage"));
                    commands.add("ShowImage");
                }

                // The hide entry appears on an expanded parent and on any child row, so a group
                // can be collapsed from any of its rows.
                if ((tev.getTripEvent().hasChildEvents() &&
                        tev.areChildEventsShown()) ||
                        (!tev.getTripEvent().hasChildEvents() && tev
                                .getTripEvent().getParentEvent() != null)) {
                    if (tev.getTripEvent().getMot() < 96) {
                        labels.add(I18n.get("HidePassedStops"));
                    } else {
                        labels.add(I18n.get("HideTurnInstructionDetails"));
                    }
                    commands.add("HideChildren");
                }

                if (AppConfig.getInstance().LineStopSequence_Enabled) {
                    labels.add(I18n.get("Line.ShowLineInfo"));
                    commands.add("ShowLineInfo");
                }

                if (AppConfig.getInstance().TimetableRequest_EnableDownload &&
                        tev.getTripEvent().getLineID() != null &&
                        tev.getTripEvent().getLineID().length() > 0) {
                    // A timetable download needs the feature flag, a line id and a mode that is
                    // not suppressed. In "table" mode the line name must also be in
                    // TimetableXmlMap.
                    boolean enableDownload = true;
                    if (AppConfig
                            .getInstance().TimetableRequest_SuppressDownloadForMots != null) {
                        // Supress download for certain means of transport
                        for (int motType:
                                AppConfig
                                .getInstance().TimetableRequest_SuppressDownloadForMots) {
                            if (motType == tev.getTripEvent().getMot()) {
                                enableDownload = false;
                                break;
                            }
                        }
                    }

                    if (AppConfig
                            .getInstance().TimetableRequest_Type.equalsIgnoreCase("table") &&
                            !(TimetableXmlMap.getInstance(getActivity())
                                    .getTimetableMap()
                                    .containsKey(tev.getTripEvent().getLineName()))) {
                        enableDownload = false;
                    }

                    if (enableDownload) {
                        labels.add(I18n.get("DownloadTimetable"));
                        commands.add("DownloadTimetable");
                    }
                }

                String lineName = tev.getTripEvent().getLongLineName();
                String title = "";

                // With a "ContextMenuTitle" template, "<lineName>" is filled, or removed together
                // with every comma when no line name exists, and "<fullName>" is filled when the
                // location has valid coordinates. Without a template, the title is "<line> near
                // <location>" built from the available parts.
                if (I18n.has("ContextMenuTitle")) {
                    String contextMenuTitleTemplate = I18n.get("ContextMenuTitle");

                    if (contextMenuTitleTemplate.contains("<lineName>") &&
                            (lineName != null) && (lineName.length() > 0)) {
                        contextMenuTitleTemplate =
                                contextMenuTitleTemplate
                                        .replaceAll("<lineName>", lineName);
                    } else {
                        contextMenuTitleTemplate =
                                contextMenuTitleTemplate.replaceAll("<lineName>", "");
                        contextMenuTitleTemplate =
                                contextMenuTitleTemplate.replaceAll(",", ""); // Don't allow " near X" with empty "<lineName>"
                    }

                    if (contextMenuTitleTemplate.contains("<fullName>") &&
                            (tev.getTripEvent().getLocation() != null) &&
                            tev.getTripEvent().getLocation().hasValidCoordinates()) {
                        contextMenuTitleTemplate =
                                contextMenuTitleTemplate.replaceAll(
                                        "<fullName>",
                                        (tev.getTripEvent().getLocation().getFullNameWithoutPlatform())
                                );
                    }
                    title += contextMenuTitleTemplate;
                } else {
                    if ((lineName != null) && (lineName.length() > 0)) {
                        title += lineName + " ";
                    }
                    if ((tev.getTripEvent().getLocation() != null) && tev.getTripEvent().getLocation().hasValidCoordinates()) {
                        // lineName near location
                        if ((lineName != null) && (lineName.length() > 0)) {
                            title += I18n.get("near") + " ";
                        }
                        title += tev.getTripEvent().getLocationText();
                    }
                }

                showDialogChoice(
                        title,
                        labels,
                        commands,
                        new DialogResponseListener() {

                            @SuppressWarnings("synthetic-access")
                            @Override
                            public void onCancel() {}

                            @SuppressWarnings("synthetic-access")
                            @Override
                            public void onItemSelected(String chosenCommand) {
                                if (chosenCommand.equals("ShowOnMap")) {
                                    Odv odv = tev.getTripEvent().getLocation();
                                    showOnMap(
                                            odv,
                                            true
                                    );
                                } else if (chosenCommand.equals("ShowTickets")) {
                                    // Replaces "Tickets" with this event's tickets before opening
                                    // the ticket list.
                                    final String KEY_TICKETS = "Tickets";
                                    GlobalDataManager
                                            .getInstance()
                                            .removeGlobalValue(KEY_TICKETS);
                                    GlobalDataManager
                                            .getInstance()
                                            .saveGlobalValue(
                                                    KEY_TICKETS,
                                                    tev.getTripEvent().getTickets()
                                            );
                                    showTicketList();
                                } else if (chosenCommand.equals("ShowHints")) {
                                    final String KEY_SELECTED_DISRUPTIONS =
                                            "SelectedDisruptions";
                                    final String KEY_SELECTED_REPORTS =
                                            "SelectedReports";
                                    final String KEY_SELECTED_BOOKINGINFO =
                                            "SelectedBookingInfo";
                                    final String KEY_SELECTED_LINE =
                                            "SelectedLine";

                                    // The disruption list reads notes, reports, booking info and a
                                    // placeholder line from these keys. When the event has no line
                                    // name, the placeholder's name falls back to the mode's
                                    // localized "Mot_" text.
                                    GlobalDataManager
                                            .getInstance()
                                            .saveGlobalValue(
                                                    KEY_SELECTED_DISRUPTIONS,
                                                    tev.getTripEvent().getNotes()
                                            );
                                    GlobalDataManager
                                            .getInstance()
                                            .saveGlobalValue(
                                                    KEY_SELECTED_REPORTS,
                                                    tev.getTripEvent().getReports()
                                            );
                                    GlobalDataManager
                                            .getInstance()
                                            .saveGlobalValue(
                                                    KEY_SELECTED_BOOKINGINFO,
                                                    tev.getTripEvent().getBookingInfo()
                                            );
                                    Line dummy = new Line();
                                    dummy.setName(tev.getTripEvent().getLineName());
                                    dummy.setMotType(tev.getTripEvent().getMot());
                                    if (dummy.getName() == null) {
                                        dummy.setName("");
                                        if (I18n.has(I18n.get("Mot_"
                                                + dummy.getMotType()))) {
                                            dummy.setName(I18n.get("Mot_"
                                                    + dummy.getMotType()));
                                        }
                                    }
                                    GlobalDataManager
                                            .getInstance()
                                            .saveGlobalValue(
                                                    KEY_SELECTED_LINE,
                                                    dummy
                                            );

                                    Intent intent = new Intent(
                                            getActivity().getApplicationContext(),
                                            DisruptionList.class);
                                    getActivity().startActivity(intent);
                                } else if (chosenCommand.equals("CreateReport")) {
                                    // The report screen gets a line built from the event's name,
                                    // mode and direction, plus the event's location.
                                    Line line = new Line();
                                    line.setName(tev.getTripEvent().getLineName());
                                    line.setMotType(tev.getTripEvent().getMot());
                                    line.setDestination(tev.getTripEvent().getTowardsText());
                                    GlobalDataManager
                                            .getInstance()
                                            .saveGlobalValue(
                                                    "SelectedLine",
                                                    line
                                            );
                                    GlobalDataManager
                                            .getInstance()
                                            .saveGlobalValue(
                                                    "SelectedOdv",
                                                    tev.getTripEvent().getLocation()
                                            );

                                    Intent intent = new Intent(
                                            getActivity().getApplicationContext(),
                                            CreateDisruptionReport.class);
                                    getActivity().startActivity(intent);

                                } else if (chosenCommand.equals("ShowChildren")) {
                                    showChildTripEvents(tev);
                                } else if (chosenCommand.equals("HideChildren")) {
                                    hideChildTripEvent(tev);
                                } else if (chosenCommand.equals("ShowLineInfo")) {
                                    // The line screen is opened through a SHOW_PAGE command with
                                    // page tag "lines", after the line built here is stored as
                                    // "SelectedLine".
                                    Line line = new Line();
                                    line.setName(
                                            tev.getTripEvent().getLineName()
                                    );
                                    line.setNumber(
                                            tev.getTripEvent().getLineName()
                                    );
                                    line.setMotType(tev.getTripEvent().getMot());
                                    line.setDestination(tev.getTripEvent()
                                            .getTowardsText());
                                    line.setFromEfaID(
                                            tev.getTripEvent().getLineID()
                                    );
                                    GlobalDataManager
                                            .getInstance()
                                            .saveGlobalValue(                                    "SelectedLine",
                                                    line);
                                    Command cmd =
                                            new Command("SHOW_PAGE");
                                    final String KEY_PARAMETER_PAGE_TAG =
                                            "PARAMETER_PAGE_TAG";
                                    cmd.setParameter(
                                            KEY_PARAMETER_PAGE_TAG,
                                            "lines"
                                    );
                                    getAppFragmentController()
                                            .onCommandTriggered(
                                                    TripFragment.this,
                                                    cmd
                                            );
                                } else if (chosenCommand.equals("ShowImage")) {
                                    // The image dialog is titled with the parent event's action.
                                    // Its text is the event's own text for plain-text actions,
                                    // otherwise the localized action, and the image loads
                                    // asynchronously.
                                    Dialog dialog = new Dialog(getActivity());
                                    dialog.setContentView(R.layout.turn_instruction_dialog);
                                    String parentAction =
                                            I18n.get("TripAction."
                                                    + tev.getTripEvent()
                                                            .getParentEvent().getActionName());
                                    dialog.setTitle(parentAction);
                                    TextView text =
                                            (TextView) dialog
                                                    .findViewById(R.id.turn_instruction_text);
                                    if (tev.getTripEvent().getAction() == TripEvent.Action.PLAIN_TEXT) {
                                        text.setText(tev.getTripEvent().getAdditionalText());
                                    } else {
                                        text.setText(I18n.get("TripAction." + tev.getTripEvent().getActionName()));
                                    }
                                    ImageView view =
                                            (ImageView) dialog
                                                    .findViewById(R.id.turn_instruction_image);
                                    UIHelper.loadBitmapAsynchronously(view, tev.getTripEvent().getImageURL());
                                    dialog.show();
                                } else if (chosenCommand.equals("CalculateTripWithoutLine")) {
                                    // Recalculates without this event's line through TripHelper.
                                    trips.clear();
                                    switchToTripDisplayMode();
                                    tripHelper
                                            .requestTripsWithoutLine(tev
                                                    .getTripEvent().getLineID());
                                } else if (chosenCommand.equals("DownloadTimetable")) {
                                    // In "TTB" mode the timetable is requested over HTTP. The
                                    // response opens a PDF viewer that downloads into the app's
                                    // external "pdf" directory and deletes the file when it exits.
                                    // A fragment that was detached meanwhile ignores the response.
                                    if (AppConfig
                                            .getInstance().TimetableRequest_Type.equalsIgnoreCase("TTB")) {
                                        showProgressDialog();

                                        TimetableRequest request =
                                                new TimetableRequest(
                                                        new IHttpListener() {

                                                            @Override
                                                            public void onAborted(HttpRequest request) {
                                                                hideProgressDialogOnUiThread();
                                                            }

                                                            @Override
                                                            public void onContentUpdate(HttpRequest request) {}

                                                            @SuppressWarnings("synthetic-access")
                                                            @Override
                                                            public void onResponseReceived(HttpRequest request) {
                                                                if (request instanceof TimetableRequest) {
                                                                    Activity activity = getActivity();
                                                                    if (activity == null) {
                                                                        return;
                                                                    }
                                                                    TimetableRequest ttb =
                                                                            (TimetableRequest) request;
                                                                    File baseDir =
                                                                            new File(
                                                                                    activity
                                                                                            .getExternalFilesDir(null),
                                                                                    "pdf");
                                                                    final PdfViewerFragment pdf =
                                                                            new PdfViewerFragment(
                                                                                    getAppFragmentController(),
                                                                                    baseDir,
                                                                                    null,
                                                                                    null);
                                                                    pdf.setFilenameToLoad(
                                                                            ttb.getTimetableLink(),
                                                                            ttb.getCookie()
                                                                    );
                                                                    pdf.setDeleteLocalFileUponExit(true);

                                                                    activity.runOnUiThread(
                                                                            new Runnable() {

                                                                                @Override
                                                                                public void run() {
                                                                                    hideProgressDialog();
                                                                                    Command cmd =
                                                                                            new Command(
                                                                                                    "SHOW_LOWER_PAGE");
                                                                                    final String KEY_PAGE =
                                                                                            "PARAMETER_PAGE";
                                                                                    cmd.setParameter(
                                                                                            KEY_PAGE,
                                                                                            pdf
                                                                                    );
                                                                                    getAppFragmentController()
                                                                                            .onCommandTriggered(
                                                                                                    TripFragment.this,
                                                                                                    cmd
                                                                                            );
                                                                                }
                                                                            }
                                                                    );
                                                                }
                                                            }

                                                        }
                                                );
                                        Line line = new Line();
                                        line.setId(
                                                tev.getTripEvent().getLineID()
                                        );
                                        request.setLine(line);
                                        request.start();

                                    } else if (AppConfig
                                            .getInstance().TimetableRequest_Type.equalsIgnoreCase("table")) {
                                        // In "table" mode the mapped link for the line name is
                                        // opened with a view intent.
                                        Intent i =
                                                new Intent(
                                                        android.content.Intent.ACTION_VIEW,
                                                        Uri.parse(
                                                                TimetableXmlMap
                                                                        .getInstance(getActivity())
                                                                        .getTimetableMap()
                                                                        .get(tev.getTripEvent().getLineName())
                                                        )
                                                );
                                        startActivity(i);
                                    }
                                }
                            }

                        }
                        );
            }
        }
        );
    }

    /**
     * Sets the header view
     */
    protected void setUpHeader() {
        // Wires the header inputs. A touch starts a suggestion page instead of editing the field.
        dummyView = (ImageView) rootView.findViewById(R.id.dummy_view);

        originInput =
                (ExtendedEditText) rootView.findViewById(R.id.origin_input);
        // The origin field's action icon sets the origin to the current position.
        originInput.setAction(
                R.drawable.my_location,
                new Runnable() {

                    @Override
                    public void run() {
                        setOriginToCurrentPosition();
                    }
                }
                );
        originInput.setOnTouchListener(new OnTouchListener() {

            @SuppressWarnings("synthetic-access")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The suggestion page opens on ACTION_DOWN. Returning false lets the field go on
                // with its own touch handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showOdvSuggestFragmentOrigin();
                }
                return false;
            }
        });

        destinationInput =
                (ExtendedEditText) rootView.findViewById(R.id.destination_input);
        destinationInput.setOnTouchListener(new OnTouchListener() {

            @SuppressWarnings("synthetic-access")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showOdvSuggestFragmentDestination();
                }
                return false;
            }
        });

        // The via input and the remove-via button are optional in the layout and are wired only
        // when present.
        viaInput = (ExtendedEditText) rootView.findViewById(R.id.via_input);
        if (viaInput != null) {
            viaInput.setOnTouchListener(new OnTouchListener() {

                @SuppressWarnings("synthetic-access")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        showOdvSuggestFragmentVia();
                    }
                    return false;
                }
            });
        }

        removeViaButton =
                (ImageButton) rootView.findViewById(R.id.remove_via_button);
        if (removeViaButton != null) {
            removeViaButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    removeVia();
                }
            });
        }

        refreshHeader();
    }

    /**
     * Shows a dialog to the user to ask whether he wants to calculate an
     * alternative trip.
     * 
     * @param label Dialog text
     * @param lineID Line ID to avoid when calculating an alternative trip
     */
    protected void showCalculateAlternativeTripDialog(final String label,
            final String lineID) {
        // The dialog is built on the UI thread, since notes and reports may be delivered from
        // elsewhere. Choosing the alternative clears the list, shows the overview and requests
        // trips avoiding the given line.
        getActivity().runOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        final Dialog dialog =
                                new Dialog(
                                        getActivity(),
                                        R.style.MdvDialogTheme
                                );

                        ArrayList<String> actionLabels =
                                new ArrayList<String>();
                        ArrayList<Runnable> actions = new ArrayList<Runnable>();

                        actionLabels.add(I18n
                                .get("CalculateAlternativeTrip"));
                        actions.add(
                                new Runnable() {

                                    @SuppressWarnings("synthetic-access")
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        trips.clear();
                                        switchToTripDisplayMode();
                                        showProgressDialog();
                                        tripHelper.requestTripsWithoutLine(lineID);
                                    }
                                }
                        );

                        actionLabels.add(I18n.get("Ignore"));
                        actions.add(
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                    }
                                }
                        );

                        View v =
                                ErrorAssistant
                                        .generateErrorAssistantDialog(
                                                getActivity(),
                                                I18n.get("Warning"),
                                                label,
                                                actionLabels,
                                                actions
                                        );
                        dialog.setContentView(v);
                        dialog.show();
                    }
                }
        );
    }

    /**
     * Shows the child trip event views of the specified trip event view
     * 
     * @param tev A TripEventView whose child events are inserted below it
     */
    protected void showChildTripEvents(TripEventView tev) {
        // Child rows are inserted right after the parent at index ix + j + 1, each with the grow
        // animation. Example: a parent at index 3 with two children puts them at 4 and 5. Only the
        // last child shows a separator, and the parent's separator is hidden.
        TripEvent te = tev.getTripEvent();
        if (te.hasChildEvents()) {
            int ix = findTripEventViewIndex(te);

            for (int j = 0; j < te.getChildEvents().size(); j++) {
                TripEventView childView =
                        new TripEventView(
                                getActivity().getApplicationContext(),
                                R.layout.trip_event_plain
                        );
                childView.setIsMajorEvent(false);

                childView.setShowSeparator(j == te.getChildEvents().size() - 1);

                childView.setTripEvent(te.getChildEvents().get(j));
                setTripEventClickListener(
                        childView,
                        contentList
                );

                childView.startAnimation(growAnimation);
                contentList.addView(
                        childView,
                        ix + j + 1
                );
            }

            tev.setChildEventsShown(true);
            tev.setShowSeparator(false);
        }
    }

    /**
    * Shows the content of the list header
    */
    @Override
    public void showHeader() {
        // The parent class shows its part of the header first; then this fragment's input header
        // is shown as well.
        super.showHeader();
        header.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a hint to the user, if no trips could be found with the current
     * origin, destination and time. Resets all GUI objects.
     * 
     * @param text Hint to show
     */
    protected void showHint(final String text) {
        // Replaces all content with an icon and a text hint. Unlike the View overload, this one
        // does not restore the via header.
        hideProgressDialog();
        getActivity().runOnUiThread(new Runnable() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                resetAllViews();
                header.setVisibility(View.VISIBLE);
                hintView.setVisibility(View.VISIBLE);
                hintImage.setVisibility(View.VISIBLE);
                hintText.setVisibility(View.VISIBLE);
                hintCustomView.setVisibility(View.GONE);
                hintImage.setImageResource(R.drawable.error_notify);
                hintText.setText(text);
            }
        });
    }

    /**
     * Shows a custom hint view to the user. Resets all GUI objects.
     * 
     * @param view Hint view to show
     */
    protected void showHint(final View view) {
        // A null view is ignored. Otherwise the custom view replaces the hint content, and the via
        // header stays visible while a via is active.
        if (view != null) {
            hideProgressDialog();
            getActivity().runOnUiThread(new Runnable() {

                @SuppressWarnings("synthetic-access")
                @Override
                public void run() {
                    resetAllViews();
                    final String KEY_VIA_VIS =
                            "ViaVisible";
                    boolean viaVisible = false;
                    if (GlobalDataManager.getInstance().hasGlobalValue(
                            KEY_VIA_VIS)) {
                        viaVisible =
                                (Boolean) GlobalDataManager
                                        .getInstance().getGlobalValue(
                                                KEY_VIA_VIS);
                    }

                    header.setVisibility(View.VISIBLE);

                    if (viaVisible) {
                        viaHeader.setVisibility(View.VISIBLE);
                    }
                    hintView.setVisibility(View.VISIBLE);
                    hintImage.setVisibility(View.GONE);
                    hintText.setVisibility(View.GONE);
                    hintCustomView.setVisibility(View.VISIBLE);
                    hintCustomView.removeAllViews();
                    hintCustomView.addView(view);
                }
            });
        }
    }

    /**
     * Switches to the next trip and shows the trip events for this trip with a
     * "slide right" animation
     */
    protected void showNextTrip() {
        // Moves only while a next trip exists, sliding the events in from the right.
        if ((tripIndex + 1) < trips.size()) {
            tripIndex++;
            Trip trip = trips.get(tripIndex);
            showTripEvents(
                    trip,
                    SLIDE_RIGHT
            );
        }
    }

    /**
     * Add Fragment for the destination ODV suggestion
     */
    protected void showOdvSuggestFragmentDestination() {
        // The state is set before the page opens, so goToPreviousState and submitOdv know which
        // field is being edited. The page opens as a lower page with the current destination
        // preselected.
        state = STATE_DESTINATION_INPUT;
        StateManager.getInstance().changeToState(state);

        final OdvSuggestFragment odvSuggestFragment =
                new OdvSuggestFragment(
                        getAppFragmentController(),
                        "destination"
                );

        odvSuggestFragment.setListener(this);

        odvSuggestFragment
                .setPreselectedOdv(
                        (Odv) GlobalDataManager
                                .getInstance()
                                .getGlobalValue(
                                        "Destination"
                                )
                );

        Command cmd =
                new Command(
                        "SHOW_LOWER_PAGE"
                );
        cmd.setParameter(
                "PARAMETER_PAGE",
                odvSuggestFragment
        );
        getAppFragmentController().onCommandTriggered(
                this,
                cmd
        );
    }

    /**
     * Add Fragment for the origin ODV suggestion
     */
    protected void showOdvSuggestFragmentOrigin() {
        state = STATE_ORIGIN_INPUT;
        StateManager.getInstance().changeToState(state);

        final OdvSuggestFragment odvSuggestFragment =
                new OdvSuggestFragment(
                        getAppFragmentController(),
                        "origin"
                );
        odvSuggestFragment.setListener(this);
        // The page's my-location action returns here, sets the flag that lets refreshHeader start
        // a location listener, and then sets the origin to the current position.
        odvSuggestFragment.setAction(
                R.drawable.my_location,
                new Runnable() {

                    @Override
                    public void run() {
                        bringMyselfToForeground();
                        updateOriginTextWithCurrentOdvOnUpdate = true;
                        setOriginToCurrentPosition();
                    }
                }
                );

        odvSuggestFragment.setPreselectedOdv(
                (Odv) GlobalDataManager
                        .getInstance()
                        .getGlobalValue(
                                "Origin"
                        )
        );

        Command cmd =
                new Command(
                        "SHOW_LOWER_PAGE"
                );
        cmd.setParameter(
                "PARAMETER_PAGE",
                odvSuggestFragment
        );
        getAppFragmentController().onCommandTriggered(
                this,
                cmd
        );
    }

    /**
     * Add Fragment for the via ODV suggestion
     */
    protected void showOdvSuggestFragmentVia() {
        state = STATE_VIA_INPUT;
        StateManager.getInstance().changeToState(state);

        final OdvSuggestFragment odvSuggestFragment =
                new OdvSuggestFragment(
                        getAppFragmentController(),
                        "via"
                );
        odvSuggestFragment.setListener(this);
        // The via page also edits the dwell time, prefilled from "ViaDwellTime" when set; changes
        // come back through onOdvSuggestDwellTimeChanged.
        odvSuggestFragment.setIsViaInput(true);

        if (GlobalDataManager
                .getInstance()
                .hasGlobalValue(
                        "ViaDwellTime"
                )) {
            odvSuggestFragment
                    .setDwellTime((Integer) GlobalDataManager
                            .getInstance()
                            .getGlobalValue(
                                    "ViaDwellTime"
                            ));
        }

        odvSuggestFragment.setPreselectedOdv(
                (Odv) GlobalDataManager
                        .getInstance()
                        .getGlobalValue("Via")
        );

        Command cmd =
                new Command(
                        "SHOW_LOWER_PAGE"
                );
        cmd.setParameter(
                "PARAMETER_PAGE",
                odvSuggestFragment
        );
        getAppFragmentController().onCommandTriggered(
                this,
                cmd
        );
    }

    /**
     * Shows the specified Odv on the map together with the selected trip
     * 
     * @param odv Odv to center the map on
     * @param openMap boolean indicating whether the map should scroll in or not
     */
    protected void showOnMap(Odv odv, boolean openMap) {
        // The remembered map zoom and centre are cleared, so the map uses the centre and default
        // zoom passed here. COMMAND_SHOW_MAP opens the map; COMMAND_PREPARE_MAP only loads it.
        GlobalDataManager
                .getInstance()
                .removeGlobalValue(
                        "LastMapZoomlevel"
                );
        GlobalDataManager
                .getInstance()
                .removeGlobalValue(
                        "LastMapCenter"
                );
        int z =
                AppConfig
                        .getInstance().Map_DefaultZoomlevelInterchange;
        Trip trip =
                (Trip) GlobalDataManager
                        .getInstance()
                        .getGlobalValue(
                                "SelectedTrip"
                        );

        if (getAppFragmentController() != null) {
            Command cmd =
                    new Command(
                            openMap ? "COMMAND_SHOW_MAP" : "COMMAND_PREPARE_MAP"
                    );
            cmd.setParameter(
                    "PARAMETER_MAP_CENTER",
                    odv
            );
            cmd.setParameter(
                    "PARAMETER_ZOOMLEVEL",
                    z
            );
            cmd.setParameter(
                    "PARAMETER_TRIP",
                    trip
            );
            getAppFragmentController().onCommandTriggered(
                    this,
                    cmd
            );
        }
    }

    /**
     * Switches to the previous trip and shows the trip events for this trip
     * with a "slide left" animation
     */
    protected void showPeviousTrip() {
        if ((tripIndex - 1) >= 0) {
            tripIndex--;
            Trip trip = trips.get(tripIndex);
            showTripEvents(
                    trip,
                    SLIDE_LEFT
            );
        }
    }

    /**
     * Shows the progress dialog
     */
    @Override
    protected synchronized void showProgressDialog() {
        // Uses the localized "please wait" text.
        showProgressDialog(I18n.get("PleaseWait"));
    }

    /**
     * Shows the progress dialog
     */
    @Override
    public synchronized void showProgressDialog(String text) {
        // Any open dialog is dismissed first, so the field refers to only one dialog at a time.
        hideProgressDialog();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(text);
        progressDialog.show();
    }

    /**
     * Shows an input dialog for renaming a certain connection
     * 
     * @param conn FavoriteConnection to rename
     */
    protected void showRenameDialog(final FavoriteConnection conn) {
        // The field is prefilled with the label, or "origin - destination" when the label is
        // empty. The trimmed text is saved as the favourite's label, and an empty result leaves
        // the label empty.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        builder.setTitle(I18n.get("Rename"));
        String text =
                conn.getOrigin().getFullName()
                        + " - " + conn.getDestination().getFullName();
        if (conn.getLabel().length() > 0) {
            text = conn.getLabel();
        }
        final EditText edit = new EditText(getActivity());
        edit.setSingleLine();
        edit.setText(text);
        edit.setSelection(edit.getText().length());

        builder.setView(edit);
        builder.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(
                I18n.get("Ok"),
                new DialogInterface.OnClickListener() {
                    @SuppressWarnings("synthetic-access")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String s = edit.getText().toString().trim();
                        ProfileManager
                                .getInstance()
                                .updateFavoriteTrip(
                                        conn.getOrigin(),
                                        conn.getDestination(),
                                        conn.getVias(),
                                        s
                                );
                        switchToLastTripsDisplayMode();
                        InputMethodManager imm =
                                (InputMethodManager) getActivity()
                                        .getSystemService(
                                                Activity.INPUT_METHOD_SERVICE
                                        );
                        imm.hideSoftInputFromWindow(
                                edit.getWindowToken(),
                                0
                        );
                    }
                }
        );

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the ticket list
     */
    protected void showTicketList() {
        // With ticketing backends configured, the full ticketing screen opens; otherwise the plain
        // ticket list.
        String[] ticketingBackends =
                AppConfig
                        .getInstance()
                        .Ticketing_Backends;
        if (ticketingBackends != null && ticketingBackends.length > 0) {
            AppConfig
                    .getInstance().Ticketing_Customizer.showTicketing(getActivity());
        } else {
            AppConfig
                    .getInstance().Ticketing_Customizer.showTicketList(
                            getActivity()
                    );
        }
    }

    /**
     * Shows the trip events of the specified trip object and updates the GUI
     * 
     * @param trip Trip which events should be shown
     * @param slideDir Direction where the views should come from
     */
    public void showTripEvents(final Trip trip, final String slideDir) {
        // The state is set first, so heartbeats and the menu already treat the event view as
        // active. "SelectedTrip" is what the ticket panel, sharing, map and progress code read.
        state = STATE_SHOW_TRIP_EVENTS;
        StateManager.getInstance().changeToState(state);

        updateActionBar();
        GlobalDataManager
                .getInstance()
                .saveGlobalValue("SelectedTrip",
                        trip);

        // Remember the current position
        rememberPositionWhenOpeningTripEvents();

        // The map is prepared around the trip origin without opening.
        showOnMap(trip.getOrigin(), false);

        getActivity().runOnUiThread(new Runnable() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                // All view work happens on the UI thread, including clearing and refilling
                // contentList.
                resetAllViews();
                resetChangedSettings(true);

                header.setVisibility(View.VISIBLE);

                final String KEY_VIA_VIS =
                        "ViaVisible";
                if (GlobalDataManager.getInstance().hasGlobalValue(
                        KEY_VIA_VIS)) {
                    viaHeader.setVisibility(View.VISIBLE);
                }

                scrollView.setVisibility(View.VISIBLE);
                tripEventHeader.setVisibility(View.VISIBLE);

                clearContent();

                tripSummaryView.setTrip(trip);
                tripSummaryView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showTripOverview();
                    }
                });

                // The arrows follow tripIndex. Example: with 3 trips and index 2, previous is
                // visible and next is invisible. INVISIBLE keeps the arrows' space in the layout.
                if (tripIndex <= 0) {
                    prevTripView.setVisibility(View.INVISIBLE);
                } else {
                    prevTripView.setVisibility(View.VISIBLE);
                }
                if (tripIndex >= trips.size() - 1) {
                    nextTripView.setVisibility(View.INVISIBLE);
                } else {
                    nextTripView.setVisibility(View.VISIBLE);
                }

                // The ticket panel goes in first, so it sits above the event rows.
                addTicketViewForTripHeader(trip, slideDir);

                Object maximizeChilds =
                        GlobalDataManager
                                .getInstance()
                                .getGlobalValue(
                                        "MaximizeChildTripEvents"
                                );
                ArrayList<TripEventView> events =
                        TripEventView.generateFromTrip(getActivity(), trip);
                for (int i = 0; i < events.size(); i++) {
                    TripEventView tev = events.get(i);

                    setTripEventClickListener(
                            tev,
                            contentList
                    );

                    contentList.addView(tev);
                    if (slideDir.equals(SLIDE_LEFT)) {
                        tev.startAnimation(slideLeftAnimation);
                    } else if (slideDir.equals(SLIDE_RIGHT)) {
                        tev.startAnimation(slideRightAnimation);
                    }
                }

                // The flag set by onNewTrip for walk details expands every event's children. It is
                // removed after use.
                if (maximizeChilds != null) {
                    for (int i = 0; i < events.size(); i++) {
                        TripEventView tev = events.get(i);
                        showChildTripEvents(tev);
                    }
                }

                scrollContent.requestLayout();

                GlobalDataManager
                        .getInstance()
                        .removeGlobalValue(
                                "MaximizeChildTripEvents"
                        );
            }
        });

        // The fragment listens for new notes and reports while the events are shown; onHeartbeat
        // unregisters it in other states.
        GlobalDataManager.getInstance().addDisruptionListener(this);

        // When the closest event should be marked, location updates run with no time limit;
        // onPause removes the listener.
        if (AppConfig.getInstance().TripEvents_MarkClosestEvent) {
            GlobalDataManager.getInstance().startLocationListeners(
                    this,
                    Long.MAX_VALUE
            );
        }
    }

    /**
     * Switches to a overview of all trips and updates the GUI
     */
    protected void showTripOverview() {
        // Shows the overview from the current list without requesting again, and resets tripIndex
        // to the first trip.
        state = STATE_SHOW_TRIP_OVERVIEW;
        StateManager.getInstance().changeToState(state);

        updateActionBar();
        closeSoftKeyboard();

        GlobalDataManager.getInstance().removeGlobalValue(
                "SelectedTrip"
                );

        resetAllViews();
        resetTripOverviewMode();
        resetChangedSettings(false);

        header.setVisibility(View.VISIBLE);

        final String KEY_VIA_VIS =
                "ViaVisible";
        if (GlobalDataManager.getInstance().hasGlobalValue(KEY_VIA_VIS)) {
            viaHeader.setVisibility(View.VISIBLE);
        }

        scrollView.setVisibility(View.VISIBLE);
        earlierTrips.setVisibility(View.VISIBLE);
        laterTrips.setVisibility(View.VISIBLE);

        // contentList is looked up again if it was not set.
        if (contentList == null) {
            contentList =
                    (LinearLayout) rootView.findViewById(R.id.content_list);
        }
        clearContent();
        tripIndex = 0;


        // Synchronized on this fragment, the same lock addOrdered holds, so the loop does not see a
        // list that is being changed.
        synchronized (this) {
            for (final Trip trip: trips) {
                View tv = generateTripView(trip);
                addTripView(tv);
            }

            if (ProfileManager.getInstance().getAppPreference("TripOverViewMode").
                    equals("BAR_HORIZONTAL") ||
                    ProfileManager.getInstance().getAppPreference("TripOverViewMode").
                    equals("BAR_VERTICAL")) {
                updateGraphicalTripOverViewScale();
            }
        }

    }

    /**
     * Takes a trip response received via inter-app communication, lets the
     * trip helper parse it and shows the trip overview with the parsed trips.
     * 
     * @param tripResponse Trip response received via inter-app communication
     */
    protected void showTripOverview(String tripResponse) {
        // TripHelper parses the handed-over response. The first trip in "Trips", if any, supplies
        // the origin and destination shown in the header.
        showProgressDialog();

        tripHelper.fakeTripRequest(tripResponse);

        final String KEY_TRIPS =
                "Trips";
        ArrayList<Trip> trips =
                (ArrayList<Trip>) GlobalDataManager.getInstance()
                        .getGlobalValue(KEY_TRIPS);
        if (trips != null && trips.size() > 0) {
            Trip trip = trips.get(0);
            GlobalDataManager.getInstance().saveGlobalValue(
                    "Origin",
                    trip.getOrigin()
                    );
            GlobalDataManager.getInstance().saveGlobalValue(
                    "Destination",
                    trip.getDestination()
                    );
            refreshHeader();
        }

        showTripOverview();
    }

    /**
     * Saves the destination and updates the GUI.
     * 
     * @param odv Odv representing the destination
     */
    protected void submitDestination(Odv odv) {
        // A null or current-position destination clears the field text and is not added to the
        // recent locations.
        GlobalDataManager
                .getInstance()
                .saveGlobalValue(
                        "Destination",
                        odv
                );
        if (odv != null &&
                !odv.getType().equals(
                        Odv.TYPE_ODV_CURRENT_POSITION)) {
            if (!odv.getType().equals(
                    Odv.TYPE_ODV_CURRENT_POSITION)) {
                ProfileManager.getInstance(getActivity()).updateLastOdv(odv);
            }
            destinationInput.setText(odv.getFullName());
        } else {
            destinationInput.setText("");
        }
    }

    /**
     * Saves the odv at the correct position (destination or origin), updates
     * the GUI or triggers a trip request, if the destination is present.
     * 
     * @param odv Odv representing the location
     */
    protected void submitOdv(Odv odv) {
        // The current state decides which endpoint receives the value. With a destination stored,
        // trips are requested; otherwise the last trips are shown.
        if (state.startsWith("TripFragment.Input.Origin") ||
                state.startsWith("TripFragment.Profile.Origin")) {
            submitOrigin(odv);
        } else if (state.startsWith("TripFragment.Input.Destination") ||
                state.startsWith("TripFragment.Profile.Destination")) {
            submitDestination(odv);
        }

        Odv globalValue =
                (Odv) GlobalDataManager.getInstance()
                        .getGlobalValue("Origin");
        Odv dest =
                (Odv) GlobalDataManager.getInstance()
                        .getGlobalValue("Destination");

        if (dest != null) {
            switchToTripDisplayMode();
            requestTrips();
        } else {
            switchToLastTripsDisplayMode();
        }
    }

    /**
     * Saves the origin and updates the GUI.
     * 
     * @param odv Odv representing the origin
     */
    protected void submitOrigin(Odv odv) {
        // Null clears the field. A current-position origin is shown by its full name but not added
        // to the recent locations.
        GlobalDataManager
                .getInstance()
                .saveGlobalValue(
                        "Origin",
                        odv
                );
        if (odv == null) {
            originInput.setText("");
        } else {
            if (!odv.getType().equals(
                    Odv.TYPE_ODV_CURRENT_POSITION)) {
                ProfileManager.getInstance(getActivity()).updateLastOdv(odv);
            }
            originInput.setText(odv.getFullName());
        }
    }

    /**
     * Saves the via and updates the GUI.
     * 
     * @param odv Odv representing the via point
     */
    protected void submitVia(Odv odv) {
        // Same rules as submitDestination, applied to the via field.
        GlobalDataManager.getInstance().saveGlobalValue(
                "Via",
                odv
                );
        if (odv != null && !odv
                .getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
            if (!odv.getType().equals(
                    Odv.TYPE_ODV_CURRENT_POSITION)) {
                ProfileManager.getInstance(getActivity()).updateLastOdv(odv);
            }
            viaInput.setText(odv.getFullName());
        } else {
            viaInput.setText("");
        }
    }

    /**
     * Changes the GUI components to the "last trips" mode.
     */
    protected void switchToLastTripsDisplayMode() {
        // The order matters: the views are reset before the header and list are shown, and the
        // state is set before updateActionBar so the menu is built for the last-trips mode.
        closeSoftKeyboard();
        resetAllViews();
        refreshHeader();
        resetChangedSettings(false);

        header.setVisibility(View.VISIBLE);
        connectionList.setVisibility(View.VISIBLE);
        final String KEY_VIA_VIS =
                "ViaVisible";
        if (GlobalDataManager.getInstance().hasGlobalValue(KEY_VIA_VIS)) {
            viaHeader.setVisibility(View.VISIBLE);
        }

        state = STATE_SHOW_LAST_TRIPS;
        StateManager.getInstance().changeToState(state);
        updateActionBar();

        connectionList.setAdapter(profileTripListAdapter);

        ArrayList<Connection> lastTrips =
                ProfileManager.getInstance(getActivity()).getLastTrips();
        ArrayList<FavoriteConnection> favoriteTrips =
                ProfileManager.getInstance(getActivity()).getFavoriteTrips();
        // With no last or pinned connections, an empty-list hint is shown instead of the list.
        if (lastTrips.size() + favoriteTrips.size() == 0) {
            showHint(I18n.get("Hint_EmptyLastTripsList"));
        } else {
            reloadTripList(
                    favoriteTrips,
                    lastTrips
            );
            connectionList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Changes the GUI components to the "trip overview" mode.
     */
    protected void switchToTripDisplayMode() {
        // Switches to the overview layout without requesting; callers follow with requestTrips or
        // checkIfTripRequestIsNecessary. The selection is cleared because no trip is open in the
        // overview.
        closeSoftKeyboard();
        GlobalDataManager.getInstance().removeGlobalValue(
                "SelectedTrip"
                );

        resetAllViews();
        resetTripOverviewMode();
        resetChangedSettings(true);

        header.setVisibility(View.VISIBLE);
        final String KEY_VIA_VIS =
                "ViaVisible";
        if (GlobalDataManager.getInstance().hasGlobalValue(KEY_VIA_VIS)) {
            viaHeader.setVisibility(View.VISIBLE);
        }

        scrollView.setVisibility(View.VISIBLE);
        earlierTrips.setVisibility(View.VISIBLE);
        laterTrips.setVisibility(View.VISIBLE);

        state = STATE_SHOW_TRIP_OVERVIEW;
        StateManager.getInstance().changeToState(state);
        updateActionBar();
    }

    /**
     * Invalidates the options menu so that the action bar is rebuilt, using
     * the support variant on older platform versions.
     */
    @SuppressLint("NewApi")
    protected void updateActionBar() {
        // API 11 and later rebuild the menu with the platform call; older versions use the support
        // variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActivity().invalidateOptionsMenu();
        } else {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Update trip view to a correct scale, based on the trip length displayed
     * inside and the screen display height.
     */
    private void updateGraphicalTripOverViewScale() {
        // The scale fits the span from the first trip's departure to the last trip's arrival into
        // twice the display height. Example: height 1920 and a 2-hour span give 3840 / 120 = 32
        // pixels per minute. The value is kept between 5 and 100.
        if (trips.size() > 0) {
            Trip first = trips.get(0);
            Trip last = trips.get(trips.size() - 1);

            long dur =
                    (last.getRealtimeArrivalStamp() -
                            first.getRealtimeDepartureStamp());

            Display display =
                    getActivity().getWindowManager().getDefaultDisplay();
            @SuppressWarnings("deprecation")
            int length = display.getHeight();

            float pixelsPerMinute = (length * 2) / (dur / (60 * 1000));
            if (pixelsPerMinute > 100) {
                pixelsPerMinute = 100;
            }
            if (pixelsPerMinute < 5) {
                pixelsPerMinute = 5;
            }

            // The timeline and every bar share the first departure as reference time and the same
            // scale, so they line up.
            horizontalScrollTimeline.setRefTime(
                    first.getRealtimeDepartureStamp()
            );
            horizontalScrollTimeline.setPixelsPerMinute(pixelsPerMinute);
            horizontalScrollTimeline.setDesiredWidth(
                    horizontalScrollContent.getWidth()
            );
            horizontalScrollTimeline.setDesiredHeight(
                    horizontalScrollContent.getHeight()
            );

            for (int i = 0; i < horizontalScrollContent.getChildCount(); i++) {
                TripGraphicalView tv =
                        (TripGraphicalView) horizontalScrollContent
                                .getChildAt(i);
                tv.setReferenceTime(first.getRealtimeDepartureStamp());
                tv.setPixelsPerMinute(pixelsPerMinute);
                tv.refreshView();
            }
            horizontalScrollContent.invalidate();
        }
    }

    /**
     * Update layout orientation of the graphical trips view display depending
     * on the selected bar mode.
     */
    protected void updateGraphicalTripViewModeOrientation() {
        // Vertical bars are placed side by side in a horizontal row, and horizontal bars are
        // stacked in a vertical column. Other modes leave the orientation as it is.
        if (ProfileManager.getInstance().getAppPreference("TripOverViewMode").
                equals("BAR_VERTICAL")) {
            horizontalScrollContent
                    .setOrientation(LinearLayout.HORIZONTAL);
        } else if (ProfileManager.getInstance().getAppPreference("TripOverViewMode").
                equals("BAR_HORIZONTAL")) {
            horizontalScrollContent
                    .setOrientation(LinearLayout.VERTICAL);
        }
    }

    /**
     * Updates the progress of the TripEventViews and marks the event closest
     * to the user
     */
    protected void updateTripProgress() {
        // Runs on each heartbeat while events are shown. Each row is reset to -1, then gets
        // progress from the event times, and the row nearest the user is found.
        long now = System.currentTimeMillis();
        Odv current =
                GlobalDataManager.getInstance().getCurrentOdv();

        TripEventView closestToUser = null;
        for (int i = 0; i < contentList.getChildCount(); i++) {
            if (contentList.getChildAt(i) instanceof TripEventView) {
                TripEventView tev = (TripEventView) contentList.getChildAt(i);

                tev.setProgressOfTripEvent(-1);
                // Once an event's time has passed, every row above it is full. The row's own
                // progress is the share of time elapsed toward its successor. Example: event at
                // 10:00, successor at 10:20, now 10:05 gives 5 / 20 = 25.
                if (tev.getTripEvent().getTime() > 0 &&
                        now > tev.getTripEvent().getTime()) {
                    setAllPredecessorsProgressTo(tev, 100);

                    if (tev.getTripEvent().getSuccessor() != null &&
                            tev.getTripEvent().getSuccessor().getTime() > 0) {
                        if (now > tev.getTripEvent().getSuccessor().getTime()) {
                            tev.setProgressOfTripEvent(100);
                        } else {
                            long durTotal =
                                    tev.getTripEvent().getSuccessor().getTime()
                                            - tev.getTripEvent().getTime();
                            long durNow =
                                    now - tev.getTripEvent().getTime();
                            int progress =
                                    (int) ((durNow * 100L) / durTotal);
                            tev.setProgressOfTripEvent(progress);
                        }
                    } else if (tev.getTripEvent().getParentEvent() != null &&
                            tev.getTripEvent().getParentEvent().getSuccessor() != null &&
                            tev.getTripEvent().getParentEvent().getSuccessor()
                                    .getTime() > 0) {
                        long durTotal =
                                tev.getTripEvent().getParentEvent()
                                        .getSuccessor().getTime()
                                - tev.getTripEvent().getTime();
                        if (durTotal == 0) {
                            tev.setProgressOfTripEvent(100);
                        } else {
                            long durNow =
                                    now - tev.getTripEvent().getTime();
                            int progress =
                                    (int) ((durNow * 100L) / durTotal);
                            tev.setProgressOfTripEvent(progress);
                        }
                    } else {
                        tev.setProgressOfTripEvent(100);
                    }
                } else if (tev.getTripEvent().getSuccessor() == null &&
                        tev.getTripEvent().getParentEvent() == null) {
                    TripEvent pred =
                            tev.getTripEvent().getPredecessor();
                    if (pred.getTime() > 0 && now > pred.getTime()) {
                        tev.setProgressOfTripEvent(100);
                        setAllPredecessorsProgressTo(tev, 100);
                    } else {
                        Trip trip =
                                (Trip) GlobalDataManager
                                        .getInstance()
                                        .getGlobalValue(
                                                "SelectedTrip"
                                        );
                        if (now > trip.getRealtimeArrivalStamp()) {
                            tev.setProgressOfTripEvent(100);
                            setAllPredecessorsProgressTo(tev, 100);
                        }
                    }
                }

                // Among rows whose location has valid coordinates, the one nearest the current
                // position is kept.
                if (current.hasValidCoordinates()) {
                    if (tev.getTripEvent().getLocation()
                            .hasValidCoordinates()) {
                        if (closestToUser == null) {
                            closestToUser = tev;
                        } else {
                            Odv loc =
                                    tev.getTripEvent().getLocation();
                            int distToCurrentPosition =
                                    current.distanceTo(loc);
                            if (current
                                    .distanceTo(closestToUser
                                            .getTripEvent().getLocation()) >
                                    distToCurrentPosition) {
                                closestToUser = tev;
                            }
                        }
                    }

                }
            }
        }

        // The nearest row is marked only when the config asks for it and it lies within 100
        // metres.
        if (AppConfig
                .getInstance().TripEvents_MarkClosestEvent &&
                (closestToUser != null)) {
            // Max. 100 meters away
            if (current.distanceTo(closestToUser.getTripEvent().getLocation()) <= 100) {
                closestToUser.setClosestToUser(true);
            }
        }

        connectionList.postInvalidate();
    }

    /**
     * Required by the map-bar listener interface; this fragment does not act on map place dialogs.
     */
    @Override
    public void triggerMapOdvDialog(Odv odv) {
        // Not implemented here
    }

    /**
     * Required by the social-media callback interface; no activity results are handled here.
     */
    @Override
    public void onCallback(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Location updates requested with this fragment as listener need no immediate handling;
     * updateTripProgress reads the current position on each heartbeat.
     */
    @Override
    public void onNewCurrentOdv (Odv current) {}

    @Override
    public void onUpdatesStopped (LocationErrors error) {}
}

/*
 * Base fragment for the route screens. It owns a map, a bottom sheet describing one selected point
 * or vehicle, a list of favourite and recent places, the date-time picker and plain-text trip
 * sharing. A map tap goes through onPointClicked to a prepare method, which records the point in
 * odvForBottomSheet and bottomSheetStatus and hides the sheet. showPointSheet or showVelocSheet
 * then builds the header; for stops it asks DepartureHelper for departures, whose callbacks are
 * posted to the UI thread and added to the sheet's adapter. Date-time, departure-or-arrival, the
 * stop to reopen after note details and the use-current-location flag live as GlobalDataManager
 * global values. initLayout must run before any sheet method, initMap before the map methods and
 * initPlacesTab before reloadOdvList, since those create the views and objects later calls use.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.adapters.MdvRecyclerViewSwipeListener;
import com.ixvatro.MdvCompanion.adapters.OdvHistoryFavouriteRVAdapter;
import com.ixvatro.MdvCompanion.adapters.SegmentedDeparturesRVAdapter;
import com.ixvatro.MdvCompanion.adapters.SimpleItemTouchHelperCallback;
import com.ixvatro.MdvCompanion.ui.CompanionDateTimePickerDialog;
import com.ixvatro.MdvCompanion.ui.MdvBottomSheetBehaviour;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.map.filter.MapFilter;
import com.ixvatro.common.map.tiles.MapType;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.departure.DepartureView;
import com.ixvatro.efa.ui.views.odv.OdvView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class AbstractRouteFragment extends MdvFragment implements MdvBottomSheetBehaviour.BottomSheetCallback, DepartureHelper.DepartureListener, MdvMap.MdvMapListener, OdvView.ToggleFavoriteListener,
        View.OnClickListener, MdvRecyclerViewSwipeListener, View.OnLongClickListener, IHttpListener {

    /**
     * Codes stored in bottomSheetStatus to say what the bottom sheet currently holds. This class
     * itself only ever assigns STATUS_ODV, STATUS_VELOC or defaultStatus. The initial value 0
     * matches none of the codes.
     */
    public static final int STATUS_NO_BOTTOM_SHEET = 3;
    public static final int STATUS_TRIP_DETAILS = 1;
    public static final int STATUS_ODV = 2;
    public static final int STATUS_DEPARTURE_DETAILS = 4;
    public static final int STATUS_VELOC = 5;
    public static final int STATUS_LINE_DETAILS = 6;
    public static final int STATUS_SHOW_ODV_ON_MAP = 7;
    public static final int STATUS_SHOW_LINE_DETAILS_ODV_ON_MAP = 8;
    /**
     * Both date-time dialogs switch StateManager back to this key when they are dismissed. With
     * the empty default they switch to the empty key.
     */
    public String StateManagerKey = "";
    /**
     * onNewDeparture checks this to drop departures unless a point sheet is shown.
     * useOdvAsStartPoint, useOdvAsDestinationPoint and useOdvAsDeparturePoint check it to decide
     * whether to close the sheet.
     */
    protected int bottomSheetStatus = 0;
    /**
     * Value written back to bottomSheetStatus by clearBottomSheet and closePointSheet. It stays 0
     * unless a subclass assigns it.
     */
    protected int defaultStatus = 0;
    /**
     * List inside the bottom sheet that shows departures. handleCurrentPositionNotFound also
     * anchors its Snackbar on it.
     */
    protected RecyclerView recyclerView;
    protected RecyclerView placesRecyclerView;
    protected LinearLayout bottomSheetContentLayout;
    protected LinearLayout bottomSheetHeaderLayout;
    protected OdvHistoryFavouriteRVAdapter odvHistoryFavouriteRVAdapter;
    /**
     * Point the sheet currently describes, set by the prepare methods. setBottomSheetBehaviour and
     * showPointSheet read its type without a null check. clearBottomSheet nulls it, so a prepare
     * call must come before either of them.
     */
    protected Odv odvForBottomSheet;
    protected MdvBottomSheetBehaviour bottomSheetBehavior;
    /**
     * Created in onCreate, so it exists before initLayout. It reports back through the
     * DepartureListener methods of this fragment.
     */
    protected DepartureHelper bottomsheetDepartureHelper;
    protected SegmentedDeparturesRVAdapter bottomsheetDeparturesRVAdapter;
    /**
     * Spacer resized by preLollipopBottomSheetHack; it may be null when the activity layout lacks
     * the view.
     */
    protected View bottomSheetHackView;
    protected AppBarLayout appbar;
    protected LinearLayout toolbarContainer;
    protected FloatingActionButton shareButton;
    protected TextView emptyOdvListTextView;
    protected View bottomSheetHandlerLayout;
    protected ImageView bottomSheetHandlerView;
    protected TextView dateTimeTextView;
    protected View rootView;
    protected MdvMap mdvMap;
    protected ImageView mapFilterButton;
    protected ImageView mapLayersButton;
    protected ImageView mapCurrentPositionButton;
    protected TextView mapCopyright;
    protected View mapButtonLayout;
    protected OdvSuggestFragment.OdvSuggestSelectedListener odvSuggestListener = null;
    protected LinearLayout changedSettingsLayout;
    protected TextView changedSettingsTextView;
    /**
     * Built in initMap and used only by the current-position map button. stopMap unregisters it.
     */
    protected GlobalDataManager.CurrentOdvListener currentLocationOnDemandListener;
    /**
     * Set when the map button starts a location search, so that only the first valid position of
     * that search recentres the map.
     */
    protected boolean currentPositionButtonClicked = false;
    /**
     * Set once the settings page has been pushed as a lower page; onPause clears it again.
     */
    protected boolean isSettingsButtonClicked = false;
    /**
     * Last settings summary seen by resetChangedSettings; a new summary that differs from it marks
     * the route for recalculation.
     */
    protected String changedSettingsText = "";
    /**
     * Only ever set to true in this class, by resetChangedSettings when the settings summary
     * changed.
     */
    protected boolean reCalculateAfterChangedSettings = false;
    /**
     * Point placed on the map by showCustomPointOnMap. removeCustomPointFromMap takes it off the
     * map and nulls this reference.
     */
    private Odv customPointOdv;
    /**
     * Stop whose departures the sheet lists. showPointSheet sets it before calling
     * requestDeparturesForStop, which does nothing while it is null. refreshDeparturesByStop uses
     * it as the adapter's origin.
     */
    private Odv stopForDepartures;
    /**
     * Turns each position update into a stop-finder request; the answer arrives in
     * onResponseReceived or onAborted. onPause unregisters this listener.
     */
    protected GlobalDataManager.CurrentOdvListener currentPositionListener = new GlobalDataManager.CurrentOdvListener() {
        @Override
        public void onNewCurrentOdv(Odv odv) {
            // Every update fires its own request. Several updates give several requests, and each
            // successful answer calls setOrigin again.
            fireStopFinderRequest(odv);
        }

        @Override
        public void onUpdatesStopped(final LocationErrors error) {
            // The listener is removed before the failure is reported, so no later update can start
            // another stop search after the error was shown.
            GlobalDataManager.getInstance().removeLocationListener(currentPositionListener, false);
            handleCurrentPositionNotFound();
            GlobalDataManager.getInstance().removeGlobalValue("UseCurrentLocation");
        }

    };

    /**
     * Public no-argument constructor, which Android uses when it re-creates a fragment from saved
     * state.
     */
    public AbstractRouteFragment() {
    }

    public AbstractRouteFragment(AppFragmentController mdvTabActivity) {
        super(mdvTabActivity);
    }

    /**
     * Looks up stops near the position from its coordinates, level and map name. This fragment is
     * passed as the IHttpListener, so results come back through onResponseReceived and onAborted.
     */
    private void fireStopFinderRequest(Odv odv) {
        StopFinderRequest stopFinderRequest = new StopFinderRequest(odv.getCoordX(), odv.getCoordY(), odv.getLevel(), odv.getMapName(), true, this);
        stopFinderRequest.start();
    }

    /**
     * Location and HTTP callbacks can arrive after the fragment was detached. isAdded keeps the
     * progress dialog and Snackbar from being touched then.
     */
    private void handleCurrentPositionNotFound() {
        if (isAdded()) {
            hideProgressDialog();
            Snackbar.make(recyclerView, I18n.get("CurrentLocationUnavailable"), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Peek height of the vehicle sheet: the header's minimum height, plus 24 dp on Lollipop and
     * later. For example, a 128 px header at density 2 gives 128 + 48 = 176 px.
     */
    protected int calculatePeakHeightForVelocSheet(boolean addHandlerHeight) {
        int totalPeekHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            totalPeekHeight += getResources().getDimensionPixelSize(R.dimen.bottom_sheet_odv_header_layout_min_height) + UIHelper.convertDpToPixelAsInt(24f, getContext());
        } else {
            totalPeekHeight += getResources().getDimensionPixelSize(R.dimen.bottom_sheet_odv_header_layout_min_height);
        }
        return totalPeekHeight;
    }

    /**
     * Peek height of the point sheet: header minimum plus the button row, plus the handler height
     * when asked, plus 24 dp on Lollipop and later. For example, header 128, buttons 96, handler
     * 48 and density 2 give 128 + 96 + 48 + 48 = 320 px, or 272 without the handler.
     */
    protected int calculatePeakHeightForBottomSheet(boolean addHandlerHeight) {
        int totalPeekHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            totalPeekHeight += getResources().getDimensionPixelSize(R.dimen.bottom_sheet_odv_header_layout_min_height) + getResources().getDimensionPixelSize(R.dimen.bottom_sheet_odv_header_layout_buttons_height) + (addHandlerHeight ? getResources().getDimensionPixelSize(R.dimen.bottom_sheet_handler_height) : 0) + UIHelper.convertDpToPixelAsInt(24f, getContext());
        } else {
            totalPeekHeight += getResources().getDimensionPixelSize(R.dimen.bottom_sheet_odv_header_layout_min_height) + getResources().getDimensionPixelSize(R.dimen.bottom_sheet_odv_header_layout_buttons_height) + (addHandlerHeight ? getResources().getDimensionPixelSize(R.dimen.bottom_sheet_handler_height) : 0);
        }
        return totalPeekHeight;
    }

    /**
     * The sheet is made hideable before the hidden state is requested. Both views are emptied and
     * the adapter detached, so nothing from the previous point can show up when the sheet opens
     * again.
     */
    protected void clearBottomSheet() {
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetHeaderLayout.removeAllViews();
        bottomSheetContentLayout.removeAllViews();
        recyclerView.setAdapter(null);
        odvForBottomSheet = null;
        bottomSheetStatus = defaultStatus;
    }

    /**
     * Hook for subclasses, called from onDepartureError with the HTTP status; empty here.
     */
    protected void handleDepartureRequestError(int errorCode) {
    }

    /**
     * Runs on the UI thread via onDepartureRequestFinished. The adapter exists only after
     * showPointSheet has requested departures, hence the null check.
     */
    private void handleDepartureRequestFinished() {
        if (bottomsheetDeparturesRVAdapter != null)
            bottomsheetDeparturesRVAdapter.notifyDataSetChanged();
    }

    private void handleNewDeparture(Departure dep) {
        refreshDeparturesByStop(dep);
    }

    private void hideBottomSheetProgressview() {
    }

    /**
     * Bottom-sheet views are found through the activity, not rootView, because the sheet belongs
     * to the activity layout. super.initLayout runs first so rootView and the base views are
     * ready.
     */
    @Override
    protected void initLayout() {
        super.initLayout();
        // getIdentifier returns 0 when no id of that name exists, so layouts without this view are
        // left untouched.
        int resID = getResources().getIdentifier("screeenshot", "id", getContext().getPackageName());
        if (resID > 0) {
            View v = rootView.findViewById(resID);
            if (v != null) v.setVisibility(View.GONE);
        }

        recyclerView = (RecyclerView)
                getBottomSheetViews(R.id.bottom_sheet_recycler_view);
        bottomSheetContentLayout = (LinearLayout) getBottomSheetViews(R.id.bottom_sheet_content);
        bottomSheetHeaderLayout = (LinearLayout) getBottomSheetViews(R.id.bottom_sheet_header);
        // Returning true consumes every touch on the header and the content, so taps on the sheet
        // do not fall through to the map beneath it.
        bottomSheetHeaderLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        bottomSheetContentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        bottomSheetHandlerView = (ImageView) getBottomSheetViews(R.id.bottom_sheet_handler);

        shareButton = (FloatingActionButton) getBottomSheetViews(R.id.share_button);
        shareButton.setContentDescription(getResources().getString(R.string.share_button_description));
        // The behaviour is attached to the activity's bottomSheet view. This fragment receives its
        // state and slide callbacks.
        bottomSheetBehavior = MdvBottomSheetBehaviour.from(getBottomSheetViews(R.id.bottomSheet));
        bottomSheetBehavior.setBottomSheetCallback(this);

        bottomSheetHackView = getBottomSheetViews(R.id.map_buttons_hack_view);
    }

    /**
     * Searches the whole activity hierarchy and returns null when the id is absent. Before the
     * fragment is attached getActivity is null, so it must not be called that early.
     */
    public View getBottomSheetViews(int id) {
        return getActivity().findViewById(id);
    }


    /**
     * Wires the places list so that every adapter event comes back to this fragment. Favourite
     * toggles go to onStateToggled, swipes to swipeLeft and swipeRight, and long clicks to
     * onLongClick. It then fills the list from the profile's favourites and history.
     */
    protected void initPlacesTab() {
        placesRecyclerView = (RecyclerView) rootView.findViewById(R.id.places_recycler_view);
        placesRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        placesRecyclerView.setLayoutManager(layoutManager);
        odvHistoryFavouriteRVAdapter = new OdvHistoryFavouriteRVAdapter();
        odvHistoryFavouriteRVAdapter.setToggleFavoriteLsitener(this);
        odvHistoryFavouriteRVAdapter.setViewOnClickListener(this);
        odvHistoryFavouriteRVAdapter.setOnLongClicklistener(this);
        odvHistoryFavouriteRVAdapter.setSwipeListener(this);
        placesRecyclerView.setAdapter(odvHistoryFavouriteRVAdapter);

        // The item-touch callback is built on the adapter and attached to the list, which enables
        // the swipe gestures that end in swipeLeft and swipeRight.
        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(odvHistoryFavouriteRVAdapter);
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(placesRecyclerView);
        ArrayList<Odv> lastOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getLastOdvs();
        ArrayList<FavoriteOdv> pinnedOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getFavoriteOdvs();

        emptyOdvListTextView = (TextView) rootView.findViewById(R.id.empty_view_odv);
        // The empty hint is shown first; reloadOdvList hides it again as soon as the list has
        // entries.
        emptyOdvListTextView.setVisibility(View.VISIBLE);
        reloadOdvList(pinnedOdvs, lastOdvs);
    }

    /**
     * Clears the stored VELOC_MAP_FILTER value before the map is created. The filter and layer
     * buttons are made visible and wired only when the matching configuration list exists;
     * otherwise they keep their layout visibility.
     */
    protected void initMap() {
        GlobalDataManager.getInstance().removeGlobalValue("VELOC_MAP_FILTER");
        mdvMap = new MdvMap(rootView, R.id.map_view, getContext());
        mdvMap.initializeMap();
        mdvMap.setMdvMapListener(this);
        mapButtonLayout = getBottomSheetViews(R.id.map_buttons_layout);
        mapFilterButton = (ImageView) getBottomSheetViews(R.id.map_filter_button);
        if (AppConfig.getInstance().Map_Filter_List != null) {
            mapFilterButton.setVisibility(View.VISIBLE);
            mapFilterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapFilterButtonClicked();
                }
            });
        }
        mapLayersButton = (ImageView) getBottomSheetViews(R.id.map_layers_button);
        if (AppConfig.getInstance().Map_MapTypes != null) {
            mapLayersButton.setVisibility(View.VISIBLE);
            mapLayersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapLayersButtonClicked();
                }
            });
        }
        mapCurrentPositionButton = (ImageView) getBottomSheetViews(R.id.map_current_position_button);
        mapCurrentPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapCurrentPositionButtonClicked();
            }
        });

        // Listener for the current-position button only. wasSuccessful lives as long as this
        // listener object and is never reset, so once any valid position arrived, later failed
        // searches no longer log a warning.
        currentLocationOnDemandListener = new GlobalDataManager.CurrentOdvListener() {
            private boolean wasSuccessful = false;

            @Override
            public void onNewCurrentOdv(Odv odv) {
                // Positions without valid coordinates are ignored and do not count as success.
                if (odv.hasValidCoordinates()) {
                    wasSuccessful = true;
                    // The flag is cleared before recentring, so later updates from the same search
                    // leave the map where the user puts it.
                    if (currentPositionButtonClicked) {
                        currentPositionButtonClicked = false;
                        mdvMap.setViewport(odv, AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
                    }
                }
            }

            @Override
            public void onUpdatesStopped(LocationErrors error) {
                if (!wasSuccessful)
                    Log.w("GPS", "No position found!");
                currentPositionButtonClicked = false;
            }

        };
        if (this instanceof DetailsFragment) {
            mapCopyright = (TextView) getBottomSheetViews(R.id.map_overlay_copyright);
            rootView.findViewById(R.id.map_overlay_copyright).setVisibility(View.GONE);
        } else {
            mapCopyright = (TextView) rootView.findViewById(R.id.map_overlay_copyright);
            getBottomSheetViews(R.id.map_overlay_copyright).setVisibility(View.GONE);
        }
        updateMapCopyright(mdvMap.getAvailableMapTypes().get(0));
    }

    /**
     * Shows a multi-choice dialog built from the configured filter list, with titles and current
     * enabled states at matching indexes. Ticking or unticking switches the filter on or off at
     * once. OK only redraws the map and the vehicle layer.
     */
    protected void mapFilterButtonClicked() {
        String[] items = new String[CompanionAppConfig.getInstance().Map_Filter_List.size()];
        boolean checkedItems[] = new boolean[CompanionAppConfig.getInstance().Map_Filter_List.size()];
        for (int i = 0; i < CompanionAppConfig.getInstance().Map_Filter_List.size(); i++) {
            MapFilter filter = CompanionAppConfig.getInstance().Map_Filter_List.get(i);
            items[i] = filter.getTitle();
            checkedItems[i] = filter.isEnabled();
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getContext().getResources().getString(R.string.map_filter_dialog_title))
                .setMultiChoiceItems(items, checkedItems,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int indexSelected, boolean isChecked) {
                                if (isChecked) {
                                    CompanionAppConfig.getInstance().Map_Filter_List.get(indexSelected)
                                            .onMapFilterEnabled();
                                } else {
                                    CompanionAppConfig.getInstance().Map_Filter_List.get(indexSelected)
                                            .onMapFilterDisabled();
                                }
                            }
                        })
                .setPositiveButton(I18n.get("Ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mdvMap.refreshMap();
                        mdvMap.refreshVehicleLocationLayer();
                    }
                })
                .create();

        dialog.show();
    }

    /**
     * Recentres at once when GlobalDataManager already holds a valid position. Otherwise, if
     * location services are on, it shows a searching hint and starts the on-demand listener, which
     * recentres when a position arrives. With neither, nothing happens.
     */
    protected void mapCurrentPositionButtonClicked() {
        Odv current = GlobalDataManager.getInstance().getCurrentOdv();
        if (current.hasValidCoordinates()) {
            mdvMap.setViewport(current, AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
        } else if (isLocationServiceEnabled()) {
            Snackbar snackbar = Snackbar.make(getCoordinatorLayout(), I18n.get("GPS.SearchingPosition"), Snackbar.LENGTH_LONG);
            snackbar.show();
            currentPositionButtonClicked = true;
            GlobalDataManager.getInstance().startLocationListeners(currentLocationOnDemandListener, Long.MAX_VALUE);
        }
    }

    /**
     * Each map type gets a label and a command "!!maptype_<index>" at the same position in the two
     * lists. The chosen command is parsed back into that index.
     */
    public void showMapTypeDialog() {
        //Question Title
        String title = I18n.get("ChooseWhichMap");
        //Prepare mapTypes
        ArrayList<String> labels = new ArrayList<String>();
        ArrayList<String> commands = new ArrayList<String>();
        for (int j = 0; j < mdvMap.getAvailableMapTypes().size(); j++) {
            MapType mapType = mdvMap.getAvailableMapTypes().get(j);
            labels.add(getContext().getString(mapType.getLocalizedName()));
            commands.add("!!maptype_" + j);
        }
        showDialogChoice(title, labels, commands, new MdvTabActivity.DialogResponseListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onItemSelected(String chosenCommand) {
                if (chosenCommand.equals("Map")) {
                    //nothing to do, already standard map
                } else if (chosenCommand.startsWith("!!maptype")) {
                    String[] parts = chosenCommand.split("_");
                    MapType mapType = mdvMap.getAvailableMapTypes().get(Integer.parseInt(parts[1]));
                    mdvMap.switchMapType(mapType, true);
                    updateMapCopyright(mapType);
                }
            }
        });
    }

    protected void mapLayersButtonClicked() {
        showMapTypeDialog();
    }

    /**
     * Any long click on a places row only shows a usage hint. Returning true marks the click as
     * handled.
     */
    @Override
    public boolean onLongClick(View v) {
        Snackbar snackbar = Snackbar.make(getCoordinatorLayout(), R.string.history_lists_on_long_click_hint, Snackbar.LENGTH_LONG);
        snackbar.show();
        return true;
    }

    protected void reloadOdvList() {
        ArrayList<Odv> lastOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getLastOdvs();
        ArrayList<FavoriteOdv> pinnedOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getFavoriteOdvs();
        reloadOdvList(pinnedOdvs, lastOdvs);
    }

    /**
     * Rebuilds the list with favourites first and history after it. favouriteLastIndex is reset to
     * -1 before anything is added. For example, two favourites and three recent places, one of
     * which is also a favourite, give four rows.
     */
    protected void reloadOdvList(ArrayList<FavoriteOdv> pinnedOdvs, ArrayList<Odv> lastOdvs) {
        odvHistoryFavouriteRVAdapter.clear();
        odvHistoryFavouriteRVAdapter.favouriteLastIndex = -1;

        for (FavoriteOdv odv : pinnedOdvs) {
            // Each favourite is wrapped in a new FavoriteOdv and marked pinned before it is added
            // as a favourite row.
            FavoriteOdv fav = new FavoriteOdv(odv);
            fav.setPinned(true);
            odvHistoryFavouriteRVAdapter.addFavorite(fav);
        }

        for (Odv odv : lastOdvs) {
            // Recent places that are already favourites are skipped, so each place appears once.
            if (!ProfileManager.getInstance().isFavoriteOdv(odv)) {
                odvHistoryFavouriteRVAdapter.add(new FavoriteOdv(odv));
            }
        }

        // Exactly one of the list and the empty hint is visible after every reload.
        if (odvHistoryFavouriteRVAdapter.getItemCount() > 0) {
            emptyOdvListTextView.setVisibility(View.GONE);
            placesRecyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyOdvListTextView.setVisibility(View.VISIBLE);
            placesRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters here. prepareBottomSheetForOdv calls removeCustomPointFromMap, so the new
     * custom point is added only afterwards. Otherwise it would be removed again right away. The
     * sheet opens only when the behaviour reports it as hidden.
     */
    @Override
    public boolean showContextView(Odv odv) {
        prepareMapForPoint(odv);
        prepareBottomSheetForOdv(odv);
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            showPointSheet(odvForBottomSheet);
        }
        showCustomPointOnMap(odv);
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, before any view exists, with this fragment as the departure listener.
        bottomsheetDepartureHelper = new DepartureHelper(getActivity(), this);
    }

    @Override
    public void onDepartureError(int httpStatus) {
        handleDepartureRequestError(httpStatus);
    }

    /**
     * The callback may come after detach, when getActivity is null. Otherwise the adapter refresh
     * is posted to the UI thread.
     */
    @Override
    public void onDepartureRequestFinished(int httpStatus) {
        if (getActivity() != null)
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleDepartureRequestFinished();
            }
        });
    }

    @Override
    public void onNewDeparture(final Departure dep) {
        // Only handle departures while an odv sheet is shown
        if (getActivity() != null && bottomSheetStatus == STATUS_ODV) {
            // Called on the callback's own thread, before the departure is posted.
            hideBottomSheetProgressview();
            // Each departure is posted separately to the UI thread, where it is added to the
            // sheet's adapter.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleNewDeparture(dep);
                }
            });
        }
    }

    @Override
    public void onFragmentChanged() {
        super.onFragmentChanged();
        // Leaving the screen hides and empties the sheet and hides the share button, so the next
        // screen starts without a stale point.
        clearBottomSheet();
        shareButton.setVisibility(View.GONE);
    }

    /**
     * Types starting with "veloc" get the vehicle sheet, all others the point sheet. Both prepare
     * methods leave the sheet hidden; it opens only when showPointSheet or showVelocSheet runs.
     */
    @Override
    public void onPointClicked(final Odv odv) {
        prepareMapForPoint(odv);
        if (odv.getType().startsWith("veloc")) {
            prepareBottomSheetForVeloc(odv);

        } else {
            prepareBottomSheetForOdv(odv);
        }
    }

    /**
     * Overridable step that moves the map to the tapped point before the sheet is prepared.
     */
    protected void prepareMapForPoint(Odv odv) {
        mdvMap.setViewport(odv);
    }

    @Override
    public void onStateChanged(@NonNull View bottomSheet, int newState) {
        if (isAdded() && newState == BottomSheetBehavior.STATE_COLLAPSED) {
            // Toggle visibility to force the header to be laid out again.
            bottomSheetHeaderLayout.setVisibility(View.GONE);
            bottomSheetHeaderLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSlide(@NonNull View bottomSheet, float slideOffset) {

    }

    /**
     * removeCustomPointFromMap runs while odvForBottomSheet still holds the previous point, so the
     * previous highlight is the one switched off. Only then is the new point stored. The sheet is
     * hidden until a show method opens it.
     */
    protected void prepareBottomSheetForOdv(Odv odv) {
        removeCustomPointFromMap();
        if (shareButton != null)
            shareButton.setVisibility(View.GONE);
        bottomSheetStatus = STATUS_ODV;
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        odvForBottomSheet = odv;
    }

    /**
     * Same steps as the point variant, but the status is STATUS_VELOC, so any departures still
     * arriving are discarded by onNewDeparture.
     */
    protected void prepareBottomSheetForVeloc(Odv odv) {
        removeCustomPointFromMap();
        if (shareButton != null)
            shareButton.setVisibility(View.GONE);
        bottomSheetStatus = STATUS_VELOC;
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        odvForBottomSheet = odv;
    }

    /**
     * Same steps as prepareBottomSheetForOdv, including STATUS_ODV.
     */
    private void prepareBottomSheetForDisruptionReport(Odv odv) {
        removeCustomPointFromMap();
        if (shareButton != null)
            shareButton.setVisibility(View.GONE);
        bottomSheetStatus = STATUS_ODV;
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        odvForBottomSheet = odv;
    }

    /**
     * Runs on the UI thread for each departure. The origin is set every time to the stop the
     * request was made for, and the adapter is the one created in showPointSheet.
     */
    private void refreshDeparturesByStop(Departure dep) {
        if (getActivity() != null) {
            bottomsheetDeparturesRVAdapter.setOrigin(stopForDepartures);
            bottomsheetDeparturesRVAdapter.addToSimpleList(dep);
        }
    }

    /**
     * Registers each listener for the orientation sensor at game rate. A refused registration is
     * only logged. A null varargs array is skipped.
     */
    protected void registerOrientationSensor(SensorEventListener... listeners) {
        if (listeners != null) {
            SensorManager sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            for (SensorEventListener listener : listeners) {
                if (!sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME)) {
                    MDVLogger.d("Map", "Could not register a sensor listener! " + listener.toString());
                }
            }
        }
    }

    /**
     * Does nothing until showPointSheet has set a stop. Departure time comes from DateTimeHelper.
     * The arrival flag is true only when the stored choice is "arr". allowAssignedStops picks
     * which of the two helper requests runs. Results come back through onNewDeparture and
     * onDepartureRequestFinished.
     */
    protected void requestDeparturesForStop(int numberOfDepartures, boolean allowAssignedStops) {
        if (stopForDepartures != null) {
            long departureTime = DateTimeHelper.getDateTimeInMilisForDeparture();
            boolean isArrival = false;
            // When the configuration suppresses the departure-or-arrival choice, the request is
            // always for departures.
            if (!AppConfig.getInstance().Departures_SuppressDepArrChoice) {
                String depOrArr = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
                if (depOrArr != null && depOrArr.equals("arr")) {
                    isArrival = true;
                } else
                    isArrival = false;
            }
            if (allowAssignedStops)
                bottomsheetDepartureHelper.requestDeparturesWithoutProxFootwalk(stopForDepartures, departureTime, isArrival, numberOfDepartures);
            else
                bottomsheetDepartureHelper.requestDeparturesWithoutAssignedStops(stopForDepartures, departureTime, isArrival, numberOfDepartures);

        }
    }

    /**
     * Both stop types, compared case-insensitively, can be dragged, and the handler toggles
     * between collapsed and expanded. Every other point type gets a sheet the user cannot drag.
     * odvForBottomSheet must not be null here.
     */
    protected void setBottomSheetBehaviour() {
        if (Odv.TYPE_ODV_STOP.equalsIgnoreCase(odvForBottomSheet.getType()) || Odv.TYPE_ODV_ANY_STOP.equalsIgnoreCase(odvForBottomSheet.getType())) {
            bottomSheetBehavior.setAllowUserDragging(true);

            bottomSheetHandlerLayout = getBottomSheetViews(R.id.bottom_sheet_handler_layout);
            if (bottomSheetHandlerLayout != null)
                bottomSheetHandlerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any state other than collapsed, such as expanded or dragging, is sent to
                        // collapsed.
                        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        else {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }
                });

        } else {
            bottomSheetBehavior.setAllowUserDragging(false);
        }
    }

    /**
     * With a custom point on the map, the highlight is switched off only for disruption reports
     * before the point is removed and forgotten. Without one, the highlight of odvForBottomSheet
     * is switched off. Both paths redraw the map.
     */
    protected void removeCustomPointFromMap() {
        if (customPointOdv != null) {
            if (customPointOdv.hasTag("DisruptionReport"))
                mdvMap.disableHighlight(odvForBottomSheet);
            mdvMap.removePoint(customPointOdv);
            mdvMap.refreshMap();
            customPointOdv = null;
        } else {
            mdvMap.disableHighlight(odvForBottomSheet);
            mdvMap.refreshMap();
        }
    }

    /**
     * Returns null for a null or empty list. Otherwise it builds one text for all trips: a
     * localized header naming the first trip's origin and destination, then for each trip a time
     * line and its events.
     */
    private String createContentForSharing(ArrayList<Trip> trips) {
        String text = null;
        if (trips != null && trips.size() != 0) {
            Trip first = trips.get(0);
            String header = I18n.get("ShareTripsWhatsAppHeader");
            header = header.replaceAll("<ORIGIN>", first.getOrigin().getFullNameWithoutPlatform());
            header = header.replaceAll("<DESTINATION>", first.getDestination().getFullNameWithoutPlatform());
            // The header is followed by a blank line.
            text = "" + header + "\n\n";

            for (int i = 0; i < trips.size(); i++) {
                Trip trip = trips.get(i);
                // Writes the trip summary as date, departure and arrival time in the resource time
                // format, and duration. For example: "<date>, 08:15 - 09:02 (<duration>):".
                text += DateTimeHelper.getDateString(trip.getPlannedDepartureStamp(), null) + ", "
                        + DateTimeHelper.getTimeString(trip.getPlannedDepartureStamp(), getContext().getString(R.string.timeformat)) + " - "
                        + DateTimeHelper.getTimeString(trip.getPlannedArrivalStamp(), getContext().getString(R.string.timeformat)) + " ("
                        + DateTimeHelper.getDurationString(trip.getPlannedDepartureStamp(),
                        trip.getPlannedArrivalStamp(), false) + "):\n\n";
                List<TripEvent> events = TripEvent.generateFromTrip(trip, false);

                for (int j = 0; j < events.size(); j++) {
                    TripEvent event = events.get(j);
                    if (event.getAction() == TripEvent.Action.STARTING_AT) {
                        text += I18n.get("TripAction." + event.getActionName()) + " " + event.getLocation().getFullName() + "\n\n";
                    } else if (event.getAction() == TripEvent.Action.ENTER_VEHICLE) {
                        // Scans forward to the next EXIT_VEHICLE and advances the outer j as it
                        // goes. Events between boarding and alighting, and the exit itself, are
                        // then not visited by the outer loop. For example, [START, ENTER, X, EXIT,
                        // WALK] at j=1 stops j at 3, so the outer loop continues at WALK. Without
                        // an exit, j ends at the last index and no ride line is written.
                        TripEvent exit = null;
                        for (int k = j + 1; k < events.size(); k++) {
                            j++;
                            if (events.get(j).getAction() == TripEvent.Action.EXIT_VEHICLE) {
                                exit = events.get(j);
                                break;
                            }
                        }
                        if (exit != null) {
                            String lineName = event.getDisplayLineName();
                            // The mode name is looked up as "Mot_<mot>". A result equal to the key
                            // or empty counts as no name. For example, a lookup giving "Bus" for
                            // line "12" produces "Bus 12".
                            String motKey = "Mot_" + event.getMot();
                            String motName = I18n.get(motKey);
                            if (!motName.equals(motKey) && motName.length() > 0) {
                                lineName = motName + " " + lineName;
                            }
                            // Writes the ride as boarding time, line, direction and the stops
                            // summary, then "-> " with the exit time and exit stop.
                            text += DateTimeHelper.getTimeString(event.getPlannedTime(), getContext().getString(R.string.timeformat))
                                    + " " + lineName
                                    + " " + event.getTowardsText()
                                    + setPassedStops(event)
                                    + "\n -> " + DateTimeHelper.getTimeString(exit.getPlannedTime(), getContext().getString(R.string.timeformat))
                                    + " " + exit.getLocation().getFullName()
                                    + "\n\n";
                        }
                    } else if (event.getAction() == TripEvent.Action.WALK) {
                        // Writes a walk as the action with its location, then the footpath summary
                        // in parentheses. A blank line follows only when no turn instructions come
                        // after it.
                        text += I18n.get("TripAction." + event.getActionName()) + " " + event.getLocation().getFullName() + "\n";
                        text += "(" + setWalkingInformationForSharing(event) + ")\n";
                        if (event.getChildEvents().size() == 0) {
                            text += "\n";
                        }

                        DecimalFormat df = new DecimalFormat("0.00");
                        for (int k = 0; k < event.getChildEvents().size(); k++) {
                            TripEvent pred;
                            // Every instruction after the first starts with "After <distance>",
                            // using the previous instruction's distance. For example, a previous
                            // distance of 120 m gives "120m", or "0.07mi." in feet mode.
                            if (k == 0) {
                                pred = null;
                            } else {
                                pred = event.getChildEvents().get(k - 1);
                            }
                            TripEvent ti = event.getChildEvents().get(k);
                            text += "    - ";
                            if (pred != null) {
                                String dist = I18n.get("TurnInstruction.After");
                                // Only the exact value "ft" selects miles; any other unit setting
                                // prints metres.
                                if ("ft".equals(AppConfig.getInstance().App_UnitOfLength)) {
                                    dist = dist.replaceAll("<distance>", (df.format(convertMetersToMiles(pred.getDistance())) + "mi."));
                                } else {
                                    dist = dist.replaceAll("<distance>", pred.getDistance() + "m");
                                }
                                text += dist + " ";
                            }

                            String action = I18n.get("TripAction." + ti.getActionName());
                            // The "WithLocation" text is used only when the instruction has a
                            // location with a non-empty name and the key exists.
                            if (ti.getLocation() != null && ti.getLocation().getFullName().length() > 0 && I18n.has("TripAction." + ti.getActionName() + ".WithLocation")) {
                                action = I18n.get("TripAction." + ti.getActionName() + ".WithLocation");
                            }

                            // Only when the default locale's display language is "English", the
                            // first letter is lowercased, e.g. "Turn left" becomes "turn left".
                            // Texts of one character stay unchanged.
                            if (action.length() > 1 && Locale.getDefault().getDisplayLanguage().equals("English")) {
                                action = action.substring(0, 1).toLowerCase() + action.substring(1);
                            }

                            text += action + " " + ti.getLocation().getFullName() + "\n";
                        }
                    }
                }
                // A separator goes between trips, never after the last one.
                if (i < trips.size() - 1) {
                    text += "\n----\n";
                }
            }
        }
        return text;
    }

    /**
     * Builds the walk summary as the footpath label, then distance and duration. For example, 350
     * m with a duration gives "Footpath: 350 Meters, <duration>", and with duration parentheses on
     * the duration is wrapped in them.
     */
    private String setWalkingInformationForSharing(TripEvent tripEvent) {
        StringBuilder sb = new StringBuilder();

        sb.append(I18n.get("Footpath"));

        int distance = tripEvent.getDistance();
        if (distance > 0) {
            if ("ft".equals(AppConfig.getInstance().App_UnitOfLength)) {
                DecimalFormat df = new DecimalFormat("0.00");
                sb.append(": ");
                sb.append(df.format(convertMetersToMiles(distance)));
                sb.append(" ");
                sb.append(I18n.get("Miles"));
            } else {
                sb.append(": ");
                sb.append(distance);
                sb.append(" ");
                sb.append(I18n.get("Meters"));
            }
        }

        long duration = tripEvent.getDuration();
        // The comma is written only when a distance came before, but the space always is. With
        // distance 0 the result is "Footpath <duration>", and with neither value just "Footpath".
        if (duration > 0) {
            if (distance > 0)
                sb.append(",");
            sb.append(" ");
            if (AppConfig.getInstance().TripView_ShowDurationWithJustNumbers) {
                String durationString = DateTimeHelper.getDurationStringJustNumbers(duration);
                sb.append(durationString);
            } else {
                String durationString = DateTimeHelper.getDurationString(duration, false);
                if (AppConfig.getInstance().TripView_ShowDurationParenthesis) {
                    sb.append("(");
                    sb.append(durationString);
                    sb.append(")");
                } else {
                    sb.append(durationString);
                }
            }
        }

        return sb.toString();
    }

    /**
     * Converts metres to feet, then feet to miles. The result never drops below 0.01, so short,
     * zero or negative distances print as 0.01 rather than 0.00. For example, 1609.344 m gives 1.0
     * and 5 m gives 0.01.
     */
    public double convertMetersToMiles(double distance) {
        double miles = distance * 3.2808399 / 5280.0;
        if (miles < 0.01) {
            miles = 0.01;
        }
        return miles;
    }

    /**
     * Builds " (N stops, duration)" for a ride, where N is the number of child events plus one. 3
     * child events give 4 stops. Without child events it returns an empty string.
     */
    private String setPassedStops(TripEvent tripEvent) {
        String result;
        if (tripEvent.hasChildEvents()) {
            ArrayList<TripEvent> childEvents = tripEvent.getChildEvents();
            long duration = -1;
            // Duration runs from this event to its successor. A CONNECTION_INFO_97 successor is
            // measured by its location's real time. Without a successor it stays -1.
            if (tripEvent.getSuccessor() != null) {
                if (tripEvent.getSuccessor().getAction() == TripEvent.Action.CONNECTION_INFO_97) {
                    duration = (tripEvent.getSuccessor().getLocation().getRealTime() - tripEvent.getTime());
                } else {
                    duration = (tripEvent.getSuccessor().getTime() - tripEvent.getTime());
                }
            }

            StringBuilder sb = new StringBuilder();
            sb.append(" (");
            sb.append(childEvents.size() + 1);
            sb.append(" ");
            sb.append(getString(R.string.stops));
            sb.append(",");
            // Zero or negative durations are left out, and the text then ends with the comma
            // before ")".
            if (duration > 0) {
                sb.append(" ");
                if (AppConfig.getInstance().TripView_ShowDurationWithJustNumbers) {
                    String durationString = DateTimeHelper.getDurationStringJustNumbers(duration);
                    sb.append(durationString);
                } else {
                    String durationString = DateTimeHelper.getDurationString(duration, false);
                    if (AppConfig.getInstance().TripView_ShowDurationParenthesis) {
                        sb.append("(" + durationString + ")");
                    } else {
                        sb.append(durationString);
                    }
                }
            }
            sb.append(")");
            result = sb.toString();
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Shares one trip as plain text through the system chooser, titled by menu_share. The text
     * comes from createContentForSharing.
     */
    protected void shareTrip(Trip trip) {
        ArrayList<Trip> trips = new ArrayList<Trip>();
        trips.add(trip);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, createContentForSharing(trips));
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.menu_share)));
    }

    /**
     * StateManager is switched to "DateTime" while the dialog is open and back to StateManagerKey
     * on dismiss. The dialog starts at the stored DateTime, or now when none is stored, with the
     * stored arrival choice. suppressDepArr hides the departure/arrival toggle.
     */
    public void showDateTimeDialog(boolean suppressDepArr) {
        StateManager.getInstance().changeToState("DateTime");
        Calendar cal = Calendar.getInstance();

        Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
        if (dt == null)
            dt = System.currentTimeMillis();
        cal.setTimeInMillis(dt);

        String depArr = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
        boolean isArrival;
        if (depArr != null && depArr.equals("arr"))
            isArrival = true;
        else
            isArrival = false;

        CompanionDateTimePickerDialog dialog =
                new CompanionDateTimePickerDialog(getContext(), dt, isArrival, 1);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setShowDepArrToggle(!suppressDepArr);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                StateManager.getInstance().changeToState(StateManagerKey);
            }
        });

        dialog.setListener(new CompanionDateTimePickerDialog.DatePickerDialogListener() {
            @Override
            public void datePickerDoneButtonClicked(Date selectedDate, boolean didChangeDate, boolean isArrival) {
                // The departure-or-arrival choice is saved on every Done, even when the date did
                // not change.
                if (isArrival)
                    GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "arr");
                else
                    GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "dep");

                // A timestamp of -1 removes the stored date-time, which setDateTimeText shows as
                // "now". An unchanged date saves nothing and does not call dateTimeChanged.
                if (selectedDate.getTime() == -1) {
                    GlobalDataManager.getInstance().removeGlobalValue("DateTime");
                    dateTimeChanged();
                } else if (didChangeDate) {
                    GlobalDataManager.getInstance().saveGlobalValue("DateTime", selectedDate.getTime());
                    dateTimeChanged();
                }

                // The dialog can outlive the fragment, so the label is refreshed only while it is
                // still added.
                if (isAdded())
                    setDateTimeText();

            }
        });
        dialog.show();
    }

    /**
     * Same flow as the other overload, but whether to hide the toggle is read from the
     * "DateTimeSupressDepArr" global. It defaults to false and must hold a Boolean for the cast to
     * succeed.
     */
    public void showDateTimeDialog() {
        StateManager.getInstance().changeToState("DateTime");
        Calendar cal = Calendar.getInstance();

        Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
        if (dt == null)
            dt = System.currentTimeMillis();
        cal.setTimeInMillis(dt);

        boolean suppressDepArr = false;
        if (GlobalDataManager.getInstance().hasGlobalValue("DateTimeSupressDepArr")) {
            suppressDepArr = (boolean) GlobalDataManager.getInstance().getGlobalValue("DateTimeSupressDepArr");
        }
        String depArr = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
        boolean isArrival;
        if (depArr != null && depArr.equals("arr"))
            isArrival = true;
        else
            isArrival = false;


        CompanionDateTimePickerDialog dialog =
                new CompanionDateTimePickerDialog(getContext(), dt, isArrival, 1);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setShowDepArrToggle(!suppressDepArr);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                StateManager.getInstance().changeToState(StateManagerKey);
            }
        });

        dialog.setListener(new CompanionDateTimePickerDialog.DatePickerDialogListener() {
            @Override
            public void datePickerDoneButtonClicked(Date selectedDate, boolean didChangeDate, boolean isArrival) {
                if (isArrival)
                    GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "arr");
                else
                    GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "dep");

                if (selectedDate.getTime() == -1) {
                    GlobalDataManager.getInstance().removeGlobalValue("DateTime");
                    dateTimeChanged();
                } else if (didChangeDate) {
                    GlobalDataManager.getInstance().saveGlobalValue("DateTime", selectedDate.getTime());
                    dateTimeChanged();
                }

                if (isAdded())
                    setDateTimeText();

            }
        });
        dialog.show();
    }

    /**
     * Called after every Done that stored or cleared the date-time.
     */
    protected void dateTimeChanged() {
        // Hook for subclasses
    }

    /**
     * Preselects the stored Origin, Destination or Via point that matches the type, if any. The
     * suggest page is handed to the controller as a lower page; unlike the other lower pages here,
     * no back-stack parameter is set.
     */
    protected void showOdvSuggestFragment(OdvSuggestFragment2.OdvSuggestType type) {
        Odv odv = null;
        if (type == OdvSuggestFragment2.OdvSuggestType.ORIGIN)
            odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
        else if (type == OdvSuggestFragment2.OdvSuggestType.DESTINATION)
            odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
        else if (type == OdvSuggestFragment2.OdvSuggestType.VIA)
            odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("Via");

        OdvSuggestFragment2 odvSuggestFragment = new OdvSuggestFragment2(getAppFragmentController(), type);
        if (odv != null)
            odvSuggestFragment.setPreselectedOdv(odv);
        Command cmd = new Command("SHOW_LOWER_PAGE");
        cmd.setParameter("PARAMETER_PAGE", odvSuggestFragment);
        getAppFragmentController().onCommandTriggered(this, cmd);
    }

    /**
     * Builds the label as Departure or Arrival, then either "Now" or date and time. Arrival is
     * used only when a value is stored, it is not "dep", and showAlwaysDeparture is false. For
     * example, no stored date gives "<Departure>  <Now>", with the time part's own leading space.
     * dateTimeTextView is not assigned in this class and must be set first.
     */
    protected void setDateTimeText(boolean showAlwaysDeparture) {
        Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
        String depOrArr = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");

        String dateString = DateTimeHelper.getDateString(dt != null ? dt : System.currentTimeMillis(), null);
        StringBuilder sb = new StringBuilder();
        String timeString = "";
        if (depOrArr != null && !depOrArr.equals("dep") && !showAlwaysDeparture) {
            sb.append(getResources().getString(R.string.arrival));
            sb.append(" ");
        } else {
            sb.append(getResources().getString(R.string.departure));
            sb.append(" ");
        }

        if (dt == null)
            timeString += " " + I18n.get("Now");
        else {
            sb.append(dateString);
            sb.append(" ");
            timeString += " " + DateTimeHelper.getTimeString(dt, null);
        }

        sb.append(timeString);
        dateTimeTextView.setText(sb.toString());
    }

    protected void setDateTimeText() {
        setDateTimeText(false);
    }

    /**
     * Records the point so removeCustomPointFromMap can remove it later, then draws it.
     */
    protected void showCustomPointOnMap(Odv odv) {
        customPointOdv = odv;
        mdvMap.addPoint(odv);
    }

    /**
     * The map and its buttons are stopped only if initMap created the map. The on-demand location
     * listener is unregistered in either case.
     */
    protected void stopMap() {
        if (mdvMap != null) {
            mapButtonLayout.setVisibility(View.GONE);
            mdvMap.stopMap();
        }
        GlobalDataManager.getInstance().removeLocationListener(currentLocationOnDemandListener);
    }

    /**
     * The settings page is marked with "LowerPage" and added to the back stack. The flag is set
     * after the command has been handed to the controller.
     */
    protected void openSettingsFragmentAsLowerPage() {
        SettingsFragment fragment = new SettingsFragment(getAppFragmentController());
        Bundle bundle = new Bundle();
        bundle.putBoolean("LowerPage", true);
        fragment.setArguments(bundle);

        Command cmd = new Command("SHOW_LOWER_PAGE");
        cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
        cmd.setParameter("PARAMETER_PAGE", fragment);
        getAppFragmentController().onCommandTriggered(this, cmd);
        isSettingsButtonClicked = true;
    }

    @Override
    public void onPause() {
        // Unregisters the current-position listener, so no stop search starts while the fragment
        // is paused.
        super.onPause();
        isSettingsButtonClicked = false;
        GlobalDataManager.getInstance().removeLocationListener(currentPositionListener, false);
    }

    /**
     * Relies on getToolbarCustomView, which returns null in this class. A subclass must override
     * it before this method is called. A tap on the banner opens settings as a lower page.
     */
    protected void createChangedSettingsLayout() {
        changedSettingsLayout = (LinearLayout) getToolbarCustomView().findViewById(R.id.mot_options_layout);
        int backgroundColor = CompanionAppConfig.getInstance().Color_Customizer.getChangedSettingsColor(getContext());
        changedSettingsLayout.setBackgroundColor(backgroundColor);
        changedSettingsTextView = (TextView) getToolbarCustomView().findViewById(R.id.mot_options_text);

        changedSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettingsFragmentAsLowerPage();
            }
        });
    }

    protected View getToolbarCustomView() {
        return null;
    }

    /**
     * Does nothing before createChangedSettingsLayout has run. A summary that differs, ignoring
     * case, from the last one marks the route for recalculation. For example, going from "" to a
     * non-empty summary sets the flag. The summary is shown only when non-empty and allowed.
     * Otherwise the default label is shown if configured, or the banner is hidden.
     */
    protected void resetChangedSettings(boolean showIfAnythingChanged) {
        if (changedSettingsLayout != null) {
            String text = ProfileManager.getInstance().getChangedSettingsText();
            if (!changedSettingsText.equalsIgnoreCase(text))
                reCalculateAfterChangedSettings = true;
            changedSettingsText = text;
            if (changedSettingsText.length() > 0 && showIfAnythingChanged) {
                changedSettingsLayout.setVisibility(View.VISIBLE);
                changedSettingsTextView.setText(changedSettingsText);
            } else {
                if (AppConfig.getInstance().Settings_ShowSettingsInfoOnTripsFragment) {
                    changedSettingsLayout.setVisibility(View.VISIBLE);
                    changedSettingsTextView.setText(getResources().getString(R.string.default_settings_label));
                } else {
                    changedSettingsLayout.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Dragging is allowed again because setBottomSheetBehaviour may have turned it off. The custom
     * point or highlight is removed after the sheet is told to hide.
     */
    protected void closePointSheet() {
        bottomSheetStatus = defaultStatus;
        bottomSheetBehavior.setAllowUserDragging(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        removeCustomPointFromMap();
    }

    /**
     * setBottomSheetBehaviour reads odvForBottomSheet, not the argument, so
     * prepareBottomSheetForVeloc must have run first. The header uses the same layout as the point
     * sheet with its action row hidden. A configured customizer replaces the standard header
     * filling.
     */
    protected void showVelocSheet(final Odv odv) {
        bottomSheetHeaderLayout.removeAllViews();
        bottomSheetContentLayout.removeAllViews();
        setBottomSheetBehaviour();
        getBottomSheetViews(R.id.bottom_sheet_handler_layout).setVisibility(View.GONE);

        LinearLayout odvBottomSheetView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.bottomsheet_odv_header,
                bottomSheetHeaderLayout, false);
        odvBottomSheetView.findViewById(R.id.close_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePointSheet();
            }
        });
        odvBottomSheetView.findViewById(R.id.bottom_sheet_action_layout).setVisibility(View.GONE);
        ImageView odvIcon = (ImageView) odvBottomSheetView.findViewById(R.id.point_icon);
        TextView odvName = (TextView) odvBottomSheetView.findViewById(R.id.point_name);
        TextView delayTextView = (TextView) odvBottomSheetView.findViewById(R.id.point_place_name);

        if (CompanionAppConfig.getInstance().Veloc_BottomSheetCustomizer != null)
            CompanionAppConfig.getInstance().Veloc_BottomSheetCustomizer.customizeHeader(odvBottomSheetView, odv);
        else
            standardVelocHeaderCustomization(odvName, delayTextView, odvIcon, odv);

        bottomSheetHeaderLayout.addView(odvBottomSheetView);

        // The vehicle is highlighted on the map. removeCustomPointFromMap switches the highlight
        // off again when the sheet closes or changes.
        mdvMap.enableHighlight(odv);

        boolean addHandlerHeight = false;
        final int totalPeekHeight = calculatePeakHeightForVelocSheet(addHandlerHeight);

        // Peek height and collapsed state are applied 200 ms later through the header's message
        // queue, after the header view has been added.
        bottomSheetHeaderLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomSheetBehavior.setPeekHeight(totalPeekHeight);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                Log.d("KA", "postDelay: ");
            }
        }, 200);
    }

    /**
     * The icon is tried in order: the configured icon customizer, then "map_type_<type>", then the
     * bare type name. The delay text starts as the description and is replaced by the first tag
     * containing "DELAY_", with that prefix then removed.
     */
    protected void standardVelocHeaderCustomization(TextView headerNameView, TextView delayTextView, ImageView odvIcon, Odv odv) {
        Bitmap icon = null;
        if (AppConfig.getInstance().Map_IconCustomizer != null) {
            icon = AppConfig.getInstance().Map_IconCustomizer.generateVelocIcon(odv, getContext());
        }
        if (icon == null) {
            icon = ImageHelper.getBitmap(getContext(), "map_type_" + odv.getType());
        }
        if (icon == null) {
            icon = ImageHelper.getBitmap(getContext(), odv.getType());
        }

        odvIcon.setImageBitmap(icon);
        headerNameView.setText(getVelocDisplayText(odv));
        // Set Delay text

        String delay = odv.getDescription();
        for (String t : odv.getTags()) {
            if (t.contains("DELAY_")) {
                delay = t;
                break;
            }
        }
        // A vehicle counts as real-time when its type ends with "rt".
        boolean isRealTime = odv.getType().endsWith("rt");
        boolean showDelay = true;
        delay = delay.replace("DELAY_", "").trim();
        // A real-time delay whose digits are all zero is shown as "+0" in green.
        if (isRealTime && delay.replaceAll("\\D", "").matches("0+")) {
            delay = "+0";
            delayTextView.setTextColor(0xff00aa00);
        } else if (delay.contains("-") || delay.contains(I18n.get("Veloc_UnknownVehiclePosition")) || !isRealTime) {
            delayTextView.setTextColor(0xffff0000);
        } else {
            if (delay.contains("+"))
                delayTextView.setTextColor(0xffff0000);
            else {
                showDelay = false;
            }
        }

        // Any delay containing the unknown-position text is replaced by the localized
        // unknown-delay string.
        if (delay.contains(I18n.get("Veloc_UnknownVehiclePosition"))) {
            delay = getResources().getString(R.string.unknown_delay);
        }
        // The delay view is removed from the layout when nothing should be shown.
        if (showDelay && delay != null && delay.length() > 0) {
            delayTextView.setText(delay);
        } else
            delayTextView.setVisibility(View.GONE);

    }

    /**
     * The additional name goes in front unless the name already contains it. For example, "S1" and
     * "Airport" give "S1 Airport", while name "S1 Airport" stays as it is.
     */
    public String getVelocDisplayText(Odv odv) {
        String text;
        if (odv.getAdditionalName() != null && !odv.getName().contains(odv.getAdditionalName())) {
            StringBuilder combinedLineName = new StringBuilder(odv.getAdditionalName());
            combinedLineName.append(" ");
            combinedLineName.append(odv.getName());
            text = combinedLineName.toString();
        } else
            text = odv.getName();
        return text;
    }

    /**
     * Rebuilds the point sheet for the given point and finally moves it to the requested state.
     * setBottomSheetBehaviour and the tap-toggle check read odvForBottomSheet, so a prepare call
     * must come first. The start, destination and departure buttons call the overridable useOdvAs
     * methods.
     */
    protected void showPointSheet(Odv odv, int state) {

        bottomSheetHeaderLayout.removeAllViews();
        bottomSheetContentLayout.removeAllViews();
        setBottomSheetBehaviour();
        getBottomSheetViews(R.id.bottom_sheet_handler_layout).setVisibility(View.GONE);

        LinearLayout odvBottomSheetView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.bottomsheet_odv_header,
                bottomSheetHeaderLayout, false);
        odvBottomSheetView.findViewById(R.id.close_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePointSheet();
            }
        });
        ImageView odvIcon = (ImageView) odvBottomSheetView.findViewById(R.id.point_icon);

        // Icon lookup order: "bottom_sheet_type_<type>", then "map_type_<type>", then either
        // "stop<majorMot>" when major-mode icons are configured or the bare type name.
        Bitmap icon = ImageHelper.getBitmap(getContext(), "bottom_sheet_type_" + odv.getType());
        if (icon == null) {
            icon = ImageHelper.getBitmap(getContext(), "map_type_" + odv.getType());
        }
        if (icon == null && AppConfig.getInstance().Odv_UseMajorMOTForIcon) {
            icon = ImageHelper.getBitmap(getContext(), "stop" + odv.getMajorMot());
        } else if (icon == null) {
            icon = ImageHelper.getBitmap(getContext(), odv.getType());
        }

        if (icon == null) {
            if ("bus_point".equals(odv.getType())) {
                icon = ImageHelper.getBitmap(getContext(), odv.getType());
            }
        }

        odvIcon.setImageBitmap(icon);
        TextView odvName = (TextView) odvBottomSheetView.findViewById(R.id.point_name);
        odvName.setText(odv.getNameWithoutPlatform());
        TextView odvPlaceame = (TextView) odvBottomSheetView.findViewById(R.id.point_place_name);
        odvPlaceame.setText(odv.getPlaceName());
        // Disruption reports show their description instead of the place name, and a fixed delay
        // icon.
        if (odv.hasTag("DisruptionReport")) {
            odvPlaceame.setText(odv.getDescription());
            odvIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "delay_on_map"));
        }

        View startPoint = odvBottomSheetView.findViewById(R.id.start_point);
        startPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the subclass has used the point, any custom point is taken off the map.
                useOdvAsStartPoint(odv);
                removeCustomPointFromMap();
            }
        });

        View destinationPoint = odvBottomSheetView.findViewById(R.id.destination_point);
        destinationPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useOdvAsDestinationPoint(odv);
                removeCustomPointFromMap();
            }
        });

        View departurePoint = odvBottomSheetView.findViewById(R.id.use_departure);
        departurePoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useOdvAsDeparturePoint(odv);
            }
        });

        bottomSheetHeaderLayout.addView(odvBottomSheetView);

        // Only stop points get a header that toggles between collapsed and expanded when tapped.
        if (Odv.TYPE_ODV_STOP.equalsIgnoreCase(odvForBottomSheet.getType()) || Odv.TYPE_ODV_ANY_STOP.equalsIgnoreCase(odvForBottomSheet.getType())) {
            odvBottomSheetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    else {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            });
        }
        boolean addHandlerHeight = false;
        // Departures load right away when two-step departures are off, the point is a stop, a
        // coordinate is -1, or the type is in the ignore list. For example, with two-step on, a
        // non-stop type outside the list and valid coordinates, no list, no handler and a smaller
        // peek height.
        if (!AppConfig.getInstance().DepartureRequest_UseTwoStepDepartures
                || odv.getType().equals(Odv.TYPE_ODV_STOP) || odv.getType().equals(Odv.TYPE_ODV_ANY_STOP)
                || odv.getCoordX() == -1 || odv.getCoordY() == -1
                || AppConfig.getInstance().DepartureRequest_IgnoreTwoStepDeparturesForTypes.contains(odv.getType())) {
            addHandlerHeight = true;
            getBottomSheetViews(R.id.bottom_sheet_handler_layout).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            // A fresh adapter is made for each point, so departures of an earlier stop never mix
            // in.
            bottomsheetDeparturesRVAdapter = new SegmentedDeparturesRVAdapter();
            bottomsheetDeparturesRVAdapter.setSingleStop(true);
            bottomsheetDeparturesRVAdapter.setShowDistance(false);
            bottomsheetDeparturesRVAdapter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    departureClickedFromBottomSheet(((DepartureView) view).getDeparture());
                }
            });

            recyclerView.setAdapter(bottomsheetDeparturesRVAdapter);
            stopForDepartures = odv;

            // Asks for 30 departures with assigned stops allowed, which takes the helper's
            // "WithoutProxFootwalk" request.
            requestDeparturesForStop(30, true);
        }
        // The handler height is counted only when the departures list is shown.
        final int totalPeekHeight = calculatePeakHeightForBottomSheet(addHandlerHeight);
        bottomSheetHeaderLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomSheetBehavior.setPeekHeight(totalPeekHeight);
                bottomSheetBehavior.setState(state);
            }
        }, 200);
    }

    protected void showPointSheet(Odv odv) {
        showPointSheet(odv, BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Only departures with notes at or above the minimum alert priority react to a tap. Notes,
     * reports, line and departure stop are stored as globals before the note details page is
     * pushed onto the back stack. openBottomSheetAfterNotesDetail later reads the stored stop.
     */
    private void departureClickedFromBottomSheet(Departure item) {
        if (Note.hasNotes(item.getNotes(), Note.MINIMUM_ALERT_PRIORITY)) {
            GlobalDataManager.getInstance().saveGlobalValue("SelectedDisruptions", item.getNotes());
            GlobalDataManager.getInstance().saveGlobalValue("SelectedReports", item.getReports());
            GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", item.getLine());
            GlobalDataManager.getInstance().saveGlobalValue("OpenedBottomSheetStopOdv", item.getDeparturePoint());

            NoteDetailsFragment fragment = new NoteDetailsFragment(getAppFragmentController());

            Command cmd = new Command("SHOW_LOWER_PAGE");
            cmd.setParameter("PARAMETER_PAGE", fragment);
            cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
            getAppFragmentController().onCommandTriggered(this, cmd);
        }
    }

    /**
     * Reopens the stop sheet expanded, once, after the note details page. Removing the global
     * stops a second call from reopening it. The map move is posted to rootView's queue so it runs
     * after the current layout pass.
     */
    protected void openBottomSheetAfterNotesDetail() {
        if (GlobalDataManager.getInstance().hasGlobalValue("OpenedBottomSheetStopOdv")) {
            final Odv bottomSheetStopOdv = (Odv) GlobalDataManager.getInstance().getGlobalValue("OpenedBottomSheetStopOdv");
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    mdvMap.setViewport(bottomSheetStopOdv, AppConfig.getInstance().Map_Surroundings_MinZoomlevel);
                }
            });
            prepareBottomSheetForOdv(bottomSheetStopOdv);
            showPointSheet(bottomSheetStopOdv, BottomSheetBehavior.STATE_EXPANDED);
            GlobalDataManager.getInstance().removeGlobalValue("OpenedBottomSheetStopOdv");
        }
    }

    /**
     * One LayoutParams instance is given both to the toolbar and to toolbarContainer.
     * toolbarContainer is not assigned in this class and must be set first. Flag 0 pins the
     * toolbar; enter-always with scroll lets it scroll away and come back.
     */
    protected void changeAppBarScrollability(boolean canScroll) {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.main_toolbar);
        final AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        if (canScroll) {
            p.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        } else {
            p.setScrollFlags(0);
        }
        toolbar.setLayoutParams(p);
        toolbarContainer.setLayoutParams(p);
    }

    /**
     * Unregisters each listener from all sensors; a null varargs array is skipped.
     */
    protected void unRegisterOrientationSensor(SensorEventListener... listeners) {
        if (listeners != null) {
            SensorManager sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            for (SensorEventListener listener : listeners)
                sensorManager.unregisterListener(listener);
        }
    }

    /**
     * The field is prefilled with the current label and the cursor placed at its end. Both OK and
     * cancel reload the list from the profile and hide the keyboard. OK saves the trimmed text.
     * Touches outside do not cancel, and the keyboard is forced open once the field gains focus.
     */
    protected void showRenameDialog(final FavoriteOdv odv) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(I18n.get("Rename"));
        final EditText edit = new EditText(getActivity());
        edit.setSingleLine();
        edit.setText(odv.getLabel());
        edit.setSelection(edit.getText().length());
        builder.setView(edit);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                reloadOdvList();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            }
        });

        builder.setPositiveButton(I18n.get("Ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String text = edit.getText().toString().trim();
                ProfileManager.getInstance().updateFavoriteOdv(odv, text);
                reloadOdvList();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            }
        });

        final AlertDialog dialog = builder.create();
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void swipeLeft(Object o) {
        // The place is removed from both the favourites and the history in the profile.
        ProfileManager.getInstance().removeFavoriteOdv(((FavoriteOdv) o));
        ProfileManager.getInstance().removeLastOdv(((FavoriteOdv) o));
    }

    @Override
    public void swipeRight(Object o) {
        showRenameDialog((FavoriteOdv) o);
    }

    @Override
    public void onLongPressed(OdvView source) {
    }

    /**
     * isFavorite is the state before the toggle. True unpins the place: it is moved to the last
     * favourite slot, that slot is redrawn and then decremented, and the list is rebuilt. False
     * pins it into the slot after the last favourite. For example, with favouriteLastIndex 1,
     * pinning the row at 4 moves it to 2 and sets the index to 2.
     */
    @Override
    public void onStateToggled(OdvView source, boolean isFavorite) {
        if (source != null && source.getOdv() != null && source.getOdv() instanceof FavoriteOdv) {
            FavoriteOdv odv = (FavoriteOdv) source.getOdv();
            if (isFavorite) {
                ProfileManager.getInstance().removeFavoriteOdv(odv);
                odv.setPinned(false);
                int index = odvHistoryFavouriteRVAdapter.getIndex(odv);
                odvHistoryFavouriteRVAdapter.updateFavoriteOdvPosition(index, odvHistoryFavouriteRVAdapter.favouriteLastIndex);
                odvHistoryFavouriteRVAdapter.notifyItemChanged(odvHistoryFavouriteRVAdapter.favouriteLastIndex--);
                reloadOdvList();
            } else {
                ProfileManager.getInstance().updateFavoriteOdv(odv, "");
                odv.setPinned(true);
                int index = odvHistoryFavouriteRVAdapter.getIndex(odv);
                odvHistoryFavouriteRVAdapter.updateFavoriteOdvPosition(index, ++odvHistoryFavouriteRVAdapter.favouriteLastIndex);
                odvHistoryFavouriteRVAdapter.notifyItemChanged(odvHistoryFavouriteRVAdapter.favouriteLastIndex);
            }
        }
    }

    /**
     * A set point shows its name without platform on the selected background. A null point clears
     * the text and uses the default background. setBackground needs API 16, so older versions use
     * setBackgroundDrawable.
     */
    protected void setTextField(Odv odv, TextView field) {
        if (odv != null) {
            field.setText(odv.getFullNameWithoutPlatform());
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.trip_overview_textfield_backround_selected);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                field.setBackground(drawable);
            } else {
                field.setBackgroundDrawable(drawable);
            }
        } else {
            field.setText("");
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.trip_overview_textfield_backround);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                field.setBackground(drawable);
            } else {
                field.setBackgroundDrawable(drawable);
            }
        }
    }

    /**
     * The sheet closes only while it shows a point. Subclasses override this to act on the point.
     */
    protected void useOdvAsDeparturePoint(Odv odv) {
        if (bottomSheetStatus == STATUS_ODV)
            closePointSheet();

    }

    protected void updateMapCopyright(MapType mapType) {
        if (mapCopyright != null) {
            Spanned osmText = Html.fromHtml("\u00a9<a href=\"http://www.openstreetmap.org/copyright\">OpenStreetMap</a>-" + getResources().getString(R.string.osm_contributors));
            if (AppConfig.getInstance().Map_Copyright == null) {
                if ("map".equals(mapType.getCacheName()) && AppConfig.getInstance().Map_OSM_Layer1_Copyright != null) {
                    if ("OSM".equalsIgnoreCase(AppConfig.getInstance().Map_OSM_Layer1_Copyright)) {
                        mapCopyright.setText(osmText);
                    } else {
                        mapCopyright.setText(AppConfig.getInstance().Map_OSM_Layer1_Copyright);
                    }
                }
                if ("sat".equals(mapType.getCacheName())) {
                    mapCopyright.setText(Html.fromHtml(AppConfig.getInstance().Map_Satellite_Layer1_Copyright));
                }
            } else if ("OSM".equalsIgnoreCase(AppConfig.getInstance().Map_Copyright) || "OSM".equalsIgnoreCase(AppConfig.getInstance().Map_MapTypes)) {
                mapCopyright.setText(osmText);
                mapCopyright.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                mapCopyright.setText(Html.fromHtml(AppConfig.getInstance().Map_Copyright));
            }
            mapCopyright.setVisibility(View.VISIBLE);
        }
    }

    protected void useOdvAsDestinationPoint(Odv odv) {
        if (bottomSheetStatus == STATUS_ODV)
            closePointSheet();
    }

    protected void useOdvAsStartPoint(Odv odv) {
        if (bottomSheetStatus == STATUS_ODV)
            closePointSheet();
    }

    /**
     * Any aborted request reported to this listener is treated as an unavailable current position,
     * and the use-current-location flag is cleared.
     */
    @Override
    public void onAborted(HttpRequest httpRequest) {
        handleCurrentPositionNotFound();
        GlobalDataManager.getInstance().removeGlobalValue("UseCurrentLocation");
    }

    @Override
    public void onContentUpdate(HttpRequest httpRequest) {
    }

    /**
     * Only stop-finder answers are handled. The first match becomes the origin through setOrigin,
     * and no match counts as no position. The use-current-location flag is cleared in both cases.
     */
    @Override
    public void onResponseReceived(HttpRequest httpRequest) {
        if (httpRequest instanceof StopFinderRequest) {
            StopFinderRequest stopFinderRequest = (StopFinderRequest) httpRequest;
            if (stopFinderRequest.getPossibleMatches().size() > 0) {
                setOrigin(stopFinderRequest.getPossibleMatches().get(0));
                GlobalDataManager.getInstance().removeGlobalValue("UseCurrentLocation");

            } else {
                GlobalDataManager.getInstance().removeGlobalValue("UseCurrentLocation");
                handleCurrentPositionNotFound();
            }
        }
    }

    protected abstract void setOriginToCurrentPosition();

    /**
     * Hook that receives the stop found for the current position; empty here.
     */
    protected void setOrigin(Odv odv) {

    }

    /**
     * Tab identifiers whose getValue returns 0 to 4 in declaration order.
     */
    enum SelectedTab {
        MAP_TAB(0), PLACES_TAB(1), CONNECTIONS_TAB(2), LIST_VIEW(3), GRAPHIC_VIEW(4);
        private int mValue;

        SelectedTab(int Value) {
            mValue = Value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Does nothing unless the fragment is added, and builds the dialog on the UI thread. A
     * label/action count mismatch throws inside that posted code, not at the caller. If either
     * list is null, no extra buttons are added. Cancelling the dialog counts as the new button.
     */
    public void generateErrorDialog(final String title, final String description, final ArrayList<String> actionLabels, final ArrayList<Runnable> actions) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();

                    // custom dialog
                    final LinearLayout dialogLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_route_fragment_error, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(dialogLayout);

                    final AlertDialog dialog = builder.create();

                    TextView titleTextView = (TextView) dialogLayout.findViewById(R.id.menu_dialog_title);
                    titleTextView.setText(title);

                    TextView descriptionTextView = (TextView) dialogLayout.findViewById(R.id.menu_dialog_description);
                    descriptionTextView.setText(description);

                    LinearLayout additionalButtonsLayout = (LinearLayout) dialogLayout.findViewById(R.id.menu_dialog_additional_buttons_layout);
                    if (actionLabels != null && actions!=null) {
                        if (actionLabels.size() != actions.size())
                            throw new IllegalArgumentException("Number of action labels does not match number of actions!");
                        for (int i = 0; i< actions.size(); i++) {
                            final Button button = new Button(getContext());
                            // A final copy of the loop index lets each button's listener run the
                            // action at its own position before dismissing.
                            final int index = i;
                            button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            button.setGravity(Gravity.CENTER);
                            button.setTransformationMethod(null);
                            button.setPadding(0,5,0,5);
                            button.setText(actionLabels.get(i));
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Runnable runnable = actions.get(index);
                                    runnable.run();
                                    dialog.dismiss();
                                }
                            });
                            additionalButtonsLayout.addView(button);
                        }
                    }

                    // new button
                    TextView newButton = (TextView) dialogLayout.findViewById(R.id.menu_dialog_new);
                    newButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            errorDialogNewButtonClicked();
                            dialog.dismiss();
                        }
                    });

                    // refresh button
                    TextView refreshButton = (TextView) dialogLayout.findViewById(R.id.menu_dialog_restart);

                    refreshButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            errorDialogRefreshButtonClicked();
                            dialog.dismiss();
                        }
                    });
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            errorDialogNewButtonClicked();
                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    /**
     * Hook for the dialog's restart button; empty here.
     */
    protected void errorDialogRefreshButtonClicked() {

    }

    /**
     * Hook for the dialog's new button and for cancelling the dialog; empty here.
     */
    protected void errorDialogNewButtonClicked() {

    }

    /**
     * Resizes the spacer to 5 dp wide and 15 dp high when collapsed, or 50 dp when expanded. Its
     * layout params must be LinearLayout params for the cast to succeed.
     */
    protected void preLollipopBottomSheetHack(boolean expand) {
        if (bottomSheetHackView != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomSheetHackView.getLayoutParams();
            params.width = UIHelper.convertDpToPixelAsInt(5f, getContext());

            if (!expand) {
                params.height = UIHelper.convertDpToPixelAsInt(15f, getContext());
            } else {
                params.height = UIHelper.convertDpToPixelAsInt(50f, getContext());
            }
            bottomSheetHackView.setLayoutParams(params);
        }
    }
}

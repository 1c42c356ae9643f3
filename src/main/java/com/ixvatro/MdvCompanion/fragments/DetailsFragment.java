/*
 * Shows a detail page with a map and a draggable bottom sheet for one of five modes picked by the
 * "Type" argument: a trip, a departure, a line, a single Odv on the map, or an Odv together with a
 * line's stop sequence. onCreate reads the trip, departure and line from GlobalDataManager and
 * sets defaultStatus; onResume restarts the map and rebuilds the sheet header, the sheet content
 * and the map overlay for that mode; onPause saves the viewport and stops the map. Bottom sheet
 * state changes arrive in onStateChanged, which rebuilds content when the sheet is hidden and
 * saves the collapsed, half-expanded or expanded state for trip and departure modes. Trip event
 * taps become a list of string commands run by handleTripEventCommand. Shifting a partial trip
 * goes through TripHelper and returns through onNewTrip into mergeAndReplaceTrip, and other pages
 * receive data through GlobalDataManager keys and SHOW_PAGE or SHOW_LOWER_PAGE commands.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.hermes.HermesFragment;
import com.ixvatro.MdvCompanion.ui.NoteTeaserView;
import com.ixvatro.MdvCompanion.ui.tripevent.CompanionTripEventView;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.map.MdvMapViewPort;
import com.ixvatro.common.ui.views.tripevent.TripEventContentView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.BookingInfo;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.http.linestop.LineStopsRequest;
import com.ixvatro.efa.http.stat.StatHelper;
import com.ixvatro.efa.http.timetable.TimetableRequest;
import com.ixvatro.efa.http.timetable.TimetableXmlMap;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.sharing.trips.TripCalendarProvider;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ui.views.departure.DepartureView;
import com.ixvatro.efa.ui.views.trip.TripView;
import com.ixvatro.template.CreateDisruptionReport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DetailsFragment extends AbstractRouteFragment implements TripEventContentView.TripEventViewClickListener, TripHelper.TripListenerListener {

    /**
     * Both constructors assign this tag to sectionTag.
     */
    public static final String TAB_TAG = "details";
    /**
     * The five TYPE_ constants are the accepted values of the "Type" fragment argument. Each one
     * picks a defaultStatus in onCreate and a map and sheet setup in onResume. TYPE_TRIP_DETAILS
     * is compared ignoring case everywhere it is checked. The others are compared exactly in most
     * places, so their casing must match.
     */
    public static final String TYPE_TRIP_DETAILS = "TYPE_TRIP_DETAILS";
    public static final String TYPE_DEPARTURE_DETAILS = "TYPE_DEPARTURE_DETAILS";
    public static final String TYPE_LINE_DETAILS = "TYPE_LINE_DETAILS";
    public static final String TYPE_SHOW_ODV_ON_MAP = "TYPE_SHOW_ODV_ON_MAP";
    public static final String TYPE_SHOW_LINE_DETAILS_ODV_ON_MAP = "TYPE_SHOW_LINE_DETAILS_ODV_ON_MAP";
    /**
     * Captured in onPause and reapplied in setTripOnMap after the trip zoom, so coming back to the
     * page restores the last viewport rather than the computed trip zoom. It stays null until the
     * first pause.
     */
    private MdvMapViewPort currentViewPort;
    /**
     * Tracks whether onSlide last showed or hid the share button, so the button is switched only
     * when the 0.85 threshold is crossed. onResume reads it to keep the button hidden after the
     * sheet is rebuilt.
     */
    boolean isExtraLayoutVisible = true;
    private String type;
    private Trip trip;
    private Departure departure;
    private Line line;

    private List<TripEvent> tripEventList;
    private LinearLayout tripDetailTicketLayout;
    private TextView textView;
    private ImageView bottomSheetHandlerIcon;
    /**
     * Set once in onFragmentChanged. After that, onSlide never shows the share button again while
     * the page animates away.
     */
    private boolean exitingFragment = false;
    /**
     * Fallback location for the distance checks that decide whether "create report" is offered. It
     * is used when the current location has no valid coordinates.
     * rememberPositionWhenOpeningTripEvents fills it, and it is set to (-1, -1) when location
     * updates stop.
     */
    private Odv positionWhenOpeningTripDetails = new Odv();
    /**
     * Read from the "OdvToShow" serializable argument, only for the two show-on-map types; it
     * stays null for every other type.
     */
    private Odv odvToShowOnMap;
    /**
     * Created in onCreate with this fragment as listener; it sends the shifted-trip requests whose
     * results come back through onNewTrip and onTripError.
     */
    private TripHelper tripHelper;
    /**
     * One of "normal", "shiftEarlier" or "shiftLater". onNewTrip uses it to decide how to merge a
     * returned trip. Only a non-walk result or onTripError sets it back to "normal".
     */
    protected String tripCalculationMode = "normal";


    /**
     * No-argument constructor. Without a controller, getAppFragmentController is not given one
     * here, so the Command dispatches in this class depend on how the fragment is set up
     * elsewhere.
     */
    public DetailsFragment() {
        sectionTag = TAB_TAG;
    }

    /**
     * The controller passed here is what getAppFragmentController returns, and every page change
     * in this class is sent to it as a Command.
     */
    public DetailsFragment(MdvFragment.AppFragmentController controller) {
        super(controller);
        sectionTag = TAB_TAG;
    }


    /**
     * Builds the fixed header for line mode: the line icon, the name (or the number when there is
     * no name), and "towards" plus the destination. The drag handle is hidden and user dragging is
     * turned off, so the sheet stays at the peek height measured from this header.
     */
    protected void addLineHeaderView() { // line details

        // Old header views are removed first because this runs on every resume and every time the
        // sheet is hidden in the line-ODV status, and headers would otherwise stack up.
        bottomSheetHeaderLayout.removeAllViews();
        bottomSheetHandlerLayout = getBottomSheetViews(R.id.bottom_sheet_handler_layout);
        bottomSheetHandlerLayout.setVisibility(View.GONE);
        bottomSheetBehavior.setAllowUserDragging(false);

        final LinearLayout odvBottomSheetView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.bottomsheet_line_detail_header, bottomSheetHeaderLayout, false);

        View lineHeaderView = getActivity().getLayoutInflater().inflate(R.layout.line_details_header_view, (LinearLayout) odvBottomSheetView.findViewById(R.id.line_info_container), false);

        // getLineIcon can return null; the ImageView then keeps whatever its layout defines.
        Bitmap icon = ImageHelper.getLineIcon(getContext(), line.getName(), line.getNet(), line.getMotType());
        ImageView motIcon = (ImageView) lineHeaderView.findViewById(R.id.mot_icon);
        if (icon != null) {
            motIcon.setImageBitmap(icon);
        }

        TextView lineName = (TextView) lineHeaderView.findViewById(R.id.line_name);
        // When both name and number are null, the TextView keeps its layout text.
        if (line.getName() != null) {
            lineName.setText(line.getName());
        } else if (line.getNumber() != null) {
            lineName.setText(line.getNumber());
        }

        TextView lineDirection = (TextView) lineHeaderView.findViewById(R.id.line_direction);
        lineDirection.setText(I18n.get("towards") + " " + line.getDestination());

        LinearLayout lineInfoContainer = (LinearLayout) odvBottomSheetView.findViewById(R.id.line_info_container);
        lineInfoContainer.addView(lineHeaderView);

        bottomSheetHeaderLayout.addView(odvBottomSheetView);

        // The header's height is only known after layout, so the peek height is set in a one-shot
        // global layout listener. isAlive is checked because a dead observer cannot take
        // listeners.
        ViewTreeObserver viewTreeObserver = odvBottomSheetView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // The listener removes itself first, so later layout passes do not reset the
                    // peek height and sheet state again.
                    odvBottomSheetView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int viewWidth = odvBottomSheetView.getWidth();
                    int viewHeight = odvBottomSheetView.getHeight();

                    int totalHeight = viewHeight;
                    // On Lollipop and later, 24dp is added for the shadow. Example: a header 100px
                    // tall at density 2 gives 100 + 48 = 148px peek height.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        totalHeight += UIHelper.convertDpToPixelAsInt(24, getContext()); // shadow size
                    }

                    bottomSheetBehavior.setPeekHeight(totalHeight);
                    // The state change is posted so it runs after the new peek height has taken
                    // effect. isAdded guards against the fragment being detached in between.
                    bottomSheetHeaderLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                // Line mode always collapses and ignores the saved sheet state.
                                // Making it non-hideable stops a swipe from hiding the only
                                // header.
                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                bottomSheetBehavior.setHideable(false);
                                rootView.requestLayout();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Ignores includeHandler and always returns the minimum ODV header height dimension.
     */
    @Override
    protected int calculatePeakHeightForVelocSheet(boolean includeHandler) {
        return getResources().getDimensionPixelSize(R.dimen.bottom_sheet_odv_header_layout_min_height);
    }

    /**
     * Builds the departure header: a drag handle, a DepartureView, the start/destination or report
     * buttons, a 60dp notes teaser and, if enabled, a button that opens the line's stop sequence.
     * The peek height is the measured header plus the handler height, and the sheet then goes back
     * to its saved state.
     */
    protected void addDepartureHeaderView() { // departure details

        bottomSheetHeaderLayout.removeAllViews();

        bottomSheetBehavior.setAllowUserDragging(true);
        bottomSheetHandlerLayout = getBottomSheetViews(R.id.bottom_sheet_handler_layout);
        bottomSheetHandlerLayout.setVisibility(View.VISIBLE);

        // Tapping the handle expands the sheet from collapsed or half-expanded and collapses it
        // from any other state. The status check makes a stale listener do nothing once the sheet
        // shows other content.
        bottomSheetHandlerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheetStatus == STATUS_DEPARTURE_DETAILS) {
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            }
        });

        // Kept so onStateChanged can switch between the slide-up and slide-down icons.
        bottomSheetHandlerIcon = (ImageView) getBottomSheetViews(R.id.bottom_sheet_handler);

        DepartureView dv = new DepartureView(getContext(), R.layout.departure_view_details_header);
        dv.setDeparture(departure);
        dv.setPadding(5, 0, 5, 0);
        dv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the handle, but turned off in accessibility mode, where
                // getBottomSheetStatus always asks for the expanded state.
                if (bottomSheetStatus == STATUS_DEPARTURE_DETAILS && !((Companion4Activity) getActivity()).isAccesibilityModeOn()) {
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            }
        });

        final LinearLayout odvBottomSheetView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.bottomsheet_departure_detail_header, bottomSheetHeaderLayout, false);
        LinearLayout departureViewContainer = (LinearLayout) odvBottomSheetView.findViewById(R.id.departure_view_container);
        departureViewContainer.addView(dv);

        // checkForAdditionalButtons only offers a button when this same flag is true, so in this
        // branch it returns false and the header button row is hidden.
        if (!AppConfig.getInstance().Departures_Detail_ShowContextMenuOnDetail) {
            boolean hasButton = checkForAdditionalButtons(odvBottomSheetView, departure);
            if (!hasButton) {
                odvBottomSheetView.findViewById(R.id.header_button_layout).setVisibility(View.GONE);
            } else {
                odvBottomSheetView.findViewById(R.id.start_point).setVisibility(View.GONE);
                odvBottomSheetView.findViewById(R.id.destination_point).setVisibility(View.GONE);
            }
        } else {

            // With the context menu enabled, the header buttons use the departure point as trip
            // origin or destination. checkForAdditionalButtons may also show the report button,
            // and its result is not used here, so both button groups stay visible.
            View startPoint = odvBottomSheetView.findViewById(R.id.start_point);
            startPoint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    useOdvAsStartPoint(departure.getDeparturePoint());
                }
            });

            View destinationPoint = odvBottomSheetView.findViewById(R.id.destination_point);
            destinationPoint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    useOdvAsDestinationPoint(departure.getDeparturePoint());
                }
            });
            checkForAdditionalButtons(odvBottomSheetView, departure);
        }

        bottomSheetHeaderLayout.addView(odvBottomSheetView);
        // The peek height is measured the same one-shot way as in addLineHeaderView.
        ViewTreeObserver viewTreeObserver = odvBottomSheetView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    odvBottomSheetView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int viewWidth = odvBottomSheetView.getWidth();
                    int viewHeight = odvBottomSheetView.getHeight();

                    Log.i("KA", "" + viewHeight);

                    // Example: a 180px header plus a 40px handler dimension gives a 220px peek
                    // height.
                    int totalHeight = viewHeight + calculatePeakHeightForTripHeader();

                    bottomSheetBehavior.setPeekHeight(totalHeight);
                    bottomSheetHeaderLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                // Restores the persisted sheet state, or the expanded state in
                                // accessibility mode, so the departure sheet reopens the way the
                                // user left it.
                                bottomSheetBehavior.setState(getBottomSheetStatus());
                                bottomSheetBehavior.setHideable(false);
                                rootView.requestLayout();
                            }
                        }
                    });
                }
            });
        }

        // The teaser is added below the header at a fixed 60dp height. Tapping it opens the notes
        // page with the departure's notes and reports and no booking info.
        NoteTeaserView teaserView = new NoteTeaserView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UIHelper.convertDpToPixelAsInt(60, getContext()));
        bottomSheetHeaderLayout.addView(teaserView, params);
        teaserView.setNotes(departure.getNotes());
        teaserView.setReports(departure.getReports());
        teaserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotes(departure.getLine(), departure.getNotes(), departure.getReports(), null);
            }
        });

        // The stop sequence entry is only added when LineStopSequence_Enabled is set. It opens the
        // line page for departure.getLine().
        if (AppConfig.getInstance().LineStopSequence_Enabled) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View showStopSequence = inflater.inflate(R.layout.show_line_stop_sequence_view, null);
            showStopSequence.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLineInfoFragment(departure.getLine());
                }
            });
            bottomSheetHeaderLayout.addView(showStopSequence);
        }
    }

    /**
     * Decides whether to show the "create report" button. All of these must hold: the context menu
     * flag is on, the profile has a community ID, and the departure point is less than 500 away as
     * measured by distanceTo. Returns true only when it made the button visible and never hides
     * the button itself.
     */
    private boolean checkForAdditionalButtons(LinearLayout odvBottomSheetView, final Departure departure) {

        ImageView buttonIcon = (ImageView) odvBottomSheetView.findViewById(R.id.additional_button_icon);
        TextView buttonText = (TextView) odvBottomSheetView.findViewById(R.id.additional_button_text);
        View view = odvBottomSheetView.findViewById(R.id.additional_button);

        boolean moreIconNeeded = false;

        String userId = ProfileManager.getInstance().getMobileCommunityID();
        if (AppConfig.getInstance().Departures_Detail_ShowContextMenuOnDetail && userId != null) {
            // The distance starts at Integer.MAX_VALUE, so when neither location source has valid
            // coordinates the 500 check fails and no button appears.
            int dist = Integer.MAX_VALUE;
            // The live location is read from the "CurrentLocationOdv" global value and may be
            // null. The position remembered when trip details were opened is the fallback.
            Odv current = (Odv) GlobalDataManager.getInstance().getGlobalValue("CurrentLocationOdv");

            if (current != null && current.hasValidCoordinates()) {
                dist = current.distanceTo(departure.getDeparturePoint());
            } else if (positionWhenOpeningTripDetails.hasValidCoordinates()) {
                dist = positionWhenOpeningTripDetails.distanceTo(departure.getDeparturePoint());
            }

            if (dist < 500) {
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The report page gets its line and stop through the "SelectedLine" and
                        // "SelectedOdv" global values. The Line built here only carries name, mode
                        // of transport and destination.
                        Line line = new Line();
                        line.setName(departure.getLineName());
                        line.setMotType(departure.getMot());
                        line.setDestination(departure.getTowardsText());
                        GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);
                        GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", departure.getDeparturePoint());
                        Intent intent = new Intent(getActivity().getApplicationContext(), CreateDisruptionReport.class);
                        getActivity().startActivity(intent);
                    }
                });
                buttonIcon.setImageResource(R.drawable.create_report_icon_small_vec);
                buttonText.setText(I18n.get("CreateReport"));
                moreIconNeeded = true;
            }
        }

        return moreIconNeeded;
    }

    /**
     * Stores notes, reports, booking info and line under the "Selected*" keys before the note
     * details page is created; null values are stored as given. The command runs through
     * runOnUiThread, so the page change happens on the UI thread whichever thread calls this.
     */
    private void showNotes(Line line, ArrayList<Note> notes, ArrayList<Report> reports, BookingInfo bookingInfo) {
        GlobalDataManager.getInstance().saveGlobalValue("SelectedDisruptions", notes);
        GlobalDataManager.getInstance().saveGlobalValue("SelectedReports", reports);
        GlobalDataManager.getInstance().saveGlobalValue("SelectedBookingInfo", bookingInfo);
        GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);
        final NoteDetailsFragment fragment = new NoteDetailsFragment(getAppFragmentController());
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Command cmd = new Command("SHOW_LOWER_PAGE");
                cmd.setParameter("PARAMETER_PAGE", fragment);
                cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
                getAppFragmentController().onCommandTriggered(DetailsFragment.this, cmd);
            }
        });
    }


    /**
     * Builds the trip header: a drag handle, a TripView summary and an optional ticket summary
     * row. The peek height is measured from the whole header layout because the layout holds
     * several children, and the sheet then goes back to its saved state.
     */
    protected void addTripHeaderView() { // trip details

        bottomSheetHeaderLayout.removeAllViews();

        bottomSheetBehavior.setAllowUserDragging(true);
        bottomSheetHandlerLayout = getBottomSheetViews(R.id.bottom_sheet_handler_layout);
        bottomSheetHandlerLayout.setVisibility(View.VISIBLE);

        // The same toggle logic as the departure handle, limited to the trip status.
        bottomSheetHandlerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheetStatus == STATUS_TRIP_DETAILS) {
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            }
        });

        bottomSheetHandlerIcon = (ImageView) getBottomSheetViews(R.id.bottom_sheet_handler);

        TripView tv = new TripView(getActivity(), R.layout.trip_view_summary);
        tv.setTrip(trip);
        bottomSheetHeaderLayout.addView(tv);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheetStatus == STATUS_TRIP_DETAILS && !((Companion4Activity) getActivity()).isAccesibilityModeOn()) {
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            }
        });

        // A fresh ticket row is made on every call. Tapping it opens tickets only when the trip
        // has at least one.
        tripDetailTicketLayout = new LinearLayout(getContext());
        tripDetailTicketLayout.setBackgroundColor(Color.parseColor("#dcdcdc"));

        View.OnClickListener showTicketListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trip.getTickets().size() > 0) {
                    showTickets();
                }
            }
        };

        tripDetailTicketLayout.setOnClickListener(showTicketListener);

        // The ticket row is optional. It is added only when a Ticketing_Customizer is configured
        // and it reports that it filled the row.
        if (CompanionAppConfig.getInstance().Ticketing_Customizer != null) {
            boolean worked = CompanionAppConfig.getInstance().Ticketing_Customizer.fillTicketSummaryViewForTrip(getContext(), trip, tripDetailTicketLayout, showTicketListener, showTicketListener);
            if (worked) {
                bottomSheetHeaderLayout.addView(tripDetailTicketLayout);
            }
        }

        // This listens on bottomSheetHeaderLayout itself, so the height includes the TripView and
        // the ticket row when present.
        ViewTreeObserver viewTreeObserver = bottomSheetHeaderLayout.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    DetailsFragment.this.bottomSheetHeaderLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int viewWidth = DetailsFragment.this.bottomSheetHeaderLayout.getWidth();
                    int viewHeight = DetailsFragment.this.bottomSheetHeaderLayout.getHeight();
                    int totalHeight = viewHeight + calculatePeakHeightForTripHeader();
                    bottomSheetBehavior.setPeekHeight(totalHeight);
                    // Unlike the other headers, the state change waits 100ms instead of a plain
                    // post.
                    bottomSheetHeaderLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                bottomSheetBehavior.setState(getBottomSheetStatus());
                                bottomSheetBehavior.setHideable(false);
                                rootView.requestLayout();
                            }
                        }
                    }, 100);
                }
            });
        }
    }

    /**
     * Picks how tickets are shown. If ticketing backends are configured, or the customizer flag is
     * set, the customizer shows ticketing. With the first backend named "HandyTicketDELib",
     * tickets present and no forced list, the most important ticket is first stored under
     * "TabbedTicketingActivity.OneClickPurchase". Otherwise a plain ticket list page opens.
     */
    private void showTickets() {
        String[] ticketingBackends = AppConfig.getInstance().Ticketing_Backends;

        if ((ticketingBackends != null && ticketingBackends.length > 0) || AppConfig.getInstance().TripDetail_UseTicketingCustomizerForShowingTicket) {
            if (ticketingBackends != null && "HandyTicketDELib".equalsIgnoreCase(ticketingBackends[0]) && trip.getTickets().size() > 0 && !(AppConfig.getInstance().Ticket_ForceShowTicketList)) {
                Ticket ticket = AppConfig.getInstance().Ticketing_Customizer.getMostImportantTicket(trip);
                GlobalDataManager.getInstance().saveGlobalValue("TabbedTicketingActivity.OneClickPurchase", ticket);
            }
            AppConfig.getInstance().Ticketing_Customizer.showTicketing(getActivity());
        } else {
            // no direct support for buying/showing tickets, show PlainTicketListFragment
            GlobalDataManager.getInstance().removeGlobalValue("Tickets");
            // The plain list takes its tickets from the trip stored under "SelectedTrip", not from
            // the field, and replaces any earlier "Tickets" value with them.
            Trip trip = ((Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip"));
            GlobalDataManager.getInstance().saveGlobalValue("Tickets", trip.getTickets());
            PlainTicketListFragment fragment = new PlainTicketListFragment(getAppFragmentController());
            Command cmd = new Command("SHOW_LOWER_PAGE");
            cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
            cmd.setParameter("PARAMETER_PAGE", fragment);
            getAppFragmentController().onCommandTriggered(DetailsFragment.this, cmd);
        }
    }

    /**
     * Adds just the handler height to the measured trip and departure headers.
     */
    protected int calculatePeakHeightForTripHeader() {
        return getResources().getDimensionPixelSize(R.dimen.bottom_sheet_handler_height);
    }

    /**
     * Returns the minimum header height plus the button row height, plus the handler height when
     * includeDragHandler is true. Example: 64 + 48 + 24 = 136px with the handler. Both version
     * branches compute the same sum.
     */
    @Override
    protected int calculatePeakHeightForBottomSheet(boolean includeDragHandler) {

        int peakHeight = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            peakHeight = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_odv_header_layout_min_height) + getResources().getDimensionPixelSize(R.dimen.bottom_sheet_odv_header_layout_buttons_height);
            peakHeight += (includeDragHandler ? getResources().getDimensionPixelSize(R.dimen.bottom_sheet_handler_height) : 0);
        } else {
            peakHeight = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_odv_header_layout_min_height) + getResources().getDimensionPixelSize(R.dimen.bottom_sheet_odv_header_layout_buttons_height);
            peakHeight += (includeDragHandler ? getResources().getDimensionPixelSize(R.dimen.bottom_sheet_handler_height) : 0);
        }

        return peakHeight;
    }

    /**
     * Only acts in trip status; it zooms so the trip fits above a half-expanded sheet.
     */
    private void adjustMapForAnchoredBottomSheet() {
        if (bottomSheetStatus == STATUS_TRIP_DETAILS) {
            mdvMap.zoomToTripForAnchor(trip);
        } else if (bottomSheetStatus == STATUS_TRIP_DETAILS) {
        }
    }

    /**
     * Zooms to the whole trip. Used when the sheet is collapsed or expanded.
     */
    private void adjustMapForCollapseddBottomSheet() {
        if (bottomSheetStatus == STATUS_TRIP_DETAILS) {
            mdvMap.zoomToTrip(trip);
        }
    }

    /**
     * WALK_ARRIVE child events are left out of the trip event list; every other child action is
     * shown.
     */
    private boolean canUseAsChildTripEvent(TripEvent childEvent) {
        return childEvent.getAction() != TripEvent.Action.WALK_ARRIVE;
    }

    /**
     * The header is built before the stop list; both clear their own layouts first.
     */
    private void initDepartureDetails() {
        addDepartureHeaderView();
        showNextStops();
    }

    /**
     * rootView is cleared and the map destroyed after the view hierarchy goes away. Posted
     * runnables check isAdded before touching either.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        mdvMap.destroyMap();
    }

    /**
     * Turns on the anchor (half-expanded) state, sets the toolbar title by type and starts the map
     * behind a gray background. Later map setup removes that background with
     * hideGrayBackgroundForMap once the map has zoomed.
     */
    @Override
    protected void initLayout() {
        super.initLayout();

        bottomSheetBehavior.setAnchorEnabled(true);
        if (TYPE_LINE_DETAILS.equals(type)) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(I18n.get("Sidebar.Lines"));
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.toolbar_details);
        }

        int maxMotDescriptionLength = AppConfig.getInstance().TripCalculation_TripOverviewMotCharacterNum;
        // MAX_MOT_DESCRIPTION_LENGTH is static, so this value applies to every TripView. A
        // configured -1 leaves it unchanged.
        if (maxMotDescriptionLength != -1) {
            TripView.MAX_MOT_DESCRIPTION_LENGTH = maxMotDescriptionLength;
        }

        initMap();
        mdvMap.showGrayBackgroundForMap(rootView);
        mdvMap.setMapVisibility(View.VISIBLE);

        // The share button always shares the current trip field, which is null outside trip mode.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTrip(trip);
            }
        });
    }

    /**
     * Wraps the single trip in a list because TripCalendarProvider takes a list of trips.
     */
    private void addToCalendar() {
        TripCalendarProvider provider = new TripCalendarProvider();
        ArrayList<Trip> trips = new ArrayList<>();
        trips.add(trip);

        provider.setContext(getContext());
        provider.setTrips(trips);
        provider.share();
    }

    /**
     * Starts an onward trip from the previous destination at the trip's real-time arrival. The
     * destination must be read before the global values are cleared. Via, dwell time and result
     * flags are removed, "RemoveViaField" is set, and the back stack is cleared before the
     * overview opens.
     */
    private void onNextTrip() {
        Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");
        GlobalDataManager.getInstance().removeGlobalValue("Via");
        GlobalDataManager.getInstance().removeGlobalValue("ViaDwellTime");
        GlobalDataManager.getInstance().removeGlobalValue("ShowingTripResults");

        GlobalDataManager.getInstance().saveGlobalValue("RemoveViaField", true);
        GlobalDataManager.getInstance().saveGlobalValue("Origin", destination);
        GlobalDataManager.getInstance().saveGlobalValue("DateTime", trip.getRealtimeArrivalStamp());

        Command cmd = new Command("SHOW_PAGE");
        cmd.setParameter("PARAMETER_PAGE_TAG", "trip_overview_2");
        cmd.setParameter("PARAMETER_CLEAR_STACK", true);
        getAppFragmentController().onCommandTriggered(DetailsFragment.this, cmd);
    }

    /**
     * Clears origin, destination, via and the results flag, then opens the trip overview with a
     * cleared stack. Unlike onNextTrip it does not touch "DateTime" or "ViaDwellTime".
     */
    private void onNewTrip() {
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");
        GlobalDataManager.getInstance().removeGlobalValue("Via");
        GlobalDataManager.getInstance().removeGlobalValue("ShowingTripResults");

        Command cmd = new Command("SHOW_PAGE");
        cmd.setParameter("PARAMETER_PAGE_TAG", "trip_overview_2");
        cmd.setParameter("PARAMETER_CLEAR_STACK", true);
        getAppFragmentController().onCommandTriggered(DetailsFragment.this, cmd);
    }

    /**
     * Accessibility mode always returns the expanded state. Otherwise it returns the persisted
     * "bottom_sheet_status", collapsed by default. With no activity attached, the accessibility
     * check is skipped and the preference is read.
     */
    protected int getBottomSheetStatus() {
        return getActivity() != null && ((Companion4Activity) getActivity()).isAccesibilityModeOn() ? BottomSheetBehavior.STATE_EXPANDED : ProfileManager.getInstance().getAppPreferences().getInt("bottom_sheet_status", BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Nothing is saved in accessibility mode, so the forced expanded state never overwrites the
     * user's choice. commit writes the preference synchronously.
     */
    protected void saveBottomSheetStatus(int status) {
        if (!((Companion4Activity) getActivity()).isAccesibilityModeOn()) {
            ProfileManager.getInstance().getAppPreferences().edit().putInt("bottom_sheet_status", status).commit();
        }
    }

    /**
     * getArguments must be non-null because "Type" is read from it directly. The trip, departure
     * and line global values are loaded for every type, and each type then sets defaultStatus,
     * which also becomes the starting bottomSheetStatus.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getArguments().getString("Type");
        trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
        departure = (Departure) GlobalDataManager.getInstance().getGlobalValue("Departure");
        line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");

        if (TYPE_TRIP_DETAILS.equalsIgnoreCase(type)) {
            defaultStatus = STATUS_TRIP_DETAILS;
            StateManager.getInstance().changeToState("Trip.Details");

            // STAT requests run only when the active EFA config enables them and the trip's
            // generic attributes do not yet contain "stat_requests_sent". EfaConfigs must hold an
            // entry for the active key.
            String efaKey = ProfileManager.getInstance().getActiveEfaKey();
            if (AppConfig.getInstance().EfaConfigs.get(efaKey).StatRequest_Enabled) {
                // Request STAT data
                if (!trip.getGenericAttributes().containsKey("stat_requests_sent")) {
                    StatHelper statHelper = new StatHelper(trip);
                    statHelper.startStatReuqests();
                }
            }
        } else if (TYPE_DEPARTURE_DETAILS.equalsIgnoreCase(type)) {
            // Centers the initial map on the departure point at the surroundings minimum zoom.
            // onFragmentChanged removes "MapStartViewPort" again.
            GlobalDataManager.getInstance().saveGlobalValue("MapStartViewPort", new MapSurfaceView.MapViewPort(departure.getDeparturePoint(), AppConfig.getInstance().Map_Surroundings_MinZoomlevel));
            defaultStatus = STATUS_DEPARTURE_DETAILS;
            StateManager.getInstance().changeToState("Departure.Details");
        } else if (TYPE_LINE_DETAILS.equals(type)) {
            defaultStatus = STATUS_LINE_DETAILS;
        } else if (TYPE_SHOW_ODV_ON_MAP.equals(type)) {
            defaultStatus = STATUS_SHOW_ODV_ON_MAP;
            odvToShowOnMap = (Odv) this.getArguments().getSerializable("OdvToShow");
        } else if (TYPE_SHOW_LINE_DETAILS_ODV_ON_MAP.equals(type)) {
            defaultStatus = STATUS_SHOW_LINE_DETAILS_ODV_ON_MAP;
            odvToShowOnMap = (Odv) this.getArguments().getSerializable("OdvToShow");
        }
        // An unrecognised type leaves defaultStatus as it was before this method ran.
        bottomSheetStatus = defaultStatus;

        // The helper keeps a reference to the activity from onCreate and reports back through the
        // TripListenerListener methods of this fragment.
        tripHelper = new TripHelper(getActivity(), this);
        tripHelper.setFirstLastTreatedDifferently(false);
    }

    /**
     * Reacts only while the fragment is added. STATE_HIDDEN means the sheet content is being
     * swapped, so both layouts are cleared and rebuilt for the current bottomSheetStatus. The
     * other states update the handle icon and the share button and save the state in trip and
     * departure modes.
     */
    @Override
    public void onStateChanged(@NonNull View bottomSheet, int newState) {
        if (isAdded()) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {

                preLollipopBottomSheetHack(true);

                bottomSheetHeaderLayout.removeAllViews();
                bottomSheetContentLayout.removeAllViews();

                if (bottomSheetStatus == STATUS_ODV) {
                    shareButton.setVisibility(View.GONE);
                    showPointSheet(odvForBottomSheet);
                } else if (bottomSheetStatus == STATUS_VELOC) {
                    shareButton.setVisibility(View.GONE);
                    showVelocSheet(odvForBottomSheet);
                } else if (bottomSheetStatus == STATUS_TRIP_DETAILS) {
                    recyclerView.setVisibility(View.GONE);
                    initTripDetails();
                } else if (bottomSheetStatus == STATUS_DEPARTURE_DETAILS) {
                    recyclerView.setVisibility(View.GONE);
                    initDepartureDetails();
                } else if (bottomSheetStatus == STATUS_LINE_DETAILS) {
                    setLineOnMap();
                } else if (bottomSheetStatus == STATUS_SHOW_ODV_ON_MAP) {
                    setOdvOnMap();
                } else if (bottomSheetStatus == STATUS_SHOW_LINE_DETAILS_ODV_ON_MAP) {
                    addLineHeaderView();
                }

                // The icon is only updated when the handle is visible and addTripHeaderView or
                // addDepartureHeaderView has already stored the icon view.
                if (getBottomSheetViews(R.id.bottom_sheet_handler_layout).getVisibility() == View.VISIBLE && bottomSheetHandlerIcon != null) {
                    bottomSheetHandlerIcon.setImageResource(R.drawable.slide_up_vec);
                }

            } else if (newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {

                if (getBottomSheetViews(R.id.bottom_sheet_handler_layout).getVisibility() == View.VISIBLE && bottomSheetHandlerIcon != null) {
                    bottomSheetHandlerIcon.setImageResource(R.drawable.slide_up_vec);
                }

                if (bottomSheetStatus == STATUS_TRIP_DETAILS) {
                    shareButton.setVisibility(View.VISIBLE);
                }

                // Only trip and departure states are saved. Line and ODV modes never change the
                // state used the next time those pages open.
                if (bottomSheetStatus == STATUS_DEPARTURE_DETAILS || bottomSheetStatus == STATUS_TRIP_DETAILS) {
                    saveBottomSheetStatus(newState);
                }
            } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {

                preLollipopBottomSheetHack(true);

                // Switching the header to GONE and back to VISIBLE, then requesting layout on the
                // root, forces the header to lay out again in its collapsed position.
                bottomSheetHeaderLayout.setVisibility(View.GONE);
                bottomSheetHeaderLayout.setVisibility(View.VISIBLE);
                rootView.requestLayout();

                if (getBottomSheetViews(R.id.bottom_sheet_handler_layout).getVisibility() == View.VISIBLE && bottomSheetHandlerIcon != null) {
                    bottomSheetHandlerIcon.setImageResource(R.drawable.slide_up_vec);
                }


                if (bottomSheetStatus == STATUS_TRIP_DETAILS) {
                    shareButton.setVisibility(View.VISIBLE);
                }

                if (bottomSheetStatus == STATUS_DEPARTURE_DETAILS || bottomSheetStatus == STATUS_TRIP_DETAILS) {
                    saveBottomSheetStatus(newState);
                }


            } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {

                // When expanded, the handle icon points down and the share button is hidden in
                // trip mode.
                if (getBottomSheetViews(R.id.bottom_sheet_handler_layout).getVisibility() == View.VISIBLE && bottomSheetHandlerIcon != null) {
                    bottomSheetHandlerIcon.setImageResource(R.drawable.slide_down_vec);
                }

                if (bottomSheetStatus == STATUS_TRIP_DETAILS) {
                    shareButton.setVisibility(View.GONE);
                }

                if (bottomSheetStatus == STATUS_DEPARTURE_DETAILS || bottomSheetStatus == STATUS_TRIP_DETAILS) {
                    saveBottomSheetStatus(newState);
                }
            }
        }
    }

    /**
     * Looks the view up in rootView on every call rather than caching it.
     */
    @Override
    public View getBottomSheetViews(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Resetting to defaultStatus means the next hidden state rebuilds this mode's own content
     * rather than the ODV or Veloc sheet.
     */
    @Override
    protected void clearBottomSheet() {
        recyclerView.setAdapter(null);
        odvForBottomSheet = null;
        bottomSheetStatus = defaultStatus;
    }

    /**
     * Runs before the page is left. It applies the map surface hack, marks the fragment as exiting
     * so onSlide stops showing the share button, and drops the departure start viewport.
     */
    @Override
    public void onFragmentChanged() {
        mdvMap.hackMapSurfaceView(rootView);
        exitingFragment = true;
        GlobalDataManager.getInstance().removeGlobalValue("MapStartViewPort");
        super.onFragmentChanged();
    }

    /**
     * Only in trip mode: the share button hides once the offset goes above 0.85 and shows again
     * below it, unless the fragment is exiting. An offset of exactly 0.85 changes nothing.
     */
    @Override
    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        super.onSlide(bottomSheet, slideOffset);

        if (TYPE_TRIP_DETAILS.equals(type) && bottomSheetStatus == STATUS_TRIP_DETAILS) {
            if (slideOffset > 0.85 && isExtraLayoutVisible) {
                isExtraLayoutVisible = false;
                shareButton.setVisibility(View.GONE);
            } else if (slideOffset < 0.85 && !isExtraLayoutVisible && !exitingFragment) {
                isExtraLayoutVisible = true;
                shareButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void shareTrip(Trip trip) {
        super.shareTrip(trip);
    }

    /**
     * The trip details menu is inflated only for the trip type, so the findItem calls return null
     * for other types and the null checks skip them. The navigation item is shown when
     * HERMES_Support_Enabled is set, and the onward-trip item is hidden when that feature is off.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (type.equalsIgnoreCase(DetailsFragment.TYPE_TRIP_DETAILS)) {
            inflater.inflate(R.menu.menu_trip_details, menu);
        }

        if (AppConfig.getInstance().HERMES_Support_Enabled) {
            MenuItem m = menu.findItem(R.id.menu_start_navigation);
            if (m != null) {
                m.setVisible(true);
            }
        }

        if (!AppConfig.getInstance().TripCalculation_OnwardTripEnabled) {
            MenuItem contineMenuEntry = menu.findItem(R.id.menu_next_trip);
            if (contineMenuEntry != null) {
                contineMenuEntry.setVisible(false);
            }
        }
    }

    /**
     * Left empty, so the inherited behaviour is replaced by nothing on this page.
     */
    @Override
    protected void setOriginToCurrentPosition() {
    }

    /**
     * The departures page receives the stop through the "Origin" global value.
     */
    @Override
    protected void useOdvAsDeparturePoint(Odv odv) {
        GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
        ((Companion4Activity) getActivity()).showFragment("departures_2", false);
    }

    /**
     * Saves the stop as the trip destination and opens the trip overview without a cleared stack.
     */
    @Override
    protected void useOdvAsDestinationPoint(Odv odv) {
        if (TYPE_DEPARTURE_DETAILS.equals(type)) {
        }
        GlobalDataManager.getInstance().saveGlobalValue("Destination", odv);
        ((Companion4Activity) getActivity()).showFragment("trip_overview_2", false);
    }

    /**
     * Saves the stop as the trip origin and opens the trip overview.
     */
    @Override
    protected void useOdvAsStartPoint(Odv odv) {
        GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
        ((Companion4Activity) getActivity()).showFragment("trip_overview_2", false);
    }

    /**
     * Called from onResume, from the hidden sheet state and after a merged trip arrives. The
     * header and event list are rebuilt from the current trip field each time.
     */
    protected void initTripDetails() {
        addTripHeaderView();
        showTripEvents(trip);
        shareButton.setVisibility(View.VISIBLE);
    }

    /**
     * Child event views are tagged with their parent event in showTripEvents. Each child whose tag
     * is this exact object (identity comparison) switches between VISIBLE and GONE. The loop runs
     * on the UI thread.
     */
    @Override
    public void motInstructionsClicked(final TripEvent tripEvent) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < bottomSheetContentLayout.getChildCount(); i++) {
                    View childView = bottomSheetContentLayout.getChildAt(i);
                    if (childView.getTag() == tripEvent) {
                        if (childView.getVisibility() == View.VISIBLE) {
                            childView.setVisibility(View.GONE);
                        } else {
                            childView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Left empty on this page.
     */
    @Override
    public void progressViewClicked(TripEvent tripEvent) { // not needed here
    }

    /**
     * Outside departure mode, builds two parallel lists: a localized label and a command string
     * for each menu entry. Entries are always appended in pairs, so the index chosen in the dialog
     * maps to the right command. In departure mode it either zooms to the stop or shows the
     * next-stops dialog.
     */
    @Override
    public void eventDetailClicked(final TripEvent tripEvent) {

        if (!TYPE_DEPARTURE_DETAILS.equals(type)) { // trip details

            ArrayList<String> labels = new ArrayList<>();
            final ArrayList<String> commands = new ArrayList<>();

            int numNotes;
            boolean hasReports, hasTickets = false;

            // Tickets count only when at least one has a fare greater than zero.
            for (Ticket t : tripEvent.getTickets()) {
                if (t.getFare() > 0) {
                    hasTickets = true;
                    break;
                }
            }

            String userId = ProfileManager.getInstance().getMobileCommunityID();
            // "Create report" needs a community ID, a non-IT event with line and location, and a
            // distance under 500. getCurrentOdv is used without a null check. The remembered
            // position is the fallback, and with neither valid the distance stays
            // Integer.MAX_VALUE.
            if (userId != null && !tripEvent.isITEvent() && tripEvent.hasLineInformation() && tripEvent.hasLocationInformation()) {
                int dist = Integer.MAX_VALUE;
                Odv current = GlobalDataManager.getInstance().getCurrentOdv();
                if (current.hasValidCoordinates()) {
                    dist = current.distanceTo(tripEvent.getLocation());
                } else if (positionWhenOpeningTripDetails.hasValidCoordinates()) {
                    dist = positionWhenOpeningTripDetails.distanceTo(tripEvent.getLocation());
                }

                if (dist < 500) {
                    labels.add(I18n.get("CreateReport"));
                    commands.add("CreateReport");
                }
            }

            if (hasTickets) {
                labels.add(I18n.get("ShowTickets"));
                commands.add("ShowTickets");
            }

            // A null notes list is treated as zero notes.
            if (tripEvent.getNotes() == null) {
                numNotes = 0;
            } else {
                numNotes = tripEvent.getNotes().size();
            }

            if (tripEvent.getReports() != null && tripEvent.getReports().size() > 0) {
                hasReports = true;
            } else {
                hasReports = false;
            }

            // "ShowHints" is added at most once: for notes, or for reports only when there are no
            // notes. Example: 0 notes and 2 reports give a single entry.
            boolean showNotesShown = false;
            if (numNotes > 0) {
                labels.add(I18n.get("ShowHints"));
                commands.add("ShowHints");
                showNotesShown = true;
            }


            if (!showNotesShown && hasReports) {
                labels.add(I18n.get("ShowHints"));
                commands.add("ShowHints");
            }


            // "Show on map" appears only when the event's location has valid coordinates.
            if (tripEvent.getLocation() != null && tripEvent.getLocation().hasValidCoordinates()) {
                labels.add(I18n.get("ShowOnMap"));
                commands.add("ShowOnMap");
            }

            // Offered for non-IT events with a line ID unless the first line ID field, used as the
            // net, is in TripRequest_DisableRouteAlternativesForNets. The label's <lineName>
            // placeholder is replaced with the display line name.
            if (tripEvent.getLineID() != null && !tripEvent.isITEvent()) {
                String net = tripEvent.getLineIDFields(0);
                if (!AppConfig.getInstance().TripRequest_DisableRouteAlternativesForNets.contains(net)) {
                    String lineName = tripEvent.getDisplayLineName();
                    String label = I18n.get("CalculateTripWithoutLine");
                    label = label.replaceAll("<lineName>", lineName);
                    labels.add(label);
                    commands.add("CalculateTripWithoutLine");
                }
            }

            // Check if shifting partial trips is enabled in the configuration
            if (AppConfig.getInstance().TripCalculation_ShiftTripEnabled && !tripEvent.isITEvent() && tripEvent.getAction() == TripEvent.Action.ENTER_VEHICLE) {
                // Shift options are offered only for ENTER_VEHICLE events. "Earlier" needs a
                // non-individual-transport leg after this one, and "Later" needs one before it.
                // Example: legs [walk, bus, walk, train] and the bus at index 1 give only
                // "Earlier". An index of -1 suppresses both.
                int ptIndex = tripEvent.getPartialTripIndex();
                boolean hasPTAfterThisOne = false;
                for (int i = ptIndex + 1; i < trip.getPartialTripCount(); i++) {
                    if (!trip.getPartialTrip(i).isIndividualTransport()) {
                        hasPTAfterThisOne = true;
                    }
                }
                if (hasPTAfterThisOne && tripEvent.getPartialTripIndex() != -1) {
                    labels.add(I18n.get("ShiftPartialTripEarlier"));
                    commands.add("ShiftPartialTripEarlier");
                }

                boolean hasPTBeforeThisOne = false;
                for (int i = 0; i < ptIndex; i++) {
                    if (!trip.getPartialTrip(i).isIndividualTransport()) {
                        hasPTBeforeThisOne = true;
                    }
                }
                if (hasPTBeforeThisOne && tripEvent.getPartialTripIndex() != -1) {
                    labels.add(I18n.get("ShiftPartialTripLater"));
                    commands.add("ShiftPartialTripLater");
                }
            }

            // The stop map entry needs an "SM" link on the location and a configured
            // Map_StopMapBaseURL.
            if (tripEvent.getLocation() != null && tripEvent.getLocation().hasLinkOfType("SM") && AppConfig.getInstance().Map_StopMapBaseURL != null) {
                labels.add(I18n.get("DownloadStopMap"));
                commands.add("DownloadStopMap");
            }

            // Show image, if there is one
            if (tripEvent.getImageURL() != null && tripEvent.getImageURL().length() > 0) {
                labels.add(I18n.get("ShowImage"));
                commands.add("ShowImage");
            }

            // Line info is offered only for mode-of-transport values from 0 to 96 inclusive, and
            // only when LineStopSequence_Enabled is set.
            if (AppConfig.getInstance().LineStopSequence_Enabled && tripEvent.getMot() >= 0 && tripEvent.getMot() < 97) {
                labels.add(I18n.get("Line.ShowLineInfo"));
                commands.add("ShowLineInfo");
            }

            // The timetable entry needs download enabled and a non-empty line ID. It is suppressed
            // for any mode listed in TimetableRequest_SuppressDownloadForMots, and for the "table"
            // type it also needs the line name as a key in the timetable map, because
            // handleTripEventCommand looks up that key.
            if (AppConfig.getInstance().TimetableRequest_EnableDownload && tripEvent.getLineID() != null && tripEvent.getLineID().length() > 0) {
                boolean enableDownload = true;
                if (AppConfig.getInstance().TimetableRequest_SuppressDownloadForMots != null) {
                    for (int mot : AppConfig.getInstance().TimetableRequest_SuppressDownloadForMots) {
                        if (mot == tripEvent.getMot()) {
                            enableDownload = false;
                            break;
                        }
                    }
                }
                if (AppConfig.getInstance().TimetableRequest_Type.equalsIgnoreCase("table")) {
                    if (!TimetableXmlMap.getInstance(getActivity()).getTimetableMap().containsKey(tripEvent.getLineName())) {
                        enableDownload = false;
                    }
                }

                if (enableDownload) {
                    labels.add(I18n.get("DownloadTimetable"));
                    commands.add("DownloadTimetable");
                }
            }

            // build string for use as title of context menu popup
            String lineName = tripEvent.getLongLineName();
            // Builds the dialog title from the "ContextMenuTitle" template when it exists.
            // <lineName> becomes the long line name. Without a line name it is removed together
            // with every comma. Example: "<lineName>, <fullName>" with no line and a stop named
            // Main gives " Main". <fullName> stays in the text when the location has no valid
            // coordinates.
            String title = "";

            if (I18n.has("ContextMenuTitle")) {
                String contextMenuTitleTemplate = I18n.get("ContextMenuTitle");
                if (contextMenuTitleTemplate.contains("<lineName>") && lineName != null && lineName.length() > 0) {
                    contextMenuTitleTemplate = contextMenuTitleTemplate.replaceAll("<lineName>", lineName);
                } else {
                    contextMenuTitleTemplate = contextMenuTitleTemplate.replaceAll("<lineName>", "");
                    contextMenuTitleTemplate = contextMenuTitleTemplate.replaceAll(",", "");
                }

                if (contextMenuTitleTemplate.contains("<fullName>") && tripEvent.getLocation() != null && tripEvent.getLocation().hasValidCoordinates()) {
                    contextMenuTitleTemplate = contextMenuTitleTemplate.replaceAll("<fullName>", tripEvent.getLocation().getFullNameWithoutPlatform());
                }
                title += contextMenuTitleTemplate;
            } else {
                // Without a template the title is the line name, then "near" and the location text
                // when both exist. Example: "Bus 12 near Central".
                if (lineName != null && lineName.length() > 0) {
                    title += lineName + " ";
                }
                if (tripEvent.getLocation() != null && tripEvent.getLocation().hasValidCoordinates()) {
                    if (lineName != null && lineName.length() > 0) {
                        title += I18n.get("near") + " ";
                    }
                    title += tripEvent.getLocationText();
                }
            }

            // Cancelling does nothing. A chosen entry's command string is passed to
            // handleTripEventCommand.
            showDialogChoice(title, labels, commands, new MdvTabActivity.DialogResponseListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onItemSelected(String chosenCommand) {
                    handleTripEventCommand(tripEvent, chosenCommand);
                }
            });
        } else { // departure details

            // In departure mode, with the context menu off, a tap collapses the sheet and zooms
            // the map to the stop; with it on, the four-option dialog opens.
            if (!AppConfig.getInstance().Departures_Detail_ShowContextMenuOnDetail) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                mdvMap.zoomToPoint(tripEvent.getLocation());
            } else {
                showNextStopsDialog(tripEvent);
            }
        }
    }


    /**
     * The switch cases follow the array order of the four items, so reordering the items requires
     * reordering the cases. The title uses the stop name without platform.
     */
    protected void showNextStopsDialog(final TripEvent tripEvent) {
        final Odv odv = tripEvent.getLocation();

        CharSequence items[] = new CharSequence[]{
                I18n.get("UseAsDeparturePoint"),
                I18n.get("UseAsOrigin"),
                I18n.get("UseAsDestination"),
                I18n.get("ShowOnMap")
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(odv.getFullNameWithoutPlatform());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                switch (i) {
                    case 0:
                        useOdvAsDeparturePoint(odv);
                        break;
                    case 1:
                        useOdvAsStartPoint(odv);
                        break;
                    case 2:
                        useOdvAsDestinationPoint(odv);
                        break;
                    case 3:
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        mdvMap.zoomToPoint(tripEvent.getLocation());
                        break;
                }
            }
        });
        builder.create().show();
    }

    /**
     * Runs one command string added by eventDetailClicked. The strings must match exactly, and an
     * unknown command does nothing.
     */
    protected void handleTripEventCommand(final TripEvent tripEvent, String chosenCommand) {
        if (chosenCommand.equals("ShowOnMap")) {

            // The highlight flag is passed, and showOnMap collapses the sheet and centers on the
            // location.
            showOnMap(tripEvent.getLocation(), true);

        } else if (chosenCommand.equals("ShowTickets")) {
            // Stores the event's tickets under "Tickets" before showTickets decides how to display
            // them.
            GlobalDataManager.getInstance().removeGlobalValue("Tickets");
            GlobalDataManager.getInstance().saveGlobalValue("Tickets", tripEvent.getTickets());
            showTickets();

        } else if (chosenCommand.equals("ShowHints")) {

            // Builds a placeholder line for the notes page. A null name becomes the "Mot_<mot>"
            // translation when one exists, otherwise an empty string. Example: mot 5 looks up
            // "Mot_5".
            Line dummy = new Line();
            dummy.setName(tripEvent.getLineName());
            dummy.setMotType(tripEvent.getMot());

            if (dummy.getName() == null) {
                dummy.setName("");
                if (I18n.has("Mot_" + dummy.getMotType())) {
                    dummy.setName(I18n.get("Mot_" + dummy.getMotType()));
                }
            }

            showNotes(dummy, tripEvent.getNotes(), tripEvent.getReports(), tripEvent.getBookingInfo());
        } else if (chosenCommand.equals("CreateReport")) {
            // Same handover as the header report button, built from the trip event instead of the
            // departure.
            Line line = new Line();
            line.setName(tripEvent.getLineName());
            line.setMotType(tripEvent.getMot());
            line.setDestination(tripEvent.getTowardsText());
            GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);
            GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", tripEvent.getLocation());
            Intent intent = new Intent(getActivity().getApplicationContext(), CreateDisruptionReport.class);
            getActivity().startActivity(intent);
        } else if (chosenCommand.equals("ShowLineInfo")) {
            // The event's line name is used as both name and number, and the line ID is handed to
            // setFromEfaID for the line page.
            Line line = new Line();
            line.setName(tripEvent.getLineName());
            line.setNumber(tripEvent.getLineName());
            line.setMotType(tripEvent.getMot());
            line.setDestination(tripEvent.getTowardsText());
            line.setFromEfaID(tripEvent.getLineID());
            showLineInfoFragment(line);
        } else if (chosenCommand.equals("ShiftPartialTripEarlier")) {
            // The partial trip index is not -1 here because the shift entries are only offered
            // when it is not.
            int ptIndex = tripEvent.getPartialTripIndex();
            PartialTrip pt = trip.getPartialTrip(ptIndex);
            shiftPartialTripEarlier(trip, pt);
        } else if (chosenCommand.equals("ShiftPartialTripLater")) {
            int ptIndex = tripEvent.getPartialTripIndex();
            PartialTrip pt = trip.getPartialTrip(ptIndex);
            shiftPartialTripLater(trip, pt);
        } else if (chosenCommand.equals("ShowImage")) {
            // The dialog title is the translated action of the parent event, so getParentEvent
            // must be non-null. The text is the additional text for PLAIN_TEXT events and the
            // translated action otherwise. The image loads asynchronously from the event's URL.
            Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.turn_instruction_dialog);
            String parentAction = I18n.get("TripAction." + tripEvent.getParentEvent().getActionName());
            dialog.setTitle(parentAction);

            TextView text = (TextView) dialog.findViewById(R.id.turn_instruction_text);

            if (tripEvent.getAction() == TripEvent.Action.PLAIN_TEXT) {
                text.setText(tripEvent.getAdditionalText());
            } else {
                text.setText(I18n.get("TripAction." + tripEvent.getActionName()));
            }

            ImageView view = (ImageView) dialog.findViewById(R.id.turn_instruction_image);
            UIHelper.loadBitmapAsynchronously(view, tripEvent.getImageURL());
            dialog.show();
        } else if (chosenCommand.equals("CalculateTripWithoutLine")) {
            showTripOverviewWithoutLine(tripEvent.getLineID());
        } else if (chosenCommand.equals("DownloadTimetable")) {

            // For "TTB", a progress dialog shows while a TimetableRequest for the line ID runs.
            // Aborting hides it. A response builds a PDF viewer in the external "pdf" folder that
            // deletes the local file on exit, then hides the dialog and opens the viewer on the UI
            // thread.
            if (AppConfig.getInstance().TimetableRequest_Type.equalsIgnoreCase("TTB")) {
                showProgressDialog();
                TimetableRequest request = new TimetableRequest(new IHttpListener() {
                    @Override
                    public void onAborted(HttpRequest request) {
                        hideProgressDialogOnUiThread();
                    }

                    @Override
                    public void onContentUpdate(HttpRequest request) {
                    }

                    @Override
                    public void onResponseReceived(HttpRequest request) {
                        if (request instanceof TimetableRequest) {
                            // The listener may run off the UI thread, so hiding the dialog and
                            // showing the page are posted back to it.
                            Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            TimetableRequest ttb = (TimetableRequest) request;
                            File baseDir = new File(activity.getExternalFilesDir(null), "pdf");
                            final PdfViewerFragment pdf = new PdfViewerFragment(getAppFragmentController(), baseDir, null, I18n.get("Timetable"));
                            pdf.setFilenameToLoad(ttb.getTimetableLink(), ttb.getCookie());
                            pdf.setDeleteLocalFileUponExit(true);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                    Command cmd = new Command("SHOW_LOWER_PAGE");
                                    cmd.setParameter("PARAMETER_PAGE", pdf);
                                    cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
                                    getAppFragmentController().onCommandTriggered(DetailsFragment.this, cmd);
                                }
                            });
                        }
                    }
                });
                Line line = new Line();
                line.setId(tripEvent.getLineID());
                request.setLine(line);
                request.start();
            } else if (AppConfig.getInstance().TimetableRequest_Type.equalsIgnoreCase("table")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(TimetableXmlMap.getInstance(getActivity()).getTimetableMap().get(tripEvent.getLineName())));
                startActivity(i);
            }
        } else if (chosenCommand.equals("DownloadStopMap")) {
            downloadStopMap(tripEvent.getLocation());
        }
    }

    /**
     * The line page reads the line from "SelectedLine" and is shown as a lower page on the back
     * stack.
     */
    private void showLineInfoFragment(Line line) {
        GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);
        LinesFragment2 fragment2 = new LinesFragment2(getAppFragmentController());
        fragment2.isLowerPage = true;
        Command cmd = new Command("SHOW_LOWER_PAGE");
        cmd.setParameter("PARAMETER_PAGE", fragment2);
        cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
        getAppFragmentController().onCommandTriggered(DetailsFragment.this, cmd);
    }

    /**
     * The sheet collapses first so the map is visible, then the map centers on the location at the
     * surroundings minimum zoom.
     */
    private void showOnMap(Odv location, boolean highlight) {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        mdvMap.setViewport(location, AppConfig.getInstance().Map_Surroundings_MinZoomlevel);
    }

    /**
     * The mode and the "ShiftedPartialTrip" value must be set before the request, because
     * onNewTrip reads both to merge the returned trip. The listener is set to this fragment again
     * before each request.
     */
    protected void shiftPartialTripEarlier(Trip trip, PartialTrip pt) {
        showProgressDialog();
        tripCalculationMode = "shiftEarlier";
        GlobalDataManager.getInstance().saveGlobalValue("ShiftedPartialTrip", pt);
        tripHelper.setListener(this);
        tripHelper.requestShiftedTripEarlier(trip, pt);
    }

    /**
     * Mirror of shiftPartialTripEarlier, with the mode that makes onNewTrip keep the current
     * trip's earlier legs.
     */
    protected void shiftPartialTripLater(Trip trip, PartialTrip pt) {
        showProgressDialog();
        tripCalculationMode = "shiftLater";
        GlobalDataManager.getInstance().saveGlobalValue("ShiftedPartialTrip", pt);
        tripHelper.setListener(this);
        tripHelper.requestShiftedTripLater(trip, pt);
    }

    /**
     * Stores the line to exclude under "ExcludedLine", then goes back so the previous page can use
     * it.
     */
    private void showTripOverviewWithoutLine(String lineID) {
        GlobalDataManager.getInstance().saveGlobalValue("ExcludedLine", lineID);
        getActivity().onBackPressed();
    }

    /**
     * Uses the first "SM" link on the stop. The full URL is Map_StopMapBaseURL plus the link's
     * URL, and without "://" an error toast is shown. ".html" or ".htm" URLs open in a zoomable
     * HTML viewer, and anything else opens in the PDF viewer with the base URL and the relative
     * file. A stop without an "SM" link does nothing.
     */
    private void downloadStopMap(Odv odv) {
        Link sm = null;
        for (Link l : odv.getLinks()) {
            if (l.getType().equals("SM")) {
                sm = l;
                break;
            }
        }

        if (sm != null) {
            String fileDir = sm.getUrl();
            String url = AppConfig.getInstance().Map_StopMapBaseURL + fileDir;

            if (url.indexOf("://") == -1) {
                Toast.makeText(getActivity(), I18n.get("StopMap.Error"), Toast.LENGTH_LONG).show();
            } else {
                Command cmd = new Command("SHOW_LOWER_PAGE");

                if (url.endsWith(".html") || url.endsWith(".htm")) {
                    HtmlViewerFragment htmlFragment = new HtmlViewerFragment();
                    htmlFragment.setUrl(url);
                    htmlFragment.setSupportZoom(true);
                    htmlFragment.setBackAction(HtmlViewerFragment.BackAction.GOBACK);
                    cmd.setParameter("PARAMETER_PAGE", htmlFragment);
                } else {
                    File baseDir = new File(getActivity().getExternalFilesDir(null), "pdf");
                    PdfViewerFragment pdf = new PdfViewerFragment(getAppFragmentController(), baseDir, AppConfig.getInstance().Map_StopMapBaseURL, I18n.get("DownloadStopMap"));
                    pdf.setFilenameToLoad(fileDir);
                    cmd.setParameter("PARAMETER_PAGE", pdf);
                }

                cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
                getAppFragmentController().onCommandTriggered(DetailsFragment.this, cmd);
            }
        }
    }

    /**
     * Copies the current coordinates when they are valid. Otherwise it starts location listeners
     * with a 3000ms maximum age and copies the first valid fix. When updates stop with an error,
     * the remembered position is set to (-1, -1).
     */
    protected void rememberPositionWhenOpeningTripEvents() {
        Odv current = GlobalDataManager.getInstance().getCurrentOdv();
        if (current.hasValidCoordinates()) {
            positionWhenOpeningTripDetails.setCoords(current.getCoordX(), current.getCoordY());
        } else {
            long maxAgeMillis = 3000;

            GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
                @Override
                public void onNewCurrentOdv(Odv current) {
                    if (current.hasValidCoordinates()) {
                        positionWhenOpeningTripDetails.setCoords(current.getCoordX(), current.getCoordY());
                    }
                }

                @Override
                public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors error) {
                    positionWhenOpeningTripDetails.setCoords(-1.0, -1.0);
                }
            }, maxAgeMillis);
        }
    }

    /**
     * rootView must be assigned before initLayout, which reads views from it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_details, container, false);
        initLayout();
        return rootView;
    }

    /**
     * The viewport is read before the map stops, so setTripOnMap can restore it on resume.
     */
    @Override
    public void onPause() {
        currentViewPort = mdvMap.getCurrentViewPort();
        stopMap();
        super.onPause();
    }

    /**
     * Rebuilds everything on every resume. Trip mode builds the sheet, draws the trip and keeps
     * the share button hidden if onSlide had hidden it. Departure mode draws the map before the
     * header. The line-ODV type draws the stop sequence before showing the stop.
     */
    @Override
    public void onResume() {
        super.onResume();
        startMap();

        if (TYPE_TRIP_DETAILS.equalsIgnoreCase(type)) {
            initTripDetails();
            setTripOnMap();
            if (!isExtraLayoutVisible) {
                shareButton.setVisibility(View.GONE);
            }
        } else if (TYPE_DEPARTURE_DETAILS.equals(type)) {
            setLineOnMapForDeparture();
            initDepartureDetails();
        } else if (TYPE_LINE_DETAILS.equals(type)) {
            setLineOnMap();
        } else if (TYPE_SHOW_ODV_ON_MAP.equals(type)) {
            setOdvOnMap();
        } else if (TYPE_SHOW_LINE_DETAILS_ODV_ON_MAP.equals(type)) {
            mdvMap.setLineStopSequence(line);
            setOdvOnMap();
        }
    }

    /**
     * Prepares the sheet for the stop and shows the point sheet straight away when the sheet is
     * hidden. After 300ms it zooms to the stop, and 100ms later it removes the gray background.
     * Both posted steps are skipped once the fragment is detached.
     */
    private void setOdvOnMap() {
        prepareBottomSheetForOdv(odvToShowOnMap);
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            showPointSheet(odvForBottomSheet);
        }
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    mdvMap.zoomToPoint(odvToShowOnMap);
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                mdvMap.hideGrayBackgroundForMap(rootView);
                            }
                        }
                    }, 100);
                }
            }
        }, 300);

    }

    /**
     * Draws the stop sequence and builds the line header. After 300ms it zooms to the line, and
     * 100ms later it removes the gray background, each step only while the fragment is added.
     */
    private void setLineOnMap() {
        mdvMap.setLineStopSequence(line);
        addLineHeaderView();
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    mdvMap.zoomToLine(line);
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                mdvMap.hideGrayBackgroundForMap(rootView);
                            }
                        }
                    }, 100);
                }
            }
        }, 300);
    }

    /**
     * Any item not matched, including the toolbar home button, triggers a back press. The method
     * always returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.menu_new_trip) {
            onNewTrip();
        } else if (id == R.id.menu_next_trip) {
            onNextTrip();
        } else if (id == R.id.menu_add_to_calendar) {
            addToCalendar();
        } else if (id == R.id.menu_share) {
            shareTrip(trip);
        } else if (id == R.id.menu_start_navigation) {
            HermesFragment fragment = new HermesFragment(getAppFragmentController());
            Command cmd = new Command("SHOW_LOWER_PAGE");
            cmd.setParameter("PARAMETER_PAGE", fragment);
            cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
            getAppFragmentController().onCommandTriggered(this, cmd);
        } else {
            getActivity().onBackPressed();
        }

        return false;
    }

    /**
     * The gray background is removed after 100ms regardless of the route request. With
     * Departures_ShowDepartureRouteOnMap, the first returned line replaces the departure's line so
     * its route can be drawn. The stored zoom and center are cleared on response, on abort and
     * without the request, so the map zooms to the departure point instead of restoring them.
     */
    private void setLineOnMapForDeparture() {

        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    mdvMap.hideGrayBackgroundForMap(rootView);
                }
            }
        }, 100);

        if (AppConfig.getInstance().Departures_ShowDepartureRouteOnMap) {

            LineStopsRequest lsr = new LineStopsRequest(departure.getLine(), true, new IHttpListener() {
                @Override
                public void onAborted(HttpRequest request) {
                    if (getActivity() != null) {
                        GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
                        GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mdvMap.setDeparture(departure);
                                mdvMap.zoomToPoint(departure.getDeparturePoint());
                            }
                        });
                    }
                }

                @Override
                public void onContentUpdate(HttpRequest request) {
                }

                @Override
                public void onResponseReceived(HttpRequest request) {
                    // When no lines come back, the departure keeps its original line.
                    LineStopsRequest lsr = (LineStopsRequest) request;
                    if (lsr.getLines().size() > 0) {
                        departure.setLine(lsr.getLines().get(0));
                    }
                    GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
                    GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");

                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                mdvMap.setDeparture(departure);
                                mdvMap.zoomToPoint(departure.getDeparturePoint());
                            }
                        }
                    });
                }
            });
            lsr.start();
        } else {
            GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
            GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");
            mdvMap.setDeparture(departure);
            mdvMap.zoomToPoint(departure.getDeparturePoint());
        }
    }

    /**
     * A trip with route length 0 gets a toast and only loses the gray background. Otherwise the
     * routes are patched, the trip is drawn, and after 300ms the map zooms by the saved sheet
     * state: collapsed or expanded to the whole trip, half-expanded to the anchored view. Then any
     * viewport saved in onPause overrides that zoom.
     */
    private void setTripOnMap() {
        if (trip.getRouteLength() == 0) {
            Toast.makeText(getContext(), R.string.no_route_on_map_for_this_trip, Toast.LENGTH_LONG).show();
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        mdvMap.hideGrayBackgroundForMap(rootView);
                    }
                }
            }, 100);
        } else {
            if (isOnePartialTripOutOfArea()) {
                Toast.makeText(getContext(), R.string.partial_route_on_map_for_this_trip, Toast.LENGTH_LONG).show();
            }
            mdvMap.setTrip(trip);
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {

                        int bottomSheetStatus = getBottomSheetStatus();
                        if (bottomSheetStatus == BottomSheetBehavior.STATE_EXPANDED || bottomSheetStatus == BottomSheetBehavior.STATE_COLLAPSED) {
                            adjustMapForCollapseddBottomSheet();
                        } else if (bottomSheetStatus == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                            adjustMapForAnchoredBottomSheet();
                        }

                        if (currentViewPort != null) {
                            mdvMap.setViewport(currentViewPort.getCenter(), currentViewPort.getZoomLevel());
                        }
                        rootView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    mdvMap.hideGrayBackgroundForMap(rootView);
                                }
                            }
                        }, 100);
                    }
                }
            }, 300);
        }
    }

    /**
     * Changes the routes in place for non-walk legs whose mode is neither 97 nor 98. An empty
     * route gets the origin and destination coordinates. A non-empty route gets the destination
     * appended or the origin prepended when its last or first point is more than 500 away.
     * Example: a last point 800 from the destination appends it and returns true.
     */
    private boolean isOnePartialTripOutOfArea() {
        boolean showPartialTripOutOfAreaToast = false;

        for (PartialTrip pt : trip.getPartialTrips()) {
            if (!pt.isIndividualTransport() && pt.getMot() != 97 && pt.getMot() != 98 && pt.getRoute().getPoints().size() == 0) {
                showPartialTripOutOfAreaToast = true;
                pt.getRoute().getPoints().add(0, new RoutePoint(pt.getOrigin().getCoordX(), pt.getOrigin().getCoordY()));
                pt.getRoute().addPoint(pt.getDestination().getCoordX(), pt.getDestination().getCoordY());
            } else if (!pt.isIndividualTransport() && pt.getMot() != 97 && pt.getMot() != 98 && pt.getRoute().getPoints().size() > 0) {
                RoutePoint lastRoutePoint = pt.getRoute().getPoint(pt.getRoute().getPoints().size() - 1);
                RoutePoint firstRoutePoint = pt.getRoute().getPoint(0);
                if (lastRoutePoint != null && pt.getDestination().distanceTo(lastRoutePoint.getX(), lastRoutePoint.getY()) > 500) {
                    pt.getRoute().addPoint(pt.getDestination().getCoordX(), pt.getDestination().getCoordY());
                    showPartialTripOutOfAreaToast = true;
                }
                if (firstRoutePoint != null && pt.getOrigin().distanceTo(firstRoutePoint.getX(), firstRoutePoint.getY()) > 500) {
                    pt.getRoute().getPoints().add(0, new RoutePoint(pt.getOrigin().getCoordX(), pt.getOrigin().getCoordY()));
                    showPartialTripOutOfAreaToast = true;
                }
            }
        }
        return showPartialTripOutOfAreaToast;
    }

    /**
     * Lists the departure's next stops as trip events. The first gets the START action, the last
     * gets END and the rest the middle action; a single stop gets START. Real-time is shown only
     * if the departure is monitored, the stop has a real time and the departure is not an outfall.
     * Tapping a stop zooms to it.
     */
    private void showNextStops() {
        bottomSheetContentLayout.removeAllViews();
        if (departure.getNextStops() != null && departure.getNextStops().size() > 0) {
            // Example: planned 600 and real-time 630 give a delay of 30. A stop without a real
            // time but planned at 900 gets 930, but only when the departure point has its own real
            // time.
            final long delay = departure.getRealtimeDepartureTime() - departure.getPlannedDepartureTime();
            for (int i = 0; i < departure.getNextStops().size(); i++) {
                Odv nextStop = departure.getNextStops().get(i);
                if (nextStop.getRealTime() == -1 && departure.getDeparturePoint().getRealTime() != -1) {
                    // This writes into the Odv objects held by the departure, so later calls see
                    // the filled-in real time.
                    nextStop.setRealTime(nextStop.getPlannedTime() + delay);
                }
                TripEvent te;

                if (i == 0) {
                    te = new TripEvent(nextStop, TripEvent.Action.PASS_THROUGH_STOP_START);
                } else if (i == departure.getNextStops().size() - 1) {
                    te = new TripEvent(nextStop, TripEvent.Action.PASS_THROUGH_STOP_END);
                } else {
                    te = new TripEvent(nextStop, TripEvent.Action.PASS_THROUGH_STOP);
                }

                te.setPlannedTime(nextStop.getPlannedTime());
                te.setMot(departure.getMot());
                if (departure.isRealtimeMonitored() && nextStop.getRealTime() != -1 && !departure.isOutfall()) {
                    te.setRealtimeMonitored(true);
                    te.setTime(nextStop.getRealTime());
                }

                CompanionTripEventView childEventView = new CompanionTripEventView(getContext(), this);
                childEventView.setTripEvent(te);

                childEventView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        zoomToNextStop(((CompanionTripEventView) v).getTripEvent().getLocation());
                    }
                });

                bottomSheetContentLayout.addView(childEventView);
            }
        }
    }

    /**
     * Centers the map on the stop at the surroundings minimum zoom without changing the sheet
     * state.
     */
    private void zoomToNextStop(Odv location) {
        mdvMap.setViewport(location, AppConfig.getInstance().Map_Surroundings_MinZoomlevel);
    }

    /**
     * Events are generated from the trip field. The parameter is only used for the
     * isIndividualTransportTrip checks. STARTING_AT events are skipped, and EXIT_VEHICLE only
     * shows when its successor enters a vehicle.
     */
    public void showTripEvents(Trip trip) {
        bottomSheetContentLayout.removeAllViews();

        tripEventList = TripEvent.generateFromTrip(this.trip, false);
        for (TripEvent tripEvent : tripEventList) {
            if (tripEvent.getAction() != TripEvent.Action.STARTING_AT && (!(tripEvent.getAction() == TripEvent.Action.EXIT_VEHICLE) || (tripEvent.getSuccessor().getAction() == TripEvent.Action.ENTER_VEHICLE))) {
                CompanionTripEventView tripEventView = new CompanionTripEventView(getContext(), this);
                if (tripEvent.getAction() == TripEvent.Action.WALK && trip.isIndividualTransportTrip()) {
                    tripEventView.setExpandChildEvents(true);
                }
                tripEventView.setTripEvent(tripEvent);
                bottomSheetContentLayout.addView(tripEventView);

                // Children of vehicle, walk and CONNECTION_INFO_97 events are added right after
                // their parent and tagged with it, so motInstructionsClicked can toggle them. They
                // start visible only for walks in an individual-transport trip.
                if (tripEvent.getAction() == TripEvent.Action.ENTER_VEHICLE || tripEvent.getAction() == TripEvent.Action.WALK || tripEvent.getAction() == TripEvent.Action.CONNECTION_INFO_97) {
                    if (!tripEvent.hasChildEvents()) {
                        continue;
                    }
                    for (TripEvent childEvent : tripEvent.getChildEvents()) {
                        if (canUseAsChildTripEvent(childEvent)) {
                            CompanionTripEventView childEventView = new CompanionTripEventView(getContext(), this);
                            childEventView.setTripEvent(childEvent);
                            if (tripEvent.getAction() == TripEvent.Action.WALK && trip.isIndividualTransportTrip()) {
                                childEventView.setVisibility(View.VISIBLE);
                            } else {
                                childEventView.setVisibility(View.GONE);
                            }
                            childEventView.setTag(tripEvent);
                            bottomSheetContentLayout.addView(childEventView);
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing when there is no map. Otherwise it restarts the map for details, shows the map
     * buttons and starts location listeners with Long.MAX_VALUE as the maximum age.
     */
    private void startMap() {
        if (mdvMap != null) {
            mdvMap.restartMap(MdvMap.MdvMapPurposeType.DETAILS);
            mapButtonLayout.setVisibility(View.VISIBLE);
            GlobalDataManager.getInstance().startLocationListeners(currentLocationOnDemandListener, Long.MAX_VALUE);
        }
    }

    /**
     * Only shifted requests are handled. A walk-only result is ignored; the dialog is hidden but
     * the mode stays shifted. For earlier shifts the new trip is passed as the first part, and for
     * later shifts the current trip is.
     */
    @Override
    public void onNewTrip(Trip newTrip) {

        if (tripCalculationMode.equals("shiftEarlier")) {
            if (!newTrip.isIndividualTransportTrip()) { // for the time being, the item will simply be ignored if the result is a walk route
                tripCalculationMode = "normal";
                PartialTrip shiftedPT = (PartialTrip) GlobalDataManager.getInstance().getGlobalValue("ShiftedPartialTrip");
                mergeAndReplaceTrip(newTrip, trip, shiftedPT, false);
            }
            hideProgressDialog();
        } else if (tripCalculationMode.equals("shiftLater")) {
            if (!newTrip.isIndividualTransportTrip()) { // for the time being, the item will simply be ignored if the result is a walk route
                tripCalculationMode = "normal";
                PartialTrip shiftedPT = (PartialTrip) GlobalDataManager.getInstance().getGlobalValue("ShiftedPartialTrip");
                mergeAndReplaceTrip(trip, newTrip, shiftedPT, true);
            }
            hideProgressDialog();
        }
    }

    /**
     * Splices two trips around the shifted leg. Example, shifting later: current [A,B,C] keeps the
     * legs before B, giving [A]; then the new [B',C'] is taken from the leg starting at B's
     * origin, giving [A,B',C']. Shifting earlier: new [X,B'] is kept up to the leg ending at B's
     * destination, and the current legs after B follow, giving [X,B',C].
     */
    protected void mergeAndReplaceTrip(Trip firstTripPart, Trip secondTripPart, PartialTrip shiftedPT, boolean shiftLater) {
        List<PartialTrip> newPartialTrips = new ArrayList<PartialTrip>();

        // for shifting earlier, firstTripPart is the one returned from the server, secondTripPart the current trip
        // for shifting later, firstTripPart is the current trip, secondTripPart the one returned from the server
        int i;
        for (i = 0; i < firstTripPart.getPartialTripCount(); i++) {
            PartialTrip pt = firstTripPart.getPartialTrip(i);
            // For later shifts, a leg matches on mode of transport and origin. For earlier shifts
            // it matches on destination alone.
            if ((shiftLater && pt.getMot() == shiftedPT.getMot() && pt.getOrigin().equalsForEFA(shiftedPT.getOrigin())) || (!shiftLater && pt.getDestination().equalsForEFA(shiftedPT.getDestination()))) {
                break;
            }
        }

        // parts are only taken over if the shifted partial trip was found
        if (i < firstTripPart.getPartialTripCount()) {
            // When the shifted leg is not found, the first trip adds nothing.
            int cutoffIndex = shiftLater ? i : i + 1;

            for (int j = 0; j < cutoffIndex; j++) {
                newPartialTrips.add(firstTripPart.getPartialTrip(j));
            }
        }

        for (i = 0; i < secondTripPart.getPartialTripCount(); i++) {
            PartialTrip pt = secondTripPart.getPartialTrip(i);
            if ((shiftLater && pt.getOrigin().equalsForEFA(shiftedPT.getOrigin())) || (!shiftLater && pt.getDestination().equalsForEFA(shiftedPT.getDestination()))) {
                break;
            }
        }

        if (i < secondTripPart.getPartialTripCount()) {
            // When the leg is not found, the second trip adds nothing, so the result can lose
            // legs.
            int startIndex = shiftLater ? i : i + 1;

            for (int j = startIndex; j < secondTripPart.getPartialTripCount(); j++) {
                newPartialTrips.add(secondTripPart.getPartialTrip(j));
            }
        }


        // The result is written into whichever part came from the current trip, as onNewTrip
        // passes it, and the legs are replaced in place.
        Trip trip = shiftLater ? firstTripPart : secondTripPart;
        trip.setPartialTrips(newPartialTrips);
        this.trip = trip;

        // The sheet is rebuilt on the UI thread only while the fragment is still added.
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    initTripDetails();
                    hideProgressDialog();
                }
            });
        }
    }

    /**
     * Any error ends the shift mode, so a later unrelated result is not merged.
     */
    @Override
    public void onTripError(int errorCode) {
        tripCalculationMode = "normal";
        hideProgressDialogOnUiThread();
    }

    /**
     * Left empty; completion is handled in onNewTrip and onTripError.
     */
    @Override
    public void onTripRequestFinished(int errorCode) {

    }
}

/*
 * Drives the on-trip navigation screen for one trip. initViewsWithTrip turns a Trip into
 * HermesTripEvents, builds one HermesBasicView per visible event, and turns on a HermesControl
 * engine. The engine then reports back through onSomethingHappened, which routes each message to a
 * private handler that updates labels, views or dialogs. Two fields hold the selection that the
 * getters, the user navigation methods and the header and bottom-sheet code all read:
 * expandedViewIndex picks the top-level view, and currentChildEventIndex picks a child event
 * inside it. hermesSettings and the TTS engine must be set before initViewsWithTrip, because
 * turnOn reads them. showWelcomeDialog's OK selects the first view and builds the bottom sheet,
 * and onDestroy shuts the engine, the name resolver and the realtime notifier down.
 */
package com.ixvatro.MdvCompanion.hermes;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.hermes.HermesControl;
import com.ixvatro.common.hermes.HermesControllerObserver;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.HermesSettings;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.hermes.TripEventStorage;
import com.ixvatro.common.hermes.ui.views.HermesBasicView;
import com.ixvatro.common.hermes.ui.views.HermesDestinationView;
import com.ixvatro.common.hermes.ui.views.HermesEventHeader;
import com.ixvatro.common.hermes.ui.views.HermesManualConfirmationView;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;
import com.ixvatro.common.ui.views.AdditionalInformationHeader;
import com.ixvatro.common.ui.views.StickyTextView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;
import com.ixvatro.efa.http.request.wrappers.CurrentPositionNameResolver;
import com.ixvatro.efa.http.request.wrappers.ICurrentPositionNameResolverListener;
import com.ixvatro.efa.http.request.wrappers.PseudoRealtimeNotifier;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registered as a HermesListener in initViewsWithTrip. The handlers hand UI work to runOnUiThread
 * or View.post, so they can be called from any thread.
 */
public class HermesController implements HermesListener {

    /**
     * Tag used for every Log call in this class.
     */
    private static final String CLAZZ = "HermesActivityController";

    Activity activity;
    HermesFragment hermesFragment;
    /**
     * Holds the views in the same order as the visible events. expandedViewIndex, the observer's
     * predecessor lookup and updateDestinationInfo all index into it by position. The wrapper
     * synchronizes single calls such as get, add and clear.
     */
    List<HermesBasicView> views = Collections.synchronizedList(new ArrayList<HermesBasicView>());

    ViewGroup root;
    private ViewGroup coordinatorLayout;
    private ViewGroup bottomSheet;
    private BottomSheetBehavior bottomSheetBehavior;
    private AdditionalInformationHeader additionalInformationHeader;
    private HermesEventHeader eventHeader;
    private LinearLayout currentEventContainer;
    /**
     * Index into the children of the current top-level event. newCurrent sets it back to 0 when a
     * top-level event itself becomes current.
     */
    private int currentChildEventIndex;
    /**
     * The event just before the first REACHED_DESTINATION event. It supplies the destination
     * label, the destination info and the replanning target in onDestroy.
     */
    HermesTripEvent destinationTripEvent;
    HermesControl hermesControl;
    PseudoRealtimeNotifier realtimeNotifier;
    CurrentPositionNameResolver positionNameResolver;
    /**
     * Kept as float so that the division in getProgress is not an integer division.
     */
    float tripEventsDone = 0;
    float tripEventsTotal = 0;
    private HermesManualConfirmationView manualConfirmationView;
    private Odv currentOdv;
    private boolean insideVehicle;

    /**
     * Set to 0 by the constructor but to -1 by initViewsWithTrip, meaning no view is selected
     * until newCurrent picks one.
     */
    int expandedViewIndex;
    boolean removeMarkedViews;

    private HermesSettings hermesSettings;

    private Trip trip;
    private boolean isDebugViewEnabled = false;
    /**
     * Starts at -1, so the first minuteChanged call always passes the 50-second check and starts a
     * realtime check.
     */
    private long lastRealtimeCheck = -1;
    private TripEventStorage tripEventStorage = null;
    private TextToSpeechEngine ttsEngine;
    private Handler uiHandler = new Handler();

    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------
    // helper methods
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * get current hermes view
     *
     * @return Hermes view for current event
     */
    public HermesBasicView getCurrentHermesView() {

        // Returns null while nothing is selected, which is the -1 state after initViewsWithTrip.
        HermesBasicView currentView = expandedViewIndex == -1 ? null : views.get(expandedViewIndex);

        return currentView;
    }

    /**
     * get current event
     *
     * @return trip event for current event
     */
    public HermesTripEvent getCurrentTripEvent(boolean shouldReturnChildEvent) {

        // Needs a valid expandedViewIndex; with -1, views.get throws. When asked for a child and
        // the event has children, it returns the child at currentChildEventIndex instead of the
        // top-level event.
        HermesBasicView view = views.get(expandedViewIndex);
        HermesTripEvent te = view.getHermesTripEvent();
        if (shouldReturnChildEvent && te.getChilds().size() > 0) {
            te = te.getChilds().get(currentChildEventIndex);
        }

        return te;
    }

    /**
     * get previous event
     *
     * @return trip event for previous event (or NULL if the current event is the first one)
     */
    public HermesTripEvent getPreviousTripEvent(boolean shouldReturnChildEvent) {

        HermesTripEvent te;
        // The first view has no predecessor. For later views, the child is picked with the same
        // currentChildEventIndex that belongs to the current view.
        if (expandedViewIndex == 0) {
            te = null;
        } else {
            HermesBasicView view = views.get(expandedViewIndex - 1);
            te = view.getHermesTripEvent();
            if (shouldReturnChildEvent && te.getChilds().size() > 0) {
                te = te.getChilds().get(currentChildEventIndex);
            }
        }

        return te;
    }

    public int getProgress() {

        int progressPercent;
        // A trip with no counted events reports 0 and avoids dividing by zero.
        if (tripEventsTotal == 0) progressPercent = 0;
        else {
            // Clamps to 0..100 and then rounds up to the next multiple of 5. For example, 8 done
            // of 23 gives 34.78, truncated to 34, and ceil(34/5.0)*5 = 35. Exactly 7 of 20 stays
            // at 35.
            progressPercent = (int) ((tripEventsDone / tripEventsTotal) * 100);
            if (progressPercent < 0) progressPercent = 0;
            if (progressPercent > 100) progressPercent = 100;
            progressPercent = (int) (Math.ceil(progressPercent / 5.0) * 5.0);
        }

        return progressPercent;
    }

    protected Trip getTrip() {
        return trip;
    }

    public TripEventStorage getTripEventStorage() {
        return tripEventStorage;
    }

    public List<HermesBasicView> getViews() {

        return views;
    }

    public HermesBasicView.HermesViewMode getViewMode() {

        // Always returns TEXT, whatever setViewMode has stored in the profile preferences.
        return HermesBasicView.HermesViewMode.TEXT;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------
    // UI
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------
    public HermesController(HermesFragment hermesFragment, ViewGroup root) {

        // Takes the activity from the fragment, so the fragment must already be attached when the
        // controller is built.
        activity = hermesFragment.getActivity();
        this.hermesFragment = hermesFragment;
        this.root = root;
        coordinatorLayout = (ViewGroup) this.root.findViewById(R.id.hermes_coordinatorLayout);
        eventHeader = (HermesEventHeader) root.findViewById(R.id.event_header);

        additionalInformationHeader = (AdditionalInformationHeader) root.findViewById(R.id.additional_information_header);

        // The map button is removed from the header when the app config turns the map off.
        if(!CompanionAppConfig.getInstance().HERMES_ShowMap) {
            additionalInformationHeader.hideMapButton();
        }

        // Both menu buttons first collapse an expanded event header and then switch the current
        // view's mode, but only if it is not already in that mode. These clicks call
        // getCurrentHermesView, so they need a selected view.
        additionalInformationHeader.setListener(new AdditionalInformationHeader.AdditionalInfoListener() {
            @Override
            public void onAdditionalMenuClicked() {

                if(eventHeader.isExpanded()) setHeaderExpanded(false);

                if (getCurrentHermesView().getViewMode() != HermesBasicView.HermesViewMode.TEXT) {

                    switchToViewMode(HermesBasicView.HermesViewMode.TEXT);
                }
            }

            @Override
            public void onMapMenuClicked() {

                if(eventHeader.isExpanded()) setHeaderExpanded(false);

                if (getCurrentHermesView().getViewMode() != HermesBasicView.HermesViewMode.MAP) {

                    switchToViewMode(HermesBasicView.HermesViewMode.MAP);
                }
            }

            @Override
            public void onHeaderTouched() {

                // Tapping the header toggles it. setHeaderExpanded also moves the bottom sheet to
                // match.
                setHeaderExpanded(!eventHeader.isExpanded());

            }
        });

        manualConfirmationView = (HermesManualConfirmationView) root.findViewById(R.id.manual_confirmation_container);
        // INVISIBLE rather than GONE keeps the view measured, because configureBottomSheet reads
        // its measured height to size the peek area before showing it.
        manualConfirmationView.setVisibility(View.INVISIBLE);

        expandedViewIndex = 0;
        // Sets a flag that no other method in this class reads.
        removeMarkedViews = true;

    }

    /**
     * Called only from the welcome dialog's OK button. Until it runs, bottomSheet is null and
     * setHeaderExpanded does nothing.
     */
    private void configureBottomSheet() {

        bottomSheet = (ViewGroup) root.findViewById(R.id.bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Any drag by the user is turned into the expanded state at once, so the sheet
                // only changes state through the setState calls in this class.
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        // Waits for the first layout pass so that the measured heights are no longer zero. The
        // listener removes itself, so the peek height is set only once.
        manualConfirmationView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                manualConfirmationView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The peek area shows the confirmation view plus the information header. For
                // example, 120 px + 48 px gives a peek of 168 px.
                int peakHeight = manualConfirmationView.getMeasuredHeight() + additionalInformationHeader.getMeasuredHeight();
                bottomSheetBehavior.setPeekHeight(peakHeight);
                manualConfirmationView.setVisibility(View.VISIBLE);
                bottomSheet.requestLayout();
                // The confirmation view becomes visible and the sheet collapses only after the
                // peek height is in place, so it appears at its final size.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
    }

    /**
     * One LayoutTransition is shared by the content container, the event header and the root.
     * Enabling CHANGING also animates size changes of the children, not only adding and removing
     * them. That call needs API 16, hence the version check.
     */
    private void initLayoutAnimation() {
        ViewGroup container = (ViewGroup) root.findViewById(R.id.content);
        if (eventHeader == null || container == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            LayoutTransition t = new LayoutTransition();

            t.enableTransitionType(LayoutTransition.CHANGING);
            container.setLayoutTransition(t);

            eventHeader.setLayoutTransition(t);

            root.setLayoutTransition(t);
        }
    }

    /**
     * Matches on the event identifier, ignoring case, and returns the first match. When nothing
     * matches it returns null and logs a warning.
     */
    private HermesBasicView findViewWithTripEvent(HermesTripEvent hte) {

        HermesBasicView returnValue = null;

        for (HermesBasicView hbv : views) {
            if (hbv.getHermesTripEvent().getIdentifier().equalsIgnoreCase(hte.getIdentifier())) {
                returnValue = hbv;
                break;
            }
        }

        if (returnValue == null) {
            Log.d(CLAZZ, "WARNING: No view found for " + hte);
        }

        return returnValue;
    }

    private void hermesApproachingTripEvent(final HermesTripEvent hte) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only child events notify a view, and the view notified is the parent's;
                // top-level events are ignored here.
                if (hte.getParent() != null) {
                    HermesBasicView hbv = findViewWithTripEvent(hte.getParent());

                    hbv.approachingTripEvent(hte);
                }
            }
        });

        // Only pass-through and exit events write their location to the current-position label,
        // and that write is posted to the label's own queue.
        if(hte.getTripEvent().getAction().equals(TripEvent.Action.PASS_THROUGH_STOP) ||
                hte.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
            final StickyTextView currentPositionLabel = (StickyTextView) root.findViewById(R.id.current_position_label);
            currentPositionLabel.post(new Runnable() {
                @Override
                public void run() {
                    currentPositionLabel.setText(hte.getTripEvent().getLocationText(), true);
                }
            });
        }
    }

    private void hermesCurrentPositionUpdate(final Odv odv) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Position names are resolved only outside a vehicle. currentOdv keeps the last
                // such position, and onDestroy later passes it to replanTrip.
                if (!insideVehicle) {

                    currentOdv = odv.copy();
                    positionNameResolver.resolveName(currentOdv);
                }
            }
        });
    }

    /**
     * Updates the destination label on the UI thread. It then stops the name resolver and the
     * realtime notifier; the notifier exists only for public transport trips, hence the null
     * checks.
     */
    private void hermesDestinationReached() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView destinationLabel = (TextView) root.findViewById(R.id.destination_label);
                destinationLabel.setText(activity.getString(R.string.destination_reached) + " " + destinationTripEvent.getTripEvent().getLocationText());
            }
        });

        // stop resolving the current position name
        if (positionNameResolver != null) {
            positionNameResolver.stop();
        }

        // stop realtime notifier
        if (realtimeNotifier != null) {
            realtimeNotifier.stopChecking();
        }
    }

    private void hermesDistancesToCurrentLocationCalculated(final Odv currentOdv) {

        // Each view gets the new position on its own message queue, so the updates run on the UI
        // thread in list order.
        for (final HermesBasicView basicView : views) {

            basicView.post(new Runnable() {
                @Override
                public void run() {
                    basicView.newCurrentPosition(currentOdv);
                }
            });
        }
    }

    private void hermesNewCurrent(final HermesTripEvent tripEvent) {

        // Selects the new top-level view first, through newCurrent, so the child update below
        // finds the right view as the expanded one.
        newCurrent(tripEvent);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tripEvent.getParent() != null) {
                    HermesBasicView currentView = findViewWithTripEvent(tripEvent.getParent());
                    currentView.currentTripEvent(tripEvent);
                    // Records which child is current, so getCurrentTripEvent and the child
                    // navigation methods continue from this event.
                    currentChildEventIndex = tripEvent.getParent().getChilds().indexOf(tripEvent);

                    int currentViewIndex = views.indexOf(currentView);
                    // Refreshes the next view's timer only when the current view is not one of the
                    // last two. With 6 views, index 3 refreshes view 4, but index 4 refreshes
                    // nothing.
                    if (currentViewIndex < views.size() - 2) {
                        HermesBasicView nextView = views.get(currentViewIndex + 1);
                        nextView.timerUpdate(DateTimeHelper.now());
                    }

                }
            }
        });

        // Exit and pass-through events set insideVehicle, which stops the name resolver. Every
        // other action clears the flag, so position names are resolved again.
        if(tripEvent.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE) || tripEvent.getTripEvent().getAction().equals(TripEvent.Action.PASS_THROUGH_STOP)) {
            insideVehicle();
        } else {
            outsideVehicle();
        }

        if(tripEvent.getTripEvent().getAction().equals(TripEvent.Action.PASS_THROUGH_STOP) ||
                tripEvent.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
            // an already approached event is not counted as done
            if (tripEvent.isApproached()) {
                return;
            }
            final StickyTextView currentPositionLabel = (StickyTextView) root.findViewById(R.id.current_position_label);
            currentPositionLabel.post(new Runnable() {
                @Override
                public void run() {
                    currentPositionLabel.setText("CUR: " + tripEvent.getTripEvent().getLocationText(), true);
                }
            });
        }

        // Counts toward getProgress every current event except exit or pass-through events that
        // were already approached. For example, a fresh EXIT_VEHICLE event raises tripEventsDone
        // from 4 to 5.
        tripEventsDone++;
    }

    private void updateRealtimeNotifierStatus(HermesTripEvent currentTripEvent) {

        // Defaults to the first partial trip when none matches.
        int indexOfRelevantPartialTrip = 0;
        Trip newTrip = new Trip();
        newTrip.setAddData(trip.getAddData());
        newTrip.setElevationData(trip.getElevationData());
        newTrip.setGenericAttributes(trip.getGenericAttributes());

        newTrip.setLabel(trip.getLabel());
        newTrip.setTag(trip.getTag());

        // Uses the first partial trip whose origin or destination matches the event's location by
        // equalsIgnoreName. The notifier then gets the full trip together with that index.
        for (int i = 0; i < trip.getPartialTripCount(); i++) {
            PartialTrip pt = trip.getPartialTrip(i);
            if (pt.getOrigin().equalsIgnoreName(currentTripEvent.getTripEvent().getLocation()) ||
                    pt.getDestination().equalsIgnoreName(currentTripEvent.getTripEvent().getLocation())) {
                indexOfRelevantPartialTrip = i;
                break;
            }
        }

        if(realtimeNotifier != null) {
            realtimeNotifier.updateTripProgress(trip, indexOfRelevantPartialTrip);
        }
    }

    private void hermesNoGPS() {
        // Inside a vehicle a lost GPS fix is not reported. Outside one, the label shows no_gps and
        // every view is told that GPS is gone.
        if (!insideVehicle) {
            final TextView textView = (TextView) root.findViewById(R.id.current_position_label);

            textView.post(new Runnable() {
                @Override
                public void run() {
                    textView.setText(R.string.no_gps);
                }
            });

            for (HermesBasicView view : views) {
                view.gpsNoLongerAvailable();
            }
        }
    }

    private void hermesOffTrack(HermesTripEvent relevantTripEvent) {

        // A message without an event is ignored. Otherwise the event's own view is used, and the
        // parent's view when the event has none. The warning is posted to that view's queue.
        if (relevantTripEvent != null) {

            HermesBasicView currentHermesView = findViewWithTripEvent(relevantTripEvent);
            if (currentHermesView == null) {
                if (relevantTripEvent.getParent() != null) {
                    currentHermesView = findViewWithTripEvent(relevantTripEvent.getParent());
                }
            }

            if (currentHermesView != null) {
                final HermesBasicView hermesView = currentHermesView;
                hermesView.post(new Runnable() {
                    @Override
                    public void run() {
                        hermesView.showWarning(MessageHeaders.STATUS_OFF_TRACK);
                    }
                });
            }
        }
    }

    private void hermesOnTrackAgain(HermesTripEvent relevantTripEvent) {

        // Mirrors hermesOffTrack: the view is found the same way and only the off-track warning is
        // hidden.
        if (relevantTripEvent != null) {

            HermesBasicView currentHermesView = findViewWithTripEvent(relevantTripEvent);
            if (currentHermesView == null) {
                if (relevantTripEvent.getParent() != null) {
                    currentHermesView = findViewWithTripEvent(relevantTripEvent.getParent());
                }
            }

            if (currentHermesView != null) {
                final HermesBasicView hermesView = currentHermesView;
                hermesView.post(new Runnable() {
                    @Override
                    public void run() {
                        hermesView.hideWarning(MessageHeaders.STATUS_OFF_TRACK);
                    }
                });
            }
        }
    }

    private void hermesOriginOfTripTooFar() {

        // Offers to plan another trip, with an option to ignore the warning. Choosing to plan
        // again runs onDestroy(true).
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showRescheduleTripDialog(activity.getString(R.string.warning),
                        activity.getString(R.string.hermes_origin_too_far),
                        true);
            }
        });
    }

    private void hermesPastTrip() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fragment is told that Hermes turned off before the managed past-trip dialog
                // is shown.
                hermesFragment.onTurnedOffAutomatically();
                activity.showDialog(HermesFragment.DIALOG_PAST_TRIP);
            }
        });
    }

    private void hermesPowerSaveMode(final boolean isPowerSaveModeActive) {
        final StickyTextView currentPositionLabel = (StickyTextView) root.findViewById(R.id.current_position_label);
        currentPositionLabel.post(new Runnable() {
            @Override
            public void run() {
                // The second setText argument is false here. The event-driven location updates
                // pass true instead.
                if (isPowerSaveModeActive) {
                    currentPositionLabel.setText(R.string.hermes_powersave_mode_on, false);
                } else {
                    currentPositionLabel.setText(R.string.hermes_powersave_mode_off, false);
                }
            }
        });

    }

    private void hermesRealtimeUpdate() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A realtime update reuses the minute refresh, so every timer and the destination
                // info are recomputed at once.
                minuteChanged();
            }
        });
    }

    private void hermesSpeedUp(HermesTripEvent relevantTripEvent) {

        // Finds the view the same way as hermesOffTrack, but the event is not null-checked first.
        // It shows the delayed warning with a false flag.
        HermesBasicView currentHermesView = findViewWithTripEvent(relevantTripEvent);
        if (currentHermesView == null) {
            if (relevantTripEvent.getParent() != null) {
                currentHermesView = findViewWithTripEvent(relevantTripEvent.getParent());
            }
        }

        if (currentHermesView != null) {
            final HermesBasicView hermesView = currentHermesView;
            hermesView.post(new Runnable() {
                @Override
                public void run() {
                    hermesView.showWarning(MessageHeaders.STATUS_DELAYED, false);
                }
            });
        }
    }

    private void hermesStatusHasMissedVehicle(HermesTripEvent hte) {

        String message = activity.getString(R.string.hermes_has_missed_vehicle);
        // The $LINE placeholder in the localized text becomes the long line name of the event's
        // vehicle.
        message = message.replace("$LINE",hte.getTripEvent().getLongLineName());

        showRescheduleTripDialog(activity.getString(R.string.warning), message, true);
    }

    private void hermesStatusNotReachable(HermesTripEvent hte) {

        String message = activity.getString(R.string.hermes_next_connection_unreachable);

        // A null event, which is what STATUS_DELAYED passes, shows no dialog. Only a known event
        // produces the warning with its line name.
        if (hte == null) {
            message.replace("$LINE","");
        } else {
            message =  message.replace("$LINE",hte.getTripEvent().getLongLineName());
            showRescheduleTripDialog(activity.getString(R.string.warning), message, true);
        }
    }

    private void hermesTripNotFeasibleAnymore(PartialTrip partialTripToBlame, PartialTrip originalPT, PartialTrip impossiblePT, long arrivalStamp) {

        // Fills each placeholder of the localized template. A missing value becomes an empty
        // string, except <nextLine>, which falls back to the localized transport mode name, "Mot_"
        // plus the mode.
        String message = I18n.get("HERMES.TripNotFeasibleAnymore");

        if(partialTripToBlame.getLineName() != null) {
            message = message.replace("<line>",partialTripToBlame.getLineName());
        } else {
            message = message.replace("<line>","");
        }

        if(partialTripToBlame.getTowardsText() != null) {
            message = message.replaceAll("<towards>", partialTripToBlame.getTowardsText());
        } else {
            message = message.replace("<towards>","");
        }

        if(impossiblePT.getLineName() != null && impossiblePT.getLineName().length() > 0) {
            message = message.replace("<nextLine>", impossiblePT.getLineName());
        } else {
            message = message.replace("<nextLine>", I18n.get("Mot_" + impossiblePT.getMot()));
        }

        if(impossiblePT.getTowardsText() != null) {
            message = message.replaceAll("<nextTowards>",impossiblePT.getTowardsText());
        } else {
            message = message.replace("<nextTowards>","");
        }

        // Only a positive departure stamp is formatted as a time. A stamp of 0 or below leaves the
        // <nextTime> slot empty.
        if(impossiblePT.getDepartureStamp() > 0) {
            message = message.replaceAll("<nextTime>", DateTimeHelper.getTimeString(impossiblePT.getDepartureStamp(),null));
        } else {
            message = message.replace("<nextTime>", "");
        }

        // A positive arrival stamp is shown as a duration in the <interchangeDur> slot.
        if(arrivalStamp > 0) {
            message = message.replaceAll("<interchangeDur>", DateTimeHelper.getDurationString(arrivalStamp,false));
        } else {
            message = message.replace("<interchangeDur>","");
        }

        showRescheduleTripDialog(activity.getString(R.string.warning), message, true);
    }

    /**
     * Together with out, brackets each dispatched handler in the debug log, so a handler that
     * throws shows an in line with no matching out line.
     */
    private void in(String event) {

        Log.d(CLAZZ,"DEBUGGING in: "+ event + " >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
    }

    public void initViewsWithTrip(Trip trip, Odv origin, Odv destination, boolean reverse, Long referenceTimeStamp) {

        this.trip = trip;
        // Also stores the trip as the global "SelectedTrip" value.
        GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip",trip);

        currentEventContainer = (LinearLayout) root.findViewById(R.id.current_trip_event);

        List<TripEvent> tripEvents = TripEvent.generateFromTrip(trip, true, false);
        List<HermesTripEvent> hermesTripEvents = HermesTripEvent.generateFromTripEvents(tripEvents);

        tripEventStorage = new TripEventStorage(hermesTripEvents);

        // Clears the previous trip's views: each is collapsed before the list is emptied, and the
        // container loses its children.
        currentEventContainer.removeAllViews();
        for(HermesBasicView view : views) view.setExpanded(false);
        views.clear();

        // create views from hermesTripEvents
        for (int tripEventIndex = 0; tripEventIndex < hermesTripEvents.size(); tripEventIndex++) {

            HermesTripEvent hermesTripEvent = hermesTripEvents.get(tripEventIndex);
            // Invisible events get no view, but they still count as a neighbour of the events
            // around them.
            if (!hermesTripEvent.isVisible()) continue;

            // get follower and predecessor
            HermesTripEvent nextHte, previousHte;
            if (tripEventIndex < hermesTripEvents.size() - 1) {
                nextHte = hermesTripEvents.get(tripEventIndex + 1);
            } else {
                nextHte = null;
            }
            if (tripEventIndex > 0) {
                previousHte = hermesTripEvents.get(tripEventIndex - 1);
            } else {
                previousHte = null;
            }

            // Steps back over pass-through, walk and turn-instruction events to reach the last
            // earlier event that is none of these. For example, at index 5, if events 4 and 3 are
            // pass-through stops, event 2 becomes the predecessor.
            int previousIndex = tripEventIndex - 1;
            while (previousHte != null &&
                    (previousHte.getTripEvent().getAction().equals(TripEvent.Action.PASS_THROUGH_STOP) ||
                            previousHte.getTripEvent().getAction().equals(TripEvent.Action.WALK) ||
                            previousHte.getTripEvent().isTurnInstruction())) {
                previousIndex--;
                previousHte = hermesTripEvents.get(previousIndex);
            }

            // HermesBasicView.create may return null, and such events simply get no view.
            final HermesBasicView view = HermesBasicView.create(activity, hermesTripEvent, previousHte, nextHte, trip);

            if (view != null) {
                view.setHermesControllerObserver(new HermesControllerObserver() {
                    @Override
                    public void switchToViewMode(HermesBasicView.HermesViewMode mode) {

                    }

                    @Override
                    public long getEstimatedPreviousEventFinishTime() {
                        // Finds this view's position and returns the estimated finish time of the
                        // view before it. The first view, or a view no longer in the list, gets
                        // -1.
                        for (int i = 0; i < views.size(); i++) {
                            if (i > 0 && views.get(i) == view) {
                                HermesBasicView prevEvent = views.get(i - 1);
                                return prevEvent.getEstimatedFinishedTime();
                            }
                        }

                        return -1;
                    }

                    @Override
                    public void onJumpToNextTripEvent(boolean onlyMajorEvents) {

                        // A major jump moves between top-level views. Otherwise the step goes
                        // through the children first, as in newCurrentByUser.
                        if(onlyMajorEvents) {
                            newCurrentMajorByUser();
                        } else {
                            newCurrentByUser();
                        }
                    }

                    @Override
                    public void onJumpToPreviousTripEvent(boolean onlyMajorEvents) {

                        if(onlyMajorEvents) {
                            previousCurrentMajorByUser();
                        } else {
                            previousCurrentByUser();
                        }
                    }

                    @Override
                    public void onUserEnteredWrongLine(final Odv departurePoint) {

                        hermesFragment.showPotentialLinesWronglyEntered(departurePoint);
                    }

                    @Override
                    public void onUserAbortsNavigation(boolean doNotShowDialog) {
                        // The user either confirms the turn-off in a dialog, or, when no dialog is
                        // wanted, Hermes is turned off straight away.
                        if(!doNotShowDialog) {

                            Dialog dialog = hermesFragment.createTurnOffDialog();
                            dialog.show();
                        } else {

                            hermesFragment.turnOffButtonPressed();
                        }
                    }

                    @Override
                    public void onRecalculateFromVehicle(int partialTripIndex) {

                        // Recalculates from inside the vehicle: an Odv is built from the partial
                        // trip's line ID and trip code.
                        PartialTrip pt = getTrip().getPartialTrip(partialTripIndex);
                        Odv odv = new Odv();
                        odv.setAsTrip(pt.getLineID(),pt.getTripCode());
                        hermesFragment.recalculateTrip(odv, false);
                    }

                    @Override
                    public void onRecalculateFromCurrentPosition() {

                        hermesFragment.recalculateTrip(GlobalDataManager.getInstance().getCurrentOdv(),false);
                    }
                });
                view.setEventHeader(eventHeader);
                view.setAdditionalInformationHeader(additionalInformationHeader);
                view.setManualConfirmationView(manualConfirmationView);

                views.add(view);
            }
        }

        // Nothing is selected until showWelcomeDialog's OK or the engine's first current event
        // calls newCurrent.
        expandedViewIndex = -1;

        // The list must contain a REACHED_DESTINATION event with an event before it. For example,
        // if that event is at index 9, destinationTripEvent is the event at index 8.
        int firstListenableEventIndex = hermesTripEvents.indexOf(tripEventStorage.findFirstWithAction(TripEvent.Action.REACHED_DESTINATION));

        int destEventIndex = firstListenableEventIndex - 1;
        destinationTripEvent = hermesTripEvents.get(destEventIndex);

        // The first argument is 30 minutes in milliseconds (1,800,000). Each resolved name is
        // posted to the current-position label.
        positionNameResolver = new CurrentPositionNameResolver(30 * 60 * 1000, new ICurrentPositionNameResolverListener() {
            @Override
            public void onResult(final Odv odv) {

                final StickyTextView currentPositionLabel = (StickyTextView) root.findViewById(R.id.current_position_label);
                currentPositionLabel.post(new Runnable() {
                    @Override
                    public void run() {

                        currentPositionLabel.setText(odv.getName(), false);
                    }
                });
            }

            @Override
            public void onAborted(HttpRequest request) {
                // nothing to do
            }
        });

        boolean debuggingModeEnabled = AppConfig.getInstance().HERMES_LogFileIsEnabled;
        
        // The engine is created only once and reused when the views are rebuilt, so the listener
        // is added only once. onDestroy clears it, so the next call creates a new one.
        if (hermesControl == null) {
            hermesControl = new HermesControl(hermesFragment.getActivity().getApplicationContext(), GlobalDataManager.getInstance(), MainLoop.getInstance());
            hermesControl.addListener(this);
        }

        // Passes the stored hermesSettings and TTS engine, so setHermesSettings and setTTSEngine
        // must run before this.
        hermesControl.turnOn(hermesSettings, activity.getApplicationContext(), ttsEngine, trip, hermesTripEvents, debuggingModeEnabled);

        // realtime notifier only for public transport trips
        if (!trip.isIndividualTransportTrip()) {
            realtimeNotifier = new PseudoRealtimeNotifier(activity.getApplicationContext(), origin, destination, referenceTimeStamp, reverse, trip, hermesControl);
        }

        // Two events are left out of the progress total. For example, 22 events give
        // tripEventsTotal = 20.
        tripEventsTotal = hermesTripEvents.size() - 2;

        updateDestinationInfo();
    }

    private void insideVehicle() {

        // stop resolving position names
        insideVehicle = true;
        // positionNameResolver is created in initViewsWithTrip, so this relies on that call having
        // run first.
        positionNameResolver.stop();
    }

    public boolean isDebugViewEnabled() {
        return isDebugViewEnabled;
    }

    public void minuteChanged() {

        // One timestamp serves every view, so all timers show the same minute.
        long now = DateTimeHelper.now();

        for (HermesBasicView view : views) {

            view.timerUpdate(now);
        }

        updateDestinationInfo();

        // trigger realtime notifier every 50 sec.
        if (now - lastRealtimeCheck > 50000) {

            lastRealtimeCheck = now;
            if(realtimeNotifier != null) {
                realtimeNotifier.startCheck();
            }
        }

        Log.d(CLAZZ, "BENCHMARK minuteChanged took: " + (DateTimeHelper.now() - now));
    }

    /**
     * Moves the selection one view forward or backward. It does nothing outside the list, and it
     * never moves forward past the destination view.
     */
    public synchronized void newCurrent(boolean forward) {

        Log.d(CLAZZ, "new current: " + (forward ? "forward" : "backward"));
        HermesBasicView currentView = null;
        if (expandedViewIndex >= 0 && expandedViewIndex < views.size()) {
            currentView = views.get(expandedViewIndex);
        }

        if (currentView instanceof HermesDestinationView && forward == true) {
            return;
        }

        int newIndex = (forward ? expandedViewIndex + 1 : expandedViewIndex - 1);
        if (newIndex >= 0 && newIndex < views.size()) {

            HermesBasicView view = views.get(newIndex);
            newCurrent(view.getHermesTripEvent());

        }
    }

    /**
     * Climbs to the top-level event, updates the realtime notifier, sets the child index, finds
     * the matching view and rebuilds the container if the view changed.
     */
    public synchronized void newCurrent(HermesTripEvent hermesEvent) {

        HermesTripEvent topLevelEvent = hermesEvent;

        while (topLevelEvent != null && topLevelEvent.getParent() != null) {
            topLevelEvent = topLevelEvent.getParent();
        }

        if (topLevelEvent != null) {
            updateRealtimeNotifierStatus(topLevelEvent);
        }

        // For a child event, its position among the parent's children becomes the child index. A
        // top-level event, or null, resets the index to 0.
        if (topLevelEvent != hermesEvent) {
            for (int i = 0; i < topLevelEvent.getChilds().size(); i++) {

                if (topLevelEvent.getChilds().get(i) == hermesEvent) {
                    currentChildEventIndex = i;
                    break;
                }
            }
        } else {
            currentChildEventIndex = 0;
        }

        HermesBasicView previousView;
        if (expandedViewIndex > -1) {
            previousView = views.get(expandedViewIndex);
        } else {
            previousView = null;
        }

        // If the identifier matches no view, expandedViewIndex stays as it is.
        if (topLevelEvent != null) {


            Log.d(CLAZZ, "new current: " + topLevelEvent.toString());

            for (int i = 0; i < views.size(); i++) {
                HermesBasicView hbv = views.get(i);
                if (hbv.getHermesTripEvent().getIdentifier().equalsIgnoreCase(topLevelEvent.getIdentifier())) {
                    expandedViewIndex = i;
                    break;
                }
            }

        } else {
            // A null event just advances one view. From the -1 state this selects view 0, which is
            // how showWelcomeDialog picks the first event.
            expandedViewIndex += 1;
            currentChildEventIndex = 0;
        }

        final HermesBasicView newView = views.get(expandedViewIndex);

        // A change of child inside the same view skips the rebuild below.
        if (newView != previousView) {

            final HermesBasicView view1 = previousView;

            // Reads expandedViewIndex when the runnable runs, not when it was posted. It swaps the
            // container's single child, forces TEXT mode and the debug flag, expands the header
            // and collapses the next view.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentEventContainer.removeAllViews();

                    if (view1 != null) {
                        view1.setExpanded(false);
                    }

                    newView.setViewMode(HermesBasicView.HermesViewMode.TEXT);
                    newView.setDebugMode(isDebugViewEnabled);
                    if(!newView.isExpanded()) newView.setExpanded(true);
                    additionalInformationHeader.resetSelections();

                    setHeaderExpanded(true);

                    currentEventContainer.addView(newView);
                    newView.postInvalidate();

                    if (expandedViewIndex < views.size() - 1) {
                        HermesBasicView nextView = views.get(expandedViewIndex + 1);
                        nextView.setExpanded(false);
                        nextView.postInvalidate();
                    }
                }
            });
        }
    }

    private void out(String event) {

        Log.d(CLAZZ,"DEBUGGING out: "+ event + " <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    }

    private void outsideVehicle() {

        // position updates get resolved to names again
        insideVehicle = false;
    }

    public void newCurrentByUser() {

        // Moves through the current view's children first. Only with the debug view on does it
        // move to the next top-level view once the last child is reached.
        if (!newCurrentChildByUser() && isDebugViewEnabled()) {

            newCurrentMajorByUser();
        }
    }

    public boolean newCurrentChildByUser() {

        HermesTripEvent te = getCurrentTripEvent(false);

        // Advances only if a later child exists. With 3 children, index 1 moves to 2 and returns
        // true, while index 2 returns false.
        if (te.getChilds().size() > 0 && currentChildEventIndex < te.getChilds().size() - 1) {
            currentChildEventIndex += 1;
            HermesTripEvent newTe = te.getChilds().get(currentChildEventIndex);

            // The engine is made to treat the child as current, and minuteChanged refreshes the
            // timers and destination info.
            hermesControl.forceNewHermesEvent(newTe);
            minuteChanged();

            return true;
        }

        return false;
    }

    public void newCurrentMajorByUser() {

        // At the last view nothing happens. Otherwise newCurrent(true) moves the selection, and
        // the engine is told about the newly selected top-level event.
        if (hermesControl != null && views != null && expandedViewIndex < views.size() - 1) {

            newCurrent(true);
            HermesBasicView hbv = views.get(expandedViewIndex);
            hermesControl.setNewCurrent(hbv.getHermesTripEvent());
            minuteChanged();
        }
    }

    public void onDestroy(boolean hermesExpectedToStop) {

        // Removes the listener before turnOff, so the shutdown produces no further callbacks to
        // this controller.
        if (hermesControl != null) {
            hermesControl.removeListener(this);
            hermesControl.turnOff(hermesFragment.getActivity());
            hermesControl = null;
        }

        if(positionNameResolver != null) {
            positionNameResolver.stop();
            positionNameResolver = null;
        }

        if(realtimeNotifier != null) {
            realtimeNotifier.stopChecking();
            realtimeNotifier = null;
        }

        // With hermesExpectedToStop, replans from the last resolved position to the destination
        // event's location. The plan-another-trip button in showRescheduleTripDialog takes this
        // path.
        if(hermesExpectedToStop) hermesFragment.replanTrip(currentOdv, destinationTripEvent.getTripEvent().getLocation());
    }

    @Override
    public void onSomethingHappened(MessageHeaders msg, Object... data) {

        try {

            Log.d(CLAZZ, "#onSomethingHappened: >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> msg " + msg);

            if (MessageHeaders.NO_CURRENT_POSITION.equals(msg)) {

                in("hermesNoGPS");
                hermesNoGPS();
                out("hermesNoGPS");

            } else if (MessageHeaders.CURRENT_CALCULATED.equals(msg)) {

                in("hermesNewCurrent");
                HermesTripEvent currentTripEvent = (HermesTripEvent) data[0];
                hermesNewCurrent(currentTripEvent);
                out("hermesNewCurrent");

            } else if (MessageHeaders.APPROACHING_TRIP_EVENT_DISTANCE.equals(msg) || MessageHeaders.APPROACHING_TRIP_EVENT_TIME.equals(msg)) {

                in("hermesApproachingTripEvent");
                HermesTripEvent approachingTripEvent = (HermesTripEvent) data[0];
                hermesApproachingTripEvent(approachingTripEvent);
                out("hermesApproachingTripEvent");

            } else if (MessageHeaders.DISTANCES_OF_TRIPEVENTS_TO_CURRENT_LOCATION_CALCULATED.equals(msg)) {

                in("hermesDistnacesToCurrentLocationCalculated");
                Odv currentOdv = (Odv) data[1];
                hermesDistancesToCurrentLocationCalculated(currentOdv);
                out("hermesDistnacesToCurrentLocationCalculated");

            } else if (MessageHeaders.SPEED_UP.equals(msg)) {

                in("hermesSpeedUp");
                HermesTripEvent currentTripEvent = (HermesTripEvent) data[0];
                hermesSpeedUp(currentTripEvent);
                out("hermesSpeedUp");

            } else if (MessageHeaders.STATUS_OFF_TRACK.equals(msg)) {

                in("hermesOffTrack");
                HermesTripEvent currentTripEvent = null;
                if (data.length > 0 && data[0] != null) {
                    currentTripEvent = (HermesTripEvent) data[0];
                }
                hermesOffTrack(currentTripEvent);
                out("hermesOffTrack");

            } else if (MessageHeaders.STATUS_ON_TRACK_AGAIN.equals(msg)) {

                in("hermesOnTrackAgain");
                HermesTripEvent currentTripEvent = null;
                if (data.length > 0 && data[0] != null) {
                    currentTripEvent = (HermesTripEvent) data[0];
                }
                hermesOnTrackAgain(currentTripEvent);
                out("hermesOnTrackAgain");

            } else if (MessageHeaders.DESTINATION_REACHED.equals(msg)) {

                in("hermesDestinationReached");
                hermesDestinationReached();
                out("hermesDestinationReached");

            } else if (MessageHeaders.CURRENT_POSITION_UPDATE.equals(msg)) {

                in("hermesCurrentPositionUpdate");
                Odv odv = (Odv) data[0];
                hermesCurrentPositionUpdate(odv);
                out("hermesCurrentPositionUpdate");

            } else if (MessageHeaders.STATUS_NOT_REACHABLE.equals(msg)) {

                in("hermesStatusNotReachable");
                HermesTripEvent hte = (HermesTripEvent) data[0];
                hermesStatusNotReachable(hte);
                out("hermesStatusNotReachable");

            } else if (MessageHeaders.STATUS_HAS_MISSED_VEHICLE.equals(msg)) {

                in("hermesStatusHasMissedVehicle");
                HermesTripEvent hte = (HermesTripEvent) data[0];
                hermesStatusHasMissedVehicle(hte);
                out("hermesStatusHasMissedVehicle");

            } else if (MessageHeaders.STATUS_DELAYED.equals(msg)) {

                // STATUS_DELAYED is handled as not-reachable with a null event, and so shows no
                // dialog.
                in("hermesStatusNotReachable");
                hermesStatusNotReachable(null);
                out("hermesStatusNotReachable");

            } else if (MessageHeaders.TRIP_NOT_FEASIBLE_ANYMORE.equals(msg)) {

                in("hermesTripNotFeasibleAnymore");

                PartialTrip partialTripWithUndocumentedPreparationTime = (PartialTrip) data[1];
                PartialTrip originalPT = (PartialTrip) data[2];
                PartialTrip impossiblePT = (PartialTrip) data[3];
                // Casting an Object to long requires a boxed Long. A boxed Integer would throw
                // ClassCastException, which the catch below logs.
                long departureStamp = (long) data[4];

                hermesTripNotFeasibleAnymore(partialTripWithUndocumentedPreparationTime, originalPT, impossiblePT, departureStamp);

                out("hermesTripNotFeasibleAnymore");

            } else if (MessageHeaders.REALTIME_UPDATE.equals(msg)) {

                in("hermesRealtimeUpdate");
                hermesRealtimeUpdate();
                out("hermesRealtimeUpdate");

            } else if (MessageHeaders.POWER_SAVE_MODE_ON.equals(msg)) {

                in("hermesPowerSaveMode");
                hermesPowerSaveMode(true);
                out("hermesPowerSaveMode");

            } else if (MessageHeaders.POWER_SAVE_MODE_OFF.equals(msg)) {

                in("hermesPowerSaveMode");
                hermesPowerSaveMode(false);
                out("hermesPowerSaveMode");

            } else if (MessageHeaders.PAST_TRIP.equals(msg)) {

                in("hermesPastTrip");
                hermesPastTrip();
                out("hermesPastTrip");

            } else if (MessageHeaders.ORIGIN_OF_TRIP_TOO_FAR_AWAY.equals(msg)) {

                in("originTooFar");
                hermesOriginOfTripTooFar();
                out("originTooFar");
            }
        } catch (Exception e) {

            if(e.getLocalizedMessage() != null) {
                Log.e(CLAZZ, e.getLocalizedMessage());
            } else {
                Log.e(CLAZZ, e.getClass().toString());
            }
        }

        Log.d(CLAZZ, "#onSomethingHappened: <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    }

    public void previousCurrentByUser() {

        // Mirrors newCurrentByUser: it steps back through the children first, and moves to the
        // previous top-level view only in debug view.
        if (!previousCurrentChildByUser() && isDebugViewEnabled()) {

            previousCurrentMajorByUser();
        }
    }

    public boolean previousCurrentChildByUser() {

        HermesTripEvent te = getCurrentTripEvent(false);

        // Steps back only while the child index is above 0, so the first child returns false.
        if (te.getChilds().size() > 0 && currentChildEventIndex > 0) {
            currentChildEventIndex -= 1;
            HermesTripEvent newTe = te.getChilds().get(currentChildEventIndex);

            hermesControl.forceNewHermesEvent(newTe);
            minuteChanged();

            return true;
        }

        return false;
    }

    public void previousCurrentMajorByUser() {

        // At view 0 nothing happens. Otherwise the selection moves back one view and the engine is
        // told about that view's event.
        if (expandedViewIndex > 0) {

            newCurrent(false);
            HermesBasicView hbv = views.get(expandedViewIndex);
            hermesControl.setNewCurrent(hbv.getHermesTripEvent());
            minuteChanged();
        }
    }

    public void setDebugViewEnabled(boolean value) {

        isDebugViewEnabled = value;

        // Applies only to the current view, which needs a valid expandedViewIndex. Other views get
        // the flag in newCurrent when they become current.
        HermesBasicView currentView = views.get(expandedViewIndex);
        currentView.setDebugMode(isDebugViewEnabled);
    }

    public void setHermesSettings(HermesSettings hs) {

        hermesSettings = hs;
    }

    protected void setHeaderExpanded(final boolean expanded) {
        // Does nothing until configureBottomSheet has set bottomSheet, which happens on the
        // welcome dialog's OK.
        if (eventHeader == null || bottomSheet == null) {
            return;
        }

        eventHeader.setExpanded(expanded);

        // Waits for the header to lay out at its new size, because the sheet height below depends
        // on getHeaderHeight. The listener removes itself, so it runs once for each call.
        eventHeader.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                eventHeader.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // An expanded header leaves only the sheet's peek area visible.
                if(expanded) {
                    additionalInformationHeader.resetSelections();
                    additionalInformationHeader.setArrowImage(R.drawable.open_arrow);

                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    // A collapsed header marks the header menu that matches the current view mode.
                    // It then sizes the sheet to the space below the header, for example 1200 px -
                    // 300 px = 900 px, and expands the sheet after the next layout pass.
                    if(getCurrentHermesView().getViewMode() == HermesBasicView.HermesViewMode.MAP) {
                        additionalInformationHeader.setMenuTextSelected(true);
                    } else if(getCurrentHermesView().getViewMode() == HermesBasicView.HermesViewMode.TEXT) {
                        additionalInformationHeader.setAdditionalTextSelected(true);
                    }

                    additionalInformationHeader.setArrowImage(R.drawable.close_arrow);

                    float newHeight = coordinatorLayout.getHeight() - eventHeader.getHeaderHeight();
                    ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
                    params.height = (int) newHeight;
                    bottomSheet.setLayoutParams(params);
                    bottomSheet.invalidate();
                    coordinatorLayout.requestLayout();

                    bottomSheet.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            bottomSheet.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    });
                }
            }
        });
    }

    public void setTTSEngine(TextToSpeechEngine tts) {
        // Keeps the engine for the next turnOn. If Hermes is already running, its sound system is
        // set up again with it at once.
        ttsEngine = tts;
        if (hermesControl != null) {
            hermesControl.initSoundSystem(hermesSettings, activity.getApplicationContext(), tts);
        }
    }

    public void setViewMode(HermesBasicView.HermesViewMode viewMode) {

        // Stores the mode by its enum name under the "Hermes.ViewMode" preference.
        ProfileManager.getInstance().setAppPreference("Hermes.ViewMode", viewMode.name());
    }

    private void showRescheduleTripDialog(final String title, final String message, final boolean showCancelButton) {

        // Builds the dialog on the UI thread, so the handlers can call this from any thread. Every
        // caller in this class passes showCancelButton as true.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.hermes_plan_another_trip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        // Planning another trip shuts everything down and replans through
                        // onDestroy(true).
                        onDestroy(true);
                    }
                });

                if (showCancelButton) {
                    builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                }

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    public void showWelcomeDialog() {

        // Builds the dialog directly, so this must be called on the UI thread.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.welcome);
        builder.setMessage(R.string.hermes_welcome);
        builder.setPositiveButton(I18n.get("Ok"), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                // The click runs on the UI thread, so runOnUiThread inside newCurrent runs at
                // once, before configureBottomSheet. Its setHeaderExpanded call therefore returns
                // early, and the sheet's own layout listener collapses it instead.
                updateDestinationInfo();

                if (expandedViewIndex < 0) {
                    newCurrent((HermesTripEvent) null);
                }

                configureBottomSheet();
            }
        });

        // Not cancelled by Back or a tap beside it: only its OK selects the first event and sets up
        // the bottom sheet, which the sheet header's buttons need.
        builder.setCancelable(false);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void switchToViewMode(HermesBasicView.HermesViewMode mode) {

        // Stores the mode as the preference, then applies it to the current view and keeps that
        // view expanded.
        setViewMode(mode);

        HermesBasicView hbv = views.get(expandedViewIndex);
        hbv.setViewMode(mode);
        hbv.setExpanded(true);
    }

    protected void updateDestinationInfo() {

        String destination = "";

        // set destination from the destination trip event
        if (destinationTripEvent.getTripEvent().getLocation() != null) {
            destination = destinationTripEvent.getTripEvent().getLocation().getFullNameWithoutPlatform();
        }

        String arrivalDate = "";

        // arrival time is the estimated finish time of the second to last view
        long estimation = views.get(views.size() - 2).getEstimatedFinishedTime();
        arrivalDate += DateTimeHelper.getTimeString(estimation,null);

        String durationUntilArrival;
        String duration = DateTimeHelper.getDurationString(System.currentTimeMillis(), estimation, false);
        // The localized "Now" is shown on its own. Any other duration is prefixed with the
        // localized HERMES.DurationIn text and a space.
        if(!duration.equals(I18n.get("Now"))) {
            durationUntilArrival = I18n.get("HERMES.DurationIn") + " " + duration;
        } else {
            durationUntilArrival = duration;
        }

        hermesFragment.updateDestinationInfo(destination, arrivalDate, durationUntilArrival);
    }

    public void updatedTime() {

        // Starts an AddInfoRequest, and only its response callback does any work; content updates
        // and aborts are ignored.
        AddInfoRequest addInfoRequest = new AddInfoRequest(new IHttpListener() {
            @Override
            public void onContentUpdate(HttpRequest request) {

            }

            @Override
            public void onResponseReceived(HttpRequest request) {

                // The handlers store an Integer or a Long; a missing global value would throw here.
                long timeDiff = ((Number) GlobalDataManager.getInstance().getGlobalValue("ServerTimeDifference")).longValue();

                // Only the upper bound is checked against 180,000 ms. For example, a difference of
                // 120,000 reports a match, and 200,000 does not.
                boolean timeIsInTolerance = timeDiff < 3 * 60 * 1000; // 3 min.

                hermesFragment.localTimeMatchesServerTime(timeIsInTolerance);
            }

            @Override
            public void onAborted(HttpRequest request) {

            }
        });

        addInfoRequest.start();
    }
}

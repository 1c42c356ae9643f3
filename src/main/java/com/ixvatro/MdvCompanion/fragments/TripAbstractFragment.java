/*
 * Abstract base for trip-planning screens that keeps the origin, via and destination inputs in
 * line with the places stored in GlobalDataManager under "Origin", "Via" and "Destination". The
 * show methods record an input state, open an OdvSuggestFragment page preselected with the stored
 * place, and send it to the app fragment controller. The submit methods save a place and then call
 * refreshHeader, so originInput and destinationInput must be set by then, while viaInput may stay
 * null. addTripToListOrdered builds a result list sorted by departure time. onResume and onPause
 * add and remove the heartbeat and map bar listeners, and subclasses supply
 * setOriginToCurrentPosition.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.bar.MapBarController;
import com.ixvatro.common.ui.views.ExtendedEditText;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.template.Settings;

import java.util.List;

@Deprecated
public abstract class TripAbstractFragment extends MdvFragment  implements MainLoop.HeartbeatListener, MapBarController.MapBarStatusListener {

    /**
     * States
     */
    protected static final String STATE_ORIGIN_INPUT = "TripOverviewFragment.Input.Origin";
    protected static final String STATE_DESTINATION_INPUT = "TripOverviewFragment.Input.Destination";
    protected static final String STATE_VIA_INPUT = "TripOverviewFragment.Input.Via";


    /**
     * View elements
     */
    protected LinearLayout changedSettings;
    protected TextView changedSettingsText;

    /**
     * Navigation
     */
    protected Odv origin;
    protected Odv via;
    protected Odv destination;
    /**
     * Holds the last input state set by a show method and sent to StateManager; it stays empty
     * until one of them runs.
     */
    protected String state = "";
    /**
     * Only "later" and "earlier" have an effect here: in those modes addTripToListOrdered drops
     * individual transport trips.
     */
    protected String tripCalculationMode = "normal";

    /**
     * Pseudo dialog elements
     */
    protected ExtendedEditText destinationInput = null;
    /**
     * Handed as is to every OdvSuggestFragment the show methods create, so it is null there unless
     * a subclass assigns it first.
     */
    protected OdvSuggestFragment.OdvSuggestSelectedListener odvSuggestListener = null;
    protected ExtendedEditText originInput = null;
    protected ExtendedEditText viaInput;
    /**
     * Must be set before createChangedSettingsLayout, which looks up its views in it, and
     * refreshHeader needs originInput and destinationInput, which it does not check for null.
     */
    protected LinearLayout rootView = null;

    protected ProgressDialog progressDialog;


    public TripAbstractFragment() {
        super();
    }

    public TripAbstractFragment(AppFragmentController controller) {
        super(controller);
    }

    /**
     * Run from the location action on the origin suggest page, after bringMyselfToForeground.
     */
    protected abstract void setOriginToCurrentPosition();

    /**
     * Inserts trip just before the first entry that departs strictly later, so equal times go
     * after existing ones. Example: with departures 10:00 and 10:20, a 10:10 trip passes index 0
     * and is inserted at index 1. When TripOverview_SortITLast is on, individual transport trips
     * skip the scan and are appended at the end. Other trips then also stop before the first
     * individual transport entry, unless ignoreItTripOrder is set. The duplicate check covers only
     * the entries scanned before the insertion point.
     */
    protected void addTripToListOrdered(Trip trip, List<Trip> trips, boolean ignoreItTripOrder) {
        boolean displayRealtimeData = true;
        boolean sortITLast = AppConfig.getInstance().TripOverview_SortITLast;

        // do not show "individualTransportTrip"s for previous or next connections
        if (( tripCalculationMode.equals("later") || tripCalculationMode.equals("earlier") ) && trip.isIndividualTransportTrip())
            return;


        // A Trips_DisplayType starting with "DelayOnly" makes both sides of the comparison use
        // planned stamps instead of realtime ones.
        if (AppConfig.getInstance().Trips_DisplayType != null && AppConfig.getInstance().Trips_DisplayType.startsWith("DelayOnly")) {
            // no realtime data
            displayRealtimeData = false;
        }

        long timeNew;
        if (displayRealtimeData)
            timeNew = trip.getRealtimeDepartureStamp();
        else
            timeNew = trip.getPlannedDepartureStamp();

        boolean isAdded = false;

        // find where to include new element
        if(!sortITLast || !trip.isIndividualTransportTrip()) {

            for (int i=0; i < trips.size(); i++) {
                long timeOld;
                Trip t = trips.get(i);
                // skip trips that are already in the list
                if (trip.equals(t))
                    return;
                if (displayRealtimeData)
                    timeOld = t.getRealtimeDepartureStamp();
                else
                    timeOld = t.getPlannedDepartureStamp();


                // Strict greater-than keeps the input order among trips with the same time, and
                // the second condition holds the block of individual transport trips at the end.
                if( (timeOld > timeNew) || (sortITLast && t.isIndividualTransportTrip() && !ignoreItTripOrder) ) {
                    // add it in-between here
                    trips.add(i, trip);
                    isAdded = true;
                    break;
                }
            }
        }

        // Reached when no later entry was found, when the list is empty, or when the trip skipped
        // the scan.
        if (!isAdded) {
            // add it at the end
            trips.add(trip);
        }
    }

    /**
     * Must run before resetChangedSettings does anything, since that method does nothing while
     * changedSettings is null. A tap on the group opens the Settings activity.
     */
    protected void createChangedSettingsLayout() {

        changedSettings = (LinearLayout) rootView.findViewById(R.id.changed_efa_settings_group);
        changedSettingsText = (TextView) rootView.findViewById(R.id.changed_efa_settings_text);
        changedSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),Settings.class);
                getActivity().startActivity(intent);
            }

        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume, so heartbeats and map bar status reach this fragment only while it is
        // resumed; the map bar part applies only inside Companion3SidebarActivity.
        MainLoop.getInstance().removeListener(this);
        if(getActivity() instanceof Companion3SidebarActivity) {
            ((Companion3SidebarActivity) getActivity()).removeMapBarStatusListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainLoop.getInstance().addListener(this);
        if(getActivity() instanceof Companion3SidebarActivity) {
            ((Companion3SidebarActivity) getActivity()).addMapBarStatusListener(this);
        }
    }

    /**
     * The local origin and destination variables shadow the fields, which this method leaves
     * unchanged. Contact-type places show their place name and all others their full name.
     */
    protected void refreshHeader() {
        Odv origin = null;
        origin = (Odv) GlobalDataManager.getInstance().getGlobalValue(
                "Origin");

        if (origin != null && !origin.getType().equals(Odv.TYPE_ODV_CONTACT)) {
            originInput.setText(origin.getFullName());
        } else if (origin != null && origin.getType()
                .equals(Odv.TYPE_ODV_CONTACT)) {
            originInput.setText(origin.getPlaceName());
        } else {
            originInput.setText("");
            originInput.setActionShown(true);
            // With no stored origin, the hint reads "CurrentLocation" only when the current place
            // has both coordinates other than -1; otherwise the plain origin hint is used.
            Odv curCoord = GlobalDataManager.getInstance().getCurrentOdv();
            if (curCoord != null && curCoord.getCoordX() != -1
                    && curCoord.getCoordY() != -1) {
                originInput.setHint(I18n.get("CurrentLocation"));
            } else {
                originInput.setHint(I18n.get("OdvInputHint.Origin"));
            }
        }
        // The destination hint is set in every case, but the origin hint only when no origin is
        // stored.
        destinationInput.setHint(I18n.get("OdvInputHint.Destination"));

        Odv destination = null;
        destination = (Odv) GlobalDataManager.getInstance().getGlobalValue(
                "Destination");

        if (destination != null && !destination.getType().equals(Odv.TYPE_ODV_CONTACT)) {
            destinationInput.setText(destination.getFullName());
        } else if (destination != null && destination.getType().equals(
                Odv.TYPE_ODV_CONTACT)) {
            destinationInput.setText(destination.getPlaceName());
        } else {
            destinationInput.setText("");
            destinationInput.setActionShown(true);
        }

        // set via
        if (viaInput != null) {
            viaInput.setHint(I18n.get("OdvInputHint.Via"));

            Odv via = null;
            via = (Odv) GlobalDataManager.getInstance().getGlobalValue(
                    "Via");

            if (via != null ) {
                // Unlike origin and destination, via always shows the full name, prefixed, even
                // for contact places.
                viaInput.setText( I18n.get("Via.Prefix") + via.getFullName());
            } else {
                viaInput.setText("");
                viaInput.setActionShown(true);
            }
        }
    }

    /**
     * The changed-settings text is shown only when it is non-empty and doNotClear is true.
     * Otherwise, Settings_ShowSettingsInfoOnTripsFragment decides between the default label and
     * hiding the group. Both branches assume changedSettingsText was found next to
     * changedSettings.
     */
    protected void resetChangedSettings(boolean doNotClear) {
        if (changedSettings != null) {
            // check, if there where changes in the dynamic efa settings and display the changes, if any
            String changedSettingsInfo = ProfileManager.getInstance().getChangedSettingsText();

            if (changedSettingsInfo.length() > 0 && doNotClear) {
                changedSettings.setVisibility(View.VISIBLE);
                changedSettingsText.setText(changedSettingsInfo);
            } else if (AppConfig.getInstance().Settings_ShowSettingsInfoOnTripsFragment) {
                changedSettings.setVisibility(View.VISIBLE);
                changedSettingsText.setText(getResources().getString(R.string.default_settings_label));
            } else {
                // else: no info to display
                changedSettings.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the destination input state and then shows a full page preselected with the stored
     * destination.
     */
    protected void showOdvSuggestFragmentDestination() {
        state = STATE_DESTINATION_INPUT;
        StateManager.getInstance().changeToState(state);

        final OdvSuggestFragment odvSuggestFragment = new OdvSuggestFragment( getAppFragmentController(), "destination");
        odvSuggestFragment.setListener(odvSuggestListener);

        odvSuggestFragment.setPreselectedOdv((Odv)
                GlobalDataManager.getInstance().getGlobalValue("Destination"));

        Command cmd = new Command("SHOW_PAGE");
        cmd.setParameter("PARAMETER_PAGE", odvSuggestFragment);
        getAppFragmentController().onCommandTriggered(this, cmd);
    }

    protected void showOdvSuggestFragmentOrigin() {
        state = STATE_ORIGIN_INPUT;
        StateManager.getInstance().changeToState( state);

        final OdvSuggestFragment odvSuggestFragment = new OdvSuggestFragment( getAppFragmentController(), "origin");
        odvSuggestFragment.setListener(odvSuggestListener);

        // Adds a location action to the origin page only, which brings this fragment back and asks
        // the subclass to fill in the current position.
        odvSuggestFragment.setAction(R.drawable.my_location, new Runnable() {
            @Override
            public void run() {
                bringMyselfToForeground();
                setOriginToCurrentPosition();
            }
        });

        odvSuggestFragment.setPreselectedOdv((Odv)
                GlobalDataManager.getInstance().getGlobalValue("Origin"));
        Command cmd = new Command("SHOW_PAGE");
        cmd.setParameter("PARAMETER_PAGE", odvSuggestFragment);
        getAppFragmentController().onCommandTriggered(this, cmd);
    }


    /**
     * Unlike origin and destination, the via page is sent as a lower page with SHOW_LOWER_PAGE and
     * is flagged as via input.
     */
    protected void showOdvSuggestFragmentVia() {
        state = STATE_VIA_INPUT;
        StateManager.getInstance().changeToState( state);

        final OdvSuggestFragment odvSuggestFragment = new OdvSuggestFragment( getAppFragmentController(), "via");
        odvSuggestFragment.setListener(odvSuggestListener);
        odvSuggestFragment.setIsViaInput(true);

        if (GlobalDataManager.getInstance().hasGlobalValue("ViaDwellTime")) {
            // The stored ViaDwellTime must be an Integer, or this cast throws.
            odvSuggestFragment.setDwellTime( (Integer) (GlobalDataManager.getInstance().getGlobalValue("ViaDwellTime")) );
        }

        odvSuggestFragment.setPreselectedOdv((Odv)
                GlobalDataManager.getInstance().getGlobalValue("Via"));

        // set lower sheet
        Command cmd = new Command("SHOW_LOWER_PAGE");
        cmd.setParameter("PARAMETER_PAGE", odvSuggestFragment);
        getAppFragmentController().onCommandTriggered(this, cmd);
    }

    /**
     * Removing the last zoom level and center first makes the map use the given place and
     * Map_DefaultZoomlevelInterchange. These values are removed even when no controller exists and
     * no command is sent. showMap chooses between showing and only preparing the map, and the
     * stored SelectedTrip, which may be null, goes along.
     */
    protected void showOnMap(Odv odv, boolean showMap) {
        GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
        GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");

        int z = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;

        Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");

        if (getAppFragmentController() != null) {
            Command cmd = new Command( (showMap?"COMMAND_SHOW_MAP":"COMMAND_PREPARE_MAP"));
            cmd.setParameter("PARAMETER_MAP_CENTER", odv);
            cmd.setParameter("PARAMETER_ZOOMLEVEL", z);
            cmd.setParameter("PARAMETER_TRIP", trip );

            getAppFragmentController().onCommandTriggered(this, cmd);
        }
    }

    /**
     * Saving before refreshHeader is needed because refreshHeader reads the inputs' text back from
     * the global store.
     */
    protected void submitDestination(Odv destination) {
        GlobalDataManager.getInstance().saveGlobalValue(
                "Destination", destination);
        refreshHeader();
    }

    protected void submitOrigin(Odv origin) {
        GlobalDataManager.getInstance().saveGlobalValue("Origin",
                origin);
        refreshHeader();
    }

    protected void submitVia(Odv via) {
        GlobalDataManager.getInstance().saveGlobalValue("Via",
                via);
        refreshHeader();
    }

    /**
     * Forces the options menu to be rebuilt, through the platform call on Honeycomb and later and
     * the support call on older versions.
     */
    @SuppressLint("NewApi")
    protected void updateActionBar() {
        // invalidate ActionBar to force onCreateOptionsMenu to be executed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getActivity().invalidateOptionsMenu();
        else {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

}

/*
 * Lists the trip results saved for offline use and lets the user reopen or delete them. The list
 * is filled from the OfflineTripResultsManager singleton, and a localized hint is shown instead
 * when it is empty. Tapping a row stores that trip's origin, destination and saved response in
 * GlobalDataManager, then asks the fragment controller to show the "trips" page; the values are
 * stored before the command is sent. A long press offers one "Delete" choice, which removes the
 * trip by its key and rebuilds the list.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.content.OfflineTripResultsManager;
import com.ixvatro.efa.ui.views.trip.OfflineTripResultsListAdapter;
import com.ixvatro.efa.ui.views.trip.OfflineTripResultsView;

import java.util.ArrayList;

/**
 * Registers itself with the adapter both as the row click listener and as the long-press listener.
 */
public class OfflineTripResultsFragment extends MdvFragment implements View.OnClickListener, OfflineTripResultsListAdapter.OfflineTripResultsListener {

    private OfflineTripResultsListAdapter offlineTripsAdapter;
    private LinearLayout rootView;
    private ListView listView;
    private TextView hintView;

    public OfflineTripResultsFragment() {
        super();
        this.sectionTag = "offlineTripResults";
    }

    public OfflineTripResultsFragment(AppFragmentController appFragmentController) {
        super(appFragmentController);
        this.sectionTag = "offlineTripResults";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The no-argument constructor leaves the controller unset, so it falls back to the static
        // controller on Companion3SidebarActivity; onClick needs a controller to send its command.
        if (this.getAppFragmentController() == null) {
            this.setAppFragmentController(Companion3SidebarActivity.appFragmentController);
        }

        this.rootView = (LinearLayout) inflater.inflate(R.layout.fragment_offline_trips, null);
        this.rootView.setPadding(5, 5, 5, 5);

        this.initLayout();

        return this.rootView;
    }

    @Override
    protected void initLayout() {
        super.initLayout();

        this.listView = (ListView) this.rootView.findViewById(R.id.list_view);
        // A new adapter is built on each layout pass; refreshView below needs both the adapter and
        // hintView, so it runs last.
        this.offlineTripsAdapter = new OfflineTripResultsListAdapter(this.getActivity());
        this.offlineTripsAdapter.setViewOnClickListener(this);
        this.offlineTripsAdapter.setTripResultListener(this);
        this.listView.setAdapter(offlineTripsAdapter);

        hintView = (TextView) this.rootView.findViewById(R.id.offline_trips_hint);

        refreshView();
    }

    private void refreshView() {

        // Clearing first keeps a refresh after a delete from adding the same trips twice.
        this.offlineTripsAdapter.clear();

        ArrayList<OfflineTripResultsManager.OfflineTripResults> trips = OfflineTripResultsManager.getInstance().getListOfTripResults();
        // The hint text is only set in the empty case; with one or more trips the hint is just
        // hidden.
        if (trips.size() > 0) {
            hintView.setVisibility(View.GONE);
            offlineTripsAdapter.addAll(trips);
        }
        else {
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(I18n.get("Offline.SavedTrip.Empty"));
        }
    }

    @Override
    public void onClick(View view) {

        // Clicks from any other kind of view are ignored.
        if (view instanceof OfflineTripResultsView) {

            OfflineTripResultsView otv = (OfflineTripResultsView) view;

            OfflineTripResultsManager.OfflineTripResults tripResults = otv.getOfflineTrip();
            // These global keys are overwritten on each tap, so the trips page sees only the last
            // tapped trip.
            GlobalDataManager.getInstance().saveGlobalValue("Origin", tripResults.getOrigin());
            GlobalDataManager.getInstance().saveGlobalValue("Destination", tripResults.getDestination());
            GlobalDataManager.getInstance().saveGlobalValue("BeamedTripResponse", tripResults.getResponse());

            Command cmd = new Command("SHOW_PAGE");
            cmd.setParameter("PARAMETER_PAGE_TAG", "trips");
            this.getAppFragmentController().onCommandTriggered(this, cmd);
        }
    }

    @Override
    public void onLongPressed(OfflineTripResultsView view) {
        final OfflineTripResultsManager.OfflineTripResults tripResults = view.getOfflineTrip();

        // Parallel lists: the label at an index belongs to the command at the same index. Labels
        // are translated, while commands stay fixed so the check in onItemSelected works in any
        // language.
        final ArrayList<String> itemLabels = new ArrayList<String>();
        final ArrayList<String> commands = new ArrayList<String>();

        itemLabels.add(I18n.get("Delete"));
        commands.add("Delete");

        // For example, origin "A" and destination "B" give the title "A - B".
        String title = tripResults.getOrigin().getFullName() + " - " + tripResults.getDestination().getFullName();

        this.showDialogChoice(title, itemLabels, commands, new MdvTabActivity.DialogResponseListener() {

            // Cancelling leaves the saved trips and the list unchanged.
            @Override
            public void onCancel() {
            }

            @Override
            public void onItemSelected (String chosenCommand){
                if (chosenCommand.equals("Delete")) {
                    OfflineTripResultsManager.getInstance().removeOfflineTrips(tripResults.getKey());
                    refreshView();
                }
            }
        });
    }
}

/*
 * Lists the providers of the globally held disruption notes in a RecyclerView, each with a count
 * taken from that provider's notes after a time filter set to today. onCreate builds the filter
 * before super.onCreate, and onCreateView inflates the layout and calls initLayout, which wires
 * the adapter and fills it through updateProviders. A click stores the provider in the
 * selectedProvider preference and asks the controller to show a DisruptionFragment2, and the
 * refresh item rebuilds the list from the data GlobalDataManager already holds.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.ProviderDisruptionModel;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.adapters.ProviderRVAdapter;
import com.ixvatro.MdvCompanion.ui.ProviderDisruptionView2;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DisruptionUtil;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.filter.AddInfoFilterManager;
import com.ixvatro.common.util.filter.AddInfoTimeFilter;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment lists the disruption providers with the number of lines concerned today
 */
public class DisruptionProviderFragment2 extends MdvFragment implements View.OnClickListener
{
    private static final int MENU_REFRESH = 2;
    private LinearLayout rootView;
    private AddInfoFilterManager filterManager;
    private RecyclerView providerList;
    private ProviderRVAdapter providerRVAdapter;

    private static final int MENU_NEW_REPORT = 1;

    public DisruptionProviderFragment2(AppFragmentController appFragmentController){
        super(appFragmentController);
        sectionTag = "disruption_providers";
    }
    public DisruptionProviderFragment2()
    {
        // The no-argument form falls back to Companion4Activity's static controller right in the
        // constructor.
        if (getAppFragmentController() == null)
        {
            setAppFragmentController(Companion4Activity.appFragmentController);
        }
        sectionTag = "disruption_providers";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        // The filter must exist before initLayout runs updateProviders, which applies it to each
        // provider's notes.
        filterManager = new AddInfoFilterManager();
        filterManager.setTimeFilterType(AddInfoTimeFilter.TimeFilterType.TODAY);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        rootView = (LinearLayout) inflater.inflate(R.layout.disruption_provider_fragment2,null);
        initLayout();
        return rootView;
    }

    @Override
    protected void initLayout()
    {
        super.initLayout();
        // The adapter is given this fragment as its click listener, so row clicks reach onClick.
        providerRVAdapter = new ProviderRVAdapter(this);
        providerList = (RecyclerView) rootView.findViewById(R.id.provider_list);
        providerList.setLayoutManager(new LinearLayoutManager(getContext()));
        providerList.setAdapter(providerRVAdapter);
        updateProviders();
    }

    @Override
    public void onClick(View v)
    {
        if(v instanceof ProviderDisruptionView2){
            ProviderDisruptionView2 view = (ProviderDisruptionView2) v;
            // The target fragment gets an empty argument bundle; the provider is passed through
            // the preference instead.
            Bundle args = new Bundle();
            ProfileManager.getInstance().setAppPreference("selectedProvider",view.getModel().getProvider());
            DisruptionFragment2 fragment = new DisruptionFragment2(getAppFragmentController());
            fragment.setArguments(args);

            Command cmd = new Command("SHOW_PAGE");
            cmd.setParameter("PARAMETER_PAGE", fragment);
            getAppFragmentController().onCommandTriggered(this, cmd);
        }
    }

    private void updateProviders()
    {
        showProgressDialog();
        providerRVAdapter.clear();

        ArrayList<Note> notes = GlobalDataManager.getInstance().getNotes();
        ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");

        // With no notes the loop adds nothing, so the list stays empty even when reports exist,
        // and no hint is shown.
        if (notes.size() != 0 || (reports != null && reports.size() != 0))
        {
            // Loop through notes to find each provider once
            ArrayList<String> displayedProviders = new ArrayList<String>();
            // Each provider name gets one row, in order of first appearance; for example, notes
            // from providers A, B, A give rows A and B.
            for (Note note : notes)
            {
                if ( !displayedProviders.contains(note.getProvider()) )
                {
                    displayedProviders.add(note.getProvider());

                    // filter the provider's notes to today's
                    ArrayList<Note> providerNotes = GlobalDataManager.getInstance().getNotes(note.getProvider());
                    List<Note> providerNotesOfToday = filterManager.filter(providerNotes);
                    // The row shows the size of the merged concerned-line list returned for that
                    // provider's notes of today.
                    int amountOfConcernedLinesToday = DisruptionUtil.getMergedConcernedLines(providerNotesOfToday).size();

                    ProviderDisruptionModel model = new ProviderDisruptionModel();
                    model.setProvider(note.getProvider());
                    model.setAmountOfConcernedLines(amountOfConcernedLinesToday);

                    providerRVAdapter.add(model);
                }
            }
        }
        // The dialog is shown and hidden within this one synchronous call.
        hideProgressDialog();
    }

    /* Menu options */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        // Refresh re-reads GlobalDataManager's current data and, unlike
        // DisruptionProviderFragment, requests no reload of notes.
        if (item.getItemId() == MENU_REFRESH)
        {
            updateProviders();
        }
        else
            handled = false;

        return handled;
    }

    @Override 
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Only the refresh item is added after clearing the menu.
        menu.clear();
        menu.add(0, MENU_REFRESH, 0, I18n.get("Refresh")).setIcon(R.drawable.reload_vec).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
}

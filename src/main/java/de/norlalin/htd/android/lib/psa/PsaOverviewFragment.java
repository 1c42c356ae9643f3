package de.norlalin.htd.android.lib.psa;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.ausk.Hint;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.TimeSelectionScreen;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Item;
import de.norlalin.htd.android.lib.pauswahl.obj.SelectionOptions;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.DownloadTask;
import de.norlalin.htd.android.lib.util.FavoriteDetailDialog;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.Reloadable;
import de.norlalin.htd.android.lib.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Shows the results of a price level query (Preisstufenauskunft) for a given
 * start and destination and lets the user continue with one of them.
 */
public class PsaOverviewFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, Reloadable, DownloadListener {

    /**
     * Rows for the SimpleAdapter, one map per route with keys "title" and "icon"; built in the
     * same order as JourneyRequestHelper.getRoutes(), so a list position is also an index into the
     * routes.
     */
    private ArrayList results;
    private AdapterView resultList;

    private String startName = "";
    private String destinationName = "";
    private Hint selectedEntry;
    private int activeKvp;

    private PsaSettings params = null;

    public PsaOverviewFragment() {
    }

    /**
     * Start and destination names are sent as the request's title and price fields and shown in
     * the header; config supplies the duration used as request mode.
     */
    public PsaOverviewFragment(String start, String ziel, PsaSettings config) {
        startName = start;
        destinationName = ziel;
        params = config;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the names that onSaveInstanceState stored; the settings are the tariff's PSA
        // entry 0, which PsaParamsFragment hands over.
        if (savedInstanceState != null) {
            startName = savedInstanceState.getString("start");
            destinationName = savedInstanceState.getString("destination");
            params = ConfigManager.getInstance(getActivity()).getPsaEntry(0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("start", startName);
        outState.putString("destination", destinationName);
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views
     *                           in the fragment,
     * @param container          If non-null, this is the view hierarchy that the fragment
     *                           should be attached to. The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a
     *                           previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.i(getLogTag(), "onCreateView()");

        View content = inflater.inflate(R.layout.screen_vba_overview, container, false);
        return content;
    }

    @Override
    protected String getLogTag() {
        return "PSAOverview";
    }

    private void requestPriceLevels(SelectionOptions params) {
        // The download will trigger the onResult method if it has been
        // completed.
        Dialog timeoutDialog = HtdDialog.createWorkingDialog(getActivity());
        // The process name given here is the one onResult compares against; both must stay
        // identical or the result is ignored.
        DownloadTask task = new DownloadTask(this, timeoutDialog, "generic.PreisstufenAuskunftProzess");
        task.execute(JourneyRequestHelper.buildSearchParams(params), "inf", null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        resultList = (ListView) findView(R.id.lv_vba_result);
        resultList.setOnItemClickListener(this);

        View actionBarButton = findView(R.id.screen_vba_overview_footer);
        actionBarButton.setVisibility(View.GONE);

        // Re-read here so the active KVP is known before any click, even when onResume skips the
        // request and reuses stored routes.
        SharedPreferences settings = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
        activeKvp = settings.getInt("ACTIVE_KVP", -1);
    }

    private SelectionOptions buildRequest() {
        // The first configured item's value is sent as the minimum value of the request.
        int orgPv = ConfigManager.getInstance(getActivity()).getItem(0, 0).quantity;

        SharedPreferences settings = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
        // Read again because the stored KVP may have changed since onActivityCreated; -1 when none
        // was ever stored.
        activeKvp = settings.getInt("ACTIVE_KVP", -1);

        // create a data object for the provided start and destination
        SelectionOptions params = new SelectionOptions();
        // The active KVP doubles as the request limit, so -1 is passed through unchanged when no
        // KVP is stored.
        params.setLimit(activeKvp);
        params.setMinValue(orgPv);
        params.setMode(this.params.getDuration());
        params.setCount(4);
        params.setStep(4);
        params.setTitle(startName);
        params.setPrice(destinationName);
        params.setMaxValue(2);

        return params;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(getLogTag(), "onResume()");
        setActionBarTitle(getString(R.string.menu_PSA));

        ((TextView) findView(R.id.tv_Start)).setText(startName);
        ((TextView) findView(R.id.tv_Ziel)).setText(destinationName);

        // on the first visit we need to contact the server and wait for the
        // result, which is indicated by an empty route list;
        // otherwise the stored routes are displayed right away
        if (JourneyRequestHelper.getRoutes().size() == 0) {
            requestPriceLevels(buildRequest());
        } else {
            // Replays the result handling with the routes already held, e.g. when returning from a
            // later screen, without a new download.
            onResult("generic.PreisstufenAuskunftProzess");
        }
    }

    @Override
    public void onResult(String procName) {
        if (procName.compareTo("generic.PreisstufenAuskunftProzess") == 0) {
            String message = ProcessDataHandler.takeErrorMessage();
            if (message.length() > 0) {
                showErrorDialog(message, getString(R.string.err_keine_PSA_Ergebnisse));
            } else {
                Log.e("PSAOverview", "PSA done!");
                results = new ArrayList();
                Iterator iterate = JourneyRequestHelper.getRoutes().iterator();
                while (iterate.hasNext()) {
                    Hint option = (Hint) iterate.next();
                    HashMap item = new HashMap();
                    // Concatenation with "" turns a null title into the text "null" rather than
                    // failing in the adapter.
                    item.put("title", "" + option.getName());
                    item.put("icon", R.drawable.ic_eintrag);
                    results.add(item);
                }

                setUpResultList();
            }
        }
    }

    /**
     * Set up the list view.
     * <p/>
     * Used by onResult once the data is unpacked.
     */
    private void setUpResultList() {
        // Looked up again because the view may have been recreated since onActivityCreated.
        resultList = (ListView) findView(R.id.lv_vba_result);
        resultList.setOnItemClickListener(this);

        SimpleAdapter resultAdapter = new SimpleAdapter(getActivity(), results, R.layout.htd_psa_eintrag_mit_icon,
                new String[]{"title", "icon"}, new int[]{R.id.text1, R.id.imageView1});
        resultList.setAdapter(resultAdapter);

        Ticket2 su = AppController.getSelection();
        // The title comes from the index of the lowest set bit of the current selection's first
        // value, so it depends on a selection already existing in AppController.
        String name = ConfigManager.getInstance(getActivity()).getParamTitle(GlobalUtil.lowestSetBitIndex(su.values[0]),
                1);
        setActionBarTitle(name);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Handles a click on a result: the chosen route is applied to a new ticket
     * selection, then the parameter selection continues.
     */
    @Override
    public void onItemClick(AdapterView listView, View v, int position, long id) {
        // position maps straight to the route index because the result rows are built in route
        // order.
        Log.e("PSAOverview", ((Hint) JourneyRequestHelper.getRoutes().get(position)).getName());
        Hint option = (Hint) JourneyRequestHelper.getRoutes().get(position);

        // Every click starts from a fresh selection, discarding any earlier choice.
        Ticket2 su = new Ticket2();
        AppController.setSelection(su);

        boolean allOK = su.applyRoute(option.getStopDetails(), option.getShortName(), option.getCity(), 2);

        // Stored before the dialog is shown because reload(), called back later, reads it.
        selectedEntry = option;
        if (!allOK) {
            // pending special conditions have to be confirmed first
            FavoriteDetailDialog dialog = new FavoriteDetailDialog(getActivity(), getActivity(), this);
            // The dialog gets this fragment as callback, so confirming it ends up in reload().
            dialog.changeRegion(activeKvp);
        } else {
            reload();
        }
    }

    /**
     * Applies the selected route to the current selection, determines the next
     * parameters and shows the following screen.
     */
    @Override
    public void reload() {
        int nextParams[];
        Ticket2 su = AppController.getSelection();
        // The route is applied again here since reload() may run after the dialog, which can have
        // changed the selection; the result flag is not checked a second time.
        su.applyRoute(selectedEntry.getStopDetails(), selectedEntry.getShortName(), selectedEntry.getCity(), 2);
        List matches = su.getMatchingItems();
        // Only exactly one match is taken as given; zero or several matches fall back to a fixed
        // parameter order.
        if (matches.size() == 1) {
            // we have no freedom about which item to activate -> force it
            AppController.getSelection().setCategories(((Screen2Item) matches.get(0)).getNextParams());
            Log.e("PSAOverview", "genau 1 treffer -> wurde gewählt");
        } else {
            Log.e("PSAOverview", "kein treffer -> standart");
            // Without a from/to requirement the texts at 7 and 8 are cleared and parameter 9 is
            // added to the sequence; otherwise 9 is left out.
            if (su.needFromTo == 0) {
                su.texts[7] = "";
                su.texts[8] = "";
                int standard[] = {1, 7, 8, 9, 2, 11, 3, 4, 5, 6};
                nextParams = standard;
            } else {
                int standard[] = {1, 7, 8, 2, 11, 3, 4, 5, 6};
                nextParams = standard;
            }
            AppController.getSelection().setCategories(nextParams);
        }

        Bundle args = new Bundle();
        args.putIntArray("nextParams", AppController.getSelection().getCategories());
        args.putString("currTicket", AppController.getSelection().serialize());

        // The next screen is chosen from the argument bundle; the selection is passed serialized,
        // not by reference.
        BaseFragment nextScreen = ParamSelector.fromArguments(args, null);

        // A time selection step is replaced by the product selection with the same arguments, so
        // this flow never shows the time screen.
        if(nextScreen instanceof TimeSelectionScreen) {
            Bundle parameters = nextScreen.getArguments();
            nextScreen = new ProductSelectionFragment();
            nextScreen.setArguments(parameters);
        }

        showFragment(nextScreen);
    }
}

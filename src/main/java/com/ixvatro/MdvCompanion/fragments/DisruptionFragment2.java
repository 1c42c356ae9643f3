/*
 * Shows transit lines that have disruption notes or community reports, filtered by transport mode,
 * by a current or later time window and, when configured, by provider, with a search mode that
 * matches lines by name or number. Notes and reports come from GlobalDataManager. updateList
 * clears the adapter and runs an AsyncTask that applies the filter manager, posts the generic row
 * and the favorite rows to the UI thread, builds one row per distinct line, sorts the rows and
 * appends them. refreshContentListener receives note and report refreshes and calls updateList
 * again. Filter state is saved to GlobalDataManager in onDetach and restored in onCreateView.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.adapters.DisruptionLineAdapter;
import com.ixvatro.MdvCompanion.notification.view.NotificationSettingsFragment;
import com.ixvatro.MdvCompanion.ui.CustomSpinner;
import com.ixvatro.MdvCompanion.ui.DisruptionLineView;
import android.support.v7.widget.DividerItemDecoration;
import com.ixvatro.MdvCompanion.ui.MotFilterView;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DisruptionUtil;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.NaturalOrderUtil;
import com.ixvatro.common.util.filter.AddInfoFilter;
import com.ixvatro.common.util.filter.AddInfoFilterManager;
import com.ixvatro.common.util.filter.AddInfoLineFilter;
import com.ixvatro.common.util.filter.AddInfoMotFilter;
import com.ixvatro.common.util.filter.AddInfoTimeFilter;
import com.ixvatro.efa.basic.DisruptionLine;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.MotFilter;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;
import com.ixvatro.efa.http.rop.ROPRequest;
import com.ixvatro.efa.profile.GoogleCloudMessagingManager;
import com.ixvatro.efa.profile.MDVPushNotificationManager;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;

/**
 * Besides being a screen, this fragment takes HTTP callbacks for its own line search request,
 * favorite and selection events from the adapter's rows, clicks on the mode filter views, and push
 * notification registration responses.
 */
public class DisruptionFragment2 extends MdvFragment implements IHttpListener, DisruptionLineView.DisruptionLineViewListener, View.OnClickListener, MDVPushNotificationManager.MDVPushNotificationResponseListener {
    /**
     * Used as the sectionTag and stored as the "LastMajorTab" preference in onPause.
     */
    public static final String TAB_TAG = "disruptions";
    /**
     * Delays the line search: every text change removes the pending lineSuggestRunnable and posts
     * it again 600 ms later, so only the text left after a pause in typing is searched.
     */
    protected Handler lineSuggestHandler = new Handler();
    private LinearLayout rootView, toolbarCustomView, toolbarContainer,motFilterPanel,regionDatePanel;
    private ArrayList<Line> lines = new ArrayList<>();
    /**
     * An empty selectedProvider means no provider is chosen. initProviderFilter loads it from the
     * app preference with "" as the default, during initLayout, before onCreateView reads it.
     */
    private String currentSearchText, selectedProvider;
    private boolean isSearchBarVisible = false;
    private CustomSpinner providerSpinner;
    private final int ANIM_DURATION = 200;
    /**
     * Counts provider spinner callbacks. While it is 0, a callback is taken as "no provider
     * chosen" and opens the provider dialog. It is raised only in that branch, so every later
     * callback applies the chosen provider.
     */
    private int callCoutner;

    private ImageView searchButton;
    private EditText disruptionFilter;
    private RelativeLayout errorMsgContainer;
    private TabLayout dateTabBar;
    private TabLayout.Tab todayTab, laterTab;

    private AddInfoLineFilter lineFilter;
    private AddInfoFilterManager filterManager;
    private AddInfoMotFilter currentMotFilter;
    /**
     * Starts at TODAY. tabSelected changes it, and each update task passes it to filterManager
     * before filtering.
     */
    private AddInfoTimeFilter.TimeFilterType currentTimeFilter = AddInfoTimeFilter.TimeFilterType.TODAY;

    /**
     * allDisruptionLines is built on a worker thread from every loaded note and is read only as
     * the first source for search suggestions. currentDisruptionLines holds the sorted rows from
     * the most recent update task.
     */
    private ArrayList<DisruptionLine> currentDisruptionLines = null, allDisruptionLines = null;
    private ArrayList<MotFilterView> motFilterViews;
    private ArrayList<Report> allReports;
    /**
     * allNotes holds the notes of the selected provider, or of every provider when none is chosen.
     * currentNotes is the filtered subset that generateDisruptionLineForLine searches when
     * useCurrentNotes is true.
     */
    private List<Note> allNotes, currentNotes;



    private DisruptionLineAdapter disruptionListAdapter;
    private RecyclerView disruptionList;
    private LinearLayoutManager disruptionListLayoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;

    private TextView providerPrefixText;
    private ArrayList<String> providerList;
    private View pushNotificationButton;

    /**
     * Set in onPreExecute and cleared in onPostExecute. While it is set, tab selections and mode
     * filter clicks are ignored, so an update is not restarted in the middle of a run.
     */
    private boolean isUpdating = false;
    /**
     * Set when the view is created while a note request is still running. Once that request
     * finishes, the provider filter is built, because the provider list comes from the loaded
     * notes.
     */
    private boolean isAddInfoStillRunning;

    /**
     * Keys into GlobalDataManager for the filter state that saveFilterStatus writes and
     * loadFilterStatus reads back.
     */
    private final String selectedMotFilterKey = "selectedDisrFilter";
    private final String timeFilterKey = "selectedTimeFilter";
    private final String isSearchBarVisibleKey = "searchBarVisible";
    private final String selectedProviderKey = "selectedProviderKey";

    /**
     * The controller may be missing with this constructor; onCreateView then takes it from
     * Companion4Activity.
     */
    public DisruptionFragment2(){
        this.sectionTag = TAB_TAG;
    }

    public DisruptionFragment2(AppFragmentController appFragmentController) {
        super(appFragmentController);
        this.sectionTag = TAB_TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The filters and the adapter are created once per fragment instance, before any view
        // exists. They outlive view recreation and keep the rows and filter flags between
        // onCreateView calls.
        super.onCreate(savedInstanceState);
        lineFilter = new AddInfoLineFilter();
        filterManager = new AddInfoFilterManager();
        disruptionListAdapter = new DisruptionLineAdapter();
        disruptionListAdapter.setDisruptionLineViewListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays false only when provider choice is configured and no provider is stored. In that
        // case the list stays empty until the spinner callback opens the provider dialog.
        boolean isProviderSelected = false;
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(I18n.get("Sidebar.Disruptions"));
        if (getAppFragmentController() == null) {
            setAppFragmentController(Companion4Activity.appFragmentController);
        }
        // Inflated without a parent; the padding and orientation are then set in code.
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_disruptions2, null);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setPadding(5, 5, 5, 5);

        toolbarCustomView = (LinearLayout) inflater.inflate(R.layout.toolbar_disruptions, container, false);
        // initLayout has to run first. It loads selectedProvider through initProviderFilter and
        // creates swipeRefreshLayout, the tabs and the mode filter views that the following steps
        // use.
        initLayout();

        if(!"".equals(selectedProvider)){
            allNotes = GlobalDataManager.getInstance().getNotes(selectedProvider);
        }else{
            allNotes = GlobalDataManager.getInstance().getNotes();
        }
        allReports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
        // Runs after initLayout because it needs motFilterViews and the tabs. Selecting a restored
        // tab here can already start an update.
        loadFilterStatus();

        // Example: with provider choice configured and selectedProvider "", the second part is
        // false, so no list is drawn yet. With provider choice off, the first part alone makes it
        // true.
        if (!CompanionAppConfig.getInstance().Disruptions_Fragment_ShowProviderChoice || (CompanionAppConfig.getInstance().Disruptions_Fragment_ShowProviderChoice && !selectedProvider.equals(""))) {
            isProviderSelected = true;
        }

        // When notes are already loaded, the search source lines are built in the background and
        // the list is drawn. Otherwise, if a note request is still running, the listener is
        // registered and the refresh spinner shown, and the listener draws the list when the
        // request finishes.
        if (allNotes != null && allNotes.size() != 0) {
            refreshAllDisruptionLines();
            if (isProviderSelected) {
                updateList(true);
            }
        }else{
            if(GlobalDataManager.getInstance().getCurrentAddInfoRequest()!= null && GlobalDataManager.getInstance().getCurrentAddInfoRequest().isActive() == true){
                GlobalDataManager.getInstance().setFragmentHttpListener(refreshContentListener);
                isAddInfoStillRunning = true;
                swipeRefreshLayout.setRefreshing(true);
            }
        }
        return rootView;
    }

    /**
     * Runs generateDisruptionLinesFromNotes on a plain thread. Both fields are assigned only when
     * it finishes, so a search started earlier finds allDisruptionLines null and searches only the
     * locally stored lines.
     */
    private void refreshAllDisruptionLines() {
        if (allNotes != null && allNotes.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    allDisruptionLines = generateDisruptionLinesFromNotes(allNotes);
                    currentNotes = new ArrayList<>(allNotes);
                }
            }).start();
        }
    }

    /**
     * Called from doInBackground and from displayLines. It walks the favorites from last to first
     * and skips lines whose mode is disabled. Each remaining favorite becomes a row whose notes
     * pass through filterManager, so favorite rows follow the current mode and time filters. A
     * favorite shows even when no note is left.
     */
    private void addFavorites() {
        ArrayList<Line> favLines = parseFavorites();

        if (favLines != null) {
            for (int i = favLines.size() - 1; i >= 0; i--) {
                final Line curLine = favLines.get(i);
                final DisruptionLine disruptionLine;
                if (filterManager.isLineEnabled(curLine)) {
                    disruptionLine = generateDisruptionLineForLine(curLine);
                    disruptionLine.setIsFavorite(true);
                    disruptionLine.setNotes((ArrayList<Note>) filterManager.filter(disruptionLine.getNotes()));
                    // The adapter is touched only on the UI thread because this method can run
                    // inside the task's background thread. Each posted add also raises
                    // lastFavoriteIndex, which marks where the favorite block at the top ends.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disruptionListAdapter.add(disruptionLine);
                            disruptionListAdapter.lastFavoriteIndex++;
                        }
                    });
                }
            }
        }
    }

    @Override
    public void closeSoftKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    @Override
    protected void initLayout() {
        super.initLayout();

        // The push notification settings button is shown only when the app configuration turns it
        // on.
        if(CompanionAppConfig.getInstance().Custom_PushNotification_Enabled == true){
            pushNotificationButton = toolbarCustomView.findViewById(R.id.push_notification_button);
            pushNotificationButton.setVisibility(View.VISIBLE);
            pushNotificationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPushNotificationSettings();
                }
            });
        }

        // toolbarContainer belongs to the activity, not to this fragment, and the custom toolbar
        // view is added to it each time the view is created.
        toolbarContainer = (LinearLayout) getActivity().findViewById(R.id.toolbar_container);
        toolbarContainer.addView(toolbarCustomView);
        regionDatePanel = (LinearLayout) toolbarContainer.findViewById(R.id.region_date_panel);

        initMotFilter();
        initProviderFilter();
        initTabs();

        disruptionFilter = (EditText) toolbarCustomView.findViewById(R.id.disruption_filter);
        disruptionFilter.setHint(I18n.get("DisruptionFilterHint"));
        disruptionFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Scans from the end for the last newline, removes it and closes the keyboard, so
                // pressing Enter acts as "done". Example: "U7\n" becomes "U7". The replace fires
                // afterTextChanged again with the cleaned text, and that second call schedules the
                // search.
                for (int i = s.length(); i > 0; i--) {
                    if (s.subSequence(i - 1, i).toString().equals("\n")) {
                        closeSoftKeyboard();
                        s.replace(i - 1, i, "");
                        break;
                    }
                }

                currentSearchText = s.toString();
                // A pending search is cancelled on every change, so only the newest text is
                // searched.
                lineSuggestHandler.removeCallbacks(lineSuggestRunnable);
                lines.clear();
                // Empty text posts no search and leaves the list unchanged. Non-empty text hides
                // any "no result" message right away.
                if (currentSearchText.length() > 0) {
                    lineSuggestHandler.postDelayed(lineSuggestRunnable, 600);
                    hideErrorMessage();
                } else if (disruptionFilter.getText().length() <= 0) {
                    disruptionFilter.requestFocus();
                }
            }
        });

        searchButton = (ImageView) toolbarContainer.findViewById(R.id.search_button);
        searchButton.setContentDescription(getResources().getString(R.string.search_line));
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrHideSearchbar();
            }
        });

        errorMsgContainer = (RelativeLayout) rootView.findViewById(R.id.error_msg_container);
        disruptionListLayoutManager = new LinearLayoutManager(getContext());
        DefaultItemAnimator animator = new DefaultItemAnimator();

        animator.setAddDuration(200);
        animator.setRemoveDuration(200);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.corporate_identity_primary_color, R.color.corporate_identity_accent_color, R.color.corporate_identity_primary_color_dark);
        // A pull to refresh empties the list at once and starts a fresh note request.
        // refreshContentListener fills the list again when the request completes.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                disruptionListAdapter.clear();
                refreshContent();
            }
        });

        disruptionList = (RecyclerView) rootView.findViewById(R.id.disruption_recycler_view);
        disruptionList.setLayoutManager(disruptionListLayoutManager);
        disruptionList.setAdapter(disruptionListAdapter);
        disruptionList.setItemAnimator(animator);
        disruptionList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // Any change in scroll state closes the keyboard, so the list can be read while a search
        // is shown.
        disruptionList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                closeSoftKeyboard();
            }
        });
    }

    /**
     * The controller opens the settings page below this one and puts it on the back stack, so back
     * returns here.
     */
    private void openPushNotificationSettings(){
        NotificationSettingsFragment fragment = new NotificationSettingsFragment(getAppFragmentController());
        Command cmd = new Command("SHOW_LOWER_PAGE");
        cmd.setParameter("PARAMETER_PAGE", fragment);
        cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
        getAppFragmentController().onCommandTriggered(this, cmd);
    }

    /**
     * Loads the stored provider. When provider choice is configured, fills the spinner from the
     * providers found in all notes. The spinner is shown only when at least one provider exists
     * and both views are found. It is called again after a pending note request finishes, because
     * no providers are known before then.
     */
    private void initProviderFilter() {

        selectedProvider = ProfileManager.getInstance().getAppPreference("selectedProvider", "");

        if (CompanionAppConfig.getInstance().Disruptions_Fragment_ShowProviderChoice) {
            providerList = getProviders();

            if (providerList.size() != 0) {
                LinearLayout providerContainer = (LinearLayout) toolbarContainer.findViewById(R.id.provider_list);
                providerSpinner = (CustomSpinner) toolbarContainer.findViewById(R.id.custom_provider_spinner);
                providerPrefixText = (TextView) toolbarContainer.findViewById(R.id.provider_prefix_text);

                if (providerContainer != null && providerSpinner != null) {
                    providerSpinner.setEntries(providerList);
                    providerSpinner.setListener(new CustomSpinner.SpinnerListener() {
                        @Override
                        public void onItemSelected(String selectedItemString, View view, int position) {
                            // The first callback after setup opens the provider dialog instead of
                            // applying the selection. Only that branch raises callCoutner, so
                            // every later selection, including the one made from the dialog, is
                            // applied.
                            if(callCoutner > 0){
                                onProviderSelected(selectedItemString);
                            }else{
                                onProviderSelected("");
                                callCoutner++;
                            }
                        }
                    });

                    providerContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * An empty name clears the list and asks for a provider. Any other name is stored as the app
     * preference and loads only that provider's notes before the list is rebuilt.
     */
    private void onProviderSelected(String providerName) {
        if (providerName.equals("")) {
            disruptionListAdapter.clear();
            showSelectProviderDialog();
        } else {
            selectedProvider = providerName;
            ProfileManager.getInstance().setAppPreference("selectedProvider", selectedProvider);
            allNotes = GlobalDataManager.getInstance().getNotes(providerName);
            updateList(true);
        }
    }

    /**
     * The dialog cannot be cancelled, so the user has to pick a provider. A pick moves the spinner
     * to the same position, applies the provider and closes the dialog.
     */
    private void showSelectProviderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.select_provider_dialog_title);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, providerList);
        ListView listView = new ListView(getContext());
        listView.setAdapter(adapter);
        builder.setView(listView);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                providerSpinner.getSpinner().setSelection(position);
                onProviderSelected(providerList.get(position));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Always reads the notes of every provider, so all providers stay choosable after one has been
     * selected.
     */
    private ArrayList<String> getProviders() {
        return getProvidersFromNotes(GlobalDataManager.getInstance().getNotes());
    }

    /**
     * Lists distinct provider names in note order and skips the selected one, then puts the
     * selected provider first if it is not empty. Example: providers A, B, A, C with B selected
     * gives [A, C] during the loop and [B, A, C] at the end.
     */
    private ArrayList<String> getProvidersFromNotes(List<Note> notes) {
        ArrayList<String> displayedProviders = new ArrayList<>();
        for (Note note : notes) {
            if (!displayedProviders.contains(note.getProvider())) {
                if (!note.getProvider().equals(selectedProvider)) {
                    displayedProviders.add(note.getProvider());
                }
            }
        }

        if (!"".equals(selectedProvider) && selectedProvider != null) {
            displayedProviders.add(0,selectedProvider);
        }
        return displayedProviders;
    }

    /**
     * Adds one MotFilterView per configured mode filter to the panel, all with equal weight. When
     * no mode filter is configured, the panel is hidden and the field set to null, and
     * animateSearchBar checks for that null.
     */
    private void initMotFilter(){
        // init mot filter
        motFilterPanel = (LinearLayout) toolbarContainer.findViewById(R.id.mot_filter_panel);
        motFilterPanel.setClipChildren(false);
        MotFilterView motFilterView;
        LinearLayout.LayoutParams layoutParams;
        if (AppConfig.getInstance().Disruptions_MotFilter.size() > 0) {
            motFilterPanel.setClipChildren(false);
            motFilterPanel.setVisibility(View.VISIBLE);
            motFilterViews = new ArrayList<>();
            for (MotFilter curMot : AppConfig.getInstance().Disruptions_MotFilter) {
                motFilterView = new MotFilterView(getContext(), curMot);
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 1;
                motFilterView.setLayoutParams(layoutParams);
                motFilterView.setOnClickListener(this);
                // This tag is the key passed to filterManager.changeFilterStatus and the one
                // stored and matched by saveFilterStatus and loadFilterStatus, so it has to be the
                // same on every start.
                motFilterView.setTag(curMot.getMots().toString() + "_" + curMot.getFilterName() + "_motFilter");
                motFilterPanel.addView(motFilterView);
                motFilterViews.add(motFilterView);
            }
        } else {
            motFilterPanel.setVisibility(View.GONE);
            motFilterPanel = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_disruptions, menu);
        MenuItem createReport = menu.findItem(R.id.menu_create_report);
        if (AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl != null && createReport != null) {
            createReport.setVisible(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn = true;
        if (item.getItemId() == R.id.menu_create_report) {
            onCreateDisruptionMessageClicked();
        } else if (item.getItemId() == R.id.menu_refresh_messages) {
            disruptionListAdapter.clear();
            refreshContent();
        } else {
            toReturn = false;
        }
        return toReturn;
    }

    @Override
    public boolean onBackClick() {
        boolean hasConsumed = false;
        if (isSearchBarVisible) {
            showOrHideSearchbar();
            hasConsumed = true;
        } else {
            hasConsumed = super.onBackClick();
        }
        return hasConsumed;
    }

    @Override
    public void onResume() {
        super.onResume();
        GlobalDataManager.getInstance().setFragmentHttpListener(refreshContentListener);
    }

    /**
     * Shows the spinner, registers the listener and starts the note refresh.
     * refreshContentListener handles the completion.
     */
    private void refreshContent() {
        if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }
        GlobalDataManager.getInstance().setFragmentHttpListener(refreshContentListener);
        GlobalDataManager.getInstance().refreshAddInfoNotes();
    }
    /**
     * Treats every request that is not an AddInfoRequest as a report refresh. UI work is posted
     * through runOnUiThread.
     */
    private IHttpListener refreshContentListener = new IHttpListener() {
        @Override
        public void onResponseReceived(HttpRequest request) {
            if (request instanceof AddInfoRequest) { //AddInfo call has finished
                if (CompanionAppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl != null) { // reports are refreshed as well when configured
                    GlobalDataManager.getInstance().refreshReports();
                }

                if (isAddInfoStillRunning) { // build the provider filter now that the notes are loaded
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           initProviderFilter();
                        }
                    });
                    isAddInfoStillRunning = false;
                }
                // Notes are fetched again after the request, for the selected provider or for all
                // providers.
                if (!"".equals(selectedProvider)) {
                        allNotes = GlobalDataManager.getInstance().getNotes(selectedProvider);
                } else {
                    allNotes = GlobalDataManager.getInstance().getNotes();
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        swipeRefreshLayout.setRefreshing(false);
                        updateList(true);
                    }
                });
            } else { // Reports
                // After a report refresh, reports and notes are reloaded. The list is redrawn only
                // when there are notes, otherwise it stays as it was.
                allReports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
                allNotes = "".equals(selectedProvider) ? GlobalDataManager.getInstance().getNotes() : GlobalDataManager.getInstance().getNotes(selectedProvider);
                if (allNotes.size() > 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            swipeRefreshLayout.setRefreshing(false);
                            updateList(true);
                        }
                    });
                }
            }
        }

        @Override
        public void onAborted(HttpRequest request) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateList(true);
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }

        @Override
        public void onContentUpdate(HttpRequest request) {
        }
    };

    protected void onCreateDisruptionMessageClicked() {
        // clear selected Line before creating new report
        GlobalDataManager.getInstance().removeGlobalValue("SelectedLine");
        CreateDisruptionReportFragment fragment = new CreateDisruptionReportFragment(getAppFragmentController());
        Command cmd = new Command("SHOW_LOWER_PAGE");
        cmd.setParameter("PARAMETER_PAGE", fragment);
        cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
        getAppFragmentController().onCommandTriggered(this, cmd);
    }

    /**
     * animateSearchBar reads the flag before it is flipped, so the call order matters. Closing
     * rebuilds the full list and turns pull to refresh back on. Opening turns pull to refresh off
     * and focuses the field with the keyboard shown.
     */
    private void showOrHideSearchbar() {
        hideErrorMessage();
        animateSearchBar();
        isSearchBarVisible = !isSearchBarVisible;

        if (!isSearchBarVisible) {
            if (errorMsgContainer != null) {
                errorMsgContainer.setVisibility(View.GONE);
            }
            swipeRefreshLayout.setEnabled(true);
          updateList(true);
        } else {
            swipeRefreshLayout.setEnabled(false);
            disruptionFilter.setFocusableInTouchMode(true);
            disruptionFilter.requestFocus();
            showSoftKeyboard(disruptionFilter);
        }
    }

    /**
     * When regionDatePanel is missing, nothing is toggled, but showOrHideSearchbar still flips the
     * flag.
     */
    private void animateSearchBar() {
        if (regionDatePanel != null) {
            // A false flag here means the bar is about to open: the mode and region/date panels
            // are hidden, the field is shown and the icon becomes "close".
            if (!isSearchBarVisible) {
                if(motFilterPanel!= null){
                    motFilterPanel.setVisibility(View.GONE);
                }
                disruptionFilter.setVisibility(View.VISIBLE);
                regionDatePanel.setVisibility(View.GONE);
                searchButton.setImageResource(R.drawable.close_vec);
                searchButton.setContentDescription(getResources().getString(R.string.close_search_lines));

                // Clearing the text fires the text watcher, which cancels any pending search. The
                // list is emptied so only search results appear.
                disruptionFilter.getText().clear();
                disruptionListAdapter.clear();
            } else {
                if(motFilterPanel != null){
                    motFilterPanel.setVisibility(View.VISIBLE);
                }
                disruptionFilter.setVisibility(View.GONE);
                regionDatePanel.setVisibility(View.VISIBLE);
                searchButton.setImageResource(R.drawable.search_icon_vec);
                searchButton.setContentDescription(getResources().getString(R.string.search_line));
            }
        }
    }

    /**
     * Tags attached to the date tabs; tabSelected maps TODAY to the TODAY time filter and LATER to
     * FUTURE.
     */
    private enum SelectedTab {
        TODAY,
        TOMORROW,
        LATER,
    }

    /**
     * Creates the "current" and "later" tabs. The listener is set after both tabs have been added,
     * so TabLayout's automatic selection of the first added tab starts no update.
     */
    private void initTabs() {
        dateTabBar = (TabLayout) toolbarContainer.findViewById(R.id.date_tab_bar);
        todayTab = dateTabBar.newTab().setText(getString(R.string.current)).setTag(SelectedTab.TODAY);
        dateTabBar.addTab(todayTab);
        laterTab = dateTabBar.newTab().setText(getString(R.string.later)).setTag(SelectedTab.LATER);
        dateTabBar.addTab(laterTab);

        dateTabBar.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A selection made during an update is dropped, and currentTimeFilter keeps its
                // previous value.
                if (!isUpdating) {
                    tabSelected(tab);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void  tabSelected(TabLayout.Tab tab){
        if (tab.getTag() == SelectedTab.TODAY) {
            currentTimeFilter = AddInfoTimeFilter.TimeFilterType.TODAY;
        }
        else if (tab.getTag() == SelectedTab.LATER) {
            currentTimeFilter = AddInfoTimeFilter.TimeFilterType.FUTURE;
        }
        updateList(true);
    }

    /**
     * Runs on the main thread through lineSuggestHandler once typing has paused for 600 ms.
     */
    private final Runnable lineSuggestRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentSearchText != null) {
                requestPossibleMatchesOffline(currentSearchText);
            }
        }
    };

    /**
     * Case-insensitive substring search, on long names when Disruptions_Fragment_ShowLongLineName
     * is set and on numbers otherwise. Example: "7" matches the numbers "U7", "17" and "707".
     * Lines with a null name or number never match. Disruption lines are searched first, then
     * locally stored lines, skipping lines already found.
     */
    private void requestPossibleMatchesOffline(String searchText) {
        final ArrayList<Line> filteredLines = new ArrayList<>();

        // look in all known disruption lines
        if (allDisruptionLines != null) {
            for (int i = 0; i < allDisruptionLines.size(); i++) {
                if (AppConfig.getInstance().Disruptions_Fragment_ShowLongLineName) {
                    String name = allDisruptionLines.get(i).getLine().getName();
                    if (name != null && name.toLowerCase().contains(searchText.toLowerCase())) {
                        filteredLines.add(allDisruptionLines.get(i).getLine());
                    }
                } else {
                    String number = allDisruptionLines.get(i).getLine().getNumber();
                    if (number != null && number.toLowerCase().contains(searchText.toLowerCase())) {
                        filteredLines.add(allDisruptionLines.get(i).getLine());
                    }
                }
            }
        }

        // then in all locally stored lines
        ArrayList<Line> lines = GlobalDataManager.getInstance().getLines();

        for (int i = 0; i < lines.size(); i++) {
            if (AppConfig.getInstance().Disruptions_Fragment_ShowLongLineName) {
                String name = lines.get(i).getName();
                if (name != null && name.toLowerCase().contains(searchText.toLowerCase())) {
                    // In name mode, duplicates are found with List.contains. In number mode they
                    // are found with both containsLine and DisruptionUtil.containsLine.
                    if (!filteredLines.contains(lines.get(i))) {
                        filteredLines.add(lines.get(i));
                    }
                }
            } else {
                String number = lines.get(i).getNumber();
                if (number != null && number.toLowerCase().contains(searchText.toLowerCase())) {
                    if (!containsLine(filteredLines, lines.get(i)) && !DisruptionUtil.containsLine(filteredLines, lines.get(i))) {
                        filteredLines.add(lines.get(i));
                    }
                }
            }
        }

        //sort
        Collections.sort(filteredLines, new Comparator<Line>() {
            @Override
            public int compare(Line lhs, Line rhs) {
                int comparism = 0;
                if (lhs.getMotType() < rhs.getMotType()) {
                    comparism = -1;
                } else if (lhs.getMotType() > rhs.getMotType()) {
                    comparism = 1;
                } else {
                    comparism = NaturalOrderUtil.compare(lhs.getName(), rhs.getName());
                }
                return comparism;
            }
        });

        // useCurrentNotes is false here, so each result row collects its notes by provider and not
        // from the time-filtered currentNotes.
        if (filteredLines.size() > 0) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayLines(filteredLines, false, false);
                }
            });
            hideErrorMessage();
        } else {
            // With no match the list is emptied and the no-result message is faded in.
            disruptionListAdapter.clear();
            showErrorMessage();
        }
    }

    /**
     * Searches lines through the server with an ROPRequest; the answer comes to
     * onResponseReceived. Empty text only empties the list.
     */
    private void requestPossibleMatches(EditText v) {
        String searchText = v.getText().toString();
        if ("".equalsIgnoreCase(searchText)) {
            disruptionListAdapter.clear();
        } else {
            ROPRequest r = new ROPRequest(searchText, this);
            r.getAdditionalParameters().put("mergeSup", "1");
            r.getAdditionalParameters().put("mergeDir", "1");
            r.getAdditionalParameters().put("mergeProj", "1");
            r.start();
        }
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        if (request instanceof ROPRequest) {
            final ArrayList<Line> requestedLines = ((ROPRequest) request).getLines();
            if (requestedLines != null && requestedLines.size() > 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayLines(requestedLines, false, false);
                    }
                });
            }
        }
    }

    @Override
    public void onAborted(HttpRequest request) {
        if (request instanceof ROPRequest) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * Acts only while the container is GONE, so a message already on screen keeps its text. The
     * message fades in over 900 ms.
     */
    private void showErrorMessage(SpannableString errorText) {
        if (errorMsgContainer != null && errorMsgContainer.getVisibility() == View.GONE) {
            errorMsgContainer.setVisibility(View.VISIBLE);
            ((TextView) errorMsgContainer.findViewById(R.id.error_msg_text_view)).setText(errorText);
            AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(900);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    errorMsgContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            errorMsgContainer.startAnimation(fadeIn);
        }
    }

    /**
     * The same as the SpannableString version but for plain text, with the same GONE check and 900
     * ms fade in.
     */
    private void showErrorMessage(String errorText) {
        if (errorMsgContainer != null && errorMsgContainer.getVisibility() == View.GONE) {
            errorMsgContainer.setVisibility(View.VISIBLE);
            ((TextView) errorMsgContainer.findViewById(R.id.error_msg_text_view)).setText(errorText);
            AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(900);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    errorMsgContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            errorMsgContainer.startAnimation(fadeIn);
        }
    }

    private void showErrorMessage() {
        String errorText = getString(R.string.error_linesearch_no_result);
        showErrorMessage(errorText);
    }

    /**
     * Visibility turns GONE only when the 200 ms fade ends. Until then showErrorMessage sees the
     * container as visible and shows nothing.
     */
    private void hideErrorMessage() {
        if (errorMsgContainer.getVisibility() == View.VISIBLE) {
            AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(200);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    errorMsgContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            if (errorMsgContainer != null) {
                errorMsgContainer.startAnimation(fadeOut);
            }
        }
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
    }

    @Override
    public void onResponse(String url, HttpResponse response, String content) {
    }

    @Override
    public void onPause() {
        hideProgressDialog();
        GlobalDataManager.getInstance().setFragmentHttpListener(null);
        super.onPause();
        ProfileManager.getInstance().setAppPreference("LastMajorTab",sectionTag);
    }


    /**
     * Wraps one line in a list and looks up its notes in currentNotes. addGenericDisruptions uses
     * it for the generic row.
     */
    private void displayLines(Line dummyLine, boolean appendFavorites) {
        ArrayList<Line> lines = new ArrayList<>();
        lines.add(dummyLine);
        displayLines(lines, appendFavorites, true);
    }

    /**
     * Empties the adapter first, then optionally adds the favorites. A requested line that is also
     * a favorite is marked, inserted at position 0 and counted in lastFavoriteIndex. Any other
     * line is appended.
     */
    private void displayLines(ArrayList<Line> requestedLines, boolean appendFavorites, boolean useCurrentNotes) {
        disruptionListAdapter.clear();

        if (appendFavorites) {
            addFavorites();
        }

        ArrayList<Line> favs = parseFavorites();
        for (Line curLine : requestedLines) {
            DisruptionLine disrLine = generateDisruptionLineForLine(curLine, useCurrentNotes);
            if (containsLine(favs, curLine)) {
                disrLine.setIsFavorite(true);
                disruptionListAdapter.add(0, disrLine);
                disruptionListAdapter.lastFavoriteIndex++;

            } else {
                disruptionListAdapter.add(disrLine);
            }
        }
    }

    /**
     * Builds rows for lines named in reports. A line is skipped when its mode is disabled, when it
     * is a favorite, when its identifier matches a line already in currentDisruptionLines, or when
     * it was already added. Example: two reports naming lines with the same identifier give one
     * row.
     */
    private ArrayList<DisruptionLine> generateDisruptionLinesFromReports(ArrayList<DisruptionLine> currentDisruptionLines, ArrayList<Report> allReports) {
        ArrayList<DisruptionLine> disruptionLines = new ArrayList<>();
        ArrayList<String> addedLines = new ArrayList<>();
        ArrayList<Line> favorites = parseFavorites();
        if (allReports != null && allReports.size() != 0) {
            for (Report report : allReports) {
                for (Line line : report.getReferencedLines()) {
                    if (filterManager.isLineEnabled(line) && !containsLine(favorites, line)) {
                        String identifier = DisruptionUtil.createIdentifierForLine(line);
                        boolean isDuplicate = false;

                        for (DisruptionLine dl : currentDisruptionLines) {
                            if (identifier.equals(DisruptionUtil.createIdentifierForLine(dl.getLine()))) {
                                isDuplicate = true;
                                break;
                            }
                        }
                        if (!isDuplicate) {
                            if (!addedLines.contains(identifier)) {
                                addedLines.add(identifier);
                                DisruptionLine disruptionLine = generateDisruptionLineForLine(line, true);
                                disruptionLines.add(disruptionLine);
                            }
                        }
                    }
                }
            }
        }
        return disruptionLines;
    }

    /**
     * Gives one row per distinct line identifier, in the order lines first appear across notes.
     * Example: note 1 with lines X and Y and note 2 with X give rows X and Y. Disabled modes,
     * favorites (addFavorites adds them), lines of mode type -97 (the generic row covers them)
     * and, unless train notes are configured, lines without a number are left out.
     */
    private ArrayList<DisruptionLine> generateDisruptionLinesFromNotes(List<Note> notes) {
        ArrayList<DisruptionLine> disruptionLines = new ArrayList<>();
        ArrayList<String> addedLines = new ArrayList<>();
        ArrayList<Line> favorites = parseFavorites();
        if (notes != null) {
            for (Note curNote : notes) {
                for (Line curLine : curNote.getConcernedLines()) {
                    if (filterManager.isLineEnabled(curLine) && !containsLine(favorites, curLine) && curLine.getMotType() != -97 &&
                        (curLine.getNumber() != null || CompanionAppConfig.getInstance().Disruptions_Fragment_ShowTrainNotes)) {
                        String identifier = DisruptionUtil.createIdentifierForLine(curLine);
                        if (!addedLines.contains(identifier)) {
                            addedLines.add(identifier);
                            DisruptionLine disruptionLine = generateDisruptionLineForLine(curLine, true);
                            disruptionLines.add(disruptionLine);
                        }
                    }
                }
            }
        }
        return disruptionLines;
    }

    /**
     * Matches through DisruptionUtil.compareLinesForDisruption, not equals. A null list counts as
     * not containing the line.
     */
    private boolean containsLine(ArrayList<Line> array, Line line) {
        boolean contains = false;
        if (array != null) {
            for (Line curLine : array) {
                if (DisruptionUtil.compareLinesForDisruption(line, curLine)) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * Looks up notes by provider instead of in currentNotes.
     */
    private DisruptionLine generateDisruptionLineForLine(Line line) {
        return generateDisruptionLineForLine(line, false);
    }

    /**
     * Notes come from currentNotes when useCurrentNotes is set. Otherwise they come from all
     * notes, or from the selected provider's notes when a provider is chosen. Expired notes are
     * removed in either case. Reports are looked up by line alone, so the provider and time
     * filters do not narrow them.
     */
    private DisruptionLine generateDisruptionLineForLine(Line line, boolean useCurrentNotes) {
        DisruptionLine disruptionLine = new DisruptionLine(line);
        ArrayList<Note> notes;
        if (useCurrentNotes) {
            notes = GlobalDataManager.getInstance().getNotesForLine(line, currentNotes);
        } else if("".equals(selectedProvider)) {
            notes = GlobalDataManager.getInstance().getNotesForLine(line);
        } else {
            notes = GlobalDataManager.getInstance().getNotesForLineWithProvider(line, selectedProvider);
        }
        notes = filterManager.removeExpiredNotes(notes);
        disruptionLine.setNotes(notes);
        disruptionLine.setReports(GlobalDataManager.getInstance().getDisruptionReportsForLine(line));
        return disruptionLine;
    }

    /**
     * A new task is created for every call, since an AsyncTask instance can execute only once. The
     * flag reaches doInBackground as appendFavorites.
     */
    private void updateList(boolean appendFavorites) {
        disruptionListAdapter.clear();
        createUpdateTask().execute(appendFavorites);
    }

    /**
     * Runs on the background thread. Filtered notes with an empty line list get the generic line
     * added to them, which changes the shared note, and are counted. Notes that already carry a
     * line of mode type -97 are counted once each. Notes with a null line list are ignored.
     * Example: notes with lines [], [L1] and [L1, generic] give a count of 2 and one generic row.
     */
    private void addGenericDisruptions() {
        final Line dummyLine = new Line();
        dummyLine.setName(I18n.get("Generic"));
        dummyLine.setMotType(-97); // marks notes that concern no specific line
        int counter = 0;
        List<Note> filteredNotes = filterManager.filter(allNotes);
        for (Note curNote : filteredNotes) {

            if (curNote.getConcernedLines() != null) {
                if (curNote.getConcernedLines().size() == 0) {
                    curNote.addConcernedLine(dummyLine);
                    counter = counter + 1;
                } else {
                    for (Line curLine : curNote.getConcernedLines()) {
                        if (curLine.getMotType() == -97) {
                            counter = counter + 1;
                            break;
                        }
                    }
                }
            }
        }

        if (counter > 0) {
            // displayLines empties the adapter, so this row has to be posted before the favorite
            // rows. doInBackground calls this method before addFavorites, and posted runnables run
            // in that order. Raising lastFavoriteIndex keeps the generic row inside the top block.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayLines(dummyLine, false);
                    disruptionListAdapter.lastFavoriteIndex++;
                }
            });
        }
    }

    private AsyncTask<Boolean, Void, ArrayList<DisruptionLine>> createUpdateTask() {
        return new AsyncTask<Boolean, Void, ArrayList<DisruptionLine>>() {
            @Override
            protected void onPreExecute() {
                isUpdating = true;
                // The spinner is shown only for more than 100 notes, when building the rows takes
                // noticeably long.
                if (allNotes.size() > 100 && !swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            }

            @Override
            protected ArrayList<DisruptionLine> doInBackground(Boolean... appendFavorites) {
                // Tasks run one after another, so rows of an earlier task are removed before this
                // task posts its own.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disruptionListAdapter.clear();
                    }
                });
                // The time filter is set before filtering so the current tab applies to this run.
                filterManager.setTimeFilterType(currentTimeFilter);
                List<Note> newNotes = filterManager.filter(allNotes);
                // The generic and favorite rows are added only when the caller asked for them and
                // the note request did not fail.
                if (appendFavorites != null && appendFavorites.length > 0 && appendFavorites[0] == true) {
                    if (GlobalDataManager.getInstance().isAddInfoRequestFailed() == false) {
                        addGenericDisruptions();
                        addFavorites();
                    }
                }
                // currentNotes is replaced before the rows are built, because
                // generateDisruptionLineForLine with useCurrentNotes reads it.
                currentNotes = newNotes;
                currentDisruptionLines = generateDisruptionLinesFromNotes(currentNotes);

                // Report rows are added only when reports are loaded and the "later" tab is not
                // selected. Report lines already covered by notes are skipped, and lines left with
                // neither notes nor reports are dropped.
                if (allReports != null && !laterTab.isSelected()) {
                    if (currentDisruptionLines == null) {
                        currentDisruptionLines = new ArrayList<>();
                    }
                    List<DisruptionLine> reportDisrLines = generateDisruptionLinesFromReports(currentDisruptionLines, allReports);
                    removeInvalidDisruptionLines(reportDisrLines);
                    currentDisruptionLines.addAll(reportDisrLines);
                }
                // A comparator from the app configuration takes the place of the standard
                // mode-and-name order.
                if (CompanionAppConfig.getInstance().Custom_Disruption_Line_Comparator != null) {
                    Collections.sort(currentDisruptionLines, CompanionAppConfig.getInstance().Custom_Disruption_Line_Comparator);
                } else {
                    Collections.sort(currentDisruptionLines, new StandartDisrtuptionLineComparator());
                }
                return currentDisruptionLines;
            }

            @Override
            protected void onPostExecute(ArrayList<DisruptionLine> disruptionLines) {
                // Three outcomes: rows are appended; a failed note request shows the HTTP error
                // text; or nothing passed the filters and the "no result" text is shown. The last
                // two branches also empty the adapter, which removes the generic and favorite rows
                // posted during doInBackground.
                if (disruptionLines != null) {
                    if (disruptionLines.size() > 0 && GlobalDataManager.getInstance().isAddInfoRequestFailed() == false) {
                        disruptionListAdapter.append(disruptionLines);
                        swipeRefreshLayout.setRefreshing(false);
                        isUpdating = false;
                        hideErrorMessage();
                    } else if(GlobalDataManager.getInstance().isAddInfoRequestFailed()){
                        // Only the header is bold: the span covers characters 0 to the header's
                        // length. Example: a 5-character header leaves the blank line and the
                        // description in normal weight.
                        SpannableString str = new SpannableString(I18n.get("Error_Http4xx.Header") + "\n\n" + I18n.get("Error_Http4xx.Description"));
                        str.setSpan(new StyleSpan(Typeface.BOLD), 0, I18n.get("Error_Http4xx.Header").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        showErrorMessage(str);
                        swipeRefreshLayout.setRefreshing(false);
                        disruptionListAdapter.clear();
                        isUpdating = false;
                    }
                    else {
                        String errorText = getContext().getString(R.string.error_mot_selection_no_result);
                        showErrorMessage(errorText);
                        swipeRefreshLayout.setRefreshing(false);
                        disruptionListAdapter.clear();
                        isUpdating = false;
                    }
                }
            }
        };
    }

    /**
     * Drops rows that have no reports and no notes, for example when every note of a line has
     * expired.
     */
    private void removeInvalidDisruptionLines(List<DisruptionLine> list) {
        if (list != null && list.size() != 0) {
            Iterator<DisruptionLine> iterator = list.iterator();
            while (iterator.hasNext()) {
                DisruptionLine curDisrLine = iterator.next();

                if (curDisrLine.getReports().size() == 0 && curDisrLine.getNotes().size() == 0) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Compares net, then branch, then id with NaturalOrderUtil, and returns at the first
     * difference. A level is skipped when either side is null. The result is 0 when every level is
     * equal or skipped. Example: equal nets and branches "2" and "10" are decided by the branch.
     */
    private int compareLinesByDivaInfo(DisruptionLine lhs, DisruptionLine rhs) {
        int comparism = 0;

        String lNet = lhs.getLine().getNet();
        String rNet = rhs.getLine().getNet();

        if (lNet != null && rNet != null) {
            comparism = NaturalOrderUtil.compare(lNet, rNet);
            if (comparism != 0) {
                return comparism;
            }
        }

        String lBranch = lhs.getLine().getBranch();
        String rBranch = rhs.getLine().getBranch();
        if (lBranch != null && rBranch != null) {
            comparism = NaturalOrderUtil.compare(lBranch, rBranch);
            if (comparism != 0) {
                return comparism;
            }
        }

        String lLine = lhs.getLine().getId();
        String rLine = rhs.getLine().getId();
        if (lLine != null && rLine != null) {
            comparism = NaturalOrderUtil.compare(lLine, rLine);
            if (comparism != 0) {
                return comparism;
            }
        }

        return comparism;
    }

    @Override
    public void onClick(View v) {
        if (v instanceof MotFilterView && isUpdating == false && !isSearchBarVisible) {
            MotFilterView motFilterView = (MotFilterView) v;
            motFilterView.invertState();
            String tag = (String) motFilterView.getTag();
            boolean isEnabled = motFilterView.isActive();
            filterManager.changeFilterStatus(tag, isEnabled);

            if (!isSearchBarVisible) {
                updateList(true);
            }
        }
    }

    @Override
    public void onFavoritePressed(final DisruptionLineView source, boolean isFavorite) {
        ArrayList<Line> currentFavorites = parseFavorites();
        Line clickedLine =  source.getDisruptionLine().getLine();
        final String isPN_Enabled_ByUser = ProfileManager.getInstance().getAppPreference("PushNotification.Enabled");
        if (!isFavorite) {
            currentFavorites.add(clickedLine);
            pushFavorites(currentFavorites, false);
            if(isPN_Enabled_ByUser != null && isPN_Enabled_ByUser.equals("true")){
                MDVPushNotificationManager.getInstance().subscribeToALine(clickedLine,this);
            }else if(AppConfig.getInstance().FCM_SenderId != null && !ProfileManager.getInstance().hasAppPreference("PushNotificationDialogShown") && isPN_Enabled_ByUser == null){
                showPushNotificationDialog(clickedLine);
            }
            source.getDisruptionLine().setIsFavorite(true);
            source.repaint();
            // lastFavoriteIndex is raised before the move so the row lands at the new end of the
            // favorite block.
            int index = disruptionListAdapter.getIndex(source.getDisruptionLine());
            disruptionListAdapter.lastFavoriteIndex++;

            disruptionListAdapter.updateFavoriteLinePositon(index, disruptionListAdapter.lastFavoriteIndex);
        } else {
            // Stored favorites are matched by DisruptionUtil identifier, not by object equality.
            String clickedLineIdentifier = DisruptionUtil.createIdentifierForLine(clickedLine);
            for (int i = 0; i < currentFavorites.size(); i++) {
                Line curLine = currentFavorites.get(i);
                String curLineIdentifier = DisruptionUtil.createIdentifierForLine(curLine);
                if (clickedLineIdentifier.equals(curLineIdentifier)) {
                    currentFavorites.remove(i);
                }
            }
            pushFavorites(currentFavorites, false);
            if(isPN_Enabled_ByUser != null && isPN_Enabled_ByUser.equals("true")){
                MDVPushNotificationManager.getInstance().unsubscribeToALine(clickedLine,this);
            }
            source.getDisruptionLine().setIsFavorite(false);
            source.repaint();
            int index = disruptionListAdapter.getIndex(source.getDisruptionLine());
            // Outside search, a former favorite with neither notes nor reports leaves the list.
            // Otherwise it moves back out of the favorite block.
            if(source.getDisruptionLine().getNotes().size() == 0 && source.getDisruptionLine().getReports().size() == 0 && !isSearchBarVisible){
                disruptionListAdapter.getDisruptionLines().remove(index);
                disruptionListAdapter.notifyItemRemoved(index);
            }else{
                disruptionListAdapter.updateFavoriteLinePositon(index, disruptionListAdapter.lastFavoriteIndex);
            }
            disruptionListAdapter.lastFavoriteIndex--;

        }
        // scroll back to the top after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                disruptionList.smoothScrollToPosition(0);
            }
        }, 500);
    }
    /**
     * Yes stores that the dialog was shown, turns push on, marks registration as waiting to enable
     * and starts registration with this fragment as listener. No only stores that the dialog was
     * shown. Either answer keeps onFavoritePressed from showing the dialog again.
     */
    private void showPushNotificationDialog(final Line newLine){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        builder.setTitle(R.string.push_notification_enable_dialog_title)
                .setMessage(R.string.push_notification_enable_dialog_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ProfileManager.getInstance().setAppPreference("PushNotificationDialogShown","true");
                        ProfileManager.getInstance().setAppPreference("PushNotification.Enabled","true");
                        ProfileManager.getInstance().setAppPreference(MDVPushNotificationManager.REGISTRATION_WAITING_ACTION,"enable");
                        GoogleCloudMessagingManager.getInstance().registerForCompanion(DisruptionFragment2.this);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            ProfileManager.getInstance().setAppPreference("PushNotificationDialogShown","true");
                            dialog.dismiss();
                        }
                    }
                });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Never returns null; an empty list stands for no favorites.
     */
    private ArrayList<Line> parseFavorites() {
        ArrayList<Line> favs = null;
        favs = ProfileManager.getInstance().getFavoriteLines();

        if (favs == null) {
            favs = new ArrayList<>();
        }
        return favs;
    }


    /**
     * With append false the given list replaces the stored favorites. With append true it is added
     * to the stored ones. Every call in this file passes false.
     */
    private void pushFavorites(ArrayList<Line> newFavorites, boolean append) {
        ArrayList<Line> newFavs = null;
        if (append) {
            newFavs = ProfileManager.getInstance().getFavoriteLines();
            for (Line curLine : newFavorites) {
                newFavs.add(curLine);
            }
        } else {
            newFavs = newFavorites;
        }
        ProfileManager.getInstance().saveFavoriteLines(newFavs);
    }

    /**
     * Restores the state only when a mode filter string was saved; saveFilterStatus always writes
     * one. The string holds disabled tags, each followed by ";". Example: "A;B;" splits into two
     * tags, because String.split drops the trailing empty part.
     */
    private void loadFilterStatus() {
        String previousFiltersString = (String) GlobalDataManager.getInstance().getGlobalValue(selectedMotFilterKey);
        if (previousFiltersString != null) {
            String[] previousFilters = previousFiltersString.split(";");
            if (previousFilters != null && previousFilters.length != 0) {
                if (motFilterViews != null) {
                    for (String curFilterTag : previousFilters) {
                        for (MotFilterView curFilterView : motFilterViews) {
                            if (curFilterView.getTag().equals(curFilterTag)) {
                                // setActive(true) followed by invertState leaves the view
                                // inactive, whatever state it had before.
                                curFilterView.setActive(true);
                                curFilterView.invertState();
                            }
                        }
                        filterManager.changeFilterStatus(curFilterTag, false);
                    }
                }
            }

            // Selecting the stored tab goes through the tab listener and starts an update.
            String curTimeFilter = (String) GlobalDataManager.getInstance().getGlobalValue(timeFilterKey);
            if (curTimeFilter != null) {
                if (curTimeFilter.equals(AddInfoTimeFilter.TimeFilterType.FUTURE.toString())) {
                    laterTab.select();
                } else if (curTimeFilter.equals(AddInfoTimeFilter.TimeFilterType.TODAY.toString())) {
                    todayTab.select();
                }
            }

            // showOrHideSearchbar opens the bar only because isSearchBarVisible is still false at
            // this point.
            if (GlobalDataManager.getInstance().hasGlobalValue(isSearchBarVisibleKey)) {
                boolean wasSearchBarVisible = (boolean) GlobalDataManager.getInstance().getGlobalValue(isSearchBarVisibleKey);
                if(wasSearchBarVisible){
                    showOrHideSearchbar();
                }
            }
        }
    }

    /**
     * Joins the tags of disabled mode filters, each followed by ";", and stores them with the time
     * filter name and the search bar flag.
     */
    private void saveFilterStatus() {
        String filters = "";
        for (AddInfoFilter curFilter : filterManager.getMotFilters()) {
            if (!curFilter.isEnabled()) {
                filters = filters + curFilter.getTag() + ";";
            }
        }
        GlobalDataManager.getInstance().saveGlobalValue(timeFilterKey, filterManager.getTimeFilterType().toString());
        GlobalDataManager.getInstance().saveGlobalValue(selectedMotFilterKey, filters);
        GlobalDataManager.getInstance().saveGlobalValue(isSearchBarVisibleKey, isSearchBarVisible);
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        saveFilterStatus();
        super.onDetach();
    }

    @Override
    public void onDisruptionViewSelected(final DisruptionLineView disruptionLineView) {
        final ArrayList<Note> notes = disruptionLineView.getDisruptionLine().getNotes();
        final ArrayList<Report> reports = disruptionLineView.getDisruptionLine().getReports();
        if (notes.size() > 0 || reports.size() > 0) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GlobalDataManager.getInstance().saveGlobalValue("SelectedDisruptions", notes);
                    GlobalDataManager.getInstance().saveGlobalValue("SelectedReports", reports);
                    GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", disruptionLineView.getDisruptionLine().getLine());
                    NoteDetailsFragment fragment = new NoteDetailsFragment(getAppFragmentController());
                    Command cmd = new Command("SHOW_LOWER_PAGE");
                    cmd.setParameter("PARAMETER_PAGE", fragment);
                    cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
                    getAppFragmentController().onCommandTriggered(DisruptionFragment2.this, cmd);
                }
            });
        }
    }

    /**
     * Sorts by ascending mode, then by net, branch and id, and finally by natural order of line
     * names.
     */
    private class StandartDisrtuptionLineComparator implements Comparator<DisruptionLine> {
        @Override
        public int compare(DisruptionLine lhs, DisruptionLine rhs) {
            int comparism = 0;

            if (lhs.getMot() < rhs.getMot()) {
                comparism = -1;
            } else if (lhs.getMot() > rhs.getMot()) {
                comparism = 1;
            } else {
                comparism = compareLinesByDivaInfo(lhs, rhs);
                if (comparism == 0) {
                    comparism = NaturalOrderUtil.compare(lhs.getLine().getName(), rhs.getLine().getName());
                }
            }

            return comparism;
        }
    }
}

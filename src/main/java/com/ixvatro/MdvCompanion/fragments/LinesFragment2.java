/*
 * Shows the user's recently used lines and, once one is picked, fetches and lists that line's
 * stops. Two modes share one screen: the history list and the stop-sequence detail. The
 * showingContent flag and the global value "SelectedLine" in GlobalDataManager decide which mode
 * is active, and most methods read both. A pick from history stores the line, switches to detail
 * and starts a LineStopsRequest. Its answer comes back through onResponseReceived, which tags the
 * first and last stops and posts showStopSequence to build one StopSequenceView per stop. The
 * reverse-direction button flips the stored line's direction and sends a LineDetailRequest, whose
 * answer re-enters the same pick-and-request path.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.adapters.SimpleLineRVAdapter;
import com.ixvatro.MdvCompanion.ui.StopSequenceView;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.http.linedetail.LineDetailRequest;
import com.ixvatro.efa.http.linestop.LineStopsRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.trip.TripEventView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the listener for both kinds of HTTP request it starts, telling them apart by request
 * type in onResponseReceived.
 */
public class LinesFragment2 extends MdvFragment implements IHttpListener, View.OnClickListener {


    /**
     * Same string that both constructors assign to sectionTag.
     */
    public static final String TAB_TAG = "lines2";

    private View rootView;
    private RecyclerView linesHistoryRecyclerView;
    private TextView emptyLineListTextView;
    /**
     * Replaced by a new instance on every switchToHistory call.
     */
    private SimpleLineRVAdapter simpleLineRVAdapter;
    private ImageView motIcon;
    private TextView filterTextField;
    private View inputLayout;

    /**
     * Both constructors set sectionTag to "lines2", which onPause saves as the last major tab.
     */
    public LinesFragment2() {
        sectionTag = "lines2";
    }

    public LinesFragment2(AppFragmentController appFragmentController) {
        super(appFragmentController);
        sectionTag = "lines2";
    }

    /**
     * Implemented by the listener field and handed to SimpleLineRVAdapter, so a tap on a history
     * row reaches onItemClick.
     */
    public interface OnSimpleLineListItemClickListener {
        void onItemClick(Line line);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this call the fragment would not receive onOptionsItemSelected for toolbar
        // items.
        setHasOptionsMenu(true);
    }

    @Override
    public void  onPause(){
        super.onPause();
        // Saves this fragment's sectionTag under the preference key "LastMajorTab" every time it
        // pauses.
        ProfileManager.getInstance().setAppPreference("LastMajorTab", sectionTag);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The toolbar row is inflated with attachToRoot false because initLayout adds it to the
        // activity's toolbar container itself, so it must exist before initLayout runs.
        rootView = inflater.inflate(R.layout.fragment_lines_2, container, false);
        toolbarCustomView = (LinearLayout) inflater.inflate(R.layout.toolbar_lines, container, false);

        initLayout();
        return rootView;
    }

    @Override
    protected void initLayout()
    {
        super.initLayout();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(I18n.get("Sidebar.Lines"));
        toolbarContainer = ((LinearLayout)getActivity().findViewById(R.id.toolbar_container));
        // The custom toolbar row goes into a container owned by the activity, not by rootView.
        toolbarContainer.addView(toolbarCustomView);
        linesHistoryRecyclerView = (RecyclerView) rootView.findViewById(R.id.lines_history_recycler_view);
        linesHistoryRecyclerView.setHasFixedSize(true);

        motIcon = (ImageView) toolbarCustomView.findViewById(R.id.mot_icon);
        filterTextField = (TextView) toolbarCustomView.findViewById(R.id.filterTextField);
        // The filter field does not take typed input here; a tap opens the line suggestion page
        // instead.
        filterTextField.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                showLineSuggestFragment();
            }
        });
        inputLayout = toolbarCustomView.findViewById(R.id.filter_input_layout);

        nestedScrollView = (NestedScrollView) rootView.findViewById(R.id.nested_scrollview);
        lineContent = (LinearLayout) rootView.findViewById(R.id.content_list);
        emptyLineListTextView = (TextView) rootView.findViewById(R.id.empty_view_lines);
        darkBar = toolbarCustomView.findViewById(R.id.dark_bar);

        // If a selected line is still stored, detail mode is restored and its stops are fetched
        // again. switchToContent runs first because refreshInput needs that stored line. With no
        // stored line the history list is shown.
        if(GlobalDataManager.getInstance().hasGlobalValue("SelectedLine")) {
            Line line = (Line)GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
            switchToContent();
            requestStopSequence(line);
        } else {
            switchToHistory();
        }
    }

    @Override
    public boolean onBackClick() {
        // The selection is cleared before either branch runs, so after any back press a later
        // initLayout opens the history list.
        GlobalDataManager.getInstance().removeGlobalValue("SelectedLine");
        boolean result = true;
        // In detail mode on the top page, back returns to the history list and consumes the event.
        // On a lower page, or while the history is showing, the parent class decides.
        if(showingContent && !isLowerPage) {
            switchToHistory();
            result = true;
        } else {
            result = super.onBackClick();
        }
        return result;
    }

    private NestedScrollView nestedScrollView;
    private LinearLayout lineContent;
    private View darkBar;
    /**
     * True while the stop sequence is visible. switchContentVisibility, refreshInput, onBackClick
     * and onOptionsItemSelected all branch on it.
     */
    private boolean showingContent = false;
    private LinearLayout toolbarCustomView;
    private View openMapButton;
    private View reverseDirectionButton;
    /**
     * Receives the toolbar's layout params in changeAppBarScrollability, so both scroll together.
     */
    protected LinearLayout toolbarContainer;

    /**
     * Keeps exactly one of the scroll view and the history list visible. The dark bar shows only
     * with the history.
     */
    private void switchContentVisibility()
    {
        if(showingContent) {
            nestedScrollView.setVisibility(View.VISIBLE);
            linesHistoryRecyclerView.setVisibility(View.GONE);
            darkBar.setVisibility(View.GONE);
        } else {
            nestedScrollView.setVisibility(View.GONE);
            linesHistoryRecyclerView.setVisibility(View.VISIBLE);
            darkBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In detail mode on the top page the selection is cleared and the history shown, yet false
        // is returned and the parent class is not consulted.
        boolean handled = false;
        if(showingContent && !isLowerPage) {
            GlobalDataManager.getInstance().removeGlobalValue("SelectedLine");
            switchToHistory();
        } else {
            // A lower page hands the up action to the activity's back handling and reports it as
            // handled.
            if (isLowerPage) {
                getActivity().onBackPressed();
                handled = true;
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    private void switchToHistory() {
        showingContent = false;
        // The app bar is pinned while the history shows, since the list has nothing to scroll the
        // bar away for.
        changeAppBarScrollability(false);
        switchContentVisibility();
        refreshInput();

        // The layout manager and adapter are rebuilt each time. The adapter gets the listener
        // field, so row taps reach onItemClick.
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        linesHistoryRecyclerView.setLayoutManager(llm);
        simpleLineRVAdapter = new SimpleLineRVAdapter(listener);
        linesHistoryRecyclerView.setAdapter(simpleLineRVAdapter);
        ArrayList<Line> lines = ProfileManager.getInstance().getLastLines();
        // Clears the new adapter and fills it from the recent lines kept by ProfileManager.
        simpleLineRVAdapter.clear();
        simpleLineRVAdapter.setLineList(lines);
        StateManager.getInstance().changeToState("LineStopSequence.LastLines");
        // This overrides the visibility switchContentVisibility just set. With zero recent lines
        // the recycler is hidden and the empty-list text is shown instead.
        if(simpleLineRVAdapter.getItemCount() > 0){
            emptyLineListTextView.setVisibility(View.GONE);
            linesHistoryRecyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyLineListTextView.setVisibility(View.VISIBLE);
            linesHistoryRecyclerView.setVisibility(View.GONE);
        }
        ((Companion4Activity)getActivity()).sidebarToggle.setDrawerIndicatorEnabled(true);

    }

    private void switchToContent() {
        // The flag is set before switchContentVisibility and refreshInput because both read it.
        // refreshInput also dereferences "SelectedLine", so every caller stores a line before
        // calling this.
        showingContent = true;
        switchContentVisibility();
        refreshInput();
        // In detail mode the app bar may scroll away with the stop list.
        changeAppBarScrollability(true);
        ((Companion4Activity)getActivity()).sidebarToggle.setDrawerIndicatorEnabled(false);
        StateManager.getInstance().changeToState("LineStopSequence.Detail");
        // Asks the activity to rebuild its options menu now that the fragment is in detail mode.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Stores the tapped line globally and passes it to ProfileManager.updateLastLine, then
     * switches to detail before requesting its stops.
     */
    private OnSimpleLineListItemClickListener listener = new OnSimpleLineListItemClickListener() {
        @Override
        public void onItemClick(Line line)
        {
            GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);
            ProfileManager.getInstance().updateLastLine(line);
            switchToContent();
            requestStopSequence(line);
        }
    };

    /**
     * Opens LineSuggestFragment as a lower page by sending a SHOW_LOWER_PAGE command that carries
     * it as PARAMETER_PAGE.
     */
    protected void showLineSuggestFragment() {
        LineSuggestFragment lineSuggestFragment = new LineSuggestFragment(getAppFragmentController());
        Command cmd = new Command("SHOW_LOWER_PAGE");
        cmd.setParameter("PARAMETER_PAGE", lineSuggestFragment);
        getAppFragmentController().onCommandTriggered(this, cmd);
    }

    private void refreshInput() {
        // The value may be null in history mode. It is only used inside the showingContent branch,
        // which therefore needs a stored line.
        Line line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
        if(showingContent) {
            motIcon.setVisibility(View.VISIBLE);
            motIcon.setImageBitmap(ImageHelper.getLineIcon(getActivity(), line.getNumber(), line.getNet(), line.getMotType()));
            // For example, number "12" and destination "Hauptbahnhof" give the text "12
            // Hauptbahnhof".
            filterTextField.setText(line.getNumber() + " " + line.getDestination());

            Drawable drawable = ContextCompat.getDrawable(getContext(),  R.drawable.trip_overview_textfield_backround_selected);
            // View.setBackground exists from API 16 (Jelly Bean) on; older devices take the
            // deprecated setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                inputLayout.setBackground(drawable);
            } else {
                inputLayout.setBackgroundDrawable(drawable);
            }
        } else {
            motIcon.setVisibility(View.GONE);
            // In history mode the text is cleared so the localized hint shows through.
            filterTextField.setText("");
            filterTextField.setHint(I18n.get("LineFilterHint"));
            Drawable drawable = ContextCompat.getDrawable(getContext(),  R.drawable.trip_overview_textfield_backround);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                inputLayout.setBackground(drawable);
            } else {
                inputLayout.setBackgroundDrawable(drawable);
            }
        }
    }

    /**
     * toggles the scrollability of the appbar.
     */
    protected void changeAppBarScrollability(boolean enabled)
    {
        // SCROLL with ENTER_ALWAYS lets the toolbar slide off while content scrolls up and come
        // back on any downward scroll. A flag value of 0 keeps it fixed. The same params object is
        // then applied to the toolbar container.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.main_toolbar);
        AppBarLayout.LayoutParams p= (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        if(enabled) {
            p.setScrollFlags( AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        } else {
            p.setScrollFlags(0);
        }
        toolbar.setLayoutParams(p);
        toolbarContainer.setLayoutParams(p);
    }

    private void requestStopSequence(Line line)
    {
        // The progress dialog stays up until showStopSequence finishes or the no-stops path hides
        // it.
        showProgressDialog();
        // Old stop rows and the shownStops list are cleared on the UI thread before the new
        // request starts.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                lineContent.removeAllViews();
                shownStops.clear();
            }
        });

        LineStopsRequest request = new LineStopsRequest(line, false, this);
        // The VSL value is 1 only when the configured style is exactly "SERVING_LINES"; every
        // other style, null included, sends 0.
        if("SERVING_LINES".equals(AppConfig.getInstance().LineStopSequence_AlternativeMOT_Style)) {
            request.setVSLValue(1);
        } else {
            request.setVSLValue(0);
        }
        // The answer arrives later in onResponseReceived, which hands UI work to the main thread
        // through rootView.post.
        request.start();
    }

    @Override
    public void onAborted(HttpRequest request) {}
    @Override
    public void onContentUpdate(HttpRequest request) {}
    @Override
    public void onResponseReceived(HttpRequest request)
    {
        if(request instanceof LineStopsRequest) {
            LineStopsRequest lineStopsRequest = (LineStopsRequest) request;
            // The answer counts as empty if it has no lines, or if the first line has no stop
            // sequence or zero stops. In that case the progress dialog is hidden, onBackClick
            // clears the selection and returns to history, and an error dialog explains why.
            if(lineStopsRequest.getLines().size() == 0 || lineStopsRequest.getLines().get(0).getLineStopSequence() == null || lineStopsRequest.getLines().get(0).getLineStopSequence().getStops().size() == 0)
            {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The post may run after the fragment is detached; isAdded skips all UI
                        // work in that case.
                        if (isAdded()) {
                            hideProgressDialog();
                            onBackClick();
                            showInformationDialog(I18n.get("Error_NoLines.NoStops"));
                        }
                    }
                });
            } else {
                // Only the first returned line is used, and it replaces the stored selection.
                Line line = lineStopsRequest.getLines().get(0);
                GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);

                final ArrayList<Odv> stops = new ArrayList<>();
                for(Odv odv : line.getLineStopSequence().getStops())
                {
                    stops.add(odv.copy());
                }
                // The list is non-empty after the check above. With 5 stops, index 0 gets "First"
                // and index 4 gets "Last". With a single stop both tags land on the same entry.
                stops.get(0).addTag("First");
                stops.get(stops.size()-1).addTag("Last");
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            showStopSequence(stops);
                        }
                    }
                });
            }
        } else if(request instanceof LineDetailRequest) {
            // The answer to the reverse-direction request sent by reverseDirectionButtonClicked.
            // An empty line list is ignored silently.
            LineDetailRequest detailRequest = (LineDetailRequest) request;
            if(detailRequest.getLines().size() != 0) {
                final Line line = detailRequest.getLines().get(0);
                // A null line or a line with an empty name means no reverse direction is
                // available, and only a dialog is shown.
                if (line == null || line.getName().isEmpty()){
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()){
                                showUnavailableReverseDirectionDialog();
                            }
                        }
                    });
                }else{
                    // Otherwise the reversed line is handled like a history pick: stored, recorded
                    // as last line, shown in detail mode, and its stops requested.
                    GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);
                    ProfileManager.getInstance().updateLastLine(line);
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()){
                                switchToContent();
                                requestStopSequence(line);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * A message dialog whose single OK button just dismisses it.
     */
    private void showUnavailableReverseDirectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.reverse_direction_not_possible)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create().show();
    }

    /**
     * Holds the stops currently displayed. It is cleared when a new request starts and refilled in
     * showStopSequence.
     */
    private final ArrayList<Odv> shownStops = new ArrayList<>();
    /**
     * When true, back and up navigation are passed on rather than returning to the history list.
     */
    public boolean isLowerPage = false;

    /**
     * Shows the given stops as the stop sequence of the selected line.
     * @param stops the stops to show
     */
    protected void showStopSequence(final ArrayList<Odv> stops)
    {
        // The buttons are looked up by resource name on each call, so layouts without them simply
        // skip this step.
        initOpenMapButton();
        initReverseDirectionButton();
        shownStops.clear();
        shownStops.addAll(stops);

        // Rows are built on the UI thread, reading the stored selection for the line's MOT and
        // branch/net checks.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                lineContent.removeAllViews();
                Line selectedLine = (Line)GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
                Odv last = null;
                for(Odv odv : stops)
                {
                    // Only consecutive stops with the same ID are merged. A sequence A, A, B, A
                    // shows as A, B, A.
                    if(last != null && odv.getID().equals(last.getID())) {
                        continue;
                    } else {
                        last = odv;
                    }
                    // Each stop becomes a pass-through TripEvent carrying the stop, its planned
                    // and real time, and the selected line's MOT.
                    TripEvent te = new TripEvent();
                    te.setAction(TripEvent.Action.PASS_THROUGH_STOP);
                    te.setLocation(odv);
                    te.setPlannedTime(odv.getPlannedTime());
                    te.setTime(odv.getRealTime());
                    te.setMot(selectedLine.getMotType());
                    StopSequenceView childView = new StopSequenceView(getContext());
                    childView.setOnClickListener(LinesFragment2.this);
                    ArrayList<Integer> servingMots = new ArrayList<>();
                    // The first list filters alternative MOTs; the second limits which line MOTs
                    // show alternatives at all.
                    List<Integer> alternativeMotFilterList = AppConfig.getInstance().LineStopSequence_AlternativeMOT_Filter;
                    List<Integer> lineMotsToShowAlternativeMotFilter = CompanionAppConfig.getInstance().LinesFragment_LineStopSequence_LineMots_To_Show_Available_Mots;
                    // Created anew for each stop, so de-duplication applies within one stop's
                    // alternatives.
                    ArrayList<Integer> alreadyAddedMots = new ArrayList<>();
                    // A null list means every line MOT shows alternatives. Otherwise the selected
                    // line's MOT must be in the list.
                    if(lineMotsToShowAlternativeMotFilter == null || (lineMotsToShowAlternativeMotFilter != null && lineMotsToShowAlternativeMotFilter.contains(selectedLine.getMotType())))
                    {
                        // STOP_MEANS uses the stop's own available MOTs without the filter list.
                        // The other two styles use the assigned stops' MOTs and apply the filter
                        // list, where an empty list lets every MOT through. The selected line's
                        // own MOT is always excluded.
                        if("STOP_MEANS".equals(AppConfig.getInstance().LineStopSequence_AlternativeMOT_Style)) {
                            //These loops makes sure that only a combined mot is only once in the available mots per lineStopSequence
                            for (Integer mot : odv.getAvailableMots()) {
                                if (!alreadyAddedMots.contains(mot)
                                        && selectedLine.getMotType() != mot) {
                                    alreadyAddedMots.add(mot);
                                    // Raw MOTs are mapped to combined MOTs. If two raw values map
                                    // to the same combined value, it is added only once.
                                    int combinedMot = AppConfig.getInstance().getCombinedMot(mot);
                                    if (!servingMots.contains(combinedMot)) {
                                        servingMots.add(combinedMot);
                                    }
                                }
                            }
                        } else if ("ASSIGNED_STOP_MEANS".equals(AppConfig.getInstance().LineStopSequence_AlternativeMOT_Style)) {
                            //These loops makes sure that only a combined mot is only once in the available mots per lineStopSequence
                            for (Integer mot : odv.getAvailableMotsOfAssignedStops()) {
                                if ((alternativeMotFilterList.size() <= 0 || alternativeMotFilterList.contains(mot))
                                        && !alreadyAddedMots.contains(mot)
                                        && selectedLine.getMotType() != mot) {
                                    alreadyAddedMots.add(mot);
                                    int combinedMot = AppConfig.getInstance().getCombinedMot(mot);
                                    if (!servingMots.contains(combinedMot)) {
                                        servingMots.add(combinedMot);
                                    }
                                }
                            }
                        } else if ("SERVING_LINES".equals(AppConfig.getInstance().LineStopSequence_AlternativeMOT_Style)) {
                            //These loops makes sure that only a combined mot is only once in the available mots per lineStopSequence
                            for (Integer mot : odv.getAvailableMotsOfAssignedStops()) {
                                if ((alternativeMotFilterList.size() <= 0 || alternativeMotFilterList.contains(mot)) && !alreadyAddedMots.contains(mot)
                                        && selectedLine.getMotType() != mot) {
                                    alreadyAddedMots.add(mot);
                                    int combinedMot = AppConfig.getInstance().getCombinedMot(mot);
                                    if (!servingMots.contains(combinedMot)) {
                                        servingMots.add(combinedMot);
                                    }
                                }
                            }
                            // SERVING_LINES also adds MOTs of lines serving the stop. Such a line
                            // counts only if it shares the selected line's branch and net,
                            // compared ignoring case, and is not the selected line itself, which
                            // is matched by MOT and case-insensitive ID.
                            ArrayList<Line> lines = odv.getServingLines();
                            for (Line curLine : lines) {
                                if (!alreadyAddedMots.contains(curLine.getMotType()) && (!(selectedLine.getMotType() == curLine.getMotType() && selectedLine.getId().equalsIgnoreCase(curLine.getId())))
                                                && selectedLine.getBranch().equalsIgnoreCase(curLine.getBranch()) && selectedLine.getNet().equalsIgnoreCase(curLine.getNet())) {
                                    alreadyAddedMots.add(curLine.getMotType());
                                    int combinedMot = AppConfig.getInstance().getCombinedMot(curLine.getMotType());
                                    if (!servingMots.contains(combinedMot)) {
                                        servingMots.add(combinedMot);
                                    }
                                }
                            }
                        }
                    }
                    // Sorting ascending gives each row its MOT icons in a fixed order.
                    Collections.sort(servingMots);
                    childView.setServingMots(servingMots);

                    // END is checked after START, so a stop tagged both ways is drawn as the end.
                    if(odv.getTags().contains("First")) {
                        te.setAction(TripEvent.Action.PASS_THROUGH_STOP_START);
                    }
                    if(odv.getTags().contains("Last")) {
                        te.setAction(TripEvent.Action.PASS_THROUGH_STOP_END);
                    }
                    childView.setTripEvent(te);
                    // A tap on a row uses the configured ODV dialog customizer if one is set.
                    // Otherwise it sends COMMAND_SHOW_USE_ODV_DIALOG with the tapped stop.
                    childView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StopSequenceView tev = (StopSequenceView) v;
                            Odv odv = tev.getTripEvent().getLocation();
                            if(CompanionAppConfig.getInstance().LinesFragment_Odv_Dialog_Customizer != null){
                                CompanionAppConfig.getInstance().LinesFragment_Odv_Dialog_Customizer.createOdvDialog(getActivity(), odv);
                            } else {
                                Command cmd = new Command("COMMAND_SHOW_USE_ODV_DIALOG");
                                cmd.setParameter("PARAMETER_ODV", odv);
                                getAppFragmentController().onCommandTriggered(LinesFragment2.this, cmd);
                            }
                        }
                    });
                    lineContent.addView(childView);
                }

                // The progress dialog is hidden only after every row has been added.
                hideProgressDialog();
                lineContent.requestLayout();
            }
        });
    }

    private void initOpenMapButton()
    {
        // getIdentifier returns 0 when no such id exists, and the check skips the button in that
        // case.
        int resID = getResources().getIdentifier("open_map_button", "id", getActivity().getPackageName());
        if(resID > 0) {
            openMapButton = rootView.findViewById(resID);
            openMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMapButtonClicked();
                }
            });
        }
    }

    /**
     * Pins the app bar, then opens DetailsFragment as a lower page with Type "TYPE_LINE_DETAILS".
     * The arguments carry only that type.
     */
    private void openMapButtonClicked()
    {
        changeAppBarScrollability(false);
        DetailsFragment tripDetailsFragment = new DetailsFragment(getAppFragmentController());
        Bundle args = new Bundle();
        args.putString("Type", "TYPE_LINE_DETAILS");
        tripDetailsFragment.setArguments(args);
        Command cmd = new Command("SHOW_LOWER_PAGE");
        cmd.setParameter("PARAMETER_PAGE", tripDetailsFragment);
        getAppFragmentController().onCommandTriggered(this, cmd);
    }

    private void initReverseDirectionButton(){
        int resID = getResources().getIdentifier("reverse_direction_button", "id", getActivity().getPackageName());
        if(resID > 0) {
            reverseDirectionButton = rootView.findViewById(resID);
            reverseDirectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reverseDirectionButtonClicked();
                }
            });
        }
    }

    /**
     * Flips the stored Line object in place: "H" becomes "R", and any other value, "R" or null
     * included, becomes "H". The detail request then asks for that direction, and its answer
     * arrives in onResponseReceived.
     */
    private void reverseDirectionButtonClicked(){
        Line selectedLine = (Line)GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
        if ("H".equals(selectedLine.getDirection())){
            selectedLine.setDirection("R");
        }else {
            selectedLine.setDirection("H");
        }
        LineDetailRequest request = new LineDetailRequest(selectedLine, this);
        request.start();
    }


    /**
     * Reacts only to TripEventView instances and ignores every other view. Like the row listener,
     * it prefers the dialog customizer over the command.
     */
    @Override
    public void onClick(View v) {
        if(v instanceof TripEventView) {
            TripEventView tev = (TripEventView) v;
            Odv odv = tev.getTripEvent().getLocation();
            if(CompanionAppConfig.getInstance().LinesFragment_Odv_Dialog_Customizer != null){
                CompanionAppConfig.getInstance().LinesFragment_Odv_Dialog_Customizer.createOdvDialog(getActivity(), odv);
            } else {
                Command cmd = new Command("COMMAND_SHOW_USE_ODV_DIALOG");
                cmd.setParameter("PARAMETER_ODV", odv);
                getAppFragmentController().onCommandTriggered(this, cmd);
            }
        }
    }


}

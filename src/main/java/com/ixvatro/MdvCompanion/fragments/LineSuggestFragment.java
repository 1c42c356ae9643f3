/*
 * Builds the line search screen. It puts a search field into the activity toolbar and lists
 * recently used lines while the field is empty. Once typing pauses for 600 ms, it sends a line
 * request with the typed text and shows any results that are not empty. Tapping a line stores it
 * under globalValueSaveKey, records it as a recent line and goes back. The toolbar view added in
 * initLayout is removed only in onBackClick, and the delayed request is cancelled on each edit and
 * in onDestroyView. The keyboard is shown on resume and hidden on pause, on list touches and on
 * selection.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.adapters.SimpleLineRVAdapter;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.http.rop.ROPRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

public class LineSuggestFragment extends MdvFragment implements IHttpListener {

    private RelativeLayout toolbarCustomView;
    private EditText inputEditText;
    /**
     * Set by the caller before a line is picked. The value "SelectedLineForNotification" also
     * makes the request merge directions.
     */
    public String globalValueSaveKey = "SelectedLine"; // default
    private Toolbar toolbar;
    private LinearLayout rootView;
    private SimpleLineRVAdapter simpleLineRVAdapter;
    private TextWatcher lineTextWatcher;
    /**
     * Updated on every edit and read when the delayed request fires, so the request always uses
     * the latest text.
     */
    private String filterText;

    private Line preselectedLine;

    /**
     * Created when the fragment is constructed; the delayed request runs on this handler's thread.
     */
    protected Handler lineSuggestHandler = new Handler();

    public LineSuggestFragment() {
        super();
        sectionTag = "lineSuggest";
    }

    public LineSuggestFragment(MdvFragment.AppFragmentController appFragmentController) {
        super(appFragmentController);
        sectionTag = "lineSuggest";
    }

    @Override
    public boolean onBackClick() {
        // The custom search view lives in the shared activity toolbar, so it must be removed here
        // or it stays after leaving. Returning false leaves the back handling to the caller.
        toolbar.removeView(toolbarCustomView);
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_line_suggest,null, false);

        initLayout(inflater);

        return rootView;

    }

    private void initLayout(LayoutInflater inflater) {
        super.initLayout();

        toolbar = (Toolbar) getActivity().findViewById(R.id.main_toolbar);

        // Inflated with the toolbar as parent only for layout parameters, then added by hand.
        toolbarCustomView = (RelativeLayout)inflater.inflate(R.layout.odv_search_layout, toolbar, false);
        toolbar.addView(toolbarCustomView);

        ImageView inputClearButton = (ImageView) toolbarCustomView.findViewById(R.id.search_clear_icon);
        inputClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputEditText.setText("");
            }
        });
        inputEditText = (EditText) toolbarCustomView.findViewById(R.id.search_edit_text);
        inputEditText.setHint(I18n.get("LineFilterHint"));

        lineTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Debounces typing, e.g. "1" then "12" 200 ms apart: the first post is cancelled
                // and a single request for "12" fires 600 ms after the last edit.
                lineSuggestHandler.removeCallbacks(lineSuggestRunnable);

                filterText = inputEditText.getText().toString();
                // An empty field shows the recent lines again; the pending request was already
                // cancelled above.
                if (filterText.length() > 0) {
                    switchToInputSuggestionListMode();
                    lineSuggestHandler.postDelayed(lineSuggestRunnable, 600);
                } else {
                    switchToLastLinesDisplayMode();
                }
            }
        };

        final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.line_list);
        recyclerView.setHasFixedSize(true);

        // Returns false so the list still scrolls after the keyboard is closed.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeSoftKeyboard();
                return false;
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);

        simpleLineRVAdapter = new SimpleLineRVAdapter(listener);
        recyclerView.setAdapter(simpleLineRVAdapter);

        // The preselected text is set while the watcher is detached, so it starts no request, and
        // the recent lines are shown first in every case.
        refreshEditText();

        switchToLastLinesDisplayMode();
    }

    private void requestLines()
    {
        ROPRequest rop = new ROPRequest(filterText, this);
        // The line request type comes from the app configuration.
        rop.lineReqType = CompanionAppConfig.getInstance().ROPRequest_LineReqType_Parameter;

        if ("SelectedLineForNotification".equals(globalValueSaveKey)) {
            rop.getAdditionalParameters().put("mergeDir", "1");
        }
        // The response arrives through onResponseReceived on this fragment.
        rop.start();
    }

    private void switchToLastLinesDisplayMode() {
        ArrayList<Line> lines = ProfileManager.getInstance().getLastLines();
        simpleLineRVAdapter.clear();
        simpleLineRVAdapter.setLineList(lines);
    }

    private void switchToInputSuggestionListMode() {
        simpleLineRVAdapter.clear();
    }

    private void refreshEditText() {
        inputEditText.removeTextChangedListener(lineTextWatcher);

        Line line = this.preselectedLine;
        if (preselectedLine != null) {
            inputEditText.setText(line.getNumber() + " " + line.getDestination());
        }

        inputEditText.addTextChangedListener(lineTextWatcher);
    }

    @Override
    public void onAborted(HttpRequest request) {

    }

    @Override
    public void onContentUpdate(HttpRequest request) {

    }

    /**
     * Any menu item, not only home, acts as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        getActivity().onBackPressed();
        return false;
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        // Responses can arrive off the UI thread, so the list is updated via runOnUiThread. A
        // detached fragment (no activity) drops the result.
        if(request instanceof ROPRequest) {
            final ROPRequest rop = (ROPRequest)request;
            final ArrayList<Line> lines = rop.getLines();

            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // An empty result leaves the list untouched, which is already cleared since
                    // the typing began.
                    if(lines.size() != 0) {
                        showLines(lines);
                    }
                }
            });
        }
    }

    /**
     * Kept as one instance so that removeCallbacks can cancel exactly the posted request.
     */
    private final Runnable lineSuggestRunnable = new Runnable() {
        public void run() {
            requestLines();
        }
    };

    private void showLines(ArrayList<Line> lines) {
        simpleLineRVAdapter.clear();
        simpleLineRVAdapter.setLineList(lines);
    }

    @Override
    public void closeSoftKeyboard() {
        try {
            // Failures such as a missing activity are ignored; hiding the keyboard is best effort.
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        } catch(Exception ex) {

        }
    }

    public void showSoftKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(inputEditText, 0);
        } catch(Exception ex) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        inputEditText.requestFocus();
        showSoftKeyboard();

        StateManager.getInstance().changeToState("LineStopSequence.Search");
    }

    @Override
    public void onPause() {
        super.onPause();

        closeSoftKeyboard();
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending request so it does not fire after the view is gone.
        lineSuggestHandler.removeCallbacks(lineSuggestRunnable);
        super.onDestroyView();
    }

    private LinesFragment2.OnSimpleLineListItemClickListener listener = new LinesFragment2.OnSimpleLineListItemClickListener() {

        @Override
        public void onItemClick(Line line) {

            // hide software keyboard
            closeSoftKeyboard();

            // Save selected Line in GlobalDataManager
            GlobalDataManager.getInstance().saveGlobalValue(globalValueSaveKey, line);

            // Save line to ProfileManager
            ProfileManager.getInstance().updateLastLine(line);

            // Closing the screen returns to the caller, which reads the saved line from the global
            // data manager.
            getActivity().onBackPressed();
        }
    };
}

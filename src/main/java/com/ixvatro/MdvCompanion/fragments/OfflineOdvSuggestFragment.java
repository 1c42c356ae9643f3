/*
 * Lets the user pick a stop as trip origin, destination or via point, from the text typed into a
 * search field placed in the activity toolbar. With an empty field the list shows pinned
 * favourites and then recent stops from ProfileManager. Typing switches to suggestion mode, where
 * a 500 ms debounced runnable sets a filter on an IndexList read from the offline data directory,
 * and matches come back through the suggest listener callbacks. The current location button
 * resolves location updates to a stop through a StopFinderRequest and gives up after 10 s. A
 * chosen stop is saved to history, stored under the global key for the usage, and the screen
 * navigates back.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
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
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.adapters.MdvRecyclerViewSwipeListener;
import com.ixvatro.MdvCompanion.adapters.OdvHistoryFavouriteRVAdapter;
import com.ixvatro.MdvCompanion.adapters.OdvSuggestRVAdapter;
import com.ixvatro.MdvCompanion.adapters.SimpleItemTouchHelperCallback;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.odv.OdvView;
import com.ixvatro.offline.odvSuggest.IndexList;
import com.ixvatro.offline.odvSuggest.OdvSuggestListener;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements several listener interfaces so that this fragment itself receives favourite toggles,
 * row clicks, swipes, HTTP responses and offline suggestion results.
 */
public class OfflineOdvSuggestFragment extends MdvFragment implements OdvView.ToggleFavoriteListener, View.OnClickListener, MdvRecyclerViewSwipeListener, OdvSuggestHelper.OdvSuggestListener, IHttpListener, OdvSuggestListener {

    private static final String STATE_ODV_INPUT_NO_MATCHES = "OdvSuggest.Error";
    /**
     * These two values are held in state and passed to StateManager; the text watcher compares
     * against them to decide between history mode and suggestion mode.
     */
    private static final String STATE_ODV_HISTORY = "OdvSuggest.History";
    private static final String STATE_POINT_INPUT = "OdvSuggest.Input";
    /**
     * Request code for the contacts permission; onRequestPermissionsResult matches on it and
     * passes every other code to the superclass.
     */
    private static final int READ_CONTACTS_PERMISSIONS_REQUEST = 1;
    private ItemTouchHelper mItemTouchHelper;
    private Toolbar toolbar;
    private RelativeLayout toolbarCustomView;
    private LinearLayout rootView;
    private RecyclerView recyclerView;
    private ImageView inputClearButton;
    private EditText inputEditText;
    private TextView errorTextView;
    private View currentLocationButton;
    private LinearLayout dwellTimeBlock;
    private TextView dwellTimeLabel;
    private TextView dwellTimeText;

    /**
     * Null until switchToLastOdvsDisplayMode runs at the end of initLayout; the text watcher
     * dereferences it, so no text change may reach the watcher before then.
     */
    protected String state;
    /**
     * First stop match from the latest reverse lookup; once it is set, the current location button
     * submits it at once without waiting for a new position.
     */
    private Odv currentLocation;
    /**
     * True while the user waits for a position after pressing the button; it is read in the HTTP
     * callback and cleared in handleCurrentPositionNotFound, so a response that arrives after the
     * timeout only caches the stop.
     */
    private volatile boolean isCurrentLocationButtonClicked;
    /**
     * When set and not the current position type, its full name fills the input in
     * refreshEditText.
     */
    private Odv preselectedOdv;
    private OdvHistoryFavouriteRVAdapter odvHistoryFavouriteRVAdapter;
    private OdvSuggestRVAdapter odvSuggestRVAdapter;
    private TextWatcher odvTextWatcher;
    /**
     * Reset to false before each search and set by any match, so error and finish callbacks stay
     * silent once a result has arrived.
     */
    private boolean odvSuggestFoundMatch;
    private ArrayList<Integer> dwellTimes;
    /**
     * Via dwell time in minutes; 0 until the user picks a value in the dialog.
     */
    protected int dwellTime = 0;

    /**
     * Used both to debounce the search and to post the handling for a position that was not found.
     */
    protected Handler odvSuggestHandler = new Handler();
    private final OdvSuggestHelper odvSuggest = new OdvSuggestHelper(this);
    /**
     * Selects the global key that submitOdv writes; with the no-argument constructor it is null,
     * so submitOdv stores nothing but still navigates back.
     */
    private final OdvSuggestType usage;

    public enum OdvSuggestType {ORIGIN, DESTINATION, VIA}

    public OfflineOdvSuggestFragment() {
        super();
        sectionTag = "odvSuggest";
        this.usage = null;
    }

    public OfflineOdvSuggestFragment(OdvSuggestType usage) {
        super();
        sectionTag = "odvSuggest";
        this.usage = usage;
    }

    public OfflineOdvSuggestFragment(AppFragmentController appFragmentController, OdvSuggestType usage) {
        super(appFragmentController);
        sectionTag = "odvSuggest";
        this.usage = usage;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Copies the configured dwell times into a list; the dialog reads the config array
        // directly.
        dwellTimes = new ArrayList<>();
        for (Integer time : AppConfig.getInstance().TripCalculation_ViaDwellTimes) {
            dwellTimes.add(time);
        }
    }

    /**
     * Asks for READ_CONTACTS only when it is not granted yet; the answer arrives asynchronously in
     * onRequestPermissionsResult with request code 1.
     */
    public void getPermissionToReadUserContacts() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
            }
            // Fire off an async request to actually get the permission
            // This will show the standard permission request dialog UI
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                    READ_CONTACTS_PERMISSIONS_REQUEST);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Only the contacts request is handled here; any other request code is forwarded to the
        // superclass.
        switch (requestCode) {
            case READ_CONTACTS_PERMISSIONS_REQUEST: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    getActivity().shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent and returned as the fragment's root; initLayout looks up every
        // list view through it.
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_odv_suggest2, null, false);
        initLayout(inflater);
        return rootView;
    }

    private void fireCoordRequest(Odv odv) {
        // Reverse lookup of the reported coordinates and map name; the result arrives in
        // onResponseReceived, and an abort arrives in onAborted.
        StopFinderRequest stopFinderRequest = new StopFinderRequest(odv.getCoordX(), odv.getCoordY(), 0, odv.getMapName(), true, this);
        stopFinderRequest.start();
    }

    @Override
    public void onAborted(HttpRequest request) {
        handleCurrentPositionNotFound();
    }

    @Override
    public void onContentUpdate(HttpRequest request) {

    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        if (request instanceof StopFinderRequest) {
            StopFinderRequest stopFinderRequest = (StopFinderRequest) request;
            // The first possible match becomes the current location. It is submitted on the UI
            // thread only while the user is waiting and the fragment is attached; otherwise it is
            // only cached. An empty match list counts as position not found.
            if (stopFinderRequest.getPossibleMatches().size() > 0) {
                currentLocation = stopFinderRequest.getPossibleMatches().get(0);
                if (isCurrentLocationButtonClicked && isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            submitOdv(currentLocation);
                        }
                    });
                }
            } else {
                handleCurrentPositionNotFound();
            }
        }
    }

    /**
     * The order matters: the watcher must exist before refreshEditText attaches it, and both
     * adapters must exist before reloadOdvList and switchToLastOdvsDisplayMode, which also sets
     * state. The search view is added to the shared activity toolbar, and onBackClick removes it
     * again.
     */
    private void initLayout(LayoutInflater inflater) {
        super.initLayout();
        toolbar = (Toolbar) getActivity().findViewById(R.id.main_toolbar);
        toolbarCustomView = (RelativeLayout) inflater.inflate(R.layout.odv_search_layout, toolbar, false);
        toolbar.addView(toolbarCustomView);
        errorTextView = (TextView) rootView.findViewById(R.id.error_text);

        inputClearButton = (ImageView) toolbarCustomView.findViewById(R.id.search_clear_icon);
        inputClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text runs the watcher, which returns the list to history mode.
                inputEditText.setText("");
            }
        });

        inputEditText = (EditText) toolbarCustomView.findViewById(R.id.search_edit_text);
        inputEditText.setHint(R.string.search_layout_origin_hint);
        // The permission request is asynchronous, so useContactCheck runs before the user has
        // answered the dialog.
        if (AppConfig.getInstance().OdvSuggest_UseContacts) {
            getPermissionToReadUserContacts();
            useContactCheck(odvSuggest);
        }

        odvTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cancelling the pending search on every edit means only the last edit within 500
                // ms searches; typing "Ma" then "Mai" quickly runs a single search for "Mai".
                odvSuggestHandler.removeCallbacks(odvSuggestRunnable);
                errorTextView.setVisibility(View.GONE);
                // On the first non-empty edit in history mode the mode switches, so the next check
                // is already true and a search is scheduled in the same call.
                if (!state.equals(STATE_POINT_INPUT) && inputEditText.getText().length() > 0) {
                    switchToInputSuggestionListMode();
                }
                if (state.equals(STATE_POINT_INPUT) && inputEditText.getText().length() > 0) {
                    odvSuggestHandler.postDelayed(odvSuggestRunnable, 500);
                } else if (inputEditText.getText().length() <= 0) {
                    // Clearing the text returns to the history list, except in landscape, where
                    // the suggestion adapter stays in place; focus is kept on the input in both
                    // cases.
                    if (getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        switchToLastOdvsDisplayMode();
                    }
                    inputEditText.requestFocus();
                }
            }
        };


        currentLocationButton = rootView.findViewById(R.id.current_location_button);
        // Hidden at setup; the mode switches below change its listener or hide it again.
        currentLocationButton.setVisibility(View.GONE);
        currentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCurrentLocationSelected();
            }
        });

        dwellTimeBlock = (LinearLayout) rootView.findViewById(R.id.dwell_time_block);
        dwellTimeLabel = (TextView) rootView.findViewById(R.id.dwell_time_label);
        dwellTimeLabel.setText(I18n.get("Via.DwellTime"));

        // For via points the dwell block is shown and the text view is found by resource name at
        // runtime. If that id does not exist, the lookup returns 0 and dwellTimeText stays null,
        // so setDwellTime only keeps the value and saves no globals.
        if (usage == OdvSuggestType.VIA) {

            StateManager.getInstance().changeToState("Via");
            dwellTimeBlock.setVisibility(View.VISIBLE);
            int textId = getActivity().getResources().getIdentifier("dwell_time_text", "id", getActivity().getPackageName());
            if (textId > 0) {
                dwellTimeText = (TextView) rootView.findViewById(textId);
                dwellTimeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDwellTimeSelectionDialog();
                    }
                });
                dwellTimeText.setText(dwellTime + " Min");
            }
        } else {
            StateManager.getInstance().changeToState("OdvSuggest");
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.odv_list);
        recyclerView.setHasFixedSize(true);
        // Any touch on the list hides the keyboard; returning false leaves scrolling and row
        // clicks to the list.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeSoftKeyboard();
                return false;
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);


        odvHistoryFavouriteRVAdapter = new OdvHistoryFavouriteRVAdapter();
        odvHistoryFavouriteRVAdapter.setToggleFavoriteLsitener(this);
        odvHistoryFavouriteRVAdapter.setViewOnClickListener(this);
        odvHistoryFavouriteRVAdapter.setSwipeListener(this);

        odvSuggestRVAdapter = new OdvSuggestRVAdapter();
        odvSuggestRVAdapter.setViewOnClickListener(this);

        // Both lists come from the profile store; reloadOdvList puts the pinned ones first.
        ArrayList<Odv> lastOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getLastOdvs();
        ArrayList<FavoriteOdv> pinnedOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getFavoriteOdvs();
        reloadOdvList(pinnedOdvs, lastOdvs);
        refreshEditText();
        switchToLastOdvsDisplayMode();
        // This fragment is the IndexList's listener, so matches from the background fill and from
        // later filters arrive in the onOdvSuggest callbacks.
        ixList = new IndexList(getActivity().getApplicationContext(), AppConfig.getInstance().Offline_Datadir, this);
        ixList.fillInBackground();
    }

    /**
     * Labels are built from the configured minutes converted to milliseconds, so 5 becomes 300000
     * for getDurationString. The picker's values are the indices 0 to length minus 1, and the
     * index whose minutes equal dwellTime is preselected, with 0 when none matches.
     */
    protected void showDwellTimeSelectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setTitle(I18n.get("Via.DwellTime"));
        String[] displayedValues = new String[AppConfig.getInstance().TripCalculation_ViaDwellTimes.length];
        int selectedIndex = 0;
        for (int i = 0; i < AppConfig.getInstance().TripCalculation_ViaDwellTimes.length; i++) {
            displayedValues[i] = DateTimeHelper.getDurationString(AppConfig.getInstance().TripCalculation_ViaDwellTimes[i] * 60 * 1000, false);
            if (AppConfig.getInstance().TripCalculation_ViaDwellTimes[i] == dwellTime) {
                selectedIndex = i;
            }
        }
        final View root = inflater.inflate(R.layout.dialog_dwell_time_picker, null);
        final NumberPicker numberPicker = (NumberPicker) root.findViewById(R.id.number_picker);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(displayedValues.length - 1);
        numberPicker.setDisplayedValues(displayedValues);
        numberPicker.setValue(selectedIndex);
        builder.setView(root);
        TextView label = (TextView) root.findViewById(R.id.minutes_label);
        label.setText(I18n.get("Duration.Minutes"));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The stored value is the configured dwell time at the picked index.
                int dwellTime = AppConfig.getInstance().TripCalculation_ViaDwellTimes[numberPicker.getValue()];
                setDwellTime(dwellTime);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onFragmentChanged() {
        super.onFragmentChanged();
        try {
            InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.rootView.getWindowToken(), 0);
        } catch (Exception e) {

        }
    }

    /**
     * The field is always updated, but the global values, including the ForceRecalculation flag,
     * are saved only when the dwell text view exists.
     */
    public void setDwellTime(int dwellTime) {
        this.dwellTime = dwellTime;
        if (dwellTimeText != null) {
            dwellTimeText.setText(dwellTime + " " + I18n.get("Duration.Minutes"));
            GlobalDataManager.getInstance().saveGlobalValue("ViaDwellTime", dwellTime);
            GlobalDataManager.getInstance().saveGlobalValue("ForceRecalculation", true);
        }
    }

    private void onCurrentLocationSelected() {
        // A cached stop is used at once. Otherwise the flag marks that the user is waiting, and
        // the listener registered in onResume, through the reverse lookup, delivers the stop.
        if (currentLocation != null) {
            submitOdv(currentLocation);
        } else {
            isCurrentLocationButtonClicked = true;
            showProgressDialog(I18n.get("GPS.SearchingPosition"));
            final Timer timer = new Timer();
            // After 10 s this fires on the timer's thread whether or not a position arrived, and
            // the handling is posted to the UI thread. If the fragment is gone or the flag was
            // already cleared, it only hides the dialog or does nothing.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handleCurrentPositionNotFound();
                }
            }, 10000);
        }
    }

    /**
     * Posted through the handler so the UI work runs on the handler's thread whatever thread calls
     * it: the timer, an HTTP abort or the location listener. The snackbar appears only if the user
     * was still waiting, and clearing the flag keeps a late response from submitting.
     */
    private void handleCurrentPositionNotFound() {
        odvSuggestHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    hideProgressDialog();
                    if (isCurrentLocationButtonClicked) {
                        Snackbar.make(recyclerView, I18n.get("CurrentLocationUnavailable"), Snackbar.LENGTH_LONG).show();
                    }
                    isCurrentLocationButtonClicked = false;
                }
            }
        });
    }

    /**
     * A new swipe callback and ItemTouchHelper are attached on every switch, and
     * switchToInputSuggestionListMode detaches the current one, so this method must have run at
     * least once before that.
     */
    private void switchToLastOdvsDisplayMode() {
        errorTextView.setVisibility(View.GONE);
        currentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCurrentLocationSelected();
            }
        });

        recyclerView.setAdapter(odvHistoryFavouriteRVAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(odvHistoryFavouriteRVAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
        state = STATE_ODV_HISTORY;
        StateManager.getInstance().changeToState(state);
    }

    private void switchToInputSuggestionListMode() {
        errorTextView.setVisibility(View.GONE);
        currentLocationButton.setVisibility(View.GONE);
        mItemTouchHelper.attachToRecyclerView(null);
        recyclerView.setAdapter(odvSuggestRVAdapter);
        state = STATE_POINT_INPUT;
        StateManager.getInstance().changeToState(state);
    }

    /**
     * The list is cleared, then each favourite is copied and marked pinned, then each history stop
     * that is not also a favourite is wrapped as a FavoriteOdv. A stop that is in both lists
     * therefore appears only once, as a pinned entry.
     */
    protected void reloadOdvList(ArrayList<FavoriteOdv> pinnedOdvs, ArrayList<Odv> lastOdvs) {
        odvHistoryFavouriteRVAdapter.clear();
        for (FavoriteOdv odv : pinnedOdvs) {
            FavoriteOdv fav = new FavoriteOdv(odv);
            fav.setPinned(true);
            odvHistoryFavouriteRVAdapter.addFavorite(fav);
        }
        for (Odv odv : lastOdvs) {
            if (!ProfileManager.getInstance().isFavoriteOdv(odv)) {
                odvHistoryFavouriteRVAdapter.add(new FavoriteOdv(odv));
            }

        }
    }

    /**
     * Clears old results and resets the match flag before setting the filter, which starts
     * matching in the IndexList; results arrive through onOdvSuggestNewMatch and
     * onOdvSuggestFinished.
     */
    private void requestPossibleMatches() {
        odvSuggestRVAdapter.clear();
        String searchText = inputEditText.getText().toString();
        odvSuggestFoundMatch = false;
        ixList.setFilterText(searchText);
    }

    private IndexList ixList;

    protected void refreshEditText() {
        // The watcher is removed around the programmatic setText so that prefilling neither
        // switches mode nor starts a search, then it is attached again.
        inputEditText.removeTextChangedListener(odvTextWatcher);
        Odv origin = preselectedOdv;
        if (origin != null && !origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
            inputEditText.setText(origin.getFullName());
        } else {
            inputEditText.setText("");
        }
        inputEditText.addTextChangedListener(odvTextWatcher);
    }

    /**
     * Kept as one instance so that removeCallbacks can cancel the pending search posted by the
     * watcher.
     */
    private final Runnable odvSuggestRunnable = new Runnable() {
        public void run() {
            requestPossibleMatches();
        }
    };

    /**
     * Each new position starts a stop lookup; when updates stop, the listener unregisters itself
     * and reports the position as not found.
     */
    private GlobalDataManager.CurrentOdvListener currentPositionListener = new GlobalDataManager.CurrentOdvListener() {

        @Override
        public void onNewCurrentOdv(Odv current) {
            fireCoordRequest(current);
        }

        @Override
        public void onUpdatesStopped(LocationErrors error) {
            GlobalDataManager.getInstance().removeLocationListener(currentPositionListener, false);
            handleCurrentPositionNotFound();
        }
    };

    @Override
    public void onLongPressed(OdvView source) {

    }

    /**
     * isFavorite is the state before the toggle. When unpinning, the item moves to
     * favouriteLastIndex, that row is refreshed, and then the index is decremented; when pinning,
     * the index is first incremented and the item moves there. For example, with
     * favouriteLastIndex at 2, pinning moves the item to 3 and leaves the index at 3.
     */
    @Override
    public void onStateToggled(OdvView source, boolean isFavorite) {
        if (source != null && source.getOdv() != null && (source.getOdv() instanceof FavoriteOdv)) {
            FavoriteOdv odv = (FavoriteOdv) source.getOdv();
            if (isFavorite) {
                ProfileManager.getInstance().removeFavoriteOdv(odv);
                odv.setPinned(false);
                int index = odvHistoryFavouriteRVAdapter.getIndex(odv);
                odvHistoryFavouriteRVAdapter.updateFavoriteOdvPosition(index, odvHistoryFavouriteRVAdapter.favouriteLastIndex);
                odvHistoryFavouriteRVAdapter.notifyItemChanged(odvHistoryFavouriteRVAdapter.favouriteLastIndex--);

            } else {
                // Pinning stores the stop as a favourite with an empty label.
                ProfileManager.getInstance().updateFavoriteOdv(odv, "");
                odv.setPinned(true);
                int index = odvHistoryFavouriteRVAdapter.getIndex(odv);
                odvHistoryFavouriteRVAdapter.updateFavoriteOdvPosition(index, ++odvHistoryFavouriteRVAdapter.favouriteLastIndex);
                odvHistoryFavouriteRVAdapter.notifyItemChanged(odvHistoryFavouriteRVAdapter.favouriteLastIndex);
            }
        }

    }

    @Override
    public void closeSoftKeyboard() {
        try {
            InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.rootView.getWindowToken(), 0);
        } catch (Exception e) {

        }
    }

    /**
     * Both adapters send row clicks here; only OdvView rows submit, and any click first hides the
     * keyboard.
     */
    @Override
    public void onClick(View v) {
        closeSoftKeyboard();
        if (v instanceof OdvView) {
            Odv odv = ((OdvView) v).getOdv();
            submitOdv(odv);
        }
    }

    /**
     * The current position pseudo stop is not added to history. The progress dialog is hidden
     * because this path also ends the current location search, and the back press leaves this
     * screen.
     */
    private void submitOdv(Odv odv) {
        if (!odv.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
            ProfileManager.getInstance(getActivity()).updateLastOdv(odv);
        }

        if (OdvSuggestType.ORIGIN == usage) {
            GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
        } else if (OdvSuggestType.DESTINATION == usage) {
            GlobalDataManager.getInstance().saveGlobalValue("Destination", odv);
        } else if (OdvSuggestType.VIA == usage) {
            GlobalDataManager.getInstance().saveGlobalValue("Via", odv);
        }
        hideProgressDialog();
        getActivity().onBackPressed();
    }

    @Override
    public void swipeLeft(Object o) {
        // The cast relies on reloadOdvList wrapping every history row as a FavoriteOdv; the stop
        // is removed from both favourites and history.
        ProfileManager.getInstance().removeFavoriteOdv((FavoriteOdv) o);
        ProfileManager.getInstance().removeLastOdv((FavoriteOdv) o);
    }

    @Override
    public void swipeRight(Object o) {
        showRenameDialog((FavoriteOdv) o);
    }

    /**
     * The trimmed text becomes the favourite's label. Both OK and cancel rebuild the list from
     * profile data, so the swiped row is redrawn, and hide the keyboard opened for the edit field.
     */
    private void showRenameDialog(final FavoriteOdv o) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(I18n.get("Rename"));
        final EditText edit = new EditText(getActivity());
        edit.setSingleLine();
        edit.setText(o.getLabel());
        edit.setSelection(edit.getText().length());
        builder.setView(edit);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                reloadOdvList();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            }
        });
        builder.setPositiveButton(I18n.get("Ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String s = edit.getText().toString().trim();
                ProfileManager.getInstance().updateFavoriteOdv(o, s);
                reloadOdvList();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            }
        });


        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected void reloadOdvList() {
        ArrayList<Odv> lastOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getLastOdvs();
        ArrayList<FavoriteOdv> pinnedOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getFavoriteOdvs();
        reloadOdvList(pinnedOdvs, lastOdvs);
    }

    /**
     * Runs on the UI thread and replaces the list and the location button with the error text;
     * nothing happens when the fragment is detached.
     */
    protected void showError(final String text) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    errorTextView.setText(text);
                    errorTextView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    currentLocationButton.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onOdvSuggestError(final String searchString, final String errorMessage) {
        // Ignored once any match has arrived for the current search; errorMessage is an I18n key,
        // translated before display.
        if (!odvSuggestFoundMatch && isAdded())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    odvSuggestRVAdapter.clear();
                    showError(I18n.get(errorMessage));
                }
            });


    }

    @Override
    public void onOdvSuggestFinished() {
        // Reports no results only in suggestion mode, so a search that finishes after the user has
        // gone back to history mode shows nothing.
        if (state.startsWith(STATE_POINT_INPUT)) {
            if (!odvSuggestFoundMatch)
                showError(I18n.get("Error_NoOdvsFound"));
        }

    }

    @Override
    public void onOdvSuggestNewMatch(String searchString, final Odv odv) {
        // The flag is set on the calling thread before the UI post, so an error or finish callback
        // that follows already sees the match.
        odvSuggestFoundMatch = true;
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    odvSuggestRVAdapter.add(odv);
                }
            });
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar's up button, acts as back.
        getActivity().onBackPressed();
        return false;
    }

    @Override
    public boolean onBackClick() {
        // Removes the search view from the shared activity toolbar so it does not stay on the next
        // screen; returning false lets the default back handling go on.
        toolbar.removeView(toolbarCustomView);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        inputEditText.requestFocus();
        showSoftKeyboard(inputEditText);
        // The location listener is registered only while the fragment is resumed and location
        // services are on; onPause removes it.
        if (GlobalDataManager.getInstance().locationServicesEnabled()) {
            GlobalDataManager.getInstance().startLocationListeners(currentPositionListener, Long.MAX_VALUE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        GlobalDataManager.getInstance().removeLocationListener(currentPositionListener, false);
    }


}

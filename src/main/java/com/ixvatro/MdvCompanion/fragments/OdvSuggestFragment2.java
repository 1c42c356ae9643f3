/*
 * Fragment for picking an origin, destination or via point, which puts a search field into the
 * activity toolbar and switches its single list between two modes. In history mode the list shows
 * pinned favourites followed by recent points, with swipe to delete or rename. Typing switches to
 * suggestion mode, where a debounced lookup streams matches into a second adapter through the
 * OdvSuggestListener callbacks. A location listener active between onResume and onPause resolves
 * each position fix to a nearby stop through a StopFinderRequest, which the current-location
 * button can then submit. Submitting stores the point in GlobalDataManager under a key chosen by
 * usage and leaves through the activity's back handling.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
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
import android.support.v7.app.AlertDialog;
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

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class OdvSuggestFragment2 extends MdvFragment implements OdvView.ToggleFavoriteListener, View.OnClickListener, MdvRecyclerViewSwipeListener,
    OdvSuggestHelper.OdvSuggestListener, IHttpListener {

  /**
   * Decides which hint is shown, which GlobalDataManager key a submitted point is saved under, and
   * whether the dwell time block is visible.
   */
  public enum OdvSuggestType {
    ORIGIN,
    DESTINATION,
    VIA;
  }

  /**
   * Mode names held in state and passed to StateManager; the text watcher and onOdvSuggestFinished
   * branch on STATE_POINT_INPUT, which means the suggestion list is showing.
   */
  private static final String STATE_POINT_INPUT = "OdvSuggest.Input";
  private static final String STATE_ODV_HISTORY = "OdvSuggest.History";
  private static final String STATE_ODV_INPUT_NO_MATCHES = "OdvSuggest.Error";

  // Permissions
  private static final int READ_CONTACTS_PERMISSIONS_REQUEST = 1;

  /**
   * Stays null when the no-argument constructor is used, in which case no hint is set and
   * submitOdv saves the point under none of the Origin, Destination or Via keys.
   */
  protected OdvSuggestType usage;
  private LinearLayout rootView;
  private Toolbar toolbar;
  private RelativeLayout toolbarCustomView;
  private View currentLocationButton;
  private TextView errorTextView;
  private RecyclerView recyclerView;

  private ImageView inputClearButton;
  private EditText inputEditText;
  private TextWatcher odvTextWatcher;

  /**
   * Reset by each lookup and set by the first match, so errors arriving after a match are ignored
   * and the no-match message appears only when nothing was found.
   */
  private boolean odvSuggestFoundMatch;

  private LinearLayout dwellTimeBlock;
  private TextView dwellTimeLabel;
  private TextView dwellTimeText;
  /**
   * Minutes of stay at the via point; it is set in onCreate from the saved global value or the
   * first configured option, and stays 0 if neither exists.
   */
  protected int dwellTime = 0;
  private ArrayList<Integer> dwellTimes;

  // This handler is used to limit lookup frequency
  protected Handler odvSuggestHandler = new Handler();
  private final OdvSuggestHelper odvSuggest = new OdvSuggestHelper(this);
  /**
   * Posted with a 600 ms delay by the text watcher and removed on every edit, so only the text
   * present 600 ms after the last keystroke is looked up.
   */
  private final Runnable odvSuggestRunnable = new Runnable() {
    @Override
    public void run() {
      requestPossibleMatches();
    }
  };

  /**
   * Null until switchToLastOdvsDisplayMode runs at the end of initLayout; the text watcher reads
   * it, so it must be set before any user edit reaches the field.
   */
  protected String state;
  private Odv preselectedOdv;

  private ItemTouchHelper mItemTouchHelper;
  /**
   * Nearest stop to the latest position fix, filled in by onResponseReceived; once it is set, the
   * current-location button submits it immediately.
   */
  private Odv currentLocation;

  private OdvHistoryFavouriteRVAdapter odvHistoryFavouriteRVAdapter;
  private OdvSuggestRVAdapter odvSuggestRVAdapter;

  /**
   * True only while a button-started position search is waiting; it decides whether a late stop
   * result is submitted and whether a failure shows the Snackbar.
   */
  private boolean isCurrentLocationButtonClicked;

  /**
   * Each new fix becomes the search point for text suggestions and is resolved to a stop; when
   * location updates stop, the listener unregisters itself and ends any pending button search.
   */
  private GlobalDataManager.CurrentOdvListener currentPositionListener = new GlobalDataManager.CurrentOdvListener() {
    @Override
    public void onNewCurrentOdv(Odv current) {
      odvSuggest.setOdvSuggestSearchPoint(current);
      fireStopFinderRequest(current);
    }

    @Override
    public void onUpdatesStopped(LocationErrors error) {
      GlobalDataManager.getInstance().removeLocationListener(currentPositionListener, false);
      handleCurrentPositionNotFound();
    }
  };

  public OdvSuggestFragment2() {
    this.sectionTag = "odvSuggest";
  }

  public OdvSuggestFragment2(AppFragmentController appFragmentController, OdvSuggestType usage) {
    super(appFragmentController);

    this.sectionTag = "odvSuggest";
    this.usage = usage;
  }

  public OdvSuggestFragment2(OdvSuggestType usage) {
    this.sectionTag = "odvSuggest";
    this.usage = usage;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Load dwell times
    dwellTimes = new ArrayList<>();
    for (int i : AppConfig.getInstance().TripCalculation_ViaDwellTimes) {
      dwellTimes.add(i);
    }

    // A value saved earlier through setDwellTime takes precedence over the configured default.
    if (GlobalDataManager.getInstance().hasGlobalValue("ViaDwellTime")) {
      dwellTime = (Integer) GlobalDataManager.getInstance().getGlobalValue("ViaDwellTime");
    } else if (dwellTimes.size() > 0) {
      dwellTime = dwellTimes.get(0);
    }
  }

  /**
   * Asks for contact access only when it is not granted yet; the result arrives in
   * onRequestPermissionsResult under READ_CONTACTS_PERMISSIONS_REQUEST.
   */
  public void getPermissionToReadUserContacts() {
    if (ContextCompat.checkSelfPermission(getContext(),
        Manifest.permission.READ_CONTACTS)
        != PackageManager.PERMISSION_GRANTED) {
      if (shouldShowRequestPermissionRationale(
          Manifest.permission.READ_CONTACTS)) {
        // no rationale is shown, the permission is requested anyway
      }
      requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, READ_CONTACTS_PERMISSIONS_REQUEST);
    }
  }

  public Odv getPreselectedOdv() {
    return preselectedOdv;
  }

  public void setPreselectedOdv(Odv preselectedOdv) {
    this.preselectedOdv = preselectedOdv;
  }

  @Override
  @TargetApi(Build.VERSION_CODES.M)
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Only the contacts request is handled here; any other request code goes to the superclass.
    switch (requestCode) {
      case READ_CONTACTS_PERMISSIONS_REQUEST: {
        if (grantResults.length != 1
            || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          getActivity().shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);
        }
        return;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        return;
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The inflated root must be assigned before initLayout, which looks up every list and button
    // view through it.
    rootView = (LinearLayout) inflater.inflate(R.layout.fragment_odv_suggest2, null, false);

    initLayout(inflater);

    return rootView;
  }

  /**
   * Resolves the coordinates, level and map name of a position to nearby stops; the answer comes
   * back through onResponseReceived or onAborted on this fragment.
   */
  private void fireStopFinderRequest(Odv odv) {
    StopFinderRequest stopFinderRequest = new StopFinderRequest(odv.getCoordX(), odv.getCoordY(), odv.getLevel(), odv.getMapName(),
        true, this);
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
    // The first stop returned is taken as the current location. If the user is waiting on the
    // button, it is submitted on the UI thread, and isAdded is checked again there because the
    // fragment may detach before the posted runnable runs. An empty result counts as no position.
    if (request instanceof StopFinderRequest) {
      StopFinderRequest stopFinderRequest = (StopFinderRequest) request;
      if (stopFinderRequest.getPossibleMatches().size() > 0) {
        currentLocation = stopFinderRequest.getPossibleMatches().get(0);
        if (isCurrentLocationButtonClicked && isAdded()) {
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if(isAdded()) {
                submitOdv(currentLocation, true);
              }
            }
          });
        }
      } else {
        handleCurrentPositionNotFound();
      }
    }
  }


  /**
   * Builds all views, the search field in the toolbar, both adapters and the text watcher, fills
   * the history list, and ends in history mode with state set.
   */
  private void initLayout(LayoutInflater inflater) {
    super.initLayout();
    toolbar = (Toolbar) getActivity().findViewById(R.id.main_toolbar);

    // The search layout is added to the shared activity toolbar, so onBackClick has to remove it
    // again when leaving.
    toolbarCustomView = (RelativeLayout) inflater.inflate(R.layout.odv_search_layout, toolbar, false);
    toolbar.addView(toolbarCustomView);

    errorTextView = (TextView) rootView.findViewById(R.id.error_text);
    inputClearButton = (ImageView) toolbarCustomView.findViewById(R.id.search_clear_icon);
    inputClearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        inputEditText.setText("");
      }
    });

    inputEditText = (EditText) toolbarCustomView.findViewById(R.id.search_edit_text);
    loadInputEditTextHint();

    // Contacts access is requested and the suggestion helper is set up for contacts only when the
    // app configuration allows it.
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
        odvSuggestHandler.removeCallbacks(odvSuggestRunnable);

        // reset error state and the list
        errorTextView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        if (!state.equals(STATE_POINT_INPUT) && inputEditText.getText().length() > 0) {
          switchToInputSuggestionListMode();
        }
        if (state.equals(STATE_POINT_INPUT) && inputEditText.getText().length() > 0) {
          odvSuggestHandler.postDelayed(odvSuggestRunnable, 600L);
        } else if (inputEditText.getText().length() <= 0) {
          if(getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            switchToLastOdvsDisplayMode();
          }
          inputEditText.requestFocus();
        }
      }
    };

    currentLocationButton = rootView.findViewById(R.id.current_location_button);
    currentLocationButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onCurrentLocationSelected();
      }
    });

    dwellTimeBlock = (LinearLayout) rootView.findViewById(R.id.dwell_time_block);
    dwellTimeLabel = (TextView) rootView.findViewById(R.id.dwell_time_label);
    dwellTimeLabel.setText(I18n.get("Via.DwellTime"));
    // Only via usage enters the Via state and shows the dwell time picker; every other usage
    // enters the OdvSuggest state.
    if (usage == OdvSuggestType.VIA) {
      StateManager.getInstance().changeToState("Via");
      // only via usage has dwell time
      dwellTimeBlock.setVisibility(View.VISIBLE);

      // The dwell time text view is looked up by resource name at runtime; if no such id exists,
      // dwellTimeText stays null and setDwellTime then neither updates the label nor saves the
      // value.
      int textId = getActivity().getResources().getIdentifier("dwell_time_text", "id", getActivity().getPackageName());
      if (textId > 0) {
        dwellTimeText = (TextView) rootView.findViewById(textId);
        dwellTimeText.setOnClickListener(new View.OnClickListener(){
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

    // Any touch on the list hides the keyboard, and returning false lets scrolling and clicks go
    // on as usual.
    recyclerView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        closeSoftKeyboard();
        return false;
      }
    });

    LinearLayoutManager llm = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(llm);
    // The fragment is the click, favourite-toggle and swipe listener for history items, and the
    // click listener for suggestions, so both lists lead to submitOdv through onClick.
    odvHistoryFavouriteRVAdapter = new OdvHistoryFavouriteRVAdapter();
    odvHistoryFavouriteRVAdapter.setToggleFavoriteLsitener(this);
    odvHistoryFavouriteRVAdapter.setViewOnClickListener(this);
    odvHistoryFavouriteRVAdapter.setSwipeListener(this);

    odvSuggestRVAdapter = new OdvSuggestRVAdapter();
    odvSuggestRVAdapter.setViewOnClickListener(this);

    ArrayList<Odv> lastOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getLastOdvs();
    ArrayList<FavoriteOdv> pinnedOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getFavoriteOdvs();
    reloadOdvList(pinnedOdvs, lastOdvs);

    // initialize the text field contents with given value
    refreshEditText();

    switchToLastOdvsDisplayMode();
  }

  private void loadInputEditTextHint() {
    if (usage == OdvSuggestType.ORIGIN) {
      inputEditText.setHint(R.string.search_layout_origin_hint);
    } else if (usage == OdvSuggestType.VIA) {
      inputEditText.setHint(R.string.search_layout_via_hint);
    } else if (usage == OdvSuggestType.DESTINATION) {
      inputEditText.setHint(R.string.search_layout_destination_hint);
    }
  }

  /**
   * Example: configured times {0, 5, 10} with dwellTime 5 gives selectedIndex 1; each label is
   * built from minutes times 60000 ms. If dwellTime is not among the options, the picker starts at
   * index 0.
   */
  protected void showDwellTimeSelectionDialog() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    final LayoutInflater inflater = getActivity().getLayoutInflater();
    builder.setTitle(I18n.get("Via.DwellTime"));
    String[] displayedValues = new String[AppConfig.getInstance().TripCalculation_ViaDwellTimes.length];
    int selectedIndex = 0;
    for (int i = 0; i < AppConfig.getInstance().TripCalculation_ViaDwellTimes.length; i++) {
      displayedValues[i] = DateTimeHelper.getDurationString(AppConfig.getInstance().TripCalculation_ViaDwellTimes[i] * 60000, false);
      if (AppConfig.getInstance().TripCalculation_ViaDwellTimes[i] == dwellTime) {
        selectedIndex = i;
      }
    }

    View root = inflater.inflate(R.layout.dialog_dwell_time_picker, null);
    final NumberPicker numberPicker = (NumberPicker) root.findViewById(R.id.number_picker);
    numberPicker.setMinValue(0);
    numberPicker.setMaxValue(displayedValues.length - 1);
    numberPicker.setDisplayedValues(displayedValues);
    numberPicker.setValue(selectedIndex);
    builder.setView(root);
    TextView label = (TextView) root.findViewById(R.id.minutes_label);
    label.setText(I18n.get("Duration.Minutes"));

    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // The picker value is an index into the configured dwell times, which are in minutes.
        int dwellTime = AppConfig.getInstance().TripCalculation_ViaDwellTimes[numberPicker.getValue()];
        setDwellTime(dwellTime);
      }
    });

    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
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
    closeSoftKeyboard();
  }

  /**
   * Besides the label, the choice is saved as ViaDwellTime and a recalculation flag is set, but
   * only when the dwell time text view exists.
   */
  public void setDwellTime(int dwellTime) {
    this.dwellTime = dwellTime;
    if (dwellTimeText != null) {
      dwellTimeText.setText(dwellTime + " " + I18n.get("Duration.Minutes"));
      GlobalDataManager.getInstance().saveGlobalValue("ViaDwellTime", dwellTime);
      GlobalDataManager.getInstance().saveGlobalValue("ForceRecalculation", true);
    }
  }

  /**
   * With a stop already known, it is submitted at once. Otherwise, if location services are on,
   * the fragment shows a progress dialog and waits for the listener's next stop result; cancelling
   * or dismissing the dialog clears the waiting flag.
   */
  private void onCurrentLocationSelected() {
    if (currentLocation != null) {
      submitOdv(currentLocation, true);
    } else {
      if (isLocationServiceEnabled()) {
        isCurrentLocationButtonClicked = true;
        showProgressDialog(I18n.get("GPS.SearchingPosition"), new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            isCurrentLocationButtonClicked = false;
          }
        }, new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialogInterface) {
            isCurrentLocationButtonClicked = false;
          }
        });
        // After 10 seconds handleCurrentPositionNotFound runs; if a stop was submitted before
        // then, the flag is already false and no Snackbar appears.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

          @Override
          public void run() {
            // Handle current position not being found correctly here
            handleCurrentPositionNotFound();
          }
        }, 10000L);
      }
    }
  }

  /**
   * Shows the unavailable message only for a button-started search, then clears the flag and the
   * progress dialog; a detached fragment is left alone.
   */
  private void handleCurrentPositionNotFound() {
    if(isAdded()) {
      if (isCurrentLocationButtonClicked) {
        closeSoftKeyboard();
        Snackbar.make(recyclerView, I18n.get("CurrentLocationUnavailable"), Snackbar.LENGTH_LONG).show();
      }

      isCurrentLocationButtonClicked = false;
      hideProgressDialog();
    }
  }

  /**
   * Puts back the history adapter and a new swipe helper bound to it, and empties the suggestion
   * adapter so old matches are gone when typing starts again.
   */
  private void switchToLastOdvsDisplayMode() {
    errorTextView.setVisibility(View.GONE);
    currentLocationButton.setVisibility(View.VISIBLE);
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

    odvSuggestRVAdapter.clear();
    state = STATE_ODV_HISTORY;
    StateManager.getInstance().changeToState(state);
  }


  private void switchToInputSuggestionListMode() {
    errorTextView.setVisibility(View.GONE);
    currentLocationButton.setVisibility(View.GONE);

    // Detaching the swipe helper keeps swipe delete and rename on history items only.
    mItemTouchHelper.attachToRecyclerView(null);

    recyclerView.setAdapter(odvSuggestRVAdapter);

    state = STATE_POINT_INPUT;
    StateManager.getInstance().changeToState(state);
  }

  /**
   * Pinned favourites go first as pinned copies; recent points follow only if they are not
   * favourites, so a point that is both appears once, as pinned.
   */
  protected void reloadOdvList(ArrayList<FavoriteOdv> pinnedOdvs, ArrayList<Odv> lastOdvs) {

    odvHistoryFavouriteRVAdapter.clear();

    for(FavoriteOdv odv : pinnedOdvs){
      FavoriteOdv fav = new FavoriteOdv(odv);
      fav.setPinned(true);
      odvHistoryFavouriteRVAdapter.addFavorite(fav);
    }

    // Load last Odv and feed into recycler view
    for (Odv odv : lastOdvs) {
      if (!ProfileManager.getInstance().isFavoriteOdv(odv))
        odvHistoryFavouriteRVAdapter.add(new FavoriteOdv(odv));
    }
  }

  /**
   * Clears the previous matches and the match flag before the helper starts delivering new results
   * for the current text.
   */
  private void requestPossibleMatches() {
    odvSuggestRVAdapter.clear();
    String searchText = inputEditText.getText().toString();
    odvSuggestFoundMatch = false;
    odvSuggest.requestMatches(searchText);
  }

  protected void refreshEditText() {
    inputEditText.removeTextChangedListener(odvTextWatcher);
    Odv origin = preselectedOdv;
    // A current-position preselection leaves the field empty, so the list opens in history mode.
    if (origin != null && !origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
      String filterText = origin.getFullName();
      inputEditText.setText(filterText);
    } else {
      inputEditText.setText("");
    }
    inputEditText.addTextChangedListener(odvTextWatcher);
  }

  @Override
  public void onLongPressed(OdvView source) {

  }

  /**
   * isFavorite is the state before the toggle. Unpinning moves the item to the last pinned slot
   * and then shrinks that boundary; example: with pinned items at 0 to 2, the item goes to index 2
   * and favouriteLastIndex becomes 1. Pinning first grows the boundary and moves the item to that
   * new last slot.
   */
  @Override
  public void onStateToggled(OdvView source, boolean isFavorite) {
    if(source != null && source.getOdv() != null && source.getOdv() instanceof FavoriteOdv) {
      FavoriteOdv odv = (FavoriteOdv) source.getOdv();
      if (isFavorite) {
        ProfileManager.getInstance().removeFavoriteOdv(odv);
        odv.setPinned(false);
        int index = odvHistoryFavouriteRVAdapter.getIndex(odv);
        odvHistoryFavouriteRVAdapter.updateFavoriteOdvPosition(index, odvHistoryFavouriteRVAdapter.favouriteLastIndex);
        odvHistoryFavouriteRVAdapter.notifyItemChanged(odvHistoryFavouriteRVAdapter.favouriteLastIndex--);
      } else {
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
    // Any exception, for example when the fragment has no activity, is caught and the keyboard is
    // left as it is.
    try {
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
          Activity.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    } catch(Exception e) {
    }
  }

  /**
   * Clicks from both adapters arrive here; only OdvView sources carry a point to submit.
   */
  @Override
  public void onClick(View v) {
    closeSoftKeyboard();
    if (v instanceof OdvView) {
      Odv odv = ((OdvView) v).getOdv();
      submitOdv(odv, false);
    }
  }

  /**
   * Current-position points are not added to the recent list. The point is saved under the key for
   * this usage, the current-location result is also kept separately, and the back press leaves the
   * fragment.
   */
  protected void submitOdv(Odv odv, boolean isCurrentLocation) {
    if(!odv.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
      ProfileManager.getInstance(getActivity()).updateLastOdv(odv);
    }
    if (OdvSuggestType.ORIGIN == usage) {
      GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
    } else if (OdvSuggestType.DESTINATION == usage) {
      GlobalDataManager.getInstance().saveGlobalValue("Destination", odv);
    } else if (OdvSuggestType.VIA == usage) {
      GlobalDataManager.getInstance().saveGlobalValue("Via", odv);
    }

    if (isCurrentLocation) {
      GlobalDataManager.getInstance().saveGlobalValue("CurrentLocationOdv", odv);
    }
    hideProgressDialog();
    closeSoftKeyboard();
    getActivity().onBackPressed();
  }

  @Override
  public void swipeLeft(Object item) {
    ProfileManager.getInstance().removeFavoriteOdv((FavoriteOdv) item);
    ProfileManager.getInstance().removeLastOdv((FavoriteOdv) item);
  }

  @Override
  public void swipeRight(Object item) {
    showRenameDialog((FavoriteOdv) item);
  }


  /**
   * Cancelling or confirming reloads the list, which also brings back the row that was swiped
   * away, and hides the keyboard opened for the rename field. The new label is trimmed before it
   * is saved.
   */
  private void showRenameDialog(final FavoriteOdv o){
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
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
            Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
      }
    });
    builder.setPositiveButton(I18n.get("Ok"), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        String s = edit.getText().toString().trim();
        ProfileManager.getInstance().updateFavoriteOdv(o, s);

        reloadOdvList();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
            Activity.INPUT_METHOD_SERVICE);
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
   * May be called from background callbacks, so the view change is posted to the UI thread. It
   * hides the list and the location button behind the message.
   */
  protected void showError(final String text) {
    if (getActivity() == null) {
      return;
    }
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(isAdded()) {
          errorTextView.setText(text);
          errorTextView.setVisibility(View.VISIBLE);
          recyclerView.setVisibility(View.GONE);
          currentLocationButton.setVisibility(View.GONE);
        }
      }
    });
  }

  /**
   * Ignored once any match for the current search has arrived, so a late error does not hide the
   * results.
   */
  @Override
  public void onOdvSuggestError(final String searchString, final String errorMessage) {
    if (!odvSuggestFoundMatch && getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if(isAdded()) {
            odvSuggestRVAdapter.clear();
            showError(I18n.get(errorMessage));
          }
        }
      });
    }
  }

  @Override
  public void onOdvSuggestFinished() {
    // The no-match message is shown only while the suggestion list is showing.
    if (state.startsWith(STATE_POINT_INPUT)) {
      if (!odvSuggestFoundMatch) {
        showError(I18n.get("Error_NoOdvsFound"));
      }
    }
  }

  @Override
  public void onOdvSuggestNewMatch(final String searchString, final Odv odv) {
    // The flag is set at once on the calling thread, before the adapter update is posted, so an
    // error or finish callback that arrives later sees it.
    odvSuggestFoundMatch = true;
    Activity activity = getActivity();
    if (activity == null) {
      return;
    }
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if(isAdded()) {
          odvSuggestRVAdapter.add(odv);
        }
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    //navigate back if toolbar back button is pressed
    getActivity().onBackPressed();
    return false;
  }

  @Override
  public boolean onBackClick() {
    // Removes the search layout that initLayout added to the shared toolbar; returning false lets
    // the usual back handling go on.
    toolbar.removeView(toolbarCustomView);
    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Focus and keyboard go to the search field every time the fragment resumes.
    inputEditText.requestFocus();
    showSoftKeyboard(inputEditText);
    if (GlobalDataManager.getInstance().locationServicesEnabled()) {
      // Position updates run only while resumed; onPause removes the same listener.
      GlobalDataManager.getInstance().startLocationListeners(currentPositionListener, Long.MAX_VALUE);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    GlobalDataManager.getInstance().removeLocationListener(currentPositionListener, false);
  }
}

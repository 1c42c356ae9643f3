package de.norlalin.htd.android.lib.ausk;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.adapter.GpsLocationAdapter;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.LocationRecord;
import de.norlalin.htd.android.lib.hsm.HsmConfig;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.task.PointsCallback;
import de.norlalin.htd.android.lib.task.ResolvePointTask;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.DownloadTask;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.NumberUtil;
import de.norlalin.htd.android.lib.vba.VbaConfig;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class is used for location entry both in strict (single-name) and loose (city+name) mode.
 * It provides the UI elements, parses input and handles keyboard, menu and context menu interaction.
 * Gui elements and mode parameters are initialized and modified by the initFromXXX methods.<br>
 * Derived classes need to implement {@link #prepareLayout()} to setup the actual GUI
 *
 */
public abstract class LocationInputBase extends BaseFragment  implements TextWatcher,	View.OnClickListener, View.OnKeyListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, PointsCallback, DownloadListener {

	/**
	 * Shared with ResolvePointRunner so both log under the same tag.
	 */
	static final String logTag = LocationInputBase.class.getSimpleName();

	private EditText placeInput = null;
	private EditText stopInput = null;
	/**
	 * Replaced wholesale by addResults(..., true), so adapters may hold a list object other than
	 * the one first created here.
	 */
	private List results = new Vector();
	// location types: 1 address, 2 POI, 4 stop, 6 combined stop/address/POI
	private int queryType = 6;
	private ListView resultList = null;
	protected boolean strictInput = true;
	// 1: start, otherwise destination
	private int searchMode = 1;
	private LocationRecord initialEntry = null;
	protected boolean vbaFlag2 = false;
	private boolean initialized2 = false;
	private boolean localizeEnabled = true;
	private boolean showTypeSelection = false;
	private boolean poiEnabled = false;
	private String placeHint = "";
	private String defaultHint = "";
	private String addressHint = "";
	private String poiHint = "";
	private String stopHint = "";
	private String startTarget = "";
	private boolean directSearch = false;
	private boolean monitorMode = false;
	private LocationRecord currentEntry = null;
	private LocationRecord lastEntry = null;
	private boolean ortSearch = false;
	private boolean bypassHsmCheck = false;
	private SingleFieldLocationAdapter simpleAdapter = null;
	private TwoFieldLocationAdapter pointAdapter = null;
	private Button finishButton = null;
	private Handler uiHandler = null;
	private Runnable pendingRunnable = null;
	/**
	 * Milliseconds since the epoch of the last edit; compared against autocompleteWaitTime in
	 * shouldResolve.
	 */
	private long lastEditTime = 0;
	/**
	 * Set on every edit and cleared once a resolve is sent, so one pause in typing triggers at
	 * most one automatic query.
	 */
	private boolean textChanged = false;

	/**
	 * Self-rescheduling poll started in onResume and removed in onPause; it checks for a resolve
	 * every 300 ms while the fragment is resumed.
	 */
	Runnable pollTask = new ResolvePointRunner(this);
	protected Handler handler;
 
	// Layout references looked up in onResume
	TableLayout locateTableLayout;
	TableRow secondRow;
	
	// default wait time between input and query submission
	private static int autocompleteWaitTime = 1000;

	/**
	 * Callback when a query has finished; populates the list with results
	 *
	 * @param processResult result of the task (not used)
	 */
	@Override
	public void onResult(String processResult) {
		// Taking the message consumes it, so the later call in the zero-candidate case usually
		// gets an empty message unless the helper set a new one.
		String errorMessage = JourneyRequestHelper.takePendingMessage();
		List candidates;
		int candidateCount;

		// Any pending message is treated as a failure and no candidates are shown.
		if (errorMessage.length() != 0) {
			Log.e(logTag, errorMessage);
			// destination search in strict mode without a selected start
			if (strictInput && !JourneyRequestHelper.isStartSelected() && this.searchMode == 2) {
				showErrorDialog(getString(R.string.err_bitte_erst_start), errorMessage);
			} else {
				showErrorDialog(errorMessage, getString(R.string.err_keine_Ergebnisse));
			}
			return;
		}

		// searchMode 1 reads start candidates; every other value reads destination candidates.
		if (this.searchMode == 1) {
			candidates = JourneyRequestHelper.getStartCandidates();
		} else {
			candidates = JourneyRequestHelper.getDestinationCandidates();
		}

		candidateCount = candidates.size();
		LocationRecord singleCandidate;
		switch (candidateCount) {
			case 0:
				showErrorDialog(JourneyRequestHelper.takePendingMessage(), getString(R.string.err_keine_Ergebnisse));
				break;
			case 1:
				// a single candidate with a name is taken directly
				singleCandidate = (LocationRecord) candidates.get(0);
				// A name made only of whitespace counts as no name; such a candidate is listed
				// instead of being accepted.
				if (!(singleCandidate.getName().replaceAll("\\s+", "")).isEmpty()) {
					showFragment();
				} else {
					addResults(candidates, true);
					refreshList();
				}
				break;
			default:
				addResults(candidates, true);
				refreshList();
		}
	}

	/**
	 * bindEntry
	 *
	 * @param entry 	a selected and copied record to bind into the view
	 * @return the same entry as parameter used here
	 */
	private LocationRecord bindEntry(LocationRecord entry) {
		// Strict mode binds the identifier into the single field; loose mode binds city and name
		// into two fields.
		if (strictInput) {
			placeInput.setText(entry.getDisplayName());
		} else {
			if (placeInput != null) {
				// The listener is detached around setText so programmatic filling does not mark
				// the text as changed and start an automatic resolve.
				placeInput.removeTextChangedListener(this);
				placeInput.setText(entry.getOrt().toString());
				placeInput.addTextChangedListener(this);
			}
			if (!entry.getName().isEmpty()) {
				stopInput.removeTextChangedListener(this);
				stopInput.setText(entry.getName().toString());
				stopInput.addTextChangedListener(this);
			} else {
				// An entry without a name takes over whatever the user typed into the second
				// field, so the returned record is changed as well.
				entry.setName(stopInput.getText().toString());
			}
		}
		return entry;
	}

	/**
	 * This retrieves the input field hint of the desired location type
	 *
	 * @param mode Type: stop, address or POI
	 * @return The corresponding localized hint text
	 */
	private String hintForType(int mode) {
		// Types other than 6, 4, 2 and 1 fall back to the default hint.
		String result = defaultHint;
		
		switch (mode) {
			case 6:
				result = getString(R.string.adr_hst_poi);
				break;
			case 4:
				result = stopHint;
				break;
			case 2:
				result = poiHint;
				break;
			case 1:
				result = addressHint;
				break;
		}
		return result;
	}

	/**
	 * Initiate a query to the server and display a progress dialog
	 *
	 * @param loc       The location to look up
	 * @param dragInput passed on to the request query
	 * @param timeToUse An optional time for the request; may be null
	 */
	private void launchQuery(LocationRecord loc, boolean dragInput, Calendar timeToUse) {
		String process = "generic.AuskunftProzess";
		String mode = "vba";
		int locationType = loc.getType();

		// Type 3 keeps its own type; only it can switch to the monitor process. Other types are
		// widened to 6 when POIs are enabled, or else to the user-selected type.
		if (loc.getType() == 3) {
			if (monitorMode) {
				process = "generic.HaltestellenMonitorProzess";
			}
		} else {
			if (poiEnabled) {
				locationType = 6;
			} else if (showTypeSelection) {
				locationType = queryType;
			}
		}

		Dialog progressDialog = HtdDialog.createWorkingDialog(getActivity());
		DownloadTask dt = new DownloadTask(this, progressDialog, process);
		
		// The caller's record is changed in place, so after the query its type may differ from the
		// one it had before.
		loc.setType(locationType);
		if (directSearch)
			mode = "hsm";
		// ortSearch is checked after directSearch, so it wins when both are set.
		if (ortSearch)
			mode = "ort";

		if (monitorMode) {
			JourneyRequestHelper.setPlaceholderDestination(false);
		}

		String q = JourneyRequestHelper.buildRequestQuery(mode, loc, null, dragInput, timeToUse, searchMode, strictInput, ortSearch);
		dt.execute(q, "inf", null);
	}

	/**
	 * Add some new entries to the result list
	 *
	 * @param newResults The entries that should appear in the list
	 * @param flag       true to replace the current entries, false to append
	 */
	private void addResults(List newResults, boolean flag) {
		// When replacing, the caller's list object becomes the result list itself and is not
		// copied.
		if (flag) {
			results = newResults;
		} else {
			results.addAll(newResults);
		}
	}

	/**
	 * Trigger an update of the list entries
	 */
	private void refreshList() {

		resultList = (ListView) findView(R.id.point_listview);
		
		if (resultList == null) {
			Log.e(logTag, "finalizeList - m_list is null ");
			return;
		}

		if (strictInput) {
			simpleAdapter = new SingleFieldLocationAdapter(getActivity() , results);
			resultList.setAdapter(simpleAdapter);
		} else {
			pointAdapter = new TwoFieldLocationAdapter(getActivity(), results, placeInput, stopInput);
			resultList.setAdapter(pointAdapter);
		}

		resultList.setOnItemClickListener(this);
		resultList.setOnItemLongClickListener(this);

		// The forward button is shown only when there is nothing to choose from, so the user can
		// still submit the typed text.
		if (resultList.getAdapter().getCount() == 0) {
			finishButton.setVisibility(View.VISIBLE);
		} else {
			finishButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Process the current input when the user presses the forward button.
	 * Display an error message if a required part of the address is missing.
	 */
	private void submitInput() {

		if (strictInput) {
			LocationRecord target = new LocationRecord();
			target.setOrt("");
			target.setName(placeInput.getText().toString());
			target.setType(queryType);
			// In strict mode only the name is required. In loose mode only the city is required
			// and an empty name is still sent.
			if (target.getName().length() > 0) {
				launchQuery(target, false, null);
			} else {
				Toast.makeText(getActivity(), getString(R.string.err_feld_leer), Toast.LENGTH_SHORT).show();
			}
		} else { // two fields on one screen

			String city = "";
			if (findView(R.id.inputOrt) != null) {
				EditText typedAusk = (EditText) findView(R.id.inputOrt);
				city = typedAusk.getText().toString();
			}

			LocationRecord target = new LocationRecord();
			target.setOrt(city);
			target.setName(stopInput.getText().toString());
			target.setType(queryType);

			if (target.getOrt().length() > 0) {
				launchQuery(target, false, null);
			} else {
				Toast.makeText(getActivity(), getString(R.string.err_bitte_erst_ort), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Get the id of the responsible transit agency from the app's manifest file
	 * @return the id of the responsible transit agency
	 */
	private int readResponsibleId() {
		try {
			final Context contxt = AppController.getContext();
			ApplicationInfo ai = contxt.getPackageManager().getApplicationInfo(contxt.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			// Returns 0 when the key is missing, the metadata is absent or anything throws.
			if(metaData.containsKey("AuskunftssystemVerantwortlicher")) {
				return metaData.getInt("AuskunftssystemVerantwortlicher");
			}
		} catch (Exception ignored) {
		}
		return 0;
	}

	/**
	 * Automatically resolve a possible point as a suggestion for the current input;
	 * called periodically by the poll runner.
	 */
	final void resolvePointTask() {

		ResolvePointTask task;
		
		Log.d(logTag, "callResolvePointTask");

		// Runs on every poll tick; shouldResolve stops most ticks from sending a query.
		if (shouldResolve()) {
			textChanged = false;
			SharedPreferences settings = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
			// 0 is used when no active KVP is stored.
			int kvp = settings.getInt("ACTIVE_KVP", 0);
			LocationRecord loc = new LocationRecord();
			loc.setOrt(placeInput.getText().toString());
			loc.setName(stopInput.getText().toString());
			loc.setPv(JourneyRequestHelper.getRequestModeValue());
			loc.setType(this.queryType);
			
			task = new ResolvePointTask(this, monitorMode, loc, kvp, readResponsibleId());
			task.execute((String[]) null);
		}
	}

	/**
	 * Determine if we should send a query for a possible point resolve operation:
	 * the input must have been changed and then left unaltered for longer than
	 * <tt>autocompleteWaitTime</tt>, and it must be long enough.
	 *
	 * @return A boolean decision about whether the automatic query should be sent
	 */
	private boolean shouldResolve() {
		long timeDiff = new Date().getTime() - lastEditTime;
		boolean result = false;

		// Example: with a wait of 1000 ms, an edit at t=0 is resolved on the first tick after
		// t=1000, provided the first field has at least 2 characters.
		if ((timeDiff > autocompleteWaitTime) && textChanged) {
			result = (placeInput.getText().length() > 1);
			// in two-field mode the second field is needed as well unless vbaFlag2 is set
			if (!strictInput && !vbaFlag2 && stopInput.getText().length() <= 1) {
				result = false;
			}
		} else {
			Log.d(logTag, "timeDiff: " + timeDiff);
		}

		return result;
	}

	@Override
	public void onPointsResolved(Vector points) {
		// Only one adapter is refreshed; the two-field adapter takes precedence if both exist.
		if (pointAdapter != null) {
			pointAdapter.clear();
			pointAdapter.setItems(points);
		} else if (simpleAdapter != null) {
			simpleAdapter.clear();
			simpleAdapter.setItems(points);
		}
	}

	/**
	 * Initialize from the values delivered by the VBA configuration.
	 * @param inpHint               a hint to use in the location input field
	 * @param i                     the search mode
	 * @param locationFromPreferences an initial location entry; may be null
	 */
	public void initFromVbaConfig(String inpHint, int i, LocationRecord locationFromPreferences) {
		Log.d(getLogTag(), "initFromVBAConfig");
		
		// Only the first VBA entry is used; an empty array would throw here.
		VbaConfig aConfig = ConfigManager.getInstance(getActivity()).getVbaEntries()[0];

		strictInput = aConfig.isFlag1();

		searchMode = i;

		JourneyRequestHelper.setPv(aConfig.getPv());

		placeHint = aConfig.getEf1();
		defaultHint = aConfig.getEf2();
		stopHint = aConfig.getRbHst();
		addressHint = aConfig.getRbAdr();
		poiHint = aConfig.getRbPoi();
		vbaFlag2 = aConfig.isFlag2();
		localizeEnabled = aConfig.isFlag8();
		showTypeSelection = aConfig.isFlag4();
		poiEnabled = aConfig.isFlag16();
		
		if( poiEnabled ) {
			queryType = 6;
		} else {
			queryType = 4;
		}
		initialEntry = locationFromPreferences;
		// An absent or empty initial entry is replaced by a blank record, so initialEntry is never
		// null after this method.
		if (initialEntry == null || initialEntry.isEmpty()) {
			initialEntry = new LocationRecord();
			if( poiEnabled && showTypeSelection ) {
				initialEntry.setType(6);
			} else {
				initialEntry.setType(queryType);
			}
		}
		startTarget = inpHint;
		results = new Vector();
		directSearch = false;
		monitorMode = false;
		initialized2 = true;

		// Must stay last so a later caller such as initForTicketPurchase can override the request
		// mode.
		JourneyRequestHelper.setRequestMode(2);
	}

  
	abstract public void prepareLayout();

	/**
	 * Initialize from the values delivered by the HSM configuration.
	 *
	 * @param hint A hint to use in the location input field
	 */
	public void initFromHsmConfig(String hint) {
		Log.d(getLogTag(), "initFromHSMConfig");
		
		HsmConfig aConfig = ConfigManager.getInstance(getActivity()).getHstmonEntries()[0];
		
		strictInput = aConfig.hasFlag1();
		this.searchMode = 1;
		JourneyRequestHelper.setPv(aConfig.getPv());
		placeHint = aConfig.getEf1();
		defaultHint = aConfig.getEf2();
		addressHint = "";
		poiHint = "";
		stopHint = "";
		vbaFlag2 = aConfig.hasFlag2();
		localizeEnabled = aConfig.hasFlag8();
		showTypeSelection = false;
		poiEnabled = aConfig.hasOptionalFlag();
		if( poiEnabled ) {
			queryType = 6;
		} else {
			queryType = 4;
		}
		// This is left null here, unlike initFromVbaConfig, which always sets it.
		initialEntry = null;
		startTarget = hint;
		results = new Vector();
		initialized2 = true;
		directSearch = true;
		monitorMode = false;

		JourneyRequestHelper.setRequestMode(2);
	}

	/**
	 * Prepare the input of start or destination of a Trip for which to query tickets.
	 *
	 * @param aString    hint
	 * @param start_dest Whether start or destination should be queried
	 * @param position   An initial location entry; may be null
	 */
	public void initForTicketPurchase(String aString, int start_dest, LocationRecord position) {
		Log.d(getLogTag(), "initForTicketKauf");
		
		// Runs the VBA setup first; the overrides below depend on it having created initialEntry.
		initFromVbaConfig(aString, start_dest, position);
		monitorMode = true;
		ortSearch = false;
		bypassHsmCheck = false;
		localizeEnabled = false;
		
		// The behaviour row is chosen by the lowest set bit of the first selection word; column 0
		// is used in strict mode and column 2 otherwise.
		int fromSetIndex = GlobalUtil.lowestSetBitIndex(AppController.getSelection().values[0]);
		int fromBehaviour = ConfigManager.getInstance(getActivity()).getFromBehaviours()[fromSetIndex][0];
		if( !strictInput ) {
			fromBehaviour = ConfigManager.getInstance(getActivity()).getFromBehaviours()[fromSetIndex][2];
		}
		// Bit 0x10 skips the selected-check in onItemClick, so even an already selected point is
		// queried again once.
		if( (fromBehaviour & 0x10) == 16 ) {
			bypassHsmCheck = true;
		}
		// Bit 2 takes the localize setting from the HSM config, but only when function bit 4 is
		// set.
		if( (fromBehaviour & 2) == 2
				&& (ConfigManager.getInstance(getActivity()).getFunctions() & 4) == 4 ) { 
			HsmConfig hstmon = ConfigManager.getInstance(getActivity()).getHstmonEntries()[0];
			localizeEnabled = hstmon.hasFlag8();

		}
		// Bit 0x20 switches to city search and overrides the request mode set by
		// initFromVbaConfig.
		if( (fromBehaviour & 0x20) == 32 ) {
			ortSearch = true;
			JourneyRequestHelper.setRequestMode(1);
		}
			
		// Settings required for ticket purchase
		poiEnabled = false;
		showTypeSelection = false;
		initialized2 = true;
		directSearch = true;
		initialEntry.setType(4);
		queryType = 4;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		Log.d(logTag, "afterTextChanged: "+ s);
		// Each edit restarts the wait, so a resolve is sent only after typing has paused.
		lastEditTime = new Date().getTime();
		textChanged = true;
	}

	/**
	 * This method is to be overridden in the derived class
	 *
	 * @return the fragment to show next
	 */
	abstract protected Fragment createFragment();

	/**
	 * Handles the type selection, localize and forward buttons.
	 * @param v The view that was touched
	 */
	@Override
	public void onClick(View v) {
		int newMode;
		int commentResource;

		Log.d(logTag, "onClick");
		if (v.getId() == R.id.btnTypSelection) {
			// The button cycles address → POI → stop or combined → address; combined goes to stop.
			// Unknown types go to stop.
			switch (queryType) {
				case 1:
					newMode = 2;
					commentResource = R.string.lbl_poi;
					break;
				case 2:
					if (poiEnabled) {
						newMode = 6;
						commentResource = R.string.adr_hst_poi;
					} else {
						newMode = 4;
						commentResource = R.string.lbl_haltestelle;
					}
					break;
				case 4:
					newMode = 1;
					commentResource = R.string.lbl_adresse;
					break;
				case 6:
					newMode = 4;
					commentResource = R.string.lbl_haltestelle;
					break;
				default:
					newMode = 4;
					// With a resource id of 0 getString would throw, so the default branch is only
					// reached without a failure if queryType never holds an unlisted value.
					commentResource = 0;
			}

			StringBuilder switchingText = new StringBuilder(getString(R.string.lbl_input)).append(" ").append(getString(commentResource));
			if (stopInput.getText().toString().length() != 0) {
				Toast.makeText(getActivity(), switchingText.toString(), Toast.LENGTH_SHORT).show();
			}

			// Clearing the name makes the stored start or destination hold only the new type until
			// the user picks a point.
			currentEntry.setType(newMode);
			currentEntry.setName("");
			queryType = newMode;
			stopInput.setHint(hintForType(currentEntry.getType()));

			ImageButton button = (ImageButton) v;
			button.setImageResource(currentEntry.getIconRes());
			if (searchMode == 1) {
				JourneyRequestHelper.setStart(currentEntry);
			} else {
				JourneyRequestHelper.setDestination(currentEntry);
			}
			// Try to obtain matching results for the new type
			addResults(TicketDatabaseHelper.getInstance(getActivity()).getPoints(
					JourneyRequestHelper.getRequestModeValue(), "", "", queryType, JourneyRequestHelper.getRequestTypeValue()), true);
			refreshList();
		} else if (v.getId() == R.id.btnLocalize) {
			if (((HTDActivity) getActivity()).isGpsActive()) {
				Location coarseLocation = ((HTDActivity) getActivity()).getLastLocation();
				if (coarseLocation != null) {
					LocationRecord cl = new LocationRecord(coarseLocation, JourneyRequestHelper.getRequestModeValue());
					// With direct search the GPS position is queried first; otherwise it is
					// accepted at once as start or destination.
					if (directSearch) {
						launchQuery(cl, false, null);
					} else {
						if (searchMode == 1) {
							JourneyRequestHelper.setStart(cl);
							showFragment();
						} else {
							JourneyRequestHelper.setDestination(cl);
							showFragment();
						}
					}
				} else {
					showErrorDialog(getString(R.string.err_no_gps), "GPS nicht verf\u00fcgbar");
				}
			} else {
				if( !GpsLocationAdapter.hasPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION")) {
					showErrorDialog(getString(R.string.err_no_loc_permission), "GPS nicht verf\u00fcgbar");
				} else {
					showErrorDialog(getString(R.string.err_no_loc), "GPS nicht verf\u00fcgbar");
				}
			}
		} else if (v.getId() == R.id.btn_OA_Weiter) {
			submitInput();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		results = new Vector();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu_ortsaufl, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		View view;
		int ownLayout = R.layout.zweifeld_eingabe; // default

		prepareLayout(); // custom hook implemented in derived classes

		JourneyRequestHelper.setUseKvp(strictInput);

		// Returns no view when none of the init methods ran first, so an init call must come
		// before the fragment is shown.
		if (!initialized2) {
			Log.e(logTag, "Fatal: not initialized");
			return null;
		}
		view = inflater.inflate(ownLayout, container, false);

		return view;
	}

	/**
	 * Handle selection from the list of result points.
	 * Kick off a query unless the point is already selected.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		LocationRecord target;
		
		if (pointAdapter != null) {
			target = pointAdapter.getLocationAt(position);
		} else if (simpleAdapter != null) {
			target = simpleAdapter.getLocationAt(position);
		} else {
			target = null;
		}

		// If neither adapter exists, target is null and this line throws.
		target.setPv(JourneyRequestHelper.getRequestModeValue());
		if (searchMode == 1) {
			JourneyRequestHelper.setStart(target);
			// An already selected point moves on to the next screen. Otherwise, or when the bypass
			// flag is set, it is queried, and the bypass is cleared so it applies only once.
			if( JourneyRequestHelper.isStartSelected() && !bypassHsmCheck ) {
				// When finished, show next screen
				target = bindEntry(target);
				if (!target.getName().replaceAll("\\s+", "").isEmpty()) {
					showFragment();
				}
			} else {
				target = bindEntry(target);
				bypassHsmCheck = false;
				launchQuery(target, false, null);
			}
		} else {
			JourneyRequestHelper.setDestination(target);
			if( JourneyRequestHelper.isDestinationSelected() && !bypassHsmCheck ) {
				target = bindEntry(target);
				if (!target.getName().replaceAll("\\s+", "").isEmpty()) {
					showFragment();
				}
			} else {
				target = bindEntry(target);
				bypassHsmCheck = false;
				launchQuery(target, false, null);
			}
		}
	}

	/**
	 * Upon long-press on an element of the location list,
	 * remember its data and fill the form accordingly;
	 * request the next input by enabling next button.
	 */
	@Override
	public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
		LocationRecord record;

		if (pointAdapter != null) {
			record = pointAdapter.getLocationAt(position);
			record = bindEntry(record);
			pointAdapter.getFilter().filter("");
		} else if (simpleAdapter != null) {
			record = simpleAdapter.getLocationAt(position);
			record = bindEntry(record);
			simpleAdapter.getFilter().filter(this.placeInput.getText().toString());
		}
		// If neither adapter exists this still shows the button, and the record is never bound.
		finishButton.setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean needSubmit = false;

		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			needSubmit = true;
		} else if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_SEARCH)) {
			needSubmit = true;
		}

		// The second-field branch requires a city, like loose-mode submitInput, and does not check
		// strictInput.
		if (needSubmit && (v.getId() == R.id.inputHst)) {
			String city = "";
			if (findView(R.id.inputOrt) != null) {
				EditText typedAusk = (EditText) findView(R.id.inputOrt);
				city = typedAusk.getText().toString();
			}

			LocationRecord target = new LocationRecord();
			target.setOrt(city);
			target.setName(stopInput.getText().toString());
			target.setType(queryType);

			if (target.getOrt().length() > 0) {
				launchQuery(target, false, null);
			} else {
				Toast.makeText(getActivity(), getString(R.string.err_bitte_erst_ort), Toast.LENGTH_SHORT).show();
			}
		}

		if (strictInput && needSubmit && (v.getId() == R.id.inputOrt)) {
			LocationRecord target = new LocationRecord();
			target.setOrt("");
			target.setName(placeInput.getText().toString());
			target.setType(queryType);
			if (target.getName().length() > 0) {
				launchQuery(target, false, null);
			} else {
				Toast.makeText(getActivity(), getString(R.string.err_feld_leer), Toast.LENGTH_SHORT).show();
			}
		}
		// Only Enter and Search key-downs are consumed; other keys go on to the field.
		return needSubmit;
	}

	/**
	 * submit on menu item click
	 *
	 * @param item the selected menu item
	 * @return whether the selection was handled
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = super.onOptionsItemSelected(item);
		
		int itemClicked = item.getItemId();
		// A superclass that already handled the item takes precedence.
		if (!result && itemClicked == R.id.menu_item_Weiter) {
			result = true;
			submitInput();
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (handler == null) {
			handler = new Handler();
		}
		// Stops the poll so no resolve runs while the fragment is paused.
		handler.removeCallbacks(pollTask);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (handler == null) {
			handler = new Handler();
		}
		// The first poll runs after 500 ms; later ones reschedule themselves every 300 ms.
		handler.postDelayed(pollTask, 500);

		locateTableLayout = (TableLayout) findView(R.id.locate_tablelayout);
		secondRow = (TableRow) findView(R.id.locate_tablelayout_second_row);

		// Views are looked up again on every resume, so stored references always point at the
		// current layout.
		placeInput = (EditText) findView(R.id.inputOrt);
		stopInput = (EditText) findView(R.id.inputHst);

		currentEntry = (searchMode == 1 ? JourneyRequestHelper.getStart() : JourneyRequestHelper.getDestination());

		// Without POIs, or with type selection, the type is reset to stop on every resume, which
		// discards an earlier type choice.
		if (!poiEnabled || showTypeSelection) {
			queryType = 4;
			if (currentEntry == null || currentEntry.isEmpty()) {
				currentEntry = new LocationRecord();
				currentEntry.setType(queryType);
			}
		} else {
			if (currentEntry == null || currentEntry.isEmpty()) {
				currentEntry = new LocationRecord();
				currentEntry.setType(6);
			}
		}

		if (!showTypeSelection) {
			findView(R.id.btnTypSelection).setVisibility(View.GONE);
		} else {
			findView(R.id.btnTypSelection).setVisibility(View.VISIBLE);
		}
		if( !localizeEnabled ) {
			findView(R.id.btnLocalize).setVisibility(View.GONE);
		} else {
			findView(R.id.btnLocalize).setVisibility(View.VISIBLE);
		}
		
		if (strictInput) {
			stopInput.setVisibility(View.GONE);
			placeInput.setText(currentEntry.getDisplayName());
			placeInput.setHint(placeHint);
			placeInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			placeInput.setOnKeyListener(this);
			placeInput.addTextChangedListener(this);
		} else {
			placeInput.setText(currentEntry.getOrt());
			placeInput.setHint(placeHint);
			placeInput.setOnKeyListener(this);
			placeInput.addTextChangedListener(this);

			stopInput.setHint(hintForType(currentEntry.getType()));
			stopInput.setText(currentEntry.getName());
			stopInput.setOnKeyListener(this);
			stopInput.addTextChangedListener(this);
			stopInput.setVisibility(View.VISIBLE);
		}

		// set listener for the localize button
		ImageButton localizeButton = (ImageButton) findView(R.id.btnLocalize);
		localizeButton.setOnClickListener(this);

		// set listener for Type switch button
		ImageButton typeButton = (ImageButton) findView(R.id.btnTypSelection);
		typeButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findView(R.id.btnTypSelection);
		button.setImageResource(currentEntry.getIconRes());

		finishButton = (Button) findView(R.id.btn_OA_Weiter);
		finishButton.setOnClickListener(this);

		// Passing results to itself only keeps the current list; the database is read only when
		// the list is empty.
		addResults(results, true);
		if (results.size() == 0) {
			if (showTypeSelection) {
				// With type selection the combined type 6 is loaded, although queryType was just
				// reset to 4.
				addResults(TicketDatabaseHelper.getInstance(getActivity()).getPoints(
						JourneyRequestHelper.getRequestModeValue(), "", "", 6,
						JourneyRequestHelper.getRequestTypeValue()), true);
			} else {
				addResults(TicketDatabaseHelper.getInstance(getActivity()).getPoints(
						JourneyRequestHelper.getRequestModeValue(), "", "", queryType, JourneyRequestHelper.getRequestTypeValue()), true);
			}
		}
		refreshList();

		setActionBarTitle(startTarget);
		registerForContextMenu(resultList);
		if( GpsLocationAdapter.hasPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION")) {
			((HTDActivity) getActivity()).startLocationUpdates();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		SharedPreferences settings = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
		int vrr_kvp = settings.getInt("ACTIVE_KVP", 0);
		
		try {
			// A stored value of another type throws here, and the default of 1000 ms is used
			// instead.
			autocompleteWaitTime = settings.getInt("AUTOCOMPLETE_WAIT_TIME", 1000);
		} catch (Exception e) {
			autocompleteWaitTime = 1000;
		}

		currentEntry = (searchMode == 1 ? JourneyRequestHelper.getStart() : JourneyRequestHelper.getDestination());
		// Throws if the helper has no start or destination. Example: KVP 42 reads the key
		// "00042_DEFAULT_LOC".
		if (currentEntry.getOrt().length() == 0) {
			String strDefaultLoc = NumberUtil.padWithZeros(vrr_kvp, 5) + "_DEFAULT_LOC";
			String defaultLoc = settings.getString(strDefaultLoc, "");
			currentEntry.setOrt(defaultLoc);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		getHtdActivity().hideKeyboard();
	}

	@Override
	public void onTextChanged(CharSequence aString, int start, int before, int count) {
		
	}

	protected void showFragment() {
		super.showFragment(createFragment());
	}

	/**
	 * Remove the matching entry from the list view if it is already present
	 */
	protected void removeMatchingEntry() {
		// Removes at most the first record that matches the current start.
		Iterator it = results.iterator();
		while(it.hasNext()) {
			LocationRecord aRecord = (LocationRecord)it.next();
			if( aRecord.isSameAs(JourneyRequestHelper.getStart()) ) {
				it.remove();
				break;
			}
		}
	}
	
}

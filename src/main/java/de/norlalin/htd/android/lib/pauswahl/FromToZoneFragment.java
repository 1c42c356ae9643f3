/*
 * Lets the user pick a stop or zone name for the from, to or at slot of the shared ticket
 * selection. onActivityCreated reads the required slot kind and the configuration to set zoneKey,
 * flags, the title and the word list. onResume wires the search field and the locate button, then
 * calls autoSelect, which either picks an external-connector value or shows the filterable list. A
 * typed or tapped name goes through validateInput, which may start a server search; its answer
 * arrives in onResult, replaces zoneList, and either saves a single hit or shows the list again.
 * saveSelection writes the name into the selection's texts and filled arrays at this fragment's
 * type index.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.adapter.GpsLocationAdapter;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.LocationRecord;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.pauswahl.base.SearchBaseFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.psa.PsaSettings;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.DownloadTask;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.MenuAdapter;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class FromToZoneFragment extends SearchBaseFragment implements TextWatcher, View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener, DownloadListener {

    /**
     * Stations-Liste.
     */
    protected List zoneList = null;
    /**
     * Word-list key. Together with searchType it selects which entries are loaded, looked up and
     * stored.
     */
    private String zoneKey = "";
    /**
     * Bit set read by validateInput. Bit 1 searches when the name is not in the database, 2 allows
     * and remembers unknown names, 4 allows empty input, 8 allows numbers, 0x10 always searches
     * and 0x20 runs a text search.
     */
    private int flags = 0;
    /**
     * Controls whether the locate button is visible. It becomes true only when flag 2 and config
     * function bit 4 are both set and the first monitor entry reports flag 8.
     */
    private boolean hasLocation = false;
    private ListView listView = null;
    private ImageButton localizeButton = null;
    private EditText searchField = null;
    private MenuAdapter filterAdapter = null;
    private int searchType = 0;
    /**
     * Once true, validateInput accepts any text without checks. Pressing Enter clears it so typed
     * text is checked again.
     */
    private boolean dialogShown = false;
    /**
     * Set by validateInput and read by saveSelection. A name is stored in the word list only when
     * history is on and the name was not found there.
     */
    private boolean useHistory = false;
    private boolean foundInDb = false;
    /**
     * Appended to the search hint in onResume, but only when non-empty.
     */
    private String subtitle = "";
    private String title = "";

    protected ExternalConnector externalConnector;
    
	/**
	 * The value 2 makes onActivityCreated take subtitle, key and flags from the first PSA entry
	 * instead of the word-list configuration.
	 */
	protected int presetMode = 0;
	/** Filter ids handed over with a preset (StartZoneFragment). */
	protected int[] filterIds = null;
	
	public FromToZoneFragment (int fragmentType) {
		super(fragmentType);
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        String waitTicket = null;
        if (arguments != null) {
            waitTicket = arguments.getString("currTicket");
        }
        // A serialized ticket in the arguments replaces the shared selection before anything reads
        // it.
        if (waitTicket != null) {
            AppController.getSelection().deserialize(waitTicket);
        }
        Ticket2 selection = AppController.getSelection();
        searchType = getActiveKvp();
        // The lowest set bit of values[0] picks the configuration row; for example, values[0] = 6
        // (binary 110) gives row 1.
        int selectedStufe = GlobalUtil.lowestSetBitIndex(selection.values[0]);

        ConfigManager config = ConfigManager.getInstance(getActivity());
        String[] labels = config.getFromWordlists()[selectedStufe];
        String[] helpText = config.getFromLabels()[selectedStufe];
        TicketProperties route = config.getItem(1, GlobalUtil.lowestSetBitIndex(selection.getValue(1)));
        
        // For other type indexes require stays 0, which leads to the error log below.
        int require = 0;
        if (getTypeIndex() == 7 || getTypeIndex() == 8) {
        	require = selection.needFromTo;
        } else if (getTypeIndex() == 9) {
        	require = selection.needAt;
        }
        
        PsaSettings selectedItem = null;
        
        // selectedItem stays null unless presetMode is 2, and it is read only under that same
        // condition.
        if (presetMode == 2) {
            selectedItem = config.getPsaEntry(1);
        }

        // The order of these tests matters: the exact value 1 comes first, then bit 0x10, then bit
        // 4. With require = 0x14, the 0x10 branch wins and column 0 is used.
        if (require == 1) {
        	if (presetMode == 2) {
	            subtitle = selectedItem.getTime();
	            zoneKey = selectedItem.getProduct();
	            flags = selectedItem.getTransfers();
	        } else {
	            subtitle = helpText[2];
	            zoneKey = labels[2];
	            flags = config.getFromBehaviours()[selectedStufe][2];
	    	}
            // A route's fixed from-station overrides the key chosen above.
            if (route.getFromStation().length() > 0) {
                zoneKey = route.getFromStation();
            }
        } else if ((require & 0x10) == 16) {
        	if (presetMode == 2) {
	            subtitle = selectedItem.getTime();
	            zoneKey = selectedItem.getProduct();
	            flags = selectedItem.getTransfers();
	        } else {
	            subtitle = helpText[0];
	            zoneKey = labels[0];
	            flags = config.getFromBehaviours()[selectedStufe][0];
	    	}
            if (route.getFromStation().length() > 0) {
                zoneKey = route.getFromStation();
            }
        } else if ((require & 4) == 4) {
        	if (presetMode == 2) {
	            subtitle = selectedItem.getTime();
	            zoneKey = selectedItem.getProduct();
	            flags = selectedItem.getTransfers();
	        } else {
	            subtitle = helpText[1];
	            zoneKey = labels[1];
	            flags = config.getFromBehaviours()[selectedStufe][1];    		
	    	}
            // For this slot the route's to-station overrides the key instead.
            if (route.getToStation().length() > 0) {
                zoneKey = route.getToStation();
            }
        } else {
            Log.e("SelectFromToZone", "Unbekannter FromTo wert!");
        }

        title = config.getParamTitle(GlobalUtil.lowestSetBitIndex(AppController.getSelection().values[0]), getTypeIndex());
        // The title is split at '#'. Bit 0x20 of require keeps the part after it, otherwise the
        // part before; "A#B" gives "B" or "A". Without '#', the 0x20 case keeps the whole title.
        if ((require & 0x20) == 32) {
            title = title.substring(title.indexOf('#') + 1);
        } else if (title.contains("#")) {
            title = title.substring(0, title.indexOf('#'));
        }

        // Loaded after the route overrides, so the word list always uses the final key.
        zoneList = TicketDatabaseHelper.getInstance(getActivity()).getWortlistEntries(searchType, zoneKey);
        if ((flags & 2) == 2 && (config.getFunctions() & 4) == 4) {
            hasLocation = config.getHstmonEntries()[0].hasFlag8();
        }
    }

    @Override
	protected String getLogTag() {
		return "SelectFromToZone";
	}
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    private void startMonitorRequest(LocationRecord location, boolean monitor, Calendar date) {
        Dialog workingDialog = HtdDialog.createWorkingDialog(getActivity());
        // onResult matches on this event code and reads the answer from JourneyRequestHelper.
        DownloadTask downloadTask = new DownloadTask(this, workingDialog, "generic.HaltestellenMonitorProzess");

        JourneyRequestHelper.setPlaceholderDestination(false);
        
        downloadTask.execute(new String[] {JourneyRequestHelper.buildRequestQuery("hsm", location, null, false, null, 1, false, false),
                "inf", null});
    }

    private void startSearchRequest(boolean textSearch, String name) {
    	String modeString = textSearch ? "ort" : "vba";
    	TicketProperties preisstufe = ConfigManager.getInstance(getActivity()).getItem(0,0);
    	
    	// The quantity of the first configured item is set both on the helper and on the record
    	// before the query is built.
    	JourneyRequestHelper.setPv(preisstufe.quantity);
    	
    	LocationRecord location = new LocationRecord();
    	location.setPv(preisstufe.quantity);
    	location.setOrt(name);
    	location.setType(5);
    	
        JourneyRequestHelper.setPlaceholderDestination(false);
        
        String result = JourneyRequestHelper.buildRequestQuery(modeString, location, null, false, null, 1, false, textSearch);
        
        Dialog workingDialog = HtdDialog.createWorkingDialog(getActivity());
        DownloadTask downloadTask = new DownloadTask(this, workingDialog, "generic.AuskunftProzess");
        downloadTask.execute(new String[] {result, "inf", null});
    }

    private boolean validateInput(String currentText) {
        boolean isResultCorrect = false;
        // After the list has been shown or a search has answered, choices are accepted as they
        // are.
        if (dialogShown) {
            isResultCorrect = true;
        } else {
            useHistory = false;
            // A non-empty result means the text is in the word list, and the stored name then
            // replaces the typed text.
            String oldValue = TicketDatabaseHelper.getInstance(getActivity()).lookupWortlistEntryName(searchType, zoneKey, currentText);
            foundInDb = false;
            // isNumber is tested on the text as typed, before a stored name may replace it.
            boolean isNumber = GlobalUtil.isInteger(currentText);
            if (oldValue.length() > 0) {
                foundInDb = true;
                currentText = oldValue;
            }

            if ((flags & 4) != 4 && currentText.length() == 0) { // leer nicht
                // erlaubt
                showErrorDialog(getString(R.string.msg_FehlendeEingabe) + searchField.getHint(), getString(R.string.title_Fehler));
            } else {
            	boolean simpleFlag = false;
            	boolean classicFlag = false;
            	boolean searchFlag = false;
                // Numeric input skips the database and search checks. With flag 8 it is accepted
                // and leading zeros are stripped, so "007" becomes "7".
                if (isNumber) {
                    if ((flags & 8) != 8) {
                        showErrorDialog(getString(R.string.msg_NurNum), getString(R.string.title_Fehler));
                        return false;
                    } else {
                        currentText = Integer.toString(Integer.parseInt(currentText)); // 	führende Nullen entfernen!
                        isResultCorrect = true;
                    }
                } else {
                    // Without flag 2, a name missing from the database is rejected here.
                    if ((flags & 2) == 2) {
                        useHistory = true;
                    } else if (!foundInDb) {
                        showErrorDialog(getString(R.string.msg_KeineWerte), getString(R.string.title_Fehler));
                        return false;
                    }

                    if ((flags & 1) == 1) {
                    	simpleFlag = true;
                    }
                  
                    if ((flags & 0x10) == 16) {
                    	classicFlag = true;
                    }
                    
                    if ((flags & 0x20) == 32) {
                    	searchFlag = true;
                    }
                }
                
                // A started search leaves isResultCorrect false, so the caller does not move on
                // until onResult delivers candidates.
                if (searchFlag) {
                	startSearchRequest(true, currentText);
                } else if ((simpleFlag && !foundInDb) || classicFlag) {
                	startSearchRequest(false, currentText);
                } else {
                	isResultCorrect = true;
                }
            	if (isResultCorrect) {
            		saveSelection(currentText);	
            	}
            	// Set even when a search starts, so the next pick from the result list is accepted
            	// without checks.
            	dialogShown = true;
            }
        }
        return isResultCorrect;
    }
    
    private void saveSelection (String name) {
        if (useHistory && !foundInDb) {
            // The store key is searchType and zoneKey joined as one string.
            TicketDatabaseHelper.getInstance(getActivity()).storeWortlistEntry(searchType + zoneKey, name);
        }
        Ticket2 selection = AppController.getSelection();
        // The slot is addressed by this fragment's type index and marked filled together with its
        // text.
        selection.texts[this.getTypeIndex()] = name;
        selection.filled[this.getTypeIndex()] = true;
    }

    public void updateView(Context context) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The connector is optional; each autoSelect variant checks it for null before use.
        if (getActivity() != null) {
            if (getActivity().getIntent() != null) {
                if (getActivity().getIntent().hasExtra("EXTERNAL_CONNECTOR")) {
                    externalConnector = (ExternalConnector) getActivity().getIntent().getSerializableExtra("EXTERNAL_CONNECTOR");
                }
            }
        }
    }    
    
    @Override
    public void afterTextChanged(Editable filterText) {
        // Filtering is case-insensitive through the inherited locale.
        filterAdapter.getFilter().filter(filterText.toString().toLowerCase(locale));
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view;

        view = inflater.inflate(R.layout.frag_list_filter, container, false);
        listView = (ListView) view.findViewById(R.id.main_listview);
        listView.setOnItemClickListener(this);

        return view;
    }
    
    @Override
    public void onResult(String eventCode) {
        // Both the text search and the location monitor request end here.
        if (eventCode.compareTo("generic.AuskunftProzess") == 0 || eventCode.compareTo("generic.HaltestellenMonitorProzess") == 0) {
            Log.i("SelectFromToZone", "onDataInFromToZone");

            // A pending message means the request failed, and the list is left as it was.
            String errorMessage = JourneyRequestHelper.takePendingMessage();
            if (errorMessage.length() != 0) {
                Log.e("SelectFromToZone", errorMessage);
                showErrorDialog(errorMessage, getString(R.string.err_keine_Ergebnisse));
            } else if (JourneyRequestHelper.getStartCandidates().size() == 0) {
                showErrorDialog(JourneyRequestHelper.takePendingMessage(), getString(R.string.err_keine_Ergebnisse));
            } else {
            	if (zoneList == null) {
            		zoneList = new Vector();
            	}
            	// Candidates are reduced to distinct place names, kept in their original order.
            	zoneList.clear();
            	Vector<LocationRecord> candidates = JourneyRequestHelper.getStartCandidates();
                for (LocationRecord i : candidates) {
                	if (!zoneList.contains(i.getOrt())) {
                		zoneList.add(i.getOrt());
                	}
                }   
	            // A single hit is saved and the next step opens at once. Several hits are listed
	            // with checks switched off.
	            if (zoneList.size() == 1) {
	                saveSelection((String) zoneList.get(0));
	                showFragment(ParamSelector.fromArguments(null, FromToZoneFragment.this));
	            } else {
	            	dialogShown = true;
	                updateView(null);
	                autoSelect();
	            }
            }

        }
    }
    
    /**
     * Selektiert den übergebenen Key, sofern vorhanden.
     */
    protected void autoSelect() {
    	Ticket2 selection = AppController.getSelection();
        // The start value is used only while slot 9 has no filled value and no text.
        if (externalConnector != null && externalConnector.getStart() != null && !selection.filled[9] && TextUtils.isEmpty(selection.texts[9])) {
            String testString = externalConnector.getStart();
            if (zoneList.contains(testString)) {
            	selectStop(testString, true);
            	return;
            }
        }
        // Adapter nun mit den Daten aufrufen
        filterAdapter = new MenuAdapter(getActivity(), zoneList, R.drawable.ic_eintrag);
        listView.setAdapter(filterAdapter);
        searchField.addTextChangedListener(this);
        searchField.setOnKeyListener(this);
    }
    
    protected void selectStop (String stop, boolean immediate) {
        // Only a name that passes validation is saved and moves the flow on.
        if (validateInput(stop)) {
        	saveSelection(stop);
            showTrackedFragment(ParamSelector.fromArguments(null, this), immediate, getClass().getName());            	
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        selectStop(filterAdapter.getStringAt(position), false);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean isHandled = false;
        // If the event is a key-down event on the "enter" button
        String currentText = ((EditText) v).getText().toString().trim();

        // Only Enter on key-down counts. It clears dialogShown so the typed text gets the full
        // check, and other keys are returned unhandled.
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER: {
                    dialogShown = false;
                    isHandled = true;
                    break;
                }
            }
        }
        if (isHandled && validateInput(currentText)) {
            showFragment(ParamSelector.fromArguments(null, this));
        }
        return isHandled;
    }

    @Override
    public void onClick(View v) {
        Log.i("SelectFromToZone", "onClick");
        // The button is visible only when hasLocation is true.
        if (v.getId() == R.id.btnLocalizeOrt) {
            if (((HTDActivity) getActivity()).isGpsActive()) {
                Location location = ((HTDActivity) getActivity()).getLastLocation();
                // The pv of the first monitor entry is set before the location request is built.
                JourneyRequestHelper.setPv(ConfigManager.getInstance(getActivity()).getHstmonEntries()[0].getPv());
                if (location != null) {
                	startMonitorRequest(new LocationRecord(location, JourneyRequestHelper.getRequestModeValue()), false, null);
                } else {
                    showErrorDialog(getString(R.string.err_no_gps), "GPS nicht verfügbar");
                }
            } else {
            	// A missing fine-location permission gets its own message; otherwise the location
            	// is simply reported as unavailable.
            	if (!GpsLocationAdapter.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            		showErrorDialog(getString(R.string.err_no_loc_permission), "GPS nicht verfügbar");
            	} else {
                	showErrorDialog(getString(R.string.err_no_loc), "GPS nicht verfügbar");
            	}
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getHtdActivity().hideKeyboard();
    }    
    
    @Override
    public void onResume() {
        super.onResume();
        // Views are looked up on every resume, before autoSelect uses searchField.
        searchField = (EditText) findView(R.id.frag_list_edittext);
        localizeButton = (ImageButton) findView(R.id.btnLocalizeOrt);
        localizeButton.setVisibility(hasLocation?View.VISIBLE:View.GONE);
        localizeButton.setOnClickListener(this);
        Log.i("SelectFromToZone", "onResume()");
        updateView(null);
        if (subtitle.length() > 0) {
            searchField.setHint(title + " - " + subtitle);
        } else {
            searchField.setHint(title);
        }
        setActionBarTitle(title);
        // autoSelect may leave this step at once when a connector value is listed.
        autoSelect();
    }
}

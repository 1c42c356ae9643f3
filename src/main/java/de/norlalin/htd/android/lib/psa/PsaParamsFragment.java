package de.norlalin.htd.android.lib.psa;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.DownloadTask;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.StringUtils2;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Diese Klasse realisiert den Bildschirm zur Eingabe nach den Parametern für
 * eine Preisstufenauskunft.
 */
public class PsaParamsFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener,
        DownloadListener {

    private PsaSettings settings = null;

    private AutoCompleteTextView startField = null;
    private AutoCompleteTextView destinationField = null;
    private Button searchButton = null;

    private String startText = "";
    private String destinationText = "";

    private String ticket = "";
    private int flags = 0;
    /**
     * Word list for both autocomplete fields; empty until onActivityCreated loads it, so adapters
     * built earlier show nothing.
     */
    private String[] suggestions = {};
    private boolean freeTextAllowed = false;
    /**
     * Once set, validateInput skips all checks and returns 0; it is cleared before each confirmed
     * input is validated.
     */
    private boolean validated = false;
    private boolean suggestionMatched = false;
    private boolean searchPending = false;
    private boolean numericOnly = false;
    private boolean allowEmpty = false;
    private boolean searchOnArrival = false;
    private boolean forceQuery = false;
    private boolean useDestinationQuery = false;

    private int activeKvp = 0;

    /**
     * Copies the list into the array the adapters use; a non-String entry causes a
     * ClassCastException.
     */
    private void setSuggestions(List suggests) {
        suggestions = new String[suggests.size()];
        int i = 0;
        Iterator all = suggests.iterator();
        while (all.hasNext()) {
            String current = (String) all.next();
            suggestions[i] = current;
            i++;
        }
    }

    @Override
    protected String getLogTag() {
        return "PSAParams";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View content = inflater.inflate(R.layout.screen_psa_params, container, false);
        return content;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConfigManager config = ConfigManager.getInstance(getActivity());
        settings = config.getPsaEntry(0);
    }

    /**
     * Handles the return message after a location request.
     */
    @Override
    public void onResult(String procName) {
        if (procName.compareTo("generic.AuskunftProzess") == 0) {
            Log.e("PSAParams", "onDataInFromToZone");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setActionBarTitle(getString(R.string.menu_PSA));

        startField = (AutoCompleteTextView) findView(R.id.vba_start_edittext);
        if (StringUtils2.isNotEmpty(settings.getOrigin())) {
            startField.setHint(settings.getOrigin());
        }
        startField.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.psa_suggest_item, suggestions));
        startField.setOnKeyListener(this);
        startField.setText(startText);

        destinationField = (AutoCompleteTextView) findView(R.id.vba_destination_edittext);
        if (StringUtils2.isNotEmpty(settings.getDestination())) {
            destinationField.setHint(settings.getDestination());
        }
        destinationField.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.psa_suggest_item, suggestions));
        destinationField.setOnKeyListener(this);
        destinationField.setText(destinationText);

        searchButton = (Button) findView(R.id.vba_suche_button);
        searchButton.setOnClickListener(this);
        searchButton.setOnFocusChangeListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(getLogTag(), "onActivityCreated()");

        // Defaults to -1 when no KVP has been stored, and that value is then used for the word
        // list lookup and as orgId.
        SharedPreferences setting = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
        activeKvp = setting.getInt("ACTIVE_KVP", -1);

        ticket = settings.getProduct();
        flags = settings.getTransfers();

        // Bit flags from the settings' transfer value: 0x1 arrival search, 0x2 free text, 0x4
        // empty allowed, 0x8 numeric only, 0x10 forced query, 0x20 place query. For example 0x6
        // allows free text and empty input only.
        searchOnArrival = (flags & 0x1) == 1;
        freeTextAllowed = (flags & 0x2) == 2;
        allowEmpty = (flags & 0x4) == 4;
        numericOnly = (flags & 0x8) == 8;
        forceQuery = (flags & 0x10) == 16;
        useDestinationQuery = (flags & 0x20) == 32;

        setSuggestions(TicketDatabaseHelper.getInstance(getActivity()).getWortlistEntries(activeKvp, ticket));
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        BaseFragment nextScreen = null;

        if (v == searchButton) {
            // Routes are cleared so the overview sees an empty list and starts a new query.
            JourneyRequestHelper.clearRoutes();
            startText = startField.getText().toString();
            destinationText = destinationField.getText().toString();
            nextScreen = new PsaOverviewFragment(startText, destinationText, settings);
        }

        // For any view other than the search button nextScreen stays null and is still passed to
        // showFragment; onFocusChange relies on this path for the text fields.
        showFragment(nextScreen);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d(getLogTag(), "onFocusChange: " + v.getId() + " / " + hasFocus);

        if (v == startField && hasFocus) {
            onClick(startField);
        } else if (v == destinationField) {
            onClick(destinationField);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)
                && event.getAction() == KeyEvent.ACTION_UP) {
            validated = false;
            if (v.getId() == startField.getId()) {
                // input in the start field has been confirmed
                String rs = startField.getText().toString();
                // Drops the last character, taken to be the confirming key's input; an empty field
                // stays empty.
                rs = rs.substring(0, Math.max(0, rs.length() - 1));
                int r = validateInput(rs);
                // 8000 means empty input not allowed, 8001 means free text not allowed and no
                // suggestion matched.
                if (r == 8001 || r == 8000) {
                    // replace an unknown or empty input by a matching suggestion
                    rs = completePrefix(rs);
                }
                startField.setText(rs);
                startText = rs;
                destinationField.requestFocus();

                return true;
            } else if (v.getId() == destinationField.getId()) {
                // input in the destination field has been confirmed
                String rs = destinationField.getText().toString();
                rs = rs.substring(0, Math.max(0, rs.length() - 1));
                int r = validateInput(rs);
                if (r == 8001 || r == 8000) {
                    // replace an unknown or empty input by a matching suggestion
                    rs = completePrefix(rs);
                }
                destinationField.setText(rs);
                destinationText = rs;
                // The overview opens only once a start exists; otherwise focus goes back to the
                // start field.
                startText = startField.getText().toString();
                if (startText.length() > 0) {
                    JourneyRequestHelper.clearRoutes();
                    showFragment(new PsaOverviewFragment(startText, destinationText, settings));
                } else {
                    startField.requestFocus();
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Used to process the contents of a input field and determine what do do
     * next about it. One of the following might happen: A) everything is OK
     * other text then those in the suggestion list are allowed -> the input
     * remains as it is and is expected for validation when the server returns
     * data for the point B) everything is OK but the name was autocompleted ->
     * the name in the field is replaced with the full name and possibly an
     * online transaction triggered C) something's wrong and an error code
     * is returned
     */
    private int validateInput(String rs) {
        if (!validated) {
            suggestionMatched = false;
            for (int i = 0; i < suggestions.length; i++) {
                if (rs.compareToIgnoreCase(suggestions[i]) == 0) {
                    suggestionMatched = true;
                    // Adopts the suggestion's spelling for the checks below, but the caller keeps
                    // its own text.
                    rs = suggestions[i];
                    break;
                }
            }

            final boolean isNumber = GlobalUtil.isInteger(rs);

            // empty treated by parameter
            if (rs.length() == 0 && !allowEmpty) {
                return 8000;
            }
            // numbers are only passed on if numeric input is enabled
            else if (isNumber) {
                // numeric only accepts ints
                if (numericOnly) {
                    // Parsing normalizes the number, e.g. "007" becomes "7"; a value beyond int
                    // range makes parseInt throw.
                    rs = "" + Integer.parseInt(rs);
                } else {
                    // A number with numeric input disabled returns 0 without setting validated, so
                    // it is checked again next time.
                    return 0;
                }
            }
            // free text is only accepted if allowed or if it's one of the
            // suggestions
            else if (!freeTextAllowed && !suggestionMatched) {
                return 8001;
            }

            // depending on the flags, an online query is sent for the input
            if (useDestinationQuery && !isNumber) {
                sendQuery(true, rs);
            } else if ((searchOnArrival && !suggestionMatched) || forceQuery) {
                sendQuery(false, rs);
            }

            // only do this once
            validated = true;
        }
        return 0;
    }

    /**
     * Query for online verification of zone or point names supposing all other
     * methods have failed.
     */
    private void sendQuery(boolean isCompletion, String prefix) {
        StringBuffer query = new StringBuffer();

        if (isCompletion) {
            query.append(GlobalUtil.buildXmlElement("rqp", "ort", null, null));
        } else {
            query.append(GlobalUtil.buildXmlElement("rqp", "vba", null, null));
        }

        // read further selection parameters
        ConfigManager config = ConfigManager.getInstance(getActivity());
        int orgPv = config.getItem(0, 0).quantity;

        query.append(GlobalUtil.buildXmlElement("orgPv", "" + orgPv, null, null));
        query.append(GlobalUtil.buildXmlElement("orgId", "" + activeKvp, null, null));
        query.append(GlobalUtil.buildXmlElement("ortVon", prefix, null, null));

        if (!isCompletion) {
            Calendar now = Calendar.getInstance();

            // Relies on the date formatting to 10 characters followed by 5 for hours and minutes,
            // e.g. "dd.MM.yyyy" + "HH:mm"; other lengths shift the substrings.
            final String timeNow = DateUtil.formatGermanDate(now) + DateUtil.formatTimeHm(now);

            query.append(GlobalUtil.buildXmlElement("datum", timeNow.substring(0, 10), null, null));
            query.append(GlobalUtil.buildXmlElement("zeit", timeNow.substring(10, 15), null, null));
            query.append(GlobalUtil.buildXmlElement("isArrival", "true", null, null));
        }

        Dialog dialog = HtdDialog.createWorkingDialog(getActivity());

        // onResult only logs this process's completion; the returned data is not read here.
        DownloadTask task = new DownloadTask(this, dialog, "generic.AuskunftProzess");
        task.execute(query.toString(), "inf", null);
    }

    /**
     * Shortens the input until it is a prefix of one of the suggestions and
     * returns that suggestion.
     */
    private String completePrefix(String rs) {
        boolean found = false;
        String sug = rs;
        // Terminates because each miss removes one character; an input matching nothing ends as
        // the empty string.
        while (found == false && rs.length() > 0) {
            int len = rs.length();
            for (int index = 0; index < suggestions.length; index++) {
                sug = suggestions[index];
                // Compares the input with a suggestion's prefix of equal length; if the suggestion
                // is shorter, its whole text is compared, so it must equal the input.
                String find = sug.substring(0, (len < sug.length() ? len : sug.length()));
                if (find.compareToIgnoreCase(rs) == 0) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // shorten by one character
                rs = rs.substring(0, len - 1);
            } else {
                // Setting rs to the full suggestion keeps the loop condition true, but found ends
                // it.
                rs = sug;
            }
        }

        return rs;
    }
}

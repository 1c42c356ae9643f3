/*
 * Parameter screen where the user picks a start, arrival or departure mode, a date-time and
 * optionally live data, or reuses a past query from a history list. Every choice is written
 * straight into JourneyRequestHelper's shared static state rather than kept here, and the result
 * fragment opened through getTabFragment(22) reads it from there. onCreateView inflates and binds
 * the views. onResume, which relies on those bindings, wires the listeners, normalises the start,
 * fills the time field and reloads the history from the database. Flag 4 of config entry 0 decides
 * whether the arrival/departure switch is shown.
 */
package de.norlalin.htd.android.lib.hsm;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.MetaDataReader;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.LocationRecord;
import de.norlalin.htd.android.lib.dbobj.RouteSegment;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.DateSelectedCallback;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.HtdDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class HsmParamsFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DateSelectedCallback {
    private TextView startEditText = null;
    private View timeButtons = null;
    private Button departureButton = null;
    private Button arrivalButton = null;
    private TextView timeEditText = null;
    private ImageButton searchButton = null;
    private ListView historyList = null;
    private HtdDialog timeDialog = null;
    private ToggleButton liveToggle = null;
    /**
     * Each row is a HashMap holding "start" text, an "iconStart" drawable and the stored
     * RouteSegment under "anfrage". The list is rebuilt on every onResume, and a list position
     * indexes this list directly.
     */
    private ArrayList historyItems = new ArrayList();

    /**
     * Copies the first section of a stored query into the shared start and the start field, then
     * enables search. Rows are only built when sections are non-null, so routeParts[0] is expected
     * to exist.
     */
    private void showHistoryEntry(int index) {
        HashMap row = (HashMap) historyItems.get(index);
        RouteSegment seg = (RouteSegment) row.get("anfrage");
        LocationRecord[] routeParts = seg.getSections();

        // A current-location entry that still shows the default current-location label gets fresh
        // coordinates from the last fix, but only while GPS is active; otherwise the stored
        // coordinates are kept.
        if (routeParts[0].isCurrentLocation() && routeParts[0].getDisplayName().compareTo(getString(R.string.aktueller_Ort)) == 0) {
            if (((HTDActivity) this.getActivity()).isGpsActive()) {
                routeParts[0].setLocation(((HTDActivity) this.getActivity()).getLastLocation());
            }
        }

        JourneyRequestHelper.setStart(routeParts[0]);

        startEditText.setText(routeParts[0].getDisplayName());
        searchButton.setEnabled(true);
    }

    /**
     * The active mode's button is disabled and bold, and the other is enabled and plain. For
     * example, arrival mode leaves arrival disabled and bold, and departure enabled and plain.
     */
    private void updateTimeButtons() {
        if (JourneyRequestHelper.isArrivalMode()) {
            arrivalButton.setEnabled(false);
            arrivalButton.setTypeface(Typeface.DEFAULT_BOLD);
            departureButton.setEnabled(true);
            departureButton.setTypeface(Typeface.DEFAULT);
        } else {
            arrivalButton.setEnabled(true);
            arrivalButton.setTypeface(Typeface.DEFAULT);
            departureButton.setEnabled(false);
            departureButton.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    @Override
    protected String getLogTag() {
        return "HSMParams";
    }

    /**
     * Only the picker created in onClick updates the shared time and the field; every dialog
     * passed in is dismissed either way.
     */
    @Override
    public void onDateSelected(Dialog dlg, Calendar d) {
        if (dlg == timeDialog) {
            JourneyRequestHelper.setDateTime(d);
            timeEditText.setText(DateUtil.formatDateTime(d));
        }

        dlg.dismiss();
    }

    /**
     * Checked means live data: the time field is disabled and unfocusable, so neither a click nor
     * onFocusChange can open the picker. Unchecked restores the field. The flag goes into
     * JourneyRequestHelper, and HsmResultFragment reads it when creating its view to disable
     * paging.
     */
    public void toggleLiveInquiry(ToggleButton liveToggle) {
        Log.i(this.getClass().getName(), "actionToggleLiveAuskunft");

        if (liveToggle.isChecked()) //live auskunft
        {
            Log.i(this.getClass().getName(), "actionToggleLiveAuskunft::isChecked(true)");
            timeEditText.setEnabled(false);
            timeEditText.setFocusable(false);
            JourneyRequestHelper.setLiveData(true);
        } else //keine live auskunft
        {
            Log.i(this.getClass().getName(), "actionToggleLiveAuskunft::isChecked(false)");
            timeEditText.setEnabled(true);
            timeEditText.setFocusable(true);
            JourneyRequestHelper.setLiveData(false);
        }
    }

    /**
     * Dispatches on view identity. Only the start field and the search button produce a screen,
     * which is shown at the end.
     */
    @Override
    public void onClick(View v) {
        BaseFragment screen = null;

        if (v == startEditText) {
            screen = JourneyRequestHelper.getTabFragment(21);
        } else if (v == timeButtons && ConfigManager.getInstance(getActivity()).getHstmonEntries()[0].hasFlag4()) {
            JourneyRequestHelper.setArrivalMode(!JourneyRequestHelper.isArrivalMode());
            updateTimeButtons();
        } else if (v == timeEditText) {
            // The same all-true array is passed for both editable arguments of the picker.
            boolean[] editable = {true, true, true};
            int titleText = JourneyRequestHelper.isArrivalMode() ? R.string.title_Ankunft : R.string.title_Abfahrt;
            this.timeDialog = HtdDialog.createDatePickDialog(getActivity(), getString(titleText), null,
                    editable, editable, null, null, true, this);
            this.timeDialog.show();
        } else if (v == searchButton) {
            screen = JourneyRequestHelper.getTabFragment(22);

            // The query is saved to history before the result fragment is shown at the end of the
            // method.
            JourneyRequestHelper.saveArrivalQuery();
        } else if (v == this.liveToggle) {
            toggleLiveInquiry((ToggleButton) v);
        }

        if (screen != null) {
            this.showFragment(screen);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.screen_hsm_params_with_toggle, container, false);
        startEditText = (TextView) view.findViewById(R.id.hsm_start_edittext);
        timeButtons = view.findViewById(R.id.screen_hsm_params_time_buttons);
        departureButton = (Button) view.findViewById(R.id.screen_hsm_params_time_button_abfahrt);
        // The buttons themselves take no clicks; the mode is switched through the timeButtons
        // container listener set in onResume.
        departureButton.setClickable(false);
        arrivalButton = (Button) view.findViewById(R.id.screen_hsm_params_time_button_ankunft);
        arrivalButton.setClickable(false);
        timeEditText = (TextView) view.findViewById(R.id.hsm_time_edittext);
        searchButton = (ImageButton) view.findViewById(R.id.hsm_suche_button);

        liveToggle = (ToggleButton) view.findViewById(R.id.toggleLiveAuskunft);
        // Only the toggle gets its listener here; the other views are wired in onResume.
        liveToggle.setOnClickListener(this);

        //live auskunft toggle an-/abschaltung über
        //metadaten config
        MetaDataReader metaReader = new MetaDataReader(getActivity());
        // The toggle is visible only when this meta-data boolean is true.
        boolean showHsmLiveButtonCfg = metaReader.getMetaBoolean("showHsmLiveButton");
        if (showHsmLiveButtonCfg) {
            liveToggle.setVisibility(View.VISIBLE);
        } else {
            liveToggle.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Gaining focus on the start or time field acts like a click on it, so focus navigation opens
     * the same screen or picker.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d("HSMParams", "onFocusChange: " + v.getId() + " / " + hasFocus);
        if (v == startEditText && hasFocus) {
            onClick(startEditText);
        } else if (v == timeEditText && hasFocus) {
            onClick(timeEditText);
        }
    }

    /**
     * A tap restores the stored start and goes straight to results. A long press only restores it,
     * and returning true consumes the event so no tap follows.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        this.showHistoryEntry(position);
        this.showFragment(JourneyRequestHelper.getTabFragment(22));
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        this.showHistoryEntry(position);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        setActionBarTitle(getString(R.string.menu_HSM));

        // Entry 0 is read without a length check, so the configuration must contain at least one
        // entry.
        HsmConfig h = ConfigManager.getInstance(getActivity()).getHstmonEntries()[0];
        LocationRecord start = JourneyRequestHelper.getStart();

        // Only start types 3 and 4 are kept. Any other type, such as 2, is replaced by an empty
        // type-4 record that is written back to the shared state.
        switch (start.getType()) {
            case 3:
            case 4:
                break;
            default:
                start = new LocationRecord();
                start.setType(4);
                JourneyRequestHelper.setStart(start);
        }

        startEditText.setText(start.getDisplayName());
        startEditText.setOnClickListener(this);
        startEditText.setOnFocusChangeListener(this);

        searchButton.setOnClickListener(this);
        // Search stays disabled until a start is selected; showHistoryEntry also enables it.
        searchButton.setEnabled(JourneyRequestHelper.isStartSelected());

        if (h.hasFlag4()) {
            timeButtons.setClickable(true);
            timeButtons.setOnClickListener(this);
            updateTimeButtons();
        } else {
            //arrival/departure selection disabled in config
            timeButtons.setVisibility(View.GONE);
        }

        timeEditText.setOnClickListener(this);
        timeEditText.setOnFocusChangeListener(this);

        // The field shows the shared date-time as a dotted date, a space, then the time.
        String dateString = DateUtil.formatDotDate(JourneyRequestHelper.getDateTime()) + " ";
        dateString += DateUtil.formatTime(JourneyRequestHelper.getDateTime());

        timeEditText.setText(dateString);

        historyList = (ListView) findView(R.id.lv_ausk_history);
        historyList.setOnItemClickListener(this);
        historyList.setOnItemLongClickListener(this);

        // load history
        TicketDatabaseHelper dbHelper = TicketDatabaseHelper.getInstance(getActivity());
        // Stored queries are fetched for getKvpId() with argument 4. Queries whose sections are
        // null are skipped below, so list positions match historyItems indices.
        Collection v = dbHelper.getAuskunftanfragen(JourneyRequestHelper.getKvpId(), 4);

        historyItems = new ArrayList();

        for (Iterator i = v.iterator(); i.hasNext(); ) {
            HashMap map = new HashMap();
            RouteSegment seg = (RouteSegment) i.next();

            LocationRecord[] routeParts = seg.getSections();
            boolean isArrivalTime = seg.isArrival();

            if (routeParts != null) {
                // Arrival queries get the ic_an icon and all others get ic_ab.
                map.put("iconStart", isArrivalTime ? de.norlalin.htd.android.lib.R.drawable.ic_an
                        : de.norlalin.htd.android.lib.R.drawable.ic_ab);
                map.put("start", routeParts[0].getDisplayName());
                map.put("anfrage", seg);

                historyItems.add(map);
            }
        }

        // Binds "start" to txt_title and the icon resource to img_user in each menu_row.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), historyItems, de.norlalin.htd.android.lib.R.layout.menu_row,
                new String[]{"start", "iconStart"}, new int[]{de.norlalin.htd.android.lib.R.id.txt_title, de.norlalin.htd.android.lib.R.id.img_user});

        historyList = (ListView) findView(R.id.lv_ausk_history);
        historyList.setAdapter(adapter);
        historyList.setOnItemClickListener(this);
        historyList.setOnItemLongClickListener(this);

        // setChecked does not fire the click listener, so toggleLiveInquiry is not run by this
        // restore.
        if (JourneyRequestHelper.isLiveData()) {
            this.liveToggle.setChecked(true);
        } else {
            this.liveToggle.setChecked(false);
        }

    }

}

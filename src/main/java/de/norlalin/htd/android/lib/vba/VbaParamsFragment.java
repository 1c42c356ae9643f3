/*
 * Input screen for a journey request: start, destination, date and time, departure or arrival
 * mode, and a list of past requests. Every choice is written to JourneyRequestHelper's shared
 * static state, which the other screens read. Tapping start or destination opens tab fragment 11
 * or 12. Search clears the old connections, saves the query and opens tab fragment 14. History
 * rows come from the ticket database: a tap applies a row and searches at once, and a long press
 * opens a select/delete menu. Gaining focus is routed to onClick, so focus moves open the same
 * pickers as taps.
 */
package de.norlalin.htd.android.lib.vba;

import android.Manifest;
import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.adapter.GpsLocationAdapter;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.LocationRecord;
import de.norlalin.htd.android.lib.dbobj.RouteSegment;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.DateSelectedCallback;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DialogResultCallback;
import de.norlalin.htd.android.lib.util.HtdDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

public class VbaParamsFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DialogResultCallback, DateSelectedCallback {

    /**
     * Set by onItemLongClick and compared in onDialogResult so that only this menu's result is
     * handled. longClickPosition holds the row the menu was opened for.
     */
    private HtdDialog contextMenu;
    private int longClickPosition;

    private TextView startEdit = null;
    private TextView destinationEdit = null;
    private TextView timeEdit = null;
    private ImageButton searchButton = null;
    private ImageButton shuffleButton = null;
    private ListView historyList = null;
    /**
     * Kept so that onDateSelected applies a picked date only when it comes from this dialog.
     */
    private HtdDialog dateDialog = null;

    private View timeButtons = null;
    private Button departureButton = null;
    private Button arrivalButton = null;

    /**
     * One map per shown row. "anfrage" holds the stored RouteSegment and the other keys hold
     * display values. Rows are added in list order, so a list position indexes this list directly.
     */
    private ArrayList historyItems = new ArrayList();

    /**
     * Copies the history row's start (index 0) and destination (index 1) into
     * JourneyRequestHelper. It returns false and leaves the request unchanged when an endpoint
     * marked as the current location cannot get a GPS position; in that case it also disables
     * search.
     */
    private boolean applyHistoryEntry(int position) {
        boolean answ = true;

        HashMap m = (HashMap) historyItems.get(position);
        RouteSegment anfrage = (RouteSegment) m.get("anfrage");
        LocationRecord[] sections = anfrage.getSections();

        for (int i = 0; i < 2; i++) {
            // Only endpoints that are flagged as the current location and whose name equals the
            // "aktueller_Ort" string get a fresh position. Any other endpoint is used as stored.
            if (sections[i].isCurrentLocation()) {
                if (sections[i].getName().compareTo(getString(R.string.aktueller_Ort)) == 0) {
                    ((HTDActivity) getActivity()).startLocationUpdates();
                    // Location updates are started and GPS is checked right away, in the same
                    // call.
                    if (!((HTDActivity) getActivity()).isGpsActive()) {
                        answ = false;

                        // Without the fine-location permission, an error dialog is shown. With the
                        // permission but no active GPS, only an info message is shown.
                        if (!GpsLocationAdapter.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                            String msg = getString(R.string.err_no_loc_permission);

                            showErrorDialog(msg, "GPS nicht verfügbar");
                        } else {
                            String msg = getString(R.string.err_no_loc);

                            showInfo(msg, false);
                        }

                        searchButton.setEnabled(false);
                        // Stops at the first endpoint that fails, so the other endpoint is not
                        // checked.
                        break;
                    } else {
                        Location l = ((HTDActivity) getActivity()).getLastLocation();

                        // The stored endpoint's location is overwritten with the last known
                        // position before it becomes part of the request.
                        sections[i].setLocation(l);
                    }
                }
            }
        }

        if (answ) {
            JourneyRequestHelper.setStart(sections[0]);
            JourneyRequestHelper.setDestination(sections[1]);
            // Whether KVP is used comes from flag 1 of the first VBA config entry.
            JourneyRequestHelper.setUseKvp(ConfigManager.getInstance(getActivity()).getVbaEntries()[0].isFlag1());

            startEdit.setText(sections[0].getDisplayName());
            destinationEdit.setText(sections[1].getDisplayName());

            startEdit.setCompoundDrawablesWithIntrinsicBounds(sections[0].getIconRes(), 0, 0, 0);
            destinationEdit.setCompoundDrawablesWithIntrinsicBounds(sections[1].getIconRes(), 0, 0, 0);

            searchButton.setEnabled(true);
        }

        return answ;
    }

    private void loadHistory() {
        // Requests are loaded for the current KVP id.
        Collection anfragen = TicketDatabaseHelper.getInstance(getActivity()).getAuskunftanfragen(JourneyRequestHelper.getKvpId(), 2);

        historyItems = new ArrayList();

        for (Object o : anfragen) {
            RouteSegment s = (RouteSegment) o;

            HashMap m = new HashMap();

            LocationRecord sections[] = s.getSections();

            // Stored requests without sections are skipped, so list positions follow historyItems
            // and not the database collection.
            if (sections != null) {
                m.put("iconStart", sections[0].getIconRes());
                m.put("start", sections[0].getDisplayName());

                m.put("iconZiel", sections[1].getIconRes());
                m.put("ziel", sections[1].getDisplayName());

                m.put("anfrage", s);

                historyItems.add(m);
            }
        }

        SimpleAdapter adapter = new SimpleAdapter(getActivity(),
                historyItems, R.layout.vba_history_listitem,
                new String[]{"start", "iconStart", "ziel", "iconZiel"},
                new int[]{R.id.textStart, R.id.imageStart, R.id.textZiel, R.id.imageZiel});

        historyList.setAdapter(adapter);
    }

    private void updateTimeButtons() {
        // The button for the current mode is disabled so it looks selected. Both buttons are made
        // non-clickable in onCreateView, so clicks reach the timeButtons container, which toggles
        // the mode.
        if (JourneyRequestHelper.isArrivalMode()) {
            arrivalButton.setEnabled(false);
            departureButton.setEnabled(true);
        } else {
            arrivalButton.setEnabled(true);
            departureButton.setEnabled(false);
        }
    }

    private void deleteHistoryEntry(int position) {
        HashMap m = (HashMap) historyItems.get(position);

        RouteSegment anfrage = (RouteSegment) m.get("anfrage");

        // Deletes only the database record. historyItems and the list stay stale until loadHistory
        // runs, which onDialogResult does right after.
        TicketDatabaseHelper.getInstance(getActivity()).deleteAuskunftanfrage(anfrage);
    }

    @Override
    protected String getLogTag() {
        return "VBAParams";
    }

    @Override
    public void onDialogResult(Dialog dialog, int requestCode, int buttonId, String data) {
        // Results from other dialogs are ignored here and are not dismissed.
        if (dialog == contextMenu) {
            if (buttonId == R.string.polish_command_select) {

                // Unlike a plain tap on the row, selecting from the menu fills in the fields but
                // does not start a search.
                applyHistoryEntry(longClickPosition);
            } else if (buttonId == R.string.polish_command_delete) {
                deleteHistoryEntry(longClickPosition);

                loadHistory();
            }

            contextMenu.dismiss();
        }
    }

    @Override
    public void onDateSelected(Dialog dialog, Calendar result) {
        // The dialog is dismissed whether or not it is dateDialog.
        if (dialog == dateDialog) {
            JourneyRequestHelper.setDateTime(result);

            // Shown with formatDateTime here, while onResume builds the text from formatDotDate
            // and formatTime.
            timeEdit.setText(DateUtil.formatDateTime(result));
        }

        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Only the start, destination and search branches set a target. The others update this
        // screen in place.
        BaseFragment targetFragment = null;

        if (v == startEdit) {
            targetFragment = JourneyRequestHelper.getTabFragment(11);
        } else if (v == destinationEdit) {
            targetFragment = JourneyRequestHelper.getTabFragment(12);
        } else if (v == timeButtons) {
            JourneyRequestHelper.setArrivalMode(!JourneyRequestHelper.isArrivalMode());

            updateTimeButtons();
        } else if (v == shuffleButton) {
            JourneyRequestHelper.swapStartDestination();

            startEdit.setText(JourneyRequestHelper.getStart().getDisplayName());
            destinationEdit.setText(JourneyRequestHelper.getDestination().getDisplayName());

            startEdit.setCompoundDrawablesWithIntrinsicBounds(JourneyRequestHelper.getStart().getIconRes(), 0, 0, 0);
            destinationEdit.setCompoundDrawablesWithIntrinsicBounds(JourneyRequestHelper.getDestination().getIconRes(), 0, 0, 0);
        } else if (v == timeEdit) {
            // The same mask of three true values is passed for both allowed-mask arguments.
            boolean[] allowedMask = new boolean[]{true, true, true};

            int titleId = JourneyRequestHelper.isArrivalMode() ? R.string.title_Ankunft : R.string.title_Abfahrt;

            Calendar dateTime = JourneyRequestHelper.getDateTime();

            dateDialog = HtdDialog.createDatePickDialog(getActivity(), getString(titleId), null, allowedMask, allowedMask, dateTime, null, true, this);

            dateDialog.show();
        } else if (v == searchButton) {
            // Search runs only when both endpoints are selected. Clearing the connections makes
            // the overview's onResume send a new request instead of showing old results.
            if (JourneyRequestHelper.isStartSelected() && JourneyRequestHelper.isDestinationSelected()) {
                JourneyRequestHelper.clearConnections();

                targetFragment = JourneyRequestHelper.getTabFragment(14);
                JourneyRequestHelper.saveStartDestinationQuery();
            }
        }

        if (targetFragment != null) {
            showFragment(targetFragment);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu_cfg, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View v = inflater.inflate(R.layout.screen_vba_params_with_toggle, container, false);

        startEdit = (TextView) v.findViewById(R.id.vba_start_edittext);
        destinationEdit = (TextView) v.findViewById(R.id.vba_destination_edittext);

        timeButtons = v.findViewById(R.id.screen_vba_params_time_buttons);

        departureButton = (Button) v.findViewById(R.id.screen_vba_params_time_button_abfahrt);
        // Departure and arrival are not clickable, so a tap on either reaches timeButtons and
        // flips the mode.
        departureButton.setClickable(false);

        arrivalButton = (Button) v.findViewById(R.id.screen_vba_params_time_button_ankunft);
        arrivalButton.setClickable(false);

        timeEdit = (TextView) v.findViewById(R.id.vba_time_edittext);
        searchButton = (ImageButton) v.findViewById(R.id.vba_suche_button);
        shuffleButton = (ImageButton) v.findViewById(R.id.vba_shuffle);
        historyList = (ListView) v.findViewById(R.id.lv_ausk_history);

        startEdit.setOnClickListener(this);
        startEdit.setOnFocusChangeListener(this);

        destinationEdit.setOnClickListener(this);
        destinationEdit.setOnFocusChangeListener(this);

        searchButton.setOnClickListener(this);
        searchButton.setOnFocusChangeListener(this);

        timeButtons.setOnClickListener(this);

        shuffleButton.setOnClickListener(this);

        timeEdit.setOnClickListener(this);
        timeEdit.setOnFocusChangeListener(this);

        historyList.setOnItemClickListener(this);
        historyList.setOnItemLongClickListener(this);

        // Sets the button states for the mode already stored in JourneyRequestHelper.
        updateTimeButtons();

        return v;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d("VBAParams", "onFocusChange: " + v.getId() + " / " + hasFocus);

        // Only gaining focus opens a picker; losing focus is ignored. The search button is
        // registered for focus changes but has no branch here.
        if (v == startEdit) {
            if (hasFocus) {
                onClick(startEdit);
            }
        } else if (v == destinationEdit) {
            if (hasFocus) {
                onClick(destinationEdit);
            }
        } else if (v == timeEdit) {
            if (hasFocus) {
                onClick(timeEdit);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        // Same as search, but the query is not saved again, and it only runs if applyHistoryEntry
        // succeeded.
        if (applyHistoryEntry(position)) {
            JourneyRequestHelper.clearConnections();

            showFragment(JourneyRequestHelper.getTabFragment(14));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {

        // Stored for onDialogResult, because the menu's result does not carry the row.
        this.longClickPosition = position;

        Vector ids = new Vector();
        Vector disabled = new Vector();

        ids.add(Integer.valueOf(R.string.polish_command_select));
        // disabled gets one entry per command id, at the same index.
        disabled.add(Integer.valueOf(0));

        ids.add(Integer.valueOf(R.string.polish_command_delete));
        disabled.add(Integer.valueOf(0));

        contextMenu = HtdDialog.createContextMenuFromVectors(getActivity(), ids, disabled, "", this);
        contextMenu.show();

        // Returning true consumes the long press, so the row's normal click is not delivered as
        // well.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean answ = super.onOptionsItemSelected(item);

        if (!answ) {

            int id = item.getItemId();

            if (id == R.id.menu_item_AppConfig) {
                answ = true;

                getHtdActivity().navigateTo(R.string.title_app_cfg);
            }
        }

        return answ;
    }

    @Override
    public void onResume() {
        super.onResume();

        setActionBarTitle(getString(R.string.menu_VBA));

        final LocationRecord start = JourneyRequestHelper.getStart();
        final LocationRecord destination = JourneyRequestHelper.getDestination();

        startEdit.setText(start.getDisplayName());
        destinationEdit.setText(destination.getDisplayName());

        // Search is enabled only when both endpoints are selected. applyHistoryEntry may change
        // this later.
        searchButton.setEnabled(JourneyRequestHelper.isStartSelected() && JourneyRequestHelper.isDestinationSelected());

        String dateTime = DateUtil.formatDotDate(JourneyRequestHelper.getDateTime()) + " ";

        dateTime += DateUtil.formatTime(JourneyRequestHelper.getDateTime());

        timeEdit.setText(dateTime);

        // The history is rebuilt on every resume, so rows saved by a search made on another screen
        // appear.
        loadHistory();
    }

}

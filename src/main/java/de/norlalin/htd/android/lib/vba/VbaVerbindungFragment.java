/*
 * Shows the stops, vehicles and transfers of the connection currently selected in
 * JourneyRequestHelper, which holds the shared connection list, the selected index and the query
 * time. onResume and each finished download call onResult, which rebuilds the row list with
 * reloadRows and then lets setupViews attach a fresh adapter over it, so rows must be rebuilt
 * before the views are set up. The earlier and later buttons move the selected index; when it
 * leaves the list, the row builders set a new query time from the boundary connection and start a
 * server query whose result comes back through onResult. Taps open info texts or walking maps, or
 * toggle a section's selection, and the continue button leads to the result screen after an
 * optional one-time hint dialog.
 */
package de.norlalin.htd.android.lib.vba;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.Connection2;
import de.norlalin.htd.android.lib.ausk.RouteSection;
import de.norlalin.htd.android.lib.ausk.VehicleSegment;
import de.norlalin.htd.android.lib.dbobj.LocationRecord;
import de.norlalin.htd.android.lib.dbobj.TimedLocationRecord;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.DownloadTask;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.StringUtils2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class VbaVerbindungFragment extends BaseFragment implements
        DialogInterface.OnClickListener, View.OnClickListener,
        AdapterView.OnItemClickListener, DownloadListener {

    /**
     * Liste mit den Eintraegen, die in der Verbindungsliste angezeigt werden.
     */
    private ArrayList rows = new ArrayList();

    /**
     * Liste mit den Verbindungseintraegen (fuer die Detailierte Verbindung
     * Liste)
     */
    private ListView listView = null;

    /**
     * Hint dialog opened by the continue button; onClick(DialogInterface, int) tells it apart from
     * other dialogs by identity.
     */
    private Dialog dialog5 = null;

    private Button continueButton = null;

    /**
     * Layout options handed to both adapters. onStart loads it from the arguments after onCreate
     * has run, so it replaces any value restored from saved state.
     */
    private VbaConfig config = null;

    // Entfernungsberechnung ist deaktiviert, liefert immer 0.
    private double getDuration(RouteSection p_section) {
        double resultInMeter = 0;
        return resultInMeter;
    }

    /**
     * For vehicle type code -1 the label carries the duration, e.g. type X with duration 5 gives
     * "X (5 <minutes text>)"; a distance is appended only when getDuration returns more than 0, a
     * value of 0.25 giving ", 250 m". Other codes use the vehicle type alone. Used by the detailed
     * rows; buildSimpleRows builds the same text inline.
     */
    private String formatSegmentLabel(RouteSection p_section,
            VehicleSegment p_segment) {
        StringBuffer sb = new StringBuffer();
        if (p_segment.getVehicleTypeCode() == -1) {
            double meters = 0;
            if (p_section.getFrom().getLocation() != null
                    && p_section.getTo().getLocation() != null) {
                meters = getDuration(p_section);
            }
            sb.append(p_segment.getVehicleType())
                    .append(" (")
                    .append(p_segment.getDuration())
                    .append(" ")
                    .append(getString(R.string.relZeit_Minuten));
            if (meters > 0) {
                sb.append(", ").append((int) (meters * 1000)).append(" m");
            }
            sb.append(")");
        } else {
            sb.append(p_segment.getVehicleType());
        }
        return sb.toString();
    }

    /**
     * Builds a Google Maps directions link from the section's start coordinates to its end
     * coordinates. Both locations must be non-null, which onItemClick checks before calling.
     */
    private String buildMapsUrl(RouteSection p_section) {
        StringBuffer sb = new StringBuffer();
        sb.append("http://maps.google.com/maps");

        sb.append("?").append("saddr").append("=");
        sb.append(p_section.getFrom().getLocation().getLatitude());
        sb.append(",");
        sb.append(p_section.getFrom().getLocation().getLongitude());

        sb.append("&").append("daddr").append("=");
        sb.append(p_section.getTo().getLocation().getLatitude());
        sb.append(",");
        sb.append(p_section.getTo().getLocation().getLongitude());

        sb.append("&").append("dirflg=w");

        return sb.toString();
    }

    /**
     * Needs rows that are already built and a valid selected index, because it reads the selected
     * connection directly. The continue button is only clickable when the connection has a product
     * parameter; the connection name is shown in both cases.
     */
    private void setupViews() {
        listView = (ListView) findView(R.id.lv_verbindungen);
        Connection2 conn = (Connection2) JourneyRequestHelper.getConnections()
                .get(JourneyRequestHelper.getSelectedIndex());

        continueButton = (Button) findView(R.id.continue_btn);

        String buyHint = conn.getName();
        if (conn.getProductParameter() == null) {
            continueButton.setOnClickListener(null);
            TextView buyHintT2 = (TextView) findView(R.id.text2);
            buyHintT2.setText(buyHint);

            continueButton.setEnabled(false);
        } else {
            continueButton.setOnClickListener(this);
            TextView buyHintT2 = (TextView) findView(R.id.text2);
            buyHintT2.setText(buyHint);

            continueButton.setEnabled(true);
        }

        // The adapter choice must match the builder chosen in reloadRows: the default layout gets
        // one row per section, the other layout gets the detailed rows.
        if (GlobalUtil.isDefaultVbaLayout(getActivity())) {
            // build the adapter
            listView.setAdapter(new VerbindungAdapter(getActivity(), rows,
                    config));
        } else {
            listView.setAdapter(new VbaConnectionAdapter(getActivity(), rows,
                    config));
        }

        listView.setOnItemClickListener(this);

        findView(R.id.start_ziel).setOnClickListener(this);
        findView(R.id.btn_frueher).setOnClickListener(this);
        findView(R.id.btn_spaeter).setOnClickListener(this);
    }

    /**
     * Runs the journey query in the background behind a working dialog; the DownloadTask reports
     * back to this fragment through onResult.
     */
    private void startQuery() {
        // do asynchronous server-request
        Dialog workDlg = HtdDialog.createWorkingDialog(getActivity());
        DownloadTask dlTask = new DownloadTask(this, workDlg,
                "generic.AuskunftProzess");
        dlTask.execute(
                JourneyRequestHelper.buildVbaQuery(JourneyRequestHelper
                        .buildOptionsQuery(getActivity())), "inf", null);
    }

    /**
     * Both builders read the same selected index; which one runs depends on the layout, matching
     * the adapter choice in setupViews.
     */
    private void reloadRows() {
        rows.clear();
        if (GlobalUtil.isDefaultVbaLayout(getActivity())) {// default
            buildSimpleRows();
        } else {
            buildDetailedRows();
        }
    }

    /**
     * Turns each section into a start row (type 1), a vehicle row (2), an optional info row (3),
     * one row per via (15) and a destination row (4), then merges transfers before copying into
     * rows.
     */
    private void buildDetailedRows() {
        int index = JourneyRequestHelper.getSelectedIndex();

        int size = JourneyRequestHelper.getConnections().size();
        if (index >= 0 && index < size) {
            Vector<RouteSection> sections = ((Connection2) JourneyRequestHelper
                    .getConnections().elementAt(index)).getStops();

            Iterator<RouteSection> itSection = sections.iterator();

            List<RowItem> tempRows = new ArrayList<RowItem>();

            while (itSection.hasNext()) {
                RouteSection section = itSection.next();
                VehicleSegment vs = section.getTransport();
                RowItem rowStart = new RowItem();
                rowStart.section = section;
                rowStart.startName = section.getFrom().getDisplayName();
                rowStart.startTime = DateUtil.formatTime(section.getFromTime());
                rowStart.startDate = DateUtil.formatDotDate(section
                        .getFromTime());

                rowStart.plannedStartTime = DateUtil.formatTime(section
                        .getFromTimePlanned());

                rowStart.plannedStartDate = DateUtil.formatDotDate(section
                        .getFromTimePlanned());

                rowStart.rowType = 1; // Start
                tempRows.add(rowStart);

                RowItem rowSegment = new RowItem();
                rowSegment.section = section;
                rowSegment.direction = vs.getDirection();
                rowSegment.vehicleTypeCode = vs.getVehicleTypeCode();
                rowSegment.line = vs.getLine();
                rowSegment.label = formatSegmentLabel(section, vs);
                rowSegment.icon = vs.getIcon();
                rowSegment.rowType = 2; // Verkehrsmittel
                tempRows.add(rowSegment);

                RowItem rowInfo = new RowItem();
                // The info row is only added when the section label has text.
                if (StringUtils2.isNotEmpty(section.getLabel())) {
                    rowInfo.section = section;
                    rowInfo.info = section.getLabel();
                    rowInfo.rowType = 3; // Info
                    tempRows.add(rowInfo);
                }

                Vector<TimedLocationRecord> vias = section.getVias();
                for (TimedLocationRecord via : vias) {
                    RowItem rowVia = new RowItem();
                    rowVia.section = section;
                    rowVia.destinationName = via.getDisplayName();
                    rowVia.rowType = 15; // Zwischenhalt
                    // Via times are optional; a missing real or planned time leaves those fields
                    // unset.
                    if (via.getDateTime() != null) {
                        rowVia.arrivalTime = DateUtil.formatTime(via
                                .getDateTime());
                        rowVia.arrivalDate = DateUtil.formatDotDate(via
                                .getDateTime());
                    }
                    if (via.getDateTimePlanned() != null) {
                        rowVia.plannedArrivalTime = DateUtil.formatTime(via
                                .getDateTimePlanned());
                        rowVia.plannedArrivalDate = DateUtil.formatDotDate(via
                                .getDateTimePlanned());
                    }
                    tempRows.add(rowVia);
                }

                RowItem rowStop = new RowItem();
                rowStop.section = section;
                rowStop.destinationName = section.getTo().getDisplayName();
                rowStop.arrivalTime = DateUtil.formatTime(section.getToTime());
                rowStop.arrivalDate = DateUtil.formatDotDate(section.getToTime());
                rowStop.plannedArrivalTime = DateUtil.formatTime(section
                        .getToTimePlanned());
                rowStop.plannedArrivalDate = DateUtil.formatDotDate(section
                        .getToTimePlanned());
                rowStop.rowType = 4; // Ziel

                tempRows.add(rowStop);

            }

            // Ziel und folgenden Start zu einer Umstiegszeile zusammenfassen
            for (int i = 0; i < tempRows.size(); i++) {
                // Info and via rows come before each destination, so a destination is directly
                // followed by the next section's start. Example: sections A-B and B-C give start
                // A, vehicle, dest B, start B, vehicle, dest C, which becomes start A, vehicle,
                // transfer B, vehicle, dest C. The transfer row keeps the arrival of the first
                // section and takes the departure and nextSection of the second.
                RowItem rit = tempRows.get(i);
                if (rit.rowType == 4) {
                    if ((i + 1) < tempRows.size()
                            && tempRows.get(i + 1).rowType == 1) {
                        RowItem rs = tempRows.get(i + 1);
                        rit.rowType = 5; // Umstieg
                        rit.startDate = rs.startDate;
                        rit.startTime = rs.startTime;
                        rit.plannedStartDate = rs.plannedStartDate;
                        rit.plannedStartTime = rs.plannedStartTime;
                        rit.startName = rs.startName;
                        rit.nextSection = rs.section;
                        rows.add(rit);
                        // Skips the start row that was just merged into the transfer row.
                        i++;
                        continue;
                    } else {
                        rows.add(rit);
                    }
                } else {
                    rows.add(rit);
                }
            }

        } else {// alternativ zu wenig Auskunft
            // Reached when the earlier or later button moved the index out of range. Below 0 the
            // search starts from the earlier time of the first connection, otherwise from the
            // later time of the last one, and the index is clamped before the new query starts.
            if (index < 0) {
                JourneyRequestHelper.setDateTime(((Connection2) JourneyRequestHelper
                        .getConnections().elementAt(0)).getEarlierTime());
                index = 0;
            } else {
                JourneyRequestHelper.setDateTime(((Connection2) JourneyRequestHelper
                        .getConnections().elementAt(size - 1)).getLaterTime());
                index = size - 1;
            }

            JourneyRequestHelper.setSelectedIndex(index);

            // The rows stay empty until the query result arrives in onResult.
            startQuery();
        }
    }

    /**
     * Builds one row per section, holding both start and arrival; it replaces the rows list rather
     * than clearing it.
     */
    private void buildSimpleRows() {
        rows = new ArrayList();

        int index = JourneyRequestHelper.getSelectedIndex();
        int size = JourneyRequestHelper.getConnections().size();
        if (index >= 0 && index < size) {
            Vector<RouteSection> sections = ((Connection2) JourneyRequestHelper
                    .getConnections().elementAt(index)).getStops();

            Iterator<RouteSection> itSection = sections.iterator();

            while (itSection.hasNext()) {
                RouteSection section = itSection.next();
                VehicleSegment vs = section.getTransport();
                RowItem row = new RowItem();
                row.section = section;
                row.startName = section.getFrom().getDisplayName();
                row.startDate = DateUtil.formatDotDate(section.getFromTime());
                row.startTime = DateUtil.formatTime(section.getFromTime());

                row.plannedStartDate = DateUtil.formatDotDate(section
                        .getFromTimePlanned());
                row.plannedStartTime = DateUtil.formatTime(section
                        .getFromTimePlanned());

                row.destinationName = section.getTo().getDisplayName();
                row.arrivalTime = DateUtil.formatTime(section.getToTime());
                row.arrivalDate = DateUtil.formatDotDate(section.getToTime());

                row.plannedArrivalTime = DateUtil.formatTime(section
                        .getToTimePlanned());
                row.plannedArrivalDate = DateUtil.formatDotDate(section
                        .getToTimePlanned());

                // Same label rule as formatSegmentLabel.
                if (vs.getVehicleTypeCode() == -1) {
                    double meters = 0;
                    if (row.section.getFrom().getLocation() != null
                            && row.section.getTo().getLocation() != null) {
                        meters = getDuration(section);
                    }

                    row.label = vs.getVehicleType() + " ("
                            + vs.getDuration() + " "
                            + getString(R.string.relZeit_Minuten);
                    if (meters > 0) {
                        row.label += ", " + (int) (meters * 1000) + " m";
                    }
                    row.label += ")";
                } else {
                    row.label = vs.getVehicleType();
                }

                row.icon = vs.getIcon();
                row.line = vs.getLine();
                row.direction = vs.getDirection();
                row.info = section.getLabel();

                rows.add(row);
            }

        } else {// alternativ zu wenig Auskunft
            // Same out-of-range handling as in buildDetailedRows.
            if (index < 0) {
                JourneyRequestHelper.setDateTime(((Connection2) JourneyRequestHelper
                        .getConnections().elementAt(0)).getEarlierTime());
                index = 0;
            } else {
                JourneyRequestHelper.setDateTime(((Connection2) JourneyRequestHelper
                        .getConnections().elementAt(size - 1)).getLaterTime());
                index = size - 1;
            }

            JourneyRequestHelper.setSelectedIndex(index);

            startQuery();
        }
    }

    @Override
    protected String getLogTag() {
        return "VBAVerbindung";
    }

    @Override
    public void onResult(final String result) {

        // With no connections at all, the pending message from JourneyRequestHelper is shown in an
        // error dialog and no rows are built.
        if (JourneyRequestHelper.getConnections().size() == 0) {
            showErrorDialog(JourneyRequestHelper.takePendingMessage(),
                    getString(R.string.err_keine_Ergebnisse));
            return;
        }

        // Rows come first and views second, because setupViews wraps the current rows list in a
        // new adapter.
        reloadRows();
        setupViews();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);

        if (dialog == infoDialog) {
            // do nothing
        } else if (dialog == dialog5) {
            // When isFurtherUnchecked is false, the DO_NOT_SHOW_VBA_SOFORT preference is set; this
            // is the same key that onClick(View) passes to showMessageDialogOnce.
            if (!((HtdDialog) dialog5).isFurtherUnchecked()) {
                SharedPreferences settings = getActivity()
                        .getSharedPreferences("HTD", Context.MODE_PRIVATE);
                SharedPreferences.Editor retEditor = settings.edit();
                retEditor.putBoolean("DO_NOT_SHOW_VBA_SOFORT", true);
                retEditor.commit();
            }
            // Only the positive button continues to the result screen.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                JourneyRequestHelper.showResult((HTDActivity) getActivity(),
                        false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Start/End location
        if (v.getId() == R.id.start_ziel) {
            showFragment(JourneyRequestHelper.getTabFragment(10));
        } // Buy
        else if (v.getId() == R.id.continue_btn) {
            // The configured text and the favorites hint are joined with a newline only when the
            // configured text is non-empty.
            String msg = ConfigManager.getInstance(getActivity())
                    .getTextBeforeBuyFromInfo();
            if (msg.length() != 0) {
                msg += "\n";
            }
            msg += getString(R.string.hint_favoriten);
            dialog5 = HtdDialog.showMessageDialogOnce(
                    getActivity(),
                    getString(R.string.title_Informations),
                    msg,
                    R.drawable.ic_dialog_info,
                    R.string.polish_command_ok,
                    this, true, "DO_NOT_SHOW_VBA_SOFORT");
            // A null dialog means no hint is shown, so the result screen opens at once.
            if (dialog5 == null) {
                JourneyRequestHelper.showResult((HTDActivity) getActivity(),
                        false);
                return;
            }
        } // Previous and next connection
        else if (v.getId() == R.id.btn_frueher) {
            // Moving the index may step outside the list; reloadRows then starts an earlier or
            // later query instead of building rows.
            int index = JourneyRequestHelper.getSelectedIndex();
            index--;
            JourneyRequestHelper.setSelectedIndex(index);
            reloadRows();
            setupViews();

        } else if (v.getId() == R.id.btn_spaeter) {
            int index = JourneyRequestHelper.getSelectedIndex();
            index++;
            JourneyRequestHelper.setSelectedIndex(index);
            reloadRows();
            setupViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            config = (VbaConfig) savedInstanceState
                    .getSerializable("keyVbaConfig");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.screen_vba_verbindung, container,
                false);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The row is read from whichever adapter setupViews attached.
        RowItem row = null;
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof VerbindungAdapter) {
            row = (RowItem) ((VerbindungAdapter) listView.getAdapter())
                    .getItem(position);
        } else if (adapter instanceof VbaConnectionAdapter) {
            row = (RowItem) ((VbaConnectionAdapter) listView.getAdapter())
                    .getItem(position);
        }

        // An info text takes priority. Otherwise a walking section (code -1) opens a map when both
        // end locations exist and the network is up, and any other row of type 2 toggles its
        // section's selected state.
        if (row.info != null && row.info.length() != 0) {
            showInfo(row.info, false);
        } else if (row.section.getTransport().getVehicleTypeCode() == -1) {
            // Zu Fuss: Karte oeffnen
            if (row.section.getFrom().getLocation() != null
                    && row.section.getTo().getLocation() != null) {
                if (isNetworkConnected()) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse(buildMapsUrl(row.section))));
                } else {
                    showErrorDialog(
                            getString(R.string.msg_InternetNichtVerfuegbar),
                            "Internet nicht verfuegbar");
                }
            }
        } else {
            // Only the detailed rows set type 2, and those are shown with VbaConnectionAdapter,
            // which the cast here relies on.
            if (row.rowType == 2) {
                row.section.setSelected(!row.section.isSelected());
                ((VbaConnectionAdapter) listView.getAdapter())
                        .notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.menu_VBA));

        LocationRecord start = JourneyRequestHelper.getStart();
        LocationRecord dest = JourneyRequestHelper.getDestination();

        TextView tvLabelStart = (TextView) findView(R.id.tv_Start);
        TextView tvLabelDestination = (TextView) findView(R.id.tv_Ziel);

        tvLabelStart.setText(start.getDisplayName());
        tvLabelDestination.setText(dest.getDisplayName());

        // Rebuilds rows and views from the connections JourneyRequestHelper already holds;
        // onResult does not read its string argument.
        this.onResult("generic.AuskunftProzess");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the config across recreation; onStart later reads it from the arguments again.
        outState.putSerializable("keyVbaConfig", config);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Requires arguments that carry the config under keyVbaConfig.
        config = (VbaConfig) getArguments().getSerializable("keyVbaConfig");
    }

}

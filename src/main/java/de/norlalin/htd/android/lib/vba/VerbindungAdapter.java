/*
 * Binds RowItem entries to the one-row-per-section list layout, showing start and arrival times
 * and names, the vehicle label and direction, an optional info text and status icons. getView
 * inflates or reuses a row view and its RowViewHolder, then bindRow fills it. Rows whose section
 * has planned times go to bindCompactRow, which depends on the VbaConfig passed to the
 * constructor.
 */
package de.norlalin.htd.android.lib.vba;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.RouteSection;
import de.norlalin.htd.android.lib.util.DateUtil;

import java.util.Calendar;
import java.util.List;

public class VerbindungAdapter extends ArrayAdapter {
    Context context;

    /**
     * Read only in bindCompactRow, so it must be non-null whenever a section has planned times.
     */
    VbaConfig config = null;

    public VerbindungAdapter(Context context, List objects, VbaConfig config) {
        super(context, R.layout.vbaverbindung_list_row, objects);
        this.context = context;
        this.config = config;
    }

    /**
     * Binden der detailierten Verbindung-Zeile ausgefuellt mit wirklichen
     * Nutzdaten.
     */
    private RowViewHolder bindRow(RowItem row, RowViewHolder holder) {

        // Real times are written first; bindCompactRow may overwrite them with planned times.
        RouteSection section = row.section;

        holder.icon.setImageResource(row.icon);

        holder.startTime.setText(row.startTime);
        holder.arrivalTime.setText(row.arrivalTime);

        if (section.hasPlannedTime()) {
            holder = bindCompactRow(row, holder);
        } else {
            holder.liveIcon.setVisibility(View.GONE);
            hideDifferenceViews(holder);
        }

        // Hinweise an Start- und Zielnamen, ausser bei Fusswegen
        String from = row.startName;
        String to = row.destinationName;
        // Stop notes are added in brackets, e.g. name A with notes N gives "A (N)". Walking
        // sections (code -1) get no notes.
        if (section.getFrom().getNotes() != ""
                && section.getFrom().getNotes() != ""
                && section.getTransport().getVehicleTypeCode() != -1) {
            from = from + " (" + section.getFrom().getNotes() + ")";
        }
        if (section.getTo().getNotes() != "" && section.getTo().getNotes() != ""
                && section.getTransport().getVehicleTypeCode() != -1) {
            to = to + " (" + section.getTo().getNotes() + ")";
        }
        holder.startName.setText(from);

        String label = "";
        if (row.label != null && row.label.length() > 0) {
            label += row.label;
        }

        // The line is appended directly after the label, with no separator.
        label += row.line;
        holder.typeLabel.setText(label);

        holder.direction.setText(row.direction);
        holder.destinationName.setText(to);

        if (row.info != null && row.info.length() > 0) {
            holder.infoIcon.setVisibility(View.VISIBLE);
            holder.info.setVisibility(View.VISIBLE);
            holder.info.setText(row.info);
            // Expanded rows show up to 99 lines ending in an ellipsis; collapsed rows show a
            // single scrolling line.
            if (row.expanded) {
                holder.info.setMaxLines(99);
                holder.info.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                holder.info.setMaxLines(1);
                holder.info
                        .setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
            }
        } else {
            holder.infoIcon.setVisibility(View.GONE);
            holder.info.setVisibility(View.GONE);
        }

        // image indicators
        if (section.getTransport().getVehicleTypeCode() == -1) {
            holder.dirIcon.setVisibility(View.GONE);
            holder.mapAvailIcon.setVisibility(View.GONE);
            if (section.getFrom().getLocation() != null
                    && section.getTo().getLocation() != null) {
                holder.mapAvailIcon.setVisibility(View.VISIBLE);
            }
        } else if (section.getTransport().getVehicleTypeCode() == -2) {
            holder.dirIcon.setVisibility(View.GONE);
            holder.mapAvailIcon.setVisibility(View.GONE);
        } else {
            holder.dirIcon.setVisibility(View.VISIBLE);
            holder.mapAvailIcon.setVisibility(View.GONE);
        }

        return holder;
    }

    /**
     * Writes the minute difference with a plus sign for zero or more: 3 gives "+3", 0 gives "+0"
     * and -2 gives "-2". Only positive values are drawn in red.
     */
    private void setTimeDifference(TextView tv, Calendar p_planned,
            Calendar p_real) {
        long diff = DateUtil.minutesBetween(p_planned, p_real);
        if (diff >= 0) {
            tv.setText("+" + String.valueOf(diff));
        } else {
            tv.setText(String.valueOf(diff));
        }
        if (diff > 0) {
            tv.setTextColor(Color.RED);
        } else {
            tv.setTextColor(Color.parseColor("#00AA00"));
        }
    }

    /**
     * Verstecken zur Anzeige der Abweichungen
     */
    private void hideDifferenceViews(RowViewHolder holder) {
        holder.startTimeDifference.setVisibility(View.GONE);
        holder.arrivalTimeDifference.setVisibility(View.GONE);
    }

    /**
     * Binden der Kurzform der Eintraege
     */
    private RowViewHolder bindCompactRow(RowItem row, RowViewHolder holder) {
        RouteSection section = row.section;

        // With flag32 set, only the live icon is shown. Otherwise planned times replace the real
        // ones and both deviation fields are filled.
        if (config.isFlag32()) {
            holder.liveIcon.setVisibility(View.VISIBLE);
            hideDifferenceViews(holder);
        } else {
            holder.startTime.setText(row.plannedStartTime);
            holder.arrivalTime.setText(row.plannedArrivalTime);

            setTimeDifference(holder.startTimeDifference,
                    section.getFromTime(), section.getFromTimePlanned());
            setTimeDifference(holder.arrivalTimeDifference,
                    section.getToTime(), section.getToTimePlanned());
            holder.liveIcon.setVisibility(View.GONE);
        }

        return holder;
    }

    @Override
    public View getView(int position, View p_convertView, ViewGroup p_parent) {

        RowViewHolder holder = null;
        View rowView = p_convertView;

        // Holder pattern: a new view has its child views looked up once and the holder is stored
        // as its tag, while a recycled view hands back the holder it already stores.
        if (p_convertView == null) {
            rowView = LayoutInflater.from(context).inflate(
                    R.layout.vbaverbindung_list_row, null);

            holder = new RowViewHolder(this);
            holder.icon = (ImageView) rowView
                    .findViewById(R.id.vbaverbindung_list_row_icon);
            holder.startTime = (TextView) rowView
                    .findViewById(R.id.vbaverbindung_list_row_start_time);
            holder.startTimeDifference = (TextView) rowView
                    .findViewById(R.id.vbaverbindung_list_row_start_time_differenz);
            holder.startName = (TextView) rowView
                    .findViewById(R.id.vbaverbindung_list_row_start);
            holder.arrivalTime = (TextView) rowView
                    .findViewById(R.id.vbaverbindung_list_row_arrival_time);
            holder.arrivalTimeDifference = (TextView) rowView
                    .findViewById(R.id.vbaverbindung_list_row_arrival_time_differenz);
            holder.destinationName = (TextView) rowView
                    .findViewById(R.id.vbaverbindung_list_row_destination);
            holder.infoIcon = (ImageView) rowView
                    .findViewById(R.id.vbaverbindung_list_row_info_icon);

            holder.info = (TextView) rowView
                    .findViewById(R.id.vbaverbindung_list_row_info);

            holder.typeLabel = (TextView) rowView
                    .findViewById(R.id.vbaverbindung_list_row_type);

            holder.direction = (TextView) rowView
                    .findViewById(R.id.vbaverbindung_list_row_direction);

            holder.dirIcon = (ImageView) rowView.findViewById(R.id.img_dir);
            holder.mapAvailIcon = (ImageView) rowView
                    .findViewById(R.id.img_map_avail);
            holder.liveIcon = (ImageView) rowView.findViewById(R.id.img_live);

            rowView.setTag(holder);
        } else {
            holder = (RowViewHolder) p_convertView.getTag();
        }

        RowItem item = (RowItem) getItem(position);
        if (item != null) {
            bindRow(item, holder);
        }
        return rowView;
    }

}

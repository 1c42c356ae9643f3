/*
 * Builds the rows of a list showing one connection, one RowItem per row. getView reads each item's
 * rowType and inflates the matching layout (1 first row, 2 vehicle, 3 info, 4 last row, 5 change,
 * 15 via). It fills only that type's holder; the other holders stay null and their fill blocks are
 * skipped. Delays come from setTimeDifference. For every timed row, the isFlag32 value of
 * VbaConfig chooses between a live icon beside the planned time and the actual time with its
 * delay.
 */
package de.norlalin.htd.android.lib.vba;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.VehicleSegment;
import de.norlalin.htd.android.lib.dbobj.TimedLocationRecord;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.StringUtils2;

import java.util.Calendar;
import java.util.List;

public class VbaConnectionAdapter extends ArrayAdapter {

	VbaConfig options;
	Context context;
	public boolean expanded = false;

	public VbaConnectionAdapter(Context context, List items, VbaConfig opts) {
		super(context, R.layout.vbaverbindung_list_row, items);
		this.context = context;
		this.options = opts;
	}

	/**
	 * Delay text that also prints "+0" for an on-time stop, used by first, last and change rows.
	 */
	private void showTimeDifference(TextView textView, Calendar t1, Calendar t2) {
		setTimeDifference(textView, t1, t2, true);
	}

	/**
	 * Writes DateUtil.minutesBetween(t1, t2) as signed minutes and colours it; callers pass the
	 * actual time first and the planned time second. A positive result gets a plus sign and red,
	 * e.g. 3 gives "+3". A negative one keeps the minus from String.valueOf and turns green, e.g.
	 * -2 gives "-2". Zero gives "+0", or empty text when showZero is false, and shares the green
	 * of early times.
	 */
	private void setTimeDifference(TextView textView, Calendar t1, Calendar t2, boolean showZero) {
		long ms = DateUtil.minutesBetween(t1, t2);
		if (ms == 0) {
			if (showZero) {
				textView.setText("+" + String.valueOf(ms));
			} else {
				textView.setText("");
			}
		} else if (ms > 0) {
			textView.setText("+" + String.valueOf(ms));
		} else {
			textView.setText("" + String.valueOf(ms));
		}
		if (ms > 0) {
			textView.setTextColor(Color.RED);
		} else {
			textView.setTextColor(0xFF00AA00);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		FirstRowHolder firstrowHolder = null;
		InfoRowHolder infoRowHolder = null;
		LastRowHolder lastrowHolder = null;
		ChangeRowHolder changerowHolder = null;
		VehicleRowHolder vehiclerowHolder = null;
		ViaRowHolder viarowHolder = null;

		// Every list item must be a RowItem; anything else throws ClassCastException here.
		RowItem rowItem = (RowItem) getItem(position);

		// Each branch inflates a new view on every call with a null parent, so the layout root's
		// own layout parameters are dropped.
		if (rowItem.rowType == 1) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.vbaverbindung_list_firstrow, null);

			firstrowHolder = new FirstRowHolder(this);
			firstrowHolder.icon = (ImageView) rowView.findViewById(R.id.vbaverbindung_list_row_icon);
			firstrowHolder.startTime = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_start_time);
			firstrowHolder.startTimeDifference = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_start_time_differenz);
			firstrowHolder.startName = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_start);
			firstrowHolder.startLiveIcon = (ImageView) rowView.findViewById(R.id.vbaverbindung_list_row_start_icon_live);

		} else if (rowItem.rowType == 2) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.vbaverbindung_list_vehiclerow, null);

			vehiclerowHolder = new VehicleRowHolder(this);
			vehiclerowHolder.icon = (ImageView) rowView.findViewById(R.id.vbaverbindung_list_row_icon);
			vehiclerowHolder.type = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_type);
			vehiclerowHolder.direction = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_direction);
			vehiclerowHolder.mapIcon = (ImageView) rowView.findViewById(R.id.img_map_avail);
		} else if (rowItem.rowType == 3) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.vbaverbindung_list_inforow, null);

			infoRowHolder = new InfoRowHolder(this);
			infoRowHolder.info = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_info);
			infoRowHolder.infoIcon = (ImageView) rowView.findViewById(R.id.vbaverbindung_list_row_info_icon);
		} else if (rowItem.rowType == 5) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.vbaverbindung_list_changerow, null);

			changerowHolder = new ChangeRowHolder(this);
			changerowHolder.startTime = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_start_time);
			changerowHolder.startTimeDifference = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_start_time_differenz);
			changerowHolder.startLiveIcon = (ImageView) rowView.findViewById(R.id.vbaverbindung_list_row_start_icon_live);
			changerowHolder.arrivalTime = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_arrival_time);
			changerowHolder.arrivalTimeDifference = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_arrival_time_differenz);
			changerowHolder.startName = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_start);
			changerowHolder.destinationLiveIcon = (ImageView) rowView.findViewById(R.id.vbaverbindung_list_row_destination_icon_live);
		} else if (rowItem.rowType == 15) {
			// With no vias the item still takes a list position, so a hidden empty row is returned
			// and no holder is created.
			if (!rowItem.section.getVias().isEmpty()) {
				LayoutInflater inflater = LayoutInflater.from(context);
				rowView = inflater.inflate(R.layout.vbaverbindung_list_viarow, null);
				rowView.setVisibility(View.VISIBLE);

				viarowHolder = new ViaRowHolder(this);
				viarowHolder.icon = (ImageView) rowView.findViewById(R.id.vbaverbindung_list_row_icon);
				viarowHolder.arrivalTime = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_arrival_time);
				viarowHolder.arrivalTimeDifference = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_arrival_time_differenz);
				viarowHolder.destinationName = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_destination);
				// Only the section's first via is shown in this row.
				viarowHolder.position = 0;
				viarowHolder.destinationLiveIcon = (ImageView) rowView.findViewById(R.id.vbaverbindung_list_row_destination_icon_live);
			} else {
				LayoutInflater inflater = LayoutInflater.from(context);
				rowView = inflater.inflate(R.layout.vbaverbindung_list_emptyrow, null);
				rowView.setVisibility(View.GONE);
			}

		} else if (rowItem.rowType == 4) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.vbaverbindung_list_lastrow, null);

			lastrowHolder = new LastRowHolder(this);
			lastrowHolder.icon = (ImageView) rowView.findViewById(R.id.vbaverbindung_list_row_icon);
			lastrowHolder.arrivalTime = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_arrival_time);
			lastrowHolder.arrivalTimeDifference = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_arrival_time_differenz);
			lastrowHolder.destinationName = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_destination);
			lastrowHolder.destinationLiveIcon = (ImageView) rowView.findViewById(R.id.vbaverbindung_list_row_destination_icon_live);
		} else {
			// unknown row type: the passed view is returned unchanged
			rowView = convertView;
		}

		// Kopfzeile
		if (firstrowHolder != null) {

			// The planned start time is the default text; it is swapped for rowItem.startTime only
			// when live data exists and the flag is off.
			firstrowHolder.startTime.setText(rowItem.plannedStartTime);
			String key = rowItem.startName;
			// The from location's description is appended in brackets unless it is empty or
			// vehicleTypeCode is -1, e.g. name "Central" with description "Platform 3" gives
			// "Central (Platform 3)". getFrom() and its description must be non-null.
			if (rowItem.section.getFrom().getDescription().length() != 0 && rowItem.section.getFrom().getDescription().length() != 0 && rowItem.vehicleTypeCode != -1) {
				key += " (" + rowItem.section.getFrom().getDescription() + ")";
			}
			firstrowHolder.startName.setText(key);
			firstrowHolder.startLiveIcon.setVisibility(View.GONE);
			firstrowHolder.startTimeDifference.setVisibility(View.GONE);
			// hasPlannedTime decides whether live data is shown at all; with the flag set only the
			// icon appears beside the planned time, otherwise the actual time and its delay
			// replace it.
			if (rowItem.section.hasPlannedTime()) {
				if (options.isFlag32()) {
					firstrowHolder.startLiveIcon.setVisibility(View.VISIBLE);
				} else {
					firstrowHolder.startTime.setText(rowItem.startTime);
					showTimeDifference(firstrowHolder.startTimeDifference, rowItem.section.getFromTime(), rowItem.section.getFromTimePlanned());
					firstrowHolder.startTimeDifference.setVisibility(View.VISIBLE);
				}
			}
		}

		if (vehiclerowHolder != null) {
			vehiclerowHolder.direction.setText(rowItem.direction);
			vehiclerowHolder.icon.setImageResource(rowItem.icon);
			// The label is the type prefix, then the line when it is non-empty, then lineSuffix.
			// For code -1 with a line the map icon replaces the direction text; when the line is
			// empty the map icon keeps the layout's visibility.
			StringBuffer sb = new StringBuffer();
			sb.append(VehicleSegment.getPrefix(rowItem.vehicleTypeCode));
			if (StringUtils2.isNotEmpty(rowItem.line)) {
				sb.append(rowItem.line);
				if(rowItem.vehicleTypeCode == -1) {
					vehiclerowHolder.mapIcon.setVisibility(View.VISIBLE);
					vehiclerowHolder.direction.setVisibility(View.GONE);
				} else {
					vehiclerowHolder.mapIcon.setVisibility(View.GONE);
				}
			}
			sb.append(rowItem.lineSuffix);
			vehiclerowHolder.type.setText(sb.toString());
		}

		if (infoRowHolder != null) {
			// Only the text is set; the info icon keeps whatever the layout gives it.
			infoRowHolder.info.setText(rowItem.info);
		}

		// Worked out for every row type, so rowItem.section and its destination location must be
		// non-null even for first, info and vehicle rows.
		String destination = rowItem.destinationName;

		// Same bracket rule as the start name, applied to the to location; last, change and via
		// rows display this text.
		if (rowItem.section.getTo().getDescription().length() != 0 && rowItem.section.getTo().getDescription().length() != 0 && rowItem.vehicleTypeCode != -1) {
			destination += " (" + rowItem.section.getTo().getDescription() + ")";
		}

		if (lastrowHolder != null) {
			// Mirrors the first row with arrival fields: planned arrival by default, actual
			// arrival and delay from getToTime and getToTimePlanned when live data exists and the
			// flag is off.
			lastrowHolder.arrivalTime.setText(rowItem.plannedArrivalTime);
			lastrowHolder.destinationName.setText(destination);

			lastrowHolder.destinationLiveIcon.setVisibility(View.GONE);
			lastrowHolder.arrivalTimeDifference.setVisibility(View.GONE);
			if (rowItem.section.hasPlannedTime()) {
				if (options.isFlag32()) {
					lastrowHolder.destinationLiveIcon.setVisibility(View.VISIBLE);
				} else {
					lastrowHolder.arrivalTime.setText(rowItem.arrivalTime);
					showTimeDifference(lastrowHolder.arrivalTimeDifference, rowItem.section.getToTime(), rowItem.section.getToTimePlanned());
					lastrowHolder.arrivalTimeDifference.setVisibility(View.VISIBLE);
				}
			}

		}

		if (changerowHolder != null) {

			// A change row joins two sections: its name and arrival half come from the current
			// section, its departure half from rowItem.nextSection, which must be non-null for
			// type 5.
			changerowHolder.startName.setText(destination);
			changerowHolder.arrivalTime.setText(rowItem.plannedArrivalTime);
			// Unlike first and last rows, the icons are hidden with INVISIBLE, so they keep their
			// space and the row does not shift when one appears.
			changerowHolder.destinationLiveIcon.setVisibility(View.INVISIBLE);
			changerowHolder.arrivalTimeDifference.setVisibility(View.GONE);
			if (rowItem.section.hasPlannedTime()) {
				if (options.isFlag32()) {
					changerowHolder.destinationLiveIcon.setVisibility(View.VISIBLE);
				} else {
					changerowHolder.arrivalTime.setText(rowItem.arrivalTime);
					showTimeDifference(changerowHolder.arrivalTimeDifference, rowItem.section.getToTime(), rowItem.section.getToTimePlanned());
					changerowHolder.arrivalTimeDifference.setVisibility(View.VISIBLE);
				}
			}

			changerowHolder.startTime.setText(rowItem.plannedStartTime);
			changerowHolder.startLiveIcon.setVisibility(View.INVISIBLE);
			changerowHolder.startTimeDifference.setVisibility(View.GONE);
			// Departure of the next section, not the current one, drives the start time and its
			// delay.
			if (rowItem.nextSection.hasPlannedTime()) {
				if (options.isFlag32()) {
					changerowHolder.startLiveIcon.setVisibility(View.VISIBLE);
				} else {
					changerowHolder.startTime.setText(rowItem.startTime);
					showTimeDifference(changerowHolder.startTimeDifference, rowItem.nextSection.getFromTime(), rowItem.nextSection.getFromTimePlanned());
					changerowHolder.startTimeDifference.setVisibility(View.VISIBLE);
				}
			}

		}

		if (viarowHolder != null) {
			if (!rowItem.section.getVias().isEmpty()) {
				viarowHolder.destinationName.setText(destination);
				TimedLocationRecord vias = (TimedLocationRecord) rowItem.section.getVias().get(viarowHolder.position);

				// Without a planned via time nothing timed is shown, only the section's
				// destination text.
				if (vias.getDateTimePlanned() == null) {
					viarowHolder.arrivalTime.setVisibility(View.GONE);
					viarowHolder.destinationLiveIcon.setVisibility(View.GONE);
					viarowHolder.arrivalTimeDifference.setVisibility(View.GONE);
				} else {
					// The planned time shows first. An actual time adds the live icon and, with
					// the flag set, replaces the planned time and hides the delay; otherwise the
					// delay is written with showZero false, so an on-time via shows empty delay
					// text. Without an actual time the delay view keeps the layout's visibility.
					viarowHolder.arrivalTime.setText(DateUtil.formatTime(vias.getDateTimePlanned()));

					if (vias.getDateTime() != null) {
						viarowHolder.destinationLiveIcon.setVisibility(View.VISIBLE);
						if(options.isFlag32()) {
							viarowHolder.arrivalTime.setText(DateUtil.formatTime(vias.getDateTime()));
							viarowHolder.arrivalTimeDifference.setVisibility(View.GONE);
						} else {
							setTimeDifference(viarowHolder.arrivalTimeDifference, vias.getDateTime(), vias.getDateTimePlanned(), false);
						}
					}
				}
			}
		}

		return rowView;
	}
}

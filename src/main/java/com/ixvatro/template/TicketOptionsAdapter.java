/*
 * Adapts the options of one ticket to plain TextView rows, each showing the option's title
 * resource and its current selection. A null option list counts as zero rows.
 */
package com.ixvatro.template;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.TicketOption;

import java.text.DateFormat;
import java.util.Date;

/**
 * One row per option of the ticket, in the order of ticket.getTicketOptions(): the option's title
 * and the data selected for it so far ("-" while none is).
 */
public class TicketOptionsAdapter extends BaseAdapter {

	private final Context context;
	private final Ticket ticket;

	public TicketOptionsAdapter(Context context, Ticket ticket) {
		this.context = context;
		this.ticket = ticket;
	}

	@Override
	public int getCount() {
		return ticket.getTicketOptions() == null ? 0 : ticket.getTicketOptions().size();
	}

	@Override
	public TicketOption getItem(int position) {
		return ticket.getTicketOptions().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is a TextView; anything else is replaced by a new
		// one.
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		row.setPadding(10, 15, 10, 15);
		TicketOption to = getItem(position);
		String value;
		if (to.selectedData == null) {
			value = "-";
		} else if (to.selectedData instanceof Date) {
			// Dates of type "time" show only the short time; other dates use the default date
			// format. The option's type must not be null, or equals throws.
			DateFormat format = to.type.equals("time") ? DateFormat.getTimeInstance(DateFormat.SHORT) : DateFormat.getDateInstance();
			value = format.format((Date) to.selectedData);
		} else {
			value = to.selectedData.toString();
		}
		// For example, an option titled "Date" with nothing selected shows "Date: -".
		row.setText(context.getString(to.titleResId) + ": " + value);
		return row;
	}
}

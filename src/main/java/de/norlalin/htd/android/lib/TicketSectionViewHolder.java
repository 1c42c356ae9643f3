/*
 * Keeps the title, icon and count views of one ticket-section row, so recycled rows need no new
 * view lookups.
 */
package de.norlalin.htd.android.lib;

import android.widget.ImageView;
import android.widget.TextView;

public class TicketSectionViewHolder {
	public TextView titleView;
	public ImageView iconView;
	public TextView countView;

	final TicketSectionAdapter adapter;

	public TicketSectionViewHolder(TicketSectionAdapter adapter) {
		this.adapter = adapter;
		this.titleView = null;
		this.countView = null;
		this.iconView = null;
	}
}

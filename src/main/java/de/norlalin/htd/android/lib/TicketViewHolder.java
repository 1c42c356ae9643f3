/*
 * Holds the four child views of one ticket row, so TicketListAdapter can fetch them again through
 * the row's tag instead of searching the row.
 */
package de.norlalin.htd.android.lib;

import android.widget.ImageView;
import android.widget.TextView;

public class TicketViewHolder
{
	final TicketListAdapter adapter;
	public TextView titleView;
	public TextView subtitleView;
	public ImageView statusIcon;
	public TextView detailView;

	public TicketViewHolder(final TicketListAdapter adapter)
	{
		this.adapter = adapter;
		titleView = null;
		subtitleView = null;
		statusIcon = null;
		detailView = null;
	}

}

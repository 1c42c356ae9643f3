/*
 * Shows an entry's extra text in a dialog when the info button on its row is tapped.
 */
package de.norlalin.htd.android.lib;

import android.app.AlertDialog;
import android.view.View;

import de.norlalin.htd.android.lib.util.TicketEntry;

class ItemInfoClickListener implements View.OnClickListener
{
	final RegionListAdapter adapter;
	final TicketEntry entry;

	ItemInfoClickListener(RegionListAdapter regionlistadapter, TicketEntry ticketentry)
	{
		this.adapter = regionlistadapter;
		this.entry = ticketentry;
	}

	@Override
	public void onClick(View view)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
		// The dialog cannot be cancelled with back or an outside touch, so the OK button is the
		// only way to close it.
		builder.setMessage(entry.getExtra()).setCancelable(false).setPositiveButton("OK", new CancelDialogClickListener(this));
		AlertDialog alertdialog = builder.create();
		alertdialog.show();
	}
}

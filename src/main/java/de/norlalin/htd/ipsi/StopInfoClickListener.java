/*
 * Shows a TicketEntry's extra text in an alert dialog when the info button of its row is clicked,
 * building the dialog with the adapter's context.
 */
package de.norlalin.htd.ipsi;

import android.app.AlertDialog;
import android.view.View;

import de.norlalin.htd.android.lib.util.TicketEntry;

class StopInfoClickListener implements View.OnClickListener
{
    final RegionListAdapter adapter;
	final TicketEntry stop;

    StopInfoClickListener(RegionListAdapter adapter, TicketEntry currentStop)
    {
        this.adapter = adapter;
	    stop = currentStop;
    }

    public void onClick(View v)
    {
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(adapter.context);

        // Not cancelable, so back presses and outside taps are ignored; only the OK button, which
        // cancels the dialog, closes it.
        alertDialogBuilder
                .setMessage(stop.getExtra())
                .setCancelable(false)
                .setPositiveButton("OK", new InfoDialogCancelListener(this));

	    AlertDialog alertDialog = alertDialogBuilder.create();

	    alertDialog.show();
    }
}

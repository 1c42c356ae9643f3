/*
 * Closes the stop info dialog by cancelling it when its button is clicked; StopInfoClickListener
 * installs it as the OK handler.
 */
package de.norlalin.htd.ipsi;

import android.content.DialogInterface;

class InfoDialogCancelListener implements DialogInterface.OnClickListener
{
    final StopInfoClickListener infoClickListener;

    InfoDialogCancelListener(StopInfoClickListener infoClickListener)
    {
        this.infoClickListener = infoClickListener;
    }

    public void onClick(DialogInterface dialog, int id)
    {
        dialog.cancel();
    }
}

/*
 * Handles a dialog button click by cancelling the dialog, which closes it and fires any cancel
 * listener the dialog has.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
	
    final ProductSelectionFragment fragment;
	
    CancelDialogListener(ProductSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        dialog.cancel();
    }
}

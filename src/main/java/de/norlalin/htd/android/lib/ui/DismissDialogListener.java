/*
 * Dialog button handler that only dismisses the dialog it is attached to; RequestPinFragment uses
 * it as the OK action of its error dialog.
 */
package de.norlalin.htd.android.lib.ui;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final RequestPinFragment fragment;
    DismissDialogListener(RequestPinFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}

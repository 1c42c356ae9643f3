/*
 * Handles the AGB dialog for SelectPaymentFragment, reading the checkbox from the clicked dialog
 * itself cast to HtdDialog. The positive button with the box ticked records acceptance and retries
 * startPurchase; the dialog is always dismissed.
 */
package de.norlalin.htd.android.lib.ui;

import android.content.DialogInterface;

import de.norlalin.htd.android.lib.util.HtdDialog;

class SelectPaymentConfirmListener implements DialogInterface.OnClickListener {

    final SelectPaymentFragment fragment;

    SelectPaymentConfirmListener(SelectPaymentFragment fragment) {
        super();
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        if (i == -1 && ((HtdDialog) dialoginterface).getAgbChecked()) {
            fragment.acceptAgb();
            fragment.startPurchase();
        }
        dialoginterface.dismiss();
    }

}

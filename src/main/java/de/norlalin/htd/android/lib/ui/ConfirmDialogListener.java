/*
 * Handles the AGB dialog opened by LoginRegisterFragment.startPurchase. The positive button with
 * the box checked records acceptance and retries the purchase; the dialog is always dismissed.
 */
package de.norlalin.htd.android.lib.ui;

import android.content.DialogInterface;

class ConfirmDialogListener implements DialogInterface.OnClickListener {

    final LoginRegisterFragment fragment;

    ConfirmDialogListener(LoginRegisterFragment fragment) {
        super();
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        // The checkbox state comes from the fragment's stored credentialsPrompt, not from the
        // dialog passed in; -1 is DialogInterface.BUTTON_POSITIVE.
        if (i == -1 && fragment.credentialsPrompt.getAgbChecked()) {
            fragment.acceptAgb();
            fragment.startPurchase();
        }
        dialoginterface.dismiss();
    }

}

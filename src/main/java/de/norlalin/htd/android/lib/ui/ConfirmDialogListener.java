package de.norlalin.htd.android.lib.ui;

import android.content.DialogInterface;

class ConfirmDialogListener implements DialogInterface.OnClickListener {

    final LoginRegisterFragment fragment;

    ConfirmDialogListener(LoginRegisterFragment fragment1) {
        super();
        this.fragment = fragment1;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        if (i == -1 && fragment.credentialsPrompt.getAgbChecked()) {
            fragment.acceptAgb();
            fragment.startPurchase();
        }
        dialoginterface.dismiss();
    }

}

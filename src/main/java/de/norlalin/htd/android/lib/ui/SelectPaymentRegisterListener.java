/*
 * Handles a click on SelectPaymentFragment's register button: it logs, then navigates the host to
 * R.id.btn_to_reg. The host must be an HTDActivity, or the cast throws.
 */
package de.norlalin.htd.android.lib.ui;

import android.util.Log;
import android.view.View;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

class SelectPaymentRegisterListener implements View.OnClickListener {

    final SelectPaymentFragment fragment;

    SelectPaymentRegisterListener(SelectPaymentFragment fragment) {
        super();
        this.fragment = fragment;
    }

    public void onClick(View view) {
        Log.i(fragment.getLogTag(), "zur Registrierung");
        ((HTDActivity) fragment.getActivity()).navigateTo(R.id.btn_to_reg);
    }
}

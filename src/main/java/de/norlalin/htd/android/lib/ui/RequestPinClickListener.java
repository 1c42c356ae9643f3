/*
 * Handles a click on SelectPaymentFragment's request-PIN button by calling openRegistration, which
 * opens RequestPinFragment with the entered number.
 */
package de.norlalin.htd.android.lib.ui;

import android.view.View;

class RequestPinClickListener implements View.OnClickListener {

    final SelectPaymentFragment fragment;

    RequestPinClickListener(SelectPaymentFragment fragment) {
        super();
        this.fragment = fragment;
    }

    public void onClick(View view) {
        fragment.openRegistration();
    }
}

/*
 * Handles a click on SelectPaymentFragment's buy button by calling requestPin, which first checks
 * through RegisterTask how the entered number is registered.
 */
package de.norlalin.htd.android.lib.ui;

import android.view.View;

class SelectPaymentBuyListener implements View.OnClickListener {

    final SelectPaymentFragment fragment;

    SelectPaymentBuyListener(SelectPaymentFragment fragment) {
        super();
        this.fragment = fragment;
    }

    public void onClick(View view) {
        fragment.requestPin();
    }
}

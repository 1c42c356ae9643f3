/*
 * Click handler for the card payment button; each click has the owning SelectPaymentFragment2 show
 * a new DirectPaymentCardFragment.
 */
package de.norlalin.htd.android.lib.ui;

import android.view.View;

import de.norlalin.htd.android.lib.DirectPaymentCardFragment;

class CcdClickListener implements View.OnClickListener {
    final SelectPaymentFragment2 fragment;

    CcdClickListener(SelectPaymentFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.showFragment(new DirectPaymentCardFragment());
    }
}

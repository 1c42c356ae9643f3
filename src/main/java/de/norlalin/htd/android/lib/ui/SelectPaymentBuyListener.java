package de.norlalin.htd.android.lib.ui;

import android.view.View;

class SelectPaymentBuyListener implements View.OnClickListener {

    final SelectPaymentFragment fragment;

    SelectPaymentBuyListener(SelectPaymentFragment fragment1) {
        super();
        this.fragment = fragment1;
    }

    public void onClick(View view) {
        fragment.requestPin();
    }
}

package de.norlalin.htd.android.lib.ui;

import android.view.View;

class RequestPinClickListener implements View.OnClickListener {

    final SelectPaymentFragment fragment;

    RequestPinClickListener(SelectPaymentFragment fragment1) {
        super();
        this.fragment = fragment1;
    }

    public void onClick(View view) {
        fragment.openRegistration();
    }
}

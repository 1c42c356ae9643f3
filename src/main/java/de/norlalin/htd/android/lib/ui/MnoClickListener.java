/*
 * Click handler for the MNO button; it delegates to SelectPaymentFragment2.showNextStep, the same
 * step a positive enrichment result takes.
 */
package de.norlalin.htd.android.lib.ui;

import android.view.View;

class MnoClickListener implements View.OnClickListener {
    final SelectPaymentFragment2 fragment;

    MnoClickListener(SelectPaymentFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.showNextStep();
    }
}

package de.norlalin.htd.android.lib;

import android.view.View;

/**
 * Input focus runnable. Focuses given View.
 */
class FocusRunnable implements Runnable {
    /**
     * The view to focus.
     */
    final View target;
    /**
     * The fragment the view belongs to.
     */
    final DirectPaymentCardFragment owner;

    FocusRunnable(DirectPaymentCardFragment owner, View target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public void run() {
        if (owner.isAdded()) {
            target.requestFocus();
        }
    }
}

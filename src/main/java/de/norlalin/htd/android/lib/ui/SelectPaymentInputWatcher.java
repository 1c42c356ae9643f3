/*
 * Re-checks the fragment's input after every text change and sets the buy button's enabled state
 * from isInputValid. The button therefore turns off again when the input becomes too short.
 */
package de.norlalin.htd.android.lib.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Enables the buy button once phone number and PIN are long enough.
 */
public class SelectPaymentInputWatcher implements TextWatcher {

    private final SelectPaymentFragment fragment;

    public SelectPaymentInputWatcher(SelectPaymentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The edited text s is not read; the fragment's own check decides.
        fragment.buyButton.setEnabled(fragment.isInputValid());
    }
}

/*
 * Checkbox listener shared by both RequestPinFragment boxes; each change re-runs isFormValid and
 * enables or disables the PIN request button to match.
 */
package de.norlalin.htd.android.lib.ui;

import android.widget.CompoundButton;

class TermsCheckListener implements CompoundButton.OnCheckedChangeListener {
    final RequestPinFragment fragment;
    TermsCheckListener(RequestPinFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        fragment.requestPinButton.setEnabled(fragment.isFormValid());
    }
}

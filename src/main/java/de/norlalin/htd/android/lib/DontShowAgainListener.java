/*
 * Button listener that saves a "don't show again" choice. On any click it writes true under
 * prefKey in the "HTD" preferences unless the dialog reports isFurtherUnchecked, and then
 * dismisses the dialog. The dialog must be an HtdDialog, or the cast fails.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.norlalin.htd.android.lib.util.HtdDialog;

class DontShowAgainListener implements DialogInterface.OnClickListener {
    final BaseFragment outer;
    final String prefKey;

    DontShowAgainListener(BaseFragment outer, String prefKey) {
        this.outer = outer;
        this.prefKey = prefKey;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        HtdDialog d = (HtdDialog) dialog;
        if (!d.isFurtherUnchecked()) {
            SharedPreferences.Editor editor = outer.getActivity().getSharedPreferences(
                    "HTD", Context.MODE_PRIVATE).edit();
            editor.putBoolean(prefKey, true);
            editor.commit();
        }

        dialog.dismiss();
    }
}

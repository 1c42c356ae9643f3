/*
 * Receives the RegisterTask result for the number checked by SelectPaymentFragment.requestPin; the
 * result string names the user's billing method.
 */
package de.norlalin.htd.android.lib.ui;

import android.util.Log;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.task.RegisterCallback;

final class PhoneCheckListener implements RegisterCallback {
    final SelectPaymentFragment fragment;

    PhoneCheckListener(SelectPaymentFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(String result) {
        Log.i(this.fragment.getLogTag(), "onPruefeTelefonnummerIstRegistriert");
        // BEZ_PREPAID, BEZ_CREDITCARD and BEZ_LEV show an info that another payment method is in
        // use. BEZ_MNO_BILLING activates the user with the current phone and PIN inputs. Any other
        // value shows the not-registered error.
        if (!"BEZ_PREPAID".equals(result) && !"BEZ_CREDITCARD".equals(result) && !"BEZ_LEV".equals(result)) {
            if ("BEZ_MNO_BILLING".equals(result)) {
                this.fragment.activateUser(this.fragment.phoneInput.getText().toString(), this.fragment.pinInput.getText().toString());
            } else {
                this.fragment.showErrorDialog(this.fragment.getString(R.string.mno_user_not_registered), this.fragment.getString(R.string.mno_user_not_registered));
            }
        } else {
            this.fragment.showInfo(this.fragment.getString(R.string.mno_user_has_different_method), false);
        }

    }

    @Override
    public void onFailure() {
        // A failed check is treated like an unknown billing method and shows the same
        // not-registered error.
        fragment.showErrorDialog(fragment.getString(R.string.mno_user_not_registered), fragment.getString(R.string.mno_user_not_registered));
    }


    @Override
    public void onError(String msgError) {
        // The message passed in is not shown; the user gets a short toast with the generic
        // msg_FehlerVerarb text.
        Toast.makeText(this.fragment.getActivity(), this.fragment.getString(R.string.msg_FehlerVerarb), Toast.LENGTH_SHORT).show();
    }
}

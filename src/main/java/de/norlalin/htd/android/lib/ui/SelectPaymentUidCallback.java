/*
 * Receives the activation result started by SelectPaymentFragment.activateUser. An error message
 * resets the "uid" config item to empty and is shown in an error dialog. On success, the phone
 * number is saved as REG_MOB, the PIN is saved if the checkbox is ticked, and the purchase
 * continues through startPurchase.
 */
package de.norlalin.htd.android.lib.ui;

import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

final class SelectPaymentUidCallback implements DownloadListener {

    final SelectPaymentFragment fragment;

    SelectPaymentUidCallback(SelectPaymentFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onResult(String s) {
        String s1 = ProcessDataHandler.takeErrorMessage();
        if (s1.length() != 0) {
            TicketDatabaseHelper.getInstance(this.fragment.getActivity()).setConfigItem("uid", "");
            this.fragment.showErrorDialog(s1, s1);
        } else {
            this.fragment.savePhoneNumber();
            // savePin checks the same checkbox again, so this outer check does not change the
            // outcome.
            if (this.fragment.savePinCheck.isChecked()) {
                this.fragment.savePin();
            }

            this.fragment.startPurchase();
        }
    }

}

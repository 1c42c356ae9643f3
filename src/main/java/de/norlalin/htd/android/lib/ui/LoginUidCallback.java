/*
 * Receives the result of the activation started by LoginRegisterFragment.activateUser. An error
 * message clears the "uid" config item written before the request and is shown in an error dialog.
 * On success, the phone number is saved through LoginFragment.saveRegMobile and the purchase
 * continues with startPurchase.
 */
package de.norlalin.htd.android.lib.ui;

import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

class LoginUidCallback implements DownloadListener {
    final LoginRegisterFragment fragment;

    LoginUidCallback(LoginRegisterFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onResult(String s) {
        String s1 = ProcessDataHandler.takeErrorMessage();
        if (s1.length() != 0) {
            TicketDatabaseHelper.getInstance(fragment.getActivity()).setConfigItem("uid", "");
            fragment.showErrorDialog(s1, s1);
        } else {
            // phoneNumber is the value copied from the input in onCredentialsReady.
            new LoginFragment().saveRegMobile(fragment.getActivity(), fragment.phoneNumber);
            fragment.startPurchase();
        }
    }
}

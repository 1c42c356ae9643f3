/*
 * Receives the end of the purchase process started by LoginRegisterFragment.startPurchase. The
 * response string is ignored and the outcome is read from ProcessDataHandler.takeErrorMessage().
 * Any text is shown in an error dialog with msg_FehlerVerarb; otherwise the host HTDActivity
 * navigates to R.id.btn_GekaufteTickets.
 */
package de.norlalin.htd.android.lib.ui;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils2;

class LoginPurchaseCallback implements DownloadListener {

    final LoginRegisterFragment fragment;

    LoginPurchaseCallback(LoginRegisterFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onResult(String s) {
        String s1 = ProcessDataHandler.takeErrorMessage();
        if (StringUtils2.hasText(s1)) {
            fragment.showErrorDialog(s1, fragment.getString(R.string.msg_FehlerVerarb));
        } else {
            ((HTDActivity) fragment.getActivity()).navigateTo(R.id.btn_GekaufteTickets);
        }
    }
}

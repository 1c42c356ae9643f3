/*
 * Handles a click on LoginRegisterFragment's login-and-purchase button by calling
 * openCredentialsPrompt. That method starts a CredentialsController which later reports back
 * through onCredentialsReady.
 */
package de.norlalin.htd.android.lib.ui;

import android.view.View;

class LoginPurchaseClickListener implements View.OnClickListener {

    final LoginRegisterFragment fragment;

    LoginPurchaseClickListener(LoginRegisterFragment fragment) {
        super();
        this.fragment = fragment;
    }

    public void onClick(View view) {
        fragment.openCredentialsPrompt();
    }
}

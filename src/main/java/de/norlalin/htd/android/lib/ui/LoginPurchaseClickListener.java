package de.norlalin.htd.android.lib.ui;

import android.view.View;

class LoginPurchaseClickListener implements View.OnClickListener {

    final LoginRegisterFragment fragment;

    LoginPurchaseClickListener(LoginRegisterFragment fragment1) {
        super();
        this.fragment = fragment1;
    }

    public void onClick(View view) {
        fragment.openCredentialsPrompt();
    }
}

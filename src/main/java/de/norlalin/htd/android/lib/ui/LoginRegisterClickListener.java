/*
 * Click handler for the login/register button: it puts the owning SelectPaymentFragment2's
 * networkInfo, which may be null, under "networkInfo" into the arguments of a new
 * LoginRegisterFragment and has the owner show it.
 */
package de.norlalin.htd.android.lib.ui;

import android.os.Bundle;
import android.view.View;

class LoginRegisterClickListener implements View.OnClickListener {
    final SelectPaymentFragment2 fragment;
    LoginRegisterClickListener(SelectPaymentFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Bundle args = new Bundle();
        args.putSerializable("networkInfo", fragment.networkInfo);
        LoginRegisterFragment loginRegisterFragment = new LoginRegisterFragment();
        loginRegisterFragment.setArguments(args);
        fragment.showFragment(loginRegisterFragment);
    }
}

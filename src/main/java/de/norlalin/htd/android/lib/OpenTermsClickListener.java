package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the terms (AGB) page of the region from the card payment screen.
 */
public class OpenTermsClickListener implements View.OnClickListener {

    private final DirectPaymentCardFragment fragment;

    public OpenTermsClickListener(DirectPaymentCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fragment.getAgbUrl())));
    }
}

package de.norlalin.htd.android.lib;

import android.util.Log;

/**
 * Wraps creditcard validation call into a runnable handed to UI thread.
 */
class ThreeDsRequestRunnable implements Runnable {
    final String url;
    final String body;
    final DirectPaymentCardFragment owner;

    ThreeDsRequestRunnable(DirectPaymentCardFragment fragment, String adcsUrl, String submitBody) {
        owner = fragment;
        url = adcsUrl;
        body = submitBody;
    }

    @Override
    public void run() {
        // This is called on UI Thread
        Log.d("UI thread", "I am the UI thread");
        new ThreeDsAuthTask(owner).execute(url, body);
    }
}

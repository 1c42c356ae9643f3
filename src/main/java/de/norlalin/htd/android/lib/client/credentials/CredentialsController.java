/*
 * Keeps a context, fragment manager and callback, and on start() reports readiness to the callback
 * straight away without doing any other work.
 */
package de.norlalin.htd.android.lib.client.credentials;

import android.content.Context;
import android.support.v4.app.FragmentManager;

/**
 * Controller which reports to its callback once the credentials are ready
 */
public class CredentialsController {

    final int maxAttempts = 5;

    private Context context = null;
    private FragmentManager fragmentManager = null;
    private CredentialsCallback callback = null;


    public CredentialsController(Context context, FragmentManager fm, CredentialsCallback callback) {
        this.context = context;
        this.fragmentManager = fm;
        this.callback = callback;
    }

    private void notifyCallback() {
        // The callback is not checked, so a controller built with a null callback throws
        // NullPointerException here.
        callback.onCredentialsReady();
    }

    public void start() {
        // Runs synchronously on the caller's thread, so the callback has finished before start()
        // returns.
        notifyCallback();
    }
}

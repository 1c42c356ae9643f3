/*
 * Polls the owning location input: each run asks it to resolve a point for the typed text, then
 * reposts itself every 300 ms until the owner's onPause removes it.
 */
package de.norlalin.htd.android.lib.ausk;

import android.os.Handler;
import android.util.Log;

/**
 * Implements a delayed automatic query for possible location names or locations
 *
 */
class ResolvePointRunner implements Runnable {
    final LocationInputBase owner;

    ResolvePointRunner(LocationInputBase owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Log.d(LocationInputBase.logTag, "run");
        owner.resolvePointTask();
        // Creates the shared handler if the owner has none yet, so the repost below cannot fail.
        if (owner.handler == null) {
            owner.handler = new Handler();
        }
        owner.handler.postDelayed(this, 300);
    }
}

/*
 * Stand-in for Twitter kit (see com.twitter.sdk.android.Twitter).
 */
package com.twitter.sdk.android.core;

/** Holds the active session; there is never one here. */
public class SessionManager {

    private AppSession activeSession;

    public void clearActiveSession() {
        activeSession = null;
    }
}

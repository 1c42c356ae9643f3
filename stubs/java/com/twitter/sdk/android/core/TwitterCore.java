/*
 * Stand-in for Twitter kit (see com.twitter.sdk.android.Twitter).
 */
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static final TwitterCore INSTANCE = new TwitterCore();

    private final SessionManager sessionManager = new SessionManager();

    public static TwitterCore getInstance() {
        return INSTANCE;
    }

    /** No Twitter service can be reached here, so a guest sign-in always fails. */
    public void logInGuest(Callback<AppSession> callback) {
        callback.failure(new TwitterException("Twitter is not available"));
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}

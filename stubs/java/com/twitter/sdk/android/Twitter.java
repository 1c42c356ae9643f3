/*
 * Stand-in for Twitter kit (com.twitter.sdk.android, not served by a registry): the called members
 * only. There is no Twitter service here: sign-in and API calls report failure; the tweet composer
 * hands the text to the system's share chooser.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.AppSession;
import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;

public class Twitter {

    public static TwitterApiClient getApiClient(AppSession session) {
        return new TwitterApiClient(session);
    }

    public static SessionManager getSessionManager() {
        return TwitterCore.getInstance().getSessionManager();
    }
}

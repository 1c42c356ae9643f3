/*
 * Stand-in for Twitter kit (see com.twitter.sdk.android.Twitter).
 */
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.StatusesService;

public class TwitterApiClient {

    private final AppSession session;

    public TwitterApiClient(AppSession session) {
        this.session = session;
    }

    /**
     * Unlike Twitter kit's service, this one's calls always report failure and return no data.
     */
    public StatusesService getStatusesService() {
        return new StatusesService();
    }
}

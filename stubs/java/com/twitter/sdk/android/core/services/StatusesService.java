/*
 * Stand-in for Twitter kit (see com.twitter.sdk.android.Twitter).
 */
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.List;

public class StatusesService {

    /** No Twitter service can be reached here: the call fails. */
    public void userTimeline(Long userId, String screenName, Integer count, Long sinceId, Long maxId,
            Boolean trimUser, Boolean excludeReplies, Boolean contributeDetails, Boolean includeRetweets,
            Callback<List<Tweet>> callback) {
        callback.failure(new TwitterException("Twitter is not available"));
    }
}

/*
 * Stand-in for Twitter kit (see com.twitter.sdk.android.Twitter).
 */
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.TwitterException;

public interface LoadCallback<T> {

    void success(T result);

    void failure(TwitterException exception);
}

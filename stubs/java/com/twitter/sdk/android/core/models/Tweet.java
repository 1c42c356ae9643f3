/*
 * Stand-in for Twitter kit (see com.twitter.sdk.android.Twitter).
 */
package com.twitter.sdk.android.core.models;

public class Tweet {

    public final long id;

    public Tweet(long id) {
        this.id = id;
    }
}

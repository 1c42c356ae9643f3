/*
 * Stand-in for Twitter kit (see com.twitter.sdk.android.Twitter).
 */
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}

/*
 * Stand-in for Twitter kit (see com.twitter.sdk.android.Twitter).
 */
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.widget.TextView;

/** One tweet in a list. */
public class CompactTweetView extends TextView {

    public CompactTweetView(Context context) {
        super(context);
    }
}

/*
 * Stand-in for Twitter kit (see com.twitter.sdk.android.Twitter).
 */
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

/** A list of tweets fetched by id; fetching fails here, so the list stays empty. */
public class TweetViewFetchAdapter<T extends CompactTweetView> extends BaseAdapter {

    private final Context context;

    private final List<Tweet> tweets = new ArrayList<>();

    public TweetViewFetchAdapter(Context context) {
        this.context = context;
    }

    /**
     * Twitter kit would load these tweets and call success, but this stub only calls failure and
     * leaves the list empty.
     */
    public void setTweetIds(List<Long> tweetIds, LoadCallback<List<Tweet>> callback) {
        callback.failure(new TwitterException("Twitter is not available"));
    }

    @Override
    public int getCount() {
        return tweets.size();
    }

    @Override
    public Object getItem(int position) {
        return tweets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return tweets.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CompactTweetView view = convertView instanceof CompactTweetView ? (CompactTweetView) convertView : new CompactTweetView(context);
        view.setText(String.valueOf(tweets.get(position).id));
        return view;
    }
}

/*
 * Shows recent tweets of one account in a list and offers a button that opens a tweet composer.
 * During layout it logs in as a guest, requests the user timeline with that session and hands the
 * returned tweet ids to a fetch adapter on the UI thread, which then loads the tweets for display.
 * isFragmentOnFront, set on resume and cleared on pause, gates that last step. The fragment
 * registers itself with the hosting activity as its Twitter callback and uses actionbarCallback,
 * which the parent social media fragment sets, to switch to the Facebook tab.
 */
package com.ixvatro.socialmedia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.socialmedia.R;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.AppSession;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.StatusesService;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.twitter.sdk.android.tweetui.CompactTweetView;
import com.twitter.sdk.android.tweetui.LoadCallback;
import com.twitter.sdk.android.tweetui.TweetViewFetchAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TwitterFragment extends MdvFragment implements Companion4Activity.SocialMediaCallback {

	protected RelativeLayout rootView;
	protected ListView tweetList;

	protected TweetViewFetchAdapter<CompactTweetView> adapter = null;

	/**
	 * True between onResume and onPause; timeline results arriving while it is false are dropped
	 * and not requested again.
	 */
	protected boolean isFragmentOnFront = false;

	/**
	 * Set by the parent fragment; it must be non-null before the Facebook menu item can be
	 * handled.
	 */
	public Companion4Activity.SocialMediaAcionbarCallback actionbarCallback;

	public TwitterFragment() {
	
	}

	public TwitterFragment(FacebookFragment facebookFragment) {
	
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The hosting activity must be a Companion4Activity, since this fragment registers itself
		// there as the Twitter callback.
		super.onCreate(savedInstanceState);
		
    	((Companion4Activity)getActivity()).twitterCallback = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_twitter, null, false);

		// initLayout starts the guest login, so every view creation issues a fresh timeline
		// request.
		initLayout();

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(I18n.get("Twitter"));

		return rootView;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
	}

	/** 
	 * Onoptions items selected. 
	 * 
	 * @param item the item 
	 * 
	 * @return true, if successful 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = false;
		// Titles held as SpannableString are not handled and return false, which also keeps the
		// String cast below from failing.
		if (item.getTitle() instanceof SpannableString) return ret;
		String title = (String)item.getTitle();

		// change tab to Facebook
		if (I18n.get("Facebook").equalsIgnoreCase(title)){
			// Asks the parent to replace this fragment with the Facebook child.
			actionbarCallback.changeFragment("FB");
			ret = true;
		}
		else{
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();
		isFragmentOnFront = true;
		
		
		Log.i("KA","language: "+ Locale.getDefault().getLanguage());
		
	}

	@Override
	public void onPause() {
		super.onPause();
		
		isFragmentOnFront = false;

	}

	@Override
	protected void initLayout(){
		super.initLayout();

		// The list shows this progress view while the adapter holds no tweets; it stays visible if
		// login or loading fails, because the failure callbacks take no action.
		View emptyView = rootView.findViewById(R.id.twitter_list_progress_layout);

		Button bt = (Button)rootView.findViewById(R.id.tweet_button);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The composer opens pre-filled with the configured share id followed by a space.
				TweetComposer.Builder builder = new TweetComposer.Builder(getActivity())
		        .text(AppConfig.getInstance().SocialMedia_Twitter_ShareId + " ");
				
				// show modal window
				builder.show();

			}
		});
		
		// login
        TwitterCore.getInstance().logInGuest(new Callback<AppSession>() {	            
            @Override
            public void success(Result<AppSession> appSessionResult) {
            	// send request to user timeline (load current tweets)
                AppSession session = appSessionResult.data;
                // The guest session builds the API client whose statuses service answers the
                // timeline request.
                TwitterApiClient twitterApiClient = Twitter.getApiClient(session);               
                StatusesService statusesService = twitterApiClient.getStatusesService();

                // Asks for a count of 20 tweets from a fixed account; only the ids are kept, since
                // the adapter loads the tweets itself.
                statusesService.userTimeline(50548818L, null, 20, null, null, null, true, false, false, new Callback<List<Tweet>>() {
                    @Override
                    public void failure(TwitterException e) {

                    }

                    @Override
                    public void success(Result<List<Tweet>> listResult) {
                        List<Tweet> tweets = listResult.data;
                        final ArrayList<Long> tweetIds = new ArrayList<Long>();
                        for (Tweet t : tweets){
                        	tweetIds.add(t.id);
                        }
                        // The adapter must be changed on the UI thread, so the update is posted
                        // there instead of being done in this callback.
                        if (isFragmentOnFront){
                			// ui thread manipulation
                			getActivity().runOnUiThread(new Runnable() {
                				public void run() {
                					// set tweet ids 
                					adapter.setTweetIds(tweetIds, new LoadCallback<List<Tweet>>() {
	                                	@Override
	                                	public void success(List<Tweet> tweets) {
	                                	}
	                                
                    					@Override
	                                	public void failure(TwitterException exception) {
	                                	}
                            		});
                				}
                			});
                		}
                    }
                });
            }

            @Override
            public void failure(TwitterException e) {
            }
        });
		
		// The adapter field is assigned only after the login request has been started; the
		// timeline callback reads the field when it runs, not when the request was made.
		tweetList = (ListView) rootView.findViewById(R.id.tweets_list);
		adapter = new TweetViewFetchAdapter<CompactTweetView>(getActivity());
		tweetList.setAdapter(adapter);
		tweetList.setEmptyView(emptyView);
	}

	protected void logOutFromTwitter(){
		// Clears the active session held by the Twitter session manager.
		Twitter.getSessionManager().clearActiveSession();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);		
	}

	@Override
	public void onCallback(int requestCode, int resultCode, Intent data){
		
	}

}

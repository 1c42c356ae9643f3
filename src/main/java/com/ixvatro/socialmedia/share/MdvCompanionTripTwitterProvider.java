/*
 * Builds tweet text from the first trip in the list and opens the Twitter composer with it.
 * createContent() fills a translated header template with that trip's origin, destination and a
 * configured share id. share() then passes the result to TweetComposer using the stored context.
 */
package com.ixvatro.socialmedia.share;

import android.content.Context;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.sharing.trips.TripTwitterProvider;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.util.List;

public class MdvCompanionTripTwitterProvider extends TripTwitterProvider {
	private Context context;
	private List<Trip> trips;

	@Override
	public boolean areMultipleTripsSupported() {
		return true;
	}

	private String createContent() {
		String content = "";
		Trip trip = null;
		// A null or empty list yields null text instead of an empty string.
		if ((trips == null) || (trips.size() == 0)) {
			content = null;
		} else {
			// Only the first trip's origin and destination go into the text.
			trip = trips.get(0);
			String s = I18n.get("ShareTripsTwitterHeader");
			String origin = trip.getOrigin().getNameWithoutPlatform();
			String destination = trip.getDestination().getNameWithoutPlatform();
			s = s.replaceAll("<ORIGIN>", origin);
			s = s.replaceAll("<DESTINATION>", destination);
			s = s.replaceAll("<TWITTER_ADDRESS>", AppConfig.getInstance().SocialMedia_Twitter_ShareId);
			// content starts as "", so after this line it equals the filled template.
			content += s;
		}
		return content;
	}

	public Context getContext() {
		return context;
	}

	public String getLabel() {
		return "ShareTripTwitter";
	}

	public List<Trip> getTrips() {
		return trips;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setTrips(List<Trip> trips) {
		this.trips = trips;
	}

	public boolean share() {
		final String text = createContent();
		// setContext must have been called before share(); the text may be null when no trips were
		// set.
		final TweetComposer.Builder builder = new TweetComposer.Builder(context).text(text);
		builder.show();

		return true;
	}
}

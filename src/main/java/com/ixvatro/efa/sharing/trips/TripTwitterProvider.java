package com.ixvatro.efa.sharing.trips;

/**
 * Base of the providers that share trips as a tweet (Twitter kit's TweetComposer); the app's
 * subclass builds the text.
 */
public abstract class TripTwitterProvider implements ShareableTripProvider {
}

package com.ixvatro.common.hermes;

/**
 * Decides whether the user left the route or came back to it. Leaving is reported through
 * Hermes#recalculate (STATUS_OFF_TRACK), coming back as STATUS_ON_TRACK_AGAIN; each only once per
 * change.
 */
public class RouteHelper {

	private static final String LOG_TAG = "RouteHelper";

	private final Hermes hermes;
	private boolean offTrack = false;

	public RouteHelper(Hermes hermes) {
		this.hermes = hermes;
	}

	/**
	 * @param distanceFromRoute distance of the position from the route
	 * @param accuracy accuracy of the position; a distance within it is not taken as off the route
	 * @param tripEvent the event whose route is checked
	 * @return true if the user is off the route
	 */
	public boolean routeCheck(double distanceFromRoute, float accuracy, HermesTripEvent tripEvent) {
		boolean isOff = distanceFromRoute > Math.max(hermes.getMaxDeviationFromRoute(), accuracy);
		Log.d(LOG_TAG, "distance: " + distanceFromRoute + " accuracy: " + accuracy + " off: " + isOff + " was off: " + offTrack);
		if (isOff && !offTrack) {
			offTrack = true;
			hermes.recalculate(Hermes.RECALCULATION_REASON_OFF_ROUTE, tripEvent);
		} else if (!isOff && offTrack) {
			offTrack = false;
			hermes.getCallback().onResult(HermesListener.MessageHeaders.STATUS_ON_TRACK_AGAIN, tripEvent);
		}
		return isOff;
	}
}

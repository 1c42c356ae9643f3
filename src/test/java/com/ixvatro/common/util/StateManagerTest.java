/*
 * Checks StateManager's analytics hits and its counts of state transitions. Hits are read back
 * from the local hit list of the GoogleAnalytics instance. Counts are read from stateChanges.txt
 * in the app's files, which save writes as lines of the form "A > B=n".
 */
package com.ixvatro.common.util;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateManagerTest {

	@Test
	public void tracksScreensAndEventsAndKeepsTransitionCounts() {
		AppConfig.init(new AppConfig() {
		});
		android.content.Context context = RuntimeEnvironment.getApplication();
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
		// Dispatching first empties the local hit list, so only the hits made by this test are
		// counted.
		analytics.dispatchLocalHits();
		StateManager states = StateManager.getInstance();
		states.startGoogleAnalytics("UA-TEST", context);

		states.changeToState("StateTest.Departures");
		states.changeToState("StateTest.Departures");
		states.trackEvent("TripRequest", "OriginType", "stop", 1);

		// the repeated state is not sent again
		assertEquals(2, analytics.getLocalHits().size());
		Map<String, String> screen = analytics.getLocalHits().get(0);
		// In a hit map, &cd holds the screen name and &tid the tracking ID; in the event below,
		// &ec holds the category and &el the label.
		assertEquals("StateTest.Departures", screen.get("&cd"));
		assertEquals("UA-TEST", screen.get("&tid"));
		Map<String, String> event = analytics.getLocalHits().get(1);
		assertEquals("TripRequest", event.get("&ec"));
		assertEquals("stop", event.get("&el"));

		states.stopGoogleAnalytics();
		assertEquals(false, states.isGoogleAnalyticsRunning());
		// Stopping analytics also leaves the local hit list empty.
		assertEquals(0, analytics.getLocalHits().size());

		// counts survive a save and load
		states.changeToState("StateTest.A");
		states.changeToState("StateTest.B");
		states.save(context);
		states.changeToState("StateTest.C");
		states.load(context);
		states.changeToState("StateTest.A");
		states.changeToState("StateTest.B");
		states.save(context);
		assertEquals(2, countOf(context, "StateTest.A > StateTest.B"));
		assertEquals(0, countOf(context, "StateTest.B > StateTest.C"));
	}

	/**
	 * Returns the number after "key=" on the first line that starts with it, for example 2 from
	 * "StateTest.A > StateTest.B=2", or 0 when no line matches. Any IOException, including a
	 * missing file, becomes an AssertionError.
	 */
	private static int countOf(android.content.Context context, String key) {
		try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(context.openFileInput("stateChanges.txt")))) {
			String line;
			while ((line = r.readLine()) != null) {
				if (line.startsWith(key + "=")) return Integer.parseInt(line.substring(key.length() + 1));
			}
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		return 0;
	}
}

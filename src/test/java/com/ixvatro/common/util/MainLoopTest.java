/*
 * Checks MainLoop's heartbeat on Robolectric's paused main looper. With a 300 ms period, each
 * listener is called once every time the clock advances 300 ms, in the order the listeners were
 * added. A listener that removes itself during its own call does not stop the other listeners from
 * being called in that tick.
 */
package com.ixvatro.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainLoopTest {

	@Test
	public void beatsEveryPeriodAndSurvivesRemovalDuringATick() {
		final MainLoop loop = MainLoop.getInstance();
		loop.setPeriod(300);
		final List<String> beats = new ArrayList<String>();
		final MainLoop.HeartbeatListener once = new MainLoop.HeartbeatListener() {
			public void onHeartbeat(long millis) {
				beats.add("once");
				loop.removeListener(this);
			}
		};
		MainLoop.HeartbeatListener steady = new MainLoop.HeartbeatListener() {
			public void onHeartbeat(long millis) {
				beats.add("steady");
			}
		};
		loop.addListener(once);
		loop.addListener(steady);

		// Advancing the clock by one period produces one beat per listener: "once" first, then
		// "steady".
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("[once, steady]", beats.toString());
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("[once, steady, steady]", beats.toString());
		assertFalse(loop.hasListener(once));

		loop.removeListener(steady);
		// Three more periods pass with no listener left, so the list keeps its three entries.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertEquals(3, beats.size());
	}
}

/*
 * Runs TrackingService under Robolectric from a start intent that carries a tracking action and a
 * line ID. The test first checks that notification 1337 is posted, then polls for the
 * TRACKING_STEP broadcast sent by the recording thread. After destroy it expects the notification
 * to be gone and a TRACKING_STOPPED broadcast that names an XML track file in the public Downloads
 * directory. ProfileManager, AppConfig and GlobalDataManager are set up before the service is
 * built.
 */
package com.ixvatro.common.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {

	/**
	 * Collects the broadcasts Robolectric recorded for the application whose action equals the
	 * given one exactly. Intents with a null action never match, because equals is called on the
	 * given action.
	 */
	private static List<Intent> broadcasts(Application app, String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()))
				found.add(i);
		return found;
	}

	@Test
	public void recordsStepsAndWritesTheTrackWhenStopped() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ProfileManager.getInstance(app);
		AppConfig.init(new AppConfig() {
		});
		GlobalDataManager.getInstance().setContext(app);

		Intent start = new Intent(app, TrackingService.class).putExtra(TrackingService.TRACKING_ACTION, "WAIT")
				.putExtra(TrackingService.TRACKING_LINE_ID, "msv:0352");
		// create() then startCommand(0, 1) drive onCreate and onStartCommand, with flags 0 and
		// start id 1, on the test thread, so the notification can be checked right away.
		ServiceController<TrackingService> controller = Robolectric.buildService(TrackingService.class, start).create()
				.startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(1337));

		// the recording thread records its first step at once
		long until = System.currentTimeMillis() + 20000; // a busy machine starts the thread late
		List<Intent> steps;
		// Sleeps 50 ms and idles the main looper so that posted broadcasts are delivered, and
		// repeats until a step arrives or 20 seconds pass. If time runs out, steps.get(0) throws
		// an index error instead of failing an assertion.
		do {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			steps = broadcasts(app, "com.ixvatro.tracking.TRACKING_STEP");
		} while (steps.isEmpty() && System.currentTimeMillis() < until);
		RecordingStep step = (RecordingStep) steps.get(0).getSerializableExtra("STEP");
		assertEquals("WAIT", step.action);
		assertEquals("msv:0352", step.lineID);

		// Destroying the service is expected to cancel the notification and write the track, whose
		// file name comes from the TRACK_FILE extra of the first TRACKING_STOPPED broadcast.
		controller.destroy();
		assertNull(shadowOf(nm).getNotification(1337));
		Intent stopped = broadcasts(app, "com.ixvatro.tracking.TRACKING_STOPPED").get(0);
		File track = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				stopped.getStringExtra("TRACK_FILE"));
		String xml = new String(Files.readAllBytes(track.toPath()), "UTF-8");
		// The whole XML is the assertion message, so a failed check prints the track that was
		// written.
		assertTrue(xml, xml.contains("currentTask=\"WAIT\"") && xml.contains("lineID=\"msv:0352\""));
		assertTrue(xml.trim().endsWith("</WindowsPhoneEmulator>"));
	}
}

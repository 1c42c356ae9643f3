/*
 * Registers a device for push notifications against the base URL that EfaStandIn.start() returns.
 * It then checks that the profile keeps the server's answer as its device id and the GCM token as
 * its device token.
 */
package com.ixvatro.efa.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.EfaStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

	@Test
	public void registrationKeepsTheServersDeviceId() throws Exception {
		String base = EfaStandIn.start();
		// Points the push base URL of the Efa1 configuration at that URL, so the registration
		// request goes there.
		AppConfig.getInstance().EfaConfigs.get("Efa1").MDVPushNotification_BaseUrl = base;
		Application app = RuntimeEnvironment.getApplication();
		GoogleCloudMessagingManager.getInstance(app);
		MDVPushNotificationManager push = MDVPushNotificationManager.getInstance(app);
		push.regId = GoogleCloudMessaging.getInstance(app).register("sender");
		// The one-element array lets the lambda hand back the content, and the latch makes the
		// test wait up to 20 seconds for the callback.
		final String[] answer = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		push.registerForPushNotification((url, response, content) -> {
			answer[0] = content;
			done.countDown();
		}, false);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertTrue(Integer.parseInt(answer[0]) > 0);
		assertEquals(answer[0], push.getProfile().deviceId);
		assertEquals(push.regId, push.getProfile().deviceToken);
	}
}

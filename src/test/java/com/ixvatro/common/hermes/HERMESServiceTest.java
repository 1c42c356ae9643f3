/*
 * Starts HERMESService under Robolectric and checks the ongoing notification it posts. The test
 * also checks that the trip origin ends up in the app preferences and that destroying the service
 * removes the notification. The origin is placed in GlobalDataManager under "Origin" before the
 * service is created. The test reads back the notification's text, its saved content intent and
 * the stored "OriginJson" preference.
 */
package com.ixvatro.common.hermes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HERMESServiceTest {

	@Test
	public void ongoingNotificationReopensTheTripAndStoresIt() {
		Application app = RuntimeEnvironment.getApplication();
		// ProfileManager is created with the application first, so that the no-argument
		// getInstance used in the last assertion returns a working instance.
		ProfileManager.getInstance(app);
		AppConfig.init(new AppConfig() {
		});
		Odv origin = new Odv(4468000, 827000);
		origin.setName("Marktplatz");
		GlobalDataManager.getInstance().saveGlobalValue("Origin", origin);

		ServiceController<HERMESService> controller = Robolectric.buildService(HERMESService.class).create();
		// The binder returned by onBind is cast to the service's LocalBinder to get at the service
		// object directly.
		HERMESService service = ((HERMESService.LocalBinder) controller.get().onBind(new Intent())).getService();
		service.setMainActivityClass(Activity.class, "SHOW_HERMES");

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// This takes the first active notification, so the service must have posted one by the
		// time the test reaches this line.
		Notification n = nm.getActiveNotifications()[0].getNotification();
		assertEquals(app.getString(R.string.hermes_is_running), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The reopen intent must carry the action given to setMainActivityClass and a "HERMES"
		// extra whose value is also "HERMES".
		Intent reopen = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("SHOW_HERMES", reopen.getAction());
		assertEquals("HERMES", reopen.getStringExtra("HERMES"));
		assertTrue(ProfileManager.getInstance().getAppPreferences().getString("OriginJson", "").contains("Marktplatz"));

		controller.destroy();
		// No notification may stay active once the controller has destroyed the service.
		assertEquals(0, nm.getActiveNotifications().length);
	}
}

/*
 * Checks that the settings screen shows the stored ticketing login alias and that an edit made
 * there is saved when the screen pauses, with the PIN left as it was. The login is written through
 * the backend's settings object before the Settings activity is built, so the preference shows it
 * on setup.
 */
package com.ixvatro.template;

import static org.junit.Assert.assertEquals;

import android.preference.EditTextPreference;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.TicketingTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import com.ixvatro.efa.ShadowSaxXml;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class SettingsTest {

	@Test
	@SuppressWarnings("deprecation")
	public void changedTicketingLoginIsSaved() throws Exception {
		TicketingTestSupport.use("HandyTicketDE");
		HandyTicketDESettings settings = new HandyTicketDESettings(ProfileManager.getInstance().getAppPreferences());
		settings.setLogin("0170111", "1111");
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
		EditTextPreference alias = (EditTextPreference) controller.get().findPreference(HandyTicketDESettings.PREF_ALIAS);
		assertEquals("0170111", alias.getText());
		alias.setText("0170222");
		// The save happens on pause; the assertions after it read the new alias and the unchanged
		// PIN back from the settings object.
		controller.pause();
		assertEquals("0170222", settings.getAlias());
		assertEquals("1111", settings.getPin());
	}
}

/*
 * Checks that I18n looks up texts in the language set with setLanguage rather than the device
 * locale. The device locale is forced to German, and keys are then read under German and under
 * English. The cases are a German text, a key that falls back to English, a text with a
 * placeholder, has(), and an unknown key. The previous default locale is restored in finally, so
 * later tests in the same JVM keep their locale even when an assertion fails.
 */
package com.ixvatro.common.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class I18nTest {

	@Test
	public void looksUpInTheChosenLanguageWithFallbacks() {
		Locale before = Locale.getDefault();
		// German stays the device locale for the whole test, so the English results below show
		// that setLanguage takes precedence over the locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			I18n.setApplicationPackageName("com.ixvatro.MdvCompanion");

			I18n.setLanguage("de");
			assertEquals("Keine Verbindung", I18n.get("Error_NoConnectionToServer.Header"));
			// not translated to German: the generic English text
			assertEquals("Vehicle plate", I18n.get("Vehicle_Plate"));

			// English is chosen even on a German device
			I18n.setLanguage("en");
			assertEquals("No connection", I18n.get("Error_NoConnectionToServer.Header"));
			// The returned text still holds its <min> placeholder, which the caller replaces
			// itself.
			assertEquals("in 5 min", I18n.get("DepartureInMin").replaceAll("<min>", "5"));

			assertTrue(I18n.has("Yes"));
			assertFalse(I18n.has("NoSuchKey"));
			// An unknown key is returned unchanged instead of null, so has() is the way to tell a
			// missing key from a translated one.
			assertEquals("NoSuchKey", I18n.get("NoSuchKey"));
		} finally {
			Locale.setDefault(before);
		}
	}
}

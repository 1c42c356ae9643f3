/*
 * Tests TextToSpeechEngine through Robolectric's ShadowTextToSpeech. Each engine builds a platform
 * TextToSpeech when it is constructed, and the test reaches that instance through the last one the
 * shadow recorded. The second test triggers the init listener by hand with SUCCESS, and only then
 * is a pattern request expected to produce speech.
 */
package com.ixvatro.common.speech.textToSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TextToSpeechEngineTest {

	@Test
	public void aPatternAskedForBeforeTheEngineIsReadyIsNotSpoken() {
		TextToSpeechEngine engine = new TextToSpeechEngine(RuntimeEnvironment.getApplication(), "de", "de");
		// The shadow's init listener is never called in this test, so the engine never becomes
		// ready.
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

		engine.speakPattern("speech.hermes_on");
		assertEquals(0, tts.getSpokenTextList().size());
	}

	@Test
	public void speaksPatternsInTheDeviceLanguage() {
		// Locale.GERMANY is registered with the shadow before the engine is built with its "de"
		// arguments and initialized.
		ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
		TextToSpeechEngine engine = new TextToSpeechEngine(RuntimeEnvironment.getApplication(), "de", "de");
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// the platform reports the engine ready
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertTrue(engine.isReady());

		engine.speakPattern("speech.hermes_on");
		assertEquals("Reisebegleiter eingeschaltet.", tts.getLastSpokenText());
		engine.speakNow("Halt");
		// speakNow is expected to flush the queue rather than append to it, yet the spoken-text
		// list still records both calls: the pattern text and "Halt".
		assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
		assertEquals(2, tts.getSpokenTextList().size());
	}
}

package com.ixvatro.common.speech.textToSpeech;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

/**
 * Speaks a text on a TextToSpeech engine the way the device's API level allows. It is also told
 * when an utterance has been spoken.
 */
public interface ITextToSpeechSpeaker extends TextToSpeech.OnUtteranceCompletedListener {
	public void speak(AudioManager audioManager, TextToSpeech engine, HashMap<String, String> params, String text, int mode);
}

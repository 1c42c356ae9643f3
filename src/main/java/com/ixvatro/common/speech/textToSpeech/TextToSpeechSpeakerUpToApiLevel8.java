package com.ixvatro.common.speech.textToSpeech;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

/**
 * Speaker for devices below API level 8, which have no audio focus: the text is simply queued.
 */
public class TextToSpeechSpeakerUpToApiLevel8 implements ITextToSpeechSpeaker {

	@SuppressWarnings("deprecation")
	public void speak(AudioManager audioManager, TextToSpeech engine, HashMap<String, String> params, String text, int mode) {
		engine.speak(text, mode, params);
	}

	public void onUtteranceCompleted(String utteranceId) {
	}
}

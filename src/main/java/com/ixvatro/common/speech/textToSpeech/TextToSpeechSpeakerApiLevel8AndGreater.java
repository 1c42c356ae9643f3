package com.ixvatro.common.speech.textToSpeech;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

/**
 * Speaker for API level 8 and above: takes the transient audio focus (other audio is ducked)
 * while utterances are pending and gives it back after the last one has been spoken.
 */
public class TextToSpeechSpeakerApiLevel8AndGreater implements ITextToSpeechSpeaker, AudioManager.OnAudioFocusChangeListener {

	private AudioManager audioManager = null;
	private int pendingUtterances = 0;
	private int utteranceCounter = 0;

	@SuppressWarnings("deprecation")
	public synchronized void speak(AudioManager audioManager, TextToSpeech engine, HashMap<String, String> params, String text, int mode) {
		this.audioManager = audioManager;
		if (audioManager != null && pendingUtterances == 0) {
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		}
		pendingUtterances = mode == TextToSpeech.QUEUE_FLUSH ? 1 : pendingUtterances + 1;
		// The utterance id makes the engine report the end of this utterance.
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "utterance" + (++utteranceCounter));
		engine.speak(text, mode, params);
	}

	public synchronized void onUtteranceCompleted(String utteranceId) {
		pendingUtterances = Math.max(0, pendingUtterances - 1);
		if (pendingUtterances == 0 && audioManager != null) {
			audioManager.abandonAudioFocus(this);
		}
	}

	public void onAudioFocusChange(int focusChange) {
	}
}

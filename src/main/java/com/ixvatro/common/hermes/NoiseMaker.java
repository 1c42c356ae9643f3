/*
 * Turns navigation messages delivered through onSomethingHappened into speech on a
 * TextToSpeechEngine and into patterns on the device Vibrator. Each message header picks a branch.
 * Trip-event branches read a HermesTripEvent from data[0] and a distance or time from data[1], and
 * give no output when the event is not audible. Speech is skipped while no engine is set, and
 * instance vibration happens only after setVibrateEnabled(true) and at most once per five seconds.
 * Two flags carry state between calls: one stops the no-position announcement from repeating until
 * a closest route point is calculated again, and the other gates the welcome message.
 */
package com.ixvatro.common.hermes;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;

public class NoiseMaker implements HermesListener {
	
	/**
	 * Static one-off warning buzz: after a 1 ms delay it vibrates 50 ms, pauses 50 ms and vibrates
	 * 50 ms again, and repeat -1 plays it once. It bypasses both the instance rate limit and the
	 * vibrateEnabled switch.
	 */
	public static void warnVibrate(Context c) {
		Vibrator v = (Vibrator)c.getSystemService(Context.VIBRATOR_SERVICE);
		long[] warnVibratePattern = new long[]{1,50,50,50};
		v.vibrate(warnVibratePattern, -1);	
	}
	
	private AudioManager audioManager = null;
	/**
	 * Approach alert: after 1 ms, three 300 ms pulses separated by 300 ms pauses.
	 */
	private final long[] patternApproaching = new long[]{1,300,300,300,300,300,300};
	private TextToSpeechEngine ttsEngine = null;
	private Vibrator vibrator = null;
	private boolean speakWelcomeMessage = true;
	/**
	 * Set once the no-position message has been spoken so it is not repeated;
	 * CLOSEST_POINT_ON_ROUTE_CALCULATED clears it.
	 */
	private boolean noCurrentLocationSpoken = false;

	/**
	 * Off by default, so the approach and status branches leave the vibrator alone until
	 * setVibrateEnabled(true).
	 */
	private boolean vibrateEnabled = false;
	
	// rate-limiting for vibrator
	private long lastVibrationTimestamp = -1;
	
	public NoiseMaker(Context context, TextToSpeechEngine ttsEngine) {
		Log.d("NoiseMaker", "C'tor NoiseMaker");
		this.ttsEngine = ttsEngine;
		vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}

	public boolean isVibrateEnabled() {
		return vibrateEnabled;
	}

	/**
	 * Any exception from a wrong payload type, a short data array or a failing engine is caught
	 * and logged, so it never reaches the caller. Non-audible trip events return early after
	 * logging the same exit marker.
	 */
	@Override
	public void onSomethingHappened(MessageHeaders msg, Object... data) {
		try {
			Log.d("NoiseMaker", "#onSomehtingHappened >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			switch (msg) {
			case APPROACHING_TRIP_EVENT_DISTANCE:
					
					HermesTripEvent te = (HermesTripEvent)data[0];
					if (te.isAudible())
						{
							
						
								Double distance = (Double)data[1];
								if (ttsEngine != null) {
									// Truncates toward zero before speaking, e.g. 87.9 becomes 87.
									int meters = distance.intValue();
									ttsEngine.speakTripEventDistance(te.getTripEvent(), meters);
								}
								if (vibrateEnabled) vibrate(patternApproaching, -1);
					
						}
				else
				{
					Log.d("NoiseMaker", "#onSomehtingHappened <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
					return;
				}
				
				break;
				
			case APPROACHING_TRIP_EVENT_TIME:
				
				
			
					HermesTripEvent te2 = (HermesTripEvent)data[0];
					if (te2.isAudible())
					{
					
						Long time = (Long)data[1];
						if (ttsEngine != null) {
							// data[1] is divided by 1000 with integer division, e.g. 90500 becomes
							// 90.
							ttsEngine.speakTripEventTime(te2.getTripEvent(), time / 1000, false);
						}
						if (vibrateEnabled) vibrate(patternApproaching, -1);
				}
				else
				{
					Log.d("NoiseMaker", "#onSomehtingHappened <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
					return;
				}				
					
				break;
			case DESTINATION_WILL_BE_REACHED_SOON:
				if (ttsEngine != null) {
					ttsEngine.speakDestinationWillBeReachedSoon();
				}									
				break;
			case DESTINATION_REACHED:
				if (ttsEngine != null) {
					ttsEngine.speakDestinationReached();
				}									
				break;
			case NO_CURRENT_POSITION:
				// The flag is only set when an engine exists, so with no engine a later engine can
				// still speak the message once.
				if (ttsEngine != null && !noCurrentLocationSpoken) {
					ttsEngine.speakNoCurrentLocation();
					noCurrentLocationSpoken = true;
				}										
				break;

			case CLOSEST_POINT_ON_ROUTE_CALCULATED:
				noCurrentLocationSpoken = false;
				break;
			case CURRENT_CALCULATED:
				
				if (ttsEngine != null) {
					HermesTripEvent currentTe = (HermesTripEvent)data[0];
					// A null event ends the branch without speaking; with no engine, data[0] is
					// not read at all.
					if (currentTe == null) break;
					// The event's distance is cast to int, which truncates it.
					if (currentTe.isAudible())
							ttsEngine.speakTripEventDistance(currentTe.getTripEvent(), (int)currentTe.getDistanceFromCurrentPosition());
						else
						{			
							Log.d("NoiseMaker", "#onSomehtingHappened <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");				
							return;
						}
				}											
 				break;
			
			// All five status headers share one branch by falling through. Each gets the same long
			// vibration pattern, subject to the rate limit, and speech looked up under the I18n
			// key "RecalculationReason." followed by the header's string form.
			case STATUS_DELAYED:
			case STATUS_OFF_TRACK:
			case SPEED_UP:
			case STATUS_NOT_REACHABLE:
				
			case STATUS_HAS_MISSED_VEHICLE:
				
				if (vibrateEnabled) vibrate(new long[]{0,100,100,100,100,100,500,100,100,100,100,100}, -1);

				if (ttsEngine != null) {
					String speech = I18n.get("RecalculationReason." + msg);
					ttsEngine.speak(speech);
				}
				break;
			case TURNED_ON:
				// Spoken only while speakWelcomeMessage holds, which defaults to true.
				if (ttsEngine != null && speakWelcomeMessage) {
					ttsEngine.speakTurnOn();
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Log.e("NoiseMaker", e.getLocalizedMessage());
			e.printStackTrace();
		}
		Log.d("NoiseMaker", "#onSomehtingHappened <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
	}

	public void setSpeakWelcomeMessage(boolean speakWelcomeMessage) {
		this.speakWelcomeMessage = speakWelcomeMessage;
	}
	
	/**
	 * Passing null mutes all speech, since every speaking branch checks the engine first.
	 */
	public void setTtsEngine(TextToSpeechEngine ttEngine) {
		this.ttsEngine = ttEngine;
	}

	public void setVibrateEnabled(boolean vibrateEnabled) {
		this.vibrateEnabled = vibrateEnabled;
	}


	protected void vibrate(long[] pattern, int repeat) {
		// The first call always passes because the timestamp starts at -1. Example: a buzz at
		// 10000 ms blocks a request at 13000 ms (gap 3000) but allows one at 15000 ms (gap 5000,
		// which is not below 5000). Dropped requests are not queued.
		if (System.currentTimeMillis() - lastVibrationTimestamp < 5000)	return;	// rate-limit the vibrator
		
		lastVibrationTimestamp = System.currentTimeMillis();
		vibrator.vibrate(pattern, repeat);
	}
	
}

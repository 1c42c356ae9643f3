package com.ixvatro.common.speech.textToSpeech;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.TripEvent;

import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TextToSpeechEngine implements TextToSpeech.OnInitListener {
	
	private final static String CLASS_TAG = "TextToSpeechEngine";
	
	// Text To Speech reference
	private TextToSpeech engine = null;
	
	// is the engine ready?
	private boolean isReady = false;
	
	private Locale mapLocale = null;
	
	private Locale nativeLocale;
	
	private ResourceBundle speechPatterns;
	
	private final HashMap<String, String> speechParams = new HashMap<String, String>();
	
	private TextToSpeechHelper ttsHelper = null;
	private ITextToSpeechSpeaker speaker = null;

	AudioManager audioManager = null;
	
	public TextToSpeechEngine(){}

	/**
	 * Instantiate the Text To Speech Engine
	 * 
	 * @param context context of the calling activity
	 * @param language native language of the device
	 * @param mapLocale locale of the map loaded
	 */
	public TextToSpeechEngine(Context context, String language, String mapLocale) {
		
		if (language == null) {
			throw new IllegalArgumentException(
					"Need a language to work with. You have given nulls");
		}
		
		// onInit is called back asynchronously. Until then isReady stays false and speak only logs
		// a warning.
		engine = new TextToSpeech(context, this);
		nativeLocale = new Locale(language);

		if (mapLocale == null) {
			// This replaces only the parameter value, so the later log prints "de" as its config
			// value.
			mapLocale = "de";
			Log.d(CLASS_TAG, "No map locale given, using 'de' as default one.");
		}

		this.mapLocale = new Locale(mapLocale);
		Log.d(CLASS_TAG, "Generate locale: " + this.mapLocale.getLanguage() + " from config value: " + mapLocale);
		
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		// Use the special Speaker class for different API level versions
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
			try {
				speaker = (ITextToSpeechSpeaker) Class.forName("com.ixvatro.common.speech.textToSpeech.TextToSpeechSpeakerUpToApiLevel8").newInstance();
			}
			catch(Exception e) {
				Log.e(CLASS_TAG, e.getLocalizedMessage(), e);
			}
		}
		else {
			try {
				speaker = (ITextToSpeechSpeaker) Class.forName("com.ixvatro.common.speech.textToSpeech.TextToSpeechSpeakerApiLevel8AndGreater").newInstance();
			}
			catch(Exception e) {
				Log.e(CLASS_TAG, e.getLocalizedMessage(), e);
			}
		}
	}
	
	protected String getPattern(String key) {
		String	pattern = "";
		
		try {
			// Before onInit succeeds, speechPatterns is null and the empty pattern is returned.
			if (speechPatterns != null) {
				pattern = speechPatterns.getString(key);
			}
		}
		catch(MissingResourceException e) {
		}
		
        return pattern;
	}
	
	public boolean isReady() {
		return isReady;
	}
	
	public void onInit(int status) {
		long t1 = System.currentTimeMillis();
		Log.d("TextToSpeech", t1+" on init called");
		if(status == TextToSpeech.SUCCESS)
		{	 
			// Everything is ready
			Log.d("TextToSpeech", "SUCCESS");

			if (engine.isLanguageAvailable(nativeLocale) == TextToSpeech.LANG_AVAILABLE) {
				engine.setLanguage(nativeLocale);
				Log.i(CLASS_TAG, "Setting language '" + nativeLocale.getLanguage()  + "'.");
			}
			else {
				Log.e(CLASS_TAG, "Language '" + nativeLocale.getLanguage() + "' is not available!");
			}
			
			try {
				this.speechPatterns = ResourceBundle.getBundle("res.raw.speech_patterns", nativeLocale);
				ttsHelper = new TextToSpeechHelper(speechPatterns);
				Log.d(CLASS_TAG, "Susccessfully loaded speech patterns for '" + nativeLocale.toString() + "'.");
			} 
			catch (Exception e) {
				Log.e(CLASS_TAG, "Failed to load speech patterns for '" + nativeLocale.toString() + "'.");
			}
		}
		else
		{
			Log.d(CLASS_TAG, "ERROR");
		}
		
		// Ready is set even when status is not SUCCESS, as long as the engine object exists.
		if (engine != null) {
			engine.setOnUtteranceCompletedListener(speaker);
			isReady = true;
		}
	}
	
	public void shutdown() {
		if (engine != null && isReady) {
			engine.shutdown();
		}
	}
	
	/**
	 * Speaks the text, adding it to the speech queue.
	 * 
	 * @param text text to be spoken 
	 */
	public void speak(String text) {
		speak(text, TextToSpeech.QUEUE_ADD);
	}
	
	/**
	 * This is the basic speak method, that is used by all other speak methods
	 * 
	 * @param text
	 * @param mode TextToSpeech queue mode
	 */
	protected void speak(String text, int mode) {
		if (isReady) {
			Log.d(CLASS_TAG, "speaker: " + speaker.getClass() + " text: " + text);
			speaker.speak(audioManager, engine, speechParams, text, mode);				
		} else
			Log.w(CLASS_TAG, "I'm not ready!");
	}
	
	public void speakDeparture(Departure dep, int diffMin) {
		String speechPattern = getPattern("speech.notifyAboutDeparture");
		
		String text = speechPattern;
		String motName = getPattern("speech.mot"+dep.getMot());
		
		// replaceAll treats the replacement text as a regex replacement. A line name containing
		// '$' or '\' can throw or be changed.
		text = text.replaceAll("%mot", motName);
		text = text.replaceAll("%line", dep.getLineName());
		
		String timeText;
		if (diffMin == 0) {
			timeText = getPattern("speech.now");
		}
		else if (diffMin == 1) {
			// With diffMin=1 the text is built as in, 1minute, then minute, each pattern separated
			// by a space.
			timeText = getPattern("speech.in") + " " + getPattern("speech.1minute") + " " + getPattern("speech.minute");	
		}
		else {
			timeText = getPattern("speech.in") + " " + diffMin + " " + getPattern("speech.minutes");
		}
		
		text = text.replaceAll("%time", timeText);
		text = text.replaceAll("%stop", dep.getDeparturePoint().getName());
		
		speak(text);
	}
	
	public void speakDestinationReached() {
		String speech = getPattern("speech.destination_reached");
		speak(speech);
	}
	
	public void speakDestinationWillBeReachedSoon() {
		String speech = getPattern("speech.destination_will_be_reached_soon");
		speak(speech);
	}
	
	private void speakLocalizedLocation(String location) {
		if (location != null) {
			// Switch to the map language for the location name
	        if (mapLocale != null && !mapLocale.equals(nativeLocale)) {
	        	// Each switch is queued as a separate utterance, so the language changes before
	        	// the queued location text has been spoken.
	        	engine.setLanguage(mapLocale);
	        }
			
	        speak(location);
	        
	        // Switch back to the native language
	        if (mapLocale != null && !mapLocale.equals(nativeLocale)) {
	        	engine.setLanguage(nativeLocale);
	        }			
		}
	}
	
	/**
	 * This method is called by the speakTripEvent-methods to speak Location Text ("$abcdef$") always with locale Map_Locale ($ signs are the delimiters)
	 * 
	 * @param text
	 */
	protected void speakLocalizedText(String text) {
		
		// the LocationText is always delimited by $
		String[] splitString = text.split("\\$");
		
		// Splitting on '$' puts native text at even indexes and location text at odd ones. For
		// example, "a$X$b" splits into [a, X, b]. Empty pieces are skipped.
		for (int i = 0; i < splitString.length; i++) {
			
			// this is a Token that shall be spoken by the nativeLocale
			if (i % 2 == 0 && splitString[i].length() > 0) { 			
				speak(splitString[i]);
			}
			// this is the locationText , that shall be spoken by the mapLocale
			else if (i % 2 == 1 && splitString[i].length() > 0) { 
				speakLocalizedLocation(splitString[i]);
			}
		}
		
	}
	
	public void speakNoCurrentLocation() {
		String speech = getPattern("speech.no_current_position");
		speak(speech);
	}
	
	public void speakNow(String text) {
		speak(text, TextToSpeech.QUEUE_FLUSH);
	}
	
	public void speakPattern(String key) {
		String text = getPattern(key);
		speak(text);
	}
	
	public void speakPatternNow(String key) {
		String text = getPattern(key);
		speakNow(text);
	}
	
	public void speakToFile(String text, String filename) {
		if (isReady) {
			// This returns TextToSpeech.SUCCESS or ERROR. The result is only logged.
			int ret = engine.synthesizeToFile(text, null, filename);
			Log.v(CLASS_TAG, "SpeakToFile() returned " + ret);
		}
	}
	
	public void speakTripEventDistance(TripEvent te, int distance) {	
		if (ttsHelper != null) {
			String speech = ttsHelper.speakTripEventDistance(te, distance);	
			speakLocalizedText(speech);
		}
	}
	
	/**
	 * The accurate flag is ignored.
	 */
	public void speakTripEventTime(TripEvent te, long seconds, boolean accurate) {	
		if (ttsHelper != null) {
			String speech = ttsHelper.speakTripEventTime(te, seconds);		
			speakLocalizedText(speech);
		}
		
	}
	
	public void speakTurnOff() {
		String speech = getPattern("speech.hermes_off");
		speak(speech);
	}
	
	public void speakTurnOn() {
		String speech = getPattern("speech.hermes_on");
		speak(speech);
	}
	
	public void stopAll() {
		// Throws NullPointerException if the no-argument constructor was used.
		engine.stop();		
	}
	
	
}

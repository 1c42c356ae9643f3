/*
 * Builds the sentences spoken for trip events from a bundle of speech patterns and returns them as
 * strings for TextToSpeechEngine to speak. Line names, destinations and location names are wrapped
 * in a delimiter so that speakLocalizedText in the engine can split on "$" and speak those parts
 * in the map locale. The delimiter is empty when the device language already matches the
 * configured map locale. Keys read through getPattern fall back to an empty string, while direct
 * getString calls throw MissingResourceException for a missing key.
 */
package com.ixvatro.common.speech.textToSpeech;

import com.ixvatro.common.hermes.CurrentPositionObserver;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.TripEvent;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TextToSpeechHelper {

	private final String defaultLanguage;
	private final ResourceBundle speechPatterns; 
	
	/**
	 * Must stay the same character the engine splits on; the constructor clears it when no
	 * mixed-locale speech is needed.
	 */
	private String delimiter = "$";
	
	/**
	 * 
	 * @param speechPatterns
	 */
	public TextToSpeechHelper(ResourceBundle speechPatterns) {
		this.speechPatterns = speechPatterns;
		// Taken from the device default locale, not from the bundle, and is also what
		// getArticle(String) checks.
		this.defaultLanguage = Locale.getDefault().getLanguage();
		
		// Set the delimiter to "" if there will be no mixed locale speech
		String mapLocale = AppConfig.getInstance().Map_Locale; 
		if (defaultLanguage.equals(mapLocale)) {
			delimiter = "";
		}
	}
	
	/**
	 * 
	 * @param distance
	 * @return
	 */
	protected String distanceSpeech(int distance) {
		
		// Example: 2350 gives km 2 and m 350, so the phrase is the "in" pattern, then 2 and the
		// "kms" pattern, then "and", then 350 and the "meters" pattern. A distance of 0 yields
		// only the leading "in" word.
		int km = distance / 1000;
		int m = distance % 1000;
		
		// The leading space matters because the result is appended directly after the "please"
		// pattern.
		String speech = " "+getPattern("speech.in");
		
		if (km > 0) {
			if (km == 1) {
				speech = speech + " "+km + " " + getPattern("speech.km");
			} else {
				speech = speech + " "+km + " " + getPattern("speech.kms");
			}
		}
		
		if (m > 0) {
			if (km > 0)
				speech = speech + " "+getPattern("speech.and");
			if (m == 1) {
				speech = speech + " "+m + " " + getPattern("speech.meter");
			} else {
				speech = speech + " "+m + " " + getPattern("speech.meters");	
			}
		}	
		
		return speech;
	}
	
	/**
	 * 
	 * @param mot
	 * @return
	 */
	@SuppressWarnings("unused")
	private String getArticle(int mot) {
		
		String art;
		switch(mot) {
		
		case 1:
		case 2:
		case 4:
			art = speechPatterns.getString("speech.articleDie");
			break;
			
		case 3:
		case 5:
		case 6:
		case 7:
		case 8:
		default:
			art = speechPatterns.getString("speech.articleDen");
			break;
		}
		return art;
	}
	
	/**
	 * Returns the correct article depending on the current locale
	 * 
	 * @param locationText
	 * @return
	 */
	private CharSequence getArticle(String locationText) {
		CharSequence artikel = " ";
		// Languages other than EN and DE get a single space as the article.
		if (defaultLanguage.equalsIgnoreCase("EN")){
			artikel = speechPatterns.getString("speech.at");
		}
		else if (defaultLanguage.equalsIgnoreCase("DE")){
			if (locationText.toLowerCase().endsWith("gasse") || locationText.toLowerCase().endsWith("straße")) {
				artikel = speechPatterns.getString("speech.articleDie");
			}
			else {
				artikel = speechPatterns.getString("speech.articleDen");
			}
		}
		else{
			artikel=" ";
		}
		return artikel;
	}
	
	/**
	 * 
	 * @param mot
	 * @param lineName
	 * @return
	 */
	private String getLineName(int mot, String lineName) {
		
		String motName = speechPatterns.getString("speech.mot"+mot);
		 
        String completeName = motName + " " + lineName;
        
		// Collapses the double space that appears when either part is empty, or when a part
		// already has a space at its edge.
		return completeName.replaceAll("  ", " ");
	}
	
	/**
	 * 
	 * @param seconds
	 * @return
	 */
	private String getMinutes(long seconds) {
		
		long minutes = seconds / 60;
		String sMinutes;
		
        // Integer division sets the threshold: 119 seconds is 1 minute and says "shortly", while
        // 120 seconds gives "in 2 minutes", with a literal "in".
        if (minutes < 2)
        	sMinutes = speechPatterns.getString("speech.shortly");
        else
        	sMinutes = "in "+minutes+ " "+	speechPatterns.getString("speech.minutes");
        
        return sMinutes;
	}
	
	protected String getPattern(String key) {
		String	pattern = "";
		
		try {
			pattern = speechPatterns.getString(key);
		}
		catch(MissingResourceException e) {
		}
		
        return pattern;
	}
	
	public String speakTripEventDistance(TripEvent te, int distance) {
		
		String speech;
		// The $LINENAME, $TOWARDS and $LOCATION placeholders are replaced before the text reaches
		// the engine. This keeps their own "$" from being taken as a delimiter there.
		if (te.getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {
			speech = getPattern("speech."+te.getActionName().toLowerCase());
			speech = speech.replace("$LINENAME", delimiter+te.getDisplayLineName()+delimiter);
			speech = speech.replace("$TOWARDS", delimiter+te.getTowardsText()+delimiter);
			
		}
		else if (te.getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
			speech = getPattern("speech."+te.getActionName().toLowerCase());
			speech = speech.replace("$LOCATION", delimiter+te.getLocationText()+delimiter);
		}
		else if (te.getAction().equals(TripEvent.Action.WALK_ARRIVE) || te.getAction().equals(TripEvent.Action.WALK_PT)) {
		
			speech = getPattern("speech.walk_arrive");
			speech = speech.replace("$LOCATION", delimiter+te.getLocationText()+delimiter);
		}
		else {
			
			speech = getPattern("speech.please");
			// Inside the snapping radius of the event the word "now" replaces the distance phrase.
			if (distance <= CurrentPositionObserver.getSnappingRadius(new HermesTripEvent(te)))
				speech += " " + getPattern("speech.now");
			else
				speech += distanceSpeech(distance);
			
			speech += " " + getPattern("speech." + te.getActionName().toLowerCase());
			
			if (te.getLocationText() != null && te.getLocationText().length()>0) {
				speech += " " + getPattern("speech.at");
				
				// The location text is delimited so it can be spoken in the map locale
				speech += " " + delimiter + te.getLocationText() + delimiter;
			}
		}
		
		// Hyphens become spaces across the whole sentence, including the delimited names.
		return speech.replaceAll("-", " ");
	}
	
	public String speakTripEventTime(TripEvent te, long seconds) {	
		
		String result = "";		
		// Unlike the distance variant, WALK_PT is not handled here. An action that matches no
		// branch returns an empty string.
		if (te.getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {
			result = speechPatterns.getString("speech.enter_vehicle");
			result = result.replace("$LINENAME", delimiter+te.getDisplayLineName()+delimiter);
			result = result.replace("$TOWARDS", delimiter+te.getTowardsText()+delimiter);
		}
		else if (te.getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
			result = speechPatterns.getString("speech.exit_vehicle");
			result = result.replace("$LOCATION", delimiter+te.getLocationText()+delimiter);
		}
		else if (te.getAction().equals(TripEvent.Action.WALK_ARRIVE)) {
			result = speechPatterns.getString("speech.walk_arrive");
			result = result.replace("$LOCATION", delimiter+te.getLocationText()+delimiter);
		}
		else if (te.isTurnInstruction()) {
			result = getPattern("speech.please");
			
		 	result = result + " " + getPattern("speech." + te.getActionName().toLowerCase());

			if (te.getLocationText() != null && te.getLocationText().length()>0) {
				result += " " + getPattern("speech.at");
				result += " " + delimiter+te.getLocationText()+delimiter;
			}
		}
		
		return result.replaceAll("-"," ").replaceAll("  ", " ");
	}
	
}

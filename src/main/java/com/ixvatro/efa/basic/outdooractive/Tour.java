/*
 * Mutable holder of one tour, filled field by field through setters that each overwrite a single
 * field with no range or null checks.
 */
package com.ixvatro.efa.basic.outdooractive;

/**
 * Plain holder of one outdoor tour; unset numbers are -1, unset texts empty.
 */
public class Tour {

	/**
	 * Text fields start as empty strings rather than null, so a tour whose id, title or image was
	 * never set still yields a non-null value unless a setter was given null.
	 */
	private String id = "";
	private String title = "";
	/**
	 * Starting numbers at -1 keeps an unset length, duration or rating apart from a real value of
	 * zero.
	 */
	private int length = -1;
	private int duration = -1;
	private int ascent = -1;
	private int descent = -1;
	private int minAltitude = -1;
	private int maxAltitude = -1;
	private int difficulty = -1;
	private int condition = -1;
	private int landscape = -1;
	private int technique = -1;
	private int qualityOfExperience = -1;
	private String imageId = "";

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setAscent(int ascent) {
		this.ascent = ascent;
	}

	public void setDescent(int descent) {
		this.descent = descent;
	}

	public void setMinAltitude(int minAltitude) {
		this.minAltitude = minAltitude;
	}

	public void setMaxAltitude(int maxAltitude) {
		this.maxAltitude = maxAltitude;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	public void setCondition(int condition) {
		this.condition = condition;
	}

	public void setLandscape(int landscape) {
		this.landscape = landscape;
	}

	public void setTechnique(int technique) {
		this.technique = technique;
	}

	public void setQualityOfExperience(int qualityOfExperience) {
		this.qualityOfExperience = qualityOfExperience;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}
}

package com.ixvatro.efa.basic;

/**
 * A vehicle (journey) that the journey-matching server found along a GPS trace, with the quality of
 * the match.
 */
public class VehicleInfo {

	private final String journeyId;

	private final String towards;

	private final String lineName;

	private final int matchQuality;

	public VehicleInfo(String journeyId, String direction, String lineText, int quality) {
		this.journeyId = journeyId;
		this.towards = direction;
		this.lineName = lineText;
		this.matchQuality = quality;
	}

	public VehicleInfo(VehicleInfo other) {
		this(other.journeyId, other.towards, other.lineName, other.matchQuality);
	}

	public String getLineName() {
		return lineName;
	}

	public String getTowards() {
		return towards;
	}

	public int getMatchQuality() {
		return matchQuality;
	}

	public String toShortString() {
		return "[" + journeyId + " " + lineName + " -> " + towards + " (" + matchQuality + ")]";
	}
}

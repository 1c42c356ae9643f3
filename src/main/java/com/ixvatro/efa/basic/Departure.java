/*
 * Models a single departure or arrival at a stop. It holds the departure point with its planned
 * and real times, the line, mode of transport, platform, direction text, notes, disruption reports
 * and following stops. An instance is either filled field by field through setters or built in one
 * step from an offline departure record, with stop, place, line and note looked up in the offline
 * DataManager. Both times live in the departure point Odv, and the direction text is copied into
 * the line's destination, so these values go through the accessors here.
 */
package com.ixvatro.efa.basic;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.NoteIndex;
import com.ixvatro.offline.data.Place;
import com.ixvatro.offline.data.Stop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Departure implements Serializable {

	private final Odv departurePoint = new Odv();

	private String fromText = null;

	private boolean isArrival = false;

	private boolean isOutfall = false;

	private boolean isRealtimeMonitored = false;

	private Line line = new Line();

	/**
	 * Stays -1 until a mode of transport is set.
	 */
	private int mot = -1;

	// ArrayList with all realtime departures starting from this stop
	private ArrayList<Long> nextRealtimeDepartures = null;

	/**
	 * Stays -1 until a request time is recorded.
	 */
	private long nextRealtimeDeparturesRequestStamp = -1;

	private final ArrayList<Odv> nextStops = new ArrayList<Odv>();

	private final ArrayList<Note> notes = new ArrayList<Note>();

	private Departure parentDeparture = null;

	private String platform = null;

	private final ArrayList<Report> reports = new ArrayList<Report>();

	private String towardsText = null;

	private String tripCode = null;
	
	protected HashMap<String, String> genericAttributes = new HashMap<String, String>();


	public Departure() {
	}

	/**
	 * Built from offline data. Stop and line lookups can return null, in which case name,
	 * coordinates or line fields are left at their defaults, but the times are always set. The run's
	 * offline note, if any, is attached.
	 */
	public Departure(FirstDepartures.Departure kernelDeparture) {

		// set the departure point
		Stop stop = DataManager.getInstance().getStop(kernelDeparture.originStopID);
		if (stop != null) {

			// The numeric stop id is stored as its decimal string.
			departurePoint.setAsStop(stop.name, "" + stop.id);

			Place place = DataManager.getInstance().getPlace(stop.placeId);
			if (place != null) {
				departurePoint.setPlaceName(place.name);
			}

		}
		// The offline record carries a single time, so planned and real time are both set to it
		// and the departure shows no delay.
		departurePoint.setRealTime(kernelDeparture.departureTime);
		departurePoint.setPlannedTime(kernelDeparture.departureTime);
		if (stop != null) {
			departurePoint.setCoordX(stop.realX);
			departurePoint.setCoordY(stop.realY);
		}

		setTowardsText(kernelDeparture.directionTowardsText);

		com.ixvatro.offline.data.Line line = DataManager.getInstance().getLine(kernelDeparture.lineID);
		if (line != null) {
			// The id is cast to int before being turned into text, so the line id is a plain
			// integer string.
			getLine().setId("" + (int) line.id);
			setLineName(line.name);

			int mot = line.getMot();

			// If a translation key Offline_Mot_<n> exists, its value is parsed as the mode of
			// transport to use instead. For example, an entry for Offline_Mot_3 remaps offline
			// mode 3. A non-numeric value there throws NumberFormatException.
			if (I18n.has("Offline_Mot_" + mot)) {
				mot = Integer.parseInt(I18n.get("Offline_Mot_" + mot));
			}

			setMot(mot);
		}

		NoteIndex ni = DataManager.getInstance().getNoteIndex(kernelDeparture.firstDepartureID, kernelDeparture.sequenceNumber);
		// The note index is keyed by both the run and its sequence number; without an index entry
		// no note is fetched.
		com.ixvatro.offline.data.Note offlineNote = ni == null ? null : DataManager.getInstance().getNote(ni.noteID);
		if (offlineNote != null) {
			Note note = new Note();
			// The offline note's text serves as both header and body.
			note.setHeader(offlineNote.text);
			note.setText(offlineNote.text);
			notes.add(note);
		}
	}

	/**
	 * This overloads rather than overrides Object.equals, so collections that call equals(Object)
	 * do not use it. Planned time, line and departure point id must match. fromText only counts
	 * when this side has one, so a null fromText here matches any value on the other side.
	 */
	public boolean equals(Departure other) {
		return getPlannedDepartureTime() == other.getPlannedDepartureTime() && getLine().equals(other.getLine()) && (fromText == null || fromText.equals(other.fromText))
				&& getDeparturePoint().getID().equals(other.getDeparturePoint().getID());
	}

	public Odv getDeparturePoint() {
		return departurePoint;
	}

	public String getFromText() {
		return fromText;
	}

	/**
	 * @return the genericAttributes
	 */
	public HashMap<String, String> getGenericAttributes() {
		return genericAttributes;
	}

	public Line getLine() {
		return line;
	}

	public String getLineID() {
		return line.getEfaLineID();
	}

	public String getLineName() {
		return line.getName();
	}

	public Report getMostImportantReport() {

		Report worst = null;
		List<Report> repList = new ArrayList<Report>();

		//we keep only the entries that reference a Note
		for (Report report : getReports()) {
			if (report.getReferencedNotes().size() != 0) {
				repList.add(report);
			}
		}

		//if we have only reports without notes then we take them instead
		if (repList.isEmpty()) {
			// Falls back to the live reports list itself, not a copy.
			repList = getReports();
		}

		// The first report is the starting choice. A later CANCELED report always replaces it, and
		// a later HEAVILY_DELAYED report replaces it unless the current choice is CANCELED. For
		// example, content X, HEAVILY_DELAYED, CANCELED ends on CANCELED, while CANCELED,
		// HEAVILY_DELAYED stays on CANCELED. With no reports, null is returned.
		for (Report report : repList) {

			if (worst == null) {
				worst = report;
				continue;
			}

			if (report.getContent().equals("CANCELED")) {
				worst = report;
				continue;
			} else if (report.getContent().equals("HEAVILY_DELAYED") && !worst.getContent().equals("CANCELED")) {
				worst = report;
				continue;
			}

		}
		return worst;
	}

	public int getMot() {
		return mot;
	}

	public ArrayList<Long> getNextRealtimeDepartures() {
		return nextRealtimeDepartures;
	}

	/**
	 * @return the time at which the next real time departures were requested
	 *         from server
	 */
	public long getNextRealtimeDeparturesRequestStamp() {
		return nextRealtimeDeparturesRequestStamp;
	}

	public ArrayList<Odv> getNextStops() {
		return nextStops;
	}

	public ArrayList<Note> getNotes() {
		return notes;
	}

	public Departure getParentDeparture() {
		return parentDeparture;
	}

	public long getPlannedDepartureTime() {
		// Both times are read from and written to the departure point, so they always agree with
		// getDeparturePoint.
		return departurePoint.getPlannedTime();
	}

	public String getPlatform() {
		return platform;
	}

	public long getRealtimeDepartureTime() {
		return departurePoint.getRealTime();
	}

	public ArrayList<Report> getReports() {
		return reports;
	}

	public String getTowardsText() {
		return towardsText;
	}

	public String getTripCode() {
		return tripCode;
	}

	/**
	 * @return the isArrival
	 */
	public boolean isArrival() {
		return isArrival;
	}

	/**
	 * @return the isOutfall
	 */
	public boolean isOutfall() {
		return isOutfall;
	}

	public boolean isRealtimeMonitored() {
		return isRealtimeMonitored;
	}

	/**
	 * @param isArrival
	 *            the isArrival to set
	 */
	public void setArrival(boolean isArrival) {
		this.isArrival = isArrival;
	}

	public void setFromText(String fromText) {
		this.fromText = fromText;
	}
	
	/**
	 * @param genericAttributes the genericAttributes to set
	 */
	public void setGenericAttributes(HashMap<String, String> genericAttributes) {
		// This replaces the map instance, so a map obtained earlier from getGenericAttributes no
		// longer reflects later changes.
		this.genericAttributes = genericAttributes;
	}

	public void setLine(Line line) {
		// Replacing the line drops the destination that setTowardsText copied into the old line.
		this.line = line;
	}

	public void setLineID(String lineID) {
		// Splits the colon-separated EFA id into the fields of the current line object.
		line.setFromEfaID(lineID);
	}

	public void setLineName(String lineName) {
		line.setName(lineName);
	}

	public void setMot(int mot) {
		this.mot = mot;
	}

	public void setNextRealtimeDepartures(ArrayList<Long> nextRealtimeDepartures) {
		this.nextRealtimeDepartures = nextRealtimeDepartures;
	}

	public void setNextRealtimeDeparturesRequestStamp(long nextRealtimeDeparturesRequestStamp) {
		this.nextRealtimeDeparturesRequestStamp = nextRealtimeDeparturesRequestStamp;
	}

	/**
	 * @param isOutfall
	 *            the isOutfall to set
	 */
	public void setOutfall(boolean isOutfall) {
		this.isOutfall = isOutfall;
	}

	public void setParentDeparture(Departure parentDeparture) {
		this.parentDeparture = parentDeparture;
	}

	public void setPlannedDepartureTime(long departureTime) {
		departurePoint.setPlannedTime(departureTime);
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setRealtimeDepartureTime(long rtDepartureTime) {
		departurePoint.setRealTime(rtDepartureTime);
	}

	public void setRealtimeMonitored(boolean isRealtimeMonitored) {
		this.isRealtimeMonitored = isRealtimeMonitored;
	}

	public void setTowardsText(String towardsText) {
		this.towardsText = towardsText;
		// Keeps the line's destination in step with this text.
		line.setDestination(towardsText);
	}

	public void setTripCode(String tripCode) {
		this.tripCode = tripCode;
	}

}

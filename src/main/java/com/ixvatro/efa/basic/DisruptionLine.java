/*
 * Holds one Line with the notes and reports gathered for it and a favourite flag; the name and
 * mode are read through from the line. The lists start empty, not null, but the setters may
 * replace them. The getters return the stored lists themselves, so callers change them in place.
 */
package com.ixvatro.efa.basic;

import com.ixvatro.efa.social.disruptions.data.Report;

import java.util.ArrayList;

/**
 * A line together with its current disruption notes and community reports, as one row of the
 * disruption list.
 */
public class DisruptionLine {

	private final Line line;

	private ArrayList<Note> notes = new ArrayList<Note>();

	private ArrayList<Report> reports = new ArrayList<Report>();

	private boolean isFavorite = false;

	public DisruptionLine(Line line) {
		this.line = line;
	}

	public Line getLine() {
		return line;
	}

	public String getName() {
		return line.getName();
	}

	/**
	 * getMot and getMotType return the same value.
	 */
	public int getMot() {
		return line.getMotType();
	}

	public int getMotType() {
		return line.getMotType();
	}

	public ArrayList<Note> getNotes() {
		return notes;
	}

	public void setNotes(ArrayList<Note> notes) {
		this.notes = notes;
	}

	public ArrayList<Report> getReports() {
		return reports;
	}

	public void setReports(ArrayList<Report> reports) {
		this.reports = reports;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setIsFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}
}

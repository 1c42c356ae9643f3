/*
 * Describes a transit line by the parts of its id (net, branch, line id, extension, direction,
 * project), along with a display name, number, mode of transport and an optional stop sequence.
 * setFromEfaID splits a colon-separated line id into these parts, and getEfaLineID joins them back
 * into five columns. A five-column id whose line column is longer than two characters therefore
 * comes back unchanged, while a six-column id comes back in five-column form. The two equality
 * methods compare chosen fields pairwise. getBoundingBox needs a stop sequence to be set first.
 */
package com.ixvatro.efa.basic;

import android.graphics.Rect;
import android.os.SystemClock;

import java.io.Serializable;

public class Line implements Serializable {

	/**
	 * These are column positions in a five-column EFA line id. In the six-column form every column
	 * after the subnet moves one place to the right, because branch and line id sit in separate
	 * columns.
	 */
	public static final int LINEID_DIRECTION_INDEX = 3;

	public static final int LINEID_LINE_EXT_INDEX = 2;

	public static final int LINEID_LINEID_INDEX = 1;

	public static final int LINEID_PROJECT_INDEX = 4;

	// LineID index describtion for a five column lineID e.g.
	// 92:70K01:.:R:F1
	public static final int LINEID_SUBNET_INDEX = 0;

	/**
	 * Marks a line whose mode of transport has not been set.
	 */
	public static final int UNDEFINED_MOT = 0x7FFFFFFF;
	private String branch;

	private String description;

	private String destination;

	private String direction;

	private String extension;

	private String id;

	private LineStopSequence lineStopSequence;

	private String lineVersion;

	private int motType = UNDEFINED_MOT;

	private String name;

	private String net;

	private String number;

	private String project;

	/**
	 * tag and validity start empty rather than null.
	 */
	private String tag = "";

	private String validity = "";

	public boolean equals(Line other) {

		// For each field, two values match only if both are null or both are non-null and equal;
		// the two extra null checks reject a null on just one side. Id, branch, name, number and
		// direction are compared, and a null other gives false. This overloads rather than
		// overrides Object.equals.
		return other != null && (id == null || other.id == null || id.equals(other.id)) && (id != null || other.id == null) && (id == null || other.id != null) && (branch == null || other.branch == null || branch.equals(other.branch)) && (branch != null || other.branch == null) && (branch == null || other.branch != null)
				&& (name == null || other.name == null || name.equals(other.name)) && (name != null || other.name == null) && (name == null || other.name != null) && (number == null || other.number == null || number.equals(other.number)) && (number != null || other.number == null) && (number == null || other.number != null)
				&& (direction == null || other.direction == null || direction.equals(other.direction)) && (direction != null || other.direction == null) && (direction == null || other.direction != null);

	}

	public boolean equalsWihtouName(Line other) {

		// Uses the same pairwise null rule, but compares net and project in place of name and
		// number.
		return other != null && (id == null || other.id == null || id.equals(other.id)) && (id != null || other.id == null) && (id == null || other.id != null) && (branch == null || other.branch == null || branch.equals(other.branch)) && (branch != null || other.branch == null) && (branch == null || other.branch != null)
				&& (net == null || other.net == null || net.equals(other.net)) && (net != null || other.net == null) && (net == null || other.net != null)
				&& (project == null || other.project == null || project.equals(other.project)) && (project != null || other.project == null) && (project == null || other.project != null)
				&& (direction == null || other.direction == null || direction.equals(other.direction)) && (direction != null || other.direction == null) && (direction == null || other.direction != null);

	}

	public Rect getBoundingBox() {

		SystemClock.elapsedRealtime();

		// Starts from inverted extremes so the first route point sets all four bounds.
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;

		// Throws NullPointerException if no stop sequence has been set.
		for (Route route : lineStopSequence.getRoutes()) {

			for (RoutePoint rp : route.getPoints()) {

				minX = Math.min(minX, rp.x);
				maxX = Math.max(maxX, rp.x);
				minY = Math.min(minY, rp.y);
				maxY = Math.max(maxY, rp.y);

			}

		}

		// Top is given the largest y and bottom the smallest, the reverse of screen coordinates
		// where top is the smaller value.
		return new Rect((int) minX, (int) maxY, (int) maxX, (int) minY);

	}

	public String getBranch() {
		return branch;
	}

	public String getDescription() {
		return description;
	}

	public String getDestination() {
		return destination;
	}

	public String getDirection() {
		return direction;
	}

	public String getEfaLineID() {

		// Fills the template net:branch+line:lineExt:dir:proj, and null parts become empty. Net
		// 92, branch 70, id K01, extension '.', direction R and project F1 give 92:70K01:.:R:F1,
		// and all-null fields give "::::".
		String lineID = "<net>:<branch><line>:<lineExt>:<dir>:<proj>";

		if (getNet() != null) {
			lineID = lineID.replaceAll("<net>", getNet());
		}

		if (getBranch() != null) {
			lineID = lineID.replaceAll("<branch>", getBranch());
		}

		if (getId() != null) {
			lineID = lineID.replaceAll("<line>", getId());
		}

		if (getExtension() != null) {
			lineID = lineID.replaceAll("<lineExt>", getExtension());
		}

		if (getDirection() != null) {
			lineID = lineID.replaceAll("<dir>", getDirection());
		}

		if (getProject() != null) {
			lineID = lineID.replaceAll("<proj>", getProject());
		}

		// replacing all unused <>
		lineID = lineID.replaceAll("<net>", "");
		lineID = lineID.replaceAll("<branch>", "");
		lineID = lineID.replaceAll("<line>", "");
		lineID = lineID.replaceAll("<lineExt>", "");
		lineID = lineID.replaceAll("<dir>", "");
		lineID = lineID.replaceAll("<proj>", "");

		return lineID;

	}

	public String getExtension() {
		return extension;
	}

	public String getId() {
		return id;
	}

	public LineStopSequence getLineStopSequence() {
		return lineStopSequence;
	}

	public String getLineVersion() {
		return lineVersion;
	}

	public int getMotType() {
		return motType;
	}

	public String getName() {
		return name;
	}

	public String getNet() {
		return net;
	}

	public String getNumber() {
		return number;
	}

	public String getProject() {
		return project;
	}

	public String getTag() {
		return tag;
	}

	public String getValidity() {
		return validity;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setFromEfaID(String efaLineID) {

		// Limit -1 keeps trailing empty columns, so "92:70K01:.:R:" still splits into five parts
		// with an empty project.
		String[] cols = efaLineID.split(":", -1);

		// Any other column count leaves every field unchanged.
		if (cols.length == 5) {

			String s = cols[LINEID_LINEID_INDEX];

			// In the five-column form, the first two characters of the line column are the branch
			// and the rest is the id. For "70K01" that gives branch 70 and id K01. A column of two
			// characters or fewer sets neither field.
			if (s.length() > 2) {
				setBranch(s.substring(0, 2));
				setId(s.substring(2, s.length()));
			}

			setDirection(cols[LINEID_DIRECTION_INDEX]);
			setExtension(cols[LINEID_LINE_EXT_INDEX]);
			setNet(cols[LINEID_SUBNET_INDEX]);
			setProject(cols[LINEID_PROJECT_INDEX]);

		} else if (cols.length == 6) {

			// In the six-column form, branch and id each come from their own column.
			setBranch(cols[LINEID_LINEID_INDEX]);
			setId(cols[LINEID_LINEID_INDEX + 1]);

			setDirection(cols[LINEID_DIRECTION_INDEX + 1]);
			setExtension(cols[LINEID_LINE_EXT_INDEX + 1]);
			setNet(cols[LINEID_SUBNET_INDEX]);
			setProject(cols[LINEID_PROJECT_INDEX + 1]);

		}

	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLineStopSequence(LineStopSequence lineStopSequence) {
		this.lineStopSequence = lineStopSequence;
	}

	public void setLineVersion(String lineVersion) {
		this.lineVersion = lineVersion;
	}

	public void setMotType(int motType) {
		this.motType = motType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNet(String net) {
		this.net = net;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setValidity(String validity) {
		this.validity = validity;
	}

	@Override
	public String toString(){
		// Fields that are null print as "null".
		return name + " " + number + " --> " + direction + " (" + id + ")";
	}
	
}

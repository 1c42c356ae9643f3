/*
 * Holds one community disruption report: its id, content key, rating, liability, creator data, and
 * typed references whose data fields carry JSON text. The getReferenced accessors turn references
 * of type Line, Stop and Note into Line objects, Odv stops and note strings. Lines and stops are
 * parsed once on first call, so references must be in place before that call. equals compares
 * content, creator name, view description and id, then compares the reference lists in both
 * directions, and isLineConcerned checks the parsed lines against a line name and a direction.
 */
package com.ixvatro.efa.social.disruptions.data;

import android.support.annotation.NonNull;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;

import java.io.Serializable;
import java.util.ArrayList;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class Report implements Serializable {

	private int id = 0;
	private String content;
	private ArrayList<Reference> referencesList;
	private int rating = 0;
	private float liability;
	private String creatorName;
	private String type;
	private boolean creator;
	/**
	 * Starts empty; getReferencedNotes fills it, and keeps re-parsing on each call for as long as
	 * it stays empty.
	 */
	private ArrayList<String> notes = new ArrayList<String>();
	/**
	 * null means not yet parsed; after the first getReferencedLines call, later changes to
	 * referencesList are not reflected.
	 */
	private ArrayList<Line> lines = null;
	/**
	 * Like lines, null until getReferencedStops parses the Stop references once.
	 */
	private ArrayList<Odv> stops;
	
	/**
	 * Both constructors create an empty reference list, so GetReportsMessage can append parsed
	 * references straight to it.
	 */
	public Report() {
		referencesList = new ArrayList<Reference>();	
	}
	
	public Report(int id, String content, float liability, boolean creator, String creatorName) {
		this.id = id;
		this.content = content;
		this.liability = liability;
		this.creator = creator;
		this.creatorName = creatorName;
		referencesList = new ArrayList<Reference>();	
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Report))
			return false;
		
		Report o = (Report) obj;
		// Each three-part condition is a null-safe equality test: the reports differ if exactly
		// one side is null, or if both are set and unequal.
		if (getContent() == null && o.getContent() != null ||
			getContent() != null && o.getContent() == null ||
			getContent() != null && o.getContent() != null && !this.getContent().equals(o.getContent()))
			return false;
		if (getCreatorName() == null && o.getCreatorName() != null ||
			getCreatorName() != null && o.getCreatorName() == null ||
			getCreatorName() != null && o.getCreatorName() != null && !this.getCreatorName().equals(o.getCreatorName()))
			return false;		
		// getViewDescription is built by concatenation and is never null, so only the last clause
		// can reject here.
		if (getViewDescription() == null && o.getViewDescription() != null ||
			getViewDescription() != null && o.getViewDescription() == null ||
			getViewDescription() != null && o.getViewDescription() != null && !this.getViewDescription().equals(o.getViewDescription()))
			return false;
		else if (this.getId() != o.getId())
			return false;
		
		// Containment is checked both ways, so order is ignored and duplicates are not counted:
		// [a, a, b] matches [a, b].
		for (Reference r: this.getReferencesList())
			if (!o.getReferencesList().contains(r))
				return false;

		for (Reference r: o.getReferencesList())
			if (!this.getReferencesList().contains(r))
				return false;
		
		return true;
	}

	public String getContent() {
		return content;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public int getId() {
		return id;
	}

	public float getLiability() {
		return liability;
	}

	public int getRating() {
		return rating;
	}
	
	/**
	 * A Line reference whose parsing throws is logged and left out. One that parses with some
	 * fields missing is still added, with those setters never called.
	 */
	public ArrayList<Line> getReferencedLines() {
		if (lines == null) {
			lines = new ArrayList<Line>();

			for (Reference r: referencesList) {
				if (r.getType().equals("Line")) {
					Line l = new Line();
					
					JsonFactory factory = new JsonFactory();
					try {
						String data = r.getData();
						// Every backslash is removed before parsing, so escaped text such as
						// {\"Name\":\"S1\"} becomes plain JSON.
						data = data.replace("\\", "");
						JsonParser parser = factory.createJsonParser(data);

						parser.nextToken(); // { 
						// Reads tokens up to the object's closing brace; for each recognised name,
						// nextValue moves onto its value before it is read.
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							String fieldname = parser.getCurrentName();

							if (fieldname != null) {
								if (fieldname.equals("Name")) {
									parser.nextValue();
									l.setName(parser.getText());
								}
								else if (fieldname.equals("MOT")) {
									parser.nextValue();
									l.setMotType(parser.getIntValue());
								}
								else if (fieldname.equals("Towards")) {
									parser.nextValue();
									l.setDestination(parser.getText());
								}
								else if (fieldname.equals("ID")) {
									parser.nextValue();
									l.setFromEfaID(parser.getText());
								}
							}
						}

						lines.add(l);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		return lines;
	}

	@NonNull
	public ArrayList<String> getReferencedNotes() {
		// Rebuilt only while empty, so a report with no Note references is scanned again on each
		// call.
		if (notes.size() == 0) {
			for (Reference r: referencesList) {
				if (r.getType().equals("Note")) {
					JsonFactory factory = new JsonFactory();
					try {
						String data = r.getData();
						data = data.replace("\\", "");
						JsonParser parser = factory.createJsonParser(data);

						parser.nextToken(); // {
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							String fieldname = parser.getCurrentName();
							
							// Each Note field in a reference adds one string, so a single
							// reference can contribute several notes.
							if (fieldname != null && fieldname.equals("Note")) {
								parser.nextValue();
								notes.add(parser.getText());
							}
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}				
			}
		}
		
		return notes;
	}

	/**
	 * Stop references become Odv objects on first call; a reference that fails to parse is logged
	 * and skipped.
	 */
	public ArrayList<Odv> getReferencedStops() {
		if (stops == null) {
			stops = new ArrayList<Odv>();
			
			for (Reference r: referencesList) {
				if (r.getType().equals("Stop")) {
					Odv odv = new Odv();
					
					JsonFactory factory = new JsonFactory();
					try {
						String data = r.getData();
						data = data.replace("\\", "");
						JsonParser parser = factory.createJsonParser(data);

						parser.nextToken(); // { 
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							String fieldname = parser.getCurrentName();
							
							if (fieldname != null) {
								if (fieldname.equals("Name")) {
									parser.nextValue();
									odv.setName(parser.getText());
								}
								else if (fieldname.equals("PlaceName")) {
									parser.nextValue();
									odv.setPlaceName(parser.getText());
								}
								else if (fieldname.equals("ID")) {
									parser.nextValue();
									odv.setID(parser.getText());
								}
								else if (fieldname.equals("Coords")) {
									parser.nextValue();
									String coords = parser.getText();
									// Coords holds two numbers separated by a colon: "3.5:7.25"
									// sets X to 3.5 and Y to 7.25. A missing part or a non-number
									// throws, and the whole stop is dropped.
									String[] cols = coords.split(":");
									odv.setCoordX(Double.parseDouble(cols[0]));
									odv.setCoordY(Double.parseDouble(cols[1]));
								}
							}
						}

						stops.add(odv);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}		 
		
		return stops;
	}

	public ArrayList<Reference> getReferencesList() {
		return referencesList;
	}

	public String getType() {
		return type;
	}

	/**
	 * Joins two translations with a space: the short description keyed by the content value, then
	 * a fixed suffix.
	 */
	public String getViewDescription() {
		String description = "";
		description += I18n.get("CommunityDisruptions.ShortDescription." + getContent());
		
		description += " ";
		
		return description + I18n.get("CommunityDisruptions.ShortDescription.XYReported");
	}

	public boolean isCreator() {
		return creator;
	}

	/**
	 * Both the name and the direction must match; the first call also triggers parsing of the Line
	 * references.
	 */
	public boolean isLineConcerned(String lineName, String towards) {
		for (Line l: getReferencedLines()) {
			if (l.getName().equals(lineName) && l.getDirection().equals(towards))
				return true;
		}
	
		return false;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreator(boolean creator) {
		this.creator = creator;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLiability(float liability) {
		this.liability = liability;
	}

	
	public void setRating(int rating) {
		this.rating = rating;
	}
	public void setReferencesList(ArrayList<Reference> referencesList) {
		this.referencesList = referencesList;
	}

	public void setType(String type) {
		this.type = type;
	}
	
}

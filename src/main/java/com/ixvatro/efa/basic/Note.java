package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * EFA Note
 */
public class Note implements Serializable
{
	/**
	 * Matches the lowest level in getPriorityLevel, so as a minimum it lets every recognized
	 * priority through.
	 */
	public static String MINIMUM_ALERT_PRIORITY = "veryLow";

	/**
	 * @return the note with the highest priority
	 */
	public static Note getMostImportantNote(ArrayList<Note> notes)
	{
		Note result = null;
		if (notes != null)
		{
			for (Note note : notes)
			{
				// Strict comparison keeps the first note among equal priorities; a null priority
				// on any note throws here.
				if (result == null || getPriorityLevel(result.getPriority()) < getPriorityLevel(note.getPriority()))
				{
					result = note;
				}
			}
		}
		return result;
	}

	/**
	 * @param minimumPriority
	 *            veryLow: returns all, low: returns all low+ priorities, normal:
	 *            returns all normal+ priorityes, high, veryHigh
	 * @return the notes that fulfill the given priority limit
	 */
	public static ArrayList<Note> getNotes(ArrayList<Note> notes, String minimumPriority)
	{
		// Always returns a new list, empty when notes is null.
		ArrayList<Note> result = new ArrayList<Note>();
		if (notes != null)
		{
			for (Note note : notes)
			{
				if (hasMinimumPriority(note, minimumPriority))
				{
					result.add(note);
				}
			}
		}
		return result;
	}

	/**
	 * @param priority
	 * @return the priority level of the given priority as an integer - e.g. low =
	 *         2, high = 4, veryHigh = 5, non-recognized priorities = -1
	 */
	public static int getPriorityLevel(String priority)
	{
		// Unrecognized names stay -1; passing null throws because equals is called on the
		// argument.
		int level = -1;
		if (priority.equals("veryLow"))
		{
			level = 1;
		}
		else if (priority.equals("low"))
		{
			level = 2;
		}
		else if (priority.equals("normal"))
		{
			level = 3;
		}
		else if (priority.equals("high"))
		{
			level = 4;
		}
		else if (priority.equals("veryHigh"))
		{
			level = 5;
		}
		return level;
	}

	/**
	 * Use this filter in order to only return notes with at least the given minimum
	 * priority. veryLow priority notes are accepted if the specified minimum
	 * priority is less or equal low etc. One may exclude low or very low priorities
	 * by setting the minimum priority to normal. Note that this filter ignores the
	 * MINIMUM_ALERT_PRIORITY flag.
	 * 
	 * @param note
	 */
	public static boolean hasMinimumPriority(Note note, String minimumPriority)
	{
		// An unrecognized minimumPriority gives -1, so every note passes, including ones with
		// unknown priorities.
		int minimumLevel = Note.getPriorityLevel(minimumPriority);
		// A note with a null or empty priority counts as normal (level 3).
		String prio = "normal";
		if (note.getPriority() != null && note.getPriority().length() > 0)
		{
			prio = note.getPriority();
		}
		int level = Note.getPriorityLevel(prio);

		// A note with an unrecognized priority is level -1 and fails any recognized minimum, e.g.
		// "urgent" against "veryLow" gives -1 >= 1, false.
		return (level >= minimumLevel);
	}

	/**
	 * @param notes
	 * @param minimumPriority
	 * @return true if at least one of the given notes have at least the given
	 *         priority
	 */
	public static boolean hasNotes(ArrayList<Note> notes, String minimumPriority)
	{
		boolean result = false;
		if (notes != null)
		{
			for (Note note : notes)
			{
				if (hasMinimumPriority(note, minimumPriority))
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	private String appearance = null;
	/**
	 * Filled only by addConcernedLine, one entry per added line, so it can hold duplicates.
	 */
	private final ArrayList<Integer> concernedMots = new ArrayList<Integer>();
	private final ArrayList<Line> concernedLines = new ArrayList<Line>();
	private final ArrayList<Odv> concernedStops = new ArrayList<Odv>();
	private long creationTime = -1;
	private String header = "";
	private final ArrayList<Link> links = new ArrayList<Link>();
	private Odv location = null;
	private String mapSymbolType = null;
	private String priority = "normal";
	private String provider = null;
	private String referenceLink = "";
	private String subject = "";
	private String subType = "";
	private String text = "";
	private String type = "";
	private long validFrom = -1;
	private ArrayList<Validity> validities = new ArrayList<Validity>();
	private long validUntil = -1;
	protected HashMap<String, String> genericAttributes = new HashMap<String, String>();

	/**
	 * Also records the line's MOT so concernedMots stays parallel to concernedLines.
	 */
	public void addConcernedLine(Line line)
	{
		concernedLines.add(line);
		concernedMots.add(line.getMotType());
	}

	public void addConcernedStop(Odv stop)
	{
		concernedStops.add(stop);
	}

	public void addValidity(Validity val)
	{
		validities.add(val);
	}

	@Override
	public boolean equals(Object o)
	{
		boolean equals;

		if (o instanceof Note)
		{
			Note n = (Note) o;
			// The three clauses per field make null equal only to null, e.g. appearance null vs
			// "x" is unequal. header, referenceLink and text are compared directly and must not be
			// null. hashCode is not overridden, so equal notes may hash differently.
			equals = (getAppearance() != null || n.getAppearance() == null)
					&& (getAppearance() == null || n.getAppearance() != null)
					&& (getAppearance() == null || n.getAppearance() == null || getAppearance().equals(n.getAppearance()))
					&& (getPriority() != null || n.getPriority() == null)
					&& (getPriority() == null || n.getPriority() != null)
					&& (getPriority() == null || n.getPriority() == null || getPriority().equals(n.getPriority()))
					&& (getProvider() != null || n.getProvider() == null)
					&& (getProvider() == null || n.getProvider() != null)
					&& (getProvider() == null || n.getProvider() == null || getProvider().equals(n.getProvider()))
					&& getHeader().equals(n.getHeader()) && getReferenceLink().equals(n.getReferenceLink())
					&& getText().equals(n.getText());
		}
		else
		{
			equals = false;
		}

		return equals;
	}

	public String getAppearance()
	{
		return appearance;
	}

	public ArrayList<Line> getConcernedLines()
	{
		return concernedLines;
	}

	public ArrayList<Integer> getConcernedMots()
	{
		return concernedMots;
	}

	public ArrayList<Odv> getConcernedStops()
	{
		return concernedStops;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public HashMap<String, String> getGenericAttributes()
	{
		return genericAttributes;
	}

	public String getHeader()
	{
		return header;
	}

	public ArrayList<Link> getLinks()
	{
		return links;
	}

	public Odv getLocation()
	{
		return location;
	}

	public String getMapSymbolType()
	{
		return mapSymbolType;
	}

	public String getPriority()
	{
		return priority;
	}

	public String getProvider()
	{
		return provider;
	}

	public String getReferenceLink()
	{
		return referenceLink;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getSubType()
	{
		return subType;
	}

	public String getText()
	{
		return text;
	}

	public String getType()
	{
		return type;
	}

	public long getValidFrom()
	{
		return validFrom;
	}

	public long getValidUntil()
	{
		return validUntil;
	}

	public ArrayList<Validity> getValidities()
	{
		return validities;
	}

	/**
	 * Check if the given line is concerned by the warning
	 * 
	 * @param lineName
	 *            - name of the line (like "47", "S1" or ...)
	 * @param direction
	 *            - name/direction of the line
	 */
	public boolean isLineConcerned(String lineName, String direction)
	{
		boolean result = false;
		for (Line line : getConcernedLines())
		{
			// Both name and direction must match exactly; a concerned line with a null name or
			// direction throws.
			if (line.getName().equals(lineName) && line.getDirection().equals(direction))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	public void setAppearance(String appearance)
	{
		this.appearance = appearance;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}

	public void setHeader(String header)
	{
		this.header = header;
	}

	/**
	 * Copies the entries into the existing final list, so the caller's list is not kept.
	 */
	public void setLinks(ArrayList<Link> links)
	{
		this.links.clear();
		this.links.addAll(links);
	}

	public void setLocation(Odv location)
	{
		this.location = location;
	}

	public void setMapSymbolType(String mapSymbolType)
	{
		this.mapSymbolType = mapSymbolType;
	}

	public void setPriority(String priority)
	{
		this.priority = priority;
	}

	public void setProvider(String provider)
	{
		this.provider = provider;
	}

	public void setReferenceLink(String referenceLink)
	{
		this.referenceLink = referenceLink;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public void setSubType(String subType)
	{
		this.subType = subType;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public void setValidFrom(long validFrom)
	{
		this.validFrom = validFrom;
	}

	public void setValidUntil(long validUntil)
	{
		this.validUntil = validUntil;
	}

	@Override
	public String toString()
	{
		return getProvider() + " " + getReferenceLink();
	}

	public static class Validity implements Serializable
	{
		public long validFrom;
		public long validUntil;

		public Validity(long validFrom, long validUntil)
		{
			this.validFrom = validFrom;
			this.validUntil = validUntil;
		}

		public Validity()
		{
		}
	}
}

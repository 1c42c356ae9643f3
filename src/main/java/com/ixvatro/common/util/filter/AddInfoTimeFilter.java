/*
 * Decides per note whether any of its validities falls in the chosen window. AddInfoFilterManager
 * runs filterAll with it before the mode checks and reuses validities in removeExpiredNotes. The
 * type is held on the instance, so changing it affects the next call.
 */
package com.ixvatro.common.util.filter;

import com.ixvatro.efa.basic.Note;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The notes valid today (TODAY) or starting after today (FUTURE). A note's validity is its list of
 * validities, or else its validFrom/validUntil; -1 leaves that end open.
 */
public class AddInfoTimeFilter extends AddInfoFilter {

	public enum TimeFilterType {
		TODAY, FUTURE
	}

	private TimeFilterType timeFilterType = TimeFilterType.TODAY;

	public AddInfoTimeFilter() {
		super("timeFilter");
	}

	public TimeFilterType getTimeFilterType() {
		return timeFilterType;
	}

	public void setTimeFilterType(TimeFilterType timeFilterType) {
		this.timeFilterType = timeFilterType;
	}

	@Override
	public boolean accepts(Note note) {
		long now = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Midnight plus one day gives the start of tomorrow, so at 15:30 the cutoff is the next
		// 00:00; Calendar.add also rolls over month ends.
		cal.add(Calendar.DAY_OF_MONTH, 1);
		long endOfToday = cal.getTimeInMillis();

		for (Note.Validity v : validities(note)) {
			if (timeFilterType == TimeFilterType.TODAY) {
				// A -1 on either end counts as open; a note valid from yesterday until an hour ago
				// fails because validUntil is below now.
				if ((v.validFrom == -1 || v.validFrom < endOfToday) && (v.validUntil == -1 || v.validUntil >= now)) {
					return true;
				}
			} else if (v.validFrom >= endOfToday) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty or null list falls back to the single validFrom/validUntil pair.
	 */
	static List<Note.Validity> validities(Note note) {
		if (note.getValidities() != null && note.getValidities().size() > 0) {
			return note.getValidities();
		}
		List<Note.Validity> single = new ArrayList<Note.Validity>();
		single.add(new Note.Validity(note.getValidFrom(), note.getValidUntil()));
		return single;
	}
}

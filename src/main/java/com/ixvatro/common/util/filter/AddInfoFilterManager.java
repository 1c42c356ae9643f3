package com.ixvatro.common.util.filter;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.MotFilter;
import com.ixvatro.efa.basic.Note;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters disruption notes by the configured mode-of-transport groups (AppConfig
 * Disruptions_MotFilter), by time (today or later) and by the additional filter classes of the
 * configuration. A note is dropped when all of its modes belong to switched-off groups; notes
 * without a mode are kept.
 */
public class AddInfoFilterManager {
	private final ArrayList<AddInfoMotFilter> motFilters = new ArrayList<AddInfoMotFilter>();
	private final ArrayList<AddInfoFilter> additionalFilters = new ArrayList<AddInfoFilter>();
	private final AddInfoTimeFilter timeFilter = new AddInfoTimeFilter();

	public AddInfoFilterManager() {
		for (MotFilter motFilter : AppConfig.getInstance().Disruptions_MotFilter) {
			motFilters.add(new AddInfoMotFilter(motFilter));
		}
		if (AppConfig.getInstance().AddInfoFilter_AdditionalFilterClasses != null) {
			for (Class<?> c : AppConfig.getInstance().AddInfoFilter_AdditionalFilterClasses) {
				try {
					additionalFilters.add((AddInfoFilter) c.newInstance());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void changeFilterStatus(String tag, boolean enabled) {
		for (AddInfoFilter f : motFilters) {
			if (f.getTag().equals(tag)) f.setEnabled(enabled);
		}
		for (AddInfoFilter f : additionalFilters) {
			if (f.getTag().equals(tag)) f.setEnabled(enabled);
		}
	}

	public List<Note> filter(List<Note> notes) {
		ArrayList<Note> result = new ArrayList<Note>();
		for (Note note : timeFilter.filterAll(notes)) {
			boolean keep = note.getConcernedMots().isEmpty();
			for (Integer mot : note.getConcernedMots()) {
				keep |= mot == null || isMotEnabled(mot);
			}
			for (AddInfoFilter f : additionalFilters) {
				keep &= !f.isEnabled() || f.accepts(note);
			}
			if (keep) result.add(note);
		}
		return result;
	}

	public ArrayList<AddInfoMotFilter> getMotFilters() {
		return motFilters;
	}

	public AddInfoTimeFilter.TimeFilterType getTimeFilterType() {
		return timeFilter.getTimeFilterType();
	}

	public void setTimeFilterType(AddInfoTimeFilter.TimeFilterType type) {
		timeFilter.setTimeFilterType(type);
	}

	public boolean isLineEnabled(Line line) {
		return isMotEnabled(line.getMotType());
	}

	/** A mode is switched off when a group holding it is switched off. */
	private boolean isMotEnabled(int mot) {
		for (AddInfoMotFilter f : motFilters) {
			if (!f.isEnabled() && f.coversMot(mot)) return false;
		}
		return true;
	}

	/** The notes that still have a validity not yet ended. */
	public ArrayList<Note> removeExpiredNotes(ArrayList<Note> notes) {
		long now = System.currentTimeMillis();
		ArrayList<Note> result = new ArrayList<Note>();
		for (Note note : notes) {
			for (Note.Validity v : AddInfoTimeFilter.validities(note)) {
				if (v.validUntil == -1 || v.validUntil >= now) {
					result.add(note);
					break;
				}
			}
		}
		return result;
	}
}

package com.ixvatro.common.util.filter;

import com.ixvatro.efa.basic.Note;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter over disruption notes (AddInfo), identified by its tag and switched on or off by the
 * user.
 */
public abstract class AddInfoFilter {
	private final String tag;
	private boolean enabled = true;

	protected AddInfoFilter(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Whether the note passes this filter. */
	public abstract boolean accepts(Note note);

	/** The notes that pass this filter, in their order. */
	public List<Note> filterAll(List<Note> notes) {
		ArrayList<Note> result = new ArrayList<Note>();
		if (notes != null) {
			for (Note note : notes) {
				if (accepts(note)) {
					result.add(note);
				}
			}
		}
		return result;
	}
}

package com.ixvatro.common.util.filter;

import com.ixvatro.efa.basic.MotFilter;
import com.ixvatro.efa.basic.Note;

/**
 * The notes of one mode-of-transport group (a configured {@link MotFilter}). Its tag is the one
 * the disruption page gives the group's button: mots + "_" + name + "_motFilter".
 */
public class AddInfoMotFilter extends AddInfoFilter {
	private final MotFilter motFilter;

	public AddInfoMotFilter(MotFilter motFilter) {
		super(motFilter.getMots().toString() + "_" + motFilter.getFilterName() + "_motFilter");
		this.motFilter = motFilter;
	}

	public boolean coversMot(int mot) {
		return motFilter.getMots().contains(mot);
	}

	/** A note passes when it concerns a mode of this group. */
	@Override
	public boolean accepts(Note note) {
		for (Integer mot : note.getConcernedMots()) {
			if (mot != null && coversMot(mot)) {
				return true;
			}
		}
		return false;
	}
}

package com.ixvatro.common.util.filter;

import com.ixvatro.efa.basic.Note;

/**
 * The filter by lines; nothing chooses lines for it, so every note passes.
 */
public class AddInfoLineFilter extends AddInfoFilter {

	public AddInfoLineFilter() {
		super("lineFilter");
	}

	@Override
	public boolean accepts(Note note) {
		return true;
	}
}

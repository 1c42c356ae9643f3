package com.ixvatro.common.util.filter;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;

import java.util.ArrayList;
import java.util.List;

/**
 * The notes that concern given lines (by name); with no lines set every note passes.
 */
public class AddInfoLineFilter extends AddInfoFilter {
	private final List<Line> lines = new ArrayList<Line>();

	public AddInfoLineFilter() {
		super("lineFilter");
	}

	public void setLines(List<Line> lines) {
		this.lines.clear();
		this.lines.addAll(lines);
	}

	@Override
	public boolean accepts(Note note) {
		if (lines.isEmpty()) {
			return true;
		}
		for (Line concerned : note.getConcernedLines()) {
			for (Line line : lines) {
				if (line.getName() != null && line.getName().equals(concerned.getName())) {
					return true;
				}
			}
		}
		return false;
	}
}

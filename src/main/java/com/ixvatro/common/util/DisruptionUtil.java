/*
 * Builds a string key for each transit line and uses it to compare lines, test whether a list
 * holds a line, and merge the lines named in several notes without repeats. Every comparison goes
 * through createIdentifierForLine, so two lines count as equal only when their keys match.
 */
package com.ixvatro.common.util;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;

import java.util.ArrayList;
import java.util.List;

public class DisruptionUtil
{

	public static String createIdentifierForLine(Line line)
	{
		String identifier;
		// A creator set in AppConfig takes precedence over both built-in key formats.
		if (AppConfig.getInstance().Line_IdentifierCreator != null)
		{
			identifier = AppConfig.getInstance().Line_IdentifierCreator.createIdentifier(line);
		}
		else
		{
			if (line.getId() != null && !"".equals(line.getId()))
			{
				// For example, id "7", branch "a" and net "x" give the key "7:a:x".
				identifier = line.getId()+":"+line.getBranch()+":"+line.getNet();
			}
			else
			{
				// Without an id, the name and number are joined with no separator.
				identifier = line.getName () + line.getNumber ();
			}
		}
		return identifier;
	}
	
	public static boolean compareLinesForDisruption(Line line1, Line line2)
	{
		String line1Identifier = createIdentifierForLine(line1);
		String line2Identifier = createIdentifierForLine(line2);
		return line1Identifier.equals(line2Identifier);
	}
	
	public static ArrayList<Line> getMergedConcernedLines(List<Note> notes)
	{
		
		ArrayList<Line> concernedLines = new ArrayList<Line>();
		// Keys of lines already kept; the first line with a given key is kept, later ones are
		// skipped, and note order is preserved.
		ArrayList<String> addedLines = new ArrayList<String>();
		for (Note curNote : notes)
		{
			for (Line curLine : curNote.getConcernedLines())
			{
				String identifier = createIdentifierForLine(curLine);
				if (!addedLines.contains(identifier))
				{
					addedLines.add(identifier);
					concernedLines.add(curLine);
				}
			}
		}
		return concernedLines;
	}
	
	public static boolean containsLine(ArrayList<Line> array, Line line)
	{
		boolean result = false;
		String lineIdentifier = createIdentifierForLine (line);
		// Stops at the first line whose key matches.
		for (Line curLine : array)
		{
			String curIdentifier = createIdentifierForLine (curLine);
			if (curIdentifier.equals (lineIdentifier))
			{
				result = true;
				break;
			}
		}
		return result;
	}
	
}

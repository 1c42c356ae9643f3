/*
 * Orders Map entries by their String values with a default-locale Collator at SECONDARY strength,
 * which counts accent differences but ignores case; descending order swaps the operands.
 */
package de.norlalin.htd.android.lib.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

final class EntryValueComparator implements Comparator
{
	final boolean ascending;
	
	EntryValueComparator( boolean _ascending )
	{
		super();
		ascending = _ascending;
	}

	public int compareValues(Map.Entry entryA, Map.Entry entryB)
	{
		// A new Collator is fetched for each comparison; a value that is not a String throws
		// ClassCastException at the casts below.
		Collator coll = Collator.getInstance( Locale.getDefault() );
		coll.setStrength( Collator.SECONDARY );
		if( ascending )
		{
			return coll.compare( (String)entryA.getValue(), (String)entryB.getValue() );
		}
		else
		{
			return coll.compare( (String)entryB.getValue(), (String)entryA.getValue() );
			
		}
	}

	@Override
	public int compare(Object x, Object y)
	{
		return compareValues( (Map.Entry)x, (Map.Entry)y );
	}
}

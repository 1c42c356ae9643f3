/*
 * Returns a new LinkedHashMap whose iteration order follows the input's String values as sorted by
 * EntryValueComparator. Entries with equal values keep their input order, because Collections.sort
 * is stable.
 */
package de.norlalin.htd.android.lib.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/* sort a hashmap by its values */
public class MapSorter
{
	/**
	 * Named values for the ascending parameter of sortByValue.
	 */
	public static boolean defaultAscending = true;
	public static boolean defaultDescending = false;
	
	public static Map sortByValue(Map m, boolean ascending)
	{
		List list = new LinkedList(m.entrySet());
		Collections.sort(list, new EntryValueComparator( ascending ));
		Map result = new LinkedHashMap();
		for(Iterator it = list.iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry)it.next();
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}
}

package de.norlalin.htd.android.lib.util;

/**
 * Shared static counters with no synchronization.
 */
public class Counters
{
	public static int firstCounter = 0;
	public static int secondCounter = 0;
	
}

package de.norlalin.htd.android.lib.util;

/**
 * The active tariff area (KVP) id and the pvid its tariff download asks for, shared statically with
 * no synchronization.
 */
public class Counters
{
	public static int kvpId = 0;
	public static int pvid = 0;
	
}

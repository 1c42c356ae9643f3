/*
 * Binds LinkedCache to the name "shared_it_los"; adds nothing else.
 */
package com.ixvatro.common.util.storage;

public class LinkedITLOSMapTilesCache extends LinkedCache {

	public LinkedITLOSMapTilesCache() {
		super("shared_it_los");
	}
}

/*
 * Binds LinkedCache to the name "shared_map"; adds nothing else.
 */
package com.ixvatro.common.util.storage;

public class LinkedMapTilesCache extends LinkedCache {

	public LinkedMapTilesCache() {
		super("shared_map");
	}
}

/*
 * Binds LinkedCache to the name "shared_osm"; adds nothing else.
 */
package com.ixvatro.common.util.storage;

public class LinkedOSMMapTilesCache extends LinkedCache {

	public LinkedOSMMapTilesCache() {
		super("shared_osm");
	}
}

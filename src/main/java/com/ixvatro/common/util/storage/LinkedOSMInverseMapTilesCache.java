/*
 * Binds LinkedCache to the name "shared_osm_inverse"; adds nothing else.
 */
package com.ixvatro.common.util.storage;

public class LinkedOSMInverseMapTilesCache extends LinkedCache {

	public LinkedOSMInverseMapTilesCache() {
		super("shared_osm_inverse");
	}
}

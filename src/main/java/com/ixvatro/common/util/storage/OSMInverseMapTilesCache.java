/*
 * Binds TilesCache to the name "osm_inverse"; adds nothing else.
 */
package com.ixvatro.common.util.storage;

public class OSMInverseMapTilesCache extends TilesCache {

	public OSMInverseMapTilesCache() {
		super("osm_inverse");
	}
}

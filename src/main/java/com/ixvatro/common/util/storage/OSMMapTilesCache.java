/*
 * Binds TilesCache to the name "osm"; adds nothing else.
 */
package com.ixvatro.common.util.storage;

public class OSMMapTilesCache extends TilesCache {

	public OSMMapTilesCache() {
		super("osm");
	}
}

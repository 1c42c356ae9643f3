/*
 * Binds TilesCache to the name "map"; adds nothing else.
 */
package com.ixvatro.common.util.storage;

public class MapTilesCache extends TilesCache {

	public MapTilesCache() {
		super("map");
	}
}

/*
 * Binds TilesCache to the name "sat"; adds nothing else.
 */
package com.ixvatro.common.util.storage;

public class SatMapTilesCache extends TilesCache {

	public SatMapTilesCache() {
		super("sat");
	}
}

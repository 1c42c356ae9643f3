/*
 * Binds TilesCache to the name "hybrid", with no behaviour of its own.
 */
package com.ixvatro.common.util.storage;

public class HybridMapTilesCache extends TilesCache {

	public HybridMapTilesCache() {
		super("hybrid");
	}
}

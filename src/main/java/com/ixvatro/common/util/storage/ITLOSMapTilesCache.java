/*
 * Binds TilesCache to the name "it_los"; adds nothing else.
 */
package com.ixvatro.common.util.storage;

public class ITLOSMapTilesCache extends TilesCache {

	public ITLOSMapTilesCache() {
		super("it_los");
	}
}

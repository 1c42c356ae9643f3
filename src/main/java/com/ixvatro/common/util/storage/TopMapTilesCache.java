/*
 * Binds TilesCache to the name "top"; adds nothing else.
 */
package com.ixvatro.common.util.storage;

public class TopMapTilesCache extends TilesCache {

	public TopMapTilesCache() {
		super("top");
	}
}

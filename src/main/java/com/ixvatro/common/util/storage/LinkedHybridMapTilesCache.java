/*
 * Binds LinkedCache to the name "shared_hybrid"; adds nothing else.
 */
package com.ixvatro.common.util.storage;

public class LinkedHybridMapTilesCache extends LinkedCache {

	public LinkedHybridMapTilesCache() {
		super("shared_hybrid");
	}
}

/*
 * Binds LinkedCache to the name "shared_top"; adds nothing else.
 */
package com.ixvatro.common.util.storage;

public class LinkedTopMapTilesCache extends LinkedCache {

	public LinkedTopMapTilesCache() {
		super("shared_top");
	}
}

/*
 * Binds LinkedCache to the name "shared_sat"; adds nothing else.
 */
package com.ixvatro.common.util.storage;

public class LinkedSatMapTilesCache extends LinkedCache {

	public LinkedSatMapTilesCache() {
		super("shared_sat");
	}
}

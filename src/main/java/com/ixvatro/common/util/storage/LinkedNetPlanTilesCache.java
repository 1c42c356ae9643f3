/*
 * Binds LinkedCache to the name "shared_netplan"; adds nothing else.
 */
package com.ixvatro.common.util.storage;

public class LinkedNetPlanTilesCache extends LinkedCache {

	public LinkedNetPlanTilesCache() {
		super("shared_netplan");
	}
}

/*
 * Binds TilesCache to the name "netplan"; adds nothing else.
 */
package com.ixvatro.common.util.storage;

public class NetPlanTilesCache extends TilesCache {

	public NetPlanTilesCache() {
		super("netplan");
	}
}

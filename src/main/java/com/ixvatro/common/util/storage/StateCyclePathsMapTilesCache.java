/*
 * Plain tile cache under "state_cycle_paths", without link tracking.
 */
package com.ixvatro.common.util.storage;

public class StateCyclePathsMapTilesCache extends TilesCache {

	public StateCyclePathsMapTilesCache() {
		super("state_cycle_paths");
	}

}

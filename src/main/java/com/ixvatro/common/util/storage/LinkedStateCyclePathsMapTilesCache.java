package com.ixvatro.common.util.storage;

public class LinkedStateCyclePathsMapTilesCache extends TilesCache {

	public LinkedStateCyclePathsMapTilesCache() {
		// Tiles are stored under the "shared_state_cycle_paths" directory with the default 30-day
		// policy and owner 0.
		super("shared_state_cycle_paths");
	}

}

package com.ixvatro.common.util.storage;

public class LinkedCyclePathsMapTilesCache extends TilesCache {

	public LinkedCyclePathsMapTilesCache() {
		// Tiles are stored under the "shared_cycle_paths" directory with the default 30-day policy
		// and owner 0.
		super("shared_cycle_paths");
	}

}

package com.ixvatro.common.util.storage;

public class LinkedCyclePathsMapTilesCache extends LinkedCache {

	public LinkedCyclePathsMapTilesCache() {
		// Tiles are stored under the "shared_cycle_paths" directory; as a linked cache they keep their
		// offline links and the 30-day policy only removes unlinked ones.
		super("shared_cycle_paths");
	}

}

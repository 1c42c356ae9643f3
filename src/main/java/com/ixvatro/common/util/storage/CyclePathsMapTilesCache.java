/*
 * A TilesCache whose constructor passes the fixed part "cycle_paths".
 */
package com.ixvatro.common.util.storage;

public class CyclePathsMapTilesCache extends TilesCache {
	
	public CyclePathsMapTilesCache() {
		super("cycle_paths");
	}	
}

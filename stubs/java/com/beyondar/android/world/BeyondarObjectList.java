/*
 * Stand-in for BeyondAR's BeyondarObjectList (augmented-reality library, not served): the markers
 * of one type in a World.
 */
package com.beyondar.android.world;

import java.util.ArrayList;

public class BeyondarObjectList extends ArrayList<BeyondarObject> {
	private final int type;

	public BeyondarObjectList(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}

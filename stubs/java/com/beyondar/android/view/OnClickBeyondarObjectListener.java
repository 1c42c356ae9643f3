/*
 * Stand-in for BeyondAR's OnClickBeyondarObjectListener (augmented-reality library, not served).
 */
package com.beyondar.android.view;

import com.beyondar.android.world.BeyondarObject;

import java.util.ArrayList;

public interface OnClickBeyondarObjectListener {
	void onClickBeyondarObject(ArrayList<BeyondarObject> beyondarObjects);
}

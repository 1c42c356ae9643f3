/*
 * Receives the resolved points, as LocationRecord objects, from ResolvePointTask.
 */
package de.norlalin.htd.android.lib.task;

import java.util.Vector;

public interface PointsCallback {
	public void onPointsResolved(Vector points);

}

/*
 * Told which trigger started an update once a tariff download chain completes.
 */
package de.norlalin.htd.android.lib.update;

public interface UpdateListener {
	public void onUpdateTriggered(UpdateTrigger trigger);
}

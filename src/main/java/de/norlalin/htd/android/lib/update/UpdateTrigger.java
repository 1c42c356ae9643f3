/*
 * Reasons an update can start; startUpdate passes APP_START.
 */
package de.norlalin.htd.android.lib.update;

public enum UpdateTrigger {
	FROM_BACKGROUND,
	APP_START,
	REGION_CHANGED,
	UPDATE_CLICK
}

package de.norlalin.htd.android.lib.util;

/**
 * Receives whether the device time agrees with the time server (SntpTask).
 */
public interface SntpCallback {
	void onSyncResult(boolean synced);
}

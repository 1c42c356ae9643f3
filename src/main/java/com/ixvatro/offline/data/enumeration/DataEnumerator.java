package com.ixvatro.offline.data.enumeration;

/**
 * An enumeration of offline data for a listener; it is active until it is stopped.
 */
public class DataEnumerator {

	private volatile boolean active = true;

	public void stopEnumeration() {
		active = false;
	}

	public boolean isActive() {
		return active;
	}
}

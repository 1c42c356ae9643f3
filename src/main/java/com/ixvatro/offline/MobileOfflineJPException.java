package com.ixvatro.offline;

/**
 * Reports an error of the offline journey planner, for example missing data or a date outside the
 * period of the data.
 */
public class MobileOfflineJPException extends Exception {

	public MobileOfflineJPException(String message) {
		super(message);
	}
}

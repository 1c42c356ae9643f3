package com.ixvatro.common.social;

import java.util.UUID;

/**
 * Mobile community helpers: the user id and the permits the server grants.
 */
public class SocialUtils {

	/** What a community user may do; the permits value holds one bit per entry (bit = ordinal). */
	public enum Permit {
		FREETEXT
	}

	/** A new random user id for the mobile community. */
	public static String generateUserId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Whether the permits bit field grants the permit. A negative value means no permits are
	 * known, which grants nothing.
	 */
	public static boolean isAllowedTo(Permit permit, int permits) {
		return permits >= 0 && (permits & (1 << permit.ordinal())) != 0;
	}
}

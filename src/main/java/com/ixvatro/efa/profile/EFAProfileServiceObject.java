package com.ixvatro.efa.profile;

/**
 * A service (line) entry of the personalisation server's profile, e.g. a monitored line; stored with Gson.
 */
public class EFAProfileServiceObject {

	public int efaId;

	public int profileId;

	public int usage;

	public String serviceId;

	public static EFAProfileServiceObject create() {
		return new EFAProfileServiceObject();
	}
}

package com.ixvatro.efa.profile;

import com.google.gson.Gson;

/**
 * The account on the journey planner's personalisation server, stored as JSON in the app preferences.
 */
public class EFAUserProfile {

	public String username;

	public String password;

	public String base64Authentication;

	public String deviceToken;

	public int profileId;

	public static EFAUserProfile create() {
		return new EFAUserProfile();
	}

	/** Restores a profile from the text serialize() gave. */
	public static EFAUserProfile create(String serialized) {
		return new Gson().fromJson(serialized, EFAUserProfile.class);
	}

	public String serialize() {
		return new Gson().toJson(this);
	}
}

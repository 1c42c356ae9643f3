package com.ixvatro.efa.profile;

import com.google.gson.Gson;

/**
 * This device's registration at the push server (device id, push token, OS type), stored as JSON in
 * the app preferences.
 */
public class MDVPushNotificationProfile {

	public String deviceId;

	public String deviceToken;

	public String osType = "Android";

	public static MDVPushNotificationProfile create() {
		return new MDVPushNotificationProfile();
	}

	/** Restores a profile from the text serialize() gave. */
	public static MDVPushNotificationProfile create(String serialized) {
		return new Gson().fromJson(serialized, MDVPushNotificationProfile.class);
	}

	public String serialize() {
		return new Gson().toJson(this);
	}
}

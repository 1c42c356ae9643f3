/*
 * Stand-in for Google Cloud Messaging's GoogleCloudMessaging (play-services-gcm, which no registry
 * serves). There is no cloud here: register gives this app installation a registration token of
 * its own, made once and kept in the app's preferences, so the same sender id gets the same token
 * on every call.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instance;

	private final SharedPreferences prefs;

	private GoogleCloudMessaging(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("gcm_standin", Context.MODE_PRIVATE);
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context);
		}
		return instance;
	}

	/** The registration token of this installation for the sender. */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null) {
			throw new IOException("MISSING_SENDER");
		}
		String key = "token_" + String.join(",", senderIds);
		String token = prefs.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(key, token).apply();
		}
		return token;
	}
}

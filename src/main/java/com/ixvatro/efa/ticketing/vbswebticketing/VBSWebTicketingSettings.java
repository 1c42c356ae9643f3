/*
 * Reads the web shop customer's e-mail and password from the shared preferences under the two keys
 * that VBSWebTicketingUI also gives its settings fields; each getter returns null while nothing is
 * stored.
 */
package com.ixvatro.efa.ticketing.vbswebticketing;

import android.content.SharedPreferences;

import com.ixvatro.efa.ticketing.TicketingSettings;

/**
 * The web shop customer's login, stored by the settings screen.
 */
public class VBSWebTicketingSettings extends TicketingSettings {

	public static final String PREF_EMAIL = "Ticketing.VBSWebTicketing.Email";
	public static final String PREF_PASSWORD = "Ticketing.VBSWebTicketing.Password";

	public VBSWebTicketingSettings(SharedPreferences preferences) {
		super(preferences);
	}

	public String getEmail() {
		return preferences.getString(PREF_EMAIL, null);
	}

	public String getPassword() {
		return preferences.getString(PREF_PASSWORD, null);
	}
}

package com.ixvatro.efa.ticketing.HandyTicketDE;

import android.content.SharedPreferences;

import com.ixvatro.efa.ticketing.TicketingSettings;

/**
 * HandyTicket settings: the protocol versions sent in each request and the customer's login
 * (alias and PIN), which the settings screen and the login dialog store in the preferences.
 */
public class HandyTicketDESettings extends TicketingSettings {

	public static final String PREF_ALIAS = "Ticketing.HandyTicketDE.Alias";
	public static final String PREF_PIN = "Ticketing.HandyTicketDE.Pin";

	public HandyTicketDESettings(SharedPreferences preferences) {
		super(preferences);
	}

	public String getVersion() {
		return "3.0.2";
	}

	public String getPortalVersion() {
		return "1.0";
	}

	public String getAlias() {
		return preferences.getString(PREF_ALIAS, null);
	}

	public String getPin() {
		return preferences.getString(PREF_PIN, null);
	}

	public void setLogin(String alias, String pin) {
		preferences.edit().putString(PREF_ALIAS, alias).putString(PREF_PIN, pin).commit();
	}
}

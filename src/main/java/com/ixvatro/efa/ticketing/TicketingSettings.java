package com.ixvatro.efa.ticketing;

import android.content.SharedPreferences;

/**
 * Settings of one ticketing backend, read from the preferences it is built with.
 */
public class TicketingSettings {

	protected final SharedPreferences preferences;

	public TicketingSettings(SharedPreferences preferences) {
		this.preferences = preferences;
	}
}

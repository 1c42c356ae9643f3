package com.ixvatro.efa.ticketing.dummy;

import android.content.SharedPreferences;

import com.ixvatro.efa.ticketing.TicketingSettings;

/**
 * The dummy backend's settings: it has none of its own.
 */
public class AsyncDummySettings extends TicketingSettings {

	public AsyncDummySettings(SharedPreferences efaPrefs) {
		super(efaPrefs);
	}
}

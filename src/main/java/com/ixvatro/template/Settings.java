package com.ixvatro.template;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.TicketingManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen: one section per ticketing backend that has settings. The sections are
 * filled from the app preferences when the screen opens and written back when it is left.
 */
@SuppressWarnings("deprecation")
public class Settings extends PreferenceActivity {

	private final ITicketingManager ticketingManager = TicketingManager.getInstance();
	private List<PreferenceCategory> ticketingCategories = new ArrayList<PreferenceCategory>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(screen);
		List<PreferenceCategory> categories = ticketingManager.createPreferenceCategories(this, screen);
		if (categories != null) {
			ticketingCategories = categories;
			ticketingManager.loadSettings(ticketingCategories);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ticketingManager.saveSettings(ticketingCategories, ProfileManager.getInstance(this).getAppPreferences());
	}
}

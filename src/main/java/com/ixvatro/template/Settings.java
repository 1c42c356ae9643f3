package com.ixvatro.template;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.profile.serializer.EFAXmlSerializer;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.TicketingManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen: the opening screen, the home and work destinations of the sidebar tiles,
 * then one section per ticketing backend that has settings. The sections are filled from the app
 * preferences when the screen opens and written back when it is left.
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
		Resources res = getResources();
		addList(screen, "openingScreen", R.string.settings_opening_screen,
				res.getStringArray(R.array.settings_opening_screen_labels), res.getStringArray(R.array.settings_opening_screen_values));
		addPlaces(screen, "HomeAddress", R.string.tile_view_home, "home");
		addPlaces(screen, "WorkAddress", R.string.tile_view_work, "work");
		List<PreferenceCategory> categories = ticketingManager.createPreferenceCategories(this, screen);
		if (categories != null) {
			ticketingCategories = categories;
			ticketingManager.loadSettings(ticketingCategories);
		}
	}

	/** A destination chosen from the profile's places (favourites, then history), stored as the trip tiles read it. */
	private void addPlaces(PreferenceScreen screen, String key, int title, String usage) {
		List<Odv> places = new ArrayList<Odv>(ProfileManager.getInstance(this).getFavoriteOdvs());
		places.addAll(ProfileManager.getInstance(this).getLastOdvs());
		String[] names = new String[places.size()];
		String[] values = new String[places.size()];
		for (int i = 0; i < places.size(); i++) {
			names[i] = places.get(i).getFullName();
			values[i] = new EFAXmlSerializer().toXml(places.get(i), usage).toString();
		}
		addList(screen, key, title, names, values);
	}

	/** A choice kept in the app preferences, where the app reads it. */
	private void addList(PreferenceScreen screen, String key, int title, String[] names, String[] values) {
		ListPreference list = new ListPreference(this);
		list.setKey(key);
		list.setPersistent(false);
		list.setTitle(title);
		list.setDialogTitle(title);
		list.setEntries(names);
		list.setEntryValues(values);
		list.setSummary("%s");
		screen.addPreference(list);
		list.setValue(ProfileManager.getInstance(this).getAppPreference(key));
		list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ProfileManager.getInstance().setAppPreference(preference.getKey(), (String) newValue);
				return true;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		ticketingManager.saveSettings(ticketingCategories, ProfileManager.getInstance(this).getAppPreferences());
	}
}

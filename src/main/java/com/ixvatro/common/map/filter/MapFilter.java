/*
 * Stores a map filter's on/off state as an app preference under profileManagerKey, with
 * defaultValue as the fallback. The enable and disable callbacks both go through set, which
 * subclasses can override to store the state elsewhere.
 */
package com.ixvatro.common.map.filter;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.profile.ProfileManager;

public abstract class MapFilter {
	protected String title = "";
	protected String profileManagerKey = "";
	protected boolean defaultValue = true;
		
	public boolean isEnabled() {
		return ProfileManager.getInstance().getAppPreferences().getBoolean(profileManagerKey, defaultValue);
	}
	
	protected void set(boolean value) {
		// commit writes the preference synchronously before returning.
		ProfileManager.getInstance().getAppPreferences().edit().putBoolean(profileManagerKey, value).commit();		
	}
		
	public void onMapFilterEnabled() {
		set(true);
	}
	
	public void onMapFilterDisabled() {
		set(false);
	}
	
	public String getTitle() {
		return I18n.get(title);
	}
	
	public boolean getDefaultValue() {
		return defaultValue;
	}
	
	public String getProfileManagerKey() {
		return profileManagerKey;
	}
}

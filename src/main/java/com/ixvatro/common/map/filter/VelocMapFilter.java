/*
 * Filter whose state lives in GlobalDataManager instead of preferences. It counts as enabled
 * whenever any global value exists under its key.
 */
package com.ixvatro.common.map.filter;

import com.ixvatro.common.util.GlobalDataManager;

public class VelocMapFilter extends MapFilter {

	private VelocMapFilter() {
		super();
		profileManagerKey = "VELOC_MAP_FILTER";
		title = "VELOCMapFilterTitle";
	}
		
	public VelocMapFilter(boolean defaultValue) {
		this();
		this.defaultValue = defaultValue;
	}
	
	@Override
	public boolean isEnabled() {
		return GlobalDataManager.getInstance().hasGlobalValue(profileManagerKey);
	}
	
	@Override
	protected void set(boolean value) {
		if (value) {
			// Only the presence of the key matters; isEnabled never reads the stored "enabled"
			// string.
			GlobalDataManager.getInstance().saveGlobalValue(profileManagerKey, "enabled");
		} else {
			GlobalDataManager.getInstance().removeGlobalValue(profileManagerKey);
		}
	}
	
		
}

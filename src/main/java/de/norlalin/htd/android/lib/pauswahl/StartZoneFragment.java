/*
 * Start step of the zone selection. It selects the connector's start value directly when the list
 * holds it, otherwise it runs the parent's setup. The two-argument constructor also takes a preset
 * mode and filter ids.
 */
package de.norlalin.htd.android.lib.pauswahl;

public class StartZoneFragment  extends FromToZoneFragment {
	
	public StartZoneFragment () {
		super(7);
	}

	public StartZoneFragment (int paramFlags, int[] filterIds) {
		super(7);
		presetMode = paramFlags;
		this.filterIds = filterIds;
	}
	
	/**
	 * Selektiert den übergebenen Key, sofern vorhanden.
	 */
	@Override
	protected void autoSelect() {
		if (externalConnector != null && externalConnector.getStart() != null) {
			String testString = externalConnector.getStart();
			if (zoneList.contains(testString)) {
				selectStop(testString, true);
				return;
			}
		}
		super.autoSelect();
	}
}

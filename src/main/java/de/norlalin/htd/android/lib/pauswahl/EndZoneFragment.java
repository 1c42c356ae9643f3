/*
 * Destination step of the zone selection. It selects the external connector's end value at once
 * when the zone list holds it, and otherwise runs the parent's list setup.
 */
package de.norlalin.htd.android.lib.pauswahl;

public class EndZoneFragment extends FromToZoneFragment {

	public EndZoneFragment () {
		super(8);
	}
	
	public EndZoneFragment (int paramFlags) {
		super(8);
		presetMode = paramFlags;
	}
	
	/**
	 * Selektiert den übergebenen Key, sofern vorhanden.
	 */
	@Override
	protected void autoSelect() {
		if (externalConnector != null && externalConnector.getEnd() != null) {
			String testString = externalConnector.getEnd();
			if (zoneList.contains(testString)) {
				selectStop(testString, true);
				return;
			}
		}
		super.autoSelect();
	}
}

/*
 * Zone selection step that adds only fragment type 9 to its parent.
 */
package de.norlalin.htd.android.lib.pauswahl;

public class ZoneFragment extends FromToZoneFragment {

	public ZoneFragment() {
		super(9);
	}
}

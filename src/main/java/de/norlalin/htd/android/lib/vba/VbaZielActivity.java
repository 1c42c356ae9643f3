/*
 * Location input screen for the journey destination, built on LocationInputBase. prepareLayout
 * sets it up with the title_Ziel string, the value 2 and the journey's current start.
 * createFragment stores the first destination candidate as the destination, so at least one
 * candidate must exist, and returns tab fragment 10. onCreateView builds the base view, then calls
 * removeMatchingEntry.
 */
package de.norlalin.htd.android.lib.vba;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.LocationInputBase;
import de.norlalin.htd.android.lib.dbobj.LocationRecord;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;

public class VbaZielActivity extends LocationInputBase {

	@Override
	protected String getLogTag() {
		return "VBAZiel";
	}

	@Override
	public void prepareLayout() {
		super.initFromVbaConfig(getString(R.string.title_Ziel), 2, JourneyRequestHelper.getStart());
	}

	@Override
	protected Fragment createFragment() {
		JourneyRequestHelper.setDestination(
				(LocationRecord) JourneyRequestHelper.getDestinationCandidates().elementAt(0));

		return JourneyRequestHelper.getTabFragment(10);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		removeMatchingEntry();
		return view;
	}

}

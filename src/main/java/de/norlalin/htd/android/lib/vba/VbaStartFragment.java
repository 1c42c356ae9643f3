/*
 * Location input for the journey start. prepareLayout sets up the base class with the start label,
 * location type 1 and the current start. createFragment takes the first candidate as the start and
 * returns tab fragment 10.
 */
package de.norlalin.htd.android.lib.vba;

import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.LocationInputBase;
import de.norlalin.htd.android.lib.dbobj.LocationRecord;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;

public class VbaStartFragment extends LocationInputBase {

    @Override
    protected String getLogTag() {
        return "VBAStart";
    }

    @Override
    public void prepareLayout() {
        String label = getString(R.string.title_Start);
        int locType = 1;

        initFromVbaConfig(label, locType, JourneyRequestHelper.getStart());
    }

    @Override
    protected Fragment createFragment() {
        // elementAt(0) throws if there are no start candidates, so at least one must exist when
        // this runs.
        JourneyRequestHelper.setStart((LocationRecord) JourneyRequestHelper.getStartCandidates().elementAt(0));

        return JourneyRequestHelper.getTabFragment(10);
    }
}

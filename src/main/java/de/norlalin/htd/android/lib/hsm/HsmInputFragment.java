/*
 * Input screen that gives LocationInputBase a log tag, a layout title and HsmParamsFragment as the
 * fragment to create. Its click handler takes over only the localize button. If the activity
 * reports GPS active and has a last fix, that fix becomes the shared start and the next fragment
 * is shown. Otherwise it shows one of three error dialogs, chosen by whether a fix exists and
 * whether fine-location permission is granted. Every other click goes to the base class.
 */
package de.norlalin.htd.android.lib.hsm;

import android.Manifest;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.view.View;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.adapter.GpsLocationAdapter;
import de.norlalin.htd.android.lib.ausk.LocationInputBase;
import de.norlalin.htd.android.lib.dbobj.LocationRecord;

public class HsmInputFragment extends LocationInputBase {

    @Override
    protected String getLogTag() {
        return "HSMInput";
    }

    @Override
    public void prepareLayout() {
        super.initFromHsmConfig(getString(R.string.menu_HSM));
    }

    @Override
    protected Fragment createFragment() {
        return new HsmParamsFragment();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnLocalize) {
            if (((HTDActivity) getActivity()).isGpsActive()) {
                Location loc = ((HTDActivity) getActivity()).getLastLocation();
                if (loc == null) {
                    this.showErrorDialog(
                            this.getString(R.string.err_no_gps),
                            "GPS nicht verfügbar"
                    );
                } else {
                    // The new start record carries the current request mode value, the same value
                    // HsmResultFragment assigns with setPv when a stop is picked from its
                    // candidate list.
                    JourneyRequestHelper.setStart(new LocationRecord(loc, JourneyRequestHelper.getRequestModeValue()));
                    showFragment();
                }
            } else {
                // GPS is inactive on this branch. The permission check only chooses which message
                // to show; it does not request the permission.
                boolean
                        hasFineLocationPermission = GpsLocationAdapter.hasPermission(this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
                if (!hasFineLocationPermission) {
                    this.showErrorDialog(
                            this.getString(R.string.err_no_loc_permission),
                            "GPS nicht verfügbar"
                    );
                } else {
                    this.showErrorDialog(
                            this.getString(R.string.err_no_loc),
                            "GPS nicht verfügbar"
                    );
                }
            }
        } else {
            super.onClick(v);
        }
    }
}

/*
 * Handles a dialog button click by opening the system location settings screen through the
 * fragment it was built with, so the user can switch location on and then try again.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class LocationSettingsListener implements DialogInterface.OnClickListener {
    
	final ProductSelectionFragment fragment;
	
    LocationSettingsListener(ProductSelectionFragment fragment) {
    	
        this.fragment = fragment;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {        
    
    	startLocationSettingsActivity(fragment);
    }
    
    private void startLocationSettingsActivity(ProductSelectionFragment fragment) {
    	
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Started through the fragment, so the fragment must still be attached to its activity
        // when the button is pressed.
        fragment.startActivity(i);
    }
}

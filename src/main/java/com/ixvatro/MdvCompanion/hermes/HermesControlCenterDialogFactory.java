/*
 * Builds the control-center dialog for the navigation screen: a scrolling layout with an
 * auto-rotate spinner, an audio spinner and three buttons, wrapped in an AlertDialog. The rotation
 * spinner starts from the stored preference and writes each choice to the preferences, the global
 * data store and the current HermesFragment. The audio spinner does the same with the
 * HermesSettings object passed in. The listeners reach the live screen by casting the activity's
 * current fragment, so the dialog must be shown from an MdvActivity whose current fragment is a
 * HermesFragment.
 */
package com.ixvatro.MdvCompanion.hermes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.MdvActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.common.hermes.HermesSettings;
import com.ixvatro.common.hermes.ui.views.HermesBasicView;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.profile.ProfileManager;

/**
 * Holds no state; each create call builds new views and listeners.
 */
public class HermesControlCenterDialogFactory {
	
	/**
	 * Inflating with a null parent needs the lint suppression; the result is a dialog that is
	 * created but not yet shown, which the caller must show.
	 */
	@SuppressLint("InflateParams")
	public static Dialog create(final Activity activity, MdvFragment.AppFragmentController controller,
								final HermesBasicView.HermesViewMode currentViewMode, final HermesSettings hermesSettings) {
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	
        // No parent is given because the AlertDialog supplies the container when setView is
        // applied below.
        ScrollView scroll = (ScrollView)activity.getLayoutInflater().inflate(R.layout.dialog_hermes_control_center, null);
        
        LinearLayout root = (LinearLayout) scroll.findViewById(R.id.scroll_content);
        
    	// Falls back to the north mode when nothing was saved.
    	String autoRotateStatus = ProfileManager.getInstance().getAppPreferences().getString(HermesBasicView.HERMES_CONTROL_AUTO_ROTATE, HermesBasicView.ROTATION_STATUS_NORTH); 
    	
       	// set up the spinner for autorotate control
        Spinner spinner = (Spinner) root.findViewById(R.id.control_center_autorotate_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.auto_rotation_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        
        // Positions follow the order that the listener below uses: 0 north, 1 walk, 2 compass. For
        // example, a stored walk value selects position 1, and any unknown value selects position
        // 2 (compass).
        if (autoRotateStatus.equals(HermesBasicView.ROTATION_STATUS_NORTH)) {
        	spinner.setSelection(0);
        }
        else if (autoRotateStatus.equals(HermesBasicView.ROTATION_STATUS_WALK)) {
        	spinner.setSelection(1);
        }
        else {
        	spinner.setSelection(2);
        }        
        
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				// If the position falls outside 0 to 2, this empty string is what gets saved
				// globally and passed to the fragment.
				String selection = "";
				// Throws a ClassCastException if the current fragment is not a HermesFragment.
				HermesFragment hermes = (HermesFragment) ((MdvActivity)activity).getCurrentFragment();
				
				switch (position) {
				case 0:
					ProfileManager.getInstance().getAppPreferences().edit().putString
						(
							HermesBasicView.HERMES_CONTROL_AUTO_ROTATE, 
							HermesBasicView.ROTATION_STATUS_NORTH
						).commit();
					selection = HermesBasicView.ROTATION_STATUS_NORTH;					
					break;
				case 1:
					ProfileManager.getInstance().getAppPreferences().edit().putString
						(
							HermesBasicView.HERMES_CONTROL_AUTO_ROTATE, 
							HermesBasicView.ROTATION_STATUS_WALK
						).commit();
					selection = HermesBasicView.ROTATION_STATUS_WALK;					
					break;
				case 2:
					ProfileManager.getInstance().getAppPreferences().edit().putString
						(
							HermesBasicView.HERMES_CONTROL_AUTO_ROTATE, 
							HermesBasicView.ROTATION_STATUS_COMPASS
						).commit();
					selection = HermesBasicView.ROTATION_STATUS_COMPASS;					
					break;
				}
				
				// Keeps the global value and the fragment in step with the preference written
				// above.
				GlobalDataManager.getInstance().saveGlobalValue(HermesBasicView.HERMES_CONTROL_AUTO_ROTATE, selection);
				hermes.setAutoRotateStatus(selection);		
			}
        	
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        });
        
        // With the map disabled, only the spinner and its label are hidden; the listener above
        // stays attached.
        if (!CompanionAppConfig.getInstance().HERMES_ShowMap) {
        	spinner.setVisibility(View.GONE);
        	root.findViewById(R.id.map_rotation_label).setVisibility(View.GONE);
        }
        
    	// set up the spinner for audio settings 
        spinner = (Spinner) root.findViewById(R.id.control_center_audio_spinner);        
        
        adapter = ArrayAdapter.createFromResource(activity, R.array.audio_settings_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        
        
        // Any value other than no-sound or vibrate shows position 2, which the listener maps back
        // to speech.
        if (hermesSettings.soundSettings == HermesSettings.SOUND_SETTINGS_NO_SOUND)
        {
        	spinner.setSelection(0);
        }
        else if (hermesSettings.soundSettings == HermesSettings.SOUND_SETTINGS_VIBRATE)
        {
        	spinner.setSelection(1);
        }
        else //all noises
        {
        	spinner.setSelection(2);
        }        
        
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				HermesFragment hermes = (HermesFragment) ((MdvActivity)activity).getCurrentFragment();

				switch (position) {
				case 0:
					// Each case changes the shared settings object in place and saves it before
					// the fragment is told to reload.
					hermesSettings.soundSettings = HermesSettings.SOUND_SETTINGS_NO_SOUND;
					hermesSettings.writeToUserPrefs();	
					break;
				case 1:
					hermesSettings.soundSettings = HermesSettings.SOUND_SETTINGS_VIBRATE;
					hermesSettings.writeToUserPrefs();
					break;
				case 2:
					hermesSettings.soundSettings = HermesSettings.SOUND_SETTINGS_SPEECH;
					hermesSettings.writeToUserPrefs();
					break;
				}
				// Called even when the position matched no case and nothing was written.
				hermes.updateSoundSettings();
			}
        	
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        });


       // set up overview button
		Button newTripButton = (Button) root.findViewById(R.id.control_center_new_trip);
		Button showOverviewButton = (Button) root.findViewById(R.id.control_center_overview);
		showOverviewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HermesFragment fragment = (HermesFragment) ((MdvActivity)activity).getCurrentFragment();
				// Shows the overview for the trip held by the fragment's own controller.
				fragment.showOverview(fragment.controller.getTrip());
			}
		});

       // set up quit button
		Button quiterButton = (Button) root.findViewById(R.id.control_center_quit_nevigation);
		quiterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hands quitting to the activity's back handling; this listener does not dismiss
				// the dialog itself.
				activity.onBackPressed();
			}
		});

    	builder.setCancelable(true);
    	builder.setView(scroll);
        builder.setTitle(R.string.hermes_control_center_header);
        // The spinner choices have already been applied, so OK only closes the dialog.
        builder.setPositiveButton(I18n.get("Ok"), new DialogInterface.OnClickListener() {
 
            public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
            }
        });
        
        
        final Dialog dialog = builder.create();

		// Attached after create() because the listener needs the built dialog in order to dismiss
		// it once the fragment has handled the turn-off.
		newTripButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HermesFragment hermes = (HermesFragment) ((MdvActivity)activity).getCurrentFragment();	
				hermes.turnOffButtonPressed();
				dialog.dismiss();
				
			}
		});
      
        return dialog;		
	}		

}

/*
 * Shows a waiting text and a looping progress animation while a process runs, then reacts to its
 * end in onResult. Both journey result names lead to the journey result fragment. The GIS process
 * result maps top-seller names that match the returned areas, stores them in the ExternalConnector
 * given to the constructor and finishes the activity with RESULT_OK and that connector. An error
 * message shows a dialog and returns to the main menu.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Entry;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.GisObject;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils2;

import java.util.HashMap;
import java.util.List;

public class WaitingFragment
	extends BaseFragment
	implements DownloadListener {
	
	/**
	 * Connector returned to the caller after the GIS process; null when the no-argument
	 * constructor is used.
	 */
	private ExternalConnector connector = null;
	
	public WaitingFragment (ExternalConnector connector )
	{
		this.connector = connector;
	}

	public WaitingFragment ()
	{
	}

	@Override
	protected String getLogTag() {
        return "WaitingFragment";
    }

	@Override
	public void onResult(String resultData) {
		Log.i(getLogTag(), "onDataAvailable");
		
		// Daten können in der Klasse ProcessDataHandler abgeholt werden
		String errorMsg = ProcessDataHandler.takeErrorMessage();
		
		// The error message is checked before resultData; resultData names the finished process,
		// and any name not listed below does nothing.
		if (!StringUtils2.isNotEmpty(errorMsg))
		{
			if (resultData.compareTo("ext.AuskunftsAnfrageProzess") == 0 )
			{
				BaseFragment fragment = JourneyRequestHelper.createResultFragment(true);
				  
			  	if (getActivity() != null) 
			  	{
					((HTDActivity) getActivity()).switchFragmentWithBackStack(fragment, false);
				}
			} else if (resultData.compareTo("generic.AuskunftProzess") == 0 ) {
				
				BaseFragment fragment = JourneyRequestHelper.createResultFragment(true);
					  
				if (getActivity() != null) 
				{
						((HTDActivity) getActivity()).switchFragmentWithBackStack(fragment, false);
				}
			} else // GIS Prozess
			if (resultData.compareTo("generic.GisServiceProcess") == 0 )
			{
				// GIS Prozess Finished

				if (getActivity() != null) 
				{
				
					List<GisObject> areas = ProcessDataHandler.getAreas();
					ConfigManager cm = AppController.getUtilHelper(getActivity()); 
					
					HashMap<Integer, String> topSellerNames = new HashMap<Integer, String>();
					
					List<Screen2Entry> topSellers = 
							cm.getTopSellers();
	
					// Every top seller is checked against every area; one matching pair suffices,
					// and further matches put the same key again, so each seller appears once,
					// keyed by its code plus one, e.g. code 4 under 5.
					for (Screen2Entry topSeller: topSellers)
					{
						for (GisObject area: areas)
						{
							// Filters[1] and filters[5] are bit masks, so area n matches a mask
							// with bit n-1 set, e.g. area 3 matches 0x4, and the same holds for qual.
							if ((topSeller.getFilters()[1] & 
								(0x1 << (area.getArea() - 1))) != 0	&&
									(topSeller.getFilters()[5] & 
										(0x1 << (area.getQual() - 1))) != 0)
							{
								Log.i(getLogTag(),
									"addTopseller: " + topSeller.getMessage());
								topSellerNames.put(topSeller.getCode() + 1, topSeller.getMessage());									
							}
						}
					}
					
					connector.setTopsellers(topSellerNames);
					
					Log.v(getLogTag(), "finishForResult!");
					Intent i2 = new Intent();
					// The connector goes back to the caller in the result Intent under the key
					// "EXTERNAL_CONNECTOR".
					i2.putExtra("EXTERNAL_CONNECTOR", connector);
		 			getActivity().setResult(Activity.RESULT_OK, i2);
					getActivity().finish();
					
				}	
			}
		} else {
			this.showErrorDialog(errorMsg, getString(R.string.msg_FehlerVerarb));

			// back to main menu
			if (getActivity() != null) 
			{
				// After the error dialog the main menu replaces this fragment.
				BaseFragment fragment = new MainMenuFragment();
				((HTDActivity) getActivity()).switchFragmentWithBackStack(fragment, false);
			}
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View v = inflater.inflate(R.layout.frag_waiting, container, false);
		((TextView) v.findViewById(R.id.htd_frag_waiting_text)).setText(getString(R.string.msg_BitteWarten));

	 	return v;
	}
	
	@Override
	public void onStart() {
		// The activity is fetched here and used as the context for loading the animation.
		HTDActivity a =(HTDActivity) getActivity();
		super.onStart();

		ImageView effect = (ImageView) findView(R.id.htd_frag_waiting_image);
		effect.startAnimation(AnimationUtils.loadAnimation(a, R.anim.htd_progress_dialog_animation));
	}
}

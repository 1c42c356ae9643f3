/*
 * Shows disruption information from an externally configured web page inside a WebView, with an
 * action-bar button that opens the CreateDisruptionReport activity. The layout is inflated in
 * onCreateView, while the WebView is set up and loaded from AppConfig's Disruptions_ExternalURL on
 * every onResume, so the page reloads each time it returns to the foreground. On pause it clears
 * the selectedProvider preference that the provider lists set when a provider is clicked.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.template.CreateDisruptionReport;

public class DisruptionFragmentExternal extends MdvFragment
{
	protected String filterText = "";
	protected ProgressDialog progressDialog;
	private LinearLayout rootView;
	private static final int MENU_REFRESH = 0;
	private static final int MENU_CREATE_DISRUPTION_REPORT = 1;
	
	public DisruptionFragmentExternal(AppFragmentController controller)
	{
		super(controller);
		sectionTag = "disruptions";
	}
	
	/**
	 * Both constructors tag the section as disruptions; this form leaves the controller unset
	 * until onCreateView fills it in.
	 */
	public DisruptionFragmentExternal()
	{
		sectionTag = "disruptions";
	}
	
	@Override
	public void closeSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(rootView.getWindowToken(),0);
	}
	
	protected void onCreateDisruptionMessageClicked()
	{
		Intent intent = new Intent(getActivity().getApplicationContext(), CreateDisruptionReport.class);
		getActivity().startActivity(intent);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{		
		// A fragment built through the no-argument constructor has no controller, so the sidebar
		// activity's static controller is used instead.
		if (getAppFragmentController() == null)
			{
				setAppFragmentController(Companion3SidebarActivity.appFragmentController);
			}
			
		rootView = (LinearLayout) inflater.inflate(R.layout.fragment_disruptions_external, null);		

		rootView.setPadding(5, 5, 5, 5);

		return rootView;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		// Only the create-report item is handled; any other id returns false so the host can
		// process it.
		if (item.getItemId() == MENU_CREATE_DISRUPTION_REPORT)
		{
			onCreateDisruptionMessageClicked();
		}
		else
		{
			handled = false;
		}
		
		return handled;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();

		// Clears the chosen provider whenever this page leaves the foreground.
		ProfileManager.getInstance().removeAppPreference("selectedProvider");
	}

	@Override 
	public void onPrepareOptionsMenu(Menu menu)
	{   
		// Removes items with ids 100 down to 0 that other pages may have added, then adds the
		// report button only when a disruptions base URL is configured.
		for(int i=100;i>=0;i--)
			menu.removeItem(i);
		
		if(AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl != null) {
			MenuItem item = menu.add(1, MENU_CREATE_DISRUPTION_REPORT, 1, "");
			item.setIcon(R.drawable.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
	}

    @Override
    public void onResume()
    {
        super.onResume();

        WebView wv = (WebView) rootView.findViewById(R.id.disruption_content_external);
        // JavaScript and the wide view port are switched on each time, before the URL is loaded.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.setWebViewClient(new WebViewClient()
        {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Loads every followed link in this same WebView instead of handing it to another
                // app.
                view.loadUrl(url);

                return false;
            }
        });

        wv.loadUrl(AppConfig.getInstance().Disruptions_ExternalURL);
    }



}

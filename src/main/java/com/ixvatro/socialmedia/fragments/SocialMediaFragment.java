/*
 * Hosts a Facebook child fragment and a Twitter child fragment in one container and switches
 * between them, tracking the shown one in currentTab as "FB" or "T". Both children get this
 * fragment as their action bar callback, so a child asks for a tab switch through changeFragment.
 * The options menu follows the tab: the Facebook menu is inflated for the Facebook tab, while the
 * Twitter tab gets one added Facebook item. Selected items are routed to a child by their
 * localized title, and pause and destroy are forwarded to whichever child is current.
 */
package com.ixvatro.socialmedia.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.socialmedia.R;

public class SocialMediaFragment extends MdvFragment implements Companion4Activity.SocialMediaAcionbarCallback {
	
	private Menu optionsMenu;
	private Companion4Activity mainActivity;

	private String currentTab;           // current visible tab
	private RelativeLayout rootView;	

	private FacebookFragment facebookFragment;
	private TwitterFragment twitterFragment;
	
	private FragmentManager fm;
	
	public SocialMediaFragment(){
		
	}
	
	public SocialMediaFragment(MdvFragment.AppFragmentController appFragmentController) {
		super(appFragmentController);
		sectionTag = "socialMedia";
	}
	
	/**
	 * Lets the caller supply the Twitter child; onCreate creates one only when none was given.
	 */
	public SocialMediaFragment(MdvFragment.AppFragmentController appFragmentController, TwitterFragment twitterFragment) {
		super(appFragmentController);
		sectionTag = "socialMedia";
		this.twitterFragment = twitterFragment;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// The hosting activity must be a Companion4Activity; its fragment manager, fetched below,
    	// is used later by initLayout and changeFragment.
    	mainActivity = (Companion4Activity) getActivity();

        facebookFragment = new FacebookFragment(this);
        facebookFragment.actionbarCallback = this;
        
		if (twitterFragment == null){
			twitterFragment = new TwitterFragment();
		}
		twitterFragment.actionbarCallback = this;
		
		fm = mainActivity.getSupportFragmentManager();
		
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_socialmedia, null, false);
		
		// initLayout relies on the fragment manager from onCreate and always opens on the Facebook
		// tab.
		initLayout();
		
	    return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// The Twitter tab inflates nothing here; its single item is added in onPrepareOptionsMenu.
		if ("FB".equals(currentTab) || currentTab == null){
			inflater.inflate(R.menu.menu_facebook, menu);
			optionsMenu = menu;
			// updateMenu reads optionsMenu, so it has to run after the assignment above.
			updateMenu();
		}
	}
	  
	@Override
	public void onPrepareOptionsMenu(Menu menu){
		if ("T".equals(currentTab)){
			// Adds the switch-back item in group 12 with id 0 and order 12; its localized
			// "Facebook" title is what TwitterFragment matches to switch tabs.
			menu.add(12, 0, 12, I18n.get("Facebook")).setIcon(R.drawable.icon_actionbar_facebook).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	/** 
	* Onoptions items selected. 
	* 
	* @param item the item 
	* 
	* @return true, if successful 
	*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		boolean ret = false;
	    String title = (String)item.getTitle();
	    
	    // Titles "Twitter" and "Share" go to the Facebook child; every other title goes to the
	    // Twitter child, including the "Facebook" item from the Twitter tab, which that child
	    // answers by switching back.
	    if (I18n.get("Twitter").equalsIgnoreCase(title)|| I18n.get("Share").equalsIgnoreCase(title)){
			ret = facebookFragment.onOptionsItemSelected(item);
		}
	    else{
	    	ret = twitterFragment.onOptionsItemSelected(item);
	    }
	  
		return ret;
	}
	
	@Override
	protected void initLayout(){
		super.initLayout();
		
		currentTab = "FB";
		// This first transaction adds the Facebook child without a tag, while changeFragment tags
		// each child with its tab name.
		fm.beginTransaction().replace(R.id.tab_1, facebookFragment, null).commit();
	}
	
	@Override
	public void changeFragment(String tag){
		currentTab = tag;
		// Any tag other than "FB" shows the Twitter child, and currentTab keeps the tag exactly as
		// given.
		if ("FB".equals(currentTab)){
			fm.beginTransaction().replace(R.id.tab_1, facebookFragment, "FB").commit();
		}
		else{
			fm.beginTransaction().replace(R.id.tab_1, twitterFragment, "T").commit();
		}
	}
  
	public void updateMenu(){
		// The logout item is shown only while the Facebook child reports a login; if the current
		// menu has no such item, nothing changes.
		MenuItem changeSettings = optionsMenu.findItem(R.id.menu_logout);
	    if (changeSettings != null){
	    	if (facebookFragment.isLoggedIn){
	    		changeSettings.setVisible(true);
	    	}
	    	else {
	    		changeSettings.setVisible(false);
	    	}
	    }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Only the child that is currently shown receives the forwarded call.
		if ("FB".equals(currentTab)){
			facebookFragment.onPause();
		}
		else{
			twitterFragment.onPause();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy(); 
		if ("FB".equals(currentTab)){
			facebookFragment.onDestroy();
		}
		else{
			twitterFragment.onDestroy();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

}

/*
 * Trip-entry screen shown before navigation: it displays the current position's name, a
 * destination field, one suggested trip and a start button. It shares state with other screens
 * through GlobalDataManager keys such as "Origin", "Destination" and "SelectedTrip". Each time it
 * resumes, it forces a chosen origin and requests a trip if a destination is set but no trip is
 * stored. Location updates arrive in onNewCurrentOdv, which looks up a place name unless the
 * origin was forced. Trip results arrive in onNewTrip and drive the trip view and the search
 * button.
 */
package com.ixvatro.MdvCompanion.hermes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.MdvCompanion.fragments.OdvSuggestFragment;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.bar.MapBarController;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.ui.views.trip.TripView;

public class HermesInputFragment extends MdvFragment implements OdvSuggestFragment.OdvSuggestSelectedListener,
																GlobalDataManager.CurrentOdvListener,
																TripHelper.TripListenerListener,
																MapBarController.MapBarStatusListener {
	
	/**
	 * Compared with getCurrentOdvAccuracy(): a value above 25 shows the low-accuracy block, and
	 * exactly 25 hides it.
	 */
	private static final int REQUIRED_ORIGIN_ACCURACY = 25;
		
	/**
	 * Set when an origin is forced. It stops location lookups from replacing the shown name and
	 * makes requestBestTrip use "Origin". Cleared on every onResume.
	 */
	private boolean isOriginOverwritten = false;
	private LinearLayout rootView;
	private EditText destinationInput;
	private TextView currentPositionInfo;
	private LinearLayout currentPositionLowAccuracyBlock;
	private TripView tripView;
	private Button searchButton;
	/**
	 * Optional target for forwarded map maximize and minimize events; while it is null, those
	 * events are dropped.
	 */
	private MapBarController.MapBarStatusListener mapBarStatusListener = null;
	
	private TripHelper tripHelper;
	private ImageButton enterOriginManuallyButton;
	
	private AnimationSet upAnim;
	private AnimationSet downAnim;
	/**
	 * Passed to StateManager before a suggest page opens.
	 */
	protected String state;

	/**
	 * Used when the system recreates the fragment; onCreateView then supplies the missing
	 * controller.
	 */
	public HermesInputFragment() {
		super();
		sectionTag = "hermesInput";
	}
	
    public HermesInputFragment(MdvFragment.AppFragmentController appFragmentController) {
    	super(appFragmentController);
    	sectionTag = "hermesInput";
	}
	
	/**
	 * Any failure, such as having no activity or no view yet, is ignored, so this can be called at
	 * any point in the lifecycle.
	 */
	public void closeSoftKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Saves the origin globally and blocks later location-name updates until the next onResume.
	 */
	protected void forceCurrentPositionTo(Odv orig) {
		isOriginOverwritten = true;
		GlobalDataManager.getInstance().saveGlobalValue("Origin", orig);		
		updateCurrentPositionInfo(orig);
	}
	
	public MapBarController.MapBarStatusListener getMapBarStatusListener() {
		return mapBarStatusListener;
	}
	
	/**
	 * Builds a 75-pixel move up or down combined with a fade-out, each over 300 ms. The single
	 * alpha animation is shared by both sets.
	 */
	protected void initAnimations() {
		TranslateAnimation tUp = new TranslateAnimation(0, 0, 0, -75); 
		tUp.setDuration(300);	
		
		tUp.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				
			}
			
			public void onAnimationRepeat(Animation animation) {
			
			}
			
			public void onAnimationEnd(Animation animation) {
			}
		});
		
		final TranslateAnimation tDown = new TranslateAnimation(0, 0, 0, 75);
		tDown.setDuration(300);
		
		tDown.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				
			}
			
			public void onAnimationRepeat(Animation animation) {
			
			}
			
			public void onAnimationEnd(Animation animation) {
			}
		});
		
        AlphaAnimation alpha= new AlphaAnimation(1.0f,0.0f);
        alpha.setDuration(300);
      
		upAnim = new AnimationSet(false);
		upAnim.addAnimation(tUp);
		upAnim.addAnimation(alpha);        
      
		downAnim = new AnimationSet(false);
		downAnim.addAnimation(tDown);
		downAnim.addAnimation(alpha);        
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	// Recreated instances have no controller, so the activity's static one is used.
    	if (getAppFragmentController() == null) {
    		setAppFragmentController(Companion3SidebarActivity.appFragmentController);
    	}
    	// The helper reports results back through this fragment's TripListenerListener callbacks,
    	// such as onNewTrip.
    	tripHelper = new TripHelper(getActivity(), this);
    	
    	rootView = (LinearLayout) inflater.inflate(R.layout.fragment_hermes_input, null, false);		
    	rootView.setOrientation(LinearLayout.VERTICAL);		
    	rootView.setPadding(5, 5, 5, 5);
       
        
		currentPositionInfo = (TextView) rootView.findViewById(R.id.hermes_current_position);
		currentPositionLowAccuracyBlock = (LinearLayout) rootView.findViewById(R.id.hermes_current_position_accuracy_block);
		// Stays hidden until a name lookup finishes the accuracy check.
		currentPositionLowAccuracyBlock.setVisibility(View.GONE);
		enterOriginManuallyButton = (ImageButton)rootView.findViewById(R.id.hermes_current_position_edit_manually);
		enterOriginManuallyButton.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				showOdvSuggestFragmentOrigin();
			}
		});
			
		destinationInput = (EditText) rootView.findViewById(R.id.hermes_destination_input);
		// Returning true consumes every touch, so the field itself never takes the input; a finger
		// lift opens the destination suggest page instead.
		destinationInput.setOnTouchListener(new View.OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showOdvSuggestFragmentDestination();
				}
				return true;
			}
		});

		tripView = (TripView) rootView.findViewById(R.id.hermes_suggested_trip);
		tripView.setTouchFeedbackEnabled(false);
		
		

		searchButton = (Button) rootView.findViewById(R.id.hermes_search);
		searchButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				startNavigation();				
			}		
		});
  		
		initAnimations();
		return rootView;
    }

    /**
     * Both map callbacks are forwarded only when a listener has been set.
     */
    public void onMapMaximized(MapBarController controller) {
    	if (mapBarStatusListener != null) {
    		mapBarStatusListener.onMapMaximized(controller);
    	}
    }

    public void onMapMinimized(MapBarController controller) {
    	if (mapBarStatusListener != null) {
    		mapBarStatusListener.onMapMinimized(controller);
    	}
    }

    /**
     * Called with each new location fix; the lookup is skipped once an origin is forced.
     */
    public void onNewCurrentOdv(Odv current) {
    	if (!isOriginOverwritten) {
    		// Create a new location request based on the odv to determine its name
    		StopFinderRequest sf = new StopFinderRequest(current.getCoordX(), current.getCoordY(), 
    														current.getLevel(), current.getMapName(), 
    														true, new IHttpListener() {

        		public void onAborted(HttpRequest request) {
        			
        		} 
                
                public void onResponseReceived(HttpRequest request) {
                	// Checked again because an origin may have been forced while the request was
                	// running.
                	if (!isOriginOverwritten) {
                		StopFinderRequest sf = (StopFinderRequest)request;
                		// Takes the first match; nothing is shown when there is no match or the
                		// fragment is no longer attached.
                		final Activity activity = getActivity();
                		if (sf.getPossibleMatches().size() == 0 || activity == null) {
                			return;
                		}
                		Odv match = sf.getPossibleMatches().get(0);
                		// Takes the first match; no extra thread handling is needed here because
                		// updateCurrentPositionInfo posts to the UI thread itself.
                		updateCurrentPositionInfo(match);
                		
                		// The visibility change is posted because the response callback may not
                		// run on the UI thread.
                		activity.runOnUiThread(new Runnable() {
	                		public void run() {
	        					// For example, an accuracy of 40 shows the warning and an accuracy
	        					// of 25 hides it.
	        					if (GlobalDataManager.getInstance().getCurrentOdvAccuracy() > REQUIRED_ORIGIN_ACCURACY) {
	        						currentPositionLowAccuracyBlock.setVisibility(View.VISIBLE);
	        					}
	        					else {
	        						currentPositionLowAccuracyBlock.setVisibility(View.GONE);
	        					}        					
	                		}	
                		});                		
                	}
                }
                
    			public void onContentUpdate(HttpRequest request) {
    				
    			}
        	});
    		
    		sf.start();               
    	}     
    }

    /**
     * Storing the trip lets onResume show it again without a new request.
     */
    public void onNewTrip(Trip trip) {
		GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
    	updateTripFoundStatus(trip);
    }

	public void onOdvSuggestClosedWithoutResult() {
		
	}

	public void onOdvSuggestDwellTimeChanged(int dwellTimeMinutes) {
		
	}

	/**
	 * A destination picked on the suggest page replaces the one chosen before, and its stored trip,
	 * so onResume requests a trip to it.
	 */
	public void onOdvSuggestSelection(Odv selectedOdv, String usage) {
		// Only destination picks are handled here; other usages are ignored by this method.
		if ("destination".equals(usage)) {
			GlobalDataManager.getInstance().saveGlobalValue("Destination", selectedOdv);
			GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
		}
	}

	@Override
	public void onPause() {
		// Reverses the registrations made in onResume, so no updates arrive while the screen is
		// paused.
		GlobalDataManager.getInstance().removeLocationListener(this);
		getAppFragmentController().unsetMapBarStatusListener();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		closeSoftKeyboard();
		currentPositionLowAccuracyBlock.setVisibility(View.GONE);
		// Each resume starts from the live position unless a suggest-page origin is forced just
		// below.
		isOriginOverwritten = false;
		GlobalDataManager.getInstance().startLocationListeners(this, Long.MAX_VALUE);
		// An origin chosen on the suggest page is forced on every resume for as long as it stays
		// stored.
		Odv orig = (Odv)GlobalDataManager.getInstance().getGlobalValue("OdvSuggestOrigin");
		if (orig != null) {
			forceCurrentPositionTo(orig);
		}
		Odv dest = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
		
		// Falls back to the suggest page's destination when none was saved under "Destination".
		if (dest == null) {
				dest = (Odv)GlobalDataManager.getInstance().getGlobalValue("OdvSuggestDestination");
			
		}		

		
		Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
		// A null trip hides the trip view and disables search.
		updateTripFoundStatus(trip);
		
		// A new request is made only when there is a destination without a trip, for example right
		// after onOdvSuggestSelection has removed "SelectedTrip".
		if (dest != null && trip == null) {
			requestBestTrip(dest);				
		}
		getAppFragmentController().setMapBarStatusListener(this);

	}

	public void onTooltipClicked(MapBarController controller, Odv target) {
		
	}

	public void onTripError(int errorCode) {
		
	}

	public void onTripRequestFinished(int errorCode) {
		
	}

	public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors error) {

	}

	/**
	 * Uses the forced origin stored under "Origin" when one was chosen, otherwise the live current
	 * position. The final arguments ask for a single trip.
	 */
	protected void requestBestTrip(Odv dest) {
		// Also fills the field and saves the destination, so callers only need to pass the
		// destination.
		destinationInput.setText(dest.getFullName());
		GlobalDataManager.getInstance().saveGlobalValue("Destination", dest);
		Odv origin = isOriginOverwritten ? (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin")
				: GlobalDataManager.getInstance().getCurrentOdv();
		tripHelper.requestTrips(origin, dest, null, -1L, false, 1);		
	}

	public void setMapBarStatusListener(
			MapBarController.MapBarStatusListener mapBarStatusListener) {
		this.mapBarStatusListener = mapBarStatusListener;
	}

	protected void showOdvSuggestFragmentDestination() {
		// Both suggest pages work the same way: they set the state, preselect the stored value and
		// ask the controller to show the page through a SHOW_PAGE command.
		StateManager.getInstance().changeToState(state);
		OdvSuggestFragment odvSuggestFragment = new
		OdvSuggestFragment(getAppFragmentController(), "destination");
		odvSuggestFragment.setListener(this);
		// Preselects the destination stored earlier, which may be null.
		odvSuggestFragment.setPreselectedOdv((Odv)GlobalDataManager.getInstance().getGlobalValue("Destination"));
		
		Command cmd = new Command("SHOW_PAGE");
		cmd.setParameter("PARAMETER_PAGE", odvSuggestFragment);
		getAppFragmentController().onCommandTriggered(this, cmd);
	}

	protected void showOdvSuggestFragmentOrigin() {
		StateManager.getInstance().changeToState(state);
		OdvSuggestFragment odvSuggestFragment = new
		OdvSuggestFragment(getAppFragmentController(), "origin");
		odvSuggestFragment.setListener(this);
		
		odvSuggestFragment.setPreselectedOdv((Odv)GlobalDataManager.getInstance().getGlobalValue("Origin"));
		
		Command cmd = new Command("SHOW_PAGE");
		cmd.setParameter("PARAMETER_PAGE", odvSuggestFragment);
		getAppFragmentController().onCommandTriggered(this, cmd);
	}

	/**
	 * Stores the place under "SelectedOdv", and the click handler reads it back from there. A null
	 * place opens nothing.
	 */
	protected void showUseOdvDialog(final Odv odv) {
        if(odv != null) {
            GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", odv);
            CharSequence[] items = 
            { 
            		I18n.get("HERMES.UseOriginFromMap"), 
            		I18n.get("HERMES.UseDestinationFromMap"), 
            		I18n.get("Close") 
            };
                        
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());            
            builder.setTitle(odv.getFullName());
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    Odv odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");
                    // Item indices follow the order of the items array: 0 origin, 1 destination, 2
                    // close.
                    if (item == 0) {// Use As Origin

                        GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);            	

                           Command cmd = new Command("COMMAND_HIDE_MAP");
                           getAppFragmentController().onCommandTriggered(HermesInputFragment.this, cmd);

                           // Forcing the origin also stops later location fixes from replacing its
                           // name.
                           forceCurrentPositionTo(odv);

                    }
                    else if(item == 1)// Use As Destination
                    {
                        GlobalDataManager.getInstance().saveGlobalValue("Destination", odv);            	

                           Command cmd = new Command("COMMAND_HIDE_MAP");
                           getAppFragmentController().onCommandTriggered(HermesInputFragment.this, cmd);

                           // Hides the map first, then requests a trip from the current origin to
                           // this place.
                           requestBestTrip(odv);

                    }
                    else if(item == 2)// Close
                    {
                    try
                        {
                            dialog.dismiss();
                        } catch (Exception e)
                        {}
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

	}
	
	protected void startNavigation() {
		// Hands the same controller to the navigation screen; the cast below assumes the activity
		// is a Companion3SidebarActivity.
		HermesFragment fragment = new HermesFragment(getAppFragmentController());
		((Companion3SidebarActivity)getActivity()).showFragment(fragment);
	}
	
	public void triggerMapOdvDialog(Odv odv) {
		showUseOdvDialog(odv);
	}

	/**
	 * Names that are empty once commas and whitespace are removed are ignored. For example, ", "
	 * keeps the old text.
	 */
	protected void updateCurrentPositionInfo(final Odv odv) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (odv.getFullName().replace(",", "").trim().length() > 0) {						
					CharSequence name = odv.getFullName();
					currentPositionInfo.setText(name);
				}							
			}	
		});		
	}

	protected void updateTripFoundStatus(final Trip trip) {
		// Posted to the UI thread so that callbacks from any thread can call this method; both
		// branches keep the search button enabled only while a trip exists.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (trip != null) {
					tripView.setTrip(trip);
					tripView.setVisibility(View.VISIBLE);
					searchButton.setEnabled(true);
				}
				else {
					tripView.setVisibility(View.INVISIBLE);						
					searchButton.setEnabled(false);
				}					
			}	
		});
	}
	
}

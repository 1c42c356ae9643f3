/*
 * Hosts the app's screens as fragments in one container: navigateTo maps a view id or string
 * resource id to a fragment or an external intent, and switchFragment swaps it into
 * main_view_group. onCreate reads manifest meta-data and launch extras, may refresh tariffs and
 * adds a first main menu fragment. onStart then loads the stored active region's configuration or
 * queues a region-selection screen, which showPendingFragment displays. While resumed it requests
 * location updates, adapting each provider's minimum interval to how good new readings are, and
 * runs a 60-second timer. Back presses are counted in m_BackStack and may go to a fragment's
 * handler or skip named back-stack entries.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.adapter.GpsLocationAdapter;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.config.MetaDataReader;
import de.norlalin.htd.android.lib.config.ThemeManager;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.pauswahl.ProductReadyFragment;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment2;
import de.norlalin.htd.android.lib.pauswahl.PvSelectFragment;
import de.norlalin.htd.android.lib.update.TarifUpdateManager;
import de.norlalin.htd.android.lib.update.UpdateListener;
import de.norlalin.htd.android.lib.update.UpdateManager;
import de.norlalin.htd.android.lib.update.UpdateTemplateManager;
import de.norlalin.htd.android.lib.update.UpdateTrigger;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.FavoriteDetailDialog;
import de.norlalin.htd.android.lib.util.FileUtil;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.MenuBuilder;
import de.norlalin.htd.android.lib.util.NotificationHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.Reloadable;
import de.norlalin.htd.android.lib.util.StringUtils2;
import de.norlalin.htd.ipsi.AssortmentUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class HTDActivity extends FragmentActivity implements LocationListener,
		DrawerLayout.DrawerListener, View.OnClickListener, UpdateListener, Reloadable {

	/**
	 * Header title view looked up in setupDrawer; when present, a click on it toggles the drawer.
	 */
	private View m_TitleTxt = null;

	/**
	 * Static, so it is shared by every instance in the process; handleIntentExtras sets it to
	 * false once an ExternalConnector arrives, and nothing in this class sets it back to true.
	 */
	public static boolean isStandalone = true;

	/**
	 * Static and set by startLocationUpdates; after that call it reflects whether the network or
	 * GPS provider is enabled, not whether a request succeeded.
	 */
	private static boolean m_LocationActive = false;
	/**
	 * Best reading so far as judged by isBetterLocation; stays null until the first update
	 * arrives.
	 */
	private Location m_LastLocation = null;
	/**
	 * Rolling text log built in onLocationChanged; once longer than 50 characters, the text before
	 * its first newline is dropped.
	 */
	private String   m_LocationLog  = "";
	
	/**
	 * Minimum update interval in milliseconds passed to requestLocationUpdates for GPS and the
	 * network provider; both start at 20 and are doubled or halved from isBetterLocation, so a new
	 * value only takes effect the next time startLocationUpdates runs.
	 */
	private int m_MinTimeGps = 20;
	private int m_MinTimeNet = 20;
	
	/**
	 * Two minutes in milliseconds. It is both the age gap that makes a reading much newer or older
	 * and the ceiling for doubling: from 20 the interval doubles up to 81920, then once more to
	 * 163840, where it stops because it is no longer below 120000.
	 */
	private static final int INC_TIME_THR = 120000;
	/**
	 * Halving floor: from 20 the interval goes 10, 5, then 2 by integer division, and stops
	 * because 2 is not greater than 2.
	 */
	private static final int DEC_TIME_THR = 2;
	
	Dialog dialog;
	/**
	 * One-shot suppression: when true, the next showRegionDialog call only clears the flag and
	 * shows nothing.
	 */
	private boolean m_DontDoDialog = false;

	/**
	 * Static purchase-flow flag, set by navigateTo to true only for the ticket purchase button;
	 * onUpdateTriggered reads it to decide whether to return home.
	 */
	public static boolean isTicketPurchase = false;

	/**
	 * Assigned in onCreate; callers reach the helper through getInstance(this) on this field.
	 */
	private TicketDatabaseHelper m_dbHelper = null;
	/**
	 * Fetched lazily from ConfigManager; its getScreen1 result chooses which product selection
	 * fragment the purchase button opens.
	 */
	private ConfigManager m_RegionenMgr = null;
	private FavoriteDetailDialog m_Switcher = null;
	private UpdateManager m_UpdCheck;
	/**
	 * Fragment waiting to be shown by showPendingFragment, which always clears it afterwards.
	 */
	private Fragment m_NextFragment = null;
	/**
	 * Taken from the ExternalConnector; when true, a back press that brings m_BackStack to zero
	 * finishes the activity.
	 */
	private boolean m_IsFinish = false;
	/**
	 * Region id from the ExternalConnector; zero means none, and onStart and navigateTo switch to
	 * it when no tariffs are loaded.
	 */
	private int m_SwitchTo = 0;
	/**
	 * From the "hideMainFragment" extra; 1 makes switchFragment keep new fragments off the back
	 * stack, while 0 makes onCreate keep the first main menu off it.
	 */
	private int m_HideOnBack = 0;
	/**
	 * From the "hideHeader" extra; any nonzero value keeps header_bottom hidden.
	 */
	private int m_HideHeader = 0;
	/**
	 * Set by onNewIntent so the next onResume shows the pending fragment exactly once.
	 */
	private boolean m_ReloadNeeded = false;
	/**
	 * Ensures the location permission prompt is requested at most once per activity instance.
	 */
	private boolean m_askedLocPerm = false;
	/**
	 * When set, onBackPressed hands every back press (except the finishing case) to this fragment
	 * instead of the fragment manager.
	 */
	private BaseFragment m_backHandler = null;
	
	// drawer
	private DrawerLayout drawerLayout = null;
	private ListView drawerList = null;
	private Timer m_Timer;
	private TimerTask m_TimerTask;

	/**
	 * Back-stack entry names (fragment class names, as used by switchFragment) that onBackPressed
	 * skips over; callers fill it through getBackStackTags.
	 */
	private Set m_NoBackHandlingList = new HashSet();
	
	/**
	 * Intent Extra Handling
	 *
	 * @param bExtras
	 * @return true, wenn die Activity zurueckgegeben wurde (finish())
	 */
	private boolean handleIntentExtras(Bundle bExtras) {
		// Without extras nothing is pending and the activity keeps running, so the result is
		// false.
		if (bExtras != null) {
			Log.v("HTDActivity", "withExtras");
		
			// initiale URL setzen
			String serverURL = bExtras.getString("url");
			// Only a non-empty "url" extra replaces the server URL; it runs after onCreate's
			// meta-data URL, so it is the later setting.
			if (serverURL != null && serverURL.length() > 0) {
				AppController.initServerUrl(bExtras.getString("url"));
			}
			
			// Missing keys default to 0, which means the main fragment stays on normal back
			// behaviour and the header is shown.
			m_HideOnBack = bExtras.getInt("hideMainFragment", 0);
			m_HideHeader = bExtras.getInt("hideHeader", 0);
				
			ExternalConnector myConnector = (ExternalConnector) bExtras.getSerializable("EXTERNAL_CONNECTOR");
			if (myConnector != null) {
				Log.v("HTDActivity", "ExternalConnector wurde übergeben");
				isStandalone = false;
				
				// zur Organisation wechseln
				Log.v("HTDActivity", "Switch to Org: " + myConnector.getInitialKvp());
				// The region is switched before the connector's fragment is created, so that
				// fragment starts against the chosen region.
				m_Switcher = new FavoriteDetailDialog(this, this, this);
				m_Switcher.changeRegion(myConnector.getInitialKvp());

				// A null fragment means the connector asks for no screen: it is processed by
				// AppController and handed straight back to the caller.
				m_NextFragment = AppController.createFragment(myConnector);			
				m_SwitchTo = myConnector.getInitialKvp();
				m_IsFinish = myConnector.isBackButtonDefault();
				
				ThemeManager.setTextColorOverride(myConnector.getColor());

				// ggf. anderweitige Aktionen erledigen
				if (m_NextFragment == null) {
					// Instanz von ExternalConnector wird zurückgegeben
					ExternalConnector rExtConn = AppController.handleConnector(this, myConnector);
					// The processed connector goes back under the same "EXTERNAL_CONNECTOR" key
					// with RESULT_OK; returning true tells onCreate to skip layout and tariff
					// work.
					Log.v("HTDActivity", "finishForResult!");
					Intent retIntent = new Intent();
					// Daten an Aufrufer zurückgeben
					retIntent.putExtra("EXTERNAL_CONNECTOR", rExtConn);
					// Status und Intent mitgeben
					setResult(Activity.RESULT_OK, retIntent);
					// Activity beenden
					finish();
					return true;
				}				
			} 
				
			// Reached only when no connector was passed; "startWithFragment" defaults to 0, and
			// createFragment's result may still be null.
			if (m_NextFragment == null) {
				 m_NextFragment = AppController.createFragment(bExtras.getInt("startWithFragment", 0));
			}
		} else {
			Log.v("HTDActivity", "no Extras");

			m_NextFragment = null;
		}
		return false;
	}
	
	/**
	 * Null-safe equality: two nulls are equal, and null never equals a non-null string.
	 */
	private boolean stringsEqual(String s1, String s2) {
		if (s1 == null) {
			return (s2 == null);
		} else {
			return s1.equals(s2);
		}
	}

	/**
	 * Registers the fragment that receives back presses until clearBackHandler is called.
	 */
	public void setBackHandler(BaseFragment cb) {
		m_backHandler = cb;
	}

	/**
	 * With system true, reads the system brightness (0 to 255), stores it as a fraction in
	 * preferences and raises this window to full brightness; e.g. 128 is stored as about 0.502.
	 * With system false, the stored fraction comes back, defaulting to 0.5. If reading the setting
	 * throws, the window gets 0.5.
	 */
	public void applyBrightness(boolean system) {
		float brightness = 0.5f;
		
		if (system) {
			try {
				brightness = (float) Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
				Log.i("HTDActivity", "brightness: " + brightness);
				brightness = brightness / 255;
				SharedPreferences sp = getSharedPreferences("HTD", Context.MODE_PRIVATE);
				SharedPreferences.Editor spe = sp.edit();
				spe.putFloat("_LOCAL_BRIGHTNESS_", brightness);
				spe.commit();
				brightness = 1.0f;
			} catch (Exception e) {
				Log.e("HTDActivity", "Error while loading brightness. " + e.getStackTrace());
			}
		} else {
			SharedPreferences sp = getSharedPreferences("HTD", Context.MODE_PRIVATE);
			brightness = sp.getFloat("_LOCAL_BRIGHTNESS_", 0.5f);
		}
		
		// Only this window's brightness changes; the system setting is left as it is.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.screenBrightness = brightness;
		getWindow().setAttributes(params);
	}
	
    /**
     * Runs only when the current layout has drawer_layout, and rebuilds the menu adapter from
     * MenuBuilder on every call, since reloadDrawer and each onResume call it.
     */
    private void setupDrawer() {
    	// Drawer
        boolean exists = (findViewById(R.id.drawer_layout) != null);
        if (exists) {
        	
        	drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        	drawerLayout.addDrawerListener(HTDActivity.this);
    		
        	drawerList = (ListView) findViewById(R.id.left_drawer);
            ThemeManager.setWhiteBackground(this, drawerList);
    				
    		ArrayList listItems = MenuBuilder.getDrawerMenu(this);

    		// Each map in listItems supplies "title" and "icon", which the adapter binds to
    		// txt_title and img_user in menu_row.
    		SimpleAdapter adapter = new SimpleAdapter(this, listItems, R.layout.menu_row,
    			new String[] {"title", "icon"},
    			new int[] {R.id.txt_title, R.id.img_user});
    		
            drawerList.setAdapter(adapter);
            drawerList.setOnItemClickListener(new DrawerItemClickListener(this, listItems, drawerLayout, drawerList));
    		
    		
    		m_TitleTxt = findViewById(R.id.header_title);
    		if (m_TitleTxt != null) {
    			// Open Drawer
    			m_TitleTxt.setOnClickListener(new DrawerToggleListener(drawerLayout, drawerList));
    		}

        }
    }
	
	/**
	 * For the purchased-tickets screen with exactly one stored ticket, its detail fragment opens
	 * directly with that id as "ticketID"; otherwise the pending fragment is shown as is. The logo
	 * is refreshed even when nothing is pending.
	 */
	private void showPendingFragment() {
		Log.d("HTDActivity", "Next Fragment: " + m_NextFragment);
        if (m_NextFragment != null) {
        	if (m_NextFragment instanceof PurchasedTicketsFragment) {
        		
        		highlightFooterButton(R.id.btn_GekaufteTickets);        		
        		
	            Vector v = m_dbHelper.getInstance(this).getTicketIds();
	        	Log.d("HTDActivity", "v.size() = " + v.size());
	        	// Zero or several tickets both fall through to the list fragment.
	        	if (v.size() == 1) {
	        		Fragment f2 = new TicketDetailFragment();
	                Bundle bundle = new Bundle();
		            bundle.putString("ticketID", (String)v.get(0));
	                f2.setArguments(bundle);
	                switchFragment(f2);
	        	} else {
	                switchFragment(m_NextFragment);
	        	}
        	} else {
                switchFragment(m_NextFragment);
        	}
        }

        m_NextFragment = null;

		updateLogo();
	}		
	
	/**
	 * Shows an informational dialog that no region is chosen, unless suppression was requested
	 * once.
	 */
	private void showRegionDialog() {
		if (m_DontDoDialog) {
			m_DontDoDialog = false;
		} else {
			dialog = HtdDialog.createDialogFromResources(
					HTDActivity.this,
					R.string.title_HT, R.string.app_info_no_region,
					android.R.string.ok, new DismissDialogListener(HTDActivity.this), false);
		}
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }	    
	
    /**
     * Wechselt zum naechsten Fragment
     */
	public void switchFragment(Fragment f) {
        m_BackStack++;
		Log.i("HTDActivity", "switchFragment " + f.toString());
		
        if (f != null) {
	        FragmentManager mgr = getSupportFragmentManager();
            FragmentTransaction ft = mgr.beginTransaction();
            ft.replace(R.id.main_view_group, f);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // With hideMainFragment set to 1, no fragment switched in here can be returned to with
            // back.
            if (m_HideOnBack == 1) {
            	ft.disallowAddToBackStack();
            } else {
            	// PvSelectFragment is never put on the back stack; every other fragment is
            	// recorded under its class name, the name m_NoBackHandlingList is matched against.
            	if (!(f instanceof PvSelectFragment)) {
            		ft.addToBackStack(f.getClass().getName());
                }
            }
            ft.commit();
        }
    }
	
    /**
     * The footer button is highlighted after the switch is committed.
     */
    public void switchFragmentAndHighlight(Fragment f, int btnId) {
    	switchFragment(f);
    	
        highlightFooterButton(btnId);
    }
	
    /**
     * Overrides m_HideOnBack for this one switch and restores it; e.g. with a saved value of 1 and
     * backStack true, the entry is added and m_HideOnBack is 1 again afterwards.
     */
    public void switchFragmentWithBackStack(Fragment f, boolean backStack) {
    	int savedHideOnBack = m_HideOnBack;
    	
    	if (backStack) {
    		m_HideOnBack = 0;
    	} else {
    		m_HideOnBack = 1; // override
    	}
    	
    	switchFragment(f);
    	
    	m_HideOnBack = savedHideOnBack;
    }
    
    /**
     * Pops every back-stack entry, because a null name with POP_BACK_STACK_INCLUSIVE means all
     * entries; doAnim true pops synchronously, false only schedules the pop. The title is used
     * only as log tag, and m_BackStack is not changed here.
     */
    public void cleanupBackstack(String title, boolean doAnim) {
        FragmentManager mgr = getSupportFragmentManager();
    	
        Log.d(title, "cleanupBackstack");
        Log.v(title, "backstack = " + mgr.getBackStackEntryCount());
        
        if (mgr.getBackStackEntryCount() > 0) {
	        if (doAnim) {
	        	mgr.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	        } else {
	        	mgr.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	        }
        }
	        
        Log.v(title, "backstack = " + mgr.getBackStackEntryCount());
    }
    
    /**
     * Creates the update manager on first use and asks it for news without forcing.
     */
    final void checkForUpdates() {
    	if (m_UpdCheck == null) {
    		m_UpdCheck = new UpdateManager(this, null);
    	}
    	m_UpdCheck.updateNews(false);
    }
    
    /**
     * Stopping first guarantees a single timer; the task first runs after 60 seconds and then
     * every 60 seconds on the Timer's own background thread.
     */
    private void startLocationTimer() {
    	stopLocationTimer(); // falls noch irgendwo laeuft
    	
    	m_Timer = new Timer();
    	m_TimerTask = new ActivityRefreshTask(this);
    	// alle 60 sec.
    	m_Timer.scheduleAtFixedRate(m_TimerTask, 60000, 60000);
    }
    
    /**
     * A cancelled Timer cannot schedule again, so both references are dropped and
     * startLocationTimer builds fresh ones.
     */
    private void stopLocationTimer() {
        if (m_Timer != null) {
	    	m_Timer.cancel();
	    	m_Timer.purge();
	    	m_Timer = null;
        }
        if (m_TimerTask != null) {
	    	m_TimerTask.cancel();
        	m_TimerTask = null;
        }
    }
    
    public boolean isGpsActive() {
    	return m_LocationActive;
    }
    
    /**
     * Shows the logo file for the stored active region, named from its index padded to five
     * characters by GlobalUtil.formatPadded. A negative index (no region) hides the view; a file
     * that cannot be decoded leaves the view unchanged.
     */
    public void updateLogo() {
		int idx = getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt("ACTIVE_KVP", -1);
		ImageView imgView = (ImageView) findViewById(R.id.png_Logo);
		if (idx >= 0) {
			String fn = "logo_" + GlobalUtil.formatPadded(idx, 5) + ".png";
	
			FileInputStream in1 = null;
			try {
				in1 = FileUtil.openFileStream(this, fn);
				Bitmap bLogo = BitmapFactory.decodeStream(in1);
				
				if (bLogo != null) {
					// Density 0 marks the bitmap as having no density, so it is drawn without
					// density scaling.
					bLogo.setDensity(0);
					BitmapDrawable myLogo = new BitmapDrawable(
							getResources(), bLogo);
					if (imgView != null) {
						imgView.setImageDrawable(myLogo);	
						imgView.setVisibility(View.VISIBLE);	
					}
				}
			} catch (IOException e) {
				// A missing logo file is only logged and the view is left as it was.
				Log.e("HTDActivity", "Datei nicht gefunden: " + fn);
			} finally {
				if (in1 != null) {
					try {
						in1.close();
					} catch (IOException ioe) {
						Log.e("HTDActivity", ioe.getMessage());
					}
				}
			}
		} else {
			if (imgView != null) {
				imgView.setVisibility(View.INVISIBLE);
			}
		}
    }

	public void showHeaderBottom() {
		// footer & logo
		View footer = findViewById(R.id.header_bottom);
		// The hideHeader extra wins: with m_HideHeader nonzero the footer stays hidden.
		if (footer != null && m_HideHeader == 0) {
			footer.setVisibility(View.VISIBLE);
		}
	}

	public void hideHeaderBottom() {
		// footer & logo
		View footer = findViewById(R.id.header_bottom);
		if (footer != null) {
			footer.setVisibility(View.GONE);
		}
	}

	/**
	 * Only sets the selected background on the given button; other buttons keep whatever
	 * background they had.
	 */
	public void highlightFooterButton(int btnId) {
		int resTabDefault = R.drawable.footer_button_selected;
		
		View btnV = findViewById(btnId);
		if (btnV != null) {
			btnV.setBackgroundResource(resTabDefault);
		}
	}

	public void reloadDrawer() {
		setupDrawer();
	}
	
	/**
	 * Null or empty text shows the default app title; styling is reapplied on every call when the
	 * manifest meta-data "downloadStyling" is true.
	 */
	public void setHeaderTitle(String text) {
		TextView titleTxt = ((TextView) findViewById(R.id.txt_Title));
		if (titleTxt != null) {
			if (TextUtils.isEmpty(text)) {
				titleTxt.setText(R.string.title_HT);
			} else {
				titleTxt.setText(text);
			}
		}
		
		// Customizing
		MetaDataReader mdr = new MetaDataReader(this);
		if (mdr.getMetaBoolean("downloadStyling")) {
			ThemeManager.applyButtonColor(this, findViewById(R.id.header_title));
			ThemeManager.setWhiteText(this, titleTxt);
			ThemeManager.setWhiteBackground(this, findViewById(R.id.header_bottom));
			ThemeManager.setWhiteBackground(this, findViewById(R.id.main_view_group));
		}
	}
    
	/**
	 * Chooses the provider by the first letter of the last reading's provider name, 'n' for
	 * network and 'g' for GPS; any other provider leaves both intervals alone. Called only when
	 * m_LastLocation is non-null.
	 */
	private void increaseMinTime() {
    	switch (m_LastLocation.getProvider().charAt(0)) {
    	case 'n':
    		if (m_MinTimeNet < INC_TIME_THR) {
    			m_MinTimeNet *= 2;
    		}
    		break;
    	case 'g':
    		if (m_MinTimeGps < INC_TIME_THR) {
    			m_MinTimeGps *= 2;
    		}
    		break;
		default:
    		break;
    	}
    }
		
	/**
	 * Same provider selection as increaseMinTime, halving instead of doubling.
	 */
	private void decreaseMinTime() {
    	switch (m_LastLocation.getProvider().charAt(0)) {
    	case 'n':
    		if (m_MinTimeNet > DEC_TIME_THR) {
    			m_MinTimeNet /= 2;
    		}
    		break;
    	case 'g':
    		if (m_MinTimeGps > DEC_TIME_THR) {
    			m_MinTimeGps /= 2;
    		}
    		break;
		default:
    		break;
    	}
    }
    

	/**
	 * Prueft, ob die neue Geopositionsangabe besser ist als die zuletzt
	 * gespeicherte.
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 */
	protected boolean isBetterLocation(Location location) {
		boolean isBetter = true;
		
	    if (m_LastLocation != null) {
	        // Check whether the new location fix is newer or older
	        long timeDelta = location.getTime() - m_LastLocation.getTime();
	        boolean isSignificantlyNewer = timeDelta > INC_TIME_THR;
	        boolean isSignificantlyOlder = timeDelta < -INC_TIME_THR;
	        boolean isNewer = timeDelta > 0;
	
	        if (!isSignificantlyNewer) {
	        	if (isSignificantlyOlder) {
	        		// If the new location is more than two minutes older, it must be worse
	        		isBetter = false;
	        	} else {
			        // Check whether the new location fix is more or less accurate
			        int accuracyDelta = (int) (location.getAccuracy() - m_LastLocation.getAccuracy());
			        boolean isLessAccurate = accuracyDelta >= 0;
			        boolean isMoreAccurate = accuracyDelta < 0;
			        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		
			        // Check if the old and new location are from the same provider
			        boolean isFromSameProvider = stringsEqual(location.getProvider(), m_LastLocation.getProvider());
		
			        if (isSignificantlyLessAccurate && isFromSameProvider) {
			        	decreaseMinTime();
			        }

			        // Determine location quality using a combination of timeliness and accuracy
			        if (!isMoreAccurate && (!isNewer || isLessAccurate)) {
			        	if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			        		increaseMinTime();
			        	}
			        	isBetter = false;
			        }
	        	}
	        }
	    }
	   	return isBetter;
    }
    
	/**
	 * Requests updates only when fine location is granted and no rationale is due; otherwise it
	 * asks once for the permission. The network provider uses a 50 m minimum distance and GPS 10
	 * m, both with the current interval fields.
	 */
	public void startLocationUpdates() {
		if (GpsLocationAdapter.hasPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
			&& !ActivityCompat.shouldShowRequestPermissionRationale(HTDActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
	    	LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
	    	try {
			    locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, m_MinTimeNet, 50, this);
	    	} catch (IllegalArgumentException ile) {
				m_LocationActive = false;
	    	}
	
			// langsam, genau
			try {
				locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, m_MinTimeGps, 10, this);
				m_LocationActive = true;
			} catch (IllegalArgumentException ile) {
				m_LocationActive = false;
			}
			
			// The flag finally reflects whether either provider is enabled, replacing whatever the
			// two try blocks set.
			boolean locEn = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (!locEn) {
				locEn = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}
			m_LocationActive = locEn;
		} else {
	    	// ask for permission
			requestLocationPermission();
			m_LocationActive = false;
	    }
	}
	
	private void requestLocationPermission() {
		if (!m_askedLocPerm) {
			// Request code 1 is the code onRequestPermissionsResult handles.
			ActivityCompat.requestPermissions(HTDActivity.this,
	    		new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION,},
	    		1);
			m_askedLocPerm = true;
		}
	}
	
	/**
	 * On a grant for request code 1, location updates are started again; a denial or an empty
	 * result (cancelled request) does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
	    switch (requestCode) {
		    case 1: {
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0
		            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            startLocationUpdates();		// retry
		        }
		        return;
		    }
			default:
				break;
	    }
	}         
	
	/**
	 * After this, back presses go to the fragment manager again.
	 */
	public void clearBackHandler() {
		m_backHandler = null;
	}
		
	/**
	 * The counter drops first; reaching zero with m_IsFinish set finishes the activity. Otherwise
	 * a registered back handler takes the press. With a non-empty skip list and several entries,
	 * the entries from second-newest downward are scanned and the first unlisted one is popped
	 * together with everything above it. E.g. with [A, B, C] and B listed, A is popped inclusive,
	 * which empties the stack.
	 */
	@Override
	public void onBackPressed() {
		m_BackStack--;
		
		if (m_BackStack == 0 && m_IsFinish) {
			
			finish();
		
		} else {
		
	        if (null != m_backHandler) {
	            m_backHandler.onBackPressed2();
	        } else {
	        	if (m_NoBackHandlingList.size() > 0) {
	        		FragmentManager mgr = getSupportFragmentManager();
		            if (mgr.getBackStackEntryCount() > 1) {
		            	for (int i = mgr.getBackStackEntryCount() - 2; i > -1; i--) {
		            		FragmentManager.BackStackEntry ent = mgr.getBackStackEntryAt(i);
		            		String name = ent.getName();
			        		if (!m_NoBackHandlingList.contains(name)) {
		            			mgr.popBackStack(ent.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		            			return;
		            		}		            		
		            	}
		            } else if (mgr.getBackStackEntryCount() == 1) {
		            	finish();
		            }
	        	}

                // Also reached when every scanned entry is listed, so the normal back behaviour
                // applies.
                super.onBackPressed();
	        }
	    }
	}

	/**
	 * Needs a focused view for the window token; without focus nothing happens.
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	@Override
	public void onDrawerClosed(View arg0) {
		
	}

	@Override
	public void onDrawerOpened(View arg0) {
		
	}

	/**
	 * The keyboard is hidden as soon as the drawer starts moving.
	 */
	@Override
	public void onDrawerSlide(View arg0, float arg1) {
		hideKeyboard();
	}

	@Override
	public void onDrawerStateChanged(int arg0) {
		
	}
	    		
	/**
	 * The clicked view's id is the navigation key.
	 */
	@Override
	public void onClick(View v) {
		navigateTo(v.getId());
	};
	
	public void onRadioButtonClicked(View v) {
		
	}
	
	/**
	 * MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones
	 * startActivity can launch for an implicit intent.
	 */
	public boolean canHandleIntent(Intent i) {
        PackageManager pm = getPackageManager();
        List matches = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);

        if (matches.size() > 0) {
            return true;
        } else {
            return false;
        }		
	}
	
	/**
	 * btnId may be a view id or a string resource id; both kinds are compared below. Paths that
	 * start an outside activity or finish return early; an id that matches no branch shows a
	 * toast.
	 */
	public void navigateTo(int btnId) {

		boolean highlightFtrBtn = true;
		Fragment f = null;
		
		// Leaving for anything other than the change-personal-data screen ends temporary access by
		// blanking the stored PIN and removing TMP_ACCESS.
		if (btnId != R.string.title_Daten_aendern) {
			SharedPreferences sp = getSharedPreferences("HTD", Context.MODE_PRIVATE);
			if (sp.getBoolean("TMP_ACCESS", false)) {
				SharedPreferences.Editor spe = sp.edit();
				spe.putString("STORED_PIN", "");
				spe.remove("TMP_ACCESS");
				spe.commit();
			}
		}
		
		// keine Org ausgewaehlt -> Regionen anzeigen
		if (m_dbHelper.getInstance(this).countTarife() == 0) {
			if (m_SwitchTo != 0) {
				m_Switcher = new FavoriteDetailDialog(this, this, this);
				m_Switcher.changeRegion(m_SwitchTo);
			} else if (btnId != R.id.btn_Regionen) {
				showRegionDialog();
				return;
			}
		}
		
		// Flag fuer Kaufworkflow
		if (btnId == R.id.btn_TicketKauf) {
			isTicketPurchase = true;			
		} else {
			isTicketPurchase = false;
		}
		if (btnId == R.id.btn_Home) {
			f = new MainMenuFragment();
		} else if (btnId == R.id.btn_Mehr) {
			f = new MainMenuFragment();
		} else if (btnId == R.id.btn_Auskunft) {
			JourneyRequestHelper.resetState();
			
			f = new MainMenuFragment2();
		} else if (btnId == R.id.btn_Konto) {
			f = new SettingsFragment2();
		} else if (btnId == R.id.btn_login) {
			f = new LoginFragment();
			highlightFtrBtn = false;
		} else if (btnId == R.id.btn_TicketKauf) {

			// Evtl. in ExternalConnector enthaltene Anweisungen zurücksetzen
			if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("EXTERNAL_CONNECTOR") == true) {
				
				// ExternalConnector Objekt dem Intent entnehmen
				ExternalConnector myConnector = (ExternalConnector) getIntent().getExtras().getSerializable("EXTERNAL_CONNECTOR");
				if (myConnector != null && myConnector.getStartFunction() == 12) {
					getIntent().removeExtra("EXTERNAL_CONNECTOR");
				}				

			}			
			
			JourneyRequestHelper.resetState();
			
			if (m_RegionenMgr == null) {
				m_RegionenMgr = ConfigManager.getInstance(this);
			}
			// A configured first screen selects ProductSelectionFragment2; without one, the older
			// ProductSelectionFragment is used.
			if (m_RegionenMgr.getScreen1() != null) {
				f = new ProductSelectionFragment2();
			} else {
				f = new ProductSelectionFragment();
			}
		} else if (btnId == R.id.btn_GekaufteTickets) {
			f = new PurchasedTicketsFragment();
		} else if (btnId == R.id.btn_Favoriten) {
			f = new FavoritesFragment();
		} else if (btnId == R.id.btn_Hilfe) {
			f = new HelpFragment();
		} else if (btnId == R.id.btn_Mitteilungen) {
			f = new MessageListFragment();
		} else if (btnId == R.id.btn_Regionen) {
			f = new RegionSelectFragment();
		} else if (btnId == R.string.title_Daten_aendern) {
			f = new ChangePersonalDataFragment();
		} else if (btnId == R.id.btn_to_reg) {
			// The default registration URL is replaced by the active region's own URL when set,
			// and the assortment resource URL, when active, takes precedence over both.
			SharedPreferences sp = getSharedPreferences("HTD", Context.MODE_PRIVATE);
    		
			int kvp = sp.getInt("ACTIVE_KVP", 0);
			KvpRecord rec = m_dbHelper.getInstance(this).getTarif(kvp);
			String uri = "https://ticketportal.example/";
			if (rec != null && rec.getRegUrl() != null) {
				uri = rec.getRegUrl();
			}

			if (AssortmentUtil.isAssortmentActive(this)) {
				uri = getString(R.string.registration_url_ipsi);
			}
			
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			startActivity(intent);
			return;
		} else if (btnId == R.string.title_PIN_vergessen) {
			f = new PinForgotFragment();
			highlightFtrBtn = false;
		} else if (btnId == R.string.title_app_cfg) {
			f = new AppConfigFragment();
			highlightFtrBtn = false;
		} else if (btnId == R.id.btn_Indiv) {
			// The info entry's URL is opened in an outside viewer, so no fragment is switched.
			String simpleUrl = ConfigManager.getInstance(this).getInfoEntry().getUrl();
			Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(simpleUrl));
			startActivity(intent2);
			return;
		} else if (btnId == R.string.menu_Facebook) {
			// The title comes from the same string resource that served as btnId.
			WebViewFragment wvf = new WebViewFragment();
			wvf.setTitle(getString(btnId));
			wvf.setUrl("http://facebook.example/transit.operator");
			f = wvf;	
		} else if (btnId == R.string.menu_Twitter) {
			WebViewFragment wvf = new WebViewFragment();
			wvf.setTitle(getString(btnId));
			wvf.setUrl("http://twitter.example/transit_operator");
			f = wvf;	
		} else if (btnId == R.string.btn_direktkauf) {
			f = new PaymentMethodFragment();
			highlightFtrBtn = false;
		} else if (btnId == R.string.pay_credicard_3d) {
			f = new DirectPaymentCardFragment();
			highlightFtrBtn = false;			
		} else if (btnId == R.id.btn_Finish) {
			// Launches the class named by the "finishButtonIntentClass" meta-data, taking the
			// package from the text before the last dot when none is configured, e.g. class
			// "a.b.C" gives package "a.b". A connector with start function 1000 is attached. The
			// activity finishes in every case, even with no class configured.
			MetaDataReader mdr = new MetaDataReader(this);
			String finishIntentPackage = mdr.getMetaString("finishButtonIntentPackage");
			String finishIntentClass = mdr.getMetaString("finishButtonIntentClass");
			if (StringUtils2.isNotEmpty(finishIntentClass)) {
				Log.i("HTDActivity", "finishIntentClass: " + finishIntentClass);
				if (!StringUtils2.isNotEmpty(finishIntentPackage)) {
					finishIntentPackage = finishIntentClass.substring(0, finishIntentClass.lastIndexOf('.'));
				}
				Log.i("HTDActivity", "finishPackage: " + finishIntentPackage);
				Intent intent = new Intent(finishIntentClass);
				intent.setClassName(finishIntentPackage, finishIntentClass);
				intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            ExternalConnector myConnector = new ExternalConnector();
	            myConnector.setStartFunction(1000);
				intent.putExtra("EXTERNAL_CONNECTOR", myConnector);
		        // An unresolvable intent is only logged, so the finish still happens without an
		        // error dialog.
		        if (canHandleIntent(intent)) {
		        	startActivity(intent);
		        } else {
					Log.e("HTDActivity", "keine passende Activity gefunden: " + finishIntentClass + " / " + finishIntentPackage);
		        }
			}
			finish();
			return;
		} else if (btnId == R.id.btn_ExtRegionen) {
			// Starts the standalone app's main activity explicitly with a connector whose start
			// function is 4; when that app cannot handle it, the store details page for its
			// package opens instead.
			Intent intent = new Intent("de.norlalin.htd.android.MainActivity");
			intent.setClassName("de.norlalin.htd.android", "de.norlalin.htd.android.MainActivity");
            ExternalConnector myConnector = new ExternalConnector();
            myConnector.setStartFunction(4);
			intent.putExtra("EXTERNAL_CONNECTOR", myConnector);
	        if (canHandleIntent(intent)) {
	        	startActivity(intent);
	        } else {
				Intent intent2 = new Intent(Intent.ACTION_VIEW);
				intent2.setData(Uri.parse("https://play.google.com/store/apps/details?id=de.norlalin.htd.android"));		
				startActivity(intent2);
	        }
			return;
		} else if (btnId == R.string.title_assign_token) {
			f = new AssignTokenFragment();			
			highlightFtrBtn = false;
		} else if (btnId == R.id.htd_frag_mobilepayment_purchase_btn) {
            f = new ProductReadyFragment();
			highlightFtrBtn = false;
		}

		// The footer button is highlighted only for targets that leave highlightFtrBtn true.
		if (f != null) {
			switchFragment(f);

			if (highlightFtrBtn) {
				highlightFooterButton(btnId);
			}
		} else {
			Toast.makeText(getApplicationContext(), "Ungültige Aktion...",
					Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * Counter shared by switchFragment (increment) and onBackPressed (decrement); e.g. two
	 * switches followed by two back presses bring it back to 0.
	 */
	private int m_BackStack = 0;

	/**
	 * Order matters: the meta-data URL is set before handleIntentExtras, so a "url" extra
	 * overrides it. An outdated structure version is saved before the extras are handled, but
	 * tariffs are refreshed, the layout is set and fragments are added only when the extras did
	 * not finish the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.v("HTDActivity", "onCreate(...)");
        
        Bundle bExtras = getIntent().getExtras();

        MetaDataReader mdr = new MetaDataReader(this); 
        
		AppController.init(this);
		// init external resources
		ProcessDataHandler.setContext(this);
		
        m_dbHelper = TicketDatabaseHelper.getInstance(this);

    	String targetUrl = mdr.getMetaString("targetUrl");
    	if (StringUtils2.isNotEmpty(targetUrl)) {
    		// The configured target URL gets the data portal path appended before it becomes the
    		// server URL.
    		targetUrl += "/portals/dataportal";
    		
    		AppController.initServerUrl(targetUrl);
    	}
        
    	// Customizing
		ThemeManager.loadMonospaceFont(this);
		
		m_UpdCheck = new UpdateManager(this, null);
		boolean isOld = m_UpdCheck.isStructureOutdated(this);

		if (isOld) {
			m_UpdCheck.saveStructureVersion(this);
		}
		
		boolean hasFinished = handleIntentExtras(bExtras);
		
		if (!hasFinished) {
		
			if (isOld) {
		        Log.v("HTDActivity", "alle Tarife neu laden...");
		        m_UpdCheck.refreshTariffs(this, this);
			} else {
		        Log.v("HTDActivity", "tarife NICHT neu laden....");
		        if (m_dbHelper.getInstance(this).countTarife() > 0) {
		        	m_RegionenMgr = ConfigManager.getInstance(this);
		        }
			}
			
			// es ist ggf. eine neue Vorlage vorhanden...
			UpdateTemplateManager mgr = new UpdateTemplateManager(this,
					Counters.kvpId, getWindowManager().getDefaultDisplay());
			mgr.downloadVersionTemplate();
	
			// The layout must contain header_bottom, since the hideHeader branch uses it without a
			// null check.
			setContentView(R.layout.main_drawer);

			if (m_HideHeader > 0) {
				// footer & logo
				findViewById(R.id.header_bottom).setVisibility(View.GONE);
			}
			
			setupDrawer();
			
			// On recreation the fragment manager restores its fragments, so the first main menu is
			// added only on a fresh start.
			if (savedInstanceState == null) {
	
	            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	            Fragment fFirst = new MainMenuFragment();
	            ft.add(R.id.main_view_group, fFirst);
	            if (m_HideOnBack == 0) {
	                ft.disallowAddToBackStack();
	            }
	            ft.commit();
	            
	        	// When AppController has an icon, the splash activity starts for result with
	        	// request code 1 and receives all launch extras.
	        	if (AppController.getIcon() != null) {
		            Intent intent = new Intent(this, SplashActivity.class);
				    intent.putExtras(getIntent());
					startActivityForResult(intent, 1);
	        	}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}	
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
	/**
	 * Only a background-triggered update during the purchase flow sends the user home, and
	 * navigateTo then clears isTicketPurchase.
	 */
	@Override
	public void onUpdateTriggered(UpdateTrigger trigger) {
		if (trigger.compareTo(UpdateTrigger.FROM_BACKGROUND) == 0
				&& isTicketPurchase) {
			navigateTo(R.id.btn_Home);
		}
	}

	/**
	 * Loads the stored active region's configuration when its record has data; without it, a main
	 * menu or region selection is queued and location updates start. Either way
	 * showPendingFragment runs last, so a fragment queued from the launch extras is shown here
	 * too.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ThemeManager.loadMonospaceFont(this);
		
		Log.i("HTDActivity", "onStart");

		ConnectivityRegistry.getInstance(this).onActivityStart(this);
		
		// Only a stored active region with its tariff can be loaded; otherwise regions are chosen.
		KvpRecord rec = TicketDatabaseHelper.getInstance(this).getTarif(getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt("ACTIVE_KVP", -1));
		if (rec != null && rec.getXmlData() != null) {
			// The region id is published in Counters before the configuration is created and
			// loaded.
			Counters.kvpId = rec.getKvpId();

			ConfigManager util = ConfigManager.createInstance(this, false);
			AppController.setUtilHelper(util);
			AppController.getUtilHelper(this).loadFromJson(rec.getXmlData());
			
			// A record without a registration URL triggers a non-forced download of the
			// organisation list.
			if (rec.getRegUrl() == null) {
				new UpdateManager(this, null).downloadOrganisations(false);
			}
		} else {
			// A pending region switch from a connector shows the main menu; otherwise region
			// selection appears unless the "dontShowRegionswahl" meta-data is true.
			if (m_SwitchTo != 0) {
				m_NextFragment = new MainMenuFragment();
			} else {
				// Regionsauswahl anzeigen
				MetaDataReader mdr = new MetaDataReader(this);
				boolean dontShowRegionDialog = mdr.getMetaBoolean("dontShowRegionswahl");
				if (!dontShowRegionDialog) {
					m_NextFragment = new RegionSelectFragment();
				}
			}
			// keine Org, LocationManager triggern
				startLocationUpdates();
		}
		
		showPendingFragment();
	}
		
	/**
	 * Keeps the reading only if isBetterLocation accepts it, then logs a line of "*" (kept) or "-"
	 * (dropped), characters 11 to 18 of the formatted time, the accuracy, the provider's first
	 * letter and that provider's current interval.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Log.i("HTDActivity", "onLocationChanged");
        boolean isBetter = isBetterLocation(location);
        
        if (isBetter) {
        	m_LastLocation = location;
        }
    	
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(location.getTime());
    	
        char prov = location.getProvider().charAt(0);    	
        String dtTime = (isBetter ? "*" : "-") + 
    		DateUtil.formatDotDateTimeSeconds(c).substring(11, 19) + ": ";
		String msg = dtTime + location.getAccuracy() + " " + prov;
    	
    	msg += (prov == 'n') ? "( " + m_MinTimeNet + ")" : "( " + m_MinTimeGps + ")";
    	
    	m_LocationLog = m_LocationLog + msg + "\n";
    	// Trimming removes only the oldest line, so the log may still exceed 50 characters after
    	// one update.
    	if (m_LocationLog.length() > 50) {
    		int idx = m_LocationLog.indexOf("\n");
    		m_LocationLog = m_LocationLog.substring(idx, m_LocationLog.length());
    	}
        Log.i("HTDActivity", m_LastLocation.toString());
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.i("HTDActivity", "onProviderEnabled (" + provider + ")");
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.i("HTDActivity", "onProviderDisabled (" + provider + ")");
	}	

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.i("HTDActivity", "onStatusChanged (" + provider + ")");
	}

	/**
	 * Pairs with onStart: the connectivity registry is told the activity stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		ThemeManager.applyMonospaceFont();
		
		ConnectivityRegistry
		        .getInstance(this).onActivityStop(this);
	}
	
	/**
	 * Reads the same extras as handleIntentExtras but ignores any ExternalConnector;
	 * createFragment runs even when "startWithFragment" is absent (0). setIntent is not called, so
	 * getIntent() keeps returning the launching intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i("HTDActivity", "onNewIntent()");
		
		Bundle bExtras = intent.getExtras();
		if (bExtras != null) {
			Log.v("HTDActivity", "withExtras");

			// initiale URL setzen
			String serverURL = bExtras.getString("url");
			if (serverURL != null && serverURL.length() > 0) {
				AppController.initServerUrl(bExtras.getString("url"));
			}
			
            m_NextFragment = AppController.createFragment(bExtras.getInt("startWithFragment", 0));
			m_HideOnBack = bExtras.getInt("hideMainFragment", 0);
			m_HideHeader = bExtras.getInt("hideHeader", 0);
	
		}		

		// The queued fragment is shown in the next onResume, not here.
		m_ReloadNeeded = true;
	}	
	
	/**
	 * Each resume resets the header title, rebuilds the drawer, restarts location updates and the
	 * timer (both stopped in onPause), checks the tariff version with this activity as listener
	 * and asks for news.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.i("HTDActivity", "onResume()");
		setHeaderTitle(null);
		reloadDrawer();

		startLocationUpdates();
		
		// CrashManager per Reflection registrieren
		try {
			// The crash-reporting class is optional; when it cannot be loaded or invoked, the
			// exception is logged and resume continues.
			Class crashMgrClass = Class.forName("net.hockeyapp.android.CrashManager");
			Method register = Class.forName("net.hockeyapp.android.CrashManager").getDeclaredMethod("register", Context.class);
			// register is static, so the first argument to invoke is ignored.
			register.invoke(crashMgrClass, this);
			Log.i("HTDActivity", "CRASH MANAGER ADDED");
	   } catch (Exception e) {
	   			Log.i("HTDActivity", "CRASH MANAGER NOT ADDED !!!");			
	   			Log.i("HTDActivity", e.toString());					
	   			Log.i("HTDActivity", String.valueOf(e.getCause()));	         
			// Dieser Crash kann ignoriert werden
			e.printStackTrace();
		}
		
		// Cleared before showing so the pending fragment from onNewIntent is shown only once.
		if (m_ReloadNeeded) {	
			m_ReloadNeeded = false;
            showPendingFragment();
        }
		
		// Notification loeschen
		NotificationHelper.getInstance(this).updateNotification("");
		
		TarifUpdateManager updMgr = new TarifUpdateManager(this, getWindowManager().getDefaultDisplay(), null, true, false);
		// The background trigger is what onUpdateTriggered checks before returning home.
		updMgr.setTrigger(UpdateTrigger.FROM_BACKGROUND);
		updMgr.addListener(this);
		updMgr.requestVersion();	

		// Infos, Mitteilungen...
		checkForUpdates();
		
		startLocationTimer();
	}

	/**
	 * Updates are removed only when the permission is held, the same condition under which
	 * startLocationUpdates requested them; the refresh timer stops too.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		LocationManager locMgr = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		if (GpsLocationAdapter.hasPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
				locMgr.removeUpdates(this);
		}
		stopLocationTimer();
	}
	
	/**
	 * Null until the first accepted reading.
	 */
	public Location getLastLocation() {
		return m_LastLocation;
	}

	/**
	 * Reloads the color scheme, resets the header to the default title with the styling reapplied,
	 * and refreshes the logo for the current region.
	 */
	@Override
	public void reload() {
		// Customizing
		ThemeManager.loadColorScheme(this);
		
		// Langnamen nachladen, ggf. Logo
		setHeaderTitle("");
		
		updateLogo();
	}

	/**
	 * @return the m_NoBackHandlingList
	 */
	public Set getBackStackTags() {
		return m_NoBackHandlingList;
	}
}

/*
 * Builds the app's main and drawer menus as lists of maps with the keys icon, title and action.
 * Each getter reads a comma-separated order of function numbers from the app metadata and falls
 * back to a built-in order. buildMenu then turns each number into an entry through addMenuItem.
 * Numbers that fail to parse or are unknown are logged and dropped, and some numbers appear only
 * when a runtime condition holds.
 */
package de.norlalin.htd.android.lib.util;

import android.util.Log;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.MetaDataReader;
import de.norlalin.htd.ipsi.AssortmentUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuBuilder {
	private static final String logTag = MenuBuilder.class.getName();

	public static ArrayList getMainMenu( HTDActivity activity ) {
		MetaDataReader mdReader = new MetaDataReader(activity);
		// The metadata value decides both which entries appear and their order, so "3,1" puts
		// managing tickets before buying one.
		String functions = mdReader.getMetaString("mainMenuOrder");
		if ( !StringUtils2.isNotEmpty(functions) ) {
			functions = "1,2,3,4,5,6,7,8,9,18";	// default
		}
		return buildMenu( activity, functions );
	}
	
	private static ArrayList buildMenu( HTDActivity activity, String functions ) {
		// Tokens are parsed as they stand. "1, 2" yields item 1 and a logged error for " 2",
		// because Integer.valueOf rejects the space.
		String items[] = functions.split(",");
		ArrayList myMap = new ArrayList();
		for ( int i = 0; i < items.length; i++ ) {
			try {
				myMap = addMenuItem(myMap, Integer.valueOf( items[i] ), activity);
			} catch( NumberFormatException ex ) {
				Log.e(logTag, "Funktionsnummer falsch definiert: "+items[i]);
			}
		}
		return myMap;
	}
	
	// add: 	1=Ticket kaufen, 2=Favoriten, 3=Tickets verwalten, 
	//			5=Auskunft, 6=Regionswechsel, 7=Einstellungen, 8=Informationen, 9=Hilfe und Feedback
	private static ArrayList addMenuItem( ArrayList myMap, int item, HTDActivity activity ) {
		// Each case fills a triple of icon drawable, title string resource and action number; if
		// it stays null, no entry is added.
		int defaultValues[] = null;
		
		switch ( item ) {
			case 0:		defaultValues = new int[] {R.drawable.ic_home, R.string.mb_Home, 0};
						break;
			case 1:		defaultValues = new int[] {R.drawable.ic_ticketkaufen, R.string.menu_TicketErwerb, 1};
						break;
			case 2:		defaultValues = new int[] {R.drawable.ic_fav_yellow, R.string.menu_Favoriten, 2};
						break;
			case 3:		defaultValues = new int[] {R.drawable.ic_ticket_new, R.string.menu_TicketGekaufte, 3};
						break;
			// The title resource is 0 here, and that is fine because action 4 makes the
			// title come from the info entry instead.
			case 4:		if ( ConfigManager.getInstance(activity).getInfoEntry().isEnabled() )
							defaultValues = new int[] {R.drawable.ic_info, 0, 4};
						break;
			case 5:		{
							// Bits 1, 2, 4 and 8 of the functions mask each stand for a service
							// that can be hidden by its own metadata flag. Bits 4 and 8 and the
							// last check are also blocked while the assortment is active, and the
							// last check ignores the mask. For example, services 3 with
							// dontShowVBA true and dontShowPSA false still shows the entry through
							// bit 2.
							MetaDataReader configReader = new MetaDataReader(activity);
							boolean assortmentActive = AssortmentUtil.isAssortmentActive(activity);
							int services = ConfigManager.getInstance(activity).getFunctions();
							// Auskunft anzeigen, sobald mindestens ein Dienst nicht ausgeblendet ist
							boolean showAuskunft = (services & 1) == 1 && !configReader.getMetaBoolean("dontShowVBA");
							if ( (services & 2) == 2 && !configReader.getMetaBoolean("dontShowPSA") )
								showAuskunft = true;
							if ( (services & 4) == 4 && !configReader.getMetaBoolean("dontShowHSM") && !assortmentActive )
								showAuskunft = true;
							if ( (services & 8) == 8 && !configReader.getMetaBoolean("dontShowStM") && !assortmentActive )
								showAuskunft = true;
							if ( !configReader.getMetaBoolean("dontShowLNP") && !assortmentActive )
								showAuskunft = true;
							if ( showAuskunft )
								defaultValues = new int[] {R.drawable.ic_auskunft, R.string.menu_Auskunft, 5};
						}
						break;
			case 6:		defaultValues = new int[] {R.drawable.ic_region_ext, R.string.menu_Regionswechsel, 6};
						break;
			case 7:		defaultValues = new int[] {R.drawable.ic_konto, R.string.menu_Einstellungen, 7};
						break;
			case 8:		defaultValues = new int[] {R.drawable.ic_post, R.string.menu_Informationen, 8};
						break;
			case 9:		defaultValues = new int[] {R.drawable.ic_info_2, R.string.menu_Hilfe, 9};
						break;
			case 10:	defaultValues = new int[] {R.drawable.ic_region_ext, R.string.menu_HTD, 10};
						break;
			case 11:	defaultValues = new int[] {R.drawable.ic_plan, R.string.menu_Linienplaene, 11};
						break;
			case 12:	defaultValues = new int[] {R.drawable.ic_facebook, R.string.menu_Facebook, 12};
						break;
			case 13:	defaultValues = new int[] {R.drawable.ic_twitter, R.string.menu_Twitter, 13};
						break;
			case 14:	defaultValues = new int[] {R.drawable.ic_home, R.string.mb_Home, 14};
						break;
			case 15:	defaultValues = new int[] {R.drawable.icm_finish, R.string.mb_Zurueck, 15};
						break;
			case 16:	defaultValues = new int[] {R.drawable.icm_nextbike_register, R.string.menu_nextbike_title, 16};
						break;
			// This also uses ic_info, but the title comes from menu_service_title and not from
			// the info entry.
			case 17:	defaultValues = new int[] {R.drawable.ic_info, R.string.menu_service_title, 17};
						break;
			// Server change is offered only when AppController reports a regional target;
			// otherwise the number is skipped without a log.
			case 18:	if ( AppController.isRegionalTarget() )
						defaultValues = new int[] {R.drawable.ic_menu_edit, R.string.menu_server_change, 18};
						break;
			// An unknown number is logged and adds nothing, so a bad metadata entry makes the menu
			// shorter instead of failing.
			default:	Log.e(logTag, "Funktion nicht verfügbar: "+item );
						defaultValues = null;
		}
		
		if ( defaultValues != null ) {
			HashMap map = new HashMap();
			map.put("icon", defaultValues[0]);							// Icon
			// The title is chosen by action, so only the info entry (action 4) gets the
			// info entry's title.
			if ( defaultValues[2] == 4 ) {
				map.put("title", ConfigManager.getInstance(activity).getInfoEntry().getTitle());	// Text	
			} else {
				map.put("title", activity.getText(defaultValues[1]).toString());	// Text
			}
			map.put("action", defaultValues[2]);						// Action
			// The entry is appended to the list that was passed in, and that list is returned, so
			// buildMenu keeps growing one list.
			myMap.add(map);
		}
		return myMap;
	}
	
	public static ArrayList getDrawerMenu( HTDActivity activity ) {
		MetaDataReader mdReader = new MetaDataReader(activity);
		// Works like the main menu but uses its own metadata key, and its default order starts
		// with home entry 0.
		String functions = mdReader.getMetaString("drawerMenuOrder");
		if ( !StringUtils2.isNotEmpty(functions) ) {
			functions = "0,1,2,3,4,5,6,7,8,9,18";	// default
		}
		return buildMenu( activity, functions );
	}
}

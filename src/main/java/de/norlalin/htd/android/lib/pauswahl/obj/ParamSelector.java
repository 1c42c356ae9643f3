/*
 * Picks the next ticket-parameter screen from a queue of parameter indices kept in fragment
 * arguments under "nextParams". fromArguments takes indices off the queue one at a time and asks
 * createParamFor for a screen. createParamFor returns null when the slot is already filled in the
 * shared AppController selection or needs no input, and the loop then moves on to the next index.
 * resolveNext takes precedence when the chosen area's use value is positive. The chosen fragment
 * receives the remaining queue and the serialized selection, so a later call from that fragment
 * continues the sequence.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.pauswahl.AreaSelectFragment;
import de.norlalin.htd.android.lib.pauswahl.ComfortSelectFragment;
import de.norlalin.htd.android.lib.pauswahl.EndZoneFragment;
import de.norlalin.htd.android.lib.pauswahl.InputIdentFragment;
import de.norlalin.htd.android.lib.pauswahl.InputStartFragment;
import de.norlalin.htd.android.lib.pauswahl.InputUserFragment;
import de.norlalin.htd.android.lib.pauswahl.InputVfdFragment;
import de.norlalin.htd.android.lib.pauswahl.InputZielFragment;
import de.norlalin.htd.android.lib.pauswahl.InputZoneFragment;
import de.norlalin.htd.android.lib.pauswahl.KeyInputScreen;
import de.norlalin.htd.android.lib.pauswahl.PendingScreen;
import de.norlalin.htd.android.lib.pauswahl.PriceLevelSelectFragment;
import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragment;
import de.norlalin.htd.android.lib.pauswahl.PvSelectFragment;
import de.norlalin.htd.android.lib.pauswahl.QualitySelectionScreen;
import de.norlalin.htd.android.lib.pauswahl.StartZoneFragment;
import de.norlalin.htd.android.lib.pauswahl.TimeSelectionScreen;
import de.norlalin.htd.android.lib.pauswahl.UserSelectionScreen;
import de.norlalin.htd.android.lib.pauswahl.ZoneFragment;
import de.norlalin.htd.android.lib.pauswahl.base.ParamScreenBase;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.Vector;

public class ParamSelector {
	/**
	 * Loops until some index yields a screen; an empty or missing queue yields index 99, the
	 * product-ready screen. Trace for queue [1,2,99] with the area already chosen: index 1 gives
	 * null and the queue becomes [2,99]; index 2 gives the time screen if that slot is unfilled,
	 * and [99] is stored as the remaining queue.
	 */
	public static BaseFragment fromArguments(Bundle args, Fragment fragment) {
		int[] param = null;
		HTDActivity.isTicketPurchase = true;
		// Without explicit args, the queue is read from the calling fragment's own arguments.
		if (args == null && fragment != null) {
			args = fragment.getArguments();
		}
		int[] initialParam = null;
		BaseFragment result = null;
		if (args != null) {
			initialParam = args.getIntArray("nextParams");
		}
		while (result == null) {
			int nextParam = 0;
			// Splits the queue into a head, handled now, and a tail kept in param for the next
			// round.
			if (initialParam != null && initialParam.length > 0) {
				int[] params = new int[initialParam.length - 1];
				for (int i = 0; i < initialParam.length - 1; i++) {
					params[i] = initialParam[i + 1];
				}
				nextParam = initialParam[0];
				param = params;
			} else {
				nextParam = 99;
			}

			// The whole queue, head included, is passed so that createParamFor can inspect
			// upcoming indices such as 7 and 8.
			result = ParamSelector.createParamFor(nextParam, initialParam);
			// A screen that carries its own value list replaces the queue; its first element
			// counts as handled and the rest becomes the remaining queue.
			if(result != null && result.getValues() != null){
				initialParam = result.getValues();
				int[] params = new int[initialParam.length - 1];
				for (int i = 0; i < initialParam.length - 1; i++) {
					params[i] = initialParam[i + 1];
				}
				param = params;
			}
			
			// For the price-level screen the full queue is kept, head included, so the same
			// parameter is handled again after that screen.
			if(result instanceof PriceLevelSelectFragment){
				param = initialParam.clone();
			}
			
			// No screen is needed for this index, so the loop advances to the tail and tries the
			// next index.
			if (result == null) {
				initialParam = param.clone();
			}
		}

		// A fresh Bundle merges the screen's own arguments with the remaining queue and the
		// serialized current selection.
		Bundle _args = new Bundle();
		if(result.getArguments() != null){
			_args.putAll(result.getArguments());
		}
		try{
			_args.putIntArray("nextParams", param);
			_args.putString("currTicket", AppController.getSelection().serialize());
			result.setArguments(_args);
		}catch(IllegalStateException e){
			Log.e("ParamSelector", e.getMessage());
		}
		return result;
	}
	
	/**
	 * Returns the screen for index param, or null when nothing needs to be asked: the slot is
	 * filled, a single option was applied automatically, or the index maps to no screen.
	 */
	private static BaseFragment createParamFor(int param,
			int[] nextParams) {
		BaseFragment result = null;
		Ticket2 selection = AppController.getSelection();
		
		TicketProperties selectedArea = null;
		// Only applies when an area is chosen and its use value is positive. The area index is
		// log2 of the stored bit value.
		if(selection.filled[1]){
			selectedArea = ConfigManager.getInstance(AppController.getContext()).getItem(1, GlobalUtil.log2(selection.values[1]));
			if(selectedArea.getUse() > 0){
				// Checks whether the upcoming indices already contain the destination index 8.
				boolean vfdRequired = false;
				for(int i = 0; nextParams != null && i < nextParams.length; i++)
					if(nextParams[i] == 8)
						vfdRequired = true;
				
				// Fehlt der Parameter 8, wird er hinter jedem Parameter 7 eingefuegt
				if(!vfdRequired && nextParams != null){
					// Example: [7,9] becomes [7,8,9]. The widened list is local and is only passed
					// on to StartZoneFragment when use is 2.
					int[] updatedParams = new int[nextParams.length + 1];

					int i = 0;
					for (int j = 0; j < nextParams.length; j++) {
						updatedParams[i++] = nextParams[j];
						if(nextParams[j] == 7){
							updatedParams[i++] = 8;
						}
					}
					nextParams = updatedParams;
				}

				// A non-null result here skips the per-parameter switch below.
				result = resolveNext(selection, selectedArea.getUse());
			}
		}
		
		if(result == null){
			// Each case opens its screen only while the filled flag at the same index is false.
			switch (param) {
			case 0: // Produktart
				if (!selection.filled[0]) {
					result = new PvSelectFragment();
				}
				break;
			case 1: // Geltungsbereiche
				if (!selection.filled[1]) {
					result = new AreaSelectFragment();
				}
				break;
			case 2: // Geltungsdauer
				if (!selection.filled[2]) {
					result = new TimeSelectionScreen();
				}
				break;
			case 3: // Fahrgaesteauswahl
				if (!selection.filled[3]) {
					if(selection.isDirect()){
						result = new InputUserFragment();
					} else {
						result = new UserSelectionScreen();
					}
				}
				break;
			case 4: // Komfort
				if (!selection.filled[4]) {
					result = new ComfortSelectFragment();
				}
				break;
			case 5: // Qualitaet
				if (!selection.filled[5]) {
					result = new QualitySelectionScreen();
				}
				break;
			case 6: // Beglaubigungsart
					int NeedsVfd;
					try {
						// The VFD type comes from config list 2 at the index of the chosen slot-2
						// value. A value of 0 means none: slot 6 is filled with -1, so the
						// parameter counts as done and null is returned. A value of 4 opens key
						// input, and any other value opens the VFD input with that value passed as
						// keyInputVfdType.
						NeedsVfd = ConfigManager.getInstance(AppController.getContext()).getItem(2, 
								GlobalUtil.log2(selection.values[2])).needsVfd();
						if (NeedsVfd == 0) {
							selection.values[6] = -1L;
							selection.filled[6] = true;
						} else if (NeedsVfd == 4) {
							result = new KeyInputScreen();
						} else {
							result = new InputVfdFragment();
							Bundle args = new Bundle();
							args.putInt("keyInputVfdType", NeedsVfd);
							result.setArguments(args);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
	
				break;
	
			case 7: // Start
				if (!selection.filled[7]) {
					// Free start input requires every bit of 0x13 (0x10, 0x02 and 0x01), e.g.
					// needFromTo 0x13 or 0x17, and the journey helper state is reset first. Any
					// other positive value uses zone selection.
					if ((selection.needFromTo & 0x13) == 0x13) {
						JourneyRequestHelper.resetState();
						result = new InputStartFragment();
					} else if (selection.needFromTo > 0) {
						if(selectedArea.getUse() == 2){
							// Use value 2 hands the use value and the possibly widened queue to
							// the zone screen.
							result = new StartZoneFragment(selectedArea.getUse(), nextParams);
						} else {
							result = new StartZoneFragment();
						}
					}
				}
				break;
			case 8: // Ziel
				if (!selection.filled[8]) {
					// Uses the same bit test as the start case, here to choose free destination
					// input.
					if ((selection.needFromTo & 0x13) == 0x13) {
						JourneyRequestHelper.resetState();
						result = new InputZielFragment();
					} else if (selection.needFromTo > 0) {
						if(selectedArea.getUse() == 2){
							result = new EndZoneFragment(selectedArea.getUse());
						} else {
							result = new EndZoneFragment();
						}
					}
				}
				break;
			case 9: // Zone
				if (!selection.filled[9]) {
					// Applies the same bit test as start and destination, but to needAt.
					if ((selection.needAt & 0x13) == 0x13) {
						result = new InputZoneFragment();
					} else if (selection.needAt > 0) {
						result = new ZoneFragment();
					}
				}
				break;
			case 10: // Identifikation
				if (!selection.filled[10]) {
					result = new InputIdentFragment();
				}
				break;
			case 11: // Route
				// Route is asked only when the area's config entry needs a route and none is set
				// yet.
				int needsRoute = ConfigManager.getInstance(AppController.getContext()).getItem(1, 
						GlobalUtil.log2(selection.values[1])).needsRoute();
				if (needsRoute > 0 && !selection.filled[11]) {
					result = new PendingScreen();
				}
				break;
			case 99:
				// Terminal entry, reached when the queue is empty.
				result = new ProduktReadyFragment();
				break;
			default:
				Log.e("ParamSelector", "Ung\u00fcltiger NextParam: " + param);
				break;
			}

			try{
				// A screen offering exactly one option is not shown: that option's name is stored
				// in the selection at the screen's type index and result is cleared, so
				// fromArguments moves on.
				if(result != null && result instanceof ParamScreenBase){
					Context ctx = AppController.getContext();
					ParamScreenBase paramResult = (ParamScreenBase) result;
					paramResult.loadItems(ctx);
					TicketProperties props = paramResult.getSingleEntry();
					int paramId = paramResult.getTypeIndex();
					if(props != null){
						selection.setParam(paramId, props.getName());
						result = null;
					}
				}
			}catch(ClassCastException e){
				//Fehler ignorieren
			}
		}
		return result;
	}
	
	/**
	 * Once start and destination are both set and use is 2, the collected routes are discarded
	 * and the area is reset. Otherwise, with use of 1, the route tab opens.
	 */
	private static BaseFragment resolveNext(Ticket2 ticket2, int use){
		// Returns null in all other cases, which lets createParamFor fall through to its switch.
		BaseFragment result = null;
		if(ticket2.filled[7] && ticket2.filled[8]){
			switch(use){
			case 2: // Bisher erfasste Routen verwerfen
				JourneyRequestHelper.setRouteList(new Vector());
				ticket2.filled[1] = false;
				result = new PriceLevelSelectFragment();
				break;
			}
		} else {
			if(use == 1) {
				ticket2.filled[1] = false;
				JourneyRequestHelper.setReuseBuilder(true);
				result = JourneyRequestHelper.getTabFragment(11);
			}
		}
		return result;
	}

}

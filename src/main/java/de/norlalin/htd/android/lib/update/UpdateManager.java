/*
 * Coordinates updates on the app side. startUpdate picks the active tariff, refreshes local
 * tariffs when the stored structure version differs from the manifest's, and hands the download or
 * version check to a TarifUpdateManager. The other entry points each start one server process
 * (news, ticket store sync or the organisation list) with this object as listener, or inform the
 * callback at once when their preconditions are missing. onResult stores organisations, ignores
 * the notification-id process and informs the callback for every other result. Counters.kvpId and
 * Counters.pvid are written here and read by TarifUpdateManager.
 */
package de.norlalin.htd.android.lib.update;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Display;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.MetaDataReader;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.FavoriteDetailDialog;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.PaymentTaskLauncher;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.TicketEntry;

import java.util.Vector;

public class UpdateManager implements DownloadListener{	
	
	private Context context 				= null;		
	private UpdateCallback callback 	= null;
	private Display display 				= null;
	private boolean showDialog 			= false;
	private boolean showMessages 		= true;
	private boolean forceUpdate 		= false;
		
	private int counter = 0;
    
	public UpdateManager(Context _context, UpdateCallback _callback){		
		this.context = _context;		
		this.callback = _callback;		
	}		
	
	public void setShowMessages(boolean showMessages){
		this.showMessages = showMessages;
	}

	public void setForceUpdate(boolean forceUpdate){
		this.forceUpdate = forceUpdate;
	}

	private void informListener(){
		
		Log.i("UpdateManager", "informListener()");
		
		if (callback != null){
			String errorMsg = ProcessDataHandler.takeErrorMessage();
			// Without messages an error is dropped and the update counts as finished.
			if(showMessages && errorMsg != null && errorMsg.length() != 0){
				callback.onMessage(errorMsg);
			}
			else
				callback.onFinished();
		}
				
	}
	
	
	/**
	 * Removes every stored tariff whose entry reports info, then has a FavoriteDetailDialog change
	 * region to the active kvp. Nothing happens when no ACTIVE_KVP is saved in the HTD
	 * preferences.
	 */
	public void refreshTariffs(Activity activity, Context _context){
		
		 SharedPreferences sp = _context.getSharedPreferences("HTD", Activity.MODE_PRIVATE);
		 int activeKvp = sp.getInt("ACTIVE_KVP", -1);
	    		
		 if (activeKvp != -1){
	    		
			 TicketDatabaseHelper tdh = TicketDatabaseHelper.getInstance(_context);
			 
			 Vector tickets = tdh.getTarife();
			 Vector ticketsWithInfo = new Vector();
				 
				 for(int i= 0; i < tickets.size(); i++){
					 TicketEntry entry = (TicketEntry)tickets.get(i);
					 if(entry.hasInfo())
						ticketsWithInfo.add(entry);
				 }		
				 
				 for(int i= 0; i < ticketsWithInfo.size(); i++){					 
					 TicketEntry entry = (TicketEntry)ticketsWithInfo.elementAt(i);
						  TicketDatabaseHelper.getInstance(_context).deleteTarif(entry.getCount(), false);
				 }

	    		FavoriteDetailDialog fdd = new FavoriteDetailDialog(activity, _context, null);   	    		
	    		fdd.changeRegion(activeKvp);	   				    			
	    	}	    	
	}
	
	
	
	/**
	 * Writes kvpId and pvid into Counters before anything else, because the TarifUpdateManager's
	 * requests read them there. The callback passed on is informed when the chain or version check
	 * ends.
	 */
	public void startUpdate(Activity activity, Display display, int kvpId, int pvid, boolean showDialog){
		
		this.display = display;
		this.showDialog = showDialog;
		
		Counters.kvpId = kvpId;
		Counters.pvid = pvid;
	    
		TarifUpdateManager manager = new TarifUpdateManager(activity, this.display, this.callback, showDialog, true);
	    manager.setTrigger(UpdateTrigger.APP_START);
	    
		// Only Counters.kvpId is replaced from preferences; the check below uses that
		// replaced value.
		if(kvpId == -1) 
			Counters.kvpId = GlobalUtil.getHtdPreferences(this.context).getInt("ACTIVE_KVP", -1);
			
			if(Counters.kvpId != -1){
				
				// A separate instance without a callback does the structure check, so it informs
				// nobody.
				UpdateManager updateManager = new UpdateManager(context, null);
				boolean structureOutdated = updateManager.isStructureOutdated(context);				
				
				// An outdated structure first saves the new version, then clears tariffs with
				// info, and runs the full download instead of the version check.
				if(structureOutdated){
					updateManager.saveStructureVersion(this.context);
					updateManager.refreshTariffs(activity, this.context);
					
					manager.startDownload(Counters.kvpId);									
				}else if(forceUpdate){
					// A forced update downloads the tariff without asking for its version first.
					manager.startDownload(Counters.kvpId);
				}else{
					// Version check only: TarifUpdateManager downloads just when the versions
					// differ.
					manager.requestVersion();
				}	
			}
			else{
				Log.i("UpdateManager", "dont update / kein Tarif aktiv");
				this.informListener();			
			}    	    		
	    } 
	
	@Override
	public void onResult(String sender) {
		// With no organisations a dialog is shown instead, and the callback is never informed;
		// without messages the empty list counts as finished.
		if (sender.compareTo("generic.ListOrganisationProzess") == 0){

			if(showMessages && ProcessDataHandler.getOrganisations().size() == 0){
				HtdDialog.createDialogFromResources(context, R.string.noRegionFoundTitle,
						R.string.noRegionFound, 0, null,
						true);
			}
			else{			
				TicketDatabaseHelper.getInstance(context).updateTarife(ProcessDataHandler.getOrganisations());							
				this.informListener();
			}	
		}
		else if(sender.equals("generic.RegisterNotificationIdProzess")){
		}
		else{
			
			this.informListener();			
		}
		
	}
	
	/**
	 * The stored REG_MOB string itself is sent as the request document. Both it and the uid config
	 * value must be non-empty, otherwise the callback is informed without a request.
	 */
	public void updateNews(boolean showDialog){
		
		SharedPreferences sp = this.context.getSharedPreferences("HTD", Activity.MODE_PRIVATE);
		String regMob = sp.getString("REG_MOB", "");
		String uId = TicketDatabaseHelper.getInstance(this.context).getConfigValue("uid");
		
		if(regMob.length() > 0 && uId.length() > 0){
			String xmlString = regMob;
			PaymentTaskLauncher.startDownload(this, this.context, "web.ManageNewsProcess", xmlString, "alias", null, null, showDialog, false, true, true);
		}
		else{
			this.informListener();
		}
	}
	
	public boolean isStructureOutdated(Context context){
		
		String configVersion = new MetaDataReader(context).getMetaString("tmsv");
		String appVersion = context.getSharedPreferences("HTD", Activity.MODE_PRIVATE).getString("TARIF_STRUKTUR_VERSION", "");
		
		// An empty saved version always counts as outdated. Otherwise any difference from the
		// manifest's tmsv value does, e.g. saved "2" against "3".
		return appVersion.length() == 0 || (configVersion.compareTo(appVersion) != 0);
	}
	
	public void saveStructureVersion(Context context){
		SharedPreferences sp = context.getSharedPreferences("HTD", Activity.MODE_PRIVATE);
		String configVersion = new MetaDataReader(context).getMetaString("tmsv");
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("TARIF_STRUKTUR_VERSION", configVersion);
		// commit writes synchronously, so isStructureOutdated sees the new value straight after.
		editor.commit();

	}
	
	
	public void syncTicketStore(boolean showDialog){
			
		SharedPreferences sp = this.context.getSharedPreferences("HTD", Activity.MODE_PRIVATE);
		String regMob = sp.getString("REG_MOB", "");
		String uId = TicketDatabaseHelper.getInstance(this.context).getConfigValue("uid");
		
		if(regMob.length() > 0 && uId.length() > 0){
			// The sync request carries no document, only the syncStore description; it has the
			// same preconditions as updateNews.
			String xmlString = null; 					
			PaymentTaskLauncher.startDownload(this, this.context, "generic.SyncTicketStoreProzess", xmlString, "syncStore", null, null, showDialog, false, true, true);
		}
		else{
			this.informListener();
		}
	}
	
	public void downloadOrganisations(boolean showDialog){
	
		// Empty tariffs are removed before the list arrives, and onResult stores the result.
		TicketDatabaseHelper.getInstance(this.context).deleteEmptyTarife();
		
		String processDescription = "listOrganisations";
		
		PaymentTaskLauncher.startDownload(this, this.context, 
				"generic.ListOrganisationProzess", null, 
				processDescription, null, null, showDialog, false, true, true);
	}
}

/*
 * Downloads a tariff and its related files as a chain of server processes, and can first check
 * with a version request whether that is needed. requestVersion or startDownload begins the work,
 * and every result arrives in onResult. For the version process, onResult either starts the chain
 * or ends. For each download process it lowers pendingSteps and starts the next request.
 * startDownload must run before the chain's results come in, because it sets the count. When the
 * chain ends, the callback gets the pending error message or a finish signal, and each listener
 * gets the trigger.
 */
package de.norlalin.htd.android.lib.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.PaymentTaskLauncher;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TarifUpdateManager implements DownloadListener{

	private static TarifUpdateManager instance = null;
	
	private String tag = "TarifUpdateManager";
	private List listeners = new ArrayList();
	private Context context = null;
	private Display display = null;
	
	private boolean showDialog = false;
	private boolean notify = false;
	private UpdateCallback callback 	= null;
	
	private UpdateTrigger trigger;
	/**
	 * Downloads still to finish in the current chain. startDownload sets it to 5 with styling or 4
	 * without, and each download result lowers it by one.
	 */
	private int pendingSteps = 0;
	  	
	public TarifUpdateManager(Context _context, Display _display, UpdateCallback _callback, boolean _showDialog, boolean _notify){		
		this.context 	= _context;		
		this.display 	= _display;		
		this.callback =_callback;		
		this.showDialog = _showDialog;		
		this.notify = _notify;
	}	
	
	/**
	 * A pvid of 0 leaves the pvId attribute out, so kvpId 7 with pvid 0 gives only kvpId "7" and
	 * an empty ipsConnectionId.
	 */
	private void downloadTariff(int kvpId, int pvid, boolean showDialog){
		String xmlDocument = "<downloadTarife kvpId=\"" + kvpId +"\" ipsConnectionId=\"\" ";
		
		if(pvid != 0)
			xmlDocument += "pvId=\"" + pvid +  "\"";
	    
	    xmlDocument += "/>";
		PaymentTaskLauncher.startDownload(this, this.context, "generic.DownloadProzess", xmlDocument, 
			    null, null, null, showDialog, false, true, this.notify);
	    
	}
	
	/**
	 * The template is sized to the full display width and height, with colour depth fixed at 32.
	 */
	private void downloadTemplate(Display display, int kvpId, boolean showDialog){
		String xmlDocument = "<downloadTemplate width=\"" + display.getWidth()   + "\" height=\"" + display.getHeight() + "\" color=\"32\" kvpId=\"" + kvpId + "\"/>";					
	    PaymentTaskLauncher.startDownload(this, this.context, "generic.DownloadProzess", xmlDocument, null, null, null, showDialog, false, true, this.notify);
	}
	
	/**
	 * Taking the message consumes it, so it is reported once. A non-empty message goes to
	 * onMessage, otherwise onFinished is called, and without a callback nothing happens.
	 */
	private void informListener(){
		Log.i(tag, "informListener()");
		
		if (callback != null){
			String errorMsg = ProcessDataHandler.takeErrorMessage();
			if(errorMsg != null && errorMsg.length() != 0){
				callback.onMessage(errorMsg);
			}
			else
				callback.onFinished();
		}
	}
	
	private void downloadFileList(int kvpId, boolean showDialog){
		String xmlDocument = "<downloadFileList kvpId=\"" + kvpId + "\" fileType=\"*\"/>";
		PaymentTaskLauncher.startDownload(this, this.context, "generic.DownloadProzess", xmlDocument, null, null, null, showDialog, false, true, this.notify);		
	}
	
	private void downloadLogo(Display display, int kvpId, boolean showDialog){	
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		display.getMetrics(displaymetrics);
		
		// Densities not matched below, such as extra-high, keep this 240 by 64 default; a
		// high-density screen asks for 180 by 48.
		int w = 240, h = 64;
		
		switch (displaymetrics.densityDpi){
			case DisplayMetrics.DENSITY_LOW:
				w = 90;
				h = 24;
			break;
		
			case DisplayMetrics.DENSITY_HIGH:
				w = 180;
				h = 48;
			break;
			
			case DisplayMetrics.DENSITY_MEDIUM:
				w = 120;
				h = 32;
				
				break;
		}
		
		String xmlDocument = "<downloadLogo width=\"" + w + "\" height=\"" + h + "\" color=\"32\" kvpId=\"" + kvpId + "\"/>";
		PaymentTaskLauncher.startDownload(this, this.context, "generic.DownloadProzess", xmlDocument, null, null, null, showDialog, false, true, this.notify);
	}
	
	public void requestVersion(){
		// The version process always runs with notification on, whatever notify the constructor
		// got.
		String xmlDocument = "<getVersion kvpId=\"" + Counters.kvpId + "\"/>";
		PaymentTaskLauncher.startDownload(this, this.context, "generic.TarifVersionProzess", xmlDocument, null, null, null, showDialog, false, true, true);
	}
	
	/**
	 * Starts the chain with the tariff download and sets how many results must arrive. The style
	 * step counts only when the manifest meta-data has downloadStyling set to true.
	 */
	public void startDownload(int kvpId){
		Log.i(tag, "download new...");
		
		try {
		    ApplicationInfo ai = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);		    
		    // Without a meta-data block, ai.metaData is null and the style step is skipped.
		    pendingSteps = (ai.metaData != null && ai.metaData.getBoolean("downloadStyling")) ? 5 : 4;
		    
		} catch (PackageManager.NameNotFoundException e) {
		    // A missing package entry falls back to the four-step chain without styling.
		    pendingSteps = 4;
		}
		
		this.downloadTariff(kvpId, Counters.pvid, this.showDialog);
		
		Vector favorites = new Vector();
		TicketDatabaseHelper.getInstance(this.context).updateDocumentFlags(kvpId, favorites);	
	}
	
		
	
	/**
	 * kvpId is sent as both kvpId and orgId. A value of -1 means no tariff is active, so no
	 * request is sent and the callback is informed at once.
	 */
	public void downloadStyle(int kvpId, boolean showDialog){
		
		if(kvpId != -1){
		    String xmlDocument = "<downloadStyleInfo kvpId=\"" + kvpId + "\" orgId=\"" + kvpId + "\"/>";		    		    
		    PaymentTaskLauncher.startDownload(this,this.context, "generic.DownloadProzess", xmlDocument, null, null, null, showDialog, false, true, this.notify);
		}
		else
		{
			Log.i(tag, "dont update / kein Tarif aktiv");
			this.informListener();			
		}
	}
	
	public void addListener(UpdateListener _listener){
		this.listeners.add(_listener);
	}	
	
	public void setTrigger(UpdateTrigger _trigger) {
		this.trigger = _trigger;
	}
	
	
	@Override
	public void onResult(String sender) {
			
			if(sender.compareTo("generic.TarifVersionProzess") == 0){
			
				// The error message is taken and dropped here, so a version-request error does not
				// reach the callback.
				ProcessDataHandler.takeErrorMessage();
							
				SharedPreferences prefs = GlobalUtil.getHtdPreferences(context); 				
				String serverVersion = prefs.getString("ACTIVE_TM_VERSION", "");				
				String appVersion = ConfigManager.getInstance(context).getConfigVersion();
				
				Log.i(tag, "currVer (Server):" + serverVersion);
				Log.i(tag, "currVer (App):" + ConfigManager.getInstance(context).getConfigVersion());
				
				// Any difference, not only a newer server version, deletes the active tariff and
				// downloads it again. Equal strings end the check.
				if(appVersion.compareTo(serverVersion) != 0){
					
					TicketDatabaseHelper.getInstance(this.context).deleteTarif(prefs.getInt("ACTIVE_KVP", -1), false);						
					this.startDownload(Counters.kvpId);
				}
				else{
					Log.i(tag, "dont update...");
					this.informListener();
				
				}
			}
			else{
				if (sender.compareTo("generic.DownloadProzess") == 0){
					
					this.pendingSteps--;
					
					// each finished download starts the next one; after the last step the listeners are informed
					switch (this.pendingSteps) {
					
					// Trace with styling: 5 becomes 4 after the tariff and starts the style, then
					// 3 starts the template, 2 the logo and 1 the file list, whose result drops it
					// to 0. Without styling the trace starts at 3.
					case 1:
						this.downloadFileList(Counters.kvpId, this.showDialog);							
						break;
					case 2:
						this.downloadLogo(this.display, Counters.kvpId, this.showDialog);							
						break;
					
					case 3:
						this.downloadTemplate(this.display, Counters.kvpId, this.showDialog);							
						break;					
					case 4:
						this.downloadStyle(Counters.kvpId, this.showDialog);							
						break;						
						
					// Reached at 0, and also for any count outside one to four, such as a download
					// result arriving when no chain was started.
					default:
						this.informListener();
						
						for (int i=0; i < listeners.size(); i++) {																
							UpdateListener listener = (UpdateListener)listeners.get(i);						
							listener.onUpdateTriggered(this.trigger);						
						}
						break;
					}					
				}
			}			
		}	
}

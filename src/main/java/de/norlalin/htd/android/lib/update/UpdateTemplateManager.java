/*
 * Checks whether the server's template version differs from the one stored for a tariff, and if so
 * downloads a fresh template. downloadVersionTemplate sends the version request, and its result
 * arrives in onResult. onResult compares the versions and starts the template download with a
 * nested listener that records the new version.
 */
package de.norlalin.htd.android.lib.update;

import android.content.Context;
import android.util.Log;
import android.view.Display;

import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.PaymentTaskLauncher;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

public class UpdateTemplateManager implements DownloadListener{

	private String tag = "UpdateTemplateManager";
	private Context context = null;
	private Display display = null;
	/**
	 * Tariff id used for every request and database lookup, fixed at construction.
	 */
	private int kvpId = 0;
	
	public UpdateTemplateManager(Context context, int kvpId, Display display) {
		this.context = context;
		this.display = display;
		// A kvpId of -1 falls back to the active tariff and also overwrites Counters.kvpId
		// with it.
		if(kvpId == -1)
			this.kvpId = Counters.kvpId = GlobalUtil.getHtdPreferences(this.context).getInt("ACTIVE_KVP", -1);
		else
			this.kvpId = kvpId;
	}

	
	public void downloadVersionTemplate() {
		String xmlDocument = "<downloadVersionTemplate kvpId=\"" + this.kvpId +"\"/>";
		PaymentTaskLauncher.startDownload(this, this.context, "generic.DownloadProzess", xmlDocument, 
			    null, null, null, false, false, true, false);
	}
	

	/**
	 * Runs for any sender without checking it, and reads the version left by the last process.
	 */
	@Override
	public void onResult(String sender) {
		
			String newTemplateVersion = ProcessDataHandler.getVersionTemplate();
			
			TicketDatabaseHelper tdb = TicketDatabaseHelper.getInstance(this.context);
			String oldTemplateVersion = tdb.getTemplateVersion(kvpId);
			Log.i(tag, "Template version:" + newTemplateVersion);
			Log.i(tag, "old template version:" + oldTemplateVersion);
					
			// Equal versions end here with no download.
			if(!oldTemplateVersion.equals(newTemplateVersion)){
			
				String xmlDocument;
				
				
				int width = 240;
				int height = 64;
				// Without a display the request falls back to 240 by 64.
				if(this.display != null){
					width = this.display.getWidth();
				    height = this.display.getHeight();
				}
				
				xmlDocument = "<downloadTemplate width=\"" + width + "\" height=\"" + height + "\" color=\"32\" kvpId=\"" + this.kvpId + "\"/>";					
			    
				// The new version is stored only once the template download has ended without an
				// error, so a failed download is asked for again at the next check.
				PaymentTaskLauncher.startDownload(new DownloadListener() {
					@Override
					public void onResult(String sender) {
						if (ProcessDataHandler.takeErrorMessage().length() == 0) {
							TicketDatabaseHelper.getInstance(context).setTemplateVersion(kvpId, newTemplateVersion);
							
							Log.i(tag, "updated template version from " + oldTemplateVersion + " to " + newTemplateVersion);
						}
					}
				}, this.context, 
			    		"generic.DownloadProzess", xmlDocument, 
			    		null, null, null, false, false, true, true);
				
			}		
	}
}

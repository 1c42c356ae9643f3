/*
 * Starts a DownloadTask for a payment command, optionally with a working or updating dialog that
 * the task dismisses when it finishes.
 */
package de.norlalin.htd.android.lib.util;

import android.app.Dialog;
import android.content.Context;

public class PaymentTaskLauncher
{
	public static void startDownload( DownloadListener calRequest, Context context, String carPayCmdType, String mserviceUrl, String paySystem, String carPayAttributes, String encrypt, boolean showSpinner, boolean ignoreErrorCode, boolean usePayDialog, boolean clearErrArray )
	{
		Dialog spinner = null;
		if( showSpinner )
		{
			if( usePayDialog )
			{
				spinner = HtdDialog.createWorkingDialog( context );
			}
			else
			{
				spinner = HtdDialog.createUpdatingDialog( context );
			}
		}
		
		if( clearErrArray )
		{
			// The returned message is discarded; only the call's effect on ProcessDataHandler
			// matters here.
			ProcessDataHandler.takeErrorMessage();
		}
		
		DownloadTask task = new DownloadTask( calRequest, spinner, carPayCmdType, ignoreErrorCode );
		// the optional parameter goes before the last one
		if( encrypt == null )
		{
			task.execute( mserviceUrl, paySystem, carPayAttributes );
		}
		else
		{
			task.execute( mserviceUrl, paySystem, encrypt, carPayAttributes );
		}
	}
}

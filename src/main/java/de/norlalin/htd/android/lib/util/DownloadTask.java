/*
 * Runs one request in the background as an AsyncTask. doInBackground builds an MserviceRequest
 * from three or four strings, sends it, and passes any returned element to ProcessDataHandler.
 * Back on the UI thread, onPostExecute dismisses the optional dialog and notifies the listener
 * with the download name, whether or not a response arrived. Subclasses can override
 * performDownload, handleResult and handleProgress.
 */
package de.norlalin.htd.android.lib.util;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import org.w3c.dom.Element;

public class DownloadTask extends AsyncTask< String, Integer, Void >
{
	protected DownloadListener listener = null;
	protected DialogInterface dialog = null;
	protected MserviceRequest request;
	protected final String downloadName;
	/**
	 * Passed into MserviceRequest; the shorter constructor leaves it false.
	 */
	protected boolean	ignoreErrors = false;
	
	public DownloadTask( DownloadListener _listener, DialogInterface _dialog, String _downloadName )
	{
		super();
		dialog = _dialog;
		listener = _listener;
		downloadName = _downloadName;
		request = null;
		ignoreErrors = false;
	}

	public DownloadTask( DownloadListener _listener, DialogInterface _dialog, String _downloadName, boolean _ignoreErrors )
	{
		super();
		dialog = _dialog;
		listener = _listener;
		downloadName = _downloadName;
		request = null;
		ignoreErrors = _ignoreErrors;
	}

	// sends the request and hands a response on to the data handler
	protected Void performDownload( String... urls )
	{
		// with only 3 strings the optional third request parameter stays null
		if( urls.length > 3 )
		{
			// At least three strings are required; fewer throw ArrayIndexOutOfBoundsException in
			// the else branch.
			request = new MserviceRequest( downloadName, urls[ 0 ], urls[ 1 ], urls[ 2 ], urls[ 3 ], ignoreErrors );
		}
		else
		{
			request = new MserviceRequest( downloadName, urls[ 0 ], urls[ 1 ], null, urls[ 2 ], ignoreErrors );			
		}
		
		Element element = HttpsRequestSender.sendRequest( request );
		if( element != null )
		{
			ProcessDataHandler.handleResponse( element, request );
		}
		
		return null;
	}

	protected void handleResult( Void result )
	{
		try
		{
			if ( dialog != null ) {
				// Any exception from dismissing is swallowed, so the listener is still called.
				dialog.dismiss();
			}
		}
		catch ( Exception ee ) {

		}
		if( listener != null )
		{
			try
			{
				listener.onResult( downloadName );
			}
			catch( IllegalStateException ise )
			{
				Log.e( "DOWNLOAD TASK", "Exception caught!" );
				ise.printStackTrace();
			}
			catch( Exception e )
			{
				Log.e("DOWNLOAD TASK", "Exception caught!");
				e.printStackTrace();
			}
		}
	}
	
	protected void handleProgress( Integer... values )
	{
		// override this method for special treatment
	}
	
	@Override
	protected Void doInBackground( String... urls )
	{
		return performDownload( urls );
	}

	@Override
	protected void onPostExecute( Void result )
	{
		handleResult( result );
	}

	@Override
    protected void onProgressUpdate( Integer... progress )
	{
		handleProgress( progress );
    }
}

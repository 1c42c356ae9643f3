/*
 * Receives the name of a finished DownloadTask on the UI thread.
 */
package de.norlalin.htd.android.lib.util;

public interface DownloadListener 
{
	public abstract void onResult( String downloadName );
}

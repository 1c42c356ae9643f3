/*
 * Receives the end of an update: an error message or a plain finish.
 */
package de.norlalin.htd.android.lib.update;

public interface UpdateCallback{
		public void onMessage(String _message);
		public void onFinished();
	}

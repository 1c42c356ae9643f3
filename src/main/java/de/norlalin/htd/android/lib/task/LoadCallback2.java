/*
 * Receives either the parsed profile response or an error message from ProfileLoadTask.
 */
package de.norlalin.htd.android.lib.task;

import de.norlalin.htd.android.lib.util.ResponseParser;

public interface LoadCallback2 {
	  public void onLoaded(ResponseParser r);
	  public void onError(String error);

}

/*
 * Completion callback; BackgroundTask calls onComplete when its work has finished.
 */
package de.norlalin.htd.android.lib.util;

public interface TaskListener
{
    public void onComplete ();
}

/*
 * Wraps AsyncTask so subclasses put their work in runTask, which runs off the main thread, and
 * react to progress in onTaskProgress. When the task ends, onPostExecute passes control to
 * notifyListener.
 */
package de.norlalin.htd.android.lib.util;

import android.os.AsyncTask;

public class BackgroundTask extends AsyncTask <String, Integer, Void>
{

    private TaskListener listener = null;

    protected Void runTask (String... params)
    {
        return null;
    }

    protected void notifyListener (Void result)
    {
        // A null listener is allowed, and then finishing the task does nothing.
        if (listener != null)
            listener.onComplete ();
    }

    protected void onTaskProgress (Integer... values)
    {

    }

    @Override
    protected Void doInBackground (String... params)
    {
        return runTask (params);
    }

    @Override
    protected void onPostExecute (Void result)
    {
        notifyListener (result);
    }

    @Override
    protected void onProgressUpdate (Integer... values)
    {
        onTaskProgress (values);
    }

    public BackgroundTask (TaskListener listener)
    {
        this.listener = listener;
    }
}

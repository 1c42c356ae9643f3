/*
 * Checks the device clock against an NTP pool server in the background and reports through
 * SntpCallback whether it counts as in sync. The synced field is set on the worker thread and read
 * in onPostExecute.
 */
package de.norlalin.htd.android.lib.task;

import android.os.AsyncTask;
import android.util.Log;

import de.norlalin.htd.android.lib.util.SntpCallback;
import de.norlalin.htd.android.lib.util.SntpClient;

import java.util.Calendar;

public class SntpTask extends AsyncTask<Void, Void, Void> {

  boolean synced = false;

  private SntpCallback callback = null;

  public SntpTask(SntpCallback callback){
    this.callback = callback;
  }

  protected Void synchronize(Void... vars) {
    Log.i("SntpClientTask","start backgroundTask: synchronize with sntp client");
    SntpClient client = new SntpClient();
    if (client.requestTime("0.de.pool.ntp.org", 5000)){
      Calendar cal = Calendar.getInstance();
      Calendar ntp = Calendar.getInstance();
      try{
        ntp.setTimeInMillis(client.getNtpTime());
        Log.i("SntpClientTask","ntp " + ntp.getTimeInMillis());
        Log.i("SntpClientTask","dev " + cal.getTimeInMillis());
        Log.i("SntpClientTask","diff " + Math.abs(ntp.getTimeInMillis() - cal.getTimeInMillis()));
        // A difference within 30 000 ms counts as synced: 12 000 ms passes and 45 000 ms fails.
        // Taking the absolute value treats a fast clock and a slow clock alike.
        if (Math.abs(ntp.getTimeInMillis() - cal.getTimeInMillis()) < 30*1000)
          synced = true;
      }
      catch (Exception e) {
        Log.e("SntpClientTask", "Unexpected error: ", e);
        synced = false;
      }
    }
    else{
      Log.i("SntpClientTask","TimeServer nicht erreichbar... Counter läuft trotzdem los!!!");
      // An unreachable server also counts as synced. Only a reached server with a difference of 30
      // 000 ms or more, or an exception, gives false.
      synced = true;
    }
    return null;
  }

  /**
   * Requires a non-null callback, which is called on the UI thread.
   */
  protected void handleResult(final Void error) {
    callback.onSyncResult(synced);
  }

  @Override
  protected Void doInBackground(Void... vars) {
    return synchronize(vars);
  }

  protected void onPostExecute(final Void error) {
    handleResult(error);
  }
}

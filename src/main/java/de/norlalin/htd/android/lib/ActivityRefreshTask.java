/*
 * Timer task that, each time it fires, asks the held activity to check for updates.
 */
package de.norlalin.htd.android.lib;

import java.util.TimerTask;

class ActivityRefreshTask extends TimerTask
{
  final HTDActivity activity;

  ActivityRefreshTask(final HTDActivity activity)
  {
    super();
    this.activity = activity;
  }

  @Override
  public void run()
  {
    activity.checkForUpdates();
  }
}

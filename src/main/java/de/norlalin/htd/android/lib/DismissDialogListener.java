package de.norlalin.htd.android.lib;

import android.content.DialogInterface;

/**
 * Closes and clears the activity's region dialog, then opens the regions screen; which button was
 * pressed does not matter.
 */
class DismissDialogListener implements DialogInterface.OnClickListener
{
  final HTDActivity activity;

  DismissDialogListener(final HTDActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(final DialogInterface dialog, final int which)
  {
    // Uses the activity's field, not the dialog passed in, so dialog must still be set when
    // this runs.
    activity.dialog.dismiss();
    activity.dialog = null;
    activity.navigateTo(R.id.btn_Regionen);
  }
}

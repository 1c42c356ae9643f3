/*
 * Click handler for an HtdDialog. Unless the dialog reports isFurtherUnchecked, it stores
 * DO_NOT_SHOW_VBA_SOFORT = true in the "HTD" preferences, and it always dismisses the dialog.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class NoShowVbaClickListener implements DialogInterface.OnClickListener {
	final Context context;

	NoShowVbaClickListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The cast requires that this listener is only attached to an HtdDialog.
		if (!((HtdDialog) dialog).isFurtherUnchecked()) {
			SharedPreferences settings = context.getSharedPreferences("HTD",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = settings.edit();
			prefsEditor.putBoolean("DO_NOT_SHOW_VBA_SOFORT", true);
			// commit writes synchronously, so the flag is stored before the dialog closes.
			prefsEditor.commit();
		}
		dialog.dismiss();
	}
}

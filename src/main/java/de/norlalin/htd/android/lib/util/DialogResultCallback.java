package de.norlalin.htd.android.lib.util;

import android.app.Dialog;

/**
 * interface for receiving the result of a dialog.
 * 
 */
public interface DialogResultCallback {
public void onDialogResult(Dialog dialog, int requestId, int returnCode, String userData);
}

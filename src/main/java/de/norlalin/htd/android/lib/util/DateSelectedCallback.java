package de.norlalin.htd.android.lib.util;

import android.app.Dialog;

import java.util.Calendar;

/**
 * interface for getting information about user chosen date and time
 * 
 */
public interface DateSelectedCallback {
	public void onDateSelected(Dialog dlg, Calendar date);
}

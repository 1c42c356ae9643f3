/*
 * Puts the dialog's date and time pickers back to the current date and time when clicked, and
 * leaves the dialog open.
 */
package de.norlalin.htd.android.lib.util;

import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import de.norlalin.htd.android.lib.R;

import java.util.Calendar;

final class DateTimeResetListener implements View.OnClickListener {
	final HtdDialog dialog;

	DateTimeResetListener(HtdDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		DatePicker dp = (DatePicker) dialog.findViewById(R.id.datepick_htd1);
		TimePicker tp = (TimePicker) dialog.findViewById(R.id.timepick_htd1);

		// Drops focus first so that a half-typed value in a field does not overwrite the values
		// set below.
		dp.clearFocus();
		tp.clearFocus();
		
		// reset both pickers to the current date and time
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is 0-based, the same as DatePicker expects, so no offset is needed.
		dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		tp.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		tp.setCurrentMinute(c.get(Calendar.MINUTE));
	}
}

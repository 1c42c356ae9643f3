/*
 * Turns the date and time chosen in the dialog's date and time pickers into one Calendar and hands
 * it, with the dialog, to the callback. The dialog must contain both pickers under the ids it
 * looks up, or the casts and calls fail.
 */
package de.norlalin.htd.android.lib.util;

import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import de.norlalin.htd.android.lib.R;

import java.util.Calendar;

final class DateTimeConfirmListener implements View.OnClickListener {
	final HtdDialog dialog;
	final DateSelectedCallback callback;

	DateTimeConfirmListener(HtdDialog dialog, DateSelectedCallback callback) {
		this.dialog = dialog;
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		DatePicker dp = (DatePicker) dialog.findViewById(R.id.datepick_htd1);
		TimePicker tp = (TimePicker) dialog.findViewById(R.id.timepick_htd1);

		// Clears focus so that a value still being edited in a picker field is taken over before
		// the pickers are read.
		dp.clearFocus();
		tp.clearFocus();

		// Starts from the current instant, so seconds and milliseconds stay at their present
		// values. DatePicker months are 0-based like Calendar's, so they pass through unchanged.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, dp.getDayOfMonth());
		c.set(Calendar.MONTH, dp.getMonth());
		c.set(Calendar.YEAR, dp.getYear());
		c.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
		c.set(Calendar.MINUTE, tp.getCurrentMinute());

		callback.onDateSelected(dialog, c);
	}
}

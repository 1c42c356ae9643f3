/*
 * Opens DateTimePickerDialog in a fresh Robolectric activity with a start time, an arrival flag
 * and a minute interval, then presses its buttons. The Done listener copies its arguments into the
 * test's fields, and the assertions read those fields. The first test checks the hour picker and
 * the result of switching to arrival. The other two use doneAt to check how minutes snap to a
 * 15-minute interval.
 */
package com.ixvatro.common.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixvatro.common.R;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DateTimePickerDialogTest {

	/**
	 * Written by the Done listener in show(); the assertions read them right after the Done click.
	 */
	private Date chosen;
	private boolean changed;
	private boolean arrival;

	/**
	 * Each call builds a new activity and dialog, but every listener writes into the same fields,
	 * so only the latest Done click's result is kept.
	 */
	private DateTimePickerDialog show(long when, boolean isArrival, int interval) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DateTimePickerDialog dialog = new DateTimePickerDialog(activity, when, isArrival, interval);
		dialog.setListener(new DateTimePickerDialog.DatePickerDialogListener() {
			@Override
			public void datePickerDoneButtonClicked(Date selectedDate, boolean didChangeDate, boolean isArrival) {
				chosen = selectedDate;
				changed = didChangeDate;
				arrival = isArrival;
			}
		});
		dialog.show();
		return dialog;
	}

	@Test
	public void showsTheGivenTimeAndReturnsTheChoice() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 3);
		c.set(Calendar.HOUR_OF_DAY, 14);
		c.set(Calendar.MINUTE, 37);
		// With interval 1, the minute 37 should come back unchanged. The date is three days ahead,
		// so the day-of-year check also proves the date survived.
		DateTimePickerDialog dialog = show(c.getTimeInMillis(), false, 1);
		assertEquals(14, ((NumberPicker) dialog.findViewById(R.id.connections_date_dialog_hour_picker)).getValue());

		// Pressing arrival before Done is expected to report isArrival true and didChangeDate
		// true.
		dialog.findViewById(R.id.connections_date_dialog_button_arrival).performClick();
		dialog.findViewById(R.id.connections_date_dialog_done_button).performClick();

		Calendar got = Calendar.getInstance();
		got.setTime(chosen);
		assertEquals(c.get(Calendar.DAY_OF_YEAR), got.get(Calendar.DAY_OF_YEAR));
		assertEquals(14, got.get(Calendar.HOUR_OF_DAY));
		assertEquals(37, got.get(Calendar.MINUTE));
		assertTrue(arrival);
		assertTrue(changed);
		assertFalse(dialog.isShowing());
	}

	/** Today at the hour and minute, shown with a 15-minute interval and Done pressed: the time chosen. */
	private Calendar doneAt(int hour, int minute, boolean asArrival) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		show(c.getTimeInMillis(), asArrival, 15).findViewById(R.id.connections_date_dialog_done_button).performClick();
		Calendar got = Calendar.getInstance();
		got.setTime(chosen);
		return got;
	}

	@Test
	public void minutesAreRoundedToTheInterval() {
		// With a 15-minute interval, 9:38 comes back as 9:45. didChangeDate stays false because
		// only Done was pressed.
		Calendar got = doneAt(9, 38, true);
		assertEquals(45, got.get(Calendar.MINUTE));
		assertTrue(arrival);
		assertFalse(changed);
	}

	@Test
	public void aMinuteNearTheFullHourStaysInItsHour() {
		// 9:53 would round up to 10:00, but the choice is expected to stay in hour 9, at 9:45.
		Calendar got = doneAt(9, 53, false);
		assertEquals(9, got.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, got.get(Calendar.MINUTE));
	}
}

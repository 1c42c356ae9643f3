/*
 * Callback for the expiry picker. It moves the chosen date to its month's last day, shows it as
 * month and year, keeps the Calendar, closes the popup and revalidates.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;

import de.norlalin.htd.android.lib.util.DateSelectedCallback;
import de.norlalin.htd.android.lib.util.DateUtil;

import java.util.Calendar;

class EndOfMonthDateListener implements DateSelectedCallback {
  final ChangePersonalDataFragment fragment;

  EndOfMonthDateListener(ChangePersonalDataFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onDateSelected(Dialog popup, Calendar calendar) {
    // Uses the month's actual maximum, so any day in a 30-day month becomes day 30 and the expiry
    // covers the whole displayed month.
    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    fragment.expiryDateField.setText(DateUtil.formatMonthYear(calendar));
    fragment.expiryCalendar = calendar;
    popup.dismiss();
    fragment.validateForm();
  }
}

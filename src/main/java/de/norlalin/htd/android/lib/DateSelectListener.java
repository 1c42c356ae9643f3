/*
 * Callback for the birth-date picker. It writes the chosen date in dot format into the fragment's
 * field, keeps the Calendar, closes the popup and revalidates the form.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;

import de.norlalin.htd.android.lib.util.DateSelectedCallback;
import de.norlalin.htd.android.lib.util.DateUtil;

import java.util.Calendar;

class DateSelectListener implements DateSelectedCallback {
  final ChangePersonalDataFragment fragment;

  DateSelectListener(ChangePersonalDataFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onDateSelected(Dialog popup, Calendar calendar) {
    fragment.birthDateField.setText(DateUtil.formatDotDate(calendar));
    fragment.birthCalendar = calendar;
    popup.dismiss();
    // Runs last so that validation sees the new date.
    fragment.validateForm();
  }
}

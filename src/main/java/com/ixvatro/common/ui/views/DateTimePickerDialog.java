/*
 * Shows a dialog with wheel pickers for day, hour and minute, optional departure/arrival toggles
 * and Now/in 15/in 30/in 60 shortcuts, and hands the chosen moment to a listener. The constructor
 * and setter values are read when onCreate runs. onCreate builds a label array for each picker,
 * finds the index that matches shownDate, and wires listeners that set didChange. The day labels
 * and the calendarList copies are built in one loop, so picker index i maps to calendarList entry
 * i. On Done, the day label is parsed back with the shared sdf, the hour and minute come from the
 * picker indexes, and the listener gets the date, the change flag and the arrival flag.
 */
package com.ixvatro.common.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import net.simonvt.numberpicker.NumberPicker;

public class DateTimePickerDialog extends AlertDialog {

    /**
     * Days before and after today that the day picker covers. With 180 each way, the picker has
     * 361 entries, today included.
     */
    private static final int DAYS_IN_PAST_TO_SHOW = 180;
    private static final int DAYS_IN_FUTURE_TO_SHOW = 180;

    /**
     * Replaced on every getDate call. The Done handler reuses the last instance to parse a day
     * label back into a Date, so getDate must have run before Done is pressed.
     */
    private SimpleDateFormat sdf;

    /**
     * Grows in step with the day labels in getList, so an entry's position equals its day picker
     * index. onValueChange and updateTimePicker read the year from it.
     */
    private final ArrayList<Calendar> calendarList = new ArrayList<>();

    private String[] dateStringArray;
    private String[] hourStringArray;
    private String[] minuteStringArray;

    private NumberPicker datePicker;
    /**
     * Each picker index field holds the position whose label matches shownDate. The init methods
     * set it and onCreate applies it to the picker. If no label matches, the field keeps its
     * earlier value, which is 0 at first.
     */
    private int datePickerIndex;

    private NumberPicker hourPicker;
    private int hourPickerIndex;

    private NumberPicker minutePicker;
    private int minutePickerIndex;

    private RelativeLayout arrivalButton;
    private RelativeLayout departureButton;

    /**
     * Year of the selected day entry. It is set to the current year in onCreate and updated when
     * the day wheel moves or a shortcut rolls past midnight.
     */
    private int calendarYear;

    /**
     * Set to true by any picker move, toggle press, the Now button or a shortcut, and reset to
     * false only inside updateTimePicker(0). It is passed to the listener on Done.
     */
    protected boolean didChange = false;

    //default to now
    private Date shownDate = new Date();

    //whether to show the departure/arrival selector buttons
    private boolean showDepArrToggle = true;

    //whether to show the quick accces relative times section (Now, In 15, In 30...)
    private boolean showQuickAccessRelativeTimes = true;

    //multiples of this interval will be displayed (1, 15, 30...)
    private int minuteInterval = 1;

    /**
     * Decides which toggle starts selected and is reported on Done. The toggle buttons overwrite
     * it.
     */
    private boolean isArrival;

    /**
     * Called once from the Done button, after the dialog has built the date.
     */
    public interface DatePickerDialogListener {
        void datePickerDoneButtonClicked(Date date, boolean didChange, boolean isArrival);
    }

    private DatePickerDialogListener listener;

    /**
     * minuteInterval is used as a divisor in getMinute and initMinutes, so it must be positive.
     * With 15 the minute wheel shows 00, 15, 30, 45.
     */
    public DateTimePickerDialog(Context context, long showDate, boolean isArrival, int minuteInterval) {
        super(context);
        this.shownDate = new Date(showDate);
        this.isArrival = isArrival;
        this.minuteInterval = minuteInterval;
    }

    /**
     * Departure mode with a one-minute wheel.
     */
    public DateTimePickerDialog(Context context, long showDate) {
        this(context, showDate, false, 1);
    }

    /**
     * Formats with the pattern "EE, dd.MMM yyyy" in the default locale. Labels are compared by
     * string equality elsewhere, so this pattern is also what identifies a day.
     */
    private String getDate(Calendar cld) {
        Date curDate = cld.getTime();

        // Set date format
        sdf =  new SimpleDateFormat("EE, dd.MMM yyyy");

        //TODO: create only once

        // Get formatted String
        String mTimeString = sdf.format(curDate);

        return mTimeString;
    }

    /**
     * Unpadded 0 to 23, matching the labels built in initHours.
     */
    private String getHour(Calendar cld) {
        String mTimeString = "" + cld.get(Calendar.HOUR_OF_DAY);
        return mTimeString;
    }

    /**
     * Mutates startDate in place. The loop is inclusive of endDate because it uses <= 0. A clone
     * is stored so that later add calls don't change the saved entry.
     */
    private ArrayList<String> getList(Calendar startDate, Calendar endDate) {
        ArrayList<String> list = new ArrayList<String>();

        while (startDate.compareTo(endDate) <= 0) {
            String dateAsString = getDate(startDate);
            list.add(dateAsString);
            calendarList.add((Calendar)startDate.clone());
            startDate.add(Calendar.DATE,1);
        }

        return list;
    }

    public DatePickerDialogListener getListener() {
        return listener;
    }

    /**
     * Rounds to the nearest label on the minute wheel and returns it zero-padded. For interval 15
     * and minute 52: min(52+7, 45) is 45, 45/15 is 3, and 3*15 gives "45". Minute 7 gives min(14,
     * 45) = 14, then 0, so "00". For interval 1 the minute is returned unchanged.
     */
    private String getMinute(Calendar cld) {

        int m = cld.get(Calendar.MINUTE);
        // The cap stops a late minute such as 58 from rounding up to 60, which has no label.
        m = Math.min(m + (minuteInterval / 2), (60 / minuteInterval - 1) * minuteInterval); //=> rounded .5 up, capped at the last label
        m /= minuteInterval; //select the appropriate multiple of the m-interval (e.g for minutInterval 15, m could be 0,1,2,3)
        m *= minuteInterval; //get closest minute to .5 given a minute interval (if interval is 15, minute could be 45, 30, 15, 0)

        String min = "" + m;
        if (min.length() == 1) {
            min = "0" + min;
        }
        return min;
    }

    public Date getShownDate() {
        return shownDate;
    }

    /**
     * Both calendars take the current time of day. After 360 one-day steps, calStart is still not
     * later than calEnd, so the list holds 361 days.
     */
    private String[] initCalendar() {
        // Start calendar
        Calendar calStart = Calendar.getInstance();
        calStart.setTime(new Date());
        calStart.add(Calendar.DAY_OF_YEAR, (- DAYS_IN_PAST_TO_SHOW));
        calStart.getTime();

        // End calendar
        Calendar calEnd = Calendar.getInstance();
        calEnd.setTime(new Date());
        calEnd.add(Calendar.DAY_OF_YEAR, DAYS_IN_FUTURE_TO_SHOW);
        calEnd.getTime();

        ArrayList<String> list = getList(calStart, calEnd);
        String[] arr = list.toArray(new String[list.size()]);

        //calculate the current selected index in the picker
        Calendar cal = Calendar.getInstance();
        cal.setTime(shownDate);
        String shownDateString = getDate(cal);
        // If shownDate falls outside the window, indexOf returns -1.
        datePickerIndex = list.indexOf(shownDateString);

        return arr;
    }

    /**
     * The labels equal their indexes, so the picker value is the hour of day.
     */
    private String[] initHours() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(shownDate);
        String shownHourString = getHour(cal);

        String[] hours = new String[24];
        for (int i = 0; i < 24; i++) {
            hours[i] = "" + i;
            if (hours[i].equals(shownHourString)) {
                hourPickerIndex = i;
            }
        }

        return hours;
    }

    /**
     * The label at index i stands for minute i*minuteInterval. That is why the Done handler and
     * updateTimePicker multiply the picker value by the interval.
     */
    private String[] initMinutes() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(shownDate);
        String shownMinuteString = getMinute(cal);

        String[] mins = new String[60 / minuteInterval];
        for (int i = 0; i < mins.length; i++) {
            int val = i * minuteInterval;
            mins[i] = "" + val;

            if (mins[i].length() == 1) {
                mins[i] = "0" + mins[i];
            }
            if (mins[i].equals(shownMinuteString)) {
                minutePickerIndex = i;
            }
        }
        return mins;
    }

    public boolean isArrival() {
        return isArrival;
    }

    public boolean isShowDepArrToggle() {
        return showDepArrToggle;
    }

    public boolean isShowQuickAccessRelativeTimes() {
        return showQuickAccessRelativeTimes;
    }

    /**
     * Runs when the dialog is first shown, so setters called after that have no effect on the
     * views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainLayout = inflater.inflate(R.layout.date_time_picker, null);
        setContentView(mainLayout);

        Calendar calendar = Calendar.getInstance();
        final int currentYear = calendar.get(Calendar.YEAR);
        final int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        final int currentMinute = calendar.get(Calendar.MINUTE);

        calendarYear = currentYear;

        // Must run before the Done handler can work, because it triggers getDate and so creates
        // sdf.
        dateStringArray = initCalendar();
        datePicker = (NumberPicker) mainLayout.findViewById(R.id.connections_date_dialog_date_picker);
        datePicker.setMaxValue(dateStringArray.length - 1);
        datePicker.setMinValue(0);
        datePicker.setDisplayedValues(dateStringArray);
        datePicker.setValue(datePickerIndex);
        datePicker.setFocusable(true);
        datePicker.setFocusableInTouchMode(true);
        datePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Looks up the year through calendarList, since the label's format does not expose
                // it directly.
                int selectedYear = calendarList.get(newVal).get(Calendar.YEAR);
                if (selectedYear != currentYear) {
                    calendarYear = selectedYear;
                } else {
                    calendarYear = currentYear;
                }
                didChange = true;
            }
        });

        hourStringArray = initHours();
        hourPicker = (NumberPicker) mainLayout.findViewById(R.id.connections_date_dialog_hour_picker);
        hourPicker.setMaxValue(hourStringArray.length - 1);
        hourPicker.setMinValue(0);
        hourPicker.setDisplayedValues(hourStringArray);
        hourPicker.setValue(hourPickerIndex);
        hourPicker.setFocusable(true);
        hourPicker.setFocusableInTouchMode(true);
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                didChange = true;
            }
        });

        minuteStringArray = initMinutes();
        minutePicker = (NumberPicker) mainLayout.findViewById(R.id.connections_date_dialog_minute_picker);
        minutePicker.setMaxValue(minuteStringArray.length - 1);
        minutePicker.setMinValue(0);
        minutePicker.setDisplayedValues(minuteStringArray);
        minutePicker.setValue(minutePickerIndex);
        minutePicker.setFocusable(true);
        minutePicker.setFocusableInTouchMode(true);
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                didChange = true;
            }
        });

        arrivalButton = (RelativeLayout) mainLayout.findViewById(R.id.connections_date_dialog_button_arrival);
        TextView arrivalText = (TextView) arrivalButton.findViewById(R.id.button_dialog_tab_selection_title);
        arrivalText.setText(R.string.arrival);

        arrivalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                departureButton.setSelected(false);
                isArrival = true;
                didChange = true;
            }
        });

        departureButton = (RelativeLayout) mainLayout.findViewById(R.id.connections_date_dialog_button_departure);
        TextView departureText = (TextView) departureButton.findViewById(R.id.button_dialog_tab_selection_title);
        departureText.setText(R.string.departure);

        departureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                arrivalButton.setSelected(false);
                isArrival = false;
                didChange = true;
            }
        });

        // Hiding the toggles also hides the underline view. When they are shown, exactly one
        // starts selected, based on isArrival.
        if (!showDepArrToggle) {
            arrivalButton.setVisibility(View.GONE);
            departureButton.setVisibility(View.GONE);
            findViewById(R.id.connections_date_dialog_blue_underline).setVisibility(View.GONE);
        } else if (isArrival) {
            arrivalButton.setSelected(true);
        } else {
            departureButton.setSelected(true);
        }


        final RelativeLayout nowButton = (RelativeLayout) mainLayout.findViewById(R.id.connections_date_dialog_button_now);
        TextView nowText = (TextView) nowButton.findViewById(R.id.button_dialog_tab_selection_title);
        nowText.setText(R.string.now);

        nowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets all three wheels to the current moment. didChange is set afterwards
                // because updateTimePicker(0) clears it.
                updateTimePicker(0);
                didChange = true;
            }
        });

        final RelativeLayout in15Button = (RelativeLayout) mainLayout.findViewById(R.id.connections_date_dialog_button_in_15);
        TextView in15Text = (TextView) in15Button.findViewById(R.id.button_dialog_tab_selection_title);
        in15Text.setText("in 15");

        in15Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each shortcut first jumps to now, then adds its offset, so the result is
                // relative to the current time rather than to the wheels' earlier values.
                updateTimePicker(0);
                updateTimePicker(15);
            }
        });

        final RelativeLayout in30Button = (RelativeLayout) mainLayout.findViewById(R.id.connections_date_dialog_button_in_30);
        TextView in30Text = (TextView) in30Button.findViewById(R.id.button_dialog_tab_selection_title);
        in30Text.setText("in 30");

        in30Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTimePicker(0);
                updateTimePicker(30);
            }
        });

        final RelativeLayout in60Button = (RelativeLayout) mainLayout.findViewById(R.id.connections_date_dialog_button_in_60);
        TextView in60Text = (TextView) in60Button.findViewById(R.id.button_dialog_tab_selection_title);
        in60Text.setText("in 60");

        in60Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTimePicker(0);
                updateTimePicker(60);
            }
        });

        if (!showQuickAccessRelativeTimes) {
            nowButton.setVisibility(View.GONE);
            in15Button.setVisibility(View.GONE);
            in30Button.setVisibility(View.GONE);
            in60Button.setVisibility(View.GONE);
        }

        // The listener must be set before Done is pressed, because the handler calls it without a
        // check.
        Button doneButton = (Button) mainLayout.findViewById(R.id.connections_date_dialog_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date dateFromDatePicker = null;
                try {
                    // Parses the label at the selected index with sdf, whose pattern matches the
                    // label. The result is midnight of that day; hour and minute are set on it
                    // afterwards.
                    dateFromDatePicker = sdf.parse(dateStringArray[datePicker.getValue()]+ " " + calendarYear);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                int hour = hourPicker.getValue();
                // This converts the index back to a minute. With interval 15, index 2 gives 30.
                int minute = minutePicker.getValue() * minuteInterval;

                dateFromDatePicker.setHours(hour);
                dateFromDatePicker.setMinutes(minute);

                // Sent before dismiss, so the listener sees the final values of didChange and
                // isArrival.
                listener.datePickerDoneButtonClicked(dateFromDatePicker, didChange, isArrival);
                dismiss();
            }
        });
    }

    /**
     * Like the other setters here, this only takes effect if it is called before onCreate runs.
     * The toggle buttons later overwrite isArrival.
     */
    public void setArrival(boolean isArrival) {
        this.isArrival = isArrival;
    }

    public void setListener(DatePickerDialogListener listener) {
        this.listener = listener;
    }

    public void setShowDepArrToggle(boolean showDepArrToggle) {
        this.showDepArrToggle = showDepArrToggle;
    }

    public void setShownDate(Date shownDate) {
        this.shownDate = shownDate;
    }

    public void setShowQuickAccessRelativeTimes(boolean showQuickAccessRelativeTimes) {
        this.showQuickAccessRelativeTimes = showQuickAccessRelativeTimes;
    }

    /**
     * add == 0 moves all three wheels to now and clears didChange. Any other value shifts the
     * current wheel time forward by add minutes, rolling into the next day past 23.
     */
    private void updateTimePicker(int add) {
        int hour = hourPicker.getValue();
        int minute = minutePicker.getValue() * minuteInterval;

        // Now is found by matching label strings. If the current day is not in the list, indexOf
        // returns -1.
        if (add == 0) {

            Calendar cal = Calendar.getInstance();

            // for "now" update the visible date to be today
            String shownDateString = getDate(cal);
            datePickerIndex = Arrays.asList(dateStringArray).indexOf(shownDateString);
            datePicker.setValue(datePickerIndex);

            //then update the hour
            String shownHourString = getHour(cal);
            hourPickerIndex = Arrays.asList(hourStringArray).indexOf(shownHourString);
            hourPicker.setValue(hourPickerIndex);

            //and the minute
            String shownMinuteString = getMinute(cal);
            minutePickerIndex = Arrays.asList(minuteStringArray).indexOf(shownMinuteString);
            minutePicker.setValue(minutePickerIndex);

            didChange = false;
        } else {
            didChange = true;

            //add time
            hour += (minute + add) / 60;
            // Past 23, the hour wraps and the day wheel advances one entry. The year is then
            // reread from calendarList so that a step from Dec 31 to Jan 1 is reflected.
            if (hour > 23) {
                hour -= 24;
                datePicker.setValue(datePicker.getValue() + 1);
                calendarYear = calendarList.get(datePicker.getValue()).get(Calendar.YEAR);
            }
            hourPicker.setValue(hour);
            // Continuing the example, (50+15)%60 = 5. The division below then picks the label at
            // or below 5: index 5 for interval 1, index 0 for interval 15.
            minute = (minute + add) % 60;
            minutePicker.setValue(minute/minuteInterval);
        }
    }
}

/*
 * Shows a dialog with three NumberPickers for day, hour and minute, plus departure/arrival tabs
 * and Now, Done, Cancel and Always buttons, and reports the choice through
 * DatePickerDialogListener. The init methods build each picker's label array from shownDate and
 * record the index to preselect, and onCreate installs those arrays and wires the buttons. Picker
 * changes and tab switches set didChange, and getDateFromPicker turns the three selected indices
 * back into a Date. pickerStyle, the two visibility flags and shownDate are applied in onCreate,
 * so they must be set before the dialog is shown, and the listener must be set before any button
 * is pressed.
 */
package com.ixvatro.MdvCompanion.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class CompanionDateTimePickerDialog extends AlertDialog {


    /**
     * Each picker's value is an index into its label array, not the hour or minute itself; for
     * minutes the real value is the index times minuteInterval.
     */
    private NumberPicker datePicker;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;

    private String[] dateStringArray;
    private String[] hourStringArray;
    private String[] minuteStringArray;

    /**
     * Preselection indices found by matching the label of shownDate. The hour and minute indices
     * keep their previous value (0 at first) if no label matches, while datePickerIndex takes the
     * -1 that indexOf returns.
     */
    private int datePickerIndex;
    private int hourPickerIndex;
    private int minutePickerIndex;

    private View mainLayout;

    public enum CompanionDateTimePickerDialogStyle {
        DEFAULT,
        NOTIFICATION
    }
    /**
     * Read in onCreate and in the Done handler. NOTIFICATION hides the tabs, the date picker and
     * Now, and shows Cancel, Always and a title.
     */
    public CompanionDateTimePickerDialogStyle pickerStyle = CompanionDateTimePickerDialogStyle.DEFAULT;

    /**
     * Holds one Calendar per date label, at the same index as dateStringArray, so the date
     * picker's value can be mapped back to a year.
     */
    private final ArrayList<Calendar> calendarList = new ArrayList<>();
    /**
     * Set by any picker or tab change and cleared when the pickers are reset to now; passed to the
     * listener together with the chosen date.
     */
    protected boolean didChange = false;

    private Date shownDate = new Date();

    private RelativeLayout departureButton;
    private RelativeLayout arrivalButton;

    TabLayout tabLayout;
    private TabLayout.Tab departureTab;
    private TabLayout.Tab arrivalTab;
    private final String DEPARTURE_TAG = "DEPARTURE_TAG";
    private final String ARRIVAL_TAG = "ARRIVAL_TAG";

    // visibility is YES by default
    private boolean showDepArrToggle = true;
    private boolean showQuickAccessRelativeTimes = true;

    private DatePickerDialogListener listener;

    private boolean isArrival;

    /**
     * Step between minute labels; with 15 there are 60/15 = 4 labels: 00, 15, 30 and 45.
     */
    private int minuteInterval = 1;
    /**
     * Reassigned by each getDate call. getDateFromPicker parses the selected label with it, so
     * getDate must have run first, which initCalendar does in onCreate.
     */
    private SimpleDateFormat sdf;

    /**
     * Opens in departure mode with one-minute steps.
     */
    public CompanionDateTimePickerDialog(Context context, long shownDateInMillis) {
        this(context, shownDateInMillis, false, 1);
    }

    public CompanionDateTimePickerDialog(Context context, long shownDateInMillis, boolean isArrival, int minInterval) {
        super(context);
        shownDate = new Date(shownDateInMillis);
        this.isArrival = isArrival;
        minuteInterval = minInterval;
    }

    //FIXME: English locale for dates keys
    private String getDate(Calendar cld) {
        // Create a date string
        Date curDate = cld.getTime();
        // The same pattern formats the labels and is used by getDateFromPicker to parse them back,
        // so the two must stay in step.
        String df = "EE, dd MMM yyyy";
        sdf = new SimpleDateFormat(df);
        String mTimeString = sdf.format(curDate);
        return mTimeString;
    }

    private String getHour(Calendar cld) {
        String mTimeString = "" + cld.get(Calendar.HOUR_OF_DAY);
        return mTimeString;
    }

    /**
     * Walks from startDate to endDate inclusive, one day at a time, and advances startDate itself.
     * For each label it appends a Calendar to calendarList, so a label and its Calendar share an
     * index.
     */
    private ArrayList<String> getList(Calendar startDate, Calendar endDate) {
        ArrayList<String> list = new ArrayList<String>();
        while (startDate.compareTo(endDate) <= 0) {
            String dateAsString = getDate(startDate);
            list.add(dateAsString);
            // The clone is needed because startDate keeps being moved by the add below.
            calendarList.add((Calendar) startDate.clone());
            startDate.add(Calendar.DATE, 1);
        }
        return list;
    }

    public DatePickerDialogListener getListener() {
        return listener;
    }

    /**
     * Rounds to the nearest multiple of minuteInterval, e.g. 37 with interval 5 becomes (37+2)/5*5
     * = 35. Values that would round up to 60 stay on the last label of the hour (58 with interval
     * 5 gives 55).
     */
    private String getMinute(Calendar cld) {
        int m = cld.get(Calendar.MINUTE);
        m += minuteInterval/2;
        m /= minuteInterval;
        m *= minuteInterval;
        m = Math.min(m, 60 - minuteInterval);
        String min = "" + m;
        // check minutes, we need 09:03, not 09:3
        if (min.length() == 1) {
            min = "0" + min;
        }
        return min;
    }

    public Date getShownDate() {
        return shownDate;
    }

    /**
     * Builds one label per day from 180 days before today to 180 days after, then looks up
     * shownDate's label. A shownDate outside that window gives datePickerIndex -1.
     */
    private String[] initCalendar() {
        Calendar calStart = Calendar.getInstance();
        calStart.setTime(new Date()); // Current date
        calStart.add(Calendar.DAY_OF_YEAR, -180);
        calStart.getTime();
        Calendar calEnd = Calendar.getInstance();
        calEnd.setTime(new Date()); // Current date
        calEnd.add(Calendar.DAY_OF_YEAR, 180);
        calEnd.getTime();
        ArrayList<String> list = getList(calStart, calEnd);
        String[] arr = list.toArray(new String[list.size()]);
        Calendar cal = Calendar.getInstance();
        cal.setTime(shownDate);
        String shownDateString = getDate(cal);
        datePickerIndex = list.indexOf(shownDateString);
        return arr;
    }

    private String[] initHours() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(shownDate);
        String shownHourString = getHour(cal);
        // Labels are unpadded, 0 to 23, matching getHour's unpadded output so that equals can find
        // the shown hour.
        String[] hours = new String[24];
        for (int i = 0; i < 24; i++) {
            hours[i] = "" + i;
            if (hours[i].equals(shownHourString)) {
                hourPickerIndex = i;
            }
        }
        return hours;
    }

    private String[] initMinutes() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(shownDate);
        String shownMinuteString = getMinute(cal);
        // With interval 5 this gives 12 labels, 00 to 55. Entries are zero-padded the same way as
        // in getMinute so the string comparison can match.
        String[] mins = new String[60/minuteInterval];
        for (int i = 0; i < mins.length; i++) {
            final int val = i*minuteInterval;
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mainLayout = inflater.inflate(R.layout.companion_date_time_picker, null);
        setContentView(mainLayout);

        final Calendar calendar = Calendar.getInstance();
        final int currentYear = calendar.get(Calendar.YEAR);
        final int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        final int currentMinute = calendar.get(Calendar.MINUTE);
        // calendarYear starts at the current year and then follows the year of the selected date
        // entry.
        calendarYear = currentYear;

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
                // Looks up the selected entry's Calendar at the same index, so calendarYear
                // matches the shown day; for example, a label in next January sets next year.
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

        // initTabs must run before the style and toggle handling at the end of onCreate, which use
        // tabLayout and both tabs.
        initTabs();

        TextView nowButton = (TextView) mainLayout.findViewById(R.id.date_picker_now);
        nowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the pickers to the current time, then reports new Date(-1) with didChange
                // true instead of a picked date.
                updateTimePicker(0);
                didChange = false;
                final Date date = new Date(-1);
                listener.datePickerDoneButtonClicked(date, true, isArrival);
                CompanionDateTimePickerDialog.this.dismiss();
            }
        });
        if (!showQuickAccessRelativeTimes) {
            nowButton.setVisibility(View.GONE);
        }

        TextView doneButton = (TextView) mainLayout.findViewById(R.id.date_picker_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Date dateFromDatePicker = getDateFromPicker();
                Date currentDate = new Date(System.currentTimeMillis());
                // In NOTIFICATION style the picked time is reported as it is, even if it equals
                // the current time.
                if(pickerStyle == CompanionDateTimePickerDialogStyle.NOTIFICATION) {
                    listener.datePickerDoneButtonClicked(dateFromDatePicker, didChange, isArrival);
                    CompanionDateTimePickerDialog.this.dismiss();
                    return;
                }
                // Compares down to the minute using the Date getters. A pick equal to the current
                // minute is reported the same way as the Now button.
                if(dateFromDatePicker.getYear() == currentDate.getYear()&&
                        dateFromDatePicker.getMonth() == currentDate.getMonth()&&
                        dateFromDatePicker.getDate() == currentDate.getDate()&&
                        dateFromDatePicker.getHours() == currentDate.getHours()&&
                        dateFromDatePicker.getMinutes() == currentDate.getMinutes())
                {
                    updateTimePicker(0);
                    didChange = false;
                    final Date date = new Date(-1);
                    listener.datePickerDoneButtonClicked(date, true, isArrival);
                    CompanionDateTimePickerDialog.this.dismiss();
                }
                else
                {
                    listener.datePickerDoneButtonClicked(dateFromDatePicker, didChange, isArrival);
                    CompanionDateTimePickerDialog.this.dismiss();

                }
            }
        });

        TextView cancelButton = (TextView) mainLayout.findViewById(R.id.date_picker_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CompanionDateTimePickerDialog.this.dismiss();
            }
        });

        final TextView alwaysButton = (TextView) mainLayout.findViewById(R.id.date_picker_always);
        alwaysButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports a null date with didChange false.
                listener.datePickerDoneButtonClicked(null, false, isArrival);
                CompanionDateTimePickerDialog.this.dismiss();
            }
        });

        // The early return skips the tab selection below, so in this style no tab is selected.
        if(pickerStyle == CompanionDateTimePickerDialogStyle.NOTIFICATION) {
            tabLayout.setVisibility(View.GONE);
            datePicker.setVisibility(View.GONE);
            nowButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            alwaysButton.setVisibility(View.VISIBLE);
            mainLayout.findViewById(R.id.connections_date_dialog_empty_text_view).setVisibility(View.GONE);
            hourPicker.setPadding(0, 0, 0, 0);
            mainLayout.findViewById(R.id.date_dialog_time_picker_title).setVisibility(View.VISIBLE);
            return;
        }

        // When the toggle is hidden no tab is selected, and isArrival keeps the value from the
        // constructor or setArrival. Selecting a tab runs tabClicked through the tab listener,
        // which sets isArrival and didChange.
        if (!showDepArrToggle) {
            tabLayout.setVisibility(View.GONE);
            mainLayout.findViewById(R.id.connections_date_dialog_blue_underline).setVisibility(View.GONE);
        } else {
            if (isArrival) {
                arrivalTab.select();
            } else {
                departureTab.select();
            }
        }
    }

    private void initTabs() {
        tabLayout = (TabLayout) mainLayout.findViewById(R.id.tab_layout);
        departureTab = tabLayout.newTab().setText(R.string.departure).setTag(DEPARTURE_TAG);
        arrivalTab = tabLayout.newTab().setText(R.string.arrival).setTag(ARRIVAL_TAG);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tabClicked((String) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Tabs are added with select false, so none is active until onCreate selects one based on
        // isArrival.
        tabLayout.addTab(departureTab, false);
        tabLayout.addTab(arrivalTab, false);
    }

    /**
     * Tags other than the two known ones leave the state unchanged.
     */
    private void tabClicked(final String tag) {
        if (ARRIVAL_TAG.equals(tag)) {
            isArrival = true;
            didChange = true;
        } else if (DEPARTURE_TAG.equals(tag)) {
            isArrival = false;
            didChange = true;
        }
    }

    /**
     * Appended to the date label before parsing; set in onCreate and on each date change.
     */
    private int calendarYear;

    /**
     * Parses the selected date label with sdf, then sets hour and minute from the picker indices;
     * for example, minute index 7 with interval 5 gives minute 35. Seconds stay zero because the
     * label carries no time. Returns null if the label cannot be parsed.
     */
    private Date getDateFromPicker() {
        Date dateFromDatePicker;
        try {
            dateFromDatePicker = sdf.parse(dateStringArray[datePicker.getValue()] + " " + calendarYear);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        final int hour = hourPicker.getValue();
        final int minute = minutePicker.getValue()*minuteInterval;
        dateFromDatePicker.setHours(hour);
        dateFromDatePicker.setMinutes(minute);
        return dateFromDatePicker;
    }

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
     * With add 0, moves all three pickers to the current day, hour and rounded minute and clears
     * didChange; any other value shifts the picked time by add minutes and sets didChange.
     */
    private void updateTimePicker(int add) {
        int hour = hourPicker.getValue();
        int minute = minutePicker.getValue()*minuteInterval;
        if (add == 0) {
            Calendar cal = Calendar.getInstance();
            String shownDateString = getDate(cal);
            // If today is not in the list (which can happen if the dialog stays open past midnight
            // of the last day), indexOf returns -1 and is passed to setValue.
            datePickerIndex = Arrays.asList(dateStringArray).indexOf(shownDateString);
            datePicker.setValue(datePickerIndex);

            String shownHourString = getHour(cal);
            hourPickerIndex = Arrays.asList(hourStringArray).indexOf(shownHourString);
            hourPicker.setValue(hourPickerIndex);

            String shownMinuteString = getMinute(cal);
            minutePickerIndex = Arrays.asList(minuteStringArray).indexOf(shownMinuteString);
            minutePicker.setValue(minutePickerIndex);

            didChange = false;
        } else {
            didChange = true;
            // Carries overflow into the hour: hour 9 and minute index 10 at interval 5 (50), with
            // add 15, give hour 10 and minute 5, which is index 1.
            hour += (minute + add)/60;
            hourPicker.setValue(hour);
            minute = (minute + add)%60;
            minutePicker.setValue(minute/minuteInterval);
        }
    }

    /**
     * Receives the final choice (the picked Date, new Date(-1) from Now, or null from Always)
     * together with the change flag and the direction.
     */
    public interface DatePickerDialogListener {

        public void datePickerDoneButtonClicked(final Date dateFromDatePicker, final boolean didChange,
                                                final boolean isArrival);

    }
}

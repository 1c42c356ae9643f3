/*
 * Screen for creating a notification rule for one line: the user picks a line, a start and an end
 * time and the weekdays, then saves. The fragment builds the views and forwards every click to a
 * presenter. The presenter calls back through the NotificationNewRuleView methods to refresh the
 * line, update the time labels, close the screen or report an error. The presenter is created in
 * the constructor, attached in onCreateView after the layout is built, and detached in onDestroy.
 * A save click opens a progress dialog that only closeView or showErrorDialog hide.
 */
package com.ixvatro.MdvCompanion.notification.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.fragments.LineSuggestFragment;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.MdvCompanion.notification.presentation.NotificationNewRuleMainPresenter;
import com.ixvatro.MdvCompanion.notification.presentation.NotificationNewRuleMainPresenterImpl;
import com.ixvatro.MdvCompanion.notification.service.NotificationServiceErrors;
import com.ixvatro.MdvCompanion.ui.CompanionDateTimePickerDialog;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Line;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class NotificationNewRuleFragment extends MdvFragment implements NotificationNewRuleView {

    private static final String TAB_TAG = "notification_new_rule";

    private NotificationNewRuleMainPresenter mainPresenter;
    private View rootView;
    private ArrayList<Switch> switchViewList = new ArrayList<>();
    private LinearLayout weekdaysLayout;
    private TextView fromTimeButton;
    private TextView toTimeButton;
    private View lineSelectionButton;
    private Button saveButton;

    /**
     * Both constructors create the presenter at once, because initLayout asks it for the weekday
     * switch states before attachView runs.
     */
    public NotificationNewRuleFragment(){
        super();
        sectionTag = TAB_TAG;
        mainPresenter = new NotificationNewRuleMainPresenterImpl();
    }

    public NotificationNewRuleFragment(AppFragmentController appFragmentController) {
        super(appFragmentController);
        sectionTag=TAB_TAG;
        mainPresenter = new NotificationNewRuleMainPresenterImpl();
    }

    /**
     * Any menu item, including the home arrow, just navigates back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        getActivity().onBackPressed();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView must be assigned before initLayout, which looks up every widget through it.
        rootView = inflater.inflate(R.layout.fragment_notification_new_rule, container, false);
        initLayout();
        // The view is attached only after the layout exists, so presenter callbacks such as
        // refreshInputField find their widgets ready.
        mainPresenter.attachView(this);
        return rootView;
    }

    @Override
    protected void initLayout() {

        super.initLayout();

        setActionBarTitle(getString(R.string.notification_settings_fragment_action_bar_title));

        lineSelectionButton = rootView.findViewById(R.id.line_selection_button);
        lineSelectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLineSuggestFragment();
            }
        });

        fromTimeButton = (TextView) rootView.findViewById(R.id.from_time_button);
        fromTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromTimeButtonIsClicked();
            }
        });

        toTimeButton = (TextView) rootView.findViewById(R.id.to_time_button);
        toTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toTimeButtonIsClicked();
            }
        });

        saveButton = (Button) rootView.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog opens before the save request so it covers the whole round
                // trip. The presenter ends it by calling closeView or showErrorDialog.
                showProgressDialog();
                saveButtonClicked();
            }
        });

        initDaysView();
    }

    private void showLineSuggestFragment() {
        mainPresenter.showLineSelection();
    }

    private void saveButtonClicked() {
        mainPresenter.saveRule();

    }

    private void toTimeButtonIsClicked() {
        mainPresenter.showTimeDialogForEndTime();
    }

    private void fromTimeButtonIsClicked() {
        mainPresenter.showTimeDialogForStartTime();
    }

    @Override
    public void showLineSelectionView() {

        LineSuggestFragment lineSuggestFragment = new LineSuggestFragment(getAppFragmentController());
        lineSuggestFragment.globalValueSaveKey = "SelectedLineForNotification";

        // Asks the app's fragment controller to show the line search as a lower page on the back
        // stack, so pressing back returns to this rule form.
        Command cmd = new Command("SHOW_LOWER_PAGE");
        cmd.setParameter("PARAMETER_PAGE", lineSuggestFragment);
        cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
        getAppFragmentController().onCommandTriggered(this, cmd);

    }

    @Override
    public void refreshInputField(Line line) {

        // With no line chosen, the label is empty and the save button is disabled, so a rule
        // cannot be saved without a line.
        String buttonText = "";

        if (line != null) {
            buttonText = line.getNumber();
            saveButton.setEnabled(true);
        }
        else {
            saveButton.setEnabled(false);
        }

        TextView lineNameTextView = (TextView) rootView.findViewById(R.id.line_name);
        lineNameTextView.setText(buttonText);
    }

    private void initDaysView() {

        weekdaysLayout = (LinearLayout) rootView.findViewById(R.id.weekdays_layout);
        // Clearing both the layout and the switch list first stops a repeated call from adding a
        // second set of seven rows.
        weekdaysLayout.removeAllViews();
        switchViewList.clear();

        // getWeekdays is indexed by the Calendar day constants and leaves index 0 unused. So
        // namesOfDays[Calendar.MONDAY], which is index 2, is the Monday name in the default
        // locale.
        String[] namesOfDays = DateFormatSymbols.getInstance().getWeekdays();

        // Each row gets 12dp of padding at top and bottom and 16dp at left and right, converted to
        // pixels for the current screen density.
        int topBottompadding = UIHelper.convertDpToPixelAsInt(12, getContext());
        int leftRightpadding = UIHelper.convertDpToPixelAsInt(16, getContext());

        // Iterate Monday through Saturday, then Sunday last
        for (int index = Calendar.MONDAY; index != -1; ){

            RelativeLayout rl = new RelativeLayout(getContext());
            rl.setPadding(leftRightpadding, topBottompadding, leftRightpadding, topBottompadding);

            TextView label = new TextView(getContext());
            label.setText(namesOfDays[index]);
            RelativeLayout.LayoutParams labelLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            labelLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            labelLP.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
            rl.addView(label, labelLP);

            Switch enableDisableSwitch = new Switch(getContext());
            // The initial state is set before the listener is attached, so restoring it does not
            // report a change to the presenter.
            enableDisableSwitch.setChecked(mainPresenter.checkSwitchStatus(index));
            // The tag carries the Calendar day constant. The listener reads it back to tell the
            // presenter which day changed.
            enableDisableSwitch.setTag(index);
            enableDisableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mainPresenter.changeDaySelection((Integer) buttonView.getTag(), isChecked);
                }
            });
            RelativeLayout.LayoutParams switchLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            switchLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            switchLP.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
            rl.addView(enableDisableSwitch, switchLP);

            weekdaysLayout.addView(rl);
            switchViewList.add(enableDisableSwitch);



            // Calendar numbers Sunday 1 and Saturday 7, so the index runs 2, 3, 4, 5, 6, 7, then
            // jumps to 1 and finally to -1. The loop therefore ends after seven rows.
            if (index == Calendar.SUNDAY){
                index = -1;
            }
            else if (index == Calendar.SATURDAY) {
                index = Calendar.SUNDAY;
            }
            else{
                index ++;
            }
        }

    }

    @Override
    public void showTimeDialog(final String type) {

        // The picker opens at the current time.
        Calendar c = Calendar.getInstance();

        CompanionDateTimePickerDialog dialog = new CompanionDateTimePickerDialog(getContext(), c.getTimeInMillis());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.pickerStyle = CompanionDateTimePickerDialog.CompanionDateTimePickerDialogStyle.NOTIFICATION;

        dialog.setListener(new CompanionDateTimePickerDialog.DatePickerDialogListener() {
            @Override
            public void datePickerDoneButtonClicked(Date selectedDate, boolean didChangeDate, boolean isArrival) {
                // type is captured from the call, so the presenter knows whether the start or the
                // end time was picked.
                mainPresenter.updateTime(type, selectedDate);
            }
        });
        dialog.show();
    }

    @Override
    public void updateTimeText(String type, int hourOfDay, int minute) {

        // A value of -1 in either the hour or the minute shows the "always" text instead of a
        // time.
        String time = getString(R.string.notification_settings_time_always);

        if (hourOfDay != -1 && minute != -1) {
            // For example, an hour of 7 and a minute of 5 give 07:05.
            time = String.format("%02d:%02d", hourOfDay, minute);
        }

        // Any type other than "from" updates the end time label.
        if ("from".equals(type)) {
            fromTimeButton.setText(I18n.get("From") + ": " + time);
        }
        else {
            toTimeButton.setText(StringUtils.capitalize(I18n.get("Until")) + ": " + time);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching here stops the presenter from calling back into a destroyed fragment.
        mainPresenter.detachView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void closeView() {
        // The progress dialog is hidden before leaving, since the save click opened it.
        hideProgressDialog();
        getActivity().onBackPressed();
    }

    @Override
    public void showErrorDialog(Throwable throwable) {
        hideProgressDialog();

        // Only a subscription that cannot be added shows a message. Other errors just hide the
        // progress dialog and leave the form open.
        if (throwable instanceof NotificationServiceErrors.SubscriptionCannotBeAdded) {
            showInformationDialog(throwable.getMessage());
        }
    }


    /**
     * The presenter decides how back is handled, and its result is returned unchanged.
     */
    @Override
    public boolean onBackClick() {
        return mainPresenter.onBackButtonPressed();
    }
}

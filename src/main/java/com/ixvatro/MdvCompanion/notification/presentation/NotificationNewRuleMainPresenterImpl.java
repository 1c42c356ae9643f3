/*
 * Collects the input for a new line notification rule and saves it. attachView reads the selected
 * line from the global data store and fills the view. Time picks and weekday toggles update the
 * presenter's fields. saveRule turns those fields into a NotificationLineSubscription, with times
 * as hour*100+minute and days as a bitmask, and sends it to the notification manager. On success
 * it closes the view, and on failure it shows an error.
 */
package com.ixvatro.MdvCompanion.notification.presentation;

import android.support.annotation.NonNull;

import com.ixvatro.MdvCompanion.notification.CompanionNotificationManager;
import com.ixvatro.MdvCompanion.notification.model.NotificationLineSubscription;
import com.ixvatro.MdvCompanion.notification.view.NotificationNewRuleView;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Line;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class NotificationNewRuleMainPresenterImpl implements NotificationNewRuleMainPresenter {

    protected NotificationNewRuleView mainView;
    private Line line;
    /**
     * Keys run from 1 to 7, with 1 for Sunday; key k becomes bit k-1 of the mask, matching the day
     * indexes the list adapter prints. All days start enabled.
     */
    private HashMap<Integer, Boolean> days = new HashMap<>();

    /**
     * -1 means no time has been chosen, and saveRule passes such a bound on as -1.
     */
    int fromHour = -1;
    int fromMinute = -1;
    int toMinute = -1;
    int toHour = -1;

    public NotificationNewRuleMainPresenterImpl() {
        initDaysMap();
    }

    private void initDaysMap() {
        for (int i=1; i<8; i++) {
            days.put(i, true);
        }
    }

    @Override
    public void showLineSelection() {
        this.mainView.showLineSelectionView();
    }

    @Override
    public void changeDaySelection(Integer tag, boolean isChecked) {
        days.put(tag, isChecked);

    }

    @Override
    public void saveRule() {
        NotificationLineSubscription lineSub = new NotificationLineSubscription(this.line, convertToSecondsFromMidnight(fromHour, fromMinute), convertToSecondsFromMidnight(toHour, toMinute), createBitmaskForDays());
        CompanionNotificationManager.getInstance().subscribeToLine(lineSub, new CompanionNotificationManager.CompanionNotificationManagerCallback() {
            @Override
            public void onSuccess() {
                // mainView is cleared by detachView, so a callback that arrives after
                // detachView does nothing.
                if (mainView != null) {
                    mainView.closeView();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (mainView != null) {
                    mainView.showErrorDialog(throwable);
                }
            }
        });
    }

    private int convertToSecondsFromMidnight(int hour, int minute) {
        // Packs a time as hour*100+minute: 7:05 gives 705 and 23:59 gives 2359. If either part is
        // unset, the result is -1.
        return (hour == -1 || minute == -1) ? -1: (hour * 100) + minute;
    }

    private int createBitmaskForDays() {
        int value = 0;
        for (Integer key: days.keySet()) {
            if (days.get(key)) {
                // Each enabled key k adds 2^(k-1): Sunday and Monday give 1+2 = 3, and all seven
                // days give 127. The compound assignment narrows the double from Math.pow back to
                // int, which is exact for these powers.
                value += Math.pow(2, key - 1);
            }
        }
        return value;
    }

    @Override
    public void showTimeDialogForEndTime() {
        this.mainView.showTimeDialog("to");
    }

    @Override
    public void showTimeDialogForStartTime() {
        this.mainView.showTimeDialog("from");
    }

    @Override
    public void detachView() {
        this.mainView = null;
    }

    @Override
    public void attachView(@NonNull NotificationNewRuleView mainView) {
        this.mainView = mainView;
        setupViews();
    }

    @Override
    public void updateTime(String type, Date selectedTime) {
        // A null time clears the bound. Any type other than "from" is treated as the end time.
        if (selectedTime == null) {
            if ("from".equals(type)) {
                fromHour = -1;
                fromMinute = -1;
            } else {
                toHour = -1;
                toMinute = -1;
            }
            // Must be called only while a view is attached.
            this.mainView.updateTimeText(type, -1, -1);
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(selectedTime);

            if ("from".equals(type)) {
                fromHour = cal.get(Calendar.HOUR_OF_DAY);
                fromMinute = cal.get(Calendar.MINUTE);
            } else {
                toHour = cal.get(Calendar.HOUR_OF_DAY);
                toMinute = cal.get(Calendar.MINUTE);
            }

            this.mainView.updateTimeText(type, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        }
    }

    private void setupViews() {
        // The line is read from the global store under this key, so it must be stored there before
        // the view attaches.
        this.line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLineForNotification");
        this.mainView.refreshInputField(this.line);
        this.mainView.updateTimeText("from", this.fromHour, this.fromMinute);
        this.mainView.updateTimeText("to", this.toHour, this.toMinute);
    }

    @Override
    public Boolean checkSwitchStatus(int tag) {
        // Returns null for a tag outside 1 to 7.
        return days.get(tag);
    }

    @Override
    public Boolean onBackButtonPressed() {
        GlobalDataManager.getInstance().removeGlobalValue("SelectedLineForNotification");
        return false;
    }
}

/*
 * Contract between the new-rule screen and its presenter: attaching and detaching the view,
 * picking start and end times, weekday toggles keyed by an integer tag, line selection, saving the
 * rule and back handling.
 */
package com.ixvatro.MdvCompanion.notification.presentation;

import com.ixvatro.MdvCompanion.notification.view.NotificationNewRuleView;

import java.util.Date;

public interface NotificationNewRuleMainPresenter {

    void attachView(NotificationNewRuleView mainView);
    void detachView();

    void updateTime(String timeArg, Date selectedTime);

    void showTimeDialogForStartTime();

    void showTimeDialogForEndTime();

    void saveRule();

    Boolean checkSwitchStatus(int tag);

    void changeDaySelection(Integer tag, boolean isChecked);

    void showLineSelection();

    Boolean onBackButtonPressed();
}

package com.ixvatro.MdvCompanion.notification.view;

import com.ixvatro.efa.basic.Line;

public interface NotificationNewRuleView {

    /**
     * Show line fragment, where we can search for a line.
     */
    void showLineSelectionView();

    /**
     * Refresh the line shown on the UI
     * @param line
     */
    void refreshInputField(Line line);

    /**
     * Show time selection dialog
     * @param type
     */
    void showTimeDialog(String type);

    /**
     * Update time text
     * @param type
     * @param hourOfDay
     * @param minute
     */
    void updateTimeText(String type, int hourOfDay, int minute);

    /**
     * Close view.
     */
    void closeView();

    /**
     * Show error dialog
     * @param throwable
     */
    void showErrorDialog(Throwable throwable);
}

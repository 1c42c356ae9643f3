/*
 * Contract between the notification settings screen and its presenter: attaching and detaching the
 * view, removing a subscribed line, switching one line or all push notifications on or off, and
 * reading whether push notifications are enabled.
 */
package com.ixvatro.MdvCompanion.notification.presentation;

import android.support.annotation.NonNull;

import com.ixvatro.MdvCompanion.notification.model.NotificationLineSubscription;
import com.ixvatro.MdvCompanion.notification.view.NotificationSettingsView;

public interface NotificationSettingsMainPresenter {

    void attachView(@NonNull NotificationSettingsView mainView);

    void detachView();

    void removeSubscribedLine(final NotificationLineSubscription selectedLine);

    void enableDisableAllNotifications(boolean isEnabled);

    void enableDisableSubscribedLine(final NotificationLineSubscription selectedLine, boolean isChecked);

    boolean checkIfNotificationsEnabled();
}

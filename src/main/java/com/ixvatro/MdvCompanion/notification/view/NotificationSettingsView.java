package com.ixvatro.MdvCompanion.notification.view;

import com.ixvatro.MdvCompanion.notification.model.NotificationLineSubscription;

import java.util.ArrayList;

/**
 * View contract for the notification settings screen, switching between the information and
 * content layouts.
 */
public interface NotificationSettingsView {

    /**
     * Shows information layout for user.
     */
    void switchToInfoLayout();

    /**
     * Shows content layout for user.
     * @param subscriptionLines
     * @param pushNotificationIsEnabled
     */
    void switchToContentLayout(ArrayList<NotificationLineSubscription> subscriptionLines, boolean pushNotificationIsEnabled);

    /**
     * Updates the profile id shown to the user.
     * @param profileID
     */
    void updateProfileIdView(String profileID);
}

/*
 * Drives the notification settings screen from the state held by CompanionNotificationManager.
 * attachView loads the subscriptions, sorts them by line name, and shows either the list with the
 * push flag and profile id, or an info layout when there are none. User actions go to the manager
 * with a callback. After a failed line change or a successful global toggle, the presenter reloads
 * the list from the manager and redraws the content layout. It skips that redraw once detachView
 * has cleared the view.
 */
package com.ixvatro.MdvCompanion.notification.presentation;

import android.support.annotation.NonNull;

import com.ixvatro.MdvCompanion.notification.CompanionNotificationManager;
import com.ixvatro.MdvCompanion.notification.model.NotificationLineSubscription;
import com.ixvatro.MdvCompanion.notification.view.NotificationSettingsView;
import com.ixvatro.common.util.NaturalOrderUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NotificationSettingsMainPresenterImpl implements NotificationSettingsMainPresenter {

    protected NotificationSettingsView mainView;
    private ArrayList<NotificationLineSubscription> subscriptionLines;

    public void setupViews() {
        this.subscriptionLines = CompanionNotificationManager.getInstance().getSubscriptionLines();

        // Sorts the list returned by the manager in place, ordered by NaturalOrderUtil.compare on
        // lineName.
        Collections.sort(subscriptionLines, new Comparator<NotificationLineSubscription>() {
            @Override
            public int compare(NotificationLineSubscription o1, NotificationLineSubscription o2) {
                return NaturalOrderUtil.compare(o1.lineName, o2.lineName);
            }
        });

        // With an empty list only the info layout is shown, and the profile id view is not
        // updated.
        if (subscriptionLines.size() > 0) {
            this.mainView.switchToContentLayout(subscriptionLines, CompanionNotificationManager.getInstance().isPushNotificationEnabled());
            this.mainView.updateProfileIdView(CompanionNotificationManager.getInstance().getProfileId());
        } else {
            this.mainView.switchToInfoLayout();
        }
    }

    @Override
    public void attachView(@NonNull NotificationSettingsView mainView) {
        this.mainView = mainView;
        setupViews();
    }

    @Override
    public void detachView() {
        this.mainView = null;
    }

    @Override
    public void removeSubscribedLine(final NotificationLineSubscription selectedLine) {
        // Nothing is redrawn on success. On failure the list is reloaded from the manager and
        // shown again, so the screen matches what the manager reports.
        CompanionNotificationManager.getInstance().removeSubscriptionLine(selectedLine, new CompanionNotificationManager.CompanionNotificationManagerCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(Throwable throwable) {
                if (mainView == null) return;
                subscriptionLines = CompanionNotificationManager.getInstance().getSubscriptionLines();
                mainView.switchToContentLayout(subscriptionLines, CompanionNotificationManager.getInstance().isPushNotificationEnabled());
            }
        });
    }

    @Override
    public void enableDisableAllNotifications(boolean isEnabled) {
        CompanionNotificationManager.getInstance().changePushNotificationStatus(isEnabled, new CompanionNotificationManager.CompanionNotificationManagerCallback() {
            @Override
            public void onSuccess() {
                // The view may be detached before any callback runs, so each one checks
                // mainView.
                if (mainView != null) {
                    subscriptionLines = CompanionNotificationManager.getInstance().getSubscriptionLines();
                    mainView.switchToContentLayout(subscriptionLines, CompanionNotificationManager.getInstance().isPushNotificationEnabled());
                }
            }

            // A failed global toggle leaves the view unchanged.
            @Override
            public void onFailure(Throwable throwable) {

            }
        });
    }

    @Override
    public void enableDisableSubscribedLine(final NotificationLineSubscription selectedLine, boolean isChecked) {
        // isChecked chooses between enable and disable. Both paths redraw only on failure, using
        // the line states the manager then reports.
        if (isChecked) {
            CompanionNotificationManager.getInstance().enableSubscriptionLine(selectedLine, new CompanionNotificationManager.CompanionNotificationManagerCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(Throwable throwable) {
                    if (mainView == null) return;
                    subscriptionLines = CompanionNotificationManager.getInstance().getSubscriptionLines();
                    mainView.switchToContentLayout(subscriptionLines, CompanionNotificationManager.getInstance().isPushNotificationEnabled());
                }
            });
        } else {
            CompanionNotificationManager.getInstance().disableSubscriptionLine(selectedLine, new CompanionNotificationManager.CompanionNotificationManagerCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(Throwable throwable) {
                    if (mainView == null) return;
                    subscriptionLines = CompanionNotificationManager.getInstance().getSubscriptionLines();
                    mainView.switchToContentLayout(subscriptionLines, CompanionNotificationManager.getInstance().isPushNotificationEnabled());
                }
            });
        }
    }

    @Override
    public boolean checkIfNotificationsEnabled() {
        // Reads the flag straight from the manager, so it works without an attached view.
        return CompanionNotificationManager.getInstance().isPushNotificationEnabled();
    }
}

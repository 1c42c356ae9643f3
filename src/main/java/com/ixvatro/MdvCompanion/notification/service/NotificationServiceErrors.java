/*
 * Groups the exception types of the notification service layer. Each one is told apart by its type
 * alone, except one that supplies a localized message.
 */
package com.ixvatro.MdvCompanion.notification.service;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.util.GlobalDataManager;

public class NotificationServiceErrors {

    public static class NotificationAlreadyEnabled extends  Exception {
    }

    public static class NotificationAlreadyDisabled extends  Exception {
    }

    public static class SubscriptionAlreadyExists extends Exception {}

    public static class SubscriptionCannotBeAdded extends Exception {
        /**
         * The message is read from string resources through the global app context on every call,
         * so that context must already be set. The other exceptions here return a null message.
         */
        @Override
        public String getMessage() {
            return GlobalDataManager.getInstance().getContext().getString(R.string.notification_cannot_add_line_subscription);
        }
    }

    public static class SubscriptionAlreadyRemoved extends Exception {}

    public static class SubscriptionAlreadyDisabled extends Exception {}

    public static class ServerProblem extends Exception {}
}

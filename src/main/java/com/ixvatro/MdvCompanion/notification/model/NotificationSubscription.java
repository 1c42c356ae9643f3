/*
 * Abstract serializable base for subscriptions, with an enabled flag that starts true.
 */
package com.ixvatro.MdvCompanion.notification.model;

import java.io.Serializable;

public abstract class NotificationSubscription implements Serializable {

    public boolean isEnabled = true;
}

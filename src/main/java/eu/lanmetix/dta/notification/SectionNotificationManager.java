/*
 * Base class keeping the DTANotificationManager passed in, which subclasses call to build dialogs
 * and notifications.
 */
package eu.lanmetix.dta.notification;

public class SectionNotificationManager {

    // Notification manager
    protected DTANotificationManager mDTANotificationManager;

    public SectionNotificationManager(DTANotificationManager dtaNotificationManager) {
        this.mDTANotificationManager = dtaNotificationManager;
    }
}

/*
 * Clears the top-bar notifications of one kind. It then flips the two launch preferences so that
 * this kind is suppressed and the other kind is allowed.
 */
package eu.lanmetix.dta.utils;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.notification.DTANotificationManager;
import eu.lanmetix.dta.preference.GenericPreference;

/**
 * Auxiliary functions to discard the top bar notifications
 */

public class NotificationUtils {

    /**
     * Cancels the message notifications shown in the top bar
     */
    public static void discardMessagingTopBarNotifications(){
        // Cancels both the high-priority and the normal new-message notifications, passing the
        // application instance as the context.
        DTANotificationManager.getInstance().getMessageNotificationManager().cancelNotificationForNewHighPriorityMessage(DTAApplication.getInstance());
        DTANotificationManager.getInstance().getMessageNotificationManager().cancelNotificationForNewMessage(DTAApplication.getInstance());

        GenericPreference.setLaunchMessagingNotifications(false);
        GenericPreference.setLaunchWorkflowNotifications(true);
    }

    /**
     * Besides cancelling, this marks every workflow as notified and clears the tracked updates
     * before flipping the flags, the mirror of the messaging method.
     */
    public static void discardWorkflowTopBarNotifications(){
        DTANotificationManager.getInstance().getWorkflowNotificationManager().cancelNotificationForNewAndUpdatedWorkflow(DTAApplication.getInstance());
        DTAApplication.getInstance().getWorkflowModule().setAllWorkflowsAsAlreadyNotified();
        DTAApplication.getInstance().getWorkflowModule().clearTrackedUpdatedWorkflows();

        GenericPreference.setLaunchWorkflowNotifications(false);
        GenericPreference.setLaunchMessagingNotifications(true);
    }
}

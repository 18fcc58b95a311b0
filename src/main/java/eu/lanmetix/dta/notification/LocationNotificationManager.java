/*
 * Posts and cancels the warning that positioning services are off, and builds the matching dialog,
 * using the inherited mDTANotificationManager for builders and the notification service. The
 * warning always uses one fixed id, so showing it again replaces it and closing it cancels that
 * same id.
 */
package eu.lanmetix.dta.notification;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import eu.lanmetix.dta.R;
import eu.lanmetix.dta.broadcastreceivers.ReactivatePositioningBroadcastReceiver;

public class LocationNotificationManager extends SectionNotificationManager {
    private static final int LOCATION_NOTIFICATION_ID_PREFIX = 23;
    /**
     * The prefix 23 joined with "1" parses to 231.
     */
    public static final int NOTIFICATION_ID_LOCATION_DISABLED = Integer.parseInt(LOCATION_NOTIFICATION_ID_PREFIX + "1");

    public LocationNotificationManager(DTANotificationManager parent) {
        super(parent);
    }

    /**
     * Displays the notification asking the user to activate the positioning services.
     * The notification is persistent while positioning services are off. This method overrides
     * the notification if it already existed.
     */
    public void showLocationServicesDisabledNotification(Context context) {

        // Tapping the notification sends a broadcast with the reactivation action to
        // ReactivatePositioningBroadcastReceiver. The request code and the flags are both 0.
        PendingIntent contentIntent = PendingIntent.getBroadcast(
                context, // context
                0,
                new Intent(context, ReactivatePositioningBroadcastReceiver.class)
                        .setAction("eu.lanmetix.dta.intent.action.POSITIONING_REACTIVATED"),
                0);


        Notification.Builder notificationBuilder = mDTANotificationManager.getNotificationBuilder(
                context,
                context.getString(R.string.location_deactivated_notification_title),
                context.getString(R.string.location_deactivated_notification_detail),
                R.drawable.ic_positioning_disabled,
                DTANotificationManager.NotificationChannels.POSITIONING_OFF);

        // Big text style repeats the detail so the full text shows when the notification is
        // expanded, instead of being cut to one line.
        notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(
                context.getString(R.string.location_deactivated_notification_detail)));
        // Ongoing stops the user from swiping the warning away while positioning stays off. It
        // goes away only when id 231 is cancelled.
        notificationBuilder.setOngoing(true);

        // Priority only matters on devices before API 26. From API 26 on, the importance of the
        // POSITIONING_OFF channel applies instead.
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        notificationBuilder.setContentIntent(contentIntent);

        mDTANotificationManager.showNotification(
                context,
                NOTIFICATION_ID_LOCATION_DISABLED,
                notificationBuilder.build());
    }

    /**
     * Returns a <code>AlertDialog</code> to notify the location services are not enabled.
     */
    public AlertDialog getLocationNotEnabledDialog(Context context, String title, String detail, int iconId, boolean cancelable, String optionOneTitle,
                                                     DialogInterface.OnClickListener optionOneListener){
        // The dialog has only a positive button, bound to option one.
        AlertDialog.Builder builder = mDTANotificationManager.getAlertDialogWithOneButtonBuilder(context, title, detail, optionOneTitle, optionOneListener);
        return builder.setIcon(iconId).setCancelable(cancelable).create();
    }

    /**
     * Removes the notification that the positioning services are disabled.
     * Used when positioning services are enabled.
     */
    public void closeLocationServicesDisabledNotification(Context context) {
        mDTANotificationManager.cancelNotification(NOTIFICATION_ID_LOCATION_DISABLED, context);
    }
}

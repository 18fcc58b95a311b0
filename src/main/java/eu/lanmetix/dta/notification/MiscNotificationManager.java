package eu.lanmetix.dta.notification;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;

import eu.lanmetix.dta.R;

/**
 * Groups dialogs and notifications that belong to no single section, built through the shared
 * DTANotificationManager. The services-active ID is built by joining text, not by adding: "55" +
 * "1" parses to 551, not 56.
 */
public class MiscNotificationManager extends SectionNotificationManager {

    // Misc
    private static final int MISCELLANEOUS_NOTIFICATION_ID_PREFIX = 55;

    // Notification
    private static final int NOTIFICATION_ID_SERVICES_ACTIVE = Integer.parseInt(MISCELLANEOUS_NOTIFICATION_ID_PREFIX + "1");

    // Constructor
    public MiscNotificationManager(DTANotificationManager miscNotificationManager) {
        super(miscNotificationManager);
    }

    // Dialogs

    /**
     * Returns the dialog that notifies that a new update is available
     *
     * @return AlertDialog
     */
    public AlertDialog getNewUpdateAvailableDialog(Context context, String releaseNotes) {

        // The message is the intro text, a blank line, the release-notes header, a line break,
        // then the notes. A null releaseNotes is appended by StringBuilder as the literal "null".
        StringBuilder message = new StringBuilder();
        message.append(context.getString(R.string.new_update_available_second_text));
        message.append("\n");
        message.append("\n");

        message.append(context.getString(R.string.new_update_available_release_notes));
        message.append("\n");
        message.append(releaseNotes);

        // Cancellable, so the back key closes the dialog as well as the single OK button.
        return DTANotificationManager.getInstance().getAlertDialogWithOneButtonBuilder(context, context.getString(R.string.new_update_available_title), message.toString(), context.getString(R.string.ok), null).setCancelable(true).create();
    }

    /***
     * Returns the alert dialog that notifies that a certain permission is denied
     *
     * @param context     Context
     * @param title       Title of the dialog
     * @param content     Content of the dialog
     * @param icon        Icon of the dialog
     * @param cancellable True if the dialog will be cancellable
     * @param button      Text of the dialog's button
     * @param clickListener {@link DialogInterface.OnClickListener}
     * @return The respected dialog
     */
    public AlertDialog getRequiredPermissionsDialog(Context context, String title, String content, int icon, boolean cancellable, String button, DialogInterface.OnClickListener clickListener) {

        // The icon and cancellable flag are applied on top of the shared builder. When cancellable
        // is false, the back key does not close the dialog, so the user has to press the button.
        return mDTANotificationManager.getAlertDialogWithOneButtonBuilder(context, title, content, button, clickListener)
                .setIcon(icon)
                .setCancelable(cancellable)
                .create();
    }

    // Notifications

    /**
     * Builds the notification shown while the app is running in the foreground
     *
     * @param context context
     * @return Returns the notification for the service when it's running
     */
    public Notification getForegroundNotification(Context context) {
        // String.replace swaps every occurrence of the literal. If the resource text does not
        // contain it, the text is left unchanged.
        String appName = context.getString(R.string.add_running).replace("DriverLinc", "AppLinc");
        Notification.Builder builder = mDTANotificationManager.getNotificationBuilder(context, appName, R.mipmap.ic_launcher, DTANotificationManager.NotificationChannels.APP_RUNNING);

        return builder.build();
    }
}

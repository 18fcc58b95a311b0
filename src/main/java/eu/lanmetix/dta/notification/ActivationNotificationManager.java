/*
 * Handles the "app not activated" notification and the dialog for it, leaving all building,
 * posting and cancelling to the inherited mDTANotificationManager.
 */
package eu.lanmetix.dta.notification;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ActivationNotificationManager extends SectionNotificationManager {
    private static final int ACTIVATION_NOTIFICATION_ID_PREFIX = 16;
    /**
     * The prefix joined with "1" parses to 161. DTANotificationManager also cancels this id when
     * the user opens the app.
     */
    public static final int NOTIFICATION_ID_ACTIVATION = Integer.parseInt(ACTIVATION_NOTIFICATION_ID_PREFIX + "1");

    public ActivationNotificationManager(DTANotificationManager parent) {
        super(parent);
    }

    public void closeActivationNotification(Context context) {
        mDTANotificationManager.cancelNotification(NOTIFICATION_ID_ACTIVATION, context);
    }


    /**
     * Returns a <code>AlertDialog</code> to notify the application is not activated.
     */
    @SuppressWarnings("SameParameterValue")
    public AlertDialog getAppNotActivatedDialog(Context context, String title, String detail, int iconId, boolean cancelable, String optionOneTitle,
                                                DialogInterface.OnClickListener optionOneListener, String optionTwoTitle,
                                                DialogInterface.OnClickListener optionTwoListener) {

        // Option one becomes the positive button and option two the negative one. Icon and
        // cancelability are then set on the same builder.
        AlertDialog.Builder builder = mDTANotificationManager.getAlertDialogWithTwoButtonsBuilder(context, title, detail, optionOneTitle, optionOneListener, optionTwoTitle, optionTwoListener);
        return builder.setIcon(iconId).setCancelable(cancelable).create();
    }
}

package eu.lanmetix.dta.notification;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.activities.mobile.MainMobileActivity;
import eu.lanmetix.dta.activities.tablet.MainTabletActivity;
import eu.lanmetix.dta.preference.GenericPreference;

/**
 * Builds the workflow notification and the dialogs used on workflow screens. All notifications are
 * shown and cancelled through the shared manager.
 */
public class WorkflowNotificationManager extends SectionNotificationManager {

    // Log tag
    private static final String TAG = "WorkflowNotificationManager";

    // Intent tags
    public static final String FROM_WORKFLOW_TOP_BAR_NOTIFICATION = "WorkflowNotification";
    /**
     * Extra keys that the main activities read when they are opened from the notification.
     */
    public static final String WORKFLOW_ID_TAG = "WorkflowIdTag";

    // Workflow
    private static final int WORKFLOW_NOTIFICATION_ID_PREFIX = 30;

    // Notification
    private static final int WORKFLOW_NOTIFICATION_REQUEST_CODE = 1;
    /**
     * Joined as text, not added: "30" + "1" parses to 301. Showing and cancelling both use this
     * ID, so a new notification replaces the previous one instead of stacking.
     */
    public static final int NOTIFICATION_NEW_AND_UPDATED_WORKFLOWS = Integer.parseInt(WORKFLOW_NOTIFICATION_ID_PREFIX + "1");


    // Constructor
    public WorkflowNotificationManager(DTANotificationManager workflowNotificationManager) {
        super(workflowNotificationManager);
    }

    // Notifications

    /**
     * Shows a new workflow notification
     *
     * @param context            {@link Context}
     * @param updatedWorkflowSum number of updated workflows
     * @param newWorkflowSum     number of new workflows
     * @param workflowId         id of the workflow, used when there is only one
     * @return <code>true</code> if a notification was launched, <code>false</code> otherwise
     */
    public boolean generateNotificationForUpdatedAndNewWorkflows(Context context, int updatedWorkflowSum, int newWorkflowSum, long workflowId) {

        // Do we have to show the notification: check if notifications are enabled in settings panel
        if (GenericPreference.getLaunchWorkflowNotifications()) {

            // Get the notification object
            Notification notification = getWorkflowNotification(context, updatedWorkflowSum, newWorkflowSum, workflowId);

            // Launch notification
            mDTANotificationManager.showNotification(context, NOTIFICATION_NEW_AND_UPDATED_WORKFLOWS, notification);

            // True only means the preference allowed it. It is returned even when both counts are
            // zero and the text is empty.
            return true;
        }

        return false;
    }

    /**
     * Dismisses all new workflow notifications
     */
    public void cancelNotificationForNewAndUpdatedWorkflow(Context context) {
        // Uses the same ID as generateNotificationForUpdatedAndNewWorkflows, so it removes exactly
        // that notification.
        mDTANotificationManager.cancelNotification(NOTIFICATION_NEW_AND_UPDATED_WORKFLOWS, context);
    }

    /**
     * Create a notification for the new and updated workflows
     *
     * @param context            {@link Context}
     * @param updatedWorkFlowSum number of updated workflows
     * @param newWorkFlowSum     number of new workflows
     * @param workflowId         id of the workflow, used when there is only one
     * @return Returns a notification for the sum of new and updated workflows
     */
    private Notification getWorkflowNotification(Context context, int updatedWorkFlowSum, int newWorkFlowSum, long workflowId) {

        // Initializing text of notification
        StringBuilder notificationText = new StringBuilder();

        // Check for new and updates workflows
        if (updatedWorkFlowSum > 0) {
            // The count is passed twice: once to pick the plural form and once as the format
            // argument.
            String updatedWorkflowsText = context.getResources().getQuantityString(R.plurals.dashboard_assignments_updated_assignments, updatedWorkFlowSum, updatedWorkFlowSum);
            notificationText.append(updatedWorkflowsText);
            // The line break is added only when both parts are present, so the text never ends
            // with a newline. If both counts are zero, the text stays empty.
            if (newWorkFlowSum > 0)
                notificationText.append("\n");
        }

        if (newWorkFlowSum > 0) {
            String newWorkflowText = context.getResources().getQuantityString(R.plurals.dashboard_assignments_new_assignments, newWorkFlowSum, newWorkFlowSum);
            notificationText.append(newWorkflowText);
        }

        // Log Notification text
        Log.d(TAG, "Notification text: " + notificationText.toString());

        // Configure notification
        Notification.Builder notificationBuilder = mDTANotificationManager.getNotificationBuilder(context, context.getString(R.string.workflows), notificationText.toString(), R.drawable.ic_notification_workflow, DTANotificationManager.NotificationChannels.NEW_ASSIGNMENT);

        // Expanded text style
        notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(notificationText.toString()));

        // Tablet or mobile customization
        Intent notificationIntent;
        // Read from the application resources rather than from the given context. This picks the
        // activity that the notification opens.
        boolean isTablet = DTAApplication.getInstance().getResources().getBoolean(R.bool.isTablet);

        // Get intent
        if (isTablet) {
            notificationIntent = new Intent(context, MainTabletActivity.class);
        } else {
            notificationIntent = new Intent(context, MainMobileActivity.class);
        }

        // Configure intent
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Always set, so the activity can tell it was opened from this notification.
        notificationIntent.putExtra(FROM_WORKFLOW_TOP_BAR_NOTIFICATION, true);
        // The ID is only meaningful when exactly one workflow changed in total. For example, 1
        // updated + 0 new sends it, while 1 + 1 sends no ID.
        if (updatedWorkFlowSum + newWorkFlowSum == 1)
            notificationIntent.putExtra(WORKFLOW_ID_TAG, workflowId);
        // The request code is fixed and FLAG_CANCEL_CURRENT is used. Any earlier PendingIntent is
        // dropped, so the extras always match the latest counts.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, WORKFLOW_NOTIFICATION_REQUEST_CODE, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Set pending intent
        notificationBuilder.setContentIntent(pendingIntent);

        // Configure notification
        notificationBuilder.setAutoCancel(true).setWhen(0);

        // Set the sound for the whole notification
        notificationBuilder.setSound(mDTANotificationManager.getNotificationSoundUri(91));

        // Set the notification defaults to use vibration + lights
        notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        // The colour is applied last, after sound, defaults and intent, and just before build.
        return mDTANotificationManager.setNotificationColor(context, R.color.colorAccent, notificationBuilder).build();
    }

    // Dialogs getters

    /**
     * Getter for the dialog that's shown when the user tries to add too many images
     *
     * @param context {@link Context}
     * @return {@link AlertDialog}
     */
    public AlertDialog getTooManyPicturesDialog(Context context) {
        // The single close button passes a null listener; the dialog can also be cancelled with
        // back.
        return mDTANotificationManager.getAlertDialogWithOneButtonBuilder(context, context.getString(R.string.too_many_images_title), context.getString(R.string.too_many_images_text), context.getString(R.string.close_label), null).setCancelable(true).create();
    }

    /**
     * Getter for the dialog that's shown when the user tries to add too many documents
     *
     * @param context {@link Context}
     * @return {@link AlertDialog}
     */
    public AlertDialog getTooManyScannedDocumentsDialog(Context context) {
        return mDTANotificationManager.getAlertDialogWithOneButtonBuilder(context, context.getString(R.string.too_many_scans_title), context.getString(R.string.too_many_scans_text), context.getString(R.string.close_label), null).setCancelable(true).create();
    }

    /**
     * Returns the dialog shown to the user when the signature is empty
     *
     * @param context {@link Context}
     * @return {@link AlertDialog}
     */
    public AlertDialog getEmptySignatureDialog(Context context) {
        return mDTANotificationManager.getAlertDialogWithOneButtonBuilder(context, context.getString(R.string.signature_error_title), context.getString(R.string.signature_error_text), context.getString(R.string.close_label), null).setCancelable(true).create();
    }

    /**
     * Returns the dialog shown to the user when a signature has already been included
     *
     * @param context        {@link Context}
     * @param onClickListner OnClickListener for the positive button
     * @return {@link AlertDialog}
     */
    public AlertDialog getOverwriteSignatureDialog(Context context, DialogInterface.OnClickListener onClickListner) {

        String title = context.getString(R.string.notification_title_signature_already_added);
        String message = context.getString(R.string.notification_message_remove_current_signature);
        String positiveButton = context.getString(R.string.yes);
        String negativeButton = context.getString(R.string.no);

        // Only the positive button carries the caller's listener. "No" has none, and the back key
        // cancels the same way.
        return mDTANotificationManager.getAlertDialogWithTwoButtonsBuilder(context, title, message, positiveButton, onClickListner, negativeButton, null).setCancelable(true).create();
    }

    /**
     * Gets a non-cancelable indeterminate progress dialog, to use while sending
     *
     * @param context Context
     * @return Returns a request progress dialog
     */
    public ProgressDialog getSendingProgressDialog(Context context) {
        // Not cancellable, so the user cannot back out while sending. The caller must dismiss it.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }
}
